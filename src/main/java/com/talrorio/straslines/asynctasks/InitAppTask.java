package com.talrorio.straslines.asynctasks;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.talrorio.straslines.R;
import com.talrorio.straslines.SplashScreenActivity;
import com.talrorio.straslines.objects.ArretCTS;
import com.talrorio.straslines.objects.Favori;
import com.talrorio.straslines.utilitaires.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;

public class InitAppTask extends AsyncTask<Activity, Integer, Boolean>
{
	private final String TAG = "InitAppTask" ;			
	Activity splash = null ;
		
	@Override
	protected Boolean doInBackground(Activity... params)
	{
		long start = GregorianCalendar.getInstance().getTimeInMillis() ;
		
		splash = params[0] ;
		boolean dbInitiated = Utils.isDatabaseInstalled(splash) ;
			
		//Suppression des lignes de l'ancienne version si elles n'ont pas été mises à jour
		if(!Utils.areAncienneLignesMAJ(splash)) Utils.supprimerAnciennesLignes(splash) ;
		
		if(!Utils.areAncienneLignesMAJ2(splash)) Utils.supprimerAnciennesLignes2(splash) ;
		
		//Les bases ne sont installées que si elles ne le sont pas déjà
		if(!dbInitiated)
		{
			Resources res = splash.getResources() ;
			//On obtient le chemin de la base en supprimant le "/files" final (6 caractères)
			String DB_PATH = splash.getFilesDir().getPath().substring(0, splash.getFilesDir().getPath().length() - 6) + "/databases/";
				
			try
			{														
				//On crée d'abord les tables
				ArretCTS.createDB(splash) ;
				
				InputStream myInput = null ;					
				String outFileName ;
				OutputStream myOutput ;
				int size ;
				byte[] buffer ;
				int n ;
																	
				//On crée la base cts.sqlite
				myInput = res.openRawResource(R.raw.cts);
				outFileName = DB_PATH + "cts.sqlite";
				myOutput = new FileOutputStream(outFileName);
				size = 4096 ;
				buffer= new byte[size];
				
				while ((n = myInput.read(buffer)) > 0) 
				{
					myOutput.write(buffer, 0, n) ;
				}
					
				myOutput.flush();
				myOutput.close();
				myInput.close();
					
				//Si on n'a pas la flag concluant que l'utilisateur possède une version >= V3 (--> si l'utilisateur n'est pas passé en V3)
				if(!Utils.isVersionSupV3(splash))
				{
					//Alors on crée les tables de favoris
					Favori.createDB(splash) ;
					//Et on installe la base des favoris si rien n'est détecté côté PREFERENCES (si ce n'est pas exécuté, ça voudrait dire que l'utilisateur a déjà passé en V3 au moins une fois)					
					myInput = res.openRawResource(R.raw.favoris);							
					outFileName = DB_PATH + "favoris.sqlite";
					myOutput = new FileOutputStream(outFileName);
					size = 4096 ;
					buffer= new byte[size];
					
					while ((n = myInput.read(buffer)) > 0) 
					{
						myOutput.write(buffer, 0, n) ;
					}
					
					myOutput.flush();
					myOutput.close();
					myInput.close();
						
				}
				dbInitiated = true ;						
			} 
			catch (IOException e) 
			{
				Log.e(TAG, e.getMessage()) ;
			}
		}
		
		Utils.setPreferencesV3(splash) ;
		
		long temps = GregorianCalendar.getInstance().getTimeInMillis() - start ;
		//S'assurer que le SplashScreen dure au moins 500ms
		if(temps < SplashScreenActivity.SPLASH_DURATION) 
		{
			try 
			{
				Thread.sleep(SplashScreenActivity.SPLASH_DURATION - temps) ;
			}
			catch 
			(InterruptedException e) 
			{ 
				Log.e(TAG, e.getMessage()) ;
			}			
		}
		
		return dbInitiated ;
	}

	//Si les bases ont été installées, on l'enregistre dans les préférences
	//Le boolean result est true si tout s'est bien déroulé  
	@Override
	protected void onPostExecute(Boolean result)
	{
		//S'assurer que les bases ne pourront plus être réinstallées durant la session
		if(!Utils.isDatabaseInstalled(splash)) 
		{
			Utils.setDatabasePreferences(splash, result) ;
		}	
		
		Utils.removeAncientsArretsCTBR(splash) ;		
		SplashScreenActivity.onDatabaseInstalled(splash, result) ;
	}
	
}
