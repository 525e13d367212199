/*
 * Checks a server page for a newer app version and prompts the user to update. doInBackground
 * returns null when there is no connection or the page cannot be read. Otherwise it returns an
 * Update built from the integer text of the "currentVersion" class elements and the "priorite" id
 * element. onPostExecute compares that version with the installed versionCode; if the server's is
 * newer, it locks the screen and shows a dialog whose buttons unlock it. The dialog is an
 * optional-update one when the server is exactly one version ahead with FACULTATIF priority, and a
 * required-update one otherwise.
 */
package com.talrorio.straslines.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.talrorio.straslines.R;
import com.talrorio.straslines.objects.Link;
import com.talrorio.straslines.objects.Update;
import com.talrorio.straslines.utilitaires.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class UpdateTask extends AsyncTask<Activity, Void, Update>
{
	private static final String CURRENT = "currentVersion" ;
	private static final String PRIO = "priorite" ;
	private static final String TAG = "UpdateTask" ;
	
	Activity activity ;
	Update update ;
	
	AlertDialog.Builder ad_maj ;

	@Override
	protected Update doInBackground(Activity... params) 
	{
		update = null ;
		       
        activity = params[0] ;
        
        // Without a connection no request is made and null is returned, so onPostExecute does
        // nothing.
        if(!Utils.isInternetOk(activity)) return update ;
        
        OkHttpClient client = new OkHttpClient() ;
 		
        Request request = new Request.Builder()
        		.url(Link.UPDATE)
      		    .build();

        try(Response response = client.newCall(request).execute())
        {
          Document doc = Jsoup.parse(response.body().string()) ;
               
          // Missing elements or non-numeric text throw inside the try and leave update null;
          // getElementById returns null for an absent id, and the resulting exception also ends
          // here.
          update = new Update(Integer.parseInt(doc.getElementsByClass(CURRENT).text()), Integer.parseInt(doc.getElementById(PRIO).text())) ;
               
          Log.d(TAG, "version=" + update.version + " / priorite=" + update.priorite) ;
        } 
        catch (Exception e) 
        {
        	Log.e(TAG, e.getMessage()) ;
        }
		
		return update ;
	}

	@Override
	protected void onPostExecute(final Update update)
	{
		if(update != null)
		{
			// Stays -1 if the package lookup fails, so any server version of 0 or more then
			// triggers a prompt.
			int version = -1 ;
			
			try 
			{
				version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode ;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{ 
				Log.e(TAG, e.getMessage()) ;
			}
			
			if(version < update.version)
			{			
				ad_maj = new AlertDialog.Builder(activity) ;
				ad_maj.setCancelable(false) ;
			        
				ad_maj.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss() ;
						Utils.unlockScreen(activity) ;
						
						// The store link is tried first; an ActivityNotFoundException falls back
						// to the web page.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Link.STRASLINES_MARKET));

						try 
						{
							activity.startActivity(intent);
						} 
						catch (ActivityNotFoundException anf) //Cas où l'utilisateur n'aurait pas Google Store
						{
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Link.STRASLINES_URL)));
						}
						
						// Finishing depends only on the server priority, not on which dialog text
						// was shown.
						if(update.priorite == Update.Priorite.OBLIGATOIRE) activity.finish() ; //En cas de mise à jour obligatoire, quitte l'appli après validation de l'utilisateur
					}
				});
				
				// Incremented so it can be compared with the next version. For example, with 41
				// installed, a server version of 42 with FACULTATIF gives the optional dialog.
				// Server version 43 with FACULTATIF, or any OBLIGATOIRE priority, goes to the
				// required dialog.
				version++ ;
				if(update.version == version && update.priorite == Update.Priorite.FACULTATIF) //MàJ facultative et la dernière version est celle d'après
				{
					// The stored delay is compared in seconds with the current time; while it is
					// still ahead, this returns before lockScreen, so nothing is shown or locked.
					if(Utils.getDelaiUpdateFacultative(activity) >= (System.currentTimeMillis()/1000)) return ; //Repoussée d'un jour par "plus tard"
					ad_maj.setTitle(R.string.update_optional) ;
					ad_maj.setMessage(R.string.update_optional_details) ;					
					        				        
					ad_maj.setNegativeButton(R.string.later, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Records a new delay through Utils, which the check above reads on a
							// later run.
							Utils.setDelaiUpdateFacultative(activity) ;
							dialog.dismiss() ;
							Utils.unlockScreen(activity) ;
						}
					});					
				}
				else //Mise à jour obligatoire
				{					      				
					ad_maj.setTitle(R.string.update_required) ;
					ad_maj.setMessage(R.string.update_required_details) ;
				        
					ad_maj.setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss() ;
							Utils.unlockScreen(activity) ;
							activity.finish() ;
						}
					});					
				}
						
				// Locked just before showing; each button callback unlocks, and since the dialog
				// is not cancelable, a button press is the only way to close it.
				Utils.lockScreen(activity) ;
				ad_maj.show() ;
			}			
		}
	}
}
