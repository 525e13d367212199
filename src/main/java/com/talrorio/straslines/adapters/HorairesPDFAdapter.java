package com.talrorio.straslines.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.objects.ArretCTBR;
import com.talrorio.straslines.objects.FichierPDF;
import com.talrorio.straslines.objects.LignePDF;

import java.io.File;
import java.util.ArrayList;

// Adaptateur contenant les feuilles d'horaires de toutes les lignes
public class HorairesPDFAdapter extends ArrayAdapter<LignePDF> {

    // Lignes CTBR
    ArrayList<String> lignesCTBR = ArretCTBR.getAllLignes();

    // Constructeur
    public HorairesPDFAdapter(Context context, int textViewResourceId, ArrayList<LignePDF> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Item non-initialisé
        if(convertView == null){
            // Création du layout pour la ligne
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            convertView = mInflater.inflate(R.layout.item_horaires_pdf, null);
        }

        // Récupération de l'objet à cette position
        LignePDF pdf = getItem(position);

        if(pdf != null){

            // Récupération des ImageView, TextView
            ImageView image = (ImageView) convertView.findViewById(R.id.pdf_line_pic);
            TextView details = (TextView) convertView.findViewById(R.id.pdf_details);
            TextView status = (TextView) convertView.findViewById(R.id.pdf_status);

            // Récupération du context
            Context context = image.getContext();

            // Affichage du nom et logo de la ligne
            details.setText(pdf.getName(context));

            // CTBR lines use the drawable "ctbr"+nom. Other lines use "ligne" plus the part of nom
            // before the first "/" in lowercase, so "A/D" gives "lignea". getIdentifier returns 0
            // when no drawable has that name.
            if(lignesCTBR.contains(pdf.nom)){
                int id_res_ctbr = context.getResources().getIdentifier("ctbr"+ pdf.nom, "drawable", context.getPackageName());
                image.setImageResource(id_res_ctbr);
            }
            else{
                // Ligne CTS
                int id_res_ligne = context.getResources().getIdentifier("ligne"+ pdf.nom.split("/")[0].toLowerCase(), "drawable", context.getPackageName());
                image.setImageResource(id_res_ligne);
            }

            // Récupération des sharedpreferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            File file = pdf.getPDFFile(context);
            // This state can be overridden below when the file is missing on disk.
            FichierPDF.LignePDFState pdfState = pdf.getState();

            // Le fichier n'existe pas sur le téléphone
            if(!file.exists()){
                // Régulariser la situation
                sharedPreferences.edit().remove(pdf.getPDFSharedPreferencesName()).commit();
                pdf.date_limite = FichierPDF.PDF_NO_LIMIT;
                pdf.isDownloaded = false;
                pdfState = FichierPDF.LignePDFState.NON_DISPONIBLE;
            }
            else{
                // Si le fichier existe sur le téléphone on affiche sa taille

                // Conversion en Mo
                double taille_mb = file.length() / 1024.0;
                taille_mb = taille_mb / 1024;
                taille_mb = (double) (Math.round(taille_mb * 100)) / 100;

                // Affichage
                if(taille_mb != 0 && pdfState != FichierPDF.LignePDFState.NON_DISPONIBLE)
                    details.setText(details.getText() +" ("+ taille_mb +" MB)");
            }

            // Si la feuille d'horaires existe ET si la feuille d'horaires est à jour
            if(pdfState == FichierPDF.LignePDFState.DISPONIBLE){
                status.setTextColor(0xFF13AE00);
                String str_expire = context.getString(R.string.status_downloaded);
                status.setText(str_expire);
            }
            // Si la feuille d'horaires existe MAIS elle n'est plus à jour
            else if(pdfState == FichierPDF.LignePDFState.PAS_A_JOUR){
                status.setTextColor(0xFFDE8300);
                String str_outdated = context.getString(R.string.status_need_update);
                status.setText(str_outdated);
            }
            // Si la feuille d'horaires n'existe pas
            else if(pdfState == FichierPDF.LignePDFState.NON_DISPONIBLE){
                status.setTextColor(0xFFB3B3B3);
                String str_not_dispo = context.getString(R.string.status_not_downloaded);
                status.setText(str_not_dispo);
            }
            // État inconnu
            else{
                status.setText("");
            }
        }

        return convertView;
    }
}
