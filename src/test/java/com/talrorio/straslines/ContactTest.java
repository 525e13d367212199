/*
 * Robolectric tests of the contact form, run against the test servers rule. Each test starts the
 * app, opens the form from the main menu, fills it and presses send. They check that an incomplete
 * form is refused on the device, and that a complete one reaches the server's contacts.txt and
 * closes the form. They also check that a server error or an unreachable server shows an error and
 * keeps the form open.
 */
package com.talrorio.straslines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.talrorio.straslines.activities.ContactActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	@Rule
	public Appli.ServeursDeTest serveurs = new Appli.ServeursDeTest();

	private ContactActivity ouvrir() {
		MainActivity main = Appli.demarrer();
		shadowOf(main).clickMenuItem(R.id.menu_signaler);
		return Appli.suivante(main, ContactActivity.class);
	}

	/**
	 * sujet is a spinner index; index 0 is refused with a prompt to choose a subject.
	 */
	private void remplir(ContactActivity contact, int sujet, String email, String message) {
		((Spinner) contact.findViewById(R.id.spinner_sujet_contact)).setSelection(sujet);
		((EditText) contact.findViewById(R.id.email_contact)).setText(email);
		((EditText) contact.findViewById(R.id.message_contact)).setText(message);
		// Runs queued main-thread work so the new selection and text are in place before the
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		contact.findViewById(R.id.envoyer_message).performClick();
	}

	private static CharSequence erreur(ContactActivity contact, int champ) {
		return ((EditText) contact.findViewById(champ)).getError();
	}

	@Test
	public void formulaire_incomplet_refuseAvantLEnvoi() {
		ContactActivity contact = ouvrir();
		String obligatoire = contact.getString(R.string.champ_obligatoire);

		// Each call fixes one field and leaves another missing, so every check sees the next rule
		// refused.
		remplir(contact, 0, "moi@exemple.fr", "Bonjour");
		assertEquals(contact.getString(R.string.select_subject), ShadowToast.getTextOfLatestToast());
		remplir(contact, 1, "", "Bonjour");
		assertEquals(obligatoire, erreur(contact, R.id.email_contact).toString());
		remplir(contact, 1, "moi@exemple.fr", "");
		assertEquals(obligatoire, erreur(contact, R.id.message_contact).toString());
		assertFalse(contact.isFinishing());
	}

	@Test
	public void formulaire_rempli_arriveAuServeurPuisFerme() throws Exception {
		ContactActivity contact = ouvrir();
		remplir(contact, 2, "moi@exemple.fr", "Ajoutez les vélhops");

		// Sending finishes off the main thread, so the test waits for the form to close before
		// checking the toast and the file.
		Appli.attendre(contact::isFinishing);
		assertEquals(contact.getString(R.string.message_envoye), ShadowToast.getTextOfLatestToast());
		String recu = serveurs.lire("contacts.txt");
		// The stored line is tab-separated: subject label (index 2 gives Suggestion), email,
		// message, then further fields.
		assertTrue(recu, recu.startsWith("Suggestion\tmoi@exemple.fr\tAjoutez les vélhops\t"));
	}

	@Test
	public void serveurEnErreurOuCoupe_erreurEtLeFormulaireResteOuvert() throws Exception {
		ContactActivity contact = ouvrir();
		String erreur = contact.getString(R.string.error_contact);
		// Le serveur ne peut pas enregistrer le message : il répond par une erreur
		Files.createDirectory(serveurs.donnees.resolve("contacts.txt"));
		remplir(contact, 1, "moi@exemple.fr", "Plantage");
		Appli.attendre(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(erreur, ShadowToast.getTextOfLatestToast());
		assertFalse(contact.isFinishing());

		// Cleared so the wait below sees only the toast from the second attempt.
		ShadowToast.reset();
		serveurs.couper();
		remplir(contact, 1, "moi@exemple.fr", "Plantage");
		Appli.attendre(() -> erreur.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(contact.isFinishing());
	}
}
