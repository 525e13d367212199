/*
 * Drives the CTBR search tab: a line is chosen in one spinner, its stops load in the background
 * into a second spinner, then a stop, date and time are set and validated to open
 * ResultCTBRActivity. Tests cover stop loading per line and its offline error, results in both
 * directions with their next departures, the no-bus dialog and the offline message, a favourite
 * added from the results and relaunched from the favourites screen, and the form's refusals. The
 * rule's servers supply the data, and couper turns them off partway through a test.
 */
package com.talrorio.straslines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorio.straslines.activities.ResultCTBRActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RechercheCTBRTest {

	@Rule
	public Appli.ServeursDeTest serveurs = new Appli.ServeursDeTest();

	/** L'écran principal sur l'onglet CTBR de la recherche */
	private MainActivity ouvrirCTBR() {
		MainActivity main = Appli.demarrer();
		// Position 2 shows the CTBR tab; the line spinner appears once that screen is built.
		MainActivity.setDrawerPosition(2);
		Appli.attendre(() -> main.findViewById(R.id.spinner_ligne_ctbr) != null);
		return main;
	}

	/**
	 * Choisit dans la liste : l'écouteur entend le choix à la mise en page suivante, comme au doigt
	 * (avec setSelection(i), Robolectric l'appellerait en plus tout de suite et la ligne chargerait
	 * ses arrêts deux fois)
	 */
	private static void choisir(Spinner spinner, String texte) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(texte)) {
				spinner.setSelection(i, false);
				return;
			}
		}
		// The missing text is named in the failure so a changed entry is easy to spot.
		throw new AssertionError("absent : " + texte);
	}

	/** Choisit la ligne et attend la liste de ses arrêts, chargée en arrière-plan */
	private void choisirLigne(MainActivity main, String ligne) {
		Spinner arrets = main.findViewById(R.id.spinner_arret_ctbr);
		choisir(main.findViewById(R.id.spinner_ligne_ctbr), ligne);
		// The stop spinner is disabled before a line is chosen and enabled once its stops have
		// loaded, so its state marks the end of loading.
		Appli.attendre(arrets::isEnabled);
	}

	/** Choisit l'arrêt, le 15 juin 2099 à 8 h 00, et valide */
	private void rechercher(MainActivity main, String arret) {
		choisir(main.findViewById(R.id.spinner_arret_ctbr), arret);
		((DatePicker) main.findViewById(R.id.date_ctbr)).updateDate(2099, 5, 15);
		TimePicker heure = main.findViewById(R.id.time_ctbr);
		heure.setCurrentHour(8);
		heure.setCurrentMinute(0);
		main.findViewById(R.id.valider_arret_ctbr).performClick();
	}

	private static List<String> noms(Spinner arrets) {
		List<String> noms = new ArrayList<>();
		for (int i = 0; i < arrets.getCount(); i++) {
			noms.add(arrets.getItemAtPosition(i).toString());
		}
		return noms;
	}

	@Test
	public void choixLigne_remplitLesArretsTriesOuSignaleLErreurHorsLigne() {
		MainActivity main = ouvrirCTBR();
		Spinner lignes = main.findViewById(R.id.spinner_ligne_ctbr);
		Spinner arrets = main.findViewById(R.id.spinner_arret_ctbr);
		assertFalse(arrets.isEnabled());

		choisirLigne(main, "201");
		List<String> noms = noms(arrets);
		// Entry 0 is the selection prompt; the stops after it come in alphabetical order.
		assertEquals(main.getString(R.string.spinner_selectionner_arret), noms.get(0));
		assertEquals(List.of("Dachstein Gare", "Eckbolsheim Mairie", "Ernolsheim-Bruche Église", "Molsheim Gare",
				"Strasbourg Place de l'Étoile", "Wolfisheim Centre"), noms.subList(1, noms.size()));
		assertTrue(arrets.isEnabled());
		// l'écran, bloqué pendant le chargement, tourne de nouveau
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());

		// chaque ligne de la liste a ses propres arrêts, jusqu'aux 9xx
		choisir(lignes, "901");
		// The wait needs both the old line's stop gone and more than the prompt present, so it
		// cannot end while the list is cleared and still empty.
		Appli.attendre(() -> !noms(arrets).contains("Molsheim Gare") && arrets.getCount() > 1);
		assertEquals(List.of("Benfeld Gare", "Strasbourg Gare Routière", "Sélestat Gare"), noms(arrets).subList(1, 4));

		serveurs.couper();
		choisir(lignes, "230");
		Appli.attendre(() -> ShadowToast.getTextOfLatestToast() != null);
		// Offline, the line spinner falls back to position 0, the prompt, and the orientation lock
		// is released as after a successful load.
		assertEquals(0, lignes.getSelectedItemPosition());
		assertEquals(main.getString(R.string.error_loading_arret), ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
	}

	@Test
	public void recherche_arretDesservi_montreLesDeuxSensAvecLeursDeuxProchainsDeparts() {
		MainActivity main = ouvrirCTBR();
		choisirLigne(main, "201");
		rechercher(main, "Wolfisheim Centre");
		ResultCTBRActivity resultats = Appli.suivante(main, ResultCTBRActivity.class);

		assertEquals("Wolfisheim Centre", resultats.getTitle().toString());
		// The expected date uses the JVM's default short format, so the string follows whatever
		// locale the test runs under.
		String jour = DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2099, 5, 15).getTime());
		// One card per direction: its destination, then the day and the next two departures from
		// 8:00.
		assertEquals(List.of("Molsheim Gare | " + jour + " : 08:22 - 09:52",
				"Strasbourg Place de l'Étoile | " + jour + " : 08:01 - 10:31"), cartes(resultats));
	}

	/** Les cartes visibles : destination | horaires */
	private static List<String> cartes(ResultCTBRActivity resultats) {
		ViewGroup liste = resultats.findViewById(R.id.liste_resultats_ctbr);
		List<String> cartes = new ArrayList<>();
		for (int i = 0; i < liste.getChildCount(); i++) {
			View carte = liste.getChildAt(i);
			// Only cards whose cardview is visible are kept; hidden cards in the list are skipped.
			if (carte.findViewById(R.id.cardview_resultat_ctbr).getVisibility() == View.VISIBLE) {
				cartes.add(((TextView) carte.findViewById(R.id.destination_ctbr)).getText() + " | "
						+ ((TextView) carte.findViewById(R.id.horaire_ctbr)).getText());
			}
		}
		return cartes;
	}

	@Test
	public void recherche_sansDepartOuHorsLigne_previentSansOuvrirDeResultats() {
		MainActivity main = ouvrirCTBR();
		choisirLigne(main, "404");
		rechercher(main, "Rosheim Zone Artisanale");
		String titre = main.getString(R.string.no_bus_tram_title);
		// The dialog appears only after the background request, so the wait compares titles;
		// String.valueOf keeps a null title from throwing.
		Appli.attendre(() -> titre.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog aucunBus = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(aucunBus.isShowing());
		aucunBus.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		serveurs.couper();
		// Line and stop are still chosen, so validating again reaches the network and, with
		// servers cut, gives no_internet with no activity started.
		main.findViewById(R.id.valider_arret_ctbr).performClick();
		Appli.attendre(() -> main.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void favori_ajouteDepuisLesResultats_seRelanceDepuisLOngletCTBR() {
		MainActivity main = ouvrirCTBR();
		choisirLigne(main, "201");
		rechercher(main, "Wolfisheim Centre");
		ResultCTBRActivity resultats = Appli.suivante(main, ResultCTBRActivity.class);
		// The results menu adds the favourite; finish returns to the main screen, whose drawer
		// position 5 lists CTBR favourites.
		shadowOf(resultats).clickMenuItem(R.id.menu_favori);
		resultats.finish();

		MainActivity.setDrawerPosition(5);
		Appli.attendre(() -> main.findViewById(R.id.list_ctbr_favoris) != null);
		RecyclerView favoris = main.findViewById(R.id.list_ctbr_favoris);
		Appli.attendre(() -> favoris.getChildCount() == 1);
		View favori = favoris.getChildAt(0);
		assertEquals("Wolfisheim Centre", ((TextView) favori.findViewById(R.id.favori_name_ctbr)).getText().toString());
		// The info line shows "Ligne " followed by the line number.
		assertEquals("Ligne 201", ((TextView) favori.findViewById(R.id.favori_info_ctbr)).getText().toString());

		// Tapping the favourite opens results for the same stop without going through the form.
		favori.performClick();
		assertEquals("Wolfisheim Centre", Appli.suivante(main, ResultCTBRActivity.class).getTitle().toString());
	}

	@Test
	public void formulaire_sansLigneOuSansArret_refuseLaRecherche() {
		MainActivity main = ouvrirCTBR();
		View valider = main.findViewById(R.id.valider_arret_ctbr);
		valider.performClick();
		// With no line chosen the check stops at the line; after a line is chosen, the stop
		// spinner is still on its prompt, giving error_select_stop.
		assertEquals(main.getString(R.string.error_select_line), ShadowToast.getTextOfLatestToast());

		choisirLigne(main, "201");
		valider.performClick();
		assertEquals(main.getString(R.string.error_select_stop), ShadowToast.getTextOfLatestToast());
		// The looper is idled so any activity start posted by the click would be recorded before
		// the null check.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
