/*
 * Holds one departure result as a destination string and a departure time, and converts it to and
 * from a compact "destination<>seconds" string so that lists of results can travel as string
 * lists. Two shared instances mark special cases: destination "-1" marks an error and "-9" marks a
 * fake result. The validity and fake checks compare only the destination.
 */
package com.talrorio.straslines.objects;

import java.util.ArrayList;
import java.util.Calendar;

public class ResultatCTBR
{
	public static final String EXTRA_RESULTATS_CTBR = "extra_resultats_ctbr";
	private static final String SERIALIZE_SEPARATOR = "<>";

	public String destination;
	public Calendar depart;

	public static final ResultatCTBR ERREUR_RESULTAT = new ResultatCTBR("-1", null);
	public static final ResultatCTBR FAKE_RESULTAT = new ResultatCTBR("-9", null);

	public ResultatCTBR(String destination, Calendar depart)
	{
		this.destination = destination;
		this.depart = depart;
	}

	/**
	 * The timestamp is in seconds and Calendar works in milliseconds, so it is multiplied by 1000;
	 * 90 becomes 90000 ms.
	 */
	public ResultatCTBR(String destination, long timestampSec)
	{
		this.destination = destination;
		this.depart = Calendar.getInstance();
		this.depart.setTimeInMillis(timestampSec*1000l);
	}

	public boolean isResultatValide()
	{
		return !this.destination.equals(ResultatCTBR.ERREUR_RESULTAT.destination);
	}

	public boolean isFake()
	{
		return this.destination.equals(ResultatCTBR.FAKE_RESULTAT.destination);
	}

	@Override
	public String toString()
	{
		return this.destination+" / "+(this.depart == null ? "null" : this.depart.getTimeInMillis()/1000);
	}

	/**
	 * Writes the time in whole seconds and drops the milliseconds, so 90500 ms gives 90. It writes
	 * -1 when there is no departure, so unserialize can restore a null Calendar.
	 */
	public String serialize()
	{
		return this.destination+ResultatCTBR.SERIALIZE_SEPARATOR+(this.depart == null ? -1 : this.depart.getTimeInMillis()/1000);
	}

	/**
	 * Expects exactly the serialize format: the part after "<>" must be "-1" or a number of
	 * seconds, or the index or the parse throws.
	 */
	public static ResultatCTBR unserialize(String ser)
	{
		String[] serData = ser.split(ResultatCTBR.SERIALIZE_SEPARATOR);

		if(serData[1].equals("-1"))
			return new ResultatCTBR(serData[0], null);
		return new ResultatCTBR(serData[0], Long.parseLong(serData[1]));
	}

	public static ArrayList<String> serializeListResultatCTBR(ArrayList<ResultatCTBR> listeResultats)
	{
		ArrayList<String> listeResultatsSer = new ArrayList<String>(listeResultats.size());

		for(ResultatCTBR resultat : listeResultats)
			listeResultatsSer.add(resultat.serialize());

		return listeResultatsSer;
	}

	public static ArrayList<ResultatCTBR> unserializeListResultatCTBR(ArrayList<String> listeResultatsSer)
	{
		ArrayList<ResultatCTBR> listeResultats = new ArrayList<ResultatCTBR>(listeResultatsSer.size());

		for(String resultatSer : listeResultatsSer)
			listeResultats.add(ResultatCTBR.unserialize(resultatSer));

		return listeResultats;
	}
}
