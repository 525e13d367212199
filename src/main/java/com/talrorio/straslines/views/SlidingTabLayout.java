/*
 * A horizontally scrolling strip of equal-width text tabs, one per page of a ViewPager, with an
 * underline that slides as the pager scrolls. setViewPager builds the tabs from the adapter and
 * registers a page listener. That listener moves the underline and relays each event to the
 * listener given to setOnPageChangeListener. The relayed listener is read at each event, so it may
 * be set before or after setViewPager. The inner BandeOnglets holds the colors, page index and
 * scroll fraction that its onDraw uses; the color setters and the scroll callback change them and
 * call invalidate to redraw.
 */
package com.talrorio.straslines.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Bande d'onglets au-dessus d'un ViewPager : un onglet par page, titré par getPageTitle de
 * l'adaptateur. L'onglet de la page affichée est souligné, un appui sur un onglet affiche sa page,
 * et l'écouteur donné à setOnPageChangeListener entend les changements de page du ViewPager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final BandeOnglets bande;
    private ViewPager.OnPageChangeListener ecouteur;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs would fit, so their weights share
        // the whole width.
        setFillViewport(true);
        bande = new BandeOnglets(context);
        addView(bande, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... couleurs) {
        // Only the first color is kept; any further arguments are ignored.
        bande.couleurIndicateur = couleurs[0];
        bande.invalidate();
    }

    public void setDividerColors(int... couleurs) {
        // Same rule as the indicator: only the first color is used, for every separator.
        bande.couleurSeparateur = couleurs[0];
        bande.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        ecouteur = listener;
    }

    /**
     * L'adaptateur doit déjà être attaché au ViewPager : il donne le nombre et le titre des onglets
     */
    public void setViewPager(final ViewPager viewPager) {
        // Clears the tabs of an earlier call so the strip matches the current adapter.
        bande.removeAllViews();
        bande.position = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left of the visible area, and positionOffset is the
                // fraction scrolled towards the next page, from 0 up to but not including 1.
                // onPageSelected leaves both as they are.
                bande.position = position;
                bande.decalage = positionOffset;
                bande.invalidate();
                if (ecouteur != null) {
                    ecouteur.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (ecouteur != null) {
                    ecouteur.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (ecouteur != null) {
                    ecouteur.onPageScrollStateChanged(state);
                }
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        // 16 dp in pixels: with a density of 2, each side of a tab gets 32 px of padding.
        int marge = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView onglet = new TextView(getContext());
            onglet.setText(adapter.getPageTitle(i));
            onglet.setGravity(Gravity.CENTER);
            onglet.setTextColor(Color.WHITE);
            onglet.setTypeface(Typeface.DEFAULT_BOLD);
            onglet.setPadding(marge, marge, marge, marge);
            // Copied into a final local so each click listener opens its own page.
            final int page = i;
            onglet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip.
            bande.addView(onglet, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Les onglets côte à côte, avec le soulignement de l'onglet affiché et les séparateurs
     */
    private static class BandeOnglets extends LinearLayout {
        int couleurIndicateur = Color.WHITE;
        int couleurSeparateur = Color.TRANSPARENT;
        int position;
        float decalage;
        private final Paint peinture = new Paint();

        BandeOnglets(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this turns drawing back on for the
            // separators and the underline.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float densite = getResources().getDisplayMetrics().density;
            int hauteur = getHeight();

            peinture.setColor(couleurSeparateur);
            // A separator sits at the left edge of every tab but the first: a bar one dp wide,
            // spanning the middle half of the height.
            for (int i = 1; i < getChildCount(); i++) {
                int x = getChildAt(i).getLeft();
                canvas.drawRect(x, hauteur / 4f, x + densite, hauteur * 3 / 4f, peinture);
            }

            // Skips the underline when the page index has no tab, such as before any tab is added.
            if (position < getChildCount()) {
                // Pendant un défilement, le soulignement glisse vers l'onglet suivant
                View onglet = getChildAt(position);
                float gauche = onglet.getLeft(), droite = onglet.getRight();
                if (decalage > 0 && position + 1 < getChildCount()) {
                    View suivant = getChildAt(position + 1);
                    // Each edge moves by the scroll fraction. With tab 0 at 0 to 100, tab 1 at 100
                    // to 200 and an offset of 0.5, the underline runs from 50 to 150.
                    gauche += decalage * (suivant.getLeft() - gauche);
                    droite += decalage * (suivant.getRight() - droite);
                }
                peinture.setColor(couleurIndicateur);
                // The underline is 3 dp high, along the bottom edge.
                canvas.drawRect(gauche, hauteur - 3 * densite, droite, hauteur, peinture);
            }
        }
    }
}
