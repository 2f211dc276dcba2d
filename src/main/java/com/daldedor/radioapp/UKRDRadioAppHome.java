/*
 * Runs the radio app's home screen. It binds to UKRDRadioPlayerService and trades messages with it
 * through two Messengers, keeping the play button, status line, now-playing text and listen-again
 * controls in step with what the player reports. loadFromIntent picks the stations, adverts,
 * location and current station from the launching intent, the preferences or the database.
 * populateView then draws that station, and showView fills the area below the player with
 * favourites, news, schedule, features, stations, listen-again feeds or a web page. Feeds,
 * schedule days and sign-in are fetched by AsyncTasks that hold the activity weakly and call back
 * into it on the main thread, while the carousel cycles advert slides through a Handler.
 */
package com.daldedor.radioapp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.daldedor.lib.Amazon;
import com.daldedor.lib.ClassLoaderHelper;
import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.dialog.LoginDialog;
import com.daldedor.radioapp.dialog.SMSDialog;
import com.daldedor.radioapp.dialog.ShareDialog;
import com.daldedor.radioapp.dialog.TransmitterDialog;
import com.daldedor.radioapp.dialog.TransmitterLocationDialog;
import com.daldedor.radioapp.dialog.UpdatingDialog;
import com.daldedor.radioapp.dialog.WarningDialog;
import com.daldedor.radioapp.epg.Programme;
import com.daldedor.radioapp.notifications.Source;
import com.daldedor.radioapp.radiocms.UsersUser;
import com.daldedor.radioapp.rss.Adapter;
import com.daldedor.radioapp.rss.Feed;
import com.daldedor.radioapp.rss.Item;
import com.daldedor.radioapp.station.Feature;
import com.daldedor.radioapp.station.FeaturesAdapter;
import com.daldedor.radioapp.station.StationAndTransmitter;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;
import com.daldedor.radioapp.station.transmitter.NowPlayingItemAdapter;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/**
 * The home page: plays the current station through UKRDRadioPlayerService, shows what is playing
 * and leads to the other screens.
 */
