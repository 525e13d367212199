/*
 * Lists the CTS map PDFs returned by Carte.getCartes and lets the user open or fetch each one. A
 * tap opens the PDF if it is already on disk, starts a download if the network is up, and
 * otherwise shows a short no-internet message. A long press only does something when the file
 * exists: it offers a menu to delete the file or download it again. After a deletion the list
 * adapter is rebuilt so the rows show the new file state.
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
import com.talrorio.straslines.adapters.CartesCTSAdapter;
import com.talrorio.straslines.objects.Carte;
import com.talrorio.straslines.objects.GestionPDF;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.io.File;
import java.util.ArrayList;

public class FragmentCartesCTS extends Fragment {

    ListView list_cartes;
    CartesCTSAdapter adapter;
    ArrayList<Carte> cartes;
    Activity ownerActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cartes_cts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ownerActivity = getActivity();
        list_cartes = view.findViewById(R.id.list_cartes);
        // Both click listeners look up the tapped Carte in this list by its row position.
        cartes = Carte.getCartes(getActivity());

        adapter = new CartesCTSAdapter(ownerActivity, android.R.layout.simple_list_item_1, cartes);
        list_cartes.setAdapter(adapter);

        list_cartes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Carte carte = cartes.get(position);
                File file = GestionPDF.getPDFFile(ownerActivity, carte.nomPDF);

                // The local file is checked first, so an existing PDF opens even when the device
                // is offline.
                if (file.exists()) {
                    GestionPDF.readPDF(ownerActivity, file);
                } else if (Utils.isInternetOk(ownerActivity)) {
                    carte.downloadPDF(ownerActivity, list_cartes);
                } else {
                    Message.showShort(ownerActivity, R.string.no_internet);
                }
            }
        });
        list_cartes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Carte carte = cartes.get(position);
                final File file = GestionPDF.getPDFFile(ownerActivity, carte.nomPDF);

                // When no file exists there is nothing to delete or refresh, so the long press
                // falls through to return false, which reports it as not handled.
                if (file.exists()) {
                    String[] items = getResources().getStringArray(R.array.pdf_menu_items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
                    builder.setTitle(R.string.options);
                    builder.setNegativeButton(R.string.fermer, null);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The value of which is the index in pdf_menu_items, so that array's
                            // order must stay as delete first, then download again.
                            if (which == 0) {
                                file.delete();
                                // A fresh adapter is built from a new Carte.getCartes result so
                                // the row for the deleted file is shown again with its current
                                // state.
                                adapter = new CartesCTSAdapter(ownerActivity, android.R.layout.simple_list_item_1, Carte.getCartes(ownerActivity));
                                list_cartes.setAdapter(adapter);
                                Message.showShort(ownerActivity, getString(R.string.file_deleted));
                            } else if (which == 1) {
                                carte.downloadPDF(ownerActivity, list_cartes);
                            }
                        }
                    });
                    builder.show();

                    return true;
                }

                return false;
            }
        });
    }
}
