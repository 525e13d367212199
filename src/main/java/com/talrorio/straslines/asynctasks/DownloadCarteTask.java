/*
 * Downloads one map PDF in the background and then opens it. doInBackground takes a Carte and a
 * ListView and works with the owner activity of the carte's progress dialog. It streams the server
 * response into a file named after carte.nomPDF in the app's external files directory and records
 * any failure in haveFailed. AsyncTask then runs either onPostExecute or onCancelled, and both
 * share the dialog and screen cleanup. A failure or a cancel deletes the file, while success
 * rebuilds the list adapter and opens the PDF.
 */
package com.talrorio.straslines.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.adapters.CartesCTSAdapter;
import com.talrorio.straslines.objects.Carte;
import com.talrorio.straslines.objects.GestionPDF;
import com.talrorio.straslines.objects.Link;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class DownloadCarteTask extends AsyncTask<Object, Void, Void>
{
	public static String TAG ="DownloadPDFTask";
	
	Carte carte ;
	File pdf ;
	boolean haveFailed = false ;
	Activity ownerActivity ;
	CartesCTSAdapter carteAdapter ;
	ListView list_pdf ;
	
	public DownloadCarteTask(CartesCTSAdapter carteAdapter)
	{
		this.carteAdapter = carteAdapter ;		
	}
	
	@Override
	protected Void doInBackground(Object... params) 
	{
		this.carte = (Carte) params[0] ;
		this.list_pdf = (ListView) params[1] ;
		// This activity is the context for the file location and for every UI step after the
		// download.
		ownerActivity = this.carte.progressDownload.getOwnerActivity() ;
		
        OkHttpClient okClient = new OkHttpClient() ;
		
		// doInBackground runs off the UI thread, so the dialog change is posted to the activity's
		// UI thread.
		ownerActivity.runOnUiThread(new Runnable() 
        {
        	public void run()
        	{
        		carte.progressDownload.setIndeterminate(true) ;
        	}
        });
		
		pdf = new File(ownerActivity.getExternalFilesDir(null), carte.nomPDF) ;
				
		final Request requestDownload = new Request.Builder()
		        .url(Link.DOWNLOAD_CARTE + carte.nomPDF)
			    .get()
		        .build();
		
		Call call = okClient.newCall(requestDownload);

		File file = new File(ownerActivity.getExternalFilesDir(null), carte.nomPDF);
		BufferedSink sink ;
		
		try (Response response = call.execute())
		{
			// A non-2xx response is turned into an IOException so it takes the same failure path
			// as a network or file error.
			if(!response.isSuccessful()) throw new IOException("HTTP " + response.code()) ;
						
			sink = Okio.buffer(Okio.sink(file));
			
			sink.writeAll(response.body().source());
			
			sink.close();
		} 
		catch (FileNotFoundException e) { haveFailed = true ; e.printStackTrace(); } 
		catch (IOException e) { haveFailed = true ; e.printStackTrace(); }
	
		return null;
	}
		
	@Override
	protected void onPostExecute(Void param)
	{		
		onPostExecuteAndOnCancelled() ;
		
		if(haveFailed)
		{ 
			Message.showLong(ownerActivity, R.string.error_download) ;
			
			try
			{
				// Removes whatever part of the file was written before the failure.
				if(pdf != null && pdf.exists()) pdf.delete() ;
			}
			catch(Exception e)
			{
				Log.e(TAG, e.getMessage()) ;
			}
		}
		else
		{
			// The adapter given to the constructor is replaced by one built from a fresh
			// Carte.getCartes call, so the list is rebuilt after the new file exists.
			this.carteAdapter = new CartesCTSAdapter(ownerActivity, android.R.layout.simple_list_item_1, Carte.getCartes(ownerActivity)) ;
			list_pdf.setAdapter(carteAdapter) ;
			Message.showShort(ownerActivity, R.string.download_completed) ;
			GestionPDF.readPDF(ownerActivity, this.pdf);
		}		
	}
	
	@Override
	protected void onCancelled()
	{
		try
		{
			if(pdf != null && pdf.exists()) pdf.delete() ;
			onPostExecuteAndOnCancelled() ;
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage()) ;
		}
	}
	
	/**
	 * Shared cleanup for both end paths; AsyncTask calls only one of onPostExecute and
	 * onCancelled, so the dialog is dismissed and the screen unlocked once per run.
	 */
	private void onPostExecuteAndOnCancelled()
	{
		carte.progressDownload.dismiss() ;
		Utils.unlockScreen(ownerActivity) ;
	}
}
