/*
 * Downloads one line's timetable PDF in two requests, then stores its limit and opens it.
 * doInBackground takes a LignePDF and a ListView. It first fetches a page for the line name and
 * parses the text of its "limite" elements as a long. Only if that works does it stream the PDF
 * into the external files directory under lignePDF.getPDFname(). Any failure sets haveFailed. On
 * success, onPostExecute saves the parsed limit on the line, rebuilds the list adapter and opens
 * the PDF. On failure or cancel, the file is deleted only when the line's state is NON_DISPONIBLE.
 */
package com.talrorio.straslines.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;

import com.talrorio.straslines.R;
import com.talrorio.straslines.adapters.HorairesPDFAdapter;
import com.talrorio.straslines.objects.FichierPDF;
import com.talrorio.straslines.objects.LignePDF;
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

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class DownloadPDFTask extends AsyncTask<Object, Long, Void>
{
	public static String TAG ="DownloadPDFTask";
	
	/**
	 * Limit read from the server; it is copied into lignePDF.date_limite only after a successful
	 * download.
	 */
	long limite = 0 ;
	LignePDF lignePDF ;
	File pdf ;
	boolean haveFailed = false ;
	Activity ownerActivity ;
	HorairesPDFAdapter pdfAdapter ;
	ListView list_pdf ;
	
	public DownloadPDFTask(HorairesPDFAdapter pdfAdapter)
	{
		this.pdfAdapter = pdfAdapter ;		
	}
		
	@Override
	protected Void doInBackground(Object... params) 
	{
		this.lignePDF = (LignePDF) params[0] ;
		this.list_pdf = (ListView) params[1] ;
		ownerActivity = this.lignePDF.progressDownload.getOwnerActivity() ;
		
        OkHttpClient okClient = new OkHttpClient() ;
		
        Request requestLimite = new Request.Builder()
        		.url(Link.LIMITE_PDF + "?" + Link.PARAM_LIGNE_PDF + "=" + lignePDF.nom)
        		.build() ;
        
        try(Response response = okClient.newCall(requestLimite).execute())
        {
        	String res = response.body().string() ;
        	org.jsoup.nodes.Document doc = Jsoup.parse(res) ;
        	Elements limites = doc.getElementsByClass("limite") ;
        	// text() joins the text of all matched elements. Zero matches give an empty string and
        	// several give a space-joined one; both make parseLong throw NumberFormatException,
        	// which marks the task failed before any download.
        	limite = Long.parseLong(limites.text()) ;        	
        }
        catch (IOException | NumberFormatException e) 
        { 
        	this.haveFailed = true ;
        	Log.e(TAG, e.getMessage()) ;
        }
		
      	// Without a valid limit the PDF is never requested, so any local copy is left untouched.
      	if(!haveFailed)
      	{
      		ownerActivity.runOnUiThread(new Runnable() 
      		{
              	public void run()
              	{
              		lignePDF.progressDownload.setIndeterminate(true) ;
              	}
      		});
      		
      		pdf = new File(ownerActivity.getExternalFilesDir(null), lignePDF.getPDFname()) ;
      		      		
      		final Request requestDownload = new Request.Builder() 
      		        .url(Link.DOWNLOAD_PDF + lignePDF.getPDFname())
      			    .get()
      		        .build();
      		
      		Call call = okClient.newCall(requestDownload);

      		File file = new File(ownerActivity.getExternalFilesDir(null), lignePDF.getPDFname());
      		BufferedSink sink = null ;
      		
      		try (Response response = call.execute())
      		{
      			if(!response.isSuccessful()) throw new IOException("HTTP " + response.code()) ;
      						
      			// Opening the sink truncates the file at this path, so from this point a failure
      			// leaves no usable copy behind.
      			sink = Okio.buffer(Okio.sink(file));
      			
      			sink.writeAll(response.body().source());
      			
      			sink.close();
      		} 
      		catch (FileNotFoundException e) { haveFailed = true ; e.printStackTrace(); } 
      		//Une ancienne copie déjà entamée n'est plus lisible : elle est supprimée comme un premier téléchargement
      		catch (IOException e) { haveFailed = true ; if(sink != null) lignePDF.date_limite = FichierPDF.PDF_NO_LIMIT ; e.printStackTrace(); }	      			      			
        }
      	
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
				// Only a line in the NON_DISPONIBLE state loses its file and has its limit saved;
				// with any other state the existing file and stored limit are left as they were.
				if(lignePDF.getState() == FichierPDF.LignePDFState.NON_DISPONIBLE)
				{
					if(pdf != null && pdf.exists()) pdf.delete() ;
					lignePDF.saveLimite(ownerActivity) ;
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, e.getMessage()) ;
			}
		}
		else
		{			
			// The limit is stored only here, after the whole body was written, so a partial file
			// never gets the new limit.
			lignePDF.date_limite = limite ;
			lignePDF.saveLimite(ownerActivity) ;
			pdfAdapter = new HorairesPDFAdapter(ownerActivity, android.R.layout.simple_list_item_1, LignePDF.getAllLignes(ownerActivity, lignePDF.isHorairesDeNuit)) ;
			list_pdf.setAdapter(pdfAdapter) ;
			Message.showShort(ownerActivity, R.string.download_completed) ;
			lignePDF.readPDF(ownerActivity);
		}		
	}
	
	@Override
	protected void onCancelled()
	{
		try
		{
			if(lignePDF.getState() == FichierPDF.LignePDFState.NON_DISPONIBLE)
			{
				if(pdf != null && pdf.exists()) pdf.delete() ;
			}
			onPostExecuteAndOnCancelled() ;
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage()) ;
		}
	}
	
	private void onPostExecuteAndOnCancelled()
	{
		// Shared cleanup for both end paths, reached once per run because AsyncTask calls only one
		// of onPostExecute and onCancelled.
		lignePDF.progressDownload.dismiss() ;
		Utils.unlockScreen(ownerActivity) ;
	}
}
