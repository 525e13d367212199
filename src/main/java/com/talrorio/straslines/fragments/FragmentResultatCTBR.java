/*
 * Shows one CTBR result card: the line image, the destination, and departure times taken from two
 * ResultatCTBR objects, plus a long-press dialog that copies a text summary. newInstance hands the
 * data in as plain fields; onSaveInstanceState serializes them to strings, and onCreateView
 * unserializes them when the fragment is recreated. When the first result reports isFake, the card
 * becomes an invisible thin spacer and only resultat1 is saved and restored.
 */
package com.talrorio.straslines.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.objects.ArretCTBR;
import com.talrorio.straslines.objects.ResultatCTBR;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class FragmentResultatCTBR extends Fragment {
    /**
     * Bundle keys for the serialized result and stop strings.
     */
    private final String PUT_RESULTAT1_CTBR  = "put_resultat1_ctbr";
    private final String PUT_RESULTAT2_CTBR  = "put_resultat2_ctbr";
    private final String PUT_ARRET_CTBR = "put_arret_ctbr";

    /**
     * Set in onViewCreated; the options dialog and the copied text both use it.
     */
    private Activity ownerActivity;
    private ArretCTBR arret;
    private ResultatCTBR resultat1;
    private ResultatCTBR resultat2;

    /**
     * The data is put straight into fields, not arguments, so after recreation it comes only from
     * the saved state.
     */
    public static FragmentResultatCTBR newInstance(ResultatCTBR _resultat1, ResultatCTBR _resultat2, ArretCTBR _arret) {
        FragmentResultatCTBR fragmentResultatCTBR = new FragmentResultatCTBR();
        fragmentResultatCTBR.resultat1 = _resultat1;
        fragmentResultatCTBR.resultat2 = _resultat2;
        fragmentResultatCTBR.arret = _arret;

        return fragmentResultatCTBR;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // resultat1 is restored first because its isFake decides whether the other two were
            // saved.
            resultat1 = ResultatCTBR.unserialize(savedInstanceState.getString(PUT_RESULTAT1_CTBR));

            if (!resultat1.isFake()) {
                resultat2 = ResultatCTBR.unserialize(savedInstanceState.getString(PUT_RESULTAT2_CTBR));
                arret = ArretCTBR.unserialize(savedInstanceState.getString(PUT_ARRET_CTBR));
            }
        }
        return inflater.inflate(R.layout.fragment_resultat_ctbr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ownerActivity = getActivity();
        CardView cardView = view.findViewById(R.id.cardview_resultat_ctbr);

        // A fake result hides the card but keeps it in the layout at a height of 5 pixels, and no
        // long-press listener is attached.
        if (resultat1.isFake()) {
            cardView.setVisibility(View.INVISIBLE);
            cardView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
        } else {
            cardView.setOnLongClickListener(new CardView.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openOptions();
                    return true;
                }
            });

            ImageView imageView = view.findViewById(R.id.ligne_ctbr);
            // The drawable is found by name, "ctbr" followed by arret.ligne, so ligne 3 looks for
            // "ctbr3"; getIdentifier returns 0 when there is no such resource.
            imageView.setImageResource(getResources().getIdentifier("ctbr" + arret.ligne, "drawable", getActivity().getPackageName()));
            ((TextView) view.findViewById(R.id.destination_ctbr)).setText(resultat1.destination);
            ((TextView) view.findViewById(R.id.horaire_ctbr)).setText(getHoraires());
        }
    }

    /**
     * Formats resultat1's departure as a short date, " : " and HH:mm, padding hours and minutes
     * below 10 with a zero. A non-null resultat2.depart is then appended: 09:05 and 09:35 on the
     * same day give "<date> : 09:05 - 09:35", while 23:40 and 00:05 the next day put the second
     * time on a new line with its own date.
     */
    private String getHoraires() {
        int minute1 = resultat1.depart.get(Calendar.MINUTE);
        int heure1 = resultat1.depart.get(Calendar.HOUR_OF_DAY);
        int jour1 = resultat1.depart.get(Calendar.DAY_OF_MONTH);
        int mois1 = resultat1.depart.get(Calendar.MONTH) + 1;
        int annee1 = resultat1.depart.get(Calendar.YEAR);
        // The short date style follows the device's default locale.
        String sResultat = "" + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(resultat1.depart.getTimeInMillis())) + " : " + (heure1 >= 10 ? heure1 : "0" + heure1) + ":" + (minute1 >= 10 ? minute1 : "0" + minute1);

        if (resultat2.depart != null) {
            int minute2 = resultat2.depart.get(Calendar.MINUTE);
            int heure2 = resultat2.depart.get(Calendar.HOUR_OF_DAY);
            int jour2 = resultat2.depart.get(Calendar.DAY_OF_MONTH);
            int mois2 = resultat2.depart.get(Calendar.MONTH) + 1;
            int annee2 = resultat2.depart.get(Calendar.YEAR);

            // Day, month and year must all match for the second time to share the first date.
            if (jour1 == jour2 && mois1 == mois2 && annee1 == annee2)
                sResultat += " - " + (heure2 >= 10 ? heure2 : "0" + heure2) + ":" + (minute2 >= 10 ? minute2 : "0" + minute2);
            else // Pour une nuit la date se met à jour
                sResultat += "\n" + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(resultat2.depart.getTimeInMillis())) + " : " + (heure2 >= 10 ? heure2 : "0" + heure2) + ":" + (minute2 >= 10 ? minute2 : "0" + minute2);
        }

        return sResultat;
    }

    private void openOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
        String[] list = getResources().getStringArray(R.array.list_menu_items);

        builder.setTitle(R.string.options);
        builder.setNegativeButton(R.string.fermer, null);
        // The handler ignores index, so tapping any item copies the same text and shows the
        // copied_text message.
        builder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                Utils.copierTexte(ownerActivity, getCopieHoraires());
                Message.showShort(ownerActivity, R.string.copied_text);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private String getCopieHoraires() {
        // Builds the lines: the stop name, the "sens" label, the line label with resultat1's
        // destination, the "horaire" label, then getHoraires, which may itself take two lines.
        return ownerActivity.getString(R.string.mot_arret) + " " + arret.stop_name + '\n' + ownerActivity.getString(R.string.sens) + '\n'
                + ownerActivity.getString(R.string.mot_ligne) + " " + resultat1.destination + '\n' + ownerActivity.getString(R.string.horaire) + '\n'
                + getHoraires();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // resultat1 is always saved; the other two are saved only when it is not fake, mirroring
        // what onCreateView reads back.
        outState.putString(PUT_RESULTAT1_CTBR, resultat1.serialize());

        if (!resultat1.isFake()) {
            outState.putString(PUT_RESULTAT2_CTBR, resultat2.serialize());
            outState.putString(PUT_ARRET_CTBR, arret.serialize());
        }

        super.onSaveInstanceState(outState);
    }
}
