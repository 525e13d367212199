/*
 * Main screen of the app: on builds where Utils.isPaidApp() is false it asks for privacy consent
 * through the User Messaging Platform and, once ads may be requested, starts the Mobile Ads SDK
 * and loads the banner. It builds a navigation drawer whose click positions decide which fragment
 * fills R.id.main_frame, and the static drawer field lets setDrawerPosition change the selection
 * from outside an instance. A connectivity receiver registered in onCreate starts an UpdateTask
 * the first time internet is found, then unregisters itself. Pause and resume are logged to
 * Firebase Analytics with timestamps, and a second back press within 5 seconds quits.
 */
package com.talrorio.straslines;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.talrorio.straslines.activities.ContactActivity;
import com.talrorio.straslines.asynctasks.UpdateTask;
import com.talrorio.straslines.fragments.FragmentCartesCTS;
import com.talrorio.straslines.fragments.FragmentFavoris;
import com.talrorio.straslines.fragments.FragmentHorairesPDF;
import com.talrorio.straslines.fragments.FragmentRecherche;
import com.talrorio.straslines.objects.Link;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {
	/**
	 * Static so setDrawerPosition can reach it; each construireDrawer call replaces it, and it
	 * stays null until the first call, so methods that dereference it need onCreate to have run.
	 */
	static Drawer drawer;
	/**
	 * Title of the section currently shown, kept so closing the drawer can restore it after
	 * opening replaced the title with the app name.
	 */
	String drawerText;
	/**
	 * Shared by the direct consent check in onCreate and the consent-form callback, so whichever
	 * path runs first initializes the SDK and the other is skipped.
	 */
	private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
	private final String DRAWER_SELECTION = "drawerSelection";
	/**
	 * Called on each connectivity broadcast; while Utils.isInternetOk is false it stays
	 * registered, and on the first positive check it runs UpdateTask once and unregisters, which
	 * onDestroy must tolerate.
	 */
	private final BroadcastReceiver internet_connection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utils.isInternetOk(context)) {
				new UpdateTask().execute(MainActivity.this);
				unregisterReceiver(this);
			}
		}
	};
	SharedPreferences preferences;
	/**
	 * Starts at -1, a value no drawer position has, so the first click at any position builds its
	 * fragment.
	 */
	int currentSelection = -1;
	boolean stop = false;
	Toast quitToast;
	/**
	 * Starts at 0, so 0 + 5000 is below the current epoch milliseconds and the first back press
	 * shows the quit toast.
	 */
	long timeQuit;
	private ConsentInformation consentInformation;

	@Override
	protected void onPause() {
		super.onPause();

		// Logs an OnPauseMainActivityApp event whose only parameter is the pause time, formatted
		// as day-month-year and 24-hour time in the device's default locale and time zone.
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		Bundle bundle = new Bundle();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		bundle.putString("OnPauseMainActivity", currentDateandTime);
		mFirebaseAnalytics.logEvent("OnPauseMainActivityApp", bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Same scheme as onPause, under the OnResumeMainActivityApp event name.
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		Bundle bundle = new Bundle();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		bundle.putString("OnResumeMainActivity", currentDateandTime);
		mFirebaseAnalytics.logEvent("OnResumeMainActivityApp", bundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Le receiver s'est déjà désinscrit s'il a trouvé internet
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which is the case caught below.
			unregisterReceiver(internet_connection);
		} catch (IllegalArgumentException e) {
			Log.d("MainActivity", "receiver déjà désinscrit");
		}
	}

	private void initializeMobileAdsSdk() {
		// getAndSet returns the previous value atomically: the first call reads false, stores true
		// and goes on; every later call reads true and returns.
		if (isMobileAdsInitializeCalled.getAndSet(true)) {
			return;
		}

		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(this, initializationStatus -> Log.d("MobileAds", "onInitializationComplete"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// On paid builds no consent request is made and no ad is loaded.
		if (!Utils.isPaidApp()) {
			// Gestion RGPD
			ConsentRequestParameters params = new ConsentRequestParameters.Builder()
					.build();

			consentInformation = UserMessagingPlatform.getConsentInformation(this);
			// The update is asynchronous; when it succeeds, the form is shown only if consent is
			// required, and its callback receives null on success or an error.
			consentInformation.requestConsentInfoUpdate(
					this,
					params,
					() -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
							this,
							loadAndShowError -> {
								// Consent gathering failed.
								if (loadAndShowError != null) {
									// Logged as "code: message"; the ads check below still runs
									// after an error, since consent from before may already allow
									// ads.
									Log.w("ConsentRGPD", String.format("%s: %s",
											loadAndShowError.getErrorCode(),
											loadAndShowError.getMessage()));
								}

								// Consent has been gathered. The banner is loaded here only when the
								// direct check below has not already done it.
								if (consentInformation.canRequestAds() && !isMobileAdsInitializeCalled.get()) {
									// The banner loaded on this path gets no AdListener, unlike
									// the one loaded by the direct check in onCreate.
									initializeMobileAdsSdk();
									((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
								}
							}
					),
					requestConsentError -> Log.w("ConsentRGPD", String.format("%s: %s",
							requestConsentError.getErrorCode(),
							requestConsentError.getMessage())));
			// Consent kept from an earlier session already allows ads here, before the
			// asynchronous consent update returns.
			if (consentInformation.canRequestAds()) {
				initializeMobileAdsSdk();
				AdView adView = findViewById(R.id.adView);
				if (!Utils.isPaidApp()) {
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
					// The listener only logs failures and successes; it is attached after loadAd
					// has been called.
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							super.onAdFailedToLoad(loadAdError);
							Log.d("MobileAds", "loadAdError " + loadAdError.toString());
						}

						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							Log.d("MobileAds", "onAdLoaded");
						}
					});
					Log.d("MobileAds", "ii");
				} else {
					adView.setVisibility(View.GONE);
				}
			}
		}

		// gestion de la toolbar
		ActionBar supportActionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar. The home button shows
		// the menu icon, and its id matches none of the menu ids, so it reaches the drawer toggle
		// at the end of onOptionsItemSelected.
		if (supportActionBar != null) {
			supportActionBar.setElevation(0);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setHomeAsUpIndicator(R.drawable.ic_action_menu);
		}

		// on recupere les preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// On construit le drawer
		construireDrawer(Utils.getDrawerPosByHomepagePref(this));

		// Ce receiver servira à detecter si l'internet est disponible ou pas
		this.registerReceiver(internet_connection,
				new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the drawer position so onRestoreInstanceState can reselect it.
		savedInstanceState.putInt(DRAWER_SELECTION, drawer.getCurrentSelection());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs after onCreate, so this position overrides the homepage
		// position that construireDrawer selected.
		drawer.setSelection(savedInstanceState.getInt(DRAWER_SELECTION));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The dialog preselects the stored homepage index; picking one only stores it with
		// Utils.setHomepage, and it takes effect the next time onCreate builds the drawer.
		if (id == R.id.menu_changer_homepage) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.homepage);
			builder.setSingleChoiceItems(R.array.list_homepages, Utils.getHomepageIndex(this),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Utils.setHomepage(MainActivity.this, which);
							Message.showShort(MainActivity.this, R.string.homepage_changed);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();

		} else if (id == R.id.menu_signaler) {
			startActivity(new Intent(this, ContactActivity.class));
		} else if (id == R.id.menu_noter_app) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.rate_me);
			ab.setMessage(R.string.go_to_market_to_rate);
			ab.setNegativeButton(R.string.no, null);
			ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Tries the store link first; if no activity can handle it, the web URL is
					// opened instead.
					Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(Link.STRASLINES_MARKET));
					try {
						startActivity(intentMarket);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Link.STRASLINES_URL)));
					}
				}
			});
			ab.show();
		} else if (id == R.id.menu_about) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.about);
			String version;
			try {
				// Reads this package's versionName and falls back to "3.0+" if the lookup fails;
				// about_message must contain a format placeholder for it.
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				version = "3.0+";
			}
			ab.setMessage(String.format(getString(R.string.about_message), version));
			ab.setNegativeButton(R.string.fermer, null);
			ab.show();
		} else if (id == R.id.donate) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.donate);
			ab.setMessage(R.string.donate_details);
			ab.setNegativeButton(R.string.no, null);
			ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same store-then-web fallback as the rating dialog, with ".donate" appended
					// to both links.
					Intent intentMarket = new Intent(Intent.ACTION_VIEW,
							Uri.parse(Link.STRASLINES_MARKET + ".donate"));
					try {
						startActivity(intentMarket);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(Link.STRASLINES_URL + ".donate")));
					}
				}
			});
			ab.show();
		} else if (drawer.isDrawerOpen()) {
			drawer.closeDrawer();
		} else {
			drawer.openDrawer();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		// The donate entry is removed on paid builds.
		if (Utils.isPaidApp()) {
			menu.removeItem(R.id.donate);
		}
		return true;
	}

	/**
	 * Construit le drawer
	 *
	 * @param selection -> la position a selectionner
	 */
	public void construireDrawer(int selection) {
		// The order of addition fixes the positions the click listener tests: 0 section, 1 and 2
		// search (CTS, CTBR), 3 section, 4 and 5 favorites (CTS, CTBR), 6 section, 7 day PDF, 8
		// night PDF, 9 maps.
		drawer = new DrawerBuilder().
				withTranslucentStatusBar(false).
				withActionBarDrawerToggle(false).
				withActivity(this).
				addDrawerItems(
						new SectionDrawerItem().withName(R.string.recherche),
						new PrimaryDrawerItem().withName("CTS").withIcon(R.drawable.ic_action_search_cts),
						new PrimaryDrawerItem().withName("CTBR").withIcon(R.drawable.ic_action_search_ctbr),
						new SectionDrawerItem().withName(R.string.favori),
						new PrimaryDrawerItem().withName("CTS").withIcon(R.drawable.ic_action_favorite_cts),
						new PrimaryDrawerItem().withName("CTBR").withIcon(R.drawable.ic_action_favorite_ctbr),
						new SectionDrawerItem().withName(R.string.horaires_et_plans),
						new PrimaryDrawerItem().withName(R.string.horaires_pdf).withIcon(R.drawable.ic_action_access_time_jour),
						new PrimaryDrawerItem().withName(R.string.horaires_nuit_pdf).withIcon(R.drawable.ic_action_access_time_nuit),
						new PrimaryDrawerItem().withName(R.string.plans).withIcon(R.drawable.ic_action_map_cts))
				.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
					@Override
					public boolean onItemClick(AdapterView<?> parent, View view,
											   int position, long id, IDrawerItem drawerItem) {
						// below doit correspondre
						// a l'ordre d'ajout des item dans le Drawer
						if (currentSelection != position) {
							Fragment fragment = null;
							// si c'est les favoris et la recherche
							if (position == 1 || position == 2) { // Recherche
								// Subtracting the first position of the group gives 0 for the item
								// named CTS and 1 for CTBR; for example position 2 gives
								// FragmentRecherche.newInstance(1), and position 5 gives
								// FragmentFavoris.newInstance(1).
								fragment = FragmentRecherche.newInstance(position - 1);
								drawerText = getString(R.string.recherche);
							} else if (position == 4 || position == 5) { // Favoris
								fragment = FragmentFavoris.newInstance(position - 4);
								drawerText = getString(R.string.favori);
							} else if (position == 7) { // Horaires du jours
								fragment = new FragmentHorairesPDF();
								drawerText = getString(R.string.horaires_pdf);
							} else if (position == 8) { // Horaires du nuit
								fragment = new FragmentHorairesPDF();
								Bundle arg = new Bundle();
								// Both PDF positions use the same fragment class; only this
								// argument distinguishes the night schedule.
								arg.putBoolean(FragmentHorairesPDF.KEY_IS_HORAIRES_DE_NUIT, true);
								fragment.setArguments(arg);
								drawerText = getString(R.string.horaires_nuit_pdf);
							} else if (position == 9) {// Plans
								fragment = new FragmentCartesCTS();
								drawerText = getString(R.string.plans);
							}
							// Section header positions 0, 3 and 6 leave fragment null, so the
							// shown fragment and drawerText stay as they were.
							if (fragment != null) {
								getFragmentManager().beginTransaction()
										.replace(R.id.main_frame, fragment).commit();
							}
						}
						// Runs even when the same position is clicked again, and currentSelection
						// is updated for section headers too. Returning false leaves the click
						// unconsumed for the drawer library.
						setTitle(drawerText);
						currentSelection = position; // on sauve la selection
						return false;
					}
				})
				.withOnDrawerListener(new Drawer.OnDrawerListener() {
					@Override
					public void onDrawerOpened(View drawerView) {
						// Opening stores the current title in drawerText and shows the app name;
						// closing puts the stored title back.
						drawerText = getTitle().toString();
						setTitle(getString(R.string.app_name));
					}

					@Override
					public void onDrawerClosed(View drawerView) {
						setTitle(drawerText);
					}

					@Override
					public void onDrawerSlide(View drawerView, float slideOffset) {
					}
				})
				.withActivity(this)
				.build();

		// on set la position du drawer
		drawer.setSelection(selection);
	}

	/**
	 * Change la position du drawer
	 *
	 * @param position la position a selectionner
	 */
	public static void setDrawerPosition(int position) {
		// Acts on the most recently built drawer; before construireDrawer has run, drawer is null
		// and this throws NullPointerException.
		drawer.setSelection(position);
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first. Otherwise a press more than 5000 ms after the last toast
		// shows it again and restarts the window; for example, a toast at t followed by a press at
		// t + 3000 quits, but a press at t + 6000 shows a new toast.
		if (drawer.isDrawerOpen()) {
			drawer.closeDrawer();
		} else if (timeQuit + 5000 < System.currentTimeMillis()) {
			quitToast = Toast.makeText(this, R.string.press_quit, Toast.LENGTH_LONG);
			quitToast.show();
			timeQuit = System.currentTimeMillis();
		} else {
			// quitToast cannot be null here, because timeQuit only changes right after quitToast
			// is assigned.
			quitToast.cancel();
			finish();
		}
	}
}
