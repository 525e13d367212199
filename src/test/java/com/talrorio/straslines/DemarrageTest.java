package com.talrorio.straslines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

	@Test
	public void demarrage_installeLesBasesPuisMontreLaRechercheCTS() {
		MainActivity main = Appli.demarrer();

		assertTrue(main.getDatabasePath("cts.sqlite").exists());
		assertTrue(main.getDatabasePath("favoris.sqlite").exists());
		assertEquals(main.getString(R.string.recherche), main.getTitle().toString());
		ViewPager pager = main.findViewById(R.id.viewpager_recherche);
		assertEquals(0, pager.getCurrentItem());
	}
}
