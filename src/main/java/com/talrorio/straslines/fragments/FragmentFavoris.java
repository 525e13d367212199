/*
 * Shows the user's favourites on two ViewPager tabs with a SlidingTabLayout: page 0 holds the CTS
 * favourites and page 1 the CTBR favourites, each in a RecyclerView. newInstance stores the
 * starting tab in the arguments, and onViewCreated reads it back and selects that page. The pages
 * are built lazily by the inner RecherchePagerAdapter, whose instantiateItem fills the fragment's
 * shared fields: the list views, the empty-state labels, the adapters and the ItemTouchHelpers.
 * The fragment is passed to each RecyclerViewAdapter as its StartDragListener, so drags come back
 * through requestDrag. onStart later reloads the favourites of the visible tab, and settled page
 * scrolls update the drawer selection in MainActivity.
 */
package com.talrorio.straslines.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talrorio.straslines.MainActivity;
import com.talrorio.straslines.R;
import com.talrorio.straslines.adapters.ItemMoveCallback;
import com.talrorio.straslines.adapters.RecyclerViewAdapter;
import com.talrorio.straslines.interfaces.StartDragListener;
import com.talrorio.straslines.objects.ArretCTBR;
import com.talrorio.straslines.objects.ArretCTS;
import com.talrorio.straslines.objects.Favori;
import com.talrorio.straslines.objects.FavoriCTBR;
import com.talrorio.straslines.objects.FavoriCTS;
import com.talrorio.straslines.objects.RechercheCTBR;
import com.talrorio.straslines.objects.RechercheCTS;
import com.talrorio.straslines.utilitaires.Utils;
import com.talrorio.straslines.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class FragmentFavoris extends Fragment implements StartDragListener {
    private final String TAG = "FragmentFavoris";
    private static final String ARG_TAB_POS = "arg_tab_pos";
    /**
     * These are the drawer positions passed to MainActivity.setDrawerPosition when the CTS or CTBR
     * tab is shown.
     */
    private final int CTS_DRAWER_POSITION = 4;
    private final int CTBR_DRAWER_POSITION = 5;

    /**
     * These are also the page indices used by RecherchePagerAdapter for layout choice and titles.
     */
    private final int CTS_TAB_POSITION = 0;
    private final int CTBR_TAB_POSITION = 1;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    RecyclerView list_favoris_cts;
    RecyclerView list_favoris_ctbr;

    TextView no_favori_cts;
    TextView no_favori_ctbr;

    FavoriCTBR favoriSelectionneCTBR;
    FavoriCTS favoriSelectionneCTS;

    Calendar date_heure_ctbr;

    ArrayList<Favori> favorisCTS;
    ArrayList<Favori> favorisCTBR;

    RecyclerViewAdapter cts_fav_adapter;
    RecyclerViewAdapter ctbr_fav_adapter;

    /**
     * Each helper is created only when its tab had favourites when the page was built, so it can
     * stay null; requestDrag checks for that.
     */
    ItemTouchHelper touchHelperCTS;
    ItemTouchHelper touchHelperCTBR;

    /**
     * Defaults to the CTS tab and keeps that value if no argument can be read.
     */
    int pos = CTS_TAB_POSITION;

    /**
     * The tab index goes into the arguments Bundle, which Android hands back when it recreates the
     * fragment, so the chosen tab survives recreation.
     */
    public static FragmentFavoris newInstance(int tabPosition) {
        FragmentFavoris fragment = new FragmentFavoris();
        Bundle args = new Bundle();

        args.putInt(ARG_TAB_POS, tabPosition);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favoris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager_favoris);
        RecherchePagerAdapter adapter = new RecherchePagerAdapter();
        mViewPager.setAdapter(adapter);

        // getArguments() returns null when the fragment is created without newInstance, and the
        // exception from that is caught here, so pos stays at the CTS tab.
        try {
            pos = getArguments().getInt(ARG_TAB_POS);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // This is called after setAdapter, because the pager needs its two pages before it can
        // select one.
        mViewPager.setCurrentItem(pos, true);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs_favoris);
        mSlidingTabLayout.setViewPager(mViewPager);
        setSlidingColors();

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of 0 pixels means the page has settled exactly on position, so the
                // drawer changes once at the end of a swipe rather than during it. For example, a
                // finished swipe to CTBR reports position 1 with offset 0, so the drawer is set to
                // 5.
                if (positionOffsetPixels == 0) {
                    if (position == CTS_TAB_POSITION) {
                        MainActivity.setDrawerPosition(CTS_DRAWER_POSITION);
                    } else if (position == CTBR_TAB_POSITION) {
                        MainActivity.setDrawerPosition(CTBR_DRAWER_POSITION);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }

    private void setSlidingColors() {
        Resources res = getResources();
        int colorPrimary = res.getColor(R.color.colorPrimary);
        mSlidingTabLayout.setBackgroundColor(colorPrimary);
        mSlidingTabLayout.setDividerColors(colorPrimary);
        mSlidingTabLayout.setSelectedIndicatorColors(res.getColor(R.color.colorSelectedTab));
    }

    /**
     * Called by RecyclerViewAdapter when a drag should start. Both helpers receive the holder, but
     * an ItemTouchHelper ignores a holder whose view is not in its own RecyclerView, so only the
     * list that owns the row actually drags.
     */
    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        if (touchHelperCTS != null) {
            touchHelperCTS.startDrag(viewHolder);
        }

        if (touchHelperCTBR != null) {
            touchHelperCTBR.startDrag(viewHolder);
        }
    }

    /**
     * Hides the list and shows the "no favourite" label. The CTBR variant below does the same for
     * its tab.
     */
    private void cacherListViewCTS() {
        list_favoris_cts.setVisibility(View.GONE);
        no_favori_cts.setVisibility(View.VISIBLE);
    }

    private void cacherListViewCTBR() {
        list_favoris_ctbr.setVisibility(View.GONE);
        no_favori_ctbr.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A non-null adapter means the CTS page has been built with favourites. Only the tab
        // currently shown is reloaded, picking up changes made while the fragment was stopped.
        if (cts_fav_adapter != null && mViewPager != null && mViewPager.getCurrentItem() == CTS_TAB_POSITION) {
            favorisCTS = FavoriCTS.getAllFavoris(getActivity());

            if (favorisCTS.isEmpty()) {
                cacherListViewCTS();
            } else {
                // A new adapter is built and the list is made visible again, because an earlier
                // empty result may have hidden it.
                cts_fav_adapter = new RecyclerViewAdapter(favorisCTS, this, getActivity());
                list_favoris_cts.setAdapter(cts_fav_adapter);
                list_favoris_cts.setVisibility(View.VISIBLE);
                no_favori_cts.setVisibility(View.GONE);
            }
        }

        if (ctbr_fav_adapter != null && mViewPager != null && mViewPager.getCurrentItem() == CTBR_TAB_POSITION) {
            favorisCTBR = FavoriCTBR.getAllFavoris(getActivity());
            if (favorisCTBR.isEmpty()) {
                cacherListViewCTBR();
            } else {
                ctbr_fav_adapter = new RecyclerViewAdapter(favorisCTBR, this, getActivity());
                list_favoris_ctbr.setAdapter(ctbr_fav_adapter);
                list_favoris_ctbr.setVisibility(View.VISIBLE);
                no_favori_ctbr.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the two pages. Each page object is its inflated View, which isViewFromObject
     * compares by identity.
     */
    class RecherchePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg1 == arg0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 1 inflates the CTBR layout; any other position gets the CTS layout.
            int resId = position == CTBR_TAB_POSITION ? R.layout.favoris_ctbr : R.layout.favoris_cts;

            View view = getActivity().getLayoutInflater().inflate(resId, container, false);
            container.addView(view);
            // The view is added to the container before its widgets are looked up and filled in.
            initComposants(getActivity(), view, resId);

            return view;
        }

        /**
         * Chooses the tab by layout id and stores the loaded favourites, views, adapter and touch
         * helper in the fragment's fields. The drag helper and row dividers are attached only when
         * the list is non-empty.
         */
        private void initComposants(final Activity activity, View view, int layoutId) {
            if (layoutId == R.layout.favoris_cts) { //Partie CTS
                favorisCTS = FavoriCTS.getAllFavoris(activity);
                list_favoris_cts = (RecyclerView) view.findViewById(R.id.list_cts_favoris);
                no_favori_cts = (TextView) view.findViewById(R.id.textview_no_cts_favori);

                if (favorisCTS.isEmpty()) {
                    cacherListViewCTS();
                } else {
                    cts_fav_adapter = new RecyclerViewAdapter(favorisCTS, FragmentFavoris.this, getActivity());
                    // ItemMoveCallback wraps the same adapter that the list displays, so moves
                    // made by the helper act on that adapter.
                    ItemTouchHelper.Callback callback = new ItemMoveCallback(cts_fav_adapter);
                    touchHelperCTS = new ItemTouchHelper(callback);
                    touchHelperCTS.attachToRecyclerView(list_favoris_cts);
                    list_favoris_cts.addItemDecoration(new DividerItemDecoration(list_favoris_cts.getContext(), DividerItemDecoration.VERTICAL));
                    list_favoris_cts.setAdapter(cts_fav_adapter);
                }

            } else if (layoutId == R.layout.favoris_ctbr) { //Partie CTBR
                favorisCTBR = FavoriCTBR.getAllFavoris(activity);
                list_favoris_ctbr = (RecyclerView) view.findViewById(R.id.list_ctbr_favoris);
                no_favori_ctbr = (TextView) view.findViewById(R.id.textview_no_ctbr_favori);

                if (favorisCTBR.isEmpty()) {
                    cacherListViewCTBR();
                } else {
                    ctbr_fav_adapter = new RecyclerViewAdapter(FragmentFavoris.this.favorisCTBR, FragmentFavoris.this, getActivity());
                    ItemTouchHelper.Callback callback = new ItemMoveCallback(ctbr_fav_adapter);
                    touchHelperCTBR = new ItemTouchHelper(callback);
                    touchHelperCTBR.attachToRecyclerView(list_favoris_ctbr);
                    list_favoris_ctbr.addItemDecoration(new DividerItemDecoration(list_favoris_ctbr.getContext(), DividerItemDecoration.VERTICAL));
                    list_favoris_ctbr.setAdapter(ctbr_fav_adapter);
                }
            }

        }

        /**
         * Builds a RechercheCTS from the favourite's stop code, stop name and bus/tram flags,
         * along with the two int arguments and a progress dialog whose title and text are set
         * here.
         */
        private RechercheCTS construireRechercheCTS(Activity activity, FavoriCTS favori, int heure, int minuteEnMoinsDeHeure) {
            ArretCTS arretFavori = new ArretCTS(favori.stop_code, favori.stop_name);
            ProgressDialog progressDialog = Utils.creerProgressDialog(activity, R.string.title_activity_result_cts, R.string.wait_recherche);
            return new RechercheCTS(arretFavori, heure, minuteEnMoinsDeHeure, favori.check_bus, favori.check_tram, progressDialog);
        }

        /**
         * Builds a RechercheCTBR for the favourite's line and stop at the given Calendar, with its
         * own progress dialog.
         */
        private RechercheCTBR construireRechercheCTBR(Activity activity, FavoriCTBR favori, Calendar calendar) {
            ArretCTBR arretCTBR = new ArretCTBR(favori.ligne, favori.stop_code, favori.stop_name);
            ProgressDialog progressDialog = Utils.creerProgressDialog(activity, R.string.title_activity_result_ctbr, R.string.wait_recherche);

            return new RechercheCTBR(arretCTBR, calendar, progressDialog);
        }

        /**
         * Removes the View that instantiateItem returned as the page object.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Position 1 is titled "CTBR" and every other position "CTS".
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = "CTS";

            if (position == CTBR_TAB_POSITION) {
                title = "CTBR";
            }

            return title;
        }
    }
}
