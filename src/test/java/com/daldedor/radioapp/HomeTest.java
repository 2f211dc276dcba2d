/*
 * Drives the radio app's home activity under Robolectric: playing and stopping the live stream,
 * choosing a transmitter from the list, from settings or from the start-up dialogs, unplugging
 * headphones, a station with no stream, cancelling a feed fetch and losing the connection. Each
 * test gets a fresh Host from setUp, serving a copy of the web files with lengthened streams and
 * binding the player and now-playing services. tearDown stops that Host so no background work
 * reaches the next test. Because playback state arrives asynchronously from the player service,
 * assertions poll with Host.runUntil, which idles the main looper between checks.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Kept per test so that startHome and the tests can hand the player service the startService
	 * intents the app queued.
	 */
	private Host objHost;

	@After
	public void tearDown() {
		// Destroys both bound services and waits for AsyncTasks to finish, so callbacks from this
		// test never run on the next test's main thread.
		Host.stop();
	}

	@Before
	public void setUp() throws Exception {
		// start must come first: it serves the original web root and binds the services, and
		// serveCopy then switches the server to a copy whose stream files are lengthened so
		// playback lasts through a test.
		objHost = Host.start();
		Host.serveCopy();
	}

	/** Opens the home as the splash does. */
	private UKRDRadioAppHome startHome(boolean blnForceStartPlaying, Location objLocation) {
		Intent objIntent = new Intent(Host.app(), UKRDRadioAppHome.class);
		// Every test that uses startHome opens station 2br, which has two transmitters: East at
		// list position 0 and West at position 1.
		objIntent.putExtra("currentStationID", "2br");
		// When true the home starts playback by itself; when false it settles on "Stopped".
		objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", blnForceStartPlaying);
		objIntent.putExtra("location", objLocation);
		// setup runs create, start and resume. Robolectric only records the services the home
		// starts, so they are handed to the player on the next line before any playback can begin.
		UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup().get();
		objHost.deliverStartedServices();
		return objHome;
	}

	private static String status(UKRDRadioAppHome objHome) {
		return ((TextView) objHome.findViewById(R.id.homeStatus)).getText().toString();
	}

	private static boolean playing(UKRDRadioAppHome objHome) {
		// Only the prefix is compared, so any text the status carries after "Playing" does not
		// matter.
		return status(objHome).startsWith("Playing");
	}

	/** Replaces the cached station XML, with changes (each a text and its replacement) to the bundled one. */
	private static void cacheStations(String... arrFromTo) throws Exception {
		Context objContext = Host.app();
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole raw
		// resource as one string.
		String strXml = new Scanner(objContext.getResources().openRawResource(R.raw.stations), "UTF-8").useDelimiter("\\A").next();
		// Arguments come in pairs, each text followed by its replacement; an odd count fails with
		// an index out of range on the last one.
		for (int i = 0; i < arrFromTo.length; i += 2) {
			strXml = strXml.replace(arrFromTo[i], arrFromTo[i + 1]);
		}
		// Written where the home reads its cached stations, so it takes effect only if called
		// before startHome.
		Files.write(new File(objContext.getFilesDir(), "stations.xml").toPath(), strXml.getBytes("UTF-8"));
	}

	@Test
	public void playsTheStationFromStartThenStops() {
		UKRDRadioAppHome objHome = startHome(true, null);
		assertEquals("2BR - 2BR (East)", ((TextView) objHome.findViewById(R.id.homeStationName)).getText().toString());
		// Reaching "Playing" needs the service to open the lengthened stream, hence polling for up
		// to five seconds.
		assertTrue(Host.runUntil(() -> playing(objHome), 5000));
		assertEquals("Stop", ((Button) objHome.findViewById(R.id.homePlayStop)).getText().toString());

		// The same button toggles: this click stops playback and the next one starts it again.
		objHome.findViewById(R.id.homePlayStop).performClick();
		assertTrue(Host.runUntil(() -> status(objHome).equals("Stopped"), 5000));
		objHome.findViewById(R.id.homePlayStop).performClick();
		assertTrue(Host.runUntil(() -> playing(objHome), 5000));
	}

	@Test
	public void choosingAnotherTransmitterPlaysItAndIsKeptForNextStart() {
		UKRDRadioAppHome objHome = startHome(false, null);
		assertTrue(Host.runUntil(() -> status(objHome).equals("Stopped"), 5000));
		objHome.findViewById(R.id.homeStationsButton).performClick();
		ListView objList = (ListView) objHome.findViewById(R.id.homeList);
		// Station 2br lists two transmitters.
		assertEquals(2, objList.getAdapter().getCount());
		// Position 1 is the West transmitter; the view argument can be null because only the
		// position and id are used here.
		objList.performItemClick(null, 1, 1);
		// The result is ignored so that the next assertion can report the actual status text if
		// playback never began.
		Host.runUntil(() -> playing(objHome), 5000);
		assertTrue(status(objHome), playing(objHome));
		// The chosen index is saved under this key; the default of -1 would show that nothing was
		// saved.
		assertEquals(1, Host.app().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getInt("com.daldedor.radioapp.current_transmitter", -1));

		// A second home with the same extras has no transmitter in its intent, so it must take
		// index 1 from preferences.
		UKRDRadioAppHome objNextHome = startHome(false, null);
		assertEquals("2BR - 2BR (West)", ((TextView) objNextHome.findViewById(R.id.homeStationName)).getText().toString());
	}

	@Test
	public void transmitterChosenInSettingsIsShownAndPlayedBackOnTheHome() {
		// Built without startHome, so no station id or location is passed; only the force-start
		// flag is set.
		ActivityController<UKRDRadioAppHome> objController = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent(Host.app(), UKRDRadioAppHome.class)
				.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", true)).setup();
		objHost.deliverStartedServices();
		UKRDRadioAppHome objHome = objController.get();
		assertTrue(Host.runUntil(() -> playing(objHome), 5000));
		// Menu item 1 opens Settings. The home is paused as Android would pause it when another
		// activity covers it.
		assertTrue(shadowOf(objHome).clickMenuItem(1));
		objController.pause();
		// The Settings intent the menu started is read back from the application shadow and used
		// to build that activity.
		Settings objSettings = Robolectric.buildActivity(Settings.class, shadowOf(Host.app()).getNextStartedActivity()).setup().get();
		Spinner objTransmitters = (Spinner) objSettings.findViewById(R.id.ddlSettingsTransmitter);
		// The spinner's listener is attached asynchronously; a selection made before then would
		// not be saved.
		assertTrue(Host.runUntil(() -> objTransmitters.getOnItemSelectedListener() != null, 5000));
		objTransmitters.setSelection(1);
		// The condition never holds, so this simply runs the looper and lets background threads
		// work for 200 ms.
		Host.runUntil(() -> false, 200);
		objSettings.finish();
		// Resuming is what makes the home pick up the transmitter chosen in Settings.
		objController.resume();

		assertEquals("2BR - 2BR (West)", ((TextView) objHome.findViewById(R.id.homeStationName)).getText().toString());
		// Polled, because the preference can be written after resume returns.
		assertTrue(Host.runUntil(() -> Host.app().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getInt("com.daldedor.radioapp.current_transmitter", -1) == 1, 5000));
		assertTrue(Host.runUntil(() -> playing(objHome), 5000));
	}

	@Test
	public void transmitterDialogChoiceIsPlayed() throws Exception {
		// Putting an ask-for-choice element inside transmitters makes the home ask for a
		// transmitter at start instead of picking one.
		cacheStations("<transmitters>", "<transmitters><ask-for-choice/>");
		UKRDRadioAppHome objHome = startHome(false, null);
		DialogFragment objDialog = (DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag("transmitterDialog");
		assertNotNull(objDialog);
		((Spinner) objDialog.getDialog().findViewById(R.id.transmitterDialogTransmittersList)).setSelection(1);
		// Save applies the spinner's position 1, the West transmitter.
		objDialog.getDialog().findViewById(R.id.transmitterDialogSave).performClick();
		assertTrue(Host.runUntil(() -> playing(objHome), 5000));
		assertEquals("2BR - 2BR (West)", ((TextView) objHome.findViewById(R.id.homeStationName)).getText().toString());
	}

	@Test
	public void transmitterLocationDialogSuggestsTheNearestTransmitter() throws Exception {
		// The use_location attribute makes the home show the location variant of the transmitter
		// dialog.
		cacheStations("<transmitters>", "<transmitters><ask-for-choice use_location=\"true\"/>");
		Location objLocation = new Location("network");
		objLocation.setLatitude(53.76);
		objLocation.setLongitude(-2.70);
		// The location reaches the home only through the intent extra set in startHome.
		UKRDRadioAppHome objHome = startHome(false, objLocation);
		DialogFragment objDialog = (DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag("transmitterLocationDialog");
		Button objSuggested = (Button) objDialog.getDialog().findViewById(R.id.cmdUseTransmitterSuggestedForLocation);
		// The suggestion is filled in after the dialog opens, so the button's text is polled until
		// it names the West transmitter.
		assertTrue(Host.runUntil(() -> objSuggested.getText().toString().endsWith("2BR (West)"), 5000));
		objSuggested.performClick();
		assertTrue(Host.runUntil(() -> playing(objHome), 5000));
		assertEquals("2BR - 2BR (West)", ((TextView) objHome.findViewById(R.id.homeStationName)).getText().toString());
	}

	@Test
	public void transmitterLocationDialogSuggestsNoTransmitterItLeavesOut() throws Exception {
		// This station's dialog leaves out its first transmitter, whose area is where the user is
		cacheStations("<transmitters>", "<transmitters><ask-for-choice use_location=\"true\"/>", "<name>2BR</name>", "<name>My Music Radio</name>");
		Location objLocation = new Location("network");
		objLocation.setLatitude(53.748);
		objLocation.setLongitude(-2.482);
		UKRDRadioAppHome objHome = startHome(false, objLocation);
		DialogFragment objDialog = (DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag("transmitterLocationDialog");
		View objPleaseWait = objDialog.getDialog().findViewById(R.id.transmitterLocationPleaseWait);
		// The please-wait view going away means the dialog finished looking for a suggestion; the
		// suggested-transmitter view must then stay hidden.
		assertTrue(Host.runUntil(() -> objPleaseWait.getVisibility() == View.GONE, 5000));
		assertEquals(View.GONE, objDialog.getDialog().findViewById(R.id.transmitterLocationShowSuggested).getVisibility());
	}

	@Test
	public void unpluggingHeadphonesStopsPlaybackUnlessTurnedOff() {
		UKRDRadioAppHome objHome = startHome(true, null);
		assertTrue(Host.runUntil(() -> playing(objHome), 5000));
		// A state of 0 in ACTION_HEADSET_PLUG means the headphones were unplugged.
		Intent objUnplugged = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0);

		// commit writes synchronously, so the receiver sees the option off before the broadcast
		// arrives.
		Host.app().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit().putBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", false).commit();
		// Drains the start intents queued so far, so the loop below sees only those the broadcast
		// caused.
		objHost.deliverStartedServices();
		Host.app().sendBroadcast(objUnplugged);
		Host.runUntil(() -> false, 200);
		// None of the service starts caused by the unplug may target the player while the option
		// is off.
		for (Intent objStarted; (objStarted = shadowOf(Host.app()).getNextStartedService()) != null; ) {
			assertNotEquals(UKRDRadioPlayerService.class.getName(), objStarted.getComponent().getClassName());
		}

		// With the option on, the unplug must queue a start for the player, which is delivered
		// after the looper has run.
		Host.app().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit().putBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true).commit();
		Host.app().sendBroadcast(objUnplugged);
		Host.runUntil(() -> false, 200);
		objHost.deliverStartedServices();
		assertTrue(Host.runUntil(() -> status(objHome).equals("Stopped"), 5000));
	}

	@Test
	public void stationWithoutStreamShowsTheError() throws Exception {
		// Emptying the stream element leaves 2br's transmitter with no stream URL to play.
		cacheStations("<stream>http://stream.radioapp.example/2br/high.mp3</stream>", "<stream></stream>");
		UKRDRadioAppHome objHome = startHome(true, null);
		// The error appears as a dialog fragment tagged "warningDialog", and playback must not
		// begin.
		assertTrue(Host.runUntil(() -> objHome.getSupportFragmentManager().findFragmentByTag("warningDialog") != null, 5000));
		assertFalse(playing(objHome));
	}

	@Test
	public void updatingDialogShowsWhileAFeedIsFetchedAndCancellingStopsTheWait() throws Exception {
		UKRDRadioAppHome objHome = startHome(false, null);
		// A proxy that takes requests and never answers them
		try (ServerSocket objSilent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
			// Pointing the JVM's HTTP proxy port at this socket makes the news fetch hang, so the
			// updating dialog stays up until it is cancelled.
			System.setProperty("http.proxyPort", String.valueOf(objSilent.getLocalPort()));
			objHome.findViewById(R.id.homeNewsButton).performClick();
			assertTrue(Host.runUntil(() -> objHome.getSupportFragmentManager().findFragmentByTag("updatingDialog") != null, 5000));
			((DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag("updatingDialog")).getDialog().cancel();
			// Gives the cancellation 500 ms to remove the dialog and stop waiting for the feed.
			Host.runUntil(() -> false, 500);
			assertNull(objHome.getSupportFragmentManager().findFragmentByTag("updatingDialog"));
			// No adapter on the list shows that no feed result was ever displayed.
			assertNull(((ListView) objHome.findViewById(R.id.homeList)).getAdapter());
		}
	}

	@Test
	public void lostConnectionIsShownAndThePlayersExitClosesTheHome() {
		UKRDRadioAppHome objHome = startHome(true, null);
		assertTrue(Host.runUntil(() -> playing(objHome), 5000));
		ConnectivityManager objConnectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network, followed by the connectivity broadcast, makes the app see the
		// connection as lost.
		shadowOf(objConnectivity).setActiveNetworkInfo(null);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Moves the main looper's clock on 1.1 seconds, so messages posted with a delay up to that
		// long are run.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertTrue(Host.runUntil(() -> status(objHome).equals(objHome.getString(R.string.stream_err_no_connection_short_will_auto_start_on_connect)), 5000));
		// The button offers Play again, since playback only resumes by itself once a connection
		// returns.
		assertEquals("Play", ((Button) objHome.findViewById(R.id.homePlayStop)).getText().toString());

		// The exit action is queued as a service start, then delivered to the player, which must
		// finish the home.
		Host.app().startService(new Intent(UKRDRadioPlayerService.ACTION_EXIT).setClass(Host.app(), UKRDRadioPlayerService.class));
		objHost.deliverStartedServices();
		assertTrue(Host.runUntil(objHome::isFinishing, 5000));
	}
}
