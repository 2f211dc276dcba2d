package com.daldedor.radioapp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.daldedor.lib.Amazon;
import com.daldedor.lib.ClassLoaderHelper;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.dialog.LoginDialog;
import com.daldedor.radioapp.dialog.SMSDialog;
import com.daldedor.radioapp.dialog.ShareDialog;
import com.daldedor.radioapp.dialog.TransmitterDialog;
import com.daldedor.radioapp.dialog.TransmitterLocationDialog;
import com.daldedor.radioapp.dialog.UpdatingDialog;
import com.daldedor.radioapp.dialog.WarningDialog;
import com.daldedor.radioapp.notifications.Source;
import com.daldedor.radioapp.station.StationAndTransmitter;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;
import com.daldedor.radioapp.station.transmitter.NowPlayingItemAdapter;

import io.fabric.sdk.android.Fabric;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The home page: plays the current station through UKRDRadioPlayerService, shows what is playing
 * and leads to the other screens.
 */
public class UKRDRadioAppHome extends AppCompatActivity implements LoginDialog.LoginDialogListener, SMSDialog.SMSDialogListener,
		ShareDialog.ShareDialogListener, TransmitterDialog.TransmitterDialogListener,
		TransmitterLocationDialog.TransmitterLocationDialogListener, UpdatingDialog.UpdatingDialogListener {

	private static final String TAG_NAME = "UKRDRadioAppHome";
	private static final String EXTRA_FORCE_START_PLAYING = "com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing";
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_ALARM = 2;
	private static final int MENU_INFO = 3;
	// The views the home shows, numbered as the push messages number them
	static final int VIEW_DEFAULT = 0;
	static final int VIEW_FAVOURITES = 1;
	static final int VIEW_NEWS = 2;
	static final int VIEW_SCHEDULE = 3;
	static final int VIEW_FEATURES = 4;
	static final int VIEW_STATIONS = 5;
	static final int VIEW_LISTEN_AGAIN = 6;
	static final int VIEW_WEB_PAGE = 8;
	private static final int[] VIEW_BUTTONS = {0, R.id.homeFavouritesButton, R.id.homeNewsButton, R.id.homeScheduleButton, R.id.homeFeaturesButton, R.id.homeStationsButton, R.id.homeListenAgainButton};

	private ArrayList<Station> arrStations;
	private Station objCurrentStation;
	private int intCurrentTransmitter = 0;
	private Adverts objAdverts;
	private Location objLocation;
	private boolean blnForceStartPlaying = false;
	private boolean blnPlaying = false;
	private boolean blnUserLoggedIn = false;
	private int intCurrentView = VIEW_DEFAULT;
	private NowPlayingItem objNowPlayingItem;
	private Source objNotificationsSource;
	private DbAdapter objDB;
	private final MusicIntentReceiver objMusicIntentReceiver = new MusicIntentReceiver();

	private Messenger objPlayerMessenger;
	private final Messenger objClientMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message objMessage) {
			handlePlayerMessage(objMessage);
		}
	});
	private final ServiceConnection objPlayerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName objName, IBinder objService) {
			objPlayerMessenger = new Messenger(objService);
			Message objMessage = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_REGISTER_CLIENT);
			objMessage.replyTo = objClientMessenger;
			sendToPlayer(objMessage);
		}

		@Override
		public void onServiceDisconnected(ComponentName objName) {
			objPlayerMessenger = null;
		}
	};

	@Override
	public void onCreate(Bundle objSavedInstanceState) {
		Fabric.with(this, new Crashlytics());
		Log.d(TAG_NAME, "onCreate()");
		super.onCreate(objSavedInstanceState);
		setContentView(R.layout.home);
		objDB = new DbAdapter(this).open();
		loadFromIntent(getIntent());
		registerReceiver(objMusicIntentReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		objNotificationsSource = Source.updateAndPopulate(this);
		Intent objPlayerIntent = new Intent(this, UKRDRadioPlayerService.class);
		startService(objPlayerIntent);
		bindService(objPlayerIntent, objPlayerConnection, Context.BIND_AUTO_CREATE);

		findViewById(R.id.homePlayStop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				if (blnPlaying) {
					sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_STOP));
				} else {
					setStatus(R.string.player_connecting);
					sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_PLAY));
				}
			}
		});
		for (int intView = 1; intView < VIEW_BUTTONS.length; intView++) {
			final int intViewToShow = intView;
			findViewById(VIEW_BUTTONS[intView]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View objView) {
					showView(intViewToShow);
				}
			});
		}
		findViewById(R.id.homeAddFavourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				addCurrentTrackToFavourites();
			}
		});
		findViewById(R.id.homeShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				ShareDialog.newInstance(objCurrentStation, objNowPlayingItem, getPackageName()).show(getSupportFragmentManager(), "shareDialog");
			}
		});
		((ListView) findViewById(R.id.homeList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> objParent, View objView, int intPosition, long lngId) {
				onListItemClick(objParent.getItemAtPosition(intPosition), intPosition);
			}
		});
		populateView();
		askForTransmitterIfRequired();
	}

	@Override
	protected void onNewIntent(Intent objIntent) {
		super.onNewIntent(objIntent);
		setIntent(objIntent);
		Station objPreviousStation = objCurrentStation;
		int intPreviousTransmitter = intCurrentTransmitter;
		loadFromIntent(objIntent);
		populateView();
		if (blnForceStartPlaying || objPreviousStation != objCurrentStation || intPreviousTransmitter != intCurrentTransmitter) {
			sendCurrentStationAndTransmitter();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG_NAME, "onDestroy()");
		try {
			unregisterReceiver(objMusicIntentReceiver);
		} catch (Exception e) {
			Log.e(TAG_NAME, "Headset receiver was not registered");
		}
		if (objPlayerMessenger != null) {
			sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_UNREGISTER_CLIENT));
			unbindService(objPlayerConnection);
			objPlayerMessenger = null;
		}
		objDB.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu objMenu) {
		objMenu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings_title_bar);
		objMenu.add(Menu.NONE, MENU_ALARM, Menu.NONE, R.string.alarm_title_bar);
		objMenu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.info_title_bar);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem objItem) {
		Intent objIntent;
		switch (objItem.getItemId()) {
			case MENU_SETTINGS:
				objIntent = new Intent(this, Settings.class);
				objIntent.putExtra("transmitter", intCurrentTransmitter);
				objIntent.putExtra("userLoggedIn", blnUserLoggedIn);
				break;
			case MENU_ALARM:
				objIntent = new Intent(this, AlarmSetup.class);
				break;
			case MENU_INFO:
				objIntent = new Intent(this, Info.class);
				break;
			default:
				return super.onOptionsItemSelected(objItem);
		}
		objIntent.putExtra("currentStation", objCurrentStation);
		startActivity(objIntent);
		return true;
	}

	/**
	 * Reads what the splash, the notifications and the alarms put in the intent.
	 */
	private void loadFromIntent(Intent objIntent) {
		Bundle objExtras = objIntent.getExtras();
		if (objExtras == null) {
			objExtras = new Bundle();
		}
		objExtras.setClassLoader(ClassLoaderHelper.objClassLoader != null ? ClassLoaderHelper.objClassLoader : getClassLoader());
		ArrayList<Station> arrSuppliedStations = objExtras.getParcelableArrayList("stations");
		if (arrSuppliedStations != null) {
			arrStations = arrSuppliedStations;
		} else if (arrStations == null) {
			arrStations = Station.loadStations(this);
		}
		if (objExtras.containsKey("adverts")) {
			objAdverts = objExtras.getParcelable("adverts");
		}
		if (objExtras.containsKey("location")) {
			objLocation = objExtras.getParcelable("location");
		}
		blnForceStartPlaying = objExtras.getBoolean(EXTRA_FORCE_START_PLAYING, false);
		Station objStation = Station.getStationByID(arrStations, objExtras.getString("currentStationID", ""));
		if (objStation == null && objCurrentStation == null) {
			objStation = Station.getStationByID(arrStations, getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE).getString("com.daldedor.radioapp.current_station", ""));
			if (objStation == null) {
				objStation = Station.getStationForPackage(this, arrStations);
			}
			if (objStation == null && !arrStations.isEmpty()) {
				objStation = arrStations.get(0);
			}
		}
		if (objStation != null) {
			objCurrentStation = objStation;
			intCurrentTransmitter = objDB.getStationTransmitter(objCurrentStation);
		}
	}

	private void populateView() {
		if (objCurrentStation == null) {
			return;
		}
		ActionBar objActionBar = getSupportActionBar();
		if (objActionBar != null) {
			objActionBar.setDisplayShowHomeEnabled(true);
			objActionBar.setDisplayUseLogoEnabled(true);
			objCurrentStation.setActionBarLogo(this, objActionBar);
			objActionBar.setTitle(objCurrentStation.strName);
		}
		objCurrentStation.setIconImage(this, (ImageView) findViewById(R.id.homeStationLogo));
		String strName = objCurrentStation.strName;
		if (objCurrentStation.arrTransmitters.size() > 1) {
			strName += " - " + objCurrentStation.arrTransmitters.get(intCurrentTransmitter).strName;
		}
		((TextView) findViewById(R.id.homeStationName)).setText(strName);
		boolean[] arrShowButtons = {false, objCurrentStation.blnShowFavouritesButton, objCurrentStation.blnShowNewsButton, objCurrentStation.blnShowScheduleButton,
				objCurrentStation.blnShowFeaturesButton, objCurrentStation.blnShowStationsButton, objCurrentStation.blnShowListenAgainButton};
		for (int intView = 1; intView < VIEW_BUTTONS.length; intView++) {
			findViewById(VIEW_BUTTONS[intView]).setVisibility(arrShowButtons[intView] ? View.VISIBLE : View.GONE);
		}
		showNowPlaying();
	}

	/**
	 * Shows one of the home's views in the area below the player.
	 */
	void showView(int intView) {
		intCurrentView = intView;
		ListView objList = (ListView) findViewById(R.id.homeList);
		objList.setAdapter(null);
		objList.setVisibility(View.VISIBLE);
		findViewById(R.id.homeGrid).setVisibility(View.GONE);
		findViewById(R.id.homeWebView).setVisibility(View.GONE);
		switch (intView) {
			case VIEW_FAVOURITES:
				showFavourites();
				break;
			case VIEW_NEWS:
				showNews();
				break;
			case VIEW_SCHEDULE:
				showSchedule();
				break;
			case VIEW_FEATURES:
				showFeatures();
				break;
			case VIEW_STATIONS:
				showStations();
				break;
			case VIEW_LISTEN_AGAIN:
				showListenAgain();
				break;
		}
	}

	private void onListItemClick(Object objItem, int intPosition) {
		if (objItem instanceof StationAndTransmitter) {
			StationAndTransmitter objChoice = (StationAndTransmitter) objItem;
			changeStation(objChoice.objStation, objChoice.intTransmitterIndex);
		} else if (intCurrentView == VIEW_FAVOURITES) {
			NowPlayingItem objFavourite = arrFavourites.get(intPosition);
			Station objStation = Station.getStationByID(arrStations, objFavourite.strStationID);
			ShareDialog.newInstanceForFavourite(objStation != null ? objStation : objCurrentStation, objFavourite, getPackageName(), intPosition).show(getSupportFragmentManager(), "favouriteDialog");
		}
	}

	private static final String FAVOURITES_FILENAME = "favourites.ser";
	private ArrayList<NowPlayingItem> arrFavourites = new ArrayList<>();

	private void showFavourites() {
		arrFavourites = loadFavourites();
		((ListView) findViewById(R.id.homeList)).setAdapter(new NowPlayingItemAdapter(this, arrFavourites, arrStations));
	}

	/**
	 * The saved favourites, kept as a serialized list in the app's files.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<NowPlayingItem> loadFavourites() {
		try (ObjectInputStream objIn = new ObjectInputStream(openFileInput(FAVOURITES_FILENAME))) {
			return (ArrayList<NowPlayingItem>) objIn.readObject();
		} catch (FileNotFoundException e) {
			return new ArrayList<>();
		} catch (Exception e) {
			Log.exception(this, TAG_NAME, e, "Error reading the favourites");
			return new ArrayList<>();
		}
	}

	private void saveFavourites() {
		try (ObjectOutputStream objOut = new ObjectOutputStream(openFileOutput(FAVOURITES_FILENAME, MODE_PRIVATE))) {
			objOut.writeObject(arrFavourites);
		} catch (IOException e) {
			Log.exception(this, TAG_NAME, e, "Error saving the favourites");
		}
	}

	private void addCurrentTrackToFavourites() {
		if (!showPlayOptions(objNowPlayingItem)) {
			return;
		}
		objNowPlayingItem.strStationID = objCurrentStation.strID;
		arrFavourites = objNowPlayingItem.addToFavourites(loadFavourites());
		saveFavourites();
		displayTopToast(getString(R.string.favourites_added));
		if (intCurrentView == VIEW_FAVOURITES) {
			showFavourites();
		}
	}

	private void showNews() {
	}

	private void showSchedule() {
	}

	private void showFeatures() {
	}

	private void showListenAgain() {
	}

	private void showStations() {
		int intSelectedPosition = 0;
		for (Station objStation : arrStations) {
			if (objStation == objCurrentStation) {
				intSelectedPosition += intCurrentTransmitter;
				break;
			}
			intSelectedPosition += objStation.arrTransmitters.size();
		}
		((ListView) findViewById(R.id.homeList)).setAdapter(new StationAdapter(this, arrStations, intSelectedPosition));
	}

	/**
	 * Makes the station and transmitter current, keeps the choice and tells the player.
	 */
	private void changeStation(Station objStation, int intTransmitter) {
		objCurrentStation = objStation;
		intCurrentTransmitter = intTransmitter;
		objDB.setStationTransmitter(objStation.strID, intTransmitter);
		getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE).edit().putString("com.daldedor.radioapp.current_station", objStation.strID).apply();
		objNowPlayingItem = null;
		populateView();
		blnForceStartPlaying = true;
		sendCurrentStationAndTransmitter();
	}

	private void askForTransmitterIfRequired() {
		if (objCurrentStation == null || !objCurrentStation.blnAskForTransmitterChoice) {
			return;
		}
		if (objCurrentStation.blnUseLocationForTransmitterChoice) {
			TransmitterLocationDialog.newInstance(objCurrentStation, getPackageName(), objLocation).show(getSupportFragmentManager(), "transmitterLocationDialog");
		} else {
			TransmitterDialog.newInstance(objCurrentStation, getPackageName()).show(getSupportFragmentManager(), "transmitterDialog");
		}
	}

	private void sendCurrentStationAndTransmitter() {
		if (objCurrentStation == null) {
			return;
		}
		Message objMessage = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER, intCurrentTransmitter, blnForceStartPlaying ? 1 : 0);
		objMessage.getData().putParcelable("currentStation", objCurrentStation);
		if (blnForceStartPlaying) {
			setStatus(R.string.player_connecting);
		}
		blnForceStartPlaying = false;
		sendToPlayer(objMessage);
	}

	private void sendToPlayer(Message objMessage) {
		if (objPlayerMessenger == null) {
			return;
		}
		try {
			objPlayerMessenger.send(objMessage);
		} catch (RemoteException e) {
			Log.exception(this, TAG_NAME, e, "Error: Unable to send message to the player");
		}
	}

	private void handlePlayerMessage(Message objMessage) {
		Log.d(TAG_NAME, "handlePlayerMessage(" + objMessage.what + ")");
		switch (objMessage.what) {
			case UKRDRadioPlayerService.MESSAGE_OUT_REQUEST_CURRENT_STATION_AND_TRANSMITTER:
				sendCurrentStationAndTransmitter();
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_CLIENT_REGISTERED:
				sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_REQUEST_NOW_PLAYING));
				if (blnForceStartPlaying) {
					sendCurrentStationAndTransmitter();
				}
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_PLAYING:
				setPlaying(true);
				setStatus(objMessage.arg2 == 1 ? R.string.stream_using_high_quality : R.string.stream_using_low_quality);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_STOPPED:
			case UKRDRadioPlayerService.MESSAGE_OUT_WAS_TOLD_TO_STOP:
				setPlaying(false);
				setStatus(R.string.home_stopped);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_RECONNECTING:
				setStatus(R.string.home_reconnecting);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_HIGH_QUALITY:
				setStatus(R.string.stream_change_to_high_quality);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_LOW_QUALITY:
				setStatus(R.string.stream_change_to_low_quality);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_NO_CONNECTION:
				setPlaying(false);
				setStatus(objMessage.getData().getInt(UKRDRadioPlayerService.BUNDLE_NO_CONNECTION_WILL_AUTOMATICALLY_PLAY_ON_CONNECTION) == 1 ? R.string.stream_err_no_connection_short_will_auto_start_on_connect : R.string.stream_err_no_connection_short);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_UNABLE_TO_PLAY:
				setPlaying(false);
				showError(R.string.home_unable_to_play);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_NO_AUDIO_STREAM_URLS:
				setPlaying(false);
				showError(R.string.home_no_stream_urls);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_EXIT:
				finish();
				break;
			case 1102:
				objMessage.getData().setClassLoader(NowPlayingItem.class.getClassLoader());
				objNowPlayingItem = objMessage.getData().getParcelable("currentNowPlayingItem");
				showNowPlaying();
				break;
		}
	}

	private void setPlaying(boolean blnPlayingIn) {
		blnPlaying = blnPlayingIn;
		((Button) findViewById(R.id.homePlayStop)).setText(blnPlaying ? R.string.stop : R.string.play);
	}

	private void setStatus(int intStringRes) {
		((TextView) findViewById(R.id.homeStatus)).setText(intStringRes);
	}

	private void showError(int intStringRes) {
		setStatus(intStringRes);
		WarningDialog.newInstance(objCurrentStation.strName, getString(intStringRes)).show(getSupportFragmentManager(), "warningDialog");
	}

	private void showNowPlaying() {
		TextView objNowPlaying = (TextView) findViewById(R.id.homeNowPlaying);
		if (showPlayOptions(objNowPlayingItem)) {
			String strText = objNowPlayingItem.objTrack.strTitle + "\n" + objNowPlayingItem.objTrack.objArtist.strName;
			if (!objNowPlayingItem.objTrack.objRelease.strTitle.isEmpty()) {
				strText += "\n" + objNowPlayingItem.objTrack.objRelease.strTitle;
			}
			if (!objNowPlayingItem.objShow.strTitle.isEmpty()) {
				strText += "\n" + objNowPlayingItem.objShow.strTitle;
			}
			objNowPlaying.setText(strText);
		} else {
			objNowPlaying.setText(R.string.player_waiting_for_next_track);
		}
		findViewById(R.id.homeNowPlayingOptions).setVisibility(showPlayOptions(objNowPlayingItem) ? View.VISIBLE : View.GONE);
	}

	/**
	 * True when the item names a real track, so the track and its play options can be shown.
	 */
	public static boolean showPlayOptions(NowPlayingItem objNowPlayingItem) {
		return objNowPlayingItem != null && objNowPlayingItem.intType == NowPlayingItem.TYPE_NOW_PLAYING
				&& objNowPlayingItem.objTrack != null && objNowPlayingItem.objTrack.strTitle != null && !objNowPlayingItem.objTrack.strTitle.isEmpty();
	}

	/**
	 * Takes the on-demand id out of a link into the app: its last path segment.
	 */
	public static String getOnDemandIdFromUrl(String strUrl) {
		if (strUrl == null) {
			return null;
		}
		return Uri.parse(strUrl).getLastPathSegment();
	}

	/**
	 * Shows the given icon and title on an activity's action bar.
	 */
	public static void setupActionBar(AppCompatActivity objActivity, int intIconDrawable, int intTitleString) {
		ActionBar objActionBar = objActivity.getSupportActionBar();
		if (objActionBar != null) {
			objActionBar.setDisplayShowHomeEnabled(true);
			objActionBar.setDisplayUseLogoEnabled(true);
			objActionBar.setLogo(intIconDrawable);
			objActionBar.setTitle(intTitleString);
		}
	}

	public void displayTopToast(String strMessage) {
		Toast objToast = Toast.makeText(this, strMessage, Toast.LENGTH_SHORT);
		objToast.setGravity(Gravity.TOP, 0, 0);
		objToast.show();
	}

	/**
	 * Sends an analytics event, when Play services are there and the station has a tracking id.
	 */
	public void setTrackerEvent(int intCategory, int intAction, int intLabel) {
		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && objCurrentStation.strGoogleAnalyticsTrackingId != null) {
				GoogleAnalytics.getInstance(this).newTracker(objCurrentStation.strGoogleAnalyticsTrackingId).send(new HitBuilders.EventBuilder()
						.setCategory(getString(intCategory)).setAction(getString(intAction)).setLabel(getString(intLabel)).build());
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception sending tracker event");
		}
	}

	public Station getStationForApp() {
		return Station.getStationForPackage(this, arrStations);
	}

	/**
	 * Subscribes to the notification topics once the notifications file has been updated.
	 */
	public void subscribeToNotificationsIfReady() {
		if (objNotificationsSource != null && objNotificationsSource.blnReady) {
			Source.subscribe(getApplicationContext());
		}
	}

	@Override
	public void onTransmitterDialogSave(Station objStation, int intSelectedPosition) {
		changeStation(objStation, intSelectedPosition);
	}

	@Override
	public void onTransmitterLocationDialogSave(Station objStation, int intSelectedTransmitter) {
		changeStation(objStation, intSelectedTransmitter);
	}

	@Override
	public void onUpdatingDialogCancelled() {
	}

	@Override
	public void onLoginDialogSave(boolean blnYes) {
	}

	@Override
	public void onSMSDialogSend(String strSMS, String strSMSPrefix, String strMessage) {
	}

	@Override
	public void onShareDialogShareEmail(Station objStation, NowPlayingItem objNowPlayingItemIn) {
		Intent objIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		objIntent.putExtra(Intent.EXTRA_SUBJECT, getShareText(R.string.share_email_subject, objStation, objNowPlayingItemIn));
		objIntent.putExtra(Intent.EXTRA_TEXT, getShareText(R.string.share_email_body, objStation, objNowPlayingItemIn));
		startShareActivity(objIntent);
	}

	@Override
	public void onShareDialogShareTweet(Station objStation, NowPlayingItem objNowPlayingItemIn) {
		startShareActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(getShareText(R.string.share_tweet, objStation, objNowPlayingItemIn)))));
	}

	@Override
	public void onShareDialogShareFacebook(Station objStation, NowPlayingItem objNowPlayingItemIn) {
		String strLink = objStation.strListenOnlineUrl != null ? objStation.strListenOnlineUrl : objStation.strURL;
		startShareActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/share?app_id=" + Uri.encode(objStation.strFacebookAppID) + "&display=page&href=" + Uri.encode(strLink)
				+ "&quote=" + Uri.encode(getShareText(R.string.share_facebook, objStation, objNowPlayingItemIn)))));
	}

	@Override
	public void onShareDialogRemoveFromFavourites(int intPositionOfItemInFavouritesList) {
		arrFavourites = loadFavourites();
		if (intPositionOfItemInFavouritesList < arrFavourites.size()) {
			arrFavourites.remove(intPositionOfItemInFavouritesList);
			saveFavourites();
		}
		Fragment objDialog = getSupportFragmentManager().findFragmentByTag("favouriteDialog");
		if (objDialog instanceof DialogFragment) {
			((DialogFragment) objDialog).dismiss();
		}
		if (intCurrentView == VIEW_FAVOURITES) {
			showFavourites();
		}
	}

	@Override
	public void onShareDialogBuy(Station objStation, NowPlayingItem objNowPlayingItemIn) {
		startShareActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Amazon.generateMP3TrackSearchAffiliateLinkURL(objStation.strAmazonAffiliateID, objNowPlayingItemIn.objTrack.strTitle, objNowPlayingItemIn.objTrack.objArtist.strName))));
	}

	/**
	 * A share template with the track's and the station's placeholders filled in.
	 */
	private String getShareText(int intTemplate, Station objStation, NowPlayingItem objNowPlayingItemIn) {
		return objStation.replaceTemplatePlaceholders(objNowPlayingItemIn.replaceTemplatePlaceholders(getText(intTemplate))).toString();
	}

	private void startShareActivity(Intent objIntent) {
		try {
			startActivity(objIntent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG_NAME, "No app to share with: " + objIntent.getData());
		}
	}
}
