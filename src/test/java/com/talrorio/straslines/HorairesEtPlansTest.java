/*
 * Exercises the timetable and map PDF lists reached from the drawer, under Robolectric, against
 * the servers of the ServeursDeTest rule, whose files a test may rewrite or cut off. Helpers open
 * a list by drawer position, read a row's status from a freshly built row view, place an old PDF
 * copy with its stored limit, and drive the long-press menu. Each test taps or deletes a row, then
 * checks up to three things: the view intent sent through the app's FileProvider, the file on disk
 * with its "pdf_" preference, and the status text shown.
 */
package com.talrorio.straslines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.talrorio.straslines.objects.ArretCTBR;
import com.talrorio.straslines.objects.ArretCTS;
import com.talrorio.straslines.objects.GestionPDF;
import com.talrorio.straslines.objects.LignePDF;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HorairesEtPlansTest {

	/**
	 * Both values are drawer positions passed to MainActivity.setDrawerPosition; PLANS also
	 * decides which list id ouvrir waits for.
	 */
	private static final int HORAIRES = 7, PLANS = 9;
	private static final String PLAN = "plan_detaille_reseau_urbain.pdf";

	/**
	 * A JUnit rule field must be public; tests reach its files through lire and ecrire and stop it
	 * with couper.
	 */
	@Rule
	public Appli.ServeursDeTest serveurs = new Appli.ServeursDeTest();

	/**
	 * FileProvider garde en cache statique le dossier de chaque autorité ; Robolectric donne un
	 * dossier neuf à chaque test dans la même JVM : on vide ce cache
	 */
	@Before
	public void viderCacheFileProvider() throws Exception {
		// sCache is a private static field, so it is read by reflection and get(null) needs no
		// instance.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	private ListView ouvrir(MainActivity main, int position) {
		// Only the maps screen uses list_cartes; every other position is taken to show list_pdf.
		int id = position == PLANS ? R.id.list_cartes : R.id.list_pdf;
		MainActivity.setDrawerPosition(position);
		// findViewById gives null until the drawer change has built the screen, so the lookup is
		// retried, then repeated to return the view.
		Appli.attendre(() -> main.findViewById(id) != null);
		return main.findViewById(id);
	}

	private View ligne(ListView liste, int position) {
		// A new row view is built from the adapter with no recycled view, so its text follows the
		// adapter's current data even before the ListView lays out again.
		return liste.getAdapter().getView(position, null, liste);
	}

	private String statut(ListView liste, int position) {
		View ligne = ligne(liste, position);
		TextView statut = ligne.findViewById(R.id.pdf_status);
		// Timetable rows carry pdf_status and map rows carry carte_status; the second id is used
		// only when the first is absent, so one helper reads both lists.
		return (statut != null ? statut : (TextView) ligne.findViewById(R.id.carte_status)).getText().toString();
	}

	/** Le lecteur de PDF ouvert sur ce fichier, par le FileProvider de l'appli */
	private void verifierOuvert(MainActivity main, File pdf) throws IOException {
		// A one-element array lets the lambda store the intent it found, since a lambda may only
		// capture effectively final locals.
		Intent[] intent = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the assignment inside the
		// condition keeps the one that ended the wait.
		Appli.attendre(() -> (intent[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, intent[0].getAction());
		assertEquals("application/pdf", intent[0].getType());
		assertEquals("content", intent[0].getData().getScheme());
		assertEquals("com.talrorio.straslines.fichiers", intent[0].getData().getAuthority());
		// Only the last path segment is compared with the file name; the segments before it come
		// from the FileProvider path configuration.
		assertTrue(intent[0].getData().getPath().endsWith("/" + pdf.getName()));
		assertTrue((intent[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// ISO-8859-1 maps each byte to one char, so any file content decodes and the header can be
		// matched as text.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
	}

	/**
	 * The old copy goes where GestionPDF puts that name; a null prefLigne, as for the map, leaves
	 * preferences untouched, and commit writes synchronously before the list is opened.
	 */
	private File poser(MainActivity main, String nom, String prefLigne, long limite) throws IOException {
		File pdf = GestionPDF.getPDFFile(main, nom);
		Files.write(pdf.toPath(), "%PDF ancien".getBytes("ISO-8859-1"));
		if (prefLigne != null) {
			PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("pdf_" + prefLigne, limite).commit();
		}
		return pdf;
	}

	private void supprimer(MainActivity main, ListView liste, int position) {
		// The listener is called directly, with the position passed as both position and row id.
		liste.getOnItemLongClickListener().onItemLongClick(liste, ligne(liste, position), position, position);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first menu entry is checked against pdf_menu_items before being clicked, so the test
		// fails if the entries are reordered.
		assertEquals(main.getResources().getStringArray(R.array.pdf_menu_items)[0], shadowOf(menu).getItems()[0]);
		shadowOf(menu).clickOnItem(0);
	}

	@Test
	public void horairesDuJour_lignesCTSPuisCTBR_nonTelechargees() {
		MainActivity main = Appli.demarrer();
		ListView liste = ouvrir(main, HORAIRES);

		// The expected order is every CTS line, then every CTBR line; no file exists yet, so each
		// row must read not downloaded.
		ArrayList<String> attendues = ArretCTS.getAllLignes();
		attendues.addAll(ArretCTBR.getAllLignes());
		assertEquals(attendues.size(), liste.getAdapter().getCount());
		for (int i = 0; i < attendues.size(); i++) {
			assertEquals(attendues.get(i), ((LignePDF) liste.getAdapter().getItem(i)).nom);
			assertEquals(main.getString(R.string.status_not_downloaded), statut(liste, i));
		}
		// The row details read "Ligne A" while the item's nom is just "A".
		assertEquals("Ligne A", ((TextView) ligne(liste, 0).findViewById(R.id.pdf_details)).getText().toString());
	}

	@Test
	public void horaire_tape_telechargeEnregistreLaDateEtOuvreLePDF() throws IOException {
		MainActivity main = Appli.demarrer();
		ListView liste = ouvrir(main, HORAIRES);

		shadowOf(liste).performItemClick(0);
		File pdf = GestionPDF.getPDFFile(main, "ligneA.pdf");
		verifierOuvert(main, pdf);

		// Expected limit: the defaut day from limites.properties at 23:59:59 in the JVM's default
		// zone, as epoch seconds.
		long limite = LocalDate.parse("2030-12-31").atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toEpochSecond();
		assertTrue(serveurs.lire("limites.properties").contains("defaut=2030-12-31"));
		// The preference key is "pdf_" followed by the line name in lower case, here "a".
		assertEquals(limite, PreferenceManager.getDefaultSharedPreferences(main).getLong("pdf_a", 0));
		assertEquals("A", ((LignePDF) liste.getAdapter().getItem(0)).nom);
		assertEquals(main.getString(R.string.status_downloaded), statut(liste, 0));
	}

	@Test
	public void horaire_datePassee_aMettreAJourPuisRetelecharge() throws IOException {
		MainActivity main = Appli.demarrer();
		// The stored limit is far below the 4000000000 the server gives line A next, and the row
		// reads need_update before any tap.
		File pdf = poser(main, "ligneA.pdf", "a", 1000000000L);
		// The entry for A overrides defaut, which is why the stored limit afterwards is exactly
		// 4000000000 rather than the end of the defaut day.
		serveurs.ecrire("limites.properties", "defaut=2030-12-31\nA=4000000000\n");
		ListView liste = ouvrir(main, HORAIRES);
		assertEquals(main.getString(R.string.status_need_update), statut(liste, 0));

		shadowOf(liste).performItemClick(0);
		verifierOuvert(main, pdf);

		// The old marker text must be gone, proving the tap downloaded again rather than opening
		// the stale copy.
		assertFalse(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("ancien"));
		assertEquals(4000000000L, PreferenceManager.getDefaultSharedPreferences(main).getLong("pdf_a", 0));
		assertEquals(main.getString(R.string.status_downloaded), statut(liste, 0));
	}

	@Test
	public void plan_tape_telechargeEtOuvreLePDF() throws IOException {
		MainActivity main = Appli.demarrer();
		ListView liste = ouvrir(main, PLANS);
		assertEquals(main.getString(R.string.status_not_downloaded), statut(liste, 0));

		shadowOf(liste).performItemClick(0);
		verifierOuvert(main, GestionPDF.getPDFFile(main, PLAN));

		assertEquals(main.getString(R.string.status_downloaded), statut(liste, 0));
	}

	@Test
	public void supprimer_horaireEtPlan_redeviennentNonTelecharges() throws IOException {
		MainActivity main = Appli.demarrer();
		// This limit is high enough for the row to read downloaded; the map copy gets no
		// preference and still reads downloaded, so its status rests on the file alone.
		File horaire = poser(main, "ligneA.pdf", "a", 4000000000L);
		File plan = poser(main, PLAN, null, 0);

		ListView liste = ouvrir(main, HORAIRES);
		assertEquals(main.getString(R.string.status_downloaded), statut(liste, 0));
		supprimer(main, liste, 0);
		assertFalse(horaire.exists());
		// The status changes without reopening the list, since ligne rebuilds the row from the
		// adapter.
		assertEquals(main.getString(R.string.status_not_downloaded), statut(liste, 0));

		liste = ouvrir(main, PLANS);
		assertEquals(main.getString(R.string.status_downloaded), statut(liste, 0));
		supprimer(main, liste, 0);
		assertFalse(plan.exists());
		assertEquals(main.getString(R.string.status_not_downloaded), statut(liste, 0));
	}

	/** Appuie sur la ligne de la liste et attend le message d'erreur du téléchargement */
	private void echouer(MainActivity main, ListView liste, int position) {
		// The count is taken before the tap so the wait ends only on a new toast, not on one left
		// from an earlier step.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(liste).performItemClick(position);
		Appli.attendre(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(main.getString(R.string.error_download), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void horaireEtPlan_absentsDuServeur_erreurSansFichier() throws IOException {
		// Written before the app starts; a list with only a comment line offers neither line A nor
		// the map.
		serveurs.ecrire("documents.txt", "# aucun document\n");
		MainActivity main = Appli.demarrer();

		echouer(main, ouvrir(main, HORAIRES), 0);
		assertFalse(GestionPDF.getPDFFile(main, "ligneA.pdf").exists());
		// A failed download stores no limit, so the preference still gives the default 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getLong("pdf_a", 0));

		echouer(main, ouvrir(main, PLANS), 0);
		assertFalse(GestionPDF.getPDFFile(main, PLAN).exists());
	}

	@Test
	public void horaire_limiteIllisibleOuServeursCoupes_erreurEtAncienneCopieGardee() throws IOException {
		MainActivity main = Appli.demarrer();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
		ListView liste = ouvrir(main, HORAIRES);
		// The CTS index is also the row index, because CTS lines come first in the list.
		int ligne72 = ArretCTS.getAllLignes().indexOf("72");
		File pdf = GestionPDF.getPDFFile(main, "ligne72.pdf");

		// la page de la date limite n'en donne aucune
		serveurs.ecrire("limites.properties", "defaut=inconnue\n");
		echouer(main, liste, ligne72);
		assertFalse(pdf.exists());
		assertEquals(0, preferences.getLong("pdf_72", 0));

		// une copie périmée n'est pas perdue quand la mise à jour échoue
		serveurs.couper();
		// The old copy is placed after the servers are cut, so the tap's failed update must leave
		// both its content and its limit of 1000000000 as they were.
		poser(main, "ligne72.pdf", "72", 1000000000L);
		echouer(main, liste, ligne72);
		assertEquals("%PDF ancien", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1"));
		assertEquals(1000000000L, preferences.getLong("pdf_72", 0));
	}
}
