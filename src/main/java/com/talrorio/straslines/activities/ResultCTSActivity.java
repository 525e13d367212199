/*
 * Shows the result of a CTS stop search passed in through the intent. The stop and the bus and
 * tram choices are read back, and each serialized result becomes a card fragment in
 * liste_resultats_cts, followed by one blank card. The favorite item is titled and toggled from
 * the stored favorites. The refresh item starts a new search for the kept stop and modes at the
 * current time. Any other item, including the up arrow, closes the screen.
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
import com.talrorio.straslines.fragments.FragmentResultatCTS;
import com.talrorio.straslines.objects.ArretCTS;
import com.talrorio.straslines.objects.FavoriCTS;
import com.talrorio.straslines.objects.RechercheCTS;
import com.talrorio.straslines.objects.ResultatCTS;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Résultats d'une recherche CTS, reçus de RechercheCTSTask : une carte par destination. Le menu
 * ajoute l'arrêt aux favoris (ou l'en retire) et relance la même recherche à l'heure actuelle.
 */
public class ResultCTSActivity extends AppCompatActivity {

    /**
     * L'arrêt affiché, lu par FragmentResultatCTS pour la copie d'un résultat
     */
    public static ArretCTS arret;
    /**
     * Search modes from the intent. Both default to true when an extra is missing, and a refresh
     * sends them back unchanged.
     */
    boolean isBusChecked;
    boolean isTramChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_cts);

        AdView mAdView = findViewById(R.id.adView);
        if (!Utils.isPaidApp())
            mAdView.loadAd(new AdRequest.Builder().build());
        else
            mAdView.setVisibility(View.GONE);
        // Affichage de la flèche retour en haut
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Overwrites the shared static stop, so it holds the stop of the screen created last.
        arret = ArretCTS.unserialize(getIntent().getStringExtra(RechercheCTS.EXTRA_ARRET_RECHERCHE_CTS));
        isBusChecked = getIntent().getBooleanExtra(RechercheCTS.EXTRA_MODE_BUS_RECHERCHE_CTS, true);
        isTramChecked = getIntent().getBooleanExtra(RechercheCTS.EXTRA_MODE_TRAM_RECHERCHE_CTS, true);
        setTitle(arret.stop_name);

        // Après une recréation, les fragments se restaurent eux-mêmes
        if (savedInstanceState == null) {
            ArrayList<ResultatCTS> resultats = ResultatCTS.unserializeListResultatCTS(getIntent().getStringArrayListExtra(ResultatCTS.EXTRA_RESULTATS_CTS));
            // La carte invisible en fin de liste sert d'espace
            resultats.add(ResultatCTS.FAKE_RESULTAT);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            for (ResultatCTS resultat : resultats)
                transaction.add(R.id.liste_resultats_cts, FragmentResultatCTS.newInstance(resultat));
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_resultat_cts, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Favorites are looked up and deleted by stop code, while adding takes the whole stop.
        menu.findItem(R.id.menu_favori).setTitle(FavoriCTS.isFavori(this, arret.stop_code) ? R.string.retirer_favori : R.string.ajouter_favori);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_favori) {
            if (FavoriCTS.isFavori(this, arret.stop_code)) {
                FavoriCTS.deleteFavori(this, arret.stop_code);
                Message.showShort(this, R.string.remove_favori);
            } else {
                FavoriCTS.addFavori(this, arret);
                Message.showShort(this, R.string.add_favori);
            }
            // Makes onPrepareOptionsMenu run again, so the favorite item shows the opposite
            // action.
            invalidateOptionsMenu();
        } else if (id == R.id.menu_actualiser) {
            // Même arrêt et mêmes modes, à l'heure actuelle, en réutilisant cet écran
            if (Utils.isInternetOk(this)) {
                // Hour and minute come from the device clock: at 14:05 the search gets 14 and 5.
                Calendar now = Calendar.getInstance(Locale.FRANCE);
                // A progress dialog carrying this screen's title and the wait text is handed to
                // the search, together with the stop, the time and both modes.
                new RechercheCTS(arret, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), isBusChecked, isTramChecked,
                        Utils.creerProgressDialog(this, R.string.title_activity_result_cts, R.string.wait_recherche)).lancerRecherche(this, true);
            } else
                Message.showLong(this, R.string.no_internet);
        } else {
            // Flèche retour
            finish();
        }
        return true;
    }
}
