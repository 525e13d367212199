/*
 * Contact form with a subject spinner, an email field and a message field. The free build loads a
 * banner ad, while the paid build hides it. A subject passed as an intent extra is preselected.
 * The send button validates the fields and checks connectivity, then shows a progress dialog and
 * starts ContactTask with the subject label, email, message and dialog. The typed message survives
 * activity recreation through the saved instance state. Every pause and resume logs a timestamped
 * analytics event.
 */
package com.talrorio.straslines.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrorio.straslines.R;
import com.talrorio.straslines.asynctasks.ContactTask;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactActivity extends AppCompatActivity{

    // Identifiants
    public static final String EXTRA_SUJET = "extra_sujet";
    public static final int POS_ARRET_MANQUANT = 4;

    // Contenu
    EditText message;
    /**
     * Mirrors the subject spinner: false at position 0 (no subject) and true for any real subject.
     * The spinner listener keeps it current.
     */
    boolean email_required = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Affichage de la vue
        setContentView(R.layout.activity_contact);

        AdView mAdView = (AdView) findViewById(R.id.adView);

        // Only the free build requests an ad. The paid build hides the banner with GONE, so it
        // takes no layout space.
        if(!Utils.isPaidApp()) {
            // Chargement de la pub
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else
            mAdView.setVisibility(View.GONE);
        // Affichage de la flèche retour en haut
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        message = findViewById(R.id.message_contact);

        // Récupération de l'éventuel texte déjà saisi
        if(savedInstanceState != null && savedInstanceState.containsKey("message")){
            // Restores the text saved by onSaveInstanceState after recreation. The empty-string
            // default covers a key that is absent.
            String texte_message = savedInstanceState.getString("message", "");
            if(texte_message != null)
                message.setText(texte_message);
        }

        // Spinner des sujets
        final Spinner spinner_sujet = findViewById(R.id.spinner_sujet_contact);
        // Position 0 of the subject array is the "no subject" entry, which the selection listener
        // and the send check both treat specially.
        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<CharSequence>(ContactActivity.this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.list_sujets_contact));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sujet.setAdapter(dataAdapter);

        // Zone de mail
        final EditText email = (EditText) findViewById(R.id.email_contact);

        final String facultatif = getString(R.string.facultatif);
        final String obligatoire = getString(R.string.obligatoire);

        // Bouton d'envoi du message
        Button envoyerMessage = findViewById(R.id.envoyer_message);

        // Registered before the extra-driven setSelection below, so a preselected subject also
        // sets the email hint and email_required.
        spinner_sujet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // L'utilisateur n'a pas sélectionné de sujet
                if(position == 0){
                    email.setHint(facultatif);
                    email_required = false;
                }
                else{
                    email.setHint(obligatoire);
                    email_required = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Sujet éventuellement passé en extra : sélection dans le spinner
        Bundle arguments = getIntent().getExtras();
        if(arguments != null){
            // A missing extra reads as 0, which matches the placeholder, so the spinner is left as
            // it is.
            int sujet_extra = arguments.getInt(EXTRA_SUJET, 0);
            if(sujet_extra != 0){
                spinner_sujet.setSelection(sujet_extra);
                arguments.remove(EXTRA_SUJET);
            }
        }

        envoyerMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order and stop at the first failure: a subject must be chosen,
                // then an email when email_required is set, then a non-empty message. Only after
                // all three pass is connectivity checked.
                String mail = email.getText().toString(); // Mail de l'utilisateur
                String mess = message.getText().toString(); // Message de l'utilisateur

                // L'utilisateur oublie de choisir un motif
                if(spinner_sujet.getSelectedItemPosition() == 0){
                    Message.showShort(ContactActivity.this, R.string.select_subject);
                    // Opens the dropdown so the user can pick a subject straight away.
                    spinner_sujet.performClick();
                }
                else if(email_required && mail.isEmpty()){ // oublie de remplir le mail
                    email.setError(getString(R.string.champ_obligatoire));
                    email.requestFocus();
                }
                else if(mess.isEmpty()){ // oublie de remplir le message
                    message.setError(getString(R.string.champ_obligatoire));
                    message.requestFocus();
                }
                // Tout a été rempli
                else{
                    // On cache le clavier
                    Utils.cacherClavier(ContactActivity.this, email);
                    Utils.cacherClavier(ContactActivity.this, message);
                    // Puis vérification de la connexion internet
                    if(!Utils.isInternetOk(ContactActivity.this))
                        Message.showShort(ContactActivity.this, R.string.no_internet);
                    else{// Tout est ok, envoi du message
                        // On place un verrou à l'écran pendant l'envoi
                        Utils.lockScreen(ContactActivity.this);
                        ProgressDialog progressDialog = Utils.creerProgressDialog(ContactActivity.this, R.string.contact, R.string.sending);
                        progressDialog.show();
                        // The dialog is shown before the task starts and is handed to it as the
                        // fourth argument, after the subject label, the email (which may be empty)
                        // and the message text.
                        new ContactTask().execute(spinner_sujet.getSelectedItem().toString(), mail, mess, progressDialog);
                    }
                }
            }
        });
    }

    //GA
    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume each log their own event, timestamped with the same date pattern as the
        // splash screen.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String fechahora_contactView = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        Bundle bundle_contactView = new Bundle();
        bundle_contactView.putString("OnPauseContactActivity", fechahora_contactView);
        mFirebaseAnalytics.logEvent("OnPauseContactActivityApp", bundle_contactView);
    }
    //GA
    @Override
    protected void onResume(){
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String fechahora_contactView = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        Bundle bundle_contactView = new Bundle();
        bundle_contactView.putString("OnResumeContactActivity", fechahora_contactView);
        mFirebaseAnalytics.logEvent("OnResumeContactActivityApp", bundle_contactView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow enabled in onCreate, closes the screen and is
        // reported as handled.
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Sauvegarder l'éventuel texte déjà saisi
        outState.putString("message", message.getText().toString());

        // The message is stored before the call to super, so the key is present in the bundle that
        // onCreate reads back. The email and the subject are not saved here.
        super.onSaveInstanceState(outState);
    }
}