public class UKRDRadioAppHome extends AppCompatActivity implements LoginDialog.LoginDialogListener, SMSDialog.SMSDialogListener,
		ShareDialog.ShareDialogListener, TransmitterDialog.TransmitterDialogListener,
		TransmitterLocationDialog.TransmitterLocationDialogListener, UpdatingDialog.UpdatingDialogListener {

	private static final String TAG_NAME = "UKRDRadioAppHome";
	/**
	 * Key of the boolean extra that makes the home want to play as it loads.
	 */
	static final String EXTRA_FORCE_START_PLAYING = "com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing";
	/**
	 * Ids of the three options-menu items, matched in onOptionsItemSelected.
	 */
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_ALARM = 2;
	private static final int MENU_INFO = 3;
	/**
	 * Name of the private app file that loadFavourites and saveFavourites read and write as one
	 * serialized ArrayList.
	 */
	private static final String FAVOURITES_FILENAME = "favourites.ser";
	// How many days of the schedule the home shows, today first
	private static final int SCHEDULE_DAYS = 7;
	/**
	 * Set once the sign-in prompt has been shown, so askForLoginIfRequired shows it again only for
	 * stations flagged as annoying.
	 */
	private static final String PREFERENCE_LOGIN_PROMPT_SHOWN = "com.daldedor.radioapp.login_prompt_shown";
	/**
	 * Delay between carousel slides: 5000 ms is five seconds per slide.
	 */
	private static final int CAROUSEL_SLIDE_MS = 5000;
	// The views the home shows, numbered as the push messages number them
	public static final int VIEW_DEFAULT = 0;
	static final int VIEW_FAVOURITES = 1;
	public static final int VIEW_NEWS = 2;
	static final int VIEW_SCHEDULE = 3;
	static final int VIEW_FEATURES = 4;
	static final int VIEW_STATIONS = 5;
	static final int VIEW_LISTEN_AGAIN = 6;
	/**
	 * The web page view has no button; it is reached through openWebPage.
	 */
	public static final int VIEW_WEB_PAGE = 8;
	/**
	 * Button ids indexed by view number; slot 0 is a placeholder so index and view number match,
	 * and the loops over it start at 1.
	 */
	private static final int[] VIEW_BUTTONS = {0, R.id.homeFavouritesButton, R.id.homeNewsButton, R.id.homeScheduleButton, R.id.homeFeaturesButton, R.id.homeStationsButton, R.id.homeListenAgainButton};

	/**
	 * Stations from the intent or from Station.loadStations; every station lookup here searches
	 * this list.
	 */
	private ArrayList<Station> arrStations;
	private Station objCurrentStation;
	/**
	 * Index into objCurrentStation.arrTransmitters, kept per station in objDB.
	 */
	private int intCurrentTransmitter = 0;
	/**
	 * Carousel slides, replaced by an intent that carries them or built from socket server
	 * updates.
	 */
	private Adverts objAdverts;
	private Location objLocation;
	// Whether the user wants the station to play: sent with the station whenever the player asks
	private boolean blnWantToPlay = false;
	/**
	 * True between CLIENT_REGISTERED and the player's first answer, so a stopped report right
	 * after registering can be turned into a play request.
	 */
	private boolean blnJustRegistered = false;
	/**
	 * What the player last reported, set by the PLAYING, STOPPED and error messages; it decides
	 * whether the button sends stop or play.
	 */
	private boolean blnPlaying = false;
	/**
	 * The view shown below the player; feed results and the schedule loader check it so late
	 * results land only on the view that asked for them.
	 */
	private int intCurrentView = VIEW_DEFAULT;
	// What the home waits on while the updating dialog shows
	private AsyncTask<?, ?, ?> objWaitingOn;
	/**
	 * Last now-playing item from the player, or null after a station change; showPlayOptions
	 * decides whether it counts as a track.
	 */
	private NowPlayingItem objNowPlayingItem;
	private Source objNotificationsSource;
	private DbAdapter objDB;
	private final MusicIntentReceiver objMusicIntentReceiver = new MusicIntentReceiver();
	private Feed objNewsFeed;
	private Feed objListenAgainFeed;
	private Item objListenAgainItem;
	/**
	 * Length of the listen-again item in the same seconds as the positions; -1 or 0 means unknown,
	 * which disables seeking.
	 */
	private long intListenAgainDuration = -1;
	/**
	 * Page loaded by showWebPage; openWebPage sets it just before it shows that view.
	 */
	private String strWebPageUrl;
	/**
	 * View that back returns to from the web page.
	 */
	private int intViewToEmulate = VIEW_DEFAULT;
	/**
	 * Favourites as last loaded; a row position in the favourites view indexes this list, so it
	 * must be the adapter's list.
	 */
	private ArrayList<NowPlayingItem> arrFavourites = new ArrayList<>();
	// The schedule day shown, 0 being today (Station.arrSchedulePerDay holds the days from today on)
	private int intScheduleDay = 0;
	/**
	 * Lets only one LoadSchedule run at a time; the task's onPostExecute clears it.
	 */
	private boolean blnScheduleLoading = false;
	private final Handler objCarouselHandler = new Handler();
	/**
	 * Counts slides shown since showCarousel; taken modulo the slide count to pick the next.
	 */
	private int intCarouselPosition = 0;
	/**
	 * Slide on screen, whose link the carousel button opens.
	 */
	private Advert objCarouselAdvert;

	/**
	 * Messenger to the player service: null until onServiceConnected and again after a disconnect
	 * or onDestroy, and sendToPlayer drops messages while it is null.
	 */
	private Messenger objPlayerMessenger;
	/**
	 * The Handler is made while the activity is built on the main thread, so the player's replies
	 * arrive on the main thread and can touch views.
	 */
	private final Messenger objClientMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message objMessage) {
			handlePlayerMessage(objMessage);
		}
	});
	/**
	 * On connect the home registers itself with objClientMessenger as replyTo so the player can
	 * answer; the player then sends CLIENT_REGISTERED.
	 */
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
			// The service's process went away; sends are dropped until a new connection registers
			// again.
			objPlayerMessenger = null;
		}
	};

	@Override
	public void onCreate(Bundle objSavedInstanceState) {
		// Crash reporting starts first so a failure later in onCreate is reported.
		Fabric.with(this, new Crashlytics());
		Log.d(TAG_NAME, "onCreate()");
		super.onCreate(objSavedInstanceState);
		setContentView(R.layout.home);
		// The database must be open before loadFromIntent, which reads the saved transmitter from
		// it.
		objDB = new DbAdapter(this).open();
		// Sets the stations and current station that populateView and the dialogs below need.
		loadFromIntent(getIntent());
		// Headset plug broadcasts go to MusicIntentReceiver; onDestroy unregisters it.
		registerReceiver(objMusicIntentReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		objNotificationsSource = Source.updateAndPopulate(this);
		Intent objPlayerIntent = new Intent(this, UKRDRadioPlayerService.class);
		// Starting the service as well as binding it keeps it running after the home unbinds, so
		// playback can go on without this activity.
		startService(objPlayerIntent);
		// The connection answers asynchronously, so anything sent before onServiceConnected is
		// lost rather than queued.
		bindService(objPlayerIntent, objPlayerConnection, Context.BIND_AUTO_CREATE);

		findViewById(R.id.homePlayStop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				// The wish flips with the player's state, playing leading to stop and stopped to
				// play, and it travels with later station messages.
				blnWantToPlay = !blnPlaying;
				if (blnPlaying) {
					sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_STOP));
				} else {
					setStatus(R.string.player_connecting);
					sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_PLAY));
				}
			}
		});
		// One listener per view button; intViewToShow is copied into a final so each listener
		// keeps its own view number.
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
		// Listeners first, then the station's look and the carousel, and last the transmitter and
		// sign-in dialogs, which need the current station.
		setupCarouselAndSMS();
		populateView();
		showCarousel();
		askForTransmitterIfRequired();
		askForLoginIfRequired();
	}

	@Override
	protected void onNewIntent(Intent objIntent) {
		super.onNewIntent(objIntent);
		// setIntent makes later getIntent calls see the new extras.
		setIntent(objIntent);
		// The earlier choices are kept to decide whether the player must hear about a change.
		Station objPreviousStation = objCurrentStation;
		int intPreviousTransmitter = intCurrentTransmitter;
		boolean blnPreviousWantToPlay = blnWantToPlay;
		loadFromIntent(objIntent);
		populateView();
		showCarousel();
		// The player is told only when the wish to play, the station object or the transmitter
		// changed; an intent with no station id and no force-play extra changes none of them, so
		// nothing is sent.
		if (blnWantToPlay != blnPreviousWantToPlay || objPreviousStation != objCurrentStation || intPreviousTransmitter != intCurrentTransmitter) {
			sendCurrentStationAndTransmitter();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG_NAME, "onDestroy()");
		try {
			// Unregistering a receiver that is not registered throws, so the failure is only
			// logged.
			unregisterReceiver(objMusicIntentReceiver);
		} catch (Exception e) {
			Log.e(TAG_NAME, "Headset receiver was not registered");
		}
		// Drops pending carousel slides so the runnable does not touch the views of a destroyed
		// activity.
		objCarouselHandler.removeCallbacks(objCarouselRunnable);
		// Unregister goes first while the messenger still works, and the null check skips both
		// steps when the service never connected.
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
		// All three items pass the current station; Settings also gets the transmitter index and
		// whether a user is signed in.
		switch (objItem.getItemId()) {
			case MENU_SETTINGS:
				objIntent = new Intent(this, Settings.class);
				objIntent.putExtra("transmitter", intCurrentTransmitter);
				objIntent.putExtra("userLoggedIn", isUserLoggedIn());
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
		// An intent with no extras is read as an empty Bundle, so every lookup below falls back to
		// its default.
		if (objExtras == null) {
			objExtras = new Bundle();
		}
		// The class loader is set before any Parcelable is read so the app's own classes can be
		// unmarshalled; the splash's loader is preferred.
		objExtras.setClassLoader(ClassLoaderHelper.objClassLoader != null ? ClassLoaderHelper.objClassLoader : getClassLoader());
		ArrayList<Station> arrSuppliedStations = objExtras.getParcelableArrayList("stations");
		// Supplied stations replace the list; otherwise a list already held is kept, and only the
		// first call loads stations itself.
		if (arrSuppliedStations != null) {
			arrStations = arrSuppliedStations;
		} else if (arrStations == null) {
			arrStations = Station.loadStations(this);
		}
		// containsKey lets an intent without adverts or location keep the earlier ones.
		if (objExtras.containsKey("adverts")) {
			objAdverts = objExtras.getParcelable("adverts");
		}
		if (objExtras.containsKey("location")) {
			objLocation = objExtras.getParcelable("location");
		}
		// OR-ing means the extra can only turn the wish on; an intent without it keeps a wish
		// already set.
		blnWantToPlay |= objExtras.getBoolean(EXTRA_FORCE_START_PLAYING, false);
		// The intent's station wins. The fallbacks run only when it gives none and no station is
		// current yet, in this order: saved choice, the app package's own station, the first in
		// the list.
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
		// A newly picked station takes its transmitter from the database, so each station
		// remembers its own.
		if (objStation != null) {
			objCurrentStation = objStation;
			intCurrentTransmitter = objDB.getStationTransmitter(objCurrentStation);
		}
		// With no stations at all, nothing below can run, so views and on-demand items are
		// ignored.
		if (objCurrentStation == null) {
			return;
		}
		// A page to show (the view to emulate comes back when it is closed), or a view to open on
		String strUrlOnLoad = objExtras.getString("com.daldedor.radioapp.UKRDRadioAppHome.showUrlOnLoad");
		int intShowViewOnLoad = objExtras.getInt("com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad", VIEW_DEFAULT);
		int intViewOnLoad = objExtras.getInt("com.daldedor.radioapp.UKRDRadioAppHome.emulateViewOnLoad", intShowViewOnLoad);
		// Example: showViewOnLoad 8 with a URL and no emulate extra gives intViewOnLoad 8, so the
		// page opens and back returns to the default view; showViewOnLoad 2 alone opens the news.
		if (strUrlOnLoad != null && intShowViewOnLoad == VIEW_WEB_PAGE) {
			openWebPage(strUrlOnLoad, intViewOnLoad == VIEW_WEB_PAGE ? VIEW_DEFAULT : intViewOnLoad);
		} else if (intViewOnLoad != VIEW_DEFAULT && intViewOnLoad != VIEW_WEB_PAGE) {
			showView(intViewOnLoad);
		}
		// A link into the app names a listen-again item to play once its feed is fetched
		String strOnDemandId = objExtras.getString("onDemandItemToPlayOnLoad");
		if (strOnDemandId != null && objCurrentStation.strListenAgainRssUrl != null) {
			// The feed is fetched without the updating dialog, and onFeedUpdated plays the item
			// whose GUID ends with the id.
			new UpdateFeedAsync(this, new Feed(objCurrentStation.strListenAgainRssUrl), VIEW_LISTEN_AGAIN, strOnDemandId).execute();
		}
	}

	private void populateView() {
		// With no station yet (an empty list), the screen is left as laid out.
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
		// The transmitter's name is added only when there is a choice, giving "station name -
		// transmitter name".
		if (objCurrentStation.arrTransmitters.size() > 1) {
			strName += " - " + objCurrentStation.arrTransmitters.get(intCurrentTransmitter).strName;
		}
		((TextView) findViewById(R.id.homeStationName)).setText(strName);
		// Flags indexed like VIEW_BUTTONS, with a false placeholder at 0.
		boolean[] arrShowButtons = {false, objCurrentStation.blnShowFavouritesButton, objCurrentStation.blnShowNewsButton, objCurrentStation.blnShowScheduleButton,
				objCurrentStation.blnShowFeaturesButton, objCurrentStation.blnShowStationsButton, objCurrentStation.blnShowListenAgainButton};
		for (int intView = 1; intView < VIEW_BUTTONS.length; intView++) {
			findViewById(VIEW_BUTTONS[intView]).setVisibility(arrShowButtons[intView] ? View.VISIBLE : View.GONE);
		}
		// The SMS button shows only when the station has a non-empty number.
		findViewById(R.id.homeSMSButton).setVisibility(objCurrentStation.strSMS != null && !objCurrentStation.strSMS.isEmpty() ? View.VISIBLE : View.GONE);
		showNowPlaying();
	}

	/**
	 * Shows one of the home's views in the area below the player.
	 */
	void showView(int intView) {
		intCurrentView = intView;
		ListView objList = (ListView) findViewById(R.id.homeList);
		// Each view starts from an empty, visible list with the grid, web view and day bar hidden;
		// showFeatures and showWebPage swap visibility themselves.
		objList.setAdapter(null);
		objList.setVisibility(View.VISIBLE);
		findViewById(R.id.homeGrid).setVisibility(View.GONE);
		findViewById(R.id.homeWebView).setVisibility(View.GONE);
		findViewById(R.id.homeScheduleDays).setVisibility(intView == VIEW_SCHEDULE ? View.VISIBLE : View.GONE);
		// VIEW_DEFAULT and unknown numbers match no case and leave the list empty.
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
			case VIEW_WEB_PAGE:
				showWebPage();
				break;
		}
	}

	private void onListItemClick(Object objItem, int intPosition) {
		// Checked in this order: a station row, the schedule's null "no schedule" row, an RSS
		// item, and in favourites any other row, found by position.
		if (objItem instanceof StationAndTransmitter) {
			StationAndTransmitter objChoice = (StationAndTransmitter) objItem;
			changeStation(objChoice.objStation, objChoice.intTransmitterIndex);
		} else if (intCurrentView == VIEW_SCHEDULE && objItem == null) {
			// The "no schedule" row: load the day again
			objCurrentStation.arrSchedulePerDay.subList(intScheduleDay, objCurrentStation.arrSchedulePerDay.size()).clear();
			showScheduleDay();
		} else if (objItem instanceof Item) {
			openRssItem((Item) objItem);
		} else if (intCurrentView == VIEW_FAVOURITES) {
			// The row's position indexes arrFavourites, the list the adapter was built from; the
			// favourite's own station is used for sharing, or the current one if it is not found.
			NowPlayingItem objFavourite = arrFavourites.get(intPosition);
			Station objStation = Station.getStationByID(arrStations, objFavourite.strStationID);
			ShareDialog.newInstanceForFavourite(objStation != null ? objStation : objCurrentStation, objFavourite, getPackageName(), intPosition).show(getSupportFragmentManager(), "favouriteDialog");
		}
	}

	private void showFavourites() {
		// The file is read again, so additions and removals made elsewhere show up.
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
		// Rewrites the whole file from arrFavourites, in private mode.
		try (ObjectOutputStream objOut = new ObjectOutputStream(openFileOutput(FAVOURITES_FILENAME, MODE_PRIVATE))) {
			objOut.writeObject(arrFavourites);
		} catch (IOException e) {
			Log.exception(this, TAG_NAME, e, "Error saving the favourites");
		}
	}

	private void addCurrentTrackToFavourites() {
		// Only a real track can be kept; at other times the button does nothing.
		if (!showPlayOptions(objNowPlayingItem)) {
			return;
		}
		// The station id is stored with the track so the favourites list can later find the
		// station it was heard on.
		objNowPlayingItem.strStationID = objCurrentStation.strID;
		// The list is reloaded from the file before adding, and the result of addToFavourites
		// becomes the list that is saved.
		arrFavourites = objNowPlayingItem.addToFavourites(loadFavourites());
		saveFavourites();
		displayTopToast(getString(R.string.favourites_added));
		// An open favourites view is redrawn so the new entry appears.
		if (intCurrentView == VIEW_FAVOURITES) {
			showFavourites();
		}
	}

	private void showNews() {
		if (objCurrentStation.blnNewsUseRss) {
			// The feed object is reused while the station's news URL is unchanged, so its fetched
			// items are kept and showFeed refetches only when the feed asks.
			if (objNewsFeed == null || !objNewsFeed.strURL.equals(objCurrentStation.strNewsRssUrl)) {
				objNewsFeed = new Feed(objCurrentStation.strNewsRssUrl);
			}
			showFeed(objNewsFeed);
		} else {
			// News that is not RSS opens in the web view, and back returns to the default view.
			openWebPage(objCurrentStation.strNewsUrl, VIEW_DEFAULT);
		}
	}

	private void showSchedule() {
		// Listeners are set each time the schedule opens, and the enabled state set in
		// showScheduleDay keeps the day in range.
		findViewById(R.id.homeSchedulePrevious).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				intScheduleDay--;
				showScheduleDay();
			}
		});
		findViewById(R.id.homeScheduleNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				intScheduleDay++;
				showScheduleDay();
			}
		});
		// The schedule opens on today.
		intScheduleDay = 0;
		showScheduleDay();
	}

	/**
	 * Shows the station's programmes for the chosen day (0 is today), loading the day first if the station hasn't got it.
	 */
	private void showScheduleDay() {
		ArrayList<com.daldedor.radioapp.epg.Feed> arrSchedulePerDay = objCurrentStation.arrSchedulePerDay;
		((TextView) findViewById(R.id.homeScheduleDay)).setText(new SimpleDateFormat("EEEE d MMMM", Locale.UK).format(getScheduleDate(intScheduleDay)));
		findViewById(R.id.homeSchedulePrevious).setEnabled(intScheduleDay > 0);
		// Next is off on the last of the SCHEDULE_DAYS days and while the shown day is not yet
		// held; with only today held, next works from day 0 but not from day 1 until that day
		// arrives.
		findViewById(R.id.homeScheduleNext).setEnabled(intScheduleDay < SCHEDULE_DAYS - 1 && intScheduleDay < arrSchedulePerDay.size());
		ListView objList = (ListView) findViewById(R.id.homeList);
		if (intScheduleDay < arrSchedulePerDay.size()) {
			com.daldedor.radioapp.epg.Feed objFeed = arrSchedulePerDay.get(intScheduleDay);
			objList.setAdapter(new com.daldedor.radioapp.epg.Adapter(this, objFeed, objDB));
		} else {
			objList.setAdapter(null);
			// loadSchedule fetches the first missing day, and the task redraws this view when it
			// ends.
			loadSchedule();
		}
	}

	private static Date getScheduleDate(int intDay) {
		// Today plus intDay days, with the time of day kept; Calendar rolls over into the next
		// month or year.
		Calendar objCalendar = Calendar.getInstance();
		objCalendar.add(Calendar.DAY_OF_MONTH, intDay);
		return objCalendar.getTime();
	}

	/**
	 * Loads the first day of the station's schedule it hasn't got yet, away from the main thread.
	 */
	private void loadSchedule() {
		// One fetch at a time, and none for a station without an EPG URL, whose missing days then
		// stay empty.
		if (blnScheduleLoading || objCurrentStation.strEPGURL == null) {
			return;
		}
		blnScheduleLoading = true;
		// The task is given this station object, so a station change while it runs still stores
		// the day on the station it was fetched for.
		new LoadSchedule(this, objCurrentStation).execute();
	}

	/**
	 * Fetches one schedule day off the main thread; the day index is fixed when the task is made.
	 */
	private static class LoadSchedule extends AsyncTask<Void, Void, com.daldedor.radioapp.epg.Feed> {
		private final WeakReference<UKRDRadioAppHome> objParent;
		private final Station objStation;
		private final int intDay;

		LoadSchedule(UKRDRadioAppHome objHome, Station objStationIn) {
			objParent = new WeakReference<>(objHome);
			objStation = objStationIn;
			// The day fetched is the next index the list lacks: with today and tomorrow held, it
			// fetches day 2.
			intDay = objStation.arrSchedulePerDay.size();
		}

		@Override
		protected com.daldedor.radioapp.epg.Feed doInBackground(Void... params) {
			// Runs on a worker thread; update does the fetch.
			com.daldedor.radioapp.epg.Feed objFeed = new com.daldedor.radioapp.epg.Feed(objStation.strEPGURL, getScheduleDate(intDay));
			objFeed.update();
			return objFeed;
		}

		@Override
		protected void onPostExecute(com.daldedor.radioapp.epg.Feed objFeed) {
			// The day is added only if the list has not grown or shrunk meanwhile, so days stay in
			// order with index 0 as today.
			if (objStation.arrSchedulePerDay.size() == intDay) {
				objStation.arrSchedulePerDay.add(objFeed);
			}
			UKRDRadioAppHome objHome = objParent.get();
			if (objHome != null) {
				// The flag is cleared even when the result is dropped, so a later call can load
				// again; now-playing is redrawn because the current programme may now be known.
				objHome.blnScheduleLoading = false;
				objHome.showNowPlaying();
				if (objHome.intCurrentView == VIEW_SCHEDULE) {
					objHome.showScheduleDay();
				}
			}
		}
	}

	private void showFeatures() {
		// Features use the grid instead of the list, undoing what showView set.
		findViewById(R.id.homeList).setVisibility(View.GONE);
		GridView objGrid = (GridView) findViewById(R.id.homeGrid);
		objGrid.setVisibility(View.VISIBLE);
		objGrid.setAdapter(new FeaturesAdapter(this, objCurrentStation));
		objGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> objParent, View objView, int intPosition, long lngId) {
				// The grid position is taken as an index into arrFeatures.
				openFeature(objCurrentStation.arrFeatures.get(intPosition));
			}
		});
	}

	/**
	 * Opens what the feature's type says: an RSS feed in the list, the Info screen, or its URL in the web view (with the location when the feature asks for it).
	 */
	private void openFeature(Feature objFeature) {
		// Type matches ignore case; a feature of no known type and with no URL does nothing.
		if (Feature.TYPE_RSS_FEED.equalsIgnoreCase(objFeature.strType)) {
			findViewById(R.id.homeGrid).setVisibility(View.GONE);
			findViewById(R.id.homeList).setVisibility(View.VISIBLE);
			showFeed(new Feed(objFeature.strRSS));
		} else if ("Info".equalsIgnoreCase(objFeature.strType)) {
			startActivity(new Intent(this, Info.class).putExtra("currentStation", objCurrentStation));
		} else if (objFeature.strURL != null && !objFeature.strURL.isEmpty()) {
			Uri objURL = Uri.parse(objFeature.strURL);
			// The location is added only when the feature asks for it and a location came with the
			// intent; appendQueryParameter encodes the values.
			if (objFeature.blnAddLocationToUrl && objLocation != null) {
				objURL = objURL.buildUpon().appendQueryParameter("latitude", String.valueOf(objLocation.getLatitude()))
						.appendQueryParameter("longitude", String.valueOf(objLocation.getLongitude())).build();
			}
			// Back from the page returns to the features grid.
			openWebPage(objURL.toString(), VIEW_FEATURES);
		}
	}

	private void showListenAgain() {
		if (objCurrentStation.blnListenAgainUseRss) {
			// Reused while the URL is unchanged; the group-shows post-processing is set only on a
			// new feed.
			if (objListenAgainFeed == null || !objListenAgainFeed.strURL.equals(objCurrentStation.strListenAgainRssUrl)) {
				objListenAgainFeed = new Feed(objCurrentStation.strListenAgainRssUrl);
				objListenAgainFeed.intPostProcessAction = Feed.POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS;
			}
			showFeed(objListenAgainFeed);
		} else {
			openWebPage(objCurrentStation.strListenAgainUrl, VIEW_DEFAULT);
		}
	}

	/**
	 * Lists the feed in the current view, fetching it first when its copy is old or empty.
	 */
	private void showFeed(Feed objFeed) {
		// A stale or empty copy is fetched under the updating dialog; the view number is captured
		// now, so a result that arrives after the user moved on is not listed.
		if (objFeed.requiresUpdate() || objFeed.arrItems.isEmpty()) {
			waitOn(new UpdateFeedAsync(this, objFeed, intCurrentView, null).execute());
		} else {
			((ListView) findViewById(R.id.homeList)).setAdapter(new Adapter(this, objFeed));
		}
	}

	/**
	 * Lists a fetched feed if its view is still shown, or plays the on-demand item asked for.
	 */
	private void onFeedUpdated(Feed objFeed, int intView, String strOnDemandId) {
		// A requested on-demand item plays the first item whose GUID's last path segment matches;
		// if none matches, a toast says so and the list is left alone.
		if (strOnDemandId != null) {
			for (Item objItem : objFeed.arrItems) {
				if (strOnDemandId.equals(getOnDemandIdFromUrl(objItem.strGUID))) {
					playListenAgainItem(objItem);
					return;
				}
			}
			displayTopToast(getString(R.string.listen_again_item_not_found));
		} else if (intView == intCurrentView) {
			if (objFeed.arrItems.isEmpty()) {
				displayTopToast(getString(R.string.rss_feed_unavailable));
			}
			((ListView) findViewById(R.id.homeList)).setAdapter(new Adapter(this, objFeed));
		}
	}

	/**
	 * A grouped listen-again show lists its episodes, an item with audio plays, anything else opens its link.
	 */
	private void openRssItem(Item objItem) {
		// A grouped show with a source URL lists its episodes from a new feed; otherwise audio
		// plays, or else a link opens with back returning to this view.
		if (objItem.blnGroupedListenAgainRssFeed && objItem.strSourceUrl != null) {
			((ListView) findViewById(R.id.homeList)).setAdapter(null);
			showFeed(new Feed(objItem.strSourceUrl));
		} else if (objItem.strAudioType != null) {
			playListenAgainItem(objItem);
		} else if (objItem.strLink != null) {
			openWebPage(objItem.strLink, intCurrentView);
		}
	}

	/**
	 * Plays a listen-again item through the player, or in another app when the user chose that in the settings.
	 */
	private void playListenAgainItem(Item objItem) {
		// With the listen-again external-app setting on, the item's link and audio type go to
		// another app and nothing here changes.
		if (getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE).getBoolean("com.daldedor.radioapp.listenagain.useexternalapp", false)) {
			Intent objIntent = new Intent(Intent.ACTION_VIEW);
			objIntent.setDataAndType(Uri.parse(objItem.strLink), objItem.strAudioType);
			try {
				startActivity(objIntent);
			} catch (ActivityNotFoundException e) {
				displayTopToast(getString(R.string.listen_again_no_external_app));
			}
			return;
		}
		// Item and duration are kept so the item can be sent again when the player asks for the
		// station or the home registers again.
		objListenAgainItem = objItem;
		intListenAgainDuration = objItem.intDuration;
		setStatus(R.string.player_connecting);
		sendListenAgainItem();
		showListenAgainPlayer();
	}

	/**
	 * Also sent from handlePlayerMessage after registration and after each station request.
	 */
	private void sendListenAgainItem() {
		Message objMessage = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_PLAY_RSS_ITEM);
		objMessage.getData().putParcelable("currentStation", objCurrentStation);
		objMessage.getData().putParcelable("rssAudioItem", objListenAgainItem);
		sendToPlayer(objMessage);
	}

	/**
	 * Shows the listen-again item's title, position and seek bar, and the button that closes it.
	 */
	private void showListenAgainPlayer() {
		findViewById(R.id.homeListenAgainPlayer).setVisibility(View.VISIBLE);
		if (objListenAgainItem != null) {
			((TextView) findViewById(R.id.homeListenAgainTitle)).setText(objListenAgainItem.strTitle);
		}
		SeekBar objSeekBar = (SeekBar) findViewById(R.id.homeListenAgainSeekBar);
		// Seeking stays off until a positive duration is known, from the item or from
		// MEDIA_INFO_DURATION.
		objSeekBar.setEnabled(intListenAgainDuration > 0);
		if (intListenAgainDuration > 0) {
			objSeekBar.setMax((int) intListenAgainDuration);
		}
		objSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar objSeekBar, int intProgress, boolean blnFromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar objSeekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar objSeekBar) {
				// The position goes to the player only when the drag ends, so each drag sends one
				// seek, as arg1 in the bar's units.
				sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_SEEK, objSeekBar.getProgress(), 0));
			}
		});
		findViewById(R.id.homeListenAgainClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				closeListenAgainPlayer(true);
			}
		});
	}

	private void showListenAgainPosition(int intPosition) {
		// Positions are seconds, as formatElapsedTime expects: 3725 shows as 1:02:05, or as
		// 1:02:05 / 1:30:00 when a duration of 5400 is known.
		String strPosition = DateUtils.formatElapsedTime(intPosition);
		if (intListenAgainDuration > 0) {
			strPosition += " / " + DateUtils.formatElapsedTime(intListenAgainDuration);
		}
		((TextView) findViewById(R.id.homeListenAgainPosition)).setText(strPosition);
		((SeekBar) findViewById(R.id.homeListenAgainSeekBar)).setProgress(intPosition);
	}

	/**
	 * Hides the listen-again player and goes back to the live station; the player is reset first
	 * unless it has already gone back by itself.
	 */
	private void closeListenAgainPlayer(boolean blnResetPlayer) {
		// Clearing the item stops handlePlayerMessage from sending it again.
		objListenAgainItem = null;
		findViewById(R.id.homeListenAgainPlayer).setVisibility(View.GONE);
		if (blnResetPlayer) {
			// Live radio resumes only if something was playing when the item was closed.
			blnWantToPlay = blnPlaying;
			sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_RESET));
		}
		// The live station is sent in both cases so the player returns to it.
		sendCurrentStationAndTransmitter();
	}

	/**
	 * Shows a page in the home's web view; closing it shows the given view.
	 */
	private void openWebPage(String strUrl, int intViewToShowOnClose) {
		// Both fields are set before showView, which calls showWebPage to load the URL.
		strWebPageUrl = strUrl;
		intViewToEmulate = intViewToShowOnClose;
		showView(VIEW_WEB_PAGE);
	}

	private void showWebPage() {
		findViewById(R.id.homeList).setVisibility(View.GONE);
		WebView objWebView = (WebView) findViewById(R.id.homeWebView);
		objWebView.setVisibility(View.VISIBLE);
		// A plain WebViewClient keeps link clicks inside this web view.
		objWebView.setWebViewClient(new WebViewClient());
		objWebView.loadUrl(strWebPageUrl);
	}

	@Override
	public void onBackPressed() {
		// Back from a page returns to the view it was opened from; otherwise the activity handles
		// back as usual.
		if (intCurrentView == VIEW_WEB_PAGE) {
			showView(intViewToEmulate);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Fetches a feed off the main thread and hands it back to the home.
	 */
	private static class UpdateFeedAsync extends AsyncTask<Void, Void, Void> {
		/**
		 * Held weakly so a finished home can be freed while the fetch runs.
		 */
		private final WeakReference<UKRDRadioAppHome> objParent;
		private final Feed objFeed;
		private final int intView;
		private final String strOnDemandId;

		UpdateFeedAsync(UKRDRadioAppHome objHome, Feed objFeedIn, int intViewIn, String strOnDemandIdIn) {
			objParent = new WeakReference<>(objHome);
			objFeed = objFeedIn;
			intView = intViewIn;
			strOnDemandId = strOnDemandIdIn;
		}

		@Override
		protected Void doInBackground(Void... params) {
			objFeed.update();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			UKRDRadioAppHome objHome = objParent.get();
			// Results are dropped once the home is gone or finishing; a cancelled task skips
			// onPostExecute altogether.
			if (objHome != null && !objHome.isFinishing()) {
				objHome.stopWaiting();
				objHome.onFeedUpdated(objFeed, intView, strOnDemandId);
			}
		}
	}

	private void showStations() {
		// The station list has one row per transmitter, so the selected row is the transmitters of
		// earlier stations plus the current index: stations with 2 and 3 transmitters, on the
		// second's transmitter 1, give 2 + 1 = 3.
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
		// State, database and preferences are written first, so the next start opens on this
		// choice; the old now-playing item is dropped before populateView so it is not shown under
		// the new station.
		objCurrentStation = objStation;
		intCurrentTransmitter = intTransmitter;
		objDB.setStationTransmitter(objStation.strID, intTransmitter);
		getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE).edit().putString("com.daldedor.radioapp.current_station", objStation.strID).apply();
		objNowPlayingItem = null;
		populateView();
		// Picking a station means wanting it to play.
		blnWantToPlay = true;
		sendCurrentStationAndTransmitter();
	}

	private void askForTransmitterIfRequired() {
		// Only stations that ask for a choice get a dialog; the location dialog may be given a
		// null location.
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
		// arg1 carries the transmitter index and arg2 the wish to play as 1 or 0; the status reads
		// connecting only when play is wanted.
		Message objMessage = Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_CURRENT_STATION_AND_TRANSMITTER, intCurrentTransmitter, blnWantToPlay ? 1 : 0);
		objMessage.getData().putParcelable("currentStation", objCurrentStation);
		if (blnWantToPlay) {
			setStatus(R.string.player_connecting);
		}
		sendToPlayer(objMessage);
	}

	private void sendToPlayer(Message objMessage) {
		if (objPlayerMessenger == null) {
			return;
		}
		// A dead service process raises RemoteException, which is logged; the message is lost.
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
				// Answering the player's request ends the just-registered window.
				blnJustRegistered = false;
				sendCurrentStationAndTransmitter();
				// A player with no station yet drops a listen-again item for the station it asks for, so send the item again
				if (objListenAgainItem != null) {
					sendListenAgainItem();
				}
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_CLIENT_REGISTERED:
				// Next comes the player's request for the station when it isn't set up, else its status
				blnJustRegistered = true;
				// The now-playing request makes the player report its status.
				sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_REQUEST_NOW_PLAYING));
				if (objListenAgainItem != null) {
					sendListenAgainItem();
				}
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_MEDIA_INFO_DURATION:
				// A non-positive duration keeps the one already known.
				if (objMessage.arg1 > 0) {
					intListenAgainDuration = objMessage.arg1;
				}
				showListenAgainPlayer();
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_MEDIA_POSITION:
				// The bar is shown again if hidden, for instance when this home registered with a
				// player that was already playing an item.
				if (findViewById(R.id.homeListenAgainPlayer).getVisibility() != View.VISIBLE) {
					showListenAgainPlayer();
				}
				showListenAgainPosition(objMessage.arg1);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER:
				closeListenAgainPlayer(true);
				break;
			// The player closed the item while no home was registered, so the home does not reset
			// it again.
			case UKRDRadioPlayerService.MESSAGE_OUT_CLOSED_LISTEN_AGAIN_PLAYER_WHILST_CLIENT_UNREGISTERED:
				closeListenAgainPlayer(false);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_PLAYING:
				blnJustRegistered = false;
				setPlaying(true);
				// arg2 of 1 means the high-quality stream.
				setStatus(objMessage.arg2 == 1 ? R.string.stream_using_high_quality : R.string.stream_using_low_quality);
				break;
			// The cases fall through: WAS_TOLD_TO_STOP drops the wish to play and goes on to
			// PLAYER_READY, which stops there while playing or while play is wanted and otherwise
			// goes on as STOPPED.
			case UKRDRadioPlayerService.MESSAGE_OUT_WAS_TOLD_TO_STOP:
				blnWantToPlay = false;
			case UKRDRadioPlayerService.MESSAGE_OUT_PLAYER_READY:
				if (blnPlaying || blnWantToPlay) {
					break;
				}
			case UKRDRadioPlayerService.MESSAGE_OUT_STOPPED:
				// A player that was set up and stopped before this home registered is asked to play
				if (blnJustRegistered && blnWantToPlay) {
					blnJustRegistered = false;
					sendCurrentStationAndTransmitter();
					break;
				}
				// Otherwise the stop is shown: the button reads play and the status reads stopped.
				blnJustRegistered = false;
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
				// A data flag of 1 means the player will start by itself when a connection
				// returns.
				setStatus(objMessage.getData().getInt(UKRDRadioPlayerService.BUNDLE_NO_CONNECTION_WILL_AUTOMATICALLY_PLAY_ON_CONNECTION) == 1 ? R.string.stream_err_no_connection_short_will_auto_start_on_connect : R.string.stream_err_no_connection_short);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_UNABLE_TO_PLAY:
				setPlaying(false);
				// Errors also open a warning dialog headed with the station name.
				showError(R.string.home_unable_to_play);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_ERROR_NO_AUDIO_STREAM_URLS:
				setPlaying(false);
				showError(R.string.home_no_stream_urls);
				break;
			case UKRDRadioPlayerService.MESSAGE_OUT_EXIT:
				// The player asked the home to close.
				finish();
				break;
			case UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED:
				// The item's class loader is set before getParcelable so it can be unmarshalled.
				objMessage.getData().setClassLoader(NowPlayingItem.class.getClassLoader());
				objNowPlayingItem = objMessage.getData().getParcelable("currentNowPlayingItem");
				showNowPlaying();
				break;
			case UKRDRadioNowPlayingService.MESSAGE_OUT_SUBSCRIPTION_UPDATE:
				// A resource flag decides whether socket server updates feed the carousel; adverts
				// are created if the intent brought none, and showCarousel restarts at the first
				// slide.
				if (getResources().getBoolean(R.bool.populateCarouselFromSocketServerUpdatesRatherThanXml)) {
					try {
						if (objAdverts == null) {
							objAdverts = new Adverts();
						}
						objAdverts.parseMobileAdminCarouselAppUpdateJson(new JSONObject(objMessage.getData().getString("socketServerSubscriptionUpdate")));
						showCarousel();
					} catch (JSONException e) {
						Log.e(TAG_NAME, "Socket server update is not JSON");
					}
				}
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
		// A real track shows title and artist, then release and show when they are not empty;
		// otherwise the current programme and a waiting line.
		boolean blnShowPlayOptions = showPlayOptions(objNowPlayingItem);
		if (blnShowPlayOptions) {
			String strText = objNowPlayingItem.objTrack.strTitle + "\n" + objNowPlayingItem.objTrack.objArtist.strName;
			if (!objNowPlayingItem.objTrack.objRelease.strTitle.isEmpty()) {
				strText += "\n" + objNowPlayingItem.objTrack.objRelease.strTitle;
			}
			if (!objNowPlayingItem.objShow.strTitle.isEmpty()) {
				strText += "\n" + objNowPlayingItem.objShow.strTitle;
			}
			objNowPlaying.setText(strText);
		} else {
			Programme objProgramme = objCurrentStation.getCurrentProgramme();
			if (objProgramme != null) {
				objNowPlaying.setText(objProgramme.strName + "\n" + getString(R.string.player_waiting_for_next_track));
			} else {
				objNowPlaying.setText(R.string.player_waiting_for_next_track);
			}
			// With no schedule yet, a load is started; when it ends, LoadSchedule redraws this
			// text so the current programme can appear.
			if (objCurrentStation.arrSchedulePerDay.isEmpty()) {
				loadSchedule();
			}
		}
		findViewById(R.id.homeNowPlayingOptions).setVisibility(blnShowPlayOptions ? View.VISIBLE : View.GONE);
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
		// A path ending in /listen/abc gives abc; a URL with no path gives null.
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
			// The station's tracking id picks the tracker; any exception, including one from a
			// missing station, is only logged so analytics does not break the caller.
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

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on each resume, so subscribing happens once the source reports ready.
		subscribeToNotificationsIfReady();
		// A transmitter chosen in Settings: show it, and play it if the radio was playing
		int intChosenTransmitter = objCurrentStation == null ? intCurrentTransmitter : objDB.getStationTransmitter(objCurrentStation);
		// Example: Settings saved transmitter 2 while 0 is current, so the home switches to 2 and
		// sends the station again, playing only if it was playing.
		if (intChosenTransmitter != intCurrentTransmitter) {
			intCurrentTransmitter = intChosenTransmitter;
			blnWantToPlay = blnPlaying;
			populateView();
			sendCurrentStationAndTransmitter();
		}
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

	/**
	 * Shows the updating dialog while the home waits on a task that fetches something.
	 */
	void waitOn(AsyncTask<?, ?, ?> objTask) {
		// The task is kept so cancelling the dialog can stop it.
		objWaitingOn = objTask;
		new UpdatingDialog().show(getSupportFragmentManager(), "updatingDialog");
	}

	/**
	 * Closes the updating dialog once the task it showed for has finished.
	 */
	void stopWaiting() {
		objWaitingOn = null;
		// The dialog is found by tag, and dismissing with state loss allowed lets this run even
		// after the activity's state was saved.
		DialogFragment objDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("updatingDialog");
		if (objDialog != null) {
			objDialog.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onUpdatingDialogCancelled() {
		if (objWaitingOn != null) {
			// cancel(true) interrupts the fetch, and onPostExecute then does not run, so nothing
			// is listed.
			objWaitingOn.cancel(true);
			objWaitingOn = null;
		}
	}

	@Override
	public void onLoginDialogSave(boolean blnYes) {
		if (blnYes) {
			// The station id is URL-encoded into the query of the CMS users URL.
			new SignIn(this).execute(getString(R.string.radiocms_users_user_url) + "?station=" + Uri.encode(objCurrentStation.strID));
		}
	}

	/**
	 * Asks for sign-in once when the station wants it, and on every start when it is annoying.
	 */
	private void askForLoginIfRequired() {
		SharedPreferences objPreferences = getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE);
		// Skipped when there is no station, when the station doesn't ask, when someone is signed
		// in, or when the prompt was shown before and the station is not annoying.
		if (objCurrentStation == null || !objCurrentStation.blnAskForLogin || isUserLoggedIn()
				|| (objPreferences.getBoolean(PREFERENCE_LOGIN_PROMPT_SHOWN, false) && !objCurrentStation.blnAskForLoginAnnoying)) {
			return;
		}
		// Marked before the dialog shows, so dismissing it still counts as shown.
		objPreferences.edit().putBoolean(PREFERENCE_LOGIN_PROMPT_SHOWN, true).apply();
		LoginDialog.newInstance(objCurrentStation, getPackageName()).show(getSupportFragmentManager(), "loginDialog");
	}

	/**
	 * UsersUser loads its fields only while its logged-in flag is set.
	 */
	private boolean isUserLoggedIn() {
		return new UsersUser(this).strName != null;
	}

	private void onSignedIn(boolean blnSignedIn) {
		// Success needs both the task's result and a user now held; the player is then told the
		// signed-in user changed.
		if (blnSignedIn && isUserLoggedIn()) {
			sendToPlayer(Message.obtain(null, UKRDRadioPlayerService.MESSAGE_IN_LOGGED_IN_USER_CHANGED));
			displayTopToast(getString(R.string.login_signed_in));
		} else {
			displayTopToast(getString(R.string.login_failed));
		}
	}

	/**
	 * Fetches the signed-in user from the radio CMS; UsersUser keeps it in the preferences.
	 */
	private static class SignIn extends AsyncTask<String, Void, Boolean> {
		private final WeakReference<UKRDRadioAppHome> objParent;

		SignIn(UKRDRadioAppHome objHome) {
			objParent = new WeakReference<>(objHome);
		}

		@Override
		protected Boolean doInBackground(String... arrUrls) {
			UKRDRadioAppHome objHome = objParent.get();
			InputStream objInputStream = HttpFunctions.getInputStreamForUrl(arrUrls[0]);
			// No home or no response gives false.
			if (objHome == null || objInputStream == null) {
				return false;
			}
			try {
				// The \A delimiter reads the whole body as one token; an empty body or malformed
				// JSON throws and counts as failure.
				new UsersUser(objHome, new JSONObject(new Scanner(objInputStream, "UTF-8").useDelimiter("\\A").next()));
				objInputStream.close();
				return true;
			} catch (Exception e) {
				Log.e(TAG_NAME, "Exception reading the signed-in user");
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean blnSignedIn) {
			UKRDRadioAppHome objHome = objParent.get();
			if (objHome != null) {
				objHome.onSignedIn(blnSignedIn);
			}
		}
	}

	@Override
	public void onSMSDialogSend(String strSMS, String strSMSPrefix, String strMessage) {
		// smsto: opens a messaging app addressed to the station's number.
		Intent objIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + strSMS));
		// The dialog leaves room for the prefix and one space
		objIntent.putExtra("sms_body", strSMSPrefix != null ? strSMSPrefix + " " + strMessage : strMessage);
		startOtherApp(objIntent);
		// The SMS dialog is closed once the message is handed over.
		SMSDialog objDialog = (SMSDialog) getSupportFragmentManager().findFragmentByTag("smsDialog");
		if (objDialog != null) {
			objDialog.dismiss();
		}
	}

	/**
	 * The carousel button opens the link of the slide it shows; the SMS button offers the text to the studio.
	 */
	private void setupCarouselAndSMS() {
		findViewById(R.id.homeCarousel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				// Slides without a link do nothing when tapped.
				if (objCarouselAdvert != null && objCarouselAdvert.strLinkURL != null && !objCarouselAdvert.strLinkURL.isEmpty()) {
					startOtherApp(new Intent(Intent.ACTION_VIEW, Uri.parse(objCarouselAdvert.strLinkURL)));
				}
			}
		});
		findViewById(R.id.homeSMSButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				SMSDialog.newInstance(getString(R.string.sms_dialog_title), objCurrentStation.strSMS, objCurrentStation.strSMSPrefix).show(getSupportFragmentManager(), "smsDialog");
			}
		});
	}

	/**
	 * Shows the carousel's slides in turn, or hides the carousel when there are none.
	 */
	private void showCarousel() {
		// Pending posts are cancelled first so only one chain of slides runs, and counting
		// restarts at the first slide.
		objCarouselHandler.removeCallbacks(objCarouselRunnable);
		intCarouselPosition = 0;
		objCarouselAdvert = null;
		findViewById(R.id.homeCarousel).setVisibility(View.GONE);
		objCarouselRunnable.run();
	}

	private final Runnable objCarouselRunnable = new Runnable() {
		@Override
		public void run() {
			// With no adverts or no slides, the runnable ends without posting itself again.
			if (objAdverts == null || objAdverts.arrCarouselAdverts.isEmpty()) {
				return;
			}
			// The count wraps by modulo: with 3 slides, counts 0, 1, 2 and 3 show slides 0, 1, 2
			// and 0.
			objCarouselAdvert = objAdverts.arrCarouselAdverts.get(intCarouselPosition % objAdverts.arrCarouselAdverts.size());
			objCarouselAdvert.displayOnImageButton((ImageButton) findViewById(R.id.homeCarousel));
			intCarouselPosition++;
			// A single slide is shown once and not reposted.
			if (objAdverts.arrCarouselAdverts.size() > 1) {
				objCarouselHandler.postDelayed(this, CAROUSEL_SLIDE_MS);
			}
		}
	};

	@Override
	public void onShareDialogShareEmail(Station objStation, NowPlayingItem objNowPlayingItemIn) {
		// mailto: with no address lets the user pick the recipient; subject and body come from
		// templates.
		Intent objIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		objIntent.putExtra(Intent.EXTRA_SUBJECT, getShareText(R.string.share_email_subject, objStation, objNowPlayingItemIn));
		objIntent.putExtra(Intent.EXTRA_TEXT, getShareText(R.string.share_email_body, objStation, objNowPlayingItemIn));
		startOtherApp(objIntent);
	}

	@Override
	public void onShareDialogShareTweet(Station objStation, NowPlayingItem objNowPlayingItemIn) {
		// The tweet text is URL-encoded into the intent's URL.
		startOtherApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(getShareText(R.string.share_tweet, objStation, objNowPlayingItemIn)))));
	}

	@Override
	public void onShareDialogShareFacebook(Station objStation, NowPlayingItem objNowPlayingItemIn) {
		// The shared link prefers the station's listen-online page, else its site; each query
		// value is encoded.
		String strLink = objStation.strListenOnlineUrl != null ? objStation.strListenOnlineUrl : objStation.strURL;
		startOtherApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/share?app_id=" + Uri.encode(objStation.strFacebookAppID) + "&display=page&href=" + Uri.encode(strLink)
				+ "&quote=" + Uri.encode(getShareText(R.string.share_facebook, objStation, objNowPlayingItemIn)))));
	}

	@Override
	public void onShareDialogRemoveFromFavourites(int intPositionOfItemInFavouritesList) {
		arrFavourites = loadFavourites();
		// The position came from an earlier list, and the bounds check keeps a stale position from
		// throwing.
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
		// The buy link searches for the track's title and artist under the station's affiliate id.
		startOtherApp(new Intent(Intent.ACTION_VIEW, Uri.parse(Amazon.generateMP3TrackSearchAffiliateLinkURL(objStation.strAmazonAffiliateID, objNowPlayingItemIn.objTrack.strTitle, objNowPlayingItemIn.objTrack.objArtist.strName))));
	}

	/**
	 * A share template with the track's and the station's placeholders filled in.
	 */
	private String getShareText(int intTemplate, Station objStation, NowPlayingItem objNowPlayingItemIn) {
		// Track placeholders are filled first, then the station's in the result.
		return objStation.replaceTemplatePlaceholders(objNowPlayingItemIn.replaceTemplatePlaceholders(getText(intTemplate))).toString();
	}

	/**
	 * Hands the intent to another app, if there is one for it.
	 */
	private void startOtherApp(Intent objIntent) {
		try {
			startActivity(objIntent);
		} catch (ActivityNotFoundException e) {
			// When no app handles the intent it is only logged; the user sees nothing.
			Log.e(TAG_NAME, "No app for: " + objIntent.getData());
		}
	}
}
