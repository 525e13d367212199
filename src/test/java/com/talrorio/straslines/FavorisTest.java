package com.talrorio.straslines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talrorio.straslines.objects.ArretCTS;
import com.talrorio.straslines.objects.Favori;
import com.talrorio.straslines.objects.FavoriCTS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavorisTest {

	/** Les onglets (TextView) de la bande de l'écran de recherche affiché */
	private static ViewGroup onglets(MainActivity main) {
		return (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs_recherche)).getChildAt(0);
	}

	/**
	 * La page et l'entrée du menu attendues sont affichées. Robolectric ne dessine pas l'écran : le
	 * défilement du ViewPager avance ici d'une image à chaque appel, après la vérification, pour que
	 * ce que l'image déclenche (le menu qui change d'écran) ait eu lieu avant la suivante.
	 */
	private static boolean affiche(MainActivity main, int page, int entreeMenu) {
		ViewPager pager = main.findViewById(R.id.viewpager_recherche);
		boolean affiche = pager.getCurrentItem() == page && MainActivity.drawer.getCurrentSelection() == entreeMenu;
		pager.computeScroll();
		return affiche;
	}

	@Test
	public void onglets_unAppuiAfficheLaPageEtLeMenuSuit() {
		MainActivity main = Appli.demarrer();
		assertEquals("CTS", ((TextView) onglets(main).getChildAt(0)).getText().toString());
		assertEquals("CTBR", ((TextView) onglets(main).getChildAt(1)).getText().toString());

		onglets(main).getChildAt(1).performClick();
		Appli.attendre(() -> affiche(main, 1, 2));

		onglets(main).getChildAt(0).performClick();
		Appli.attendre(() -> affiche(main, 0, 1));
	}

	private static RecyclerView ouvrirFavorisCTS(MainActivity main) {
		MainActivity.setDrawerPosition(4);
		Appli.attendre(() -> main.findViewById(R.id.list_cts_favoris) != null);
		RecyclerView liste = main.findViewById(R.id.list_cts_favoris);
		Appli.attendre(() -> liste.getChildCount() == 3);
		return liste;
	}

	/** Les noms des favoris CTS affichés, dans l'ordre de la liste */
	private static List<String> noms(RecyclerView liste) {
		List<String> noms = new ArrayList<>();
		for (int i = 0; i < liste.getAdapter().getItemCount(); i++) {
			View ligne = liste.findViewHolderForAdapterPosition(i).itemView;
			noms.add(((TextView) ligne.findViewById(R.id.favori_name_cts)).getText().toString());
		}
		return noms;
	}

	/** Le rappel de l'ItemTouchHelper attaché à la liste */
	private static ItemTouchHelper.Callback rappel(RecyclerView liste) throws Exception {
		for (int i = 0; i < liste.getItemDecorationCount(); i++) {
			if (liste.getItemDecorationAt(i) instanceof ItemTouchHelper) {
				Field champ = ItemTouchHelper.class.getDeclaredField("mCallback");
				champ.setAccessible(true);
				return (ItemTouchHelper.Callback) champ.get(liste.getItemDecorationAt(i));
			}
		}
		throw new AssertionError("pas d'ItemTouchHelper");
	}

	private static void toucher(RecyclerView liste, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent evenement = MotionEvent.obtain(t, t, action, x, y, 0);
		liste.dispatchTouchEvent(evenement);
		evenement.recycle();
		Appli.attendre(() -> true);
	}

	/**
	 * Le doigt se pose sur la poignée de la première ligne et descend jusqu'à ce que la ligne passe
	 * sous la troisième : la liste affichée et l'ordre enregistré suivent
	 */
	private static void glisserLePremierSousLeTroisieme(MainActivity main, RecyclerView liste) {
		View premiere = liste.findViewHolderForAdapterPosition(0).itemView;
		View poignee = premiere.findViewById(R.id.drag_handle);
		float x = poignee.getLeft() + poignee.getWidth() / 2f;
		float y = premiere.getTop() + poignee.getTop() + poignee.getHeight() / 2f;
		float fin = y + liste.findViewHolderForAdapterPosition(2).itemView.getBottom() - premiere.getBottom() + 10;
		toucher(liste, MotionEvent.ACTION_DOWN, x, y);
		for (float yy = y + 10; yy < fin; yy += 10) {
			toucher(liste, MotionEvent.ACTION_MOVE, x, yy);
		}
		toucher(liste, MotionEvent.ACTION_MOVE, x, fin);
		toucher(liste, MotionEvent.ACTION_UP, x, fin);

		assertEquals(List.of("Homme de Fer", "Orangerie", "Gare Centrale"), noms(liste));
		List<String> enregistres = new ArrayList<>();
		for (Favori favori : FavoriCTS.getAllFavoris(main)) {
			enregistres.add(((FavoriCTS) favori).stop_name);
		}
		assertEquals(List.of("Homme de Fer", "Orangerie", "Gare Centrale"), enregistres);
	}

	private static void ajouter(MainActivity main, String... noms) {
		for (String nom : noms) {
			FavoriCTS.addFavori(main, ArretCTS.getArretByStopName(main, nom));
		}
	}

	/**
	 * Un écran assez haut pour les trois lignes : près du bord, ItemTouchHelper ferait défiler la
	 * liste à chaque image tant que le doigt reste posé
	 */
	@Test
	@Config(qualifiers = "h800dp")
	public void favorisCTS_glisserLePremierSousLeTroisieme_ordreGardeALaReouverture() throws Exception {
		MainActivity main = Appli.demarrer();
		ajouter(main, "Gare Centrale", "Homme de Fer", "Orangerie");
		RecyclerView liste = ouvrirFavorisCTS(main);
		assertEquals(List.of("Gare Centrale", "Homme de Fer", "Orangerie"), noms(liste));
		// Glisser vertical seulement, depuis la poignée : ni appui long, ni balayage
		ItemTouchHelper.Callback rappel = rappel(liste);
		assertEquals(ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0),
				rappel.getMovementFlags(liste, liste.findViewHolderForAdapterPosition(0)));
		assertFalse(rappel.isLongPressDragEnabled());
		assertFalse(rappel.isItemViewSwipeEnabled());

		glisserLePremierSousLeTroisieme(main, liste);

		MainActivity.setDrawerPosition(1);
		Appli.attendre(() -> main.findViewById(R.id.list_cts_favoris) == null);
		assertEquals(List.of("Homme de Fer", "Orangerie", "Gare Centrale"), noms(ouvrirFavorisCTS(main)));
	}

	/**
	 * Les favoris retirés puis remis depuis l'écran des résultats : au retour sur les favoris, la
	 * liste revient et le glisser porte sur elle
	 */
	@Test
	@Config(qualifiers = "h800dp")
	public void favorisCTS_videsPuisRemisAuRetour_listeReafficheeEtGlisserPossible() {
		Appli.demarrer();
		ActivityController<MainActivity> ecran = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ecran.get();
		ajouter(main, "Gare Centrale");
		MainActivity.setDrawerPosition(4);
		Appli.attendre(() -> main.findViewById(R.id.list_cts_favoris) != null);
		RecyclerView liste = main.findViewById(R.id.list_cts_favoris);
		View message = main.findViewById(R.id.textview_no_cts_favori);

		FavoriCTS.deleteFavori(main, 102);
		ecran.pause().stop().restart().resume();
		assertEquals(View.GONE, liste.getVisibility());
		assertEquals(View.VISIBLE, message.getVisibility());

		ajouter(main, "Gare Centrale", "Homme de Fer", "Orangerie");
		ecran.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, liste.getVisibility());
		assertEquals(View.GONE, message.getVisibility());
		Appli.attendre(() -> liste.getChildCount() == 3);
		glisserLePremierSousLeTroisieme(main, liste);
	}
}
