package com.talrorio.straslines;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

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
}
