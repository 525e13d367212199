/*
 * Lists line timetable PDFs from LignePDF.getAllLignes, either the night set or the regular set
 * depending on a boolean fragment argument. A tap reads a PDF whose state is DISPONIBLE; otherwise
 * it downloads the PDF when the network is up or shows a no-internet message. A long press on any
 * row not in the NON_DISPONIBLE state opens a menu to delete the file or download it again.
 * Deleting also resets the line's download flag and limit date, saves them, and rebuilds the
 * adapter.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.adapters.HorairesPDFAdapter;
import com.talrorio.straslines.objects.FichierPDF;
import com.talrorio.straslines.objects.LignePDF;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.util.ArrayList;

public class FragmentHorairesPDF extends Fragment {

    /**
     * This is the argument key for choosing night timetables; if the key is absent or there are no
     * arguments, the regular set is used.
     */
    public static final String KEY_IS_HORAIRES_DE_NUIT = "key_is_horaires_de_nuit";

    ListView list_pdf;
    HorairesPDFAdapter adapter;
    ArrayList<LignePDF> lignes;
    Activity ownerActivity;
    boolean isHorairesDeNuit = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The flag is read here so it is already set when onViewCreated loads the lines.
        Bundle arguments = getArguments();

        if (arguments != null) {
            isHorairesDeNuit = arguments.getBoolean(KEY_IS_HORAIRES_DE_NUIT, false);
        }

        return inflater.inflate(R.layout.fragment_horaires_pdf, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ownerActivity = getActivity();
        lignes = LignePDF.getAllLignes(ownerActivity, isHorairesDeNuit);
        list_pdf = (ListView) view.findViewById(R.id.list_pdf);
        adapter = new HorairesPDFAdapter(ownerActivity, android.R.layout.simple_list_item_1, lignes);
        list_pdf.setAdapter(adapter);

        list_pdf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The lines are reloaded on every tap, so the state checked below reflects
                // downloads or deletions made since the list was built; the position is looked up
                // in this fresh list.
                lignes = LignePDF.getAllLignes(ownerActivity, isHorairesDeNuit);
                final LignePDF lignePDF = lignes.get(position);

                if (lignePDF.getState() == FichierPDF.LignePDFState.DISPONIBLE) {
                    lignePDF.readPDF(ownerActivity);
                } else {
                    if (Utils.isInternetOk(ownerActivity)) {
                        lignePDF.downloadPDF(ownerActivity, list_pdf);
                    } else {
                        Message.showShort(ownerActivity, R.string.no_internet);
                    }
                }
            }
        });

        list_pdf.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                lignes = LignePDF.getAllLignes(ownerActivity, isHorairesDeNuit);
                final LignePDF lignePDF = lignes.get(position);

                // The menu appears for any state other than NON_DISPONIBLE, because only then is
                // there a file worth deleting or refreshing.
                if (lignePDF.getState() != FichierPDF.LignePDFState.NON_DISPONIBLE) {
                    String[] items = getResources().getStringArray(R.array.pdf_menu_items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
                    builder.setTitle(R.string.options);
                    builder.setNegativeButton(R.string.fermer, null);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Index 0 of pdf_menu_items deletes and index 1 downloads again.
                            // Deletion removes the file, clears isDownloaded, sets date_limite to
                            // PDF_NO_LIMIT and persists that with saveLimite, so the stored state
                            // matches the missing file.
                            if (which == 0) {
                                lignePDF.getPDFFile(ownerActivity).delete();
                                lignePDF.isDownloaded = false;
                                lignePDF.date_limite = FichierPDF.PDF_NO_LIMIT;
                                lignePDF.saveLimite(ownerActivity);

                                // The adapter is rebuilt from freshly loaded lines so the row
                                // shows the file as gone.
                                adapter = new HorairesPDFAdapter(ownerActivity, android.R.layout.simple_list_item_1, LignePDF.getAllLignes(ownerActivity, isHorairesDeNuit));
                                list_pdf.setAdapter(adapter);
                                Message.showShort(ownerActivity, getString(R.string.file_deleted));

                            } else if (which == 1) {
                                lignePDF.downloadPDF(ownerActivity, list_pdf);
                            }
                        }
                    });

                    builder.show();
                    return true;
                }

                // This returns false so the long press is reported as not handled for lines that
                // have no PDF.
                return false;
            }
        });
    }
}
