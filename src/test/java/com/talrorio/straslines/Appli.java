package com.talrorio.straslines;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;
import java.util.stream.Stream;

import serveurs.Serveurs;

/**
 * Outils des tests : l'application lancée comme par l'utilisateur, et l'attente des AsyncTask,
 * qui tournent sur de vrais fils d'exécution.
 */
public class Appli {

	/**
	 * Attend que la condition soit vraie, en faisant tourner le fil principal
	 */
	public static void attendre(Supplier<Boolean> condition) {
		long fin = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.get()) {
				return;
			}
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("délai dépassé");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * L'activité que l'activité donnée a démarrée, attendue puis lancée
	 */
	public static <T extends Activity> T suivante(Activity activity, Class<T> classe) {
		Intent[] intent = new Intent[1];
		attendre(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertNotNull(intent[0].getComponent());
		if (!intent[0].getComponent().getClassName().equals(classe.getName())) {
			throw new AssertionError("démarrée : " + intent[0].getComponent().getClassName());
		}
		return Robolectric.buildActivity(classe, intent[0]).setup().get();
	}

	/**
	 * Le démarrage : l'écran d'accueil installe les bases puis ouvre l'écran principal
	 */
	public static MainActivity demarrer() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		return suivante(splash, MainActivity.class);
	}

	/**
	 * Les serveurs de remplacement de stubs/serveurs, le temps d'un test, sur une copie de leurs
	 * données que le test peut modifier
	 */
	public static class ServeursDeTest extends ExternalResource {
		public Path donnees;
		private Serveurs serveurs;
		private boolean coupes;

		@Override
		protected void before() throws Throwable {
			donnees = Files.createTempDirectory("donnees");
			try (Stream<Path> fichiers = Files.list(Paths.get("stubs/serveurs/donnees"))) {
				for (Path fichier : (Iterable<Path>) fichiers::iterator) {
					Files.copy(fichier, donnees.resolve(fichier.getFileName()));
				}
			}
			serveurs = Serveurs.demarrer(donnees);
		}

		@Override
		protected void after() {
			if (!coupes) {
				serveurs.arreter();
			}
		}

		/**
		 * Les serveurs deviennent injoignables pour la suite du test
		 */
		public void couper() {
			serveurs.arreter();
			coupes = true;
		}

		public String lire(String nom) throws IOException {
			return new String(Files.readAllBytes(donnees.resolve(nom)), "UTF-8");
		}

		public void ecrire(String nom, String contenu) throws IOException {
			Files.write(donnees.resolve(nom), contenu.getBytes("UTF-8"));
		}
	}
}
