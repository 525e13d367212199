/*
 * Shows one CTS result as a card with the line's image, the mode and destination, the list of
 * times and a coloured countdown to each departure. The result comes from newInstance, or from the
 * saved-state bundle when the system rebuilds the fragment, and onSaveInstanceState writes it back
 * as a string. onViewCreated fills the card and hands the " - "-separated times to setDepartDans,
 * which builds HTML text of minutes left. A long press on a real result opens a dialog whose items
 * copy the result's text and show a short confirmation.
 */
package com.talrorio.straslines.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.activities.ResultCTSActivity;
import com.talrorio.straslines.objects.ResultatCTS;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FragmentResultatCTS extends Fragment {
    /**
     * Bundle key under which onSaveInstanceState stores the serialized result and onCreateView
     * reads it back.
     */
    private final String PUT_RESULTAT_CTS = "put_resultat_cts";
    private ResultatCTS resultat;
    private Activity ownerActivity;
    private Calendar lastUpdateMinutes = null;

    public FragmentResultatCTS() {
    }

    public static FragmentResultatCTS newInstance(ResultatCTS resultat) {
        FragmentResultatCTS fragmentResultatCTS = new FragmentResultatCTS();
        // The result is set straight on the field, not passed as arguments. When the system
        // recreates the fragment through the empty constructor, the saved-state bundle is the only
        // way to get it back.
        fragmentResultatCTS.resultat = resultat;
        return fragmentResultatCTS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bundle is non-null only after a recreation. The result read from it replaces the
        // lost field before onViewCreated dereferences it.
        if(savedInstanceState != null)
            resultat = ResultatCTS.unserialize(savedInstanceState.getString(PUT_RESULTAT_CTS));

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_resultat_cts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Kept so openOptions, which runs later from the long-click listener, has an activity for
        // the dialog, the copy call and the toast.
        ownerActivity = getActivity();
        CardView resultatCTS = view.findViewById(R.id.cardview_resultat_cts);
        // A fake result gets no content and no listener. It leaves only an invisible 5-pixel-high
        // placeholder in place of the card.
        if (resultat.isFake()) {
            resultatCTS.setVisibility(View.INVISIBLE);
            resultatCTS.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
        } else {
            resultatCTS.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openOptions();
                    return true;
                }
            });

            ImageView image = view.findViewById(R.id.ligne_cts);
            // Looks up a drawable named "ligne" followed by the line number, for example "ligne" +
            // "12" gives "ligne12". getIdentifier returns 0 when no such drawable exists, which
            // selects the fallback image.
            int id = getResources().getIdentifier("ligne" + resultat.getNumeroLigne(), "drawable", getActivity().getPackageName());
            if (id != 0) {
                image.setImageResource(id);
            } else
                image.setImageResource(R.drawable.ligne_missingno);

            TextView destination = view.findViewById(R.id.destination_cts);
            destination.setText(resultat.mode + " " + resultat.destination);

            TextView horaire = view.findViewById(R.id.horaire_cts);
            String horaires = resultat.getHoraires();
            horaire.setText(horaires);

            // Uses the same string shown in horaire, so the countdown entries line up with the
            // listed times.
            setDepartDans(view, horaires);
        }
    }

    private void setDepartDans(View view, String horaires) {
        SimpleDateFormat sdf;
        Date horaire, now;
        long difference;
        TextView tvDpt = view.findViewById(R.id.cts_depart_dans);

        // For example "23:50 - 00:30" gives two entries, and each is turned into one coloured
        // countdown.
        String[] str = horaires.split(" - ");
        String listDepDans = "";
        String lastFont;
        // Boucle sur les horaires
        for (int i = 0; i < str.length; i++) {
            // Every entry but the last ends by opening a black font for the " - " separator, which
            // the "</font>" appended after it closes. The last entry gets nothing, so no trailing
            // dash appears.
            if(i == str.length - 1)
                lastFont ="";
            else
                lastFont ="</font><font color='black'> - ";

            horaire = null;
            now = null;
            Calendar c = Calendar.getInstance();
            sdf = new SimpleDateFormat("HH:mm");
            try {
                String[] horaireUnit = str[i].split(":");
                int h = Integer.parseInt(horaireUnit[0].trim());
                // Hours 0 to 2 are pushed past midnight so a departure just after midnight lands
                // after an evening clock time. At 23:50, "00:30" parses as 24:30, which is 1470
                // minutes, against 1430 for now, giving 40 rather than -1400. SimpleDateFormat's
                // lenient parsing accepts hours above 23.
                h = h <= 2 ? h + 24 : h;
                horaire = sdf.parse(h + ":" + horaireUnit[1]);
                now = sdf.parse(c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Calcul du différnetiel de temps en minute
            difference = (horaire.getTime() - now.getTime()) / 1000 / 60;
            // This removes the extra day added above when it overshoots: a time more than 21 hours
            // ahead is one of the day before, now or just gone. For example, "01:00" becomes
            // 25:00, and at 00:30 that gives 1470 minutes, which becomes 30; at 01:05 it gives
            // 1435, which becomes -5, a departure already gone.
            if (difference > 1440 - 3 * 60) {
                difference -= 1440;
            }
            // 60 minutes or more prints as hours and two-digit minutes: 65 gives 65/60 = 1 and
            // 65%60 = 5, so "1h05". Below that, 10 to 59 minutes is green, 5 to 9 is orange and 0
            // to 4 is red, each shown as a number followed by a double quote. Negative values,
            // departures already gone, add nothing.
            if (difference >= 60) {
                listDepDans += "<font color='#3db000'>";
                listDepDans += difference / 60 + "h" + (difference % 60 >= 10 ? (difference % 60) : ("0" + (difference % 60))) + lastFont + "</font>";
            } else {
                if (difference >= 10) {
                    listDepDans += "<font color='#3db000'>";
                    listDepDans += difference + "\"" + lastFont + "</font>";
                } else {
                    if (difference >= 5) {
                        listDepDans += "<font color='#f69700'>";
                        listDepDans += difference + "\"" + lastFont + "</font>";
                    } else {
                        if (difference >= 0) {
                            listDepDans += "<font color='red'>";
                            listDepDans += difference + "\"" + lastFont + "</font>";
                        }
                    }
                }
            }
        }
        // When every time has already passed, the string stays empty, and both the countdown and
        // its label are hidden.
        if (listDepDans.trim().isEmpty()) {
            tvDpt.setVisibility(View.GONE);
            view.findViewById(R.id.txtNextDeparture).setVisibility(View.GONE);
        } else {
            // FROM_HTML_MODE_LEGACY only exists from API 24, so older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvDpt.setText(Html.fromHtml(listDepDans, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                tvDpt.setText(Html.fromHtml(listDepDans), TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Différence entre deux dates(heures)
     *
     * @param date1    Date 1
     * @param date2    Date 2
     * @param timeUnit Unite de temps
     * @return Différence entre les deux dates(heures)
     */
    private long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // Positive when date2 is later. TimeUnit.convert truncates, so 90 seconds in MINUTES gives
        // 1.
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    private void openOptions() {
        final CharSequence[] list_menu_items;
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(ownerActivity);
        list_menu_items = getResources().getStringArray(R.array.list_menu_items);

        builder.setTitle(R.string.options);
        builder.setNegativeButton(R.string.fermer, null);
        // Every item in the list runs the same copy action, whatever index was tapped. The stop
        // name is read from ResultCTSActivity's static arret.
        builder.setItems(list_menu_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Utils.copierTexte(ownerActivity, resultat.getCopie(ownerActivity, ResultCTSActivity.arret.stop_name));
                Message.showShort(ownerActivity, R.string.copied_text);

                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with ResultatCTS.unserialize in onCreateView, so the string format must
        // round-trip.
        outState.putString(PUT_RESULTAT_CTS, resultat.serialize());

        super.onSaveInstanceState(outState);
    }
}
