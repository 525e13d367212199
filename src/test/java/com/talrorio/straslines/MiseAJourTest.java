/*
 * Checks the update prompt the app shows once a connectivity broadcast arrives, as decided by the
 * version and priorite fields the tests write to maj.properties on the rule's servers. verifier
 * starts the app and calls reseau, which sends the broadcast, idles the main looper so receivers
 * run, then waits for a marker AsyncTask queued behind the check. Tests read the latest dialog's
 * title and buttons, and one counts the receivers registered for the connectivity action as
 * activities are created and destroyed.
 */
package com.talrorio.straslines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MiseAJourTest {

	@Rule
	public Appli.ServeursDeTest serveurs = new Appli.ServeursDeTest();

	/**
	 * Démarre l'appli, qui vérifie les mises à jour à l'arrivée du réseau, et attend la fin de
	 * cette vérification : les AsyncTask passent l'une après l'autre, la tâche témoin lancée
	 * après elle finit donc après elle.
	 */
	private MainActivity verifier() {
		MainActivity main = Appli.demarrer();
		reseau(main);
		return main;
	}

	private void reseau(MainActivity main) {
		main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// Idling delivers the broadcast before the marker task is queued, so the update check is
		// already ahead of it.
		shadowOf(Looper.getMainLooper()).idle();
		AtomicBoolean fini = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... rien) {
				return null;
			}

			@Override
			protected void onPostExecute(Void rien) {
				fini.set(true);
			}
		}.execute();
		// Waiting on the marker rather than on a dialog also ends in cases where no dialog
		// appears, as in memeVersion_rienNeSAffiche.
		Appli.attendre(fini::get);
	}

	private static String titre() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void majObligatoire_dialogueQuiQuitteLAppli() throws Exception {
		// With priorite=1 the dialog is the required one, and its negative button finishes the
		// activity.
		serveurs.ecrire("maj.properties", "version=323\npriorite=1\n");
		MainActivity main = verifier();

		assertEquals(main.getString(R.string.update_required), titre());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void majFacultative_plusTardLaRepousseDUnJour() throws Exception {
		serveurs.ecrire("maj.properties", "version=323\npriorite=0\n");
		MainActivity main = verifier();

		AlertDialog dialogue = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.update_optional), titre());
		// Here the negative button only closes the dialog and leaves the activity running.
		dialogue.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialogue.isShowing());
		assertFalse(main.isFinishing());

		// Vérification suivante, au prochain démarrage : rien de nouveau
		verifier();
		// The same dialog object is still the latest, so the second check created none.
		assertSame(dialogue, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void majFacultativeDePlusieursVersions_devientObligatoire() throws Exception {
		// 323 with priorite 0 gives the optional dialog, while 330 with the same priority gets the
		// required title.
		serveurs.ecrire("maj.properties", "version=330\npriorite=0\n");
		MainActivity main = verifier();

		assertEquals(main.getString(R.string.update_required), titre());
	}

	private static int receivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")).size();
	}

	/** L'écran principal fermé avant ou après l'arrivée du réseau ne laisse pas son receiver */
	@Test
	public void ecranDetruit_avantOuApresLeReseau_receiverLibere() {
		Appli.demarrer();
		// avant is taken after demarrer so the first activity's receiver is counted; the next
		// activity must add exactly one and remove it on destroy.
		int avant = receivers();
		ActivityController<MainActivity> ecran = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(avant + 1, receivers());
		ecran.pause().stop().destroy();
		assertEquals(avant, receivers());

		// le réseau arrivé, les receivers se sont déjà désinscrits : l'écran se ferme sans erreur
		ecran = Robolectric.buildActivity(MainActivity.class).setup();
		reseau(ecran.get());
		// Zero means every receiver, including the first activity's, is gone after the broadcast,
		// so the later destroy must not fail on a receiver already unregistered.
		assertEquals(0, receivers());
		ecran.pause().stop().destroy();
	}

	@Test
	public void memeVersion_rienNeSAffiche() throws Exception {
		// Version 322 shows no dialog, while 323 does in the tests above.
		serveurs.ecrire("maj.properties", "version=322\npriorite=1\n");
		verifier();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
