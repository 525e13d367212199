/*
 * Lists the network map PDFs, each with a display label and a file name, and starts the download
 * of one of them. downloadPDF builds a DownloadCarteTask bound to the list's adapter and shows a
 * determinate progress dialog with a cancel button. It locks the screen, then runs the task with
 * this map and the list view.
 */
package com.talrorio.straslines.objects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.adapters.CartesCTSAdapter;
import com.talrorio.straslines.asynctasks.DownloadCarteTask;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.util.ArrayList;

public class Carte extends GestionPDF {
    public static final String TAG = "Carte";

    public String libelle, nomPDF;
    public ProgressDialog progressDownload;

    /**
     * Shared static list, rebuilt from scratch by each getCartes call, so labels follow the given
     * context's strings.
     */
    private static ArrayList<Carte> Cartes;

    public Carte(String libelle, String nomPDF) {
        this.libelle = libelle;
        this.nomPDF = nomPDF;
    }

    private static void initCartes(Context context) {
        Cartes = new ArrayList<>();
        Cartes.add(new Carte(context.getString(R.string.plan_detaille_reseau_urbain), "plan_detaille_reseau_urbain.pdf"));
        Cartes.add(new Carte(context.getString(R.string.plan_schematique_reseau_urbain), "plan_schematique_reseau_urbain.pdf"));
        Cartes.add(new Carte(context.getString(R.string.plan_schematique_reseau_tram), "plan_schematique_reseau_tram.pdf"));
        Cartes.add(new Carte(context.getString(R.string.plan_schematique_reseau_soiree), "plan_schematique_reseau_soiree.pdf"));
        Cartes.add(new Carte(context.getString(R.string.plan_touristique), "plan_touristique.pdf"));
    }

    public static ArrayList<Carte> getCartes(Context c) {
        // A new list replaces the old one each time. Lists returned earlier keep their own
        // entries.
        initCartes(c);
        return Cartes;
    }

    public void downloadPDF(final Activity activity, ListView list_carte) {
        // The list view's adapter must be a CartesCTSAdapter, or the cast throws.
        final DownloadCarteTask downloadCarteTask = new DownloadCarteTask((CartesCTSAdapter) list_carte.getAdapter());
        // The dialog's maximum is 100.
        progressDownload = Utils.creerDeterminateProgressDialog(activity, activity.getString(R.string.downloading), "", 100);
        progressDownload.setMessage(String.format(activity.getString(R.string.downloading_carte), libelle));
        progressDownload.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Message.showShort(activity, R.string.download_cancelled);
                        // cancel(true) also allows the running task's thread to be interrupted.
                        downloadCarteTask.cancel(true);
                    }
                });
        // The screen is locked before the dialog shows. Nothing here unlocks it.
        Utils.lockScreen(activity);
        progressDownload.show();
        downloadCarteTask.execute(this, list_carte);
    }
}
