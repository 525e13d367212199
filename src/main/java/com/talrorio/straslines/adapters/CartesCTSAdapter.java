package com.talrorio.straslines.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.objects.Carte;
import com.talrorio.straslines.objects.GestionPDF;

import java.io.File;
import java.util.ArrayList;

// Adaptateur pour les cartes CTS
public class CartesCTSAdapter extends ArrayAdapter<Carte> {

    // Constructeur
    public CartesCTSAdapter(Context context, int textViewResourceId, ArrayList<Carte> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Row for one map: its label, its size when the PDF is present, and a status in green or grey.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Item non-initialisé
        if(convertView == null){
            // Création du layout pour la carte
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            convertView = mInflater.inflate(R.layout.item_carte_pdf, null);
        }

        // Récupération de l'objet à cette position
        Carte carte = getItem(position);

        if(carte != null){

            // Ici, carte_details sert à afficher le nom et la taille
            // Et carte_status indique si la carte est téléchargée ou non

            // Récupération des TextView
            TextView details = (TextView) convertView.findViewById(R.id.carte_details);
            TextView status = (TextView) convertView.findViewById(R.id.carte_status);

            // Affichage du nom
            details.setText(carte.libelle);

            // Récupération du context
            Context context = convertView.getContext();

            File file = GestionPDF.getPDFFile(context, carte.nomPDF);

            // Si la carte existe sur le smartphone
            if(file.exists()){

                // Récupération de sa taille

                // Conversion en Mo
                double taille_mb = file.length() / 1024.0;
                taille_mb = taille_mb / 1024;
                taille_mb = (double) (Math.round(taille_mb * 100)) / 100;

                // Affichage
                if(taille_mb!= 0)
                    details.setText(details.getText() +" ("+ taille_mb +" Mo)");

            }

            // Statut
            final String status_text;
            int color;

            // Le fichier existe, il est correctement téléchargé
            if(file.exists()){
                status_text = context.getString(R.string.status_downloaded);
                // Opaque ARGB colours: green for downloaded, grey for not downloaded.
                color = 0xFF13AE00;
            }
            else{ // Le fichier n'existe pas, il n'a pas été téléchargé
                status_text =context.getString(R.string.status_not_downloaded);
                color = 0xFFB3B3B3;
            }

            // Affichage du statut
            status.setTextColor(color);
            status.setText(status_text);
        }

        return convertView;
    }
}
