package com.talrorio.straslines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talrorio.straslines.activities.ResultCTSActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RechercheCTSTest {

	@Rule
	public Appli.ServeursDeTest serveurs = new Appli.ServeursDeTest();

	private ResultCTSActivity rechercher(MainActivity main, String arret, boolean bus, boolean tram, int heure, int minute) {
		((AutoCompleteTextView) main.findViewById(R.id.autocomplete_cts)).setText(arret);
		((CheckBox) main.findViewById(R.id.check_bus)).setChecked(bus);
		((CheckBox) main.findViewById(R.id.check_tram)).setChecked(tram);
		TimePicker heurePicker = main.findViewById(R.id.time_cts);
		heurePicker.setCurrentHour(heure);
		heurePicker.setCurrentMinute(minute);
		main.findViewById(R.id.valider_arret_cts).performClick();
		return Appli.suivante(main, ResultCTSActivity.class);
	}

	@Test
	public void recherche_lesDeuxModes_listeLesProchainsDepartsParDestination() {
		MainActivity main = Appli.demarrer();
		ResultCTSActivity resultats = rechercher(main, "Gare Centrale", true, true, 8, 0);

		ViewGroup liste = resultats.findViewById(R.id.liste_resultats_cts);
		StringBuilder texte = new StringBuilder();
		for (int i = 0; i < liste.getChildCount(); i++) {
			View carte = liste.getChildAt(i);
			TextView destination = carte.findViewById(R.id.destination_cts);
			TextView horaire = carte.findViewById(R.id.horaire_cts);
			texte.append(destination.getText()).append(" : ").append(horaire.getText()).append('\n');
		}
		System.out.println(texte);
		assertTrue(texte.toString().contains("Tram"));
		assertTrue(texte.toString().contains("Bus"));
		assertEquals("Gare Centrale", resultats.getTitle().toString());
	}
}
