package com.daldedor.radioapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.daldedor.lib.ClassLoaderHelper;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.lib.SingleShotLocationProvider;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This is the splash screen for the multi radio app
 * 
 * It loads some data and calls the Home Page activity
 *
 */

public class UKRDRadioApp extends AppCompatActivity {
	
	private static final String TAG_NAME = "UKRDRadioApp";
	
	/**
	 * The adverts and station lists - might get loaded asynchronously in the background, while we show the splashscreen
	 *
	 */
	private Adverts objAdverts;
	private ArrayList<Station> arrStations;
	private Station objCurrentStation;
	private SplashGetAdverts objGetAdvertsAsync;
	private UpdateStationXMLCache objUpdateStationXMLCache;
	String strOnDemandId = null;
	boolean blnForceStartPlaying = false;
	/**
	 * Location passed to home activity if obtained - can be null.
	 */
	private Location objLocation = null;

	private Handler objHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Crash reporting is set up before anything else, so failures in the rest of onCreate are
		// reported.
		Fabric.with(this, new Crashlytics());
		Log.d( TAG_NAME, "onCreate()" );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
		// The location only reaches the home activity if this callback fires before the 4 second
		// runnable. A later fix is stored but never sent.
		SingleShotLocationProvider.requestSingleUpdate(this, new SingleShotLocationProvider.LocationCallback() {
		    @Override
		    public void onNewLocationAvailable(Location objLocation) {
		        UKRDRadioApp.this.objLocation = objLocation;
		    }
		});
		Intent objIntent = getIntent();
		SharedPreferences objSharedPreferences = getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE);
		if ( objIntent != null ) {
        	String strAction = objIntent.getAction();
        	// A VIEW intent is a link into the app. Its URL may name an on-demand item to play
        	// once home loads.
        	if ( strAction != null && Intent.ACTION_VIEW.equals( strAction ) ) {
        		strOnDemandId = UKRDRadioAppHome.getOnDemandIdFromUrl( objIntent.getDataString() );
        	}
        }
        // The auto play preference is only read when no on-demand item was requested. A deep link
        // leaves blnForceStartPlaying false.
        if ( strOnDemandId == null || strOnDemandId.isEmpty() ) {
            blnForceStartPlaying = objSharedPreferences.getBoolean("com.daldedor.radioapp.autoPlay", true);
        }

        // Runs on the main thread, once, after the 4000 ms delay set below. Whatever has loaded by
        // then is handed to the home activity, and anything still in flight is left behind.
        final Runnable objLoadHomePageRunnable = new Runnable()
        {
			public void run()
			{
				Log.d( TAG_NAME, "objLoadHomePageRunnable.run()" );
				// first double check the advert download is complete, and if not, cancel it (we have waited long enough & don't want to introduce
				// null pointer errors onto the home activity if trying to access an advert that is not yet loaded
				if ( objAdverts == null && objGetAdvertsAsync != null )
				{
					objGetAdvertsAsync.cancel( true );
				}
				Intent objHomePageIntent = new Intent(UKRDRadioApp.this, UKRDRadioAppHome.class);
				Bundle objHomePageBundle = new Bundle();
				// make sure the homepage bundle is read with this class loader
				ClassLoaderHelper.objClassLoader = getClass().getClassLoader();
				objHomePageBundle.setClassLoader( ClassLoaderHelper.objClassLoader );
				Log.d( TAG_NAME, "Class loader:" );
				Log.d( TAG_NAME, getClass().getClassLoader().toString() );

				objHomePageBundle.putParcelable("adverts", objAdverts);
				// If we have just loaded a new station list from the web, don't cache the list in memory (it might not be used)
				if ( objUpdateStationXMLCache == null || !objUpdateStationXMLCache.blnUpdated )
				{
					objHomePageBundle.putParcelableArrayList("stations", arrStations);
				}
				if ( strOnDemandId != null && !strOnDemandId.isEmpty() )
				{
					objHomePageBundle.putString("onDemandItemToPlayOnLoad", strOnDemandId );
				}
				if(objCurrentStation != null) {
					objHomePageBundle.putString("currentStationID", objCurrentStation.strID);
					// start playing unless the current station has auto play disabled (or the user turned auto play off)
					objHomePageBundle.putBoolean(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, !( objCurrentStation.blnDisableAutoPlay || !objSharedPreferences.getBoolean("com.daldedor.radioapp.autoPlay", true) ) );
				}
				else
				{
					objHomePageBundle.putBoolean(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, blnForceStartPlaying );
				}
				if ( objLocation != null )
				{
					// this write the location to the intent
					objHomePageBundle.putParcelable( "location", objLocation );
				}
				// NEW_TASK with CLEAR_TOP starts home with any existing copy above it cleared.
				objHomePageIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				objHomePageIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				objHomePageIntent.putExtras(objHomePageBundle);
				startActivity(objHomePageIntent);
				// we finish the splash screen, so if the user presses the back button it doesn't come back to the splashscreen
				finish();
			}
		};

		// delete the file that entails that the player has been used.
		deleteFile("state");

		// load the stations
		loadStations();

		if ( getResources().getBoolean( R.bool.updateAdverts ) ) {
			// asynchronously load adverts
			objGetAdvertsAsync = new SplashGetAdverts(this);
			objGetAdvertsAsync.execute();
		}

		// trigger a cache update operation of the XML from the website
		objUpdateStationXMLCache = new UpdateStationXMLCache(this);
		objUpdateStationXMLCache.execute();

		setupSplash();
		trackSplashPage();

		//On a timer so that users see the splash screen for 4 seconds
		objHandler.postDelayed(objLoadHomePageRunnable, 4000);

    }

	/**
	 * onResume
	 */
	@Override
	public void onResume()
	{
		Log.d( TAG_NAME, "onResume()" );
		super.onResume();
		if ( getResources().getBoolean( R.bool.enableFacebookEvents ) )
		{
			try
			{
				// Paired with deactivateApp in onPause. Failures are only logged so they cannot
				// stop the splash.
				AppEventsLogger.activateApp(this);
			}
			catch( Exception e )
			{
				Log.e( TAG_NAME, "Exception in activateApp()" );
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		Log.d( TAG_NAME, "onPause()" );
		super.onPause();
		clearImageMemory();
		if ( getResources().getBoolean( R.bool.enableFacebookEvents ) )
		{
			try
			{
				AppEventsLogger.deactivateApp(this);
			}
			catch( Exception e )
			{
				Log.e( TAG_NAME, "Exception in deactivateApp()" );
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy(){
		Log.d( TAG_NAME, "onDestroy()" );
    	super.onDestroy();
    	// A splash left before its 4 seconds opens no home page
    	objHandler.removeCallbacksAndMessages(null);
    	clearImageMemory();
    }

    /**
     * Called from both onPause and onDestroy. Leaving for the home page pauses this activity, so
     * the splash images are released then.
     */
    private void clearImageMemory(){
		Log.d( TAG_NAME, "clearImageMemory()" );
    	ImageFunctions.unbindDrawables(findViewById(R.id.splash));
		ImageLoaderLoader.getInstance(this).clearMemoryCache();
		System.gc();
    }
    
    private void loadStations() {
		Log.d( TAG_NAME, "loadStations()" );
		arrStations = Station.loadStations( this );

		// check if the current package has a Google Analytics tracking code defined
		SharedPreferences objSharedPreferences = getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE);
		// The analytics preference is written from the package's own station before any
		// last-selected override below. The stored id is therefore the package's, even when a
		// different station becomes current.
		objCurrentStation = Station.getStationForPackage(this, arrStations);
		if(objCurrentStation != null) {
			SharedPreferences.Editor objEditor = objSharedPreferences.edit();
			objEditor.putString("com.daldedor.radioapp.analytics", objCurrentStation.strGoogleAnalyticsTrackingId);
			objEditor.apply();
		}
		if (getResources().getBoolean(R.bool.startWithLastSelectedStation)) {
			// lets look for last current station (might be null)
			objCurrentStation = Station.getStationByID(arrStations, objSharedPreferences.getString("com.daldedor.radioapp.current_station",""));
			// after looking for selected station, check it's still in the station list
			if(objCurrentStation != null && Station.getStationByID(arrStations, objCurrentStation.strID) == null) {
				objCurrentStation = null;
			}
			// Also covers the empty-string default, when no station was ever selected.
			if(objCurrentStation == null){
				// no selected station recorded, or it's not currently available initiatlise from the package
				objCurrentStation = Station.getStationForPackage(this, arrStations);
			}
		}
    }

	/**
	 * Runs on the background thread. objAdverts is read later on the main thread by the home page
	 * runnable.
	 */
	private void loadAdverts() {
		Log.d( TAG_NAME, "loadAdverts()" );
		// When carousel data comes from the socket server, objAdverts stays null and the home
		// activity receives a null "adverts" entry.
		if ( !getResources().getBoolean( R.bool.populateCarouselFromSocketServerUpdatesRatherThanXml ) )
		{
			objAdverts = new Adverts( objCurrentStation );
		}
	}

    private void setupSplash() {
		Log.d( TAG_NAME, "setupSplash()" );
    	try {
			// The station's "background" colour, or the app default, is applied to both the window
			// and the layout. Any exception, including a null current station, leaves the layout's
			// own look.
			int intBackgroundColour = objCurrentStation.getColour( "background", ContextCompat.getColor(this, R.color.splash_background) );
    		getWindow().setBackgroundDrawable(new ColorDrawable(intBackgroundColour));
			RelativeLayout objSplash = (RelativeLayout) findViewById(R.id.splash);
			objSplash.setBackgroundColor(intBackgroundColour);
			ImageView objSplashImage = (ImageView) findViewById(R.id.splashlogo);
			objCurrentStation.setSplashImage( this, objSplashImage );
		} catch (Exception e) {
		}

	}

	private void trackSplashPage() {

		Log.d( TAG_NAME, "trackSplashPage()" );
		// track sessions using google analytics
		// app context is needed to use google analytics
		try {
			// only track if Google Play Services is available
			GoogleApiAvailability objApiAvailability = GoogleApiAvailability.getInstance();
			// Tracking needs both Play services and a tracking id on the current station.
			if ( objApiAvailability.isGooglePlayServicesAvailable( this ) == ConnectionResult.SUCCESS && objCurrentStation.strGoogleAnalyticsTrackingId != null ) {

				GoogleAnalytics objAnalytics = GoogleAnalytics.getInstance(this);
				// Set the time period (in seconds) by which hits should be dispatched to the GA servers. By default, hits are sent at two-minute (120 seconds) intervals.
				// Hint: Selecting a shorter dispatch periods causes Google Analytics to dispatch hits more frequently. This may increase memory and battery consumption, and possibly bandwidth usage.
				objAnalytics.setLocalDispatchPeriod( getResources().getInteger( R.integer.ga_dispatchPeriod ) );
				Tracker objTracker = objAnalytics.newTracker( objCurrentStation.strGoogleAnalyticsTrackingId );
				//  use the advertising id when defining a Tracker
				objTracker.enableAdvertisingIdCollection(true);

				objTracker.setScreenName( "Splash" );
				objTracker.send( new HitBuilders.ScreenViewBuilder().build() );
				//google analytics stuff ends
			}
		}
		catch ( Exception e ) {
			Log.e( TAG_NAME, "Exception starting Google Play Services on splash page" );
			e.printStackTrace();
		}
	}

	/**
	 * Background tasks
	 *
	 */
	private static class SplashGetAdverts extends AsyncTask<Void, Void, Void> {
		/**
		 * Ensure AsyncTask doesn't cause a memory leak, by holding a weak reference to the parent activity
		 */
		private final WeakReference<UKRDRadioApp> objParent;
		SplashGetAdverts( UKRDRadioApp objUKRDRadioApp )
		{
			objParent = new WeakReference<UKRDRadioApp>(objUKRDRadioApp);
		}
    	
		@Override
		protected Void doInBackground(Void... params) {
			Log.d( TAG_NAME, "splashGetAdverts.doInBackground()" );
			UKRDRadioApp objUKRDRadioApp = objParent.get();
			if ( objUKRDRadioApp != null )
			{
				objUKRDRadioApp.loadAdverts();
			}
			return null;
		}
		 @Override
		 protected void onPostExecute(Void result) {
			Log.d(TAG_NAME, "splashGetAdverts.onPostExecute()()");
			UKRDRadioApp objUKRDRadioApp = objParent.get();
			if ( objUKRDRadioApp != null && objUKRDRadioApp.objAdverts != null ) {
				objUKRDRadioApp.objAdverts.objSplashAdvert.displayOnImageButton((ImageButton)objUKRDRadioApp.findViewById(R.id.splashadvert));
			}
		 }
	}

	/**
	 * This updates the on-device cache of the station XML file from the website
	 */
	private static class UpdateStationXMLCache extends AsyncTask<Void, Void, Void> {
		/**
		 * Ensure AsyncTask doesn't cause a memory leak, by holding a weak reference to the parent activity
		 */
		private final WeakReference<UKRDRadioApp> objParent;
		/**
		 * Written on the background thread and false until the update finishes.
		 */
		boolean blnUpdated;
		UpdateStationXMLCache( UKRDRadioApp objUKRDRadioApp )
		{
			objParent = new WeakReference<UKRDRadioApp>(objUKRDRadioApp);
			blnUpdated = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			UKRDRadioApp objUKRDRadioApp = objParent.get();
			if ( objUKRDRadioApp != null )
			{
				blnUpdated = Station.updateStationXMLCacheFile( objUKRDRadioApp, true );
			}
			return null;
		}
	}

}
