/*
 * Builds a two-page search screen where page 0 searches CTS stops and page 1 searches CTBR stops.
 * RecherchePagerAdapter inflates each page when the pager asks for it and passes it to
 * initComposants, which binds that page's widgets to the fragment's fields and attaches their
 * listeners. Each page's validate button checks its inputs in a fixed order and, when they pass,
 * builds a RechercheCTS or RechercheCTBR with a progress dialog and calls lancerRecherche.
 * Settling on a tab updates MainActivity's drawer position, and the tab shown first comes from the
 * argument written by newInstance.
 */
package com.talrorio.straslines.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TimePicker;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talrorio.straslines.MainActivity;
import com.talrorio.straslines.R;
import com.talrorio.straslines.activities.ContactActivity;
import com.talrorio.straslines.adapters.AutoCompleteAdapter;
import com.talrorio.straslines.objects.ArretCTBR;
import com.talrorio.straslines.objects.ArretCTS;
import com.talrorio.straslines.objects.RechercheCTBR;
import com.talrorio.straslines.objects.RechercheCTS;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;
import com.talrorio.straslines.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FragmentRecherche extends Fragment {
    /**
     * Bundle key for the starting tab, written by newInstance and read in onViewCreated.
     */
    private static final String ARG_TAB_POS = "arg_tab_pos";

    /**
     * Drawer positions handed to MainActivity.setDrawerPosition when a tab settles; the tab
     * positions below are also the page indexes the adapter uses.
     */
    private final int CTS_DRAWER_POSITION = 1;
    private final int CTBR_DRAWER_POSITION = 2;
    private final int CTS_TAB_POSITION = 0;
    private final int CTBR_TAB_POSITION = 1;
    private final String TAG = FragmentRecherche.class.getSimpleName();

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Tab shown first; it stays 0 (the CTS page) when reading the arguments throws.
     */
    int pos = 0;

    // Composants tab CTS
    AutoCompleteAdapter adapter_cts;
    /**
     * These CTS fields stay null until the adapter instantiates the CTS page, and they are rebound
     * every time that page is inflated again.
     */
    TimePicker heure_depart_cts;
    CheckBox bus_cts;
    CheckBox tram_cts;
    Button valider_arret_cts;
    ImageButton refresh_time_cts;
    ImageButton effacer_recherche_cts;
    AutoCompleteTextView autocomplete_cts;

    // Composants tab CTBR
    ScrollView root_ctbr;
    /**
     * Filled by initComposants only when the CTBR page is inflated.
     */
    Spinner ligne_ctbr;
    ArrayAdapter<String> ligne_adapter_ctbr;
    Spinner arret_ctbr;
    TimePicker heure_depart_ctbr;
    DatePicker date_depart_ctbr;
    ImageButton refresh_heure_ctbr;
    Button valider_arret_ctbr;
    
    /**
     * Hold the stop and search from the last valid CTBR submit, replaced on each new submit.
     */
    ArretCTBR arret_recherche_ctbr;
    RechercheCTBR recherche_ctbr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the pager and tabs are wired in onViewCreated, once the view
        // exists.
        return inflater.inflate(R.layout.fragment_recherche, container, false);
    }

    /**
     * Creates instance
     *
     * @param titleTab the tab position to show first
     */
    public static FragmentRecherche newInstance(int titleTab) {
        // The starting tab goes into the arguments Bundle, so onViewCreated reads it from
        // getArguments() rather than from a field.
        FragmentRecherche fr = new FragmentRecherche();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_POS, titleTab);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mViewPager = view.findViewById(R.id.viewpager_recherche);
        // The adapter is set before setCurrentItem so the pager has its two pages to select from.
        mViewPager.setAdapter(new RecherchePagerAdapter());

        try {
            // getArguments() is null when the fragment was built without newInstance; the
            // resulting exception is logged and pos keeps 0.
            pos = getArguments().getInt(ARG_TAB_POS);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        mViewPager.setCurrentItem(pos, true);

        mSlidingTabLayout = view.findViewById(R.id.sliding_tabs_recherche);
        mSlidingTabLayout.setViewPager(mViewPager);
        setSlidingColors();
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of 0 pixels means the page at position is fully on screen, so the
                // drawer is updated only once a swipe has come to rest, not during it.
                if (positionOffsetPixels == 0) {
                    if (position == CTS_TAB_POSITION) {
                        MainActivity.setDrawerPosition(CTS_DRAWER_POSITION);
                        // autocomplete_cts is still null here if the CTS page has not been
                        // instantiated yet.
                        Utils.cacherClavier(getActivity(), autocomplete_cts);
                    } else if (position == CTBR_TAB_POSITION) {
                        MainActivity.setDrawerPosition(CTBR_DRAWER_POSITION);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Sets sliding tab layout appearance colors
     */
    private void setSlidingColors() {
        Resources res = getResources();
        // The same primary color is used for the background and the dividers, so the dividers do
        // not show against the bar.
        int bgColor = res.getColor(R.color.colorPrimary);
        mSlidingTabLayout.setBackgroundColor(bgColor);
        mSlidingTabLayout.setDividerColors(bgColor);
        mSlidingTabLayout.setSelectedIndicatorColors(res.getColor(R.color.colorSelectedTab));
    }

    /**
     * View pager adapter for the SlidingTab layout
     */
    class RecherchePagerAdapter extends PagerAdapter {
        Button button;

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the inflated View itself as the page key, so an identity
            // check is enough to match a view to its key.
            return arg1 == arg0;
        }

        @Override
        public int getCount() {
            // Two fixed pages: index 0 is CTS and index 1 is CTBR.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Sets views programmatically to add a new View to the layout
            int monLayout = (position == CTBR_TAB_POSITION) ? R.layout.recherche_ctbr : R.layout.recherche_cts;

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(monLayout, container, false);
            // PagerAdapter does not attach the page for us, so the inflated view is added to the
            // container by hand and removed again in destroyItem.
            container.addView(view);

            // After a page is destroyed and inflated again, this call rebinds the fields to the
            // new views.
            initComposants(getActivity(), view, monLayout);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are fixed strings rather than resources.
            String titre = "CTS";
            if (position == CTBR_TAB_POSITION)
                titre = "CTBR";
            return titre;
        }
    }

    /**
     * Branches on the layout id res and wires only that page's widgets; any other id does nothing.
     */
    private void initComposants(final Activity activity, View view, int res) {
        if (res == R.layout.recherche_cts) {
            // Captured by the click listener below so a clicked position can be turned back into a
            // stop name.
            final ArrayList<String> arrets = ArretCTS.getAllArrets(activity);

            autocomplete_cts = view.findViewById(R.id.autocomplete_cts);
            adapter_cts = new AutoCompleteAdapter(activity, android.R.layout.select_dialog_item, arrets);
            autocomplete_cts.setAdapter(adapter_cts);
            autocomplete_cts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    // The clicked position is looked up in arrets, the same list handed to
                    // AutoCompleteAdapter.
                    String name = arrets.get(position);
                    autocomplete_cts.setText(name);
                    // Puts the cursor after the last character of the chosen name.
                    autocomplete_cts.setSelection(name.length());
                    // When the "report missing stop" entry is picked, the field is cleared and
                    // ContactActivity opens with extra_sujet 4 instead.
                    if (name.equals(activity.getString(R.string.report_no_arret))) {
                        autocomplete_cts.setText("");
                        Intent intent = new Intent(activity, ContactActivity.class);
                        intent.putExtra(ContactActivity.EXTRA_SUJET, ContactActivity.POS_ARRET_MANQUANT);
                        startActivity(intent);
                    }
                    // This runs for a normal stop and for the report entry alike.
                    Utils.cacherClavier(activity, autocomplete_cts);
                }
            });

            bus_cts = view.findViewById(R.id.check_bus);
            tram_cts = view.findViewById(R.id.check_tram);
            // One listener serves both checkboxes: checking either one clears the error marks that
            // validation puts on both, while unchecking leaves them in place.
            CompoundButton.OnCheckedChangeListener listener = new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        bus_cts.setError(null);
                        tram_cts.setError(null);
                    }
                }
            };
            bus_cts.setOnCheckedChangeListener(listener);
            tram_cts.setOnCheckedChangeListener(listener);

            heure_depart_cts = view.findViewById(R.id.time_cts);
            heure_depart_cts.setIs24HourView(true);

            refresh_time_cts = view.findViewById(R.id.refresh_time_cts);
            refresh_time_cts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rafraichirHeure(heure_depart_cts);
                }
            });

            effacer_recherche_cts = view.findViewById(R.id.efface_recherche_cts);
            effacer_recherche_cts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    autocomplete_cts.setText("");
                }
            });

            valider_arret_cts = view.findViewById(R.id.valider_arret_cts);
            valider_arret_cts.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    String arretName = autocomplete_cts.getText().toString();

                    // Called before any check, so it runs on every press, even when the input is
                    // then rejected.
                    Utils.cacherClavier(activity, autocomplete_cts);

                    // Checks run in order: empty name, no transport type, no connection, unknown
                    // stop. The first failure shows its message and ends the handler, so an empty
                    // field with both boxes unchecked only flags the text field.
                    if (arretName.isEmpty()) {
                        autocomplete_cts.requestFocus();
                        autocomplete_cts.setError(getString(R.string.no_text));
                    } else if (!bus_cts.isChecked() && !tram_cts.isChecked()) {
                        // An empty error string shows the error marker on each checkbox with no
                        // text; the shared listener above clears it.
                        bus_cts.setError("");
                        tram_cts.setError("");
                        Message.showShort(activity, R.string.no_checkbox);
                    } else if (!Utils.isInternetOk(activity)) {
                        Message.showShort(activity, R.string.no_internet);
                    } else {
                        // The typed text is resolved through ArretCTS.getArretByStopName, and a
                        // null result shows no_arret instead of starting a search.
                        ArretCTS arret = ArretCTS.getArretByStopName(activity, arretName);
                        if (arret == null)
                            Message.showShort(activity, R.string.no_arret);
                        else {
                            // The picker's hour and minute, both checkbox states and a progress
                            // dialog built here go to RechercheCTS, and lancerRecherche then runs
                            // with the activity.
                            int heure_arret = heure_depart_cts.getCurrentHour();
                            int minute_arret = heure_depart_cts.getCurrentMinute();
                            RechercheCTS recherche = new RechercheCTS(arret, heure_arret, minute_arret, bus_cts.isChecked(), tram_cts.isChecked(),
                                    Utils.creerProgressDialog(activity, R.string.title_activity_result_cts, R.string.wait_recherche));
                            recherche.lancerRecherche(activity);
                        }
                    }
                }
            });
        } else if (res == R.layout.recherche_ctbr) {
            root_ctbr = view.findViewById(R.id.root_ctbr);
            ligne_ctbr = view.findViewById(R.id.spinner_ligne_ctbr);
            arret_ctbr = view.findViewById(R.id.spinner_arret_ctbr);
            heure_depart_ctbr = view.findViewById(R.id.time_ctbr);
            date_depart_ctbr = view.findViewById(R.id.date_ctbr);
            refresh_heure_ctbr = view.findViewById(R.id.refresh_time_ctbr);
            valider_arret_ctbr = view.findViewById(R.id.valider_arret_ctbr);

            // The stop spinner starts with a single placeholder entry and stays disabled until a
            // line is chosen.
            arret_ctbr.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{getString(R.string.spinner_selectionner_arret)}));
            arret_ctbr.setEnabled(false);

            heure_depart_ctbr.setIs24HourView(true);
            // The minimum date is now minus one day, so today remains selectable; at 10:00 on the
            // 15th the limit becomes 10:00 on the 14th.
            Calendar cal = Calendar.getInstance(Locale.FRANCE);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            date_depart_ctbr.setMinDate(cal.getTimeInMillis());

            refresh_heure_ctbr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rafraichirHeure(heure_depart_ctbr);
                }
            });
            // Lines come from ArretCTBR.getAllLignes, and the listeners below treat index 0 as "no
            // line chosen".
            ligne_adapter_ctbr = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, ArretCTBR.getAllLignes(activity));
            ligne_adapter_ctbr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            ligne_ctbr.setAdapter(ligne_adapter_ctbr);
            ligne_ctbr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // For a real line with a connection, the screen is locked and
                    // ArretCTBR.setArretsSpinner fills the stop spinner. Without a connection only
                    // a message shows and the stop spinner is left as it was.
                    if (position != 0) {
                        if (Utils.isInternetOk(activity)) {
                            Utils.lockScreen(activity);

                            // run on another thread
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ArretCTBR.setArretsSpinner(activity, arret_ctbr, ligne_ctbr);
                                }
                            });
                        } else
                            Message.showShort(activity, R.string.no_internet);
                    } else {
                        // Going back to index 0 cuts the stop list back to its first entry, the
                        // placeholder, and disables the spinner. A list of one entry, such as the
                        // initial placeholder, is left untouched.
                        SpinnerAdapter spin_adapt = arret_ctbr.getAdapter();
                        if (spin_adapt != null && spin_adapt.getCount() > 1) {
                            ArrayAdapter<ArretCTBR> lig_adapt = (ArrayAdapter<ArretCTBR>) spin_adapt;
                            ArretCTBR selectionner_arret = lig_adapt.getItem(0);
                            lig_adapt.clear();
                            lig_adapt.add(selectionner_arret);
                            lig_adapt.notifyDataSetChanged();
                        }
                        arret_ctbr.setEnabled(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            valider_arret_ctbr.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // Index 0 in either spinner means its placeholder is still selected; the
                    // message is shown and root_ctbr scrolls back to its top.
                    if (ligne_ctbr.getSelectedItemPosition() == 0) {
                        Message.showShort(activity, R.string.error_select_line);
                        root_ctbr.smoothScrollTo(0, 0);
                    } else if (arret_ctbr.getSelectedItemPosition() == 0) {
                        Message.showShort(activity, R.string.error_select_stop);
                        root_ctbr.smoothScrollTo(0, 0);
                    } else if (!Utils.isInternetOk(activity)) {
                        Message.showShort(activity, R.string.no_internet);
                    } else {
                        arret_recherche_ctbr = (ArretCTBR) arret_ctbr.getSelectedItem();
                        Calendar date_depart = Calendar.getInstance();
                        // DatePicker.getMonth is zero-based like Calendar.MONTH, so it passes
                        // through unchanged. Seconds and milliseconds keep the current time's
                        // values from Calendar.getInstance().
                        date_depart.set(date_depart_ctbr.getYear(), date_depart_ctbr.getMonth(), date_depart_ctbr.getDayOfMonth(), heure_depart_ctbr.getCurrentHour(), heure_depart_ctbr.getCurrentMinute());
                        recherche_ctbr = new RechercheCTBR(arret_recherche_ctbr, date_depart,
                                Utils.creerProgressDialog(activity, R.string.title_activity_result_ctbr, R.string.wait_recherche));
                        recherche_ctbr.lancerRecherche(activity);
                    }
                }
            });
        }
    }

    /**
     * Sets a picker to the current wall-clock time, so 14:07 sets hour 14 and minute 7. The FRANCE
     * locale does not change the time zone; the device's default zone applies.
     */
    private void rafraichirHeure(TimePicker heure_depart) {
        Calendar heure = GregorianCalendar.getInstance(Locale.FRANCE);
        int min = heure.get(Calendar.MINUTE);
        int hour = heure.get(Calendar.HOUR_OF_DAY);
        heure_depart.setCurrentMinute(min);
        heure_depart.setCurrentHour(hour);
    }
}
