/*
 * Backs the stop-search autocomplete with a filter that ignores accents, case, dots and " - "
 * separators. The filter scans originalList, a fixed copy of the starting stops, and puts stops
 * whose normalized name starts with the query at the front. It appends a "report missing stop"
 * entry when there are few matches. publishResults copies the matches into stops, the list the
 * adapter displays, and getView shows each name in one TextView.
 */
package com.talrorio.straslines.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.talrorio.straslines.R;

import java.util.ArrayList;

// Adaptateur contenant la liste des arrêts accentués qui matchent la recherche
public class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    // Variables
    public ArrayList<String> stops;
    public ArrayList<String> originalList;

    public AutoCompleteAdapter(Context context, int resource, ArrayList<String> stops) {
        super(context, resource, stops);
        this.stops = stops;
        // Snapshot taken before any filtering: publishResults clears and refills stops, the list
        // the superclass displays, so every search runs against this untouched copy.
        this.originalList = (ArrayList<String>)stops.clone();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            // A row is inflated only when no recycled view is offered. A reused row just gets its
            // text replaced.
            convertView = mInflater.inflate(R.layout.item_autocomplete, null);
        }

        String arret = getItem(position);

        if(arret != null) {

            TextView textView = (TextView) convertView.findViewById(R.id.nom_arret);

            textView.setText(arret);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();

                // Null or empty input leaves the count at 0, so publishResults invalidates the
                // view without touching the list.
                if (constraint != null && !constraint.equals("")) {
                    // Example: the query "egl" against "Pont - Église" normalizes the stop to
                    // "pont eglise", which contains "egl" but does not start with it, so the stop
                    // is appended. A stop that starts with the query is inserted at index 0, so
                    // prefix matches come first, in the reverse of their original order.
                    ArrayList<String> filteredAutoCompleteData = new ArrayList<>();

                    // Chercher les arrêts pour qu'ils matchent
                    for (String item : originalList) {
                        // Version supprimant les accents
                        String noAccentsItem = toNoAccents(item).toLowerCase().replace(" - ", " ").replace(".", "");

                        // Si l'arrêt matche avec la recherche
                        if (noAccentsItem.contains(toNoAccents(constraint.toString().replace(".", "").replace(" - ", " ")).toLowerCase())) {

                            // Si l'arrêt commence par la recherche
                            if(noAccentsItem.startsWith(toNoAccents(constraint.toString().replace(".", "").replace(" - ", " ")).toLowerCase()))
                                filteredAutoCompleteData.add(0, item);

                            // Si la recherche ne commence pas l'arrêt
                            else
                                filteredAutoCompleteData.add(item);
                        }
                    }

                    // With 10 matches or fewer, including none, the report entry is appended, so
                    // for non-empty input the count is never 0.
                    if(filteredAutoCompleteData.size() <= MAX_SIZE_BEFORE_REPORT)
                        filteredAutoCompleteData.add(getContext().getString(R.string.report_no_arret));

                    result.values = filteredAutoCompleteData;
                    result.count = filteredAutoCompleteData.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Nouveaux objets à afficher
                if (results != null && results.count > 0) {
                    // Cleared and refilled in place because stops is the list backing this
                    // adapter.
                    stops.clear();
                    // Ajout des nouveaux objets
                    ArrayList<String> l = (ArrayList<String>)results.values;
                    for (int i=0;i<l.size();i++){
                        stops.add(l.get(i));
                    }
                    notifyDataSetChanged();
                }
                // Aucun objet
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    // Nombre maximum de résultats pour lequel on propose de signaler un arrêt manquant
    public static final int MAX_SIZE_BEFORE_REPORT = 10;

    /**
     * Maps French accented capitals and lowercase letters, plus the Æ and Œ ligatures, to plain
     * letters. All other characters pass through unchanged.
     */
    private static String toNoAccents(String text){
        return text.replace("Â", "A").replace("â", "a").replace("À", "A").replace("à", "a").replace("ä", "a").replace("Ä", "A").replace("Æ", "AE").replace("æ", "ae").replace("Ç", "C").replace("ç", "c").replace("Ê", "E").replace("ê", "e").replace("É", "E").replace("é", "e").replace("È", "E").replace("è", "e").replace("Ë", "E").replace("ë", "e").replace("Î", "I").replace("î", "i").replace("Ï", "I").replace("ï", "i").replace("Ô", "O").replace("ô", "o").replace("Ö", "O").replace("ö", "o").replace("Œ", "OE").replace("œ", "oe").replace("Û", "U").replace("û", "u").replace("Ù", "U").replace("ù", "u").replace("Ü", "U").replace("ü", "u");
    }
}
