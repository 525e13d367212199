/*
 * Robolectric tests of startup and the main screen. They cover first launch through the splash
 * screen, the screen each drawer position shows, the saved home page, the store and about menu
 * entries, and quitting with two back presses. Drawer positions are chosen through
 * MainActivity.setDrawerPosition. Each step runs the main looper so fragment transactions and
 * dialogs are done before the checks.
 */
package com.talrorio.straslines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.talrorio.straslines.activities.ContactActivity;
import com.talrorio.straslines.fragments.FragmentHorairesPDF;
import com.talrorio.straslines.objects.FavoriCTBR;
import com.talrorio.straslines.objects.FavoriCTS;
import com.talrorio.straslines.objects.LignePDF;
import com.talrorio.straslines.objects.Link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

	private static void afficher(int position) {
		// Runs the main looper so the screen for the chosen position is in place before the caller
		// checks it.
		MainActivity.setDrawerPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int page(MainActivity main, int pager) {
		return ((ViewPager) main.findViewById(pager)).getCurrentItem();
	}

	private static ListView liste(MainActivity main, int id) {
		return main.findViewById(id);
	}

	/** Le dialogue ouvert par l'entrée de menu, validé par « oui » : l'adresse ouverte */
	private static String ouiDans(MainActivity main, int menu) {
		shadowOf(main).clickMenuItem(menu);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The intent the yes button tried to start; its data string is the address returned.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void demarrage_installeLesBasesPuisMontreLaRechercheCTS() {
		MainActivity main = Appli.demarrer();

		// Both databases are copied on first start, and both favorite lists begin empty.
		assertTrue(main.getDatabasePath("cts.sqlite").exists());
		assertTrue(main.getDatabasePath("favoris.sqlite").exists());
		assertTrue(FavoriCTS.getAllFavoris(main).isEmpty());
		assertTrue(FavoriCTBR.getAllFavoris(main).isEmpty());
		assertEquals(main.getString(R.string.recherche), main.getTitle().toString());
		ViewPager pager = main.findViewById(R.id.viewpager_recherche);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void tiroir_chaqueEntree_montreSonEcran() {
		MainActivity main = Appli.demarrer();

		// Positions 1 and 2 are the two search pages, 4 and 5 the two favorite pages, 7 and 8 the
		// day and night PDF lists, and 9 the maps.
		afficher(2);
		assertEquals(1, page(main, R.id.viewpager_recherche));
		afficher(1);
		assertEquals(0, page(main, R.id.viewpager_recherche));
		afficher(4);
		assertEquals(main.getString(R.string.favori), main.getTitle().toString());
		assertEquals(0, page(main, R.id.viewpager_favoris));
		afficher(5);
		assertEquals(1, page(main, R.id.viewpager_favoris));

		afficher(7);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_frame) instanceof FragmentHorairesPDF);
		ListView jour = liste(main, R.id.list_pdf);
		assertTrue(jour.getCount() > 2);
		assertEquals("A", ((LignePDF) jour.getItemAtPosition(0)).nom);
		afficher(8);
		assertEquals(main.getString(R.string.horaires_nuit_pdf), main.getTitle().toString());
		ListView nuit = liste(main, R.id.list_pdf);
		assertEquals(2, nuit.getCount());
		assertEquals("Hibus", ((LignePDF) nuit.getItemAtPosition(0)).nom);
		assertEquals("Taxibus", ((LignePDF) nuit.getItemAtPosition(1)).nom);
		afficher(9);
		assertEquals(5, liste(main, R.id.list_cartes).getCount());
	}

	@Test
	public void pageDAccueil_choisieDansLeMenu_estLEcranDuProchainDemarrage() {
		MainActivity main = Appli.demarrer();
		shadowOf(main).clickMenuItem(R.id.menu_changer_homepage);
		// Item 6 of the home page dialog picks the maps screen. The next start checks for it by
		// its title and its five maps.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.homepage_changed), ShadowToast.getTextOfLatestToast());

		// A second start in the same test reads the saved choice.
		MainActivity suivant = Appli.demarrer();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.plans), suivant.getTitle().toString());
		assertEquals(5, liste(suivant, R.id.list_cartes).getCount());
	}

	@Test
	public void menu_signalerNoterDonAPropos() {
		MainActivity main = Appli.demarrer();
		shadowOf(main).clickMenuItem(R.id.menu_signaler);
		Appli.suivante(main, ContactActivity.class);

		// Activity checks are off here, so the market address is started as is.
		assertTrue(ouiDans(main, R.id.menu_noter_app).startsWith("market://details?id="));
		assertTrue(ouiDans(main, R.id.donate).matches("market://details\\?id=.*\\.donate"));
		// Sans application de store, la page web du store
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, an intent starts only if something resolves it. A fake browser
		// is registered for the two web addresses only, so the market intents fail and the web
		// addresses are the ones started.
		for (String adresse : new String[]{Link.STRASLINES_URL, Link.STRASLINES_URL + ".donate"}) {
			ResolveInfo navigateur = new ResolveInfo();
			navigateur.activityInfo = new ActivityInfo();
			navigateur.activityInfo.packageName = "navigateur";
			navigateur.activityInfo.name = "navigateur.Web";
			shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(adresse)), navigateur);
		}
		assertTrue(ouiDans(main, R.id.menu_noter_app).startsWith("http://play.google.com/"));
		assertTrue(ouiDans(main, R.id.donate).matches("http://play.google.com/.*\\.donate"));

		shadowOf(main).clickMenuItem(R.id.menu_about);
		// The about dialog's message must contain this version text.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("3.22"));
	}

	@Test
	public void retour_deuxFoisEnCinqSecondes_fermeLAppli() {
		MainActivity main = Appli.demarrer();
		// The first press only warns and records its time in timeQuit.
		main.onBackPressed();
		assertEquals(main.getString(R.string.press_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Six secondes après (l'heure réelle) : trop tard, il faut de nouveau appuyer deux fois
		main.timeQuit -= 6000;
		// Outside the window, this press counts as a first press again and only warns.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		// A second press within the window closes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
