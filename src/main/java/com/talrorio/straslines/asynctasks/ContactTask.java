/*
 * Sends the contact form to the server in the background and reports the outcome on the UI thread.
 * doInBackground reads the subject, email, message and a ProgressDialog from its parameters, in
 * that order. It posts them as a URL-encoded form together with a device description and stores
 * the outcome in failed. onPostExecute then uses the dialog's owner activity to dismiss the
 * dialog, unlock the screen, and either show an error or confirm and close the activity.
 */
package com.talrorio.straslines.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talrorio.straslines.R;
import com.talrorio.straslines.objects.Link;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ContactTask extends AsyncTask<Object, Void, Void>
{
	public static String TAG ="ContactTask";
	
	String sujet ;
	String email ;
	String message ;
	boolean failed = false ;
	ProgressDialog dialog ;

	@Override
	protected Void doInBackground(Object... params) 
	{
		sujet = (String) params[0] ;
		email = (String) params[1] ;
		message = (String) params[2] ;
		// The dialog is kept because onPostExecute gets the activity from it, so the caller must
		// have set an owner activity on it.
		dialog = (ProgressDialog) params[3] ;
		
        OkHttpClient client = new OkHttpClient() ;
        
		FormBody formBody = new FormBody.Builder()
		        .add(Link.PARAM_CONTACT_SUJET, sujet)	
		        .add(Link.PARAM_CONTACT_EMAIL, email)
		        .add(Link.PARAM_CONTACT_MESSAGE, message)
		        .add(Link.PARAM_CONTACT_INFO_DEVICE, Build.MANUFACTURER + " " + Build.MODEL + " API " + Build.VERSION.SDK_INT)
		        .build();
		
		Request request = new Request.Builder()
			    .header("Content-Type", "application/x-www-form-urlencoded")
		        .url(Link.CONTACT)
		        .post(formBody)
		        .build();
		
		try (Response response = client.newCall(request).execute())
		{
			// A non-2xx status counts as a failure, just like a thrown network error.
			failed = !response.isSuccessful() ;
		} 
		catch (Exception e) 
		{
			failed = true ;
			Log.e(TAG, e.getMessage()) ;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void param)
	{
		Activity oa = dialog.getOwnerActivity() ;
		dialog.dismiss() ;
		Utils.unlockScreen(oa) ;
		
		if(failed) Message.showLong(oa, R.string.error_contact) ;
		else
		{
			Message.showShort(oa, R.string.message_envoye) ;
			// The activity is finished only on success, so after an error the screen stays open
			// for another try.
			oa.finish() ;
		}
	}
}
