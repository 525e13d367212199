/*
 * Shows the splash layout, logs the opening time to Firebase Analytics, then hands start-up work
 * to InitAppTask. The paid build swaps the progress bar for a crown icon, while the free build
 * starts Mobile Ads initialization. The static onDatabaseInstalled takes the activity as a
 * parameter and, on success, opens MainActivity in a fresh task. On failure it shows an error
 * toast and leaves the splash on screen. Pausing logs a second timestamped event, and Back does
 * nothing, so the user cannot leave before start-up ends.
 */
package com.talrorio.straslines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrorio.straslines.asynctasks.InitAppTask;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashScreenActivity extends Activity {

    // Durée du splash screen
    public static final int SPLASH_DURATION = 500;
    //GA
    private FirebaseAnalytics mFirebaseAnalytics;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        //GA
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Timestamp written as day-month-year then 24-hour time, in the device's default locale
        // and time zone, and sent as a string parameter of the opening event.
        String fechahora = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        Bundle bundle = new Bundle();
        bundle.putString("DateHeureOuverture", fechahora);
        mFirebaseAnalytics.logEvent("DateHeureOuvertureApp", bundle);


        if(Utils.isPaidApp()){
            // Affichage de la couronne si c'est la version payante
            ImageView iv_couronne = (ImageView) findViewById(R.id.icone_couronne);
            ProgressBar pb_splash = (ProgressBar) findViewById(R.id.splash_progress);
            pb_splash.setVisibility(View.INVISIBLE);
            iv_couronne.setVisibility(View.VISIBLE);
        }
        else{
            // Ads
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d("MobileAds", "onInitializationComplete");
                }
            });
        }

        Utils.lockScreen(this);

        new InitAppTask().execute(this);
    }

    public static void onDatabaseInstalled(Activity activity, Boolean result){

        // Si la DB est bien extraite
        if(result){
            Intent intent = new Intent(activity, MainActivity.class);
            // Clearing the task removes the splash from the back stack, so Back in MainActivity
            // cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            // Must follow startActivity to replace the default transition with the fade pair.
            activity.overridePendingTransition( R.anim.fade_in, R.anim.fade_out);
        }
        else{ // Si la DB n'a pas pu être extraite
            // No navigation on failure: the user stays on the splash with the toast.
            Message.showLong(activity, R.string.error_database_copy);
        }
    }

    //GA
    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when MainActivity replaces the splash after a successful
        // start-up.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String fechahora_splashScreen = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        Bundle bundle_splashScreen = new Bundle();
        bundle_splashScreen.putString("OnPauseSplashScreen", fechahora_splashScreen);
        mFirebaseAnalytics.logEvent("OnPauseSplashScreenApp", bundle_splashScreen);
    }

    // Empêcher le retour en arrière dans le SplashScreen
    public void onBackPressed(){}
}
