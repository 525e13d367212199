/*
 * Shows the result of a CTBR stop search passed in through the intent. The serialized stop gives
 * the screen title, and the serialized result list becomes one card fragment per direction in
 * liste_resultats_ctbr. The options menu works on the same stop: onPrepareOptionsMenu titles the
 * favorite item from the stored favorites, and onOptionsItemSelected toggles the favorite, then
 * invalidates the menu so the title is prepared again. Every other menu item, including the up
 * arrow, closes the screen.
 */
package com.talrorio.straslines.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talrorio.straslines.R;
import com.talrorio.straslines.fragments.FragmentResultatCTBR;
import com.talrorio.straslines.objects.ArretCTBR;
import com.talrorio.straslines.objects.FavoriCTBR;
import com.talrorio.straslines.objects.RechercheCTBR;
import com.talrorio.straslines.objects.ResultatCTBR;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.util.ArrayList;

/**
 * Résultats d'une recherche CTBR, reçus de RechercheCTBRTask : une carte par sens, avec son
 * prochain départ et le suivant. Le menu ajoute l'arrêt aux favoris ou l'en retire.
 */
public class ResultCTBRActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any menu callback runs, and read by the favorite check, add and
     * delete.
     */
    ArretCTBR arret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_ctbr);

        AdView mAdView = findViewById(R.id.adView);
        // A paid build hides the banner instead of requesting an ad.
        if (!Utils.isPaidApp())
            mAdView.loadAd(new AdRequest.Builder().build());
        else
            mAdView.setVisibility(View.GONE);
        // Affichage de la flèche retour en haut
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        arret = ArretCTBR.unserialize(getIntent().getStringExtra(RechercheCTBR.EXTRA_ARRET_RECHERCHE_CTBR));
        setTitle(arret.stop_name);

        // Après une recréation, les fragments se restaurent eux-mêmes
        if (savedInstanceState == null) {
            // Sens 1 puis son départ suivant, sens 2 puis son départ suivant
            ArrayList<ResultatCTBR> resultats = ResultatCTBR.unserializeListResultatCTBR(getIntent().getStringArrayListExtra(ResultatCTBR.EXTRA_RESULTATS_CTBR));
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The list is read as consecutive pairs, so the index steps by 2. With four results,
            // sens takes 0 and 2, and two cards are added: the first holds results 0 and 1, the
            // second results 2 and 3.
            for (int sens = 0; sens < resultats.size(); sens += 2) {
                ResultatCTBR premier = resultats.get(sens);
                // Un sens sans départ garde une carte invisible
                if (premier.depart == null)
                    transaction.add(R.id.liste_resultats_ctbr, FragmentResultatCTBR.newInstance(ResultatCTBR.FAKE_RESULTAT, null, arret));
                else
                    transaction.add(R.id.liste_resultats_ctbr, FragmentResultatCTBR.newInstance(premier, resultats.get(sens + 1), arret));
            }
            // A single commit adds all the cards, in list order.
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_resultat_ctbr, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_favori).setTitle(FavoriCTBR.isFavori(this, arret) ? R.string.retirer_favori : R.string.ajouter_favori);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_favori) {
            if (FavoriCTBR.isFavori(this, arret)) {
                FavoriCTBR.deleteFavori(this, arret);
                Message.showShort(this, R.string.remove_favori);
            } else {
                FavoriCTBR.addFavori(this, arret);
                Message.showShort(this, R.string.add_favori);
            }
            // Makes onPrepareOptionsMenu run again, so the item now reads as the opposite action.
            invalidateOptionsMenu();
        } else {
            // Flèche retour
            finish();
        }
        return true;
    }
}
