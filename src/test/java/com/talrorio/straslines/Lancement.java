package com.talrorio.straslines;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * La commande de démarrage du README (mvn test -Dtest=Lancement ; hors de la suite des tests) :
 * l'application lancée sous Robolectric avec les serveurs de remplacement, comme l'utilisateur la
 * voit. Elle écrit ce que montre l'écran principal, et son image dans target/ecran.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lancement {

	@Rule
	public Appli.ServeursDeTest serveurs = new Appli.ServeursDeTest();

	@Test
	public void lancer() throws Exception {
		MainActivity main = Appli.demarrer();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View ecran = main.getWindow().getDecorView();

		StringBuilder textes = new StringBuilder("Écran de " + main.getClass().getSimpleName() + " :\n");
		ecrireTextes(ecran, textes);
		System.out.println(textes);

		Bitmap image = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
		ecran.draw(new Canvas(image));
		try (FileOutputStream sortie = new FileOutputStream("target/ecran.png")) {
			image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
		}
		System.out.println("Image de l'écran : target/ecran.png");
	}

	private static void ecrireTextes(View vue, StringBuilder textes) {
		if (vue.getVisibility() != View.VISIBLE) {
			return;
		}
		if (vue instanceof TextView && ((TextView) vue).getText().length() > 0) {
			textes.append("  ").append(vue.getClass().getSimpleName()).append(" : ").append(((TextView) vue).getText()).append('\n');
		}
		if (vue instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
				ecrireTextes(((ViewGroup) vue).getChildAt(i), textes);
			}
		}
	}
}
