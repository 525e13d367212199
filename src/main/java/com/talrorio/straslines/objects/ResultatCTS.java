/*
 * Represents a departure result as three strings (mode, destination, time) and builds lists of
 * them from a JSON reply whose "departures" array carries those fields. groupByDestination merges
 * results that share a destination by joining their times with "#", then orders them by the line
 * token taken from the destination's first word. getHoraires and getCopie later turn those
 * "#"-joined times into display text. serialize and unserialize join the three fields with "&_&"
 * so a list can travel as strings, and fixed "-1" and "-9" instances mark error and fake results.
 */
package com.talrorio.straslines.objects;

import android.content.Context;

import com.talrorio.straslines.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultatCTS
{
	public String mode;
	public String destination;
	public String heure;

	private static final String SERIALIZE_SEPARATOR1 = "&_&";
	private static final String SERIALIZE_SEPARATOR2 = "#";
	private static final String SERIALIZE_SEPARATOR3 = "<>";
	private static final String SERIALIZE_SEPARATOR4 = " ";
	public static final String EXTRA_RESULTATS_CTS = "extra_resultats_cts";

	public static final ResultatCTS ERREUR_RESULTAT = new ResultatCTS("-1", "-1", "-1");
	public static final ResultatCTS FAKE_RESULTAT = new ResultatCTS("-9", "-9", "-9");

	public ResultatCTS()
	{
		this.mode = "";
		this.destination = "";
		this.heure = "";
	}

	public ResultatCTS(String mode, String destination, String heure)
	{
		this.mode = mode;
		this.destination = destination;
		this.heure = heure;
	}

	public ResultatCTS(String[] resultat)
	{
		this.mode = resultat[0];
		this.destination = resultat[1];
		this.heure = resultat[2];
	}

	/**
	 * Returns false as soon as any one field equals "-1", not only when all three do.
	 */
	public boolean isResultatValide()
	{
		return !this.mode.equals(ResultatCTS.ERREUR_RESULTAT.mode) && !this.destination.equals(ResultatCTS.ERREUR_RESULTAT.destination) && !this.heure.equals(ResultatCTS.ERREUR_RESULTAT.heure);
	}

	/**
	 * JSON errors are logged, not thrown. An unparsable body or a missing "departures" array gives
	 * an empty list, and an entry that lacks a field is skipped while the others are kept.
	 */
	public static ArrayList<ResultatCTS> unserializeAllFromInternet(String json)
	{
		JSONObject jsonObject = null;

		try
		{
			jsonObject = new JSONObject(json);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		JSONArray departures = null;
		ArrayList<ResultatCTS> resultats = new ArrayList<ResultatCTS>();

		if(jsonObject != null)
			try
			{
				departures = jsonObject.getJSONArray("departures");
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

		if(departures != null)
		{
			for(int dr=0; dr<departures.length(); dr++)
				try
				{
					// Keeps the first five characters of the time, so "14:05:30" becomes "14:05".
					resultats.add(new ResultatCTS(departures.getJSONObject(dr).getString("mode"),
										   departures.getJSONObject(dr).getString("destination"),
										   departures.getJSONObject(dr).getString("time").substring(0, 5))); // Hh:Mm:Ss --> Hh:Mm
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
		}

		return resultats;
	}

    /**
     * Each later result with a seen destination has its time appended, after "#", to the first
     * result with that destination. That object is the caller's own, so it is changed in place.
     * The TreeMap returns results in alphabetical destination order, and Collections.sort is
     * stable, so that order is kept among lines the comparator treats as equal.
     */
    public static ArrayList<ResultatCTS> groupByDestination(ArrayList<ResultatCTS> resultatsNonGroupes)
	{
		ArrayList<ResultatCTS> listeResultatsGroupes = new ArrayList<ResultatCTS>();
		TreeMap<String, ResultatCTS> liste = new TreeMap<String, ResultatCTS>();

		for(int i=0; i<resultatsNonGroupes.size(); i++)
		{
			ResultatCTS resultat = resultatsNonGroupes.get(i);

			if(liste.get(resultat.destination) == null)
				liste.put(resultat.destination, resultat);

			else
			{
				ResultatCTS ctsExistant = liste.get(resultat.destination);
				ctsExistant.heure += ResultatCTS.SERIALIZE_SEPARATOR2+resultat.heure;
				liste.remove(resultat.destination);
				liste.put(ctsExistant.destination, ctsExistant);
			}
		}

		for(Map.Entry<String, ResultatCTS> map : liste.entrySet())
			listeResultatsGroupes.add(map.getValue());

		Collections.sort(listeResultatsGroupes, new Comparator<ResultatCTS>() {
			@Override
			public int compare(ResultatCTS lhs, ResultatCTS rhs)
			{
				String ligneLhs = lhs.getNumeroLigne(), ligneRhs = rhs.getNumeroLigne();
				char premierCaractereDestinationLhs = lhs.destination.charAt(0), premierCaractereDestinationRhs = rhs.destination.charAt(0);

				// Destinations that start with a letter sort before those that start with a digit.
				// Two letter-first ones compare their line tokens as text; two digit-first ones
				// compare them as numbers after one trailing letter is dropped, so "15a" ties with
				// "15" and "9" comes before "15".
				if(Character.isLetter(premierCaractereDestinationLhs) && Character.isLetter(premierCaractereDestinationRhs))
					return ligneLhs.compareTo(ligneRhs);
				else if(Character.isDigit(premierCaractereDestinationLhs) && Character.isDigit(premierCaractereDestinationRhs))
				{
					// Assumes a digit-first line token is digits with at most one trailing letter;
					// anything else makes parseInt throw NumberFormatException.
					int ligneLhsNum = Character.isLetter(ligneLhs.charAt(ligneLhs.length()-1)) ? Integer.parseInt(ligneLhs.substring(0, ligneLhs.length()-1)) : Integer.parseInt(ligneLhs);
					int ligneRhsNum = Character.isLetter(ligneRhs.charAt(ligneRhs.length()-1)) ? Integer.parseInt(ligneRhs.substring(0, ligneRhs.length()-1)) : Integer.parseInt(ligneRhs);
					if(ligneLhsNum > ligneRhsNum)
						return 1;
					if(ligneLhsNum < ligneRhsNum)
						return -1;
					return 0;
				}
				else if(Character.isLetter(premierCaractereDestinationLhs) && Character.isDigit(premierCaractereDestinationRhs))
					return -1;
				return 1;
			}
		});
		return listeResultatsGroupes;
	}

	public String serialize()
	{
		return this.mode+ResultatCTS.SERIALIZE_SEPARATOR1+this.destination+ResultatCTS.SERIALIZE_SEPARATOR1+this.heure;
	}

	/**
	 * String.split drops trailing empty strings, so a value serialized with an empty time gives
	 * fewer than three parts, and the array constructor then fails on index 2.
	 */
	public static ResultatCTS unserialize(String ser)
	{
		String[] serDatas = ser.split(ResultatCTS.SERIALIZE_SEPARATOR1);

		return new ResultatCTS(serDatas);
	}

	public static ArrayList<String> serializeListResultatCTS(ArrayList<ResultatCTS> resultats)
	{
		ArrayList<String> listeResultatsSer = new ArrayList<String>(resultats.size());

		for(ResultatCTS resultat : resultats)
			listeResultatsSer.add(resultat.serialize());

		return listeResultatsSer;
	}

	public static ArrayList<ResultatCTS> unserializeListResultatCTS(ArrayList<String> resultatsSer)
	{
		ArrayList<ResultatCTS> listeResultats = new ArrayList<ResultatCTS>(resultatsSer.size());

		for(String resultatSer : resultatsSer)
			listeResultats.add(ResultatCTS.unserialize(resultatSer));

		return listeResultats;
	}

	@Override
	public String toString()
	{
		return this.mode+" / "+this.destination+" / "+this.heure;
	}

	/**
	 * Takes the first space-separated word of the destination in lower case, so "15A Gare" gives
	 * "15a".
	 */
	public String getNumeroLigne()
	{
		return this.destination.split(ResultatCTS.SERIALIZE_SEPARATOR4)[0].toLowerCase();
	}

	/**
	 * Splits on "#", joins with " - ", then cuts the last two characters, which drops the final
	 * dash and the space after it. "10:02#10:17" gives "10:02 - 10:17 ", keeping the space that
	 * stood before that dash.
	 */
	public String getHoraires()
	{
		String horaires = "";
		String[] horairesSplit = this.heure.split(ResultatCTS.SERIALIZE_SEPARATOR2);

		for(String horaire : horairesSplit)
			horaires += horaire+" - ";
		horaires = horaires.substring(0, horaires.length()-2);   // Enlever le dernier tiret
		return horaires;
	}

	public boolean isFake()
	{
		return this.mode.equals(ResultatCTS.FAKE_RESULTAT.mode) && this.destination.equals(ResultatCTS.FAKE_RESULTAT.destination) && this.heure.equals(ResultatCTS.FAKE_RESULTAT.heure);
	}

	/**
	 * The line keeps its case, and the rest of the destination starts with its space. With mode
	 * "Tram", destination "A Gare", time "10:02#10:17" and stop "123", the result is the stop
	 * word, " 123 : ", a newline, then "Tram A Direction Gare : 10:02, 10:17". The "#" replacement
	 * runs over the whole text.
	 */
	public String getCopie(Context context, String numeroArret)
	{
		String ligne = this.destination.split(ResultatCTS.SERIALIZE_SEPARATOR4)[0];

		return (context.getString(R.string.mot_arret)+" "+numeroArret+" : \n"+
				this.mode+" "+ligne+" Direction"+this.destination.substring(ligne.length())+" : "+
				this.heure).replace(ResultatCTS.SERIALIZE_SEPARATOR2, ", ");
	}
}
