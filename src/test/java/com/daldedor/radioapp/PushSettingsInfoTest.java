/*
 * Robolectric tests that start the app's home, Settings, Info and messaging services as the system
 * would, then check the results in shared preferences, notifications, views and the topic
 * operations FirebaseMessaging has queued. Each test calls start() first, which gives Firebase a
 * fresh topic store and then starts Host; tearDown stops Host after every test. Web content comes
 * from temporary directories that webRoot builds and Host.serve publishes. prefs() reads the app's
 * settings, and topicQueue() and topics() read what was asked of Firebase, so assertions can
 * follow a change from a switch to the topic it affects.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.daldedor.radioapp.firebase.InstanceIDService;
import com.daldedor.radioapp.firebase.MessagingService;
import com.daldedor.radioapp.notifications.Source;
import com.daldedor.radioapp.radiocms.UsersUser;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Push notifications (topics, messages), Settings and Info, each started as a user or the system
 * starts it. FirebaseMessaging is the real one: the topics it was asked for are read from the
 * operation queue it keeps in its own preferences, as Firebase's servers can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsInfoTest {
	/**
	 * One category with one "traffic" module, a shared topic and two notifications with ids 1 and
	 * 2. The assertions expect each topic with the station prefix "2br" in front, so
	 * ".radio-cms.traffic.roads" is looked for as "2br.radio-cms.traffic.roads". Each notification
	 * is switched by the preference "com.daldedor.radioapp.notifications.traffic." followed by its
	 * id.
	 */
	private static final String TRAFFIC_XML = "<categories><category name=\"Travel\"><module name=\"traffic\">"
			+ "<shared_topics><topic>.radio-cms.traffic.all</topic></shared_topics><notifications>"
			+ "<notification id=\"1\"><name>Roads</name><topic>.radio-cms.traffic.roads</topic></notification>"
			+ "<notification id=\"2\"><name>Trains</name><topic>.radio-cms.traffic.trains</topic></notification>"
			+ "</notifications></module></category></categories>";
	/**
	 * Host and path, relative to the served web root, where the app looks for this station's
	 * notifications file.
	 */
	private static final String NOTIFICATIONS_PATH = "www.radio-resources.example/resources/notifications.id.2br.xml";

	@After
	public void tearDown() {
		// Stops what Host.start set up, so the next test's start() begins with nothing left
		// running.
		Host.stop();
	}

	@Test
	public void homeSubscribesToTheTopicsThatAreOnAndSubscribesAgainAfterBootAndUpdate() throws Exception {
		start();
		Host.serve(webRoot(NOTIFICATIONS_PATH, TRAFFIC_XML));
		// Notification 2 (Trains) is off before the home first runs. Expected result: roads
		// subscribed, trains unsubscribed, and the shared topic subscribed because one
		// notification is still on.
		prefs().edit().putBoolean("com.daldedor.radioapp.notifications.traffic.2", false).apply();
		// setup() runs create, start and resume, which fetches the notifications file and
		// subscribes.
		Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent(Host.app(), UKRDRadioAppHome.class)).setup();
		assertTopics(true, false, true);
		// The downloaded file is kept in the app's files directory as notifications.xml.
		assertTrue(new File(Host.app().getFilesDir(), "notifications.xml").exists());

		prefs().edit().putBoolean("com.daldedor.radioapp.notifications.traffic.1", false).apply();
		Host.app().sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		// With both notifications off, a boot unsubscribes the shared topic as well.
		assertTopics(false, false, false);
		prefs().edit().putBoolean("com.daldedor.radioapp.notifications.traffic.2", true).apply();
		Host.app().sendBroadcast(new Intent("android.intent.action.MY_PACKAGE_REPLACED"));
		// Turning only Trains back on brings the shared topic back with it.
		assertTopics(false, true, true);
	}

	@Test
	public void anEmptyTopicReadsAsEmptyNotAsTheTextBeforeIt() throws Exception {
		start();
		// Adds an empty topic element to the shared topics and blanks the Trains topic, so an
		// empty element follows text in other elements.
		Host.serve(webRoot(NOTIFICATIONS_PATH, TRAFFIC_XML.replace("</topic></shared_topics>", "</topic><topic/></shared_topics>")
				.replace("<topic>.radio-cms.traffic.trains</topic>", "<topic/>")));
		Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent(Host.app(), UKRDRadioAppHome.class)).setup();
		assertTrue(Host.runUntil(() -> topics().containsKey("2br.radio-cms.traffic.roads"), 10000));
		// A key made of the prefix and the preceding name's text would show the parser carried the
		// text over.
		assertFalse(topics().toString(), topics().containsKey("2brTrains"));
		// The shared topic is asked for once a subscription, as often as the notification's
		String strQueue = topicQueue();
		// With a limit of -1, split keeps trailing empty parts, so the count is one more than the
		// number of matches. For example, "S!x,S!x" split on "S!x" gives 3. Equal counts mean the
		// shared topic was queued exactly as often as roads.
		assertEquals(strQueue, strQueue.split("S!2br.radio-cms.traffic.roads", -1).length, strQueue.split("S!2br.radio-cms.traffic.all", -1).length);
	}

	@Test
	public void settingsSaveWhereTheAppReadsThem() throws Exception {
		start();
		// Stores a logged-in user before the home starts, so Settings offers Log out.
		new UsersUser(Host.app(), new JSONObject("{pk_id:7,name:'ann',first_name:'Ann',last_name:'Lee',email:'ann@mail.example',gender:'f',latitude:1,longitude:2,dob:3}"));
		ActivityController<UKRDRadioAppHome> objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent(Host.app(), UKRDRadioAppHome.class)).setup();
		// Breaking news is subscribed by default. That state has to be reached first, or the later
		// unsubscribe would prove nothing.
		assertTrue(Host.runUntil(() -> Boolean.TRUE.equals(topics().get("2br.radio-cms.news.breaking")), 10000));
		// Menu item 1 is the one that starts Settings.
		Settings objSettings = open(objHome, 1, Settings.class);
		View objDecor = objSettings.getWindow().getDecorView();
		Spinner objTransmitters = (Spinner) objSettings.findViewById(R.id.ddlSettingsTransmitter);
		// Settings attaches the listener only once the transmitters have loaded. A selection made
		// before that would not be saved.
		assertTrue(Host.runUntil(() -> objTransmitters.getOnItemSelectedListener() != null, 5000));
		String strTexts = Host.visibleTexts(objDecor);
		// Expects the transmitter names and the notification switches grouped under their
		// categories, in this order.
		assertTrue(strTexts, strTexts.contains("East\n") && strTexts.contains("Notifications\n\u2022News:\nBreaking news\nLocal news\nSport\n\u2022Station:\nCompetitions\nLog out"));

		// Transmitter 1 is the one the next home shows as "2BR (West)".
		objTransmitters.setSelection(1);
		((Spinner) objSettings.findViewById(R.id.ddlSettingsSnoozeDuration)).setSelection(15);
		// One click on each switch flips its default. The expected result: high bit rate on,
		// autoplay off, stop on unplug off, external player on.
		for (int intSwitch : new int[] {R.id.chkSettingsAlwaysUseHighBitRate, R.id.chkSettingsAutplay, R.id.chkSettingsStopWhenHeadphonesUnplugged, R.id.chkSettingsPlayListenAgainItemsExternally}) {
			objSettings.findViewById(intSwitch).performClick();
		}
		// Unchecking Breaking news should lead to an unsubscribe once the home resumes.
		findByText(objDecor, "Breaking news").performClick();
		Button objLogout = (Button) objSettings.findViewById(R.id.cmdSettingsUserLogout);
		objLogout.performClick();
		// The snooze value is written after the selection event is handled, so this waits for it
		// before Settings is finished.
		Host.runUntil(() -> prefs().getInt("com.daldedor.radioapp.snooze_duration", 10) == 20, 2000);
		objSettings.finish();
		// The home resumes as it would when Settings closes. The topic change is asserted only
		// after this.
		objHome.resume();

		assertTrue(Host.runUntil(() -> Boolean.FALSE.equals(topics().get("2br.radio-cms.news.breaking")), 10000));
		assertTrue(prefs().getBoolean("alwaysUseHighQualityStreams", false));
		assertFalse(prefs().getBoolean("com.daldedor.radioapp.autoPlay", true));
		assertFalse(prefs().getBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true));
		assertTrue(prefs().getBoolean("com.daldedor.radioapp.listenagain.useexternalapp", false));
		assertEquals(20, prefs().getInt("com.daldedor.radioapp.snooze_duration", 10));
		assertFalse(objLogout.isEnabled());
		assertNull(new UsersUser(Host.app()).strEmail);
		// A new home reads the transmitter Settings saved.
		UKRDRadioAppHome objNextHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent(Host.app(), UKRDRadioAppHome.class)).setup().get();
		assertEquals("2BR - 2BR (West)", ((TextView) objNextHome.findViewById(R.id.homeStationName)).getText().toString());
	}

	@Test
	public void transmitterChosenInSettingsStaysChosenWhenTheScreenComesBack() throws Exception {
		start();
		Station objStation = Station.getStationForPackage(Host.app(), Station.loadStations(Host.app()));
		// Settings is started directly with the station and transmitter 0, as the home would pass
		// them.
		ActivityController<Settings> objController = Robolectric.buildActivity(Settings.class, new Intent(Host.app(), Settings.class).putExtra("currentStation", objStation).putExtra("transmitter", 0)).setup();
		Spinner objTransmitters = (Spinner) objController.get().findViewById(R.id.ddlSettingsTransmitter);
		assertTrue(Host.runUntil(() -> objTransmitters.getOnItemSelectedListener() != null, 5000));
		objTransmitters.setSelection(1);
		// A condition that is never true simply runs the loopers for 200 ms, so the selection's
		// posted save can happen.
		Host.runUntil(() -> false, 200);
		// Pausing and resuming must not reset the spinner to the transmitter 0 passed in the
		// intent.
		objController.pause().resume();
		Host.runUntil(() -> false, 200);
		assertEquals(1, objTransmitters.getSelectedItemPosition());
		// The choice is also saved in the database for this station.
		assertEquals(1, new DbAdapter(Host.app()).open().getStationTransmitter(objStation));
	}

	@Test
	public void pushMessageShowsANotificationThatOpensTheHomeOnItsViewAndPlays() throws Exception {
		Host objHost = start();
		// The empty file only creates the folders. A real 6×4 PNG is written over it next.
		File objRoot = webRoot("www.radioapp.example/images/win.png", "");
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", new File(objRoot, "www.radioapp.example/images/win.png"));
		// Copies the stream host from Host's default web root, so the message's "play" can start a
		// stream.
		Host.copy(new File(Host.WEB_ROOT, "stream.radioapp.example"), new File(objRoot, "stream.radioapp.example"));
		Host.serve(objRoot);

		MessagingService objService = Robolectric.setupService(MessagingService.class);
		// Topic sender plus data keys for title, text, link, image and autoplay.
		objService.onMessageReceived(message("/topics/2br.radio-cms.competitions.all", "title", "Win tickets", "description", "Call the studio now",
				"url", "http://www.radioapp.example/2br/win/", "imageUrl", "http://www.radioapp.example/images/win.png", "play", "true"));
		assertTrue(Host.runUntil(() -> messageNotification() != null, 10000));
		Notification objNotification = messageNotification();
		assertEquals("Win tickets", objNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Call the studio now", objNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The large icon is the downloaded image, 6 pixels wide.
		assertEquals(6, objNotification.getLargeIcon().getBitmap().getWidth());

		// The intent the notification would send starts the home.
		ActivityController<UKRDRadioAppHome> objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, shadowOf(objNotification.contentIntent).getSavedIntent()).setup();
		// Hands the services the home asked to start, including the player, to their services so
		// playback can begin.
		objHost.deliverStartedServices();
		WebView objWebView = (WebView) objHome.get().findViewById(R.id.homeWebView);
		assertTrue(Host.runUntil(() -> ((TextView) objHome.get().findViewById(R.id.homeStatus)).getText().toString().startsWith("Playing"), 5000));
		assertEquals(View.VISIBLE, objWebView.getVisibility());
		assertEquals("http://www.radioapp.example/2br/win/", shadowOf(objWebView).getLastLoadedUrl());

		// An empty url and a news topic should bring the home to its news view with the web view
		// hidden.
		objService.onMessageReceived(message("/topics/2br.radio-cms.news.all", "title", "Council news", "description", "The vote", "url", "",
				"breaking", "false", "commonCategoryNamePkids", "[1]"));
		// The already running home receives the second notification's intent through onNewIntent.
		objHome.newIntent(shadowOf(messageNotification().contentIntent).getSavedIntent());
		assertEquals(View.GONE, objWebView.getVisibility());
		assertEquals(UKRDRadioAppHome.VIEW_NEWS, currentView(objHome.get()));

		ShadowLog.clear();
		// A refreshed token is written to the log; only that log line is checked.
		Robolectric.setupService(InstanceIDService.class).onTokenRefresh();
		assertTrue(ShadowLog.getLogs().stream().anyMatch(objLog -> objLog.msg.startsWith("New Firebase token: ")));
	}

	@Test
	public void infoShowsTheStationIconAndTextTheSupplierYearsAndTheVersion() throws Exception {
		start();
		ActivityController<UKRDRadioAppHome> objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent(Host.app(), UKRDRadioAppHome.class)).setup();
		// Menu item 3 is the one that starts Info.
		Info objInfo = open(objHome, 3, Info.class);
		String strTexts = Host.visibleTexts(objInfo.getWindow().getDecorView());
		// The end year is taken from the clock, so the check holds in any year.
		assertTrue(strTexts, strTexts.contains("2BR plays the best music, with local news, travel and weather, around the clock.\n\n"
				+ "App by Example Radio \u00a9 2011 - " + Calendar.getInstance().get(Calendar.YEAR) + "\n\nVersion: 1.14.9\n"));
		// Checks the logo came from the station's icon resource.
		assertEquals(R.drawable.twobr_stationicon, shadowOf(((android.widget.ImageView) objInfo.findViewById(R.id.infoStationLogo)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void notificationsFileIsCachedOnlyWhenValidAndTheCacheThenTheBundledOneStandIn() throws Exception {
		start();
		// The station-specific file is served, but with a module that has no notifications.
		File objRoot = webRoot(NOTIFICATIONS_PATH, "<categories><category><module name=\"traffic\"/></category></categories>");
		// Line breaks are added so the cache must match the served bytes exactly, not a rewritten
		// form.
		String strTrafficLines = TRAFFIC_XML.replace("<notifications>", "\n<notifications>\n");
		// A generic notifications.xml on the same host, used when the station has none.
		Files.write(new File(objRoot, "www.radio-resources.example/resources/notifications.xml").toPath(), strTrafficLines.getBytes("UTF-8"));
		Host.serve(objRoot);
		File objCache = new File(Host.app().getFilesDir(), "notifications.xml");
		UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent(Host.app(), UKRDRadioAppHome.class)).setup().get();
		// The station's file is there but invalid: nothing is cached, the bundled file gives the topics
		Host.runUntil(() -> topics().size() == 3, 10000);
		// Three topics come from the file bundled with the app, which includes news.breaking.
		assertEquals(3, topics().size());
		assertTrue(topics().containsKey("2br.radio-cms.news.breaking"));
		assertFalse(objCache.exists());

		// No file for the station: the generic one is cached as served
		new File(objRoot, NOTIFICATIONS_PATH).delete();
		// Runs updateAndPopulate directly and waits until the source reports it is ready.
		update(objHome);
		assertEquals(strTrafficLines, new String(Files.readAllBytes(objCache.toPath()), "UTF-8"));

		// The station's own URL, then a broken download of it: the cache stays and stands in
		objHome.getStationForApp().strNotificationsUrl = "http://www.radioapp.example/2br/notifications.xml";
		File objStationFile = new File(objRoot, "www.radioapp.example/2br/notifications.xml");
		objStationFile.getParentFile().mkdirs();
		// "Motorways" marks this version, so a later read shows which file the cache holds.
		Files.write(objStationFile.toPath(), TRAFFIC_XML.replace("Roads", "Motorways").getBytes("UTF-8"));
		update(objHome);
		// XML that cannot be parsed. This download must not replace the cached copy.
		Files.write(objStationFile.toPath(), "<categories><category name=\"Travel\"></module></categories>".getBytes("UTF-8"));
		update(objHome);
		assertTrue(new String(Files.readAllBytes(objCache.toPath()), "UTF-8").contains("Motorways"));
		prefs().edit().putBoolean("com.daldedor.radioapp.notifications.traffic.1", false).apply();
		// Subscribing again reads the cached copy: roads (id 1) is off, while trains and the
		// shared topic are on.
		Source.subscribe(Host.app());
		assertTopics(false, true, true);
	}

	@Test
	public void messagesAreShownForTheSwitchesThatAreOnBreakingNewsByItsOwnSwitch() throws Exception {
		start();
		// Settings for the default station, with its notification switches shown.
		Settings objSettings = settingsFor(Station.getStationForPackage(Host.app(), Station.loadStations(Host.app())));
		View objDecor = objSettings.getWindow().getDecorView();
		// Turning off Local news hides news messages that are only in the categories it covers.
		findByText(objDecor, "Local news").performClick();
		MessagingService objService = Robolectric.setupService(MessagingService.class);

		// Only category 1 is listed, and it is switched off, so nothing is shown.
		assertFalse(shown(objService, "news", "false", "[1]"));
		// Category 2 is still on, so the same message with [1,2] is shown.
		assertTrue(shown(objService, "news", "false", "[1,2]"));
		// News messages carry the news tab icon; competitions, below, carry the default icon.
		assertEquals(R.drawable.ubc_tabbar_news, messageNotification().getSmallIcon().getResId());
		// A breaking message is shown even in a switched-off category, until Breaking news itself
		// is turned off.
		assertTrue(shown(objService, "news", "true", "[1]"));
		findByText(objDecor, "Breaking news").performClick();
		assertFalse(shown(objService, "news", "true", "[1]"));
		assertTrue(shown(objService, "competitions", "false", "[1]"));
		assertEquals(R.drawable.notification_icon, messageNotification().getSmallIcon().getResId());
		((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
		// A message with no sender and no data shows nothing.
		objService.onMessageReceived(new RemoteMessage(new Bundle()));
		assertNull(messageNotification());
	}

	@Test
	public void notificationSwitchesShowOnlyForSocketServerStationsAndSnoozeStepsByFive() throws Exception {
		start();
		// 25 minutes is stored before Settings opens, so the spinner must start on it.
		prefs().edit().putInt("com.daldedor.radioapp.snooze_duration", 25).apply();
		Station objStation = Station.getStationForPackage(Host.app(), Station.loadStations(Host.app()));
		Settings objSettings = settingsFor(objStation);
		assertEquals(View.VISIBLE, objSettings.findViewById(R.id.settingsNotifications).getVisibility());
		Spinner objSnooze = (Spinner) objSettings.findViewById(R.id.ddlSettingsSnoozeDuration);
		assertEquals("25 minutes", objSnooze.getSelectedItem().toString());
		// Position 14 is saved as 15 minutes.
		objSnooze.setSelection(14);
		Host.runUntil(() -> prefs().getInt("com.daldedor.radioapp.snooze_duration", 10) == 15, 2000);
		assertEquals(15, prefs().getInt("com.daldedor.radioapp.snooze_duration", 10));

		// The same station with now-playing type "manx_xml" gets Settings without the notification
		// switches.
		objStation.arrTransmitters.get(0).objNowPlaying.strType = "manx_xml";
		assertEquals(View.GONE, settingsFor(objStation).findViewById(R.id.settingsNotifications).getVisibility());
	}

	/**
	 * A new process's state for Firebase's topic store, then Host.start(): Firebase keeps one
	 * store a process, made on the preferences of the app that first asks (FirebaseApp's start
	 * does), and each test is a new app.
	 */
	private static Host start() throws Exception {
		// Reflection reaches the private static weak reference that holds the store.
		java.lang.reflect.Field objStore = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
		objStore.setAccessible(true);
		// Setting the static field to null makes the next FirebaseMessaging build a new store on
		// this test's app.
		objStore.set(null, null);
		return Host.start();
	}

	private static Settings settingsFor(Station objStation) {
		// The user is passed as logged out, so Settings needs no stored user.
		Intent objIntent = new Intent(Host.app(), Settings.class).putExtra("currentStation", objStation).putExtra("transmitter", 0).putExtra("userLoggedIn", false);
		return Robolectric.buildActivity(Settings.class, objIntent).setup().get();
	}

	/** Picks a menu item on the home and starts the activity it asks for, with the home paused. */
	private static <T extends android.app.Activity> T open(ActivityController<UKRDRadioAppHome> objHome, int intMenuItem, Class<T> objClass) {
		// clickMenuItem returns true only when the home handled the item.
		assertTrue(shadowOf(objHome.get()).clickMenuItem(intMenuItem));
		Intent objIntent = shadowOf(Host.app()).getNextStartedActivity();
		// Checks the item started the expected activity, not just any.
		assertEquals(objClass.getName(), objIntent.getComponent().getClassName());
		// The home is paused as the system would pause it when another activity comes in front.
		objHome.pause();
		return Robolectric.buildActivity(objClass, objIntent).setup().get();
	}

	private static boolean shown(MessagingService objService, String strModule, String strBreaking, String strCategories) {
		((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
		objService.onMessageReceived(message("/topics/2br.radio-cms." + strModule + ".all", "title", "T", "description", "D", "url", "",
				"breaking", strBreaking, "commonCategoryNamePkids", strCategories));
		return messageNotification() != null;
	}

	private static void update(UKRDRadioAppHome objHome) {
		Source objSource = Source.updateAndPopulate(objHome);
		assertTrue(Host.runUntil(() -> objSource.blnReady, 10000));
	}

	/** A message as the push service hands it over: the sender in "from", the rest as data. */
	private static RemoteMessage message(String strFrom, String... arrData) {
		Bundle objBundle = new Bundle();
		objBundle.putString("from", strFrom);
		// Data come in key/value pairs. For example, ("title","T","url","") puts title=T and
		// url="". An odd count runs past the end of the array.
		for (int i = 0; i < arrData.length; i += 2) {
			objBundle.putString(arrData[i], arrData[i + 1]);
		}
		return new RemoteMessage(objBundle);
	}

	/** The message notification (id 0; the player shows its own beside it), or none. */
	private static Notification messageNotification() {
		// Returns null when no notification with id 0 is showing.
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private static int currentView(UKRDRadioAppHome objHome) throws Exception {
		// The home's current view is private, so it is read by reflection.
		java.lang.reflect.Field objField = UKRDRadioAppHome.class.getDeclaredField("intCurrentView");
		objField.setAccessible(true);
		return objField.getInt(objHome);
	}

	/**
	 * Depth first, in child order. Only a Switch whose text equals the given text matches, and the
	 * first match wins. Returns null when none does.
	 */
	private static View findByText(View objView, String strText) {
		if (objView instanceof Switch && ((Switch) objView).getText().toString().equals(strText)) {
			return objView;
		}
		if (objView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) objView).getChildCount(); i++) {
				View objFound = findByText(((ViewGroup) objView).getChildAt(i), strText);
				if (objFound != null) {
					return objFound;
				}
			}
		}
		return null;
	}

	private static File webRoot(String strPath, String strContent) throws Exception {
		// A new temporary directory on each call, so tests never share served files.
		File objRoot = Files.createTempDirectory("www").toFile();
		File objFile = new File(objRoot, strPath);
		objFile.getParentFile().mkdirs();
		Files.write(objFile.toPath(), strContent.getBytes("UTF-8"));
		return objRoot;
	}

	private static SharedPreferences prefs() {
		// The preferences file the app keeps its settings in.
		return Host.app().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
	}

	/** Waits until FirebaseMessaging was last asked to subscribe (true) or unsubscribe to the traffic topics as given. */
	private static void assertTopics(boolean blnRoads, boolean blnTrains, boolean blnAll) {
		Map<String, Boolean> objExpected = new HashMap<>();
		objExpected.put("2br.radio-cms.traffic.roads", blnRoads);
		objExpected.put("2br.radio-cms.traffic.trains", blnTrains);
		objExpected.put("2br.radio-cms.traffic.all", blnAll);
		// The wait's result is ignored; the assertion below reports the topics seen if it timed
		// out.
		Host.runUntil(() -> topics().entrySet().containsAll(objExpected.entrySet()), 10000);
		assertTrue(topics().toString(), topics().entrySet().containsAll(objExpected.entrySet()));
	}

	/** The topic operations FirebaseMessaging has queued in its preferences, in order: "S!topic" to subscribe, "U!topic" to unsubscribe. */
	private static String topicQueue() {
		// Returns "" when nothing has been queued yet, and topics() is then empty.
		return Host.app().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
	}

	/** The topic operations FirebaseMessaging has queued in its preferences: topic to true (subscribe) or false, the latest winning. */
	private static Map<String, Boolean> topics() {
		Map<String, Boolean> objTopics = new HashMap<>();
		// Operations are separated by commas. Example: "S!a,U!b,S!b" gives a→true and b→true,
		// since a later put replaces an earlier one.
		for (String strOperation : topicQueue().split(",")) {
			// Skips parts without "!", such as the single empty part that splitting "" gives.
			if (strOperation.contains("!")) {
				objTopics.put(strOperation.substring(strOperation.indexOf('!') + 1), strOperation.startsWith("S!"));
			}
		}
		return objTopics;
	}
}
