/*
 * Robolectric tests of the CTS stop search, run as the user would: a helper fills the main
 * screen's form and presses validate, and each test then checks what follows, which is a field
 * error, a toast, the results screen or the "no result" dialog. Searches run on background
 * threads, so every check that follows a search goes through Appli.attendre. The rule gives each
 * test its own copy of the substitute servers' data. Later tests build on the results screen: its
 * menu adds a favourite, and the favourites list's menus change that favourite's modes or delete
 * it.
 */
package com.talrorio.straslines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorio.straslines.activities.ContactActivity;
import com.talrorio.straslines.activities.ResultCTSActivity;
import com.talrorio.straslines.objects.ArretCTS;
import com.talrorio.straslines.objects.FavoriCTS;
import com.talrorio.straslines.objects.RechercheCTS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RechercheCTSTest {

	/**
	 * The servers start before each test and stop after it; couper() in one test makes them
	 * unreachable for the rest of that test only.
	 */
	@Rule
	public Appli.ServeursDeTest serveurs = new Appli.ServeursDeTest();

	/**
	 * Only fills the form and presses validate; it never waits, so callers either wait for what
	 * the search starts or read the synchronous toast or field error.
	 */
	private void remplir(MainActivity main, String arret, boolean bus, boolean tram, int heure, int minute) {
		((AutoCompleteTextView) main.findViewById(R.id.autocomplete_cts)).setText(arret);
		((CheckBox) main.findViewById(R.id.check_bus)).setChecked(bus);
		((CheckBox) main.findViewById(R.id.check_tram)).setChecked(tram);
		TimePicker heurePicker = main.findViewById(R.id.time_cts);
		heurePicker.setCurrentHour(heure);
		heurePicker.setCurrentMinute(minute);
		// The click comes last because validation reads the field, the checkboxes and the picker
		// at that moment.
		main.findViewById(R.id.valider_arret_cts).performClick();
	}

	private ResultCTSActivity rechercher(MainActivity main, String arret, boolean bus, boolean tram, int heure, int minute) {
		remplir(main, arret, bus, tram, heure, minute);
		// Fails after 15 s if nothing is started, or at once if a different activity was started.
		return Appli.suivante(main, ResultCTSActivity.class);
	}

	/** Le dialogue « aucun résultat » affiché, ou null */
	private static AlertDialog aucunResultat() {
		AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so the latest dialog may be the search's progress
		// dialog; it is excluded, as is a dialog already dismissed.
		return dialogue != null && !(dialogue instanceof ProgressDialog) && dialogue.isShowing() ? dialogue : null;
	}

	private void attendreAucunResultat(String message) {
		Appli.attendre(() -> aucunResultat() != null);
		AlertDialog dialogue = aucunResultat();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_bus_tram_title), shadowOf(dialogue).getTitle().toString());
		assertEquals(message, shadowOf(dialogue).getMessage().toString());
		// Closing it makes isShowing false, so the next wait cannot be satisfied by this old
		// dialog.
		dialogue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Une recherche relancée à l'heure actuelle : l'écran des résultats de cet arrêt, ou, après le
	 * dernier départ, le dialogue qui le nomme (alors null)
	 */
	private Intent relance(Activity activity, String arret) {
		Intent[] intent = new Intent[1];
		// The one-element array lets the lambda keep the started intent; the wait ends on
		// whichever outcome comes first.
		Appli.attendre(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null || aucunResultat() != null);
		if (intent[0] == null) {
			assertTrue(shadowOf(aucunResultat()).getMessage().toString().contains(arret));
		} else {
			assertEquals(ResultCTSActivity.class.getName(), intent[0].getComponent().getClassName());
			// The extra holds the stop as "code<>name", which unserialize splits back into an
			// ArretCTS.
			assertEquals(arret, ArretCTS.unserialize(intent[0].getStringExtra(RechercheCTS.EXTRA_ARRET_RECHERCHE_CTS)).stop_name);
		}
		return intent[0];
	}

	/** Les cartes de résultats visibles, sans l'espace invisible de fin de liste */
	private List<View> cartes(ResultCTSActivity resultats) {
		ViewGroup liste = resultats.findViewById(R.id.liste_resultats_cts);
		List<View> cartes = new ArrayList<>();
		for (int i = 0; i < liste.getChildCount(); i++) {
			// Only the views currently laid out are scanned; the trailing spacer's card is not
			// VISIBLE and is skipped.
			if (liste.getChildAt(i).findViewById(R.id.cardview_resultat_cts).getVisibility() == View.VISIBLE) {
				cartes.add(liste.getChildAt(i));
			}
		}
		return cartes;
	}

	private static String texte(View vue, int id) {
		return ((TextView) vue.findViewById(id)).getText().toString();
	}

	/** Le décompte du premier départ à venir à l'heure donnée (42" ou 1h05), null si tous sont passés */
	private static String decompte(String horaires, LocalTime maintenant) {
		// The times are read from text like "08:12 - 08:20", split on " - ".
		for (String horaire : horaires.trim().split(" - ")) {
			// Truncating now to the minute makes a departure in the current minute count as 0: at
			// 08:11:40, 08:12 gives 1 and "1\"". A time earlier than now gives a negative count
			// and is skipped.
			long minutes = ChronoUnit.MINUTES.between(maintenant.truncatedTo(ChronoUnit.MINUTES), LocalTime.parse(horaire));
			if (minutes >= 0) {
				// For example, 65 minutes gives "1h05" and 42 minutes gives "42\"".
				return minutes >= 60 ? minutes / 60 + "h" + String.format("%02d", minutes % 60) : minutes + "\"";
			}
		}
		return null;
	}

	/** L'écran des favoris CTS rouvert depuis le tiroir, mis en page */
	private RecyclerView favorisCTS(MainActivity main) {
		MainActivity.setDrawerPosition(1);
		// Going through drawer entry 1 first makes entry 4 rebuild the favourites screen, so its
		// list is read again from the saved favourites.
		MainActivity.setDrawerPosition(4);
		ShadowLooper.idleMainLooper();
		return main.findViewById(R.id.list_cts_favoris);
	}

	/**
	 * Le filtre publié au tour suivant du fil principal, comme sur un téléphone (ShadowFilter filtre
	 * sur-le-champ : le nom que pose le choix d'une suggestion serait déjà refiltré)
	 */
	@Implements(Filter.class)
	public static class FiltreDiffere extends ShadowFilter {
		@Implementation
		protected void filter(CharSequence texte, Filter.FilterListener ecouteur) {
			// The real filtering is posted to the main looper, so it runs during a later
			// Appli.attendre or idle, not inside setText.
			new Handler(Looper.getMainLooper()).post(() -> super.filter(texte, ecouteur));
		}
	}

	@Test
	@Config(shadows = FiltreDiffere.class)
	public void autocompletion_sansAccents_proposeLArretPuisLeSignalementDUnArretManquant() {
		MainActivity main = Appli.demarrer();
		AutoCompleteTextView champ = main.findViewById(R.id.autocomplete_cts);
		ListAdapter suggestions = champ.getAdapter();
		champ.requestFocus();

		champ.setText("etoile");
		// Two entries: the one matching stop and the report entry that the test checks next.
		Appli.attendre(() -> suggestions.getCount() == 2);
		assertEquals("Étoile Bourse", suggestions.getItem(0));
		champ.setText("republique");
		// Filtering is deferred, so the adapter still holds the "etoile" results until the new
		// ones are published; the wait is on the first item changing.
		Appli.attendre(() -> "République".equals(suggestions.getItem(0)));
		assertEquals(2, suggestions.getCount());
		assertEquals(main.getString(R.string.report_no_arret), suggestions.getItem(1));

		signaler(main, champ, 1);

		// 9 arrêts et l'entrée de signalement : 10 lignes
		champ.setText("ar");
		Appli.attendre(() -> suggestions.getCount() == 10);
		assertEquals(main.getString(R.string.report_no_arret), suggestions.getItem(9));
		signaler(main, champ, 9);
	}

	/** Choisit l'entrée de signalement, qui ouvre le formulaire de contact et vide le champ */
	private void signaler(MainActivity main, AutoCompleteTextView champ, int position) {
		// Sans le focus de fenêtre, que le test n'a pas, la liste ne s'ouvre pas d'elle-même
		champ.showDropDown();
		// Each idle lets the popup and then the selection settle before the completion reads the
		// selected row.
		ShadowLooper.idleMainLooper();
		champ.setListSelection(position);
		ShadowLooper.idleMainLooper();
		// Completing with the report entry must open the contact form with the missing-stop
		// subject instead of putting text in the field.
		champ.performCompletion();

		Intent contact = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
		assertEquals(ContactActivity.POS_ARRET_MANQUANT, contact.getIntExtra(ContactActivity.EXTRA_SUJET, -1));
		assertEquals("", champ.getText().toString());
	}

	@Test
	public void validation_refuseNomVideAucunModeEtArretInconnu() {
		MainActivity main = Appli.demarrer();
		AutoCompleteTextView champ = main.findViewById(R.id.autocomplete_cts);

		// An empty name is reported on the field itself, not by a toast.
		remplir(main, "", true, true, 8, 0);
		assertEquals(main.getString(R.string.no_text), String.valueOf(champ.getError()));

		remplir(main, "Gare Centrale", false, false, 8, 0);
		assertEquals(main.getString(R.string.no_checkbox), ShadowToast.getTextOfLatestToast());

		// Le nom doit être exact : sans accents, seule l'autocomplétion le retrouve
		remplir(main, "republique", true, false, 8, 0);
		assertEquals(main.getString(R.string.no_arret), ShadowToast.getTextOfLatestToast());

		// None of the three refused searches started a screen or opened a dialog, even after the
		// main looper has run.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void recherche_lesDeuxModes_listeLesProchainsDepartsParDestination() {
		MainActivity main = Appli.demarrer();
		// The instants before and after the search bracket the moment the countdown was computed,
		// so either value is accepted.
		LocalTime avant = LocalTime.now();
		ResultCTSActivity resultats = rechercher(main, "Gare Centrale", true, true, 8, 12);
		LocalTime apres = LocalTime.now();

		assertEquals("Gare Centrale", resultats.getTitle().toString());
		List<String> lignes = new ArrayList<>();
		for (View carte : cartes(resultats)) {
			lignes.add(texte(carte, R.id.destination_cts) + " | " + texte(carte, R.id.horaire_cts).trim());
			// The destination reads like "Tram A Illkirch Lixenbuhl"; its second word is the line,
			// whose lowercase form names the logo resource.
			String ligne = texte(carte, R.id.destination_cts).split(" ")[1].toLowerCase();
			ImageView logo = carte.findViewById(R.id.ligne_cts);
			assertEquals("ligne" + ligne, resultats.getResources().getResourceEntryName(shadowOf(logo.getDrawable()).getCreatedFromResId()));
			// Le décompte dépend de l'heure réelle : tous les départs passés, il est masqué
			String horaires = texte(carte, R.id.horaire_cts);
			View dans = carte.findViewById(R.id.cts_depart_dans);
			if (decompte(horaires, avant) == null && decompte(horaires, apres) == null) {
				assertEquals(View.GONE, dans.getVisibility());
				assertEquals(View.GONE, carte.findViewById(R.id.txtNextDeparture).getVisibility());
			} else {
				String affiche = texte(carte, R.id.cts_depart_dans);
				// String.valueOf turns a null countdown into "null", which no displayed text
				// starts with, so only a real countdown can match.
				assertTrue(affiche, affiche.startsWith(String.valueOf(decompte(horaires, avant))) || affiche.startsWith(String.valueOf(decompte(horaires, apres))));
			}
		}
		assertEquals(Arrays.asList(
				"Tram A Illkirch Lixenbuhl | 08:12",
				"Tram A Parc des Sports | 08:12 - 08:20",
				"Bus 10 Pont Royal | 08:18",
				"Bus 10 Ponts Couverts | 08:12"), lignes);

		List<String> trams = new ArrayList<>();
		for (View carte : cartes(rechercher(main, "Gare Centrale", false, true, 8, 12))) {
			trams.add(texte(carte, R.id.destination_cts) + " | " + texte(carte, R.id.horaire_cts).trim());
		}
		// With bus unchecked the same card lists 08:12 and 08:20 and a Tram C card appears, so the
		// departures shown depend on the modes chosen.
		assertEquals(Arrays.asList(
				"Tram A Illkirch Lixenbuhl | 08:12 - 08:20",
				"Tram A Parc des Sports | 08:12 - 08:20",
				"Tram C Rodolphe Reuss | 08:20"), trams);
	}

	/**
	 * Après minuit : le fuseau du test est choisi pour qu'il soit 1 h 00 ; le départ de 1 h 00 est
	 * à l'instant même, pas dans 24 heures, et un départ juste passé ne se compte pas
	 */
	@Test
	public void recherche_apresMinuit_decompteDuDepartImminent() {
		TimeZone fuseau = TimeZone.getDefault();
		// Minutes since midnight UTC, seconds dropped.
		int minuteUTC = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60;
		// Offset in minutes that brings the local time to 01:00, kept within -720..719: at 14:30
		// UTC, 60 - 870 + 720 = -90, floorMod gives 1350, minus 720 gives 630, so UTC+10:30, and
		// 14:30 + 10:30 is 01:00.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((Math.floorMod(60 - minuteUTC + 720, 1440) - 720) * 60)));
		try {
			MainActivity main = Appli.demarrer();
			LocalTime avant = LocalTime.now();
			// The card's countdown is computed with the local time as the clock, which is 01:00
			// here.
			View carte = cartes(rechercher(main, "Place de Haguenau", true, false, 1, 0)).get(0);
			LocalTime apres = LocalTime.now();

			String horaires = texte(carte, R.id.horaire_cts);
			assertEquals("01:00 - 01:10 - 01:20 - 01:30 - 01:40", horaires.trim());
			String affiche = texte(carte, R.id.cts_depart_dans);
			// At 01:00 the countdown is "0\"" rather than a day away; if the minute turned during
			// the search, 01:01 skips 01:00 and gives "9\"" for 01:10.
			assertTrue(affiche, affiche.startsWith(decompte(horaires, avant)) || affiche.startsWith(decompte(horaires, apres)));
		} finally {
			// The default time zone is global to the JVM, so it is restored even when an assertion
			// fails.
			TimeZone.setDefault(fuseau);
		}
	}

	@Test
	public void recherche_apresLeDernierDepartOuSansServeur_afficheAucunResultat() {
		MainActivity main = Appli.demarrer();

		// Nothing runs after 23:59, so the dialog names both modes, the time and the stop.
		remplir(main, "Gare Centrale", true, true, 23, 59);
		attendreAucunResultat("Aucun bus ni tram ne passe après 23:59 à l'arrêt Gare Centrale");
		remplir(main, "Orangerie", true, false, 23, 59);
		attendreAucunResultat("Aucun bus ne passe après 23:59 à l'arrêt Orangerie");

		// With the servers unreachable the search ends in the same dialog and never opens the
		// results screen.
		serveurs.couper();
		remplir(main, "Homme de Fer", false, true, 8, 0);
		attendreAucunResultat("Aucun tram ne passe après 08:00 à l'arrêt Homme de Fer");
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void resultats_menuFavori_ajouteLArretAuxFavorisCTSPuisLeRetire() {
		MainActivity main = Appli.demarrer();
		ResultCTSActivity resultats = rechercher(main, "Gare Centrale", true, true, 8, 12);

		shadowOf(resultats).clickMenuItem(R.id.menu_favori);
		assertEquals(main.getString(R.string.add_favori), ShadowToast.getTextOfLatestToast());
		// The favourites screen is reopened so the new favourite is read from storage.
		RecyclerView liste = favorisCTS(main);
		assertEquals(1, liste.getChildCount());
		assertEquals("Gare Centrale", texte(liste.getChildAt(0), R.id.favori_name_cts));
		// Both modes were checked in the search, so the favourite's info shows both.
		assertEquals("Bus et Tram", texte(liste.getChildAt(0), R.id.favori_info_cts));

		// Un appui sur le favori relance sa recherche, à l'heure actuelle
		liste.getChildAt(0).performClick();
		Intent intent = relance(main, "Gare Centrale");
		// The search mode extras are checked only when the results screen was opened, since after
		// the last departure only the dialog appears.
		if (intent != null) {
			assertTrue(intent.getBooleanExtra(RechercheCTS.EXTRA_MODE_BUS_RECHERCHE_CTS, false));
			assertTrue(intent.getBooleanExtra(RechercheCTS.EXTRA_MODE_TRAM_RECHERCHE_CTS, false));
		}

		// The same menu item toggles: pressed on a stop already in favourites, it removes it.
		shadowOf(resultats).clickMenuItem(R.id.menu_favori);
		assertEquals(main.getString(R.string.remove_favori), ShadowToast.getTextOfLatestToast());
		assertFalse(FavoriCTS.isFavori(main, 102));
	}

	@Test
	public void resultats_menuActualiser_relanceLaMemeRechercheSurCetEcran() {
		MainActivity main = Appli.demarrer();
		ResultCTSActivity resultats = rechercher(main, "Gare Centrale", false, true, 8, 12);

		shadowOf(resultats).clickMenuItem(R.id.menu_actualiser);

		Intent intent = relance(resultats, "Gare Centrale");
		if (intent != null) {
			// FLAG_ACTIVITY_CLEAR_TOP makes the refreshed search reuse the results screen already
			// in the task instead of stacking another.
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertFalse(intent.getBooleanExtra(RechercheCTS.EXTRA_MODE_BUS_RECHERCHE_CTS, true));
			assertTrue(intent.getBooleanExtra(RechercheCTS.EXTRA_MODE_TRAM_RECHERCHE_CTS, false));
		} else {
			// Without a results screen, the dialog must be the tram-only one.
			assertTrue(shadowOf(aucunResultat()).getMessage().toString().startsWith("Aucun tram"));
		}
	}

	@Test
	public void resultats_appuiLong_copieArretLigneDestinationEtHoraires() {
		MainActivity main = Appli.demarrer();
		ResultCTSActivity resultats = rechercher(main, "Gare Centrale", false, true, 8, 12);

		cartes(resultats).get(0).findViewById(R.id.cardview_resultat_cts).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(resultats.getResources().getStringArray(R.array.list_menu_items), shadowOf(menu).getItems());
		// Entry 0 of the card's menu copies its content to the clipboard.
		shadowOf(menu).clickOnItem(0);

		ClipboardManager presseParier = (ClipboardManager) resultats.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text gives the stop, then the line and destination with the card's times
		// separated by commas.
		assertEquals("Arrêt Gare Centrale : \nTram A Direction Illkirch Lixenbuhl : 08:12, 08:20",
				presseParier.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.copied_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favoriCTS_menu_changeLesModesPuisSupprime() {
		MainActivity main = Appli.demarrer();
		shadowOf(rechercher(main, "Gare Centrale", true, true, 8, 12)).clickMenuItem(R.id.menu_favori);
		RecyclerView liste = favorisCTS(main);

		liste.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(main.getResources().getStringArray(R.array.favori_cts_menu_items), shadowOf(menu).getItems());
		// Entry 0 opens the mode choice.
		shadowOf(menu).clickOnItem(0);
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		// Position 2 is checked for a favourite with both modes on; choosing position 1 leaves
		// tram only.
		assertEquals(2, modes.getListView().getCheckedItemPosition());
		shadowOf(modes).clickOnItem(1);
		modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.favori_updated), ShadowToast.getTextOfLatestToast());

		// Reopened so the row shows the updated modes.
		liste = favorisCTS(main);
		assertEquals("Tram", texte(liste.getChildAt(0), R.id.favori_info_cts));
		FavoriCTS favori = (FavoriCTS) FavoriCTS.getAllFavoris(main).get(0);
		assertFalse(favori.check_bus);
		assertTrue(favori.check_tram);

		liste.getChildAt(0).performLongClick();
		// Entry 1 deletes the favourite.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The open list is emptied at once, before any reopening.
		assertEquals(0, liste.getAdapter().getItemCount());
		assertEquals(main.getString(R.string.remove_favori), ShadowToast.getTextOfLatestToast());

		// Once reopened with no favourite, the screen hides the list and shows the empty message
		// instead.
		liste = favorisCTS(main);
		assertEquals(View.GONE, liste.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.textview_no_cts_favori).getVisibility());
		assertTrue(FavoriCTS.getAllFavoris(main).isEmpty());
	}
}
