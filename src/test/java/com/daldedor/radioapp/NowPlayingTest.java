/*
 * Robolectric tests drive the radio app from its now playing feeds to what the listener sees: the
 * home screen, the notification, the media session and the favourites and sharing dialogs.
 * startHome writes the bundled station XML with its port aimed at a local SocketServer, starts
 * Host, opens the home and waits until it plays. Feed services can also be started alone through
 * startFeedService, with HTTP feeds served from a temp directory through serveFile. Reflection
 * reads player and session fields the app keeps private. tearDown tells every feed service started
 * here to exit and stops Host and the feed server, so each test begins fresh.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.support.v4.media.MediaMetadataCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedor.lib.Network;
import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.SocketServer;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
	/**
	 * Texts the home shows on its play button and status line, matched exactly by playStopText and
	 * status.
	 */
	private static final String STOP = "Stop";
	private static final String PLAYING_HIGH = "Playing the high quality stream";
	private static final String PLAYING_LOW = "Playing the low quality stream";
	/**
	 * Feed body in the manx_xml format with the song title left as a %s slot, filled by
	 * String.format in the polling tests.
	 */
	private static final String MANX = "<nowplaying><programme>Breakfast</programme><nowartist>Artist M</nowartist><nowsong>%s</nowsong></nowplaying>";
	/**
	 * Set by startHome only; tests that start feed services alone leave it null.
	 */
	private Host objHost;
	private SocketServer objFeedServer;
	/**
	 * Each Messenger from startFeedService is kept here so tearDown can send every one the exit
	 * message.
	 */
	private final List<Messenger> arrFeedServices = new ArrayList<>();
	/**
	 * Created on the first serveFile call, and swapped by startHome for the directory Host serves
	 * after it starts.
	 */
	private File objWww;
	private UKRDRadioAppHome objHome;

	@After
	public void tearDown() throws Exception {
		// Exit messages go first, so the feed services stop polling before Host and the feed
		// server they read from go away.
		for (Messenger objService : arrFeedServices) {
			objService.send(Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_EXIT));
		}
		Host.stop();
		// Null when no test step started a feed server.
		if (objFeedServer != null) {
			objFeedServer.stop();
		}
	}

	@Test
	public void socketServerItemsReachHomeNotificationAndMediaSession() throws Exception {
		startHome();
		feed("Song A", "Artist A", "Album A");
		assertTrue(homeText(), Host.runUntil(() -> homeText().contains("Song A\nArtist A\nAlbum A"), 5000));
		// Counts the feed name lines the server has received so far, as a baseline for proving
		// that a new connection was made.
		int intConnections = Collections.frequency(objFeedServer.getReceivedLines(), "2br");
		// The connection drops once; the client connects again and names its feed
		objFeedServer.dropConnections();
		feed("Song B", "Artist B", "Album B");
		assertTrue(homeText(), Host.runUntil(() -> homeText().contains("Song B\nArtist B\nAlbum B"), 5000));
		// A larger count shows the client connected again and named its feed once more after the
		// drop.
		assertTrue(Collections.frequency(objFeedServer.getReceivedLines(), "2br") > intConnections);
		// The notification title joins song and artist with " - ", and its text is the station
		// name.
		assertTrue(Host.runUntil(() -> "Song B - Artist B".equals(notificationText(Notification.EXTRA_TITLE)), 5000));
		assertEquals("2BR", notificationText(Notification.EXTRA_TEXT));
		// The session title puts the station name before the song, while artist and album go into
		// their own keys.
		assertTrue(Host.runUntil(() -> "2BR - Song B".equals(metadata(MediaMetadataCompat.METADATA_KEY_TITLE)), 5000));
		assertEquals("Artist B", metadata(MediaMetadataCompat.METADATA_KEY_ARTIST));
		assertEquals("Album B", metadata(MediaMetadataCompat.METADATA_KEY_ALBUM));
	}

	@Test
	public void notificationButtonsDismissalAndMediaButtonsReachThePlayer() throws Exception {
		startHome();
		assertTrue(Host.runUntil(() -> "Waiting for the next track…".equals(notificationText(Notification.EXTRA_TITLE)), 5000));
		// The notification is ongoing while the stream plays, so it cannot be swiped away.
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(Host.runUntil(() -> "2BR - Waiting for the next track…".equals(metadata(MediaMetadataCompat.METADATA_KEY_TITLE)), 5000));

		sendAction("Stop");
		assertTrue(Host.runUntil(() -> playStopText().equals("Play") && notification().actions[0].title.toString().equals("Play"), 5000));
		// Once stopped, the ongoing flag is cleared, so the notification can be dismissed.
		assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
		// Sending the delete intent acts like the user swiping the notification away.
		notification().deleteIntent.send();
		// A condition that never holds turns runUntil into a 100 ms pause, which lets the
		// dismissal's intent be queued before started services are delivered.
		Host.runUntil(() -> false, 100);
		objHost.deliverStartedServices();
		// After the dismissal the player marks notifications as hidden until the next ongoing one
		// is raised.
		assertEquals(true, field(objHost.objPlayer.get(), "blnHideNotificationsUntilNextOngoingNotificationRaised"));
		sendAction("Play");
		streamWhen(PLAYING_LOW);
		// Playing again raises an ongoing notification, and that clears the hide flag.
		assertEquals(false, field(objHost.objPlayer.get(), "blnHideNotificationsUntilNextOngoingNotificationRaised"));

		// Each press is a key down broadcast; pressMediaButton then delivers the service starts it
		// causes.
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(Host.runUntil(() -> playStopText().equals("Play"), 5000));
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		streamWhen(PLAYING_LOW);
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
		assertTrue(Host.runUntil(() -> playStopText().equals("Play"), 5000));
		pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
		streamWhen(PLAYING_LOW);
	}

	@Test
	public void aMomentaryLossOfAudioFocusPausesThePlayerAndItsReturnPlaysIt() throws Exception {
		startHome();
		streamWhen(PLAYING_LOW);
		UKRDRadioPlayerService objPlayer = objHost.objPlayer.get();
		// The player reads the focus change through the listener it gave in its last focus
		// request.
		focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(objPlayer.isPlaying());
		// The paused player is kept, so it plays again at once
		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(objPlayer.isPlaying());
	}

	@Test
	public void aStopAfterFocusCameBackStaysWhenFocusComesBackAgain() throws Exception {
		startHome();
		UKRDRadioPlayerService objPlayer = objHost.objPlayer.get();
		focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		// Focus comes back after a transient loss, so the player resumes without a toggle.
		assertTrue(Host.runUntil(objPlayer::isPlaying, 5000));
		// The toggle stops the player and keeps audio focus
		objHost.objPlayer.withIntent(new Intent(UKRDRadioPlayerService.ACTION_TOGGLE)).startCommand(0, 2);
		assertTrue(Host.runUntil(() -> playStopText().equals("Play"), 5000));
		focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		// For three seconds the player stays stopped, because the earlier stop outlasts the focus
		// being gained again.
		assertFalse(Host.runUntil(objPlayer::isPlaying, 3000));
	}

	@Test
	public void wifiToMobileSwitchesStreamsUnlessAlwaysHighQuality() throws Exception {
		// The network must be set before the home starts, so the first stream is picked from a
		// wifi connection.
		connect(ConnectivityManager.TYPE_WIFI);
		startHome();
		assertEquals("/2br/high.mp3", streamWhen(PLAYING_HIGH));
		changeConnection(ConnectivityManager.TYPE_WIFI);

		changeConnection(ConnectivityManager.TYPE_MOBILE);
		// runTasksUntil steps one task at a time, so it catches the passing status before a later
		// task replaces it.
		assertTrue(runTasksUntil(() -> status().equals("Changing to the low quality stream"), 5000));
		assertEquals("/2br/low.mp3", streamWhen(PLAYING_LOW));
		// Titles are recorded at every step, so a title that was shown only for a moment can still
		// be checked.
		assertTrue(notificationTitlesSeen.contains("Changing to the low quality stream"));

		// commit writes the preference at once, before the next connection change is handled.
		Host.app().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit().putBoolean("alwaysUseHighQualityStreams", true).commit();
		changeConnection(ConnectivityManager.TYPE_WIFI);
		assertEquals("/2br/high.mp3", streamWhen(PLAYING_HIGH));
		// Cleared so that only titles from the second move to mobile can satisfy the check below.
		notificationTitlesSeen.clear();
		changeConnection(ConnectivityManager.TYPE_MOBILE);
		assertTrue(runTasksUntil(() -> status().equals("Changing to the high quality stream"), 5000));
		assertEquals("/2br/high.mp3", streamWhen(PLAYING_HIGH));
		// With the preference set, moving to mobile keeps the high quality stream and says so in
		// the notification.
		assertTrue(notificationTitlesSeen.contains("Always playing the high quality stream"));
	}

	@Test
	public void eachNetworkTellsItsListenerTheTypeAgainWhenSetAgain() throws Exception {
		List<Integer> arrFirst = new ArrayList<>();
		List<Integer> arrSecond = new ArrayList<>();
		Network objFirst = new Network(Host.app());
		Network objSecond = new Network(Host.app());
		objFirst.setOnConnectionTypeChangeListener(arrFirst::add);
		objSecond.setOnConnectionTypeChangeListener(arrSecond::add);
		changeConnection(ConnectivityManager.TYPE_WIFI);
		// idle runs the broadcast that changeConnection queued, so each listener is told before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		// Each network reports the new type once to its own listener.
		assertEquals("[2] [2]", arrFirst + " " + arrSecond);
		objFirst.unsetOnConnectionTypeChangeListener();
		objFirst.setOnConnectionTypeChangeListener(arrFirst::add);
		// The type is unchanged, yet the first network reports it again because its listener was
		// set again; the second network, left alone, stays silent.
		changeConnection(ConnectivityManager.TYPE_WIFI);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[2, 2] [2]", arrFirst + " " + arrSecond);
		// Unset here because these networks are not owned by Host, so tearDown would not release
		// them.
		objFirst.unsetOnConnectionTypeChangeListener();
		objSecond.unsetOnConnectionTypeChangeListener();
	}

	@Test
	public void currentTrackIsKeptInFavouritesAcrossRunsBoughtAndRemoved() throws Exception {
		startHome();
		feed("Song F", "Artist F", "Album F");
		assertTrue(Host.runUntil(() -> homeText().contains("Song F"), 5000));
		// The favourite is taken from the track the home shows, so the check above must pass
		// first.
		objHome.findViewById(R.id.homeAddFavourite).performClick();
		objHome.finish();

		// A new activity instance is built, so the favourite can only come from what was stored,
		// not from the old screen.
		objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent(Host.app(), UKRDRadioAppHome.class)).setup().get();
		objHome.findViewById(R.id.homeFavouritesButton).performClick();
		ListView objList = (ListView) objHome.findViewById(R.id.homeList);
		assertEquals(1, objList.getAdapter().getCount());
		// The list row shows title and artist, each ending in a newline, with no album.
		assertEquals("Song F\nArtist F\n", Host.visibleTexts(objList.getAdapter().getView(0, null, objList)));
		objList.performItemClick(null, 0, 0);
		View objDialog = dialogView("favouriteDialog");
		objDialog.findViewById(R.id.cmdFavouriteDialogBuy).performClick();
		// The buy link puts title and artist into a search URL, with spaces turned into plus
		// signs.
		assertEquals("http://www.amazon.co.uk/gp/search/?search-alias=digital-music&field-title=Song+F&field-author=Artist+F&tag=radioapp-21",
				shadowOf(Host.app()).getNextStartedActivity().getDataString());
		objDialog.findViewById(R.id.cmdFavouriteRemove).performClick();
		// A 100 ms pause lets the removal and the dialog's dismissal be processed before the list
		// and fragment are checked.
		Host.runUntil(() -> false, 100);
		assertEquals(0, objList.getAdapter().getCount());
		assertNull(objHome.getSupportFragmentManager().findFragmentByTag("favouriteDialog"));
	}

	@Test
	public void eachTrackOfAUniqueFeedIsAddedToFavourites() throws Exception {
		// A single playoutItem whose title goes into %s, so each serveFile call below stands for
		// the next track.
		String strItem = "<playout><playoutItem time=\"2024-05-01T08:00:00+0100\" duration=\"0:03:25\" title=\"%s\" artist=\"Artist U\"/></playout>";
		serveFile("www.radioapp.example/np/unique.xml", String.format(strItem, "Song U1"));
		// The pair of texts changes the station's feed from the socket server type to the unique
		// type with its URL.
		startHome("<type>socketserver</type>", "<type>unique</type><url>http://www.radioapp.example/np/unique.xml</url>");
		assertTrue(Host.runUntil(() -> homeText().contains("Song U1"), 5000));
		objHome.findViewById(R.id.homeAddFavourite).performClick();
		serveFile("www.radioapp.example/np/unique.xml", String.format(strItem, "Song U2"));
		// The feed is read again 10 s on
		assertTrue(Host.runUntil(() -> homeText().contains("Song U2"), 20000));
		objHome.findViewById(R.id.homeAddFavourite).performClick();
		objHome.findViewById(R.id.homeFavouritesButton).performClick();
		ListView objList = (ListView) objHome.findViewById(R.id.homeList);
		// One favourite was added for each track, so two rows are expected.
		assertEquals(2, objList.getAdapter().getCount());
	}

	@Test
	public void sharingOpensEmailTweetAndFacebookWithTheStationsTemplates() throws Exception {
		startHome();
		feed("Song S", "Artist S", "Album S");
		assertTrue(Host.runUntil(() -> homeText().contains("Song S"), 5000));
		// Sharing needs a current track, so the song must be shown before the share dialog opens.
		objHome.findViewById(R.id.homeShare).performClick();
		View objDialog = dialogView("shareDialog");
		objDialog.findViewById(R.id.cmdShareDialogEmail).performClick();
		Intent objEmail = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, objEmail.getAction());
		assertEquals("mailto:", objEmail.getDataString());
		assertEquals("Song S by Artist S on 2BR", objEmail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The email body adds the station's listen page after the same title, artist and station
		// text as the subject.
		assertEquals("I'm listening to Song S by Artist S on 2BR. Listen online: http://www.radioapp.example/2br/listen/", objEmail.getStringExtra(Intent.EXTRA_TEXT));
		objDialog.findViewById(R.id.cmdShareDialogTwitter).performClick();
		Uri objTweet = shadowOf(Host.app()).getNextStartedActivity().getData();
		assertEquals("twitter.com", objTweet.getHost());
		// The tweet text ends with a hashtag of the station name.
		assertEquals("Listening to Song S by Artist S on 2BR #2BR", objTweet.getQueryParameter("text"));
		objDialog.findViewById(R.id.cmdShareDialogFacebook).performClick();
		Uri objFacebook = shadowOf(Host.app()).getNextStartedActivity().getData();
		// The Facebook link carries the station's app id, its listen page as href and the sharing
		// text as quote.
		assertEquals("123456789012345", objFacebook.getQueryParameter("app_id"));
		assertEquals("http://www.radioapp.example/2br/listen/", objFacebook.getQueryParameter("href"));
		assertEquals("Listening to Song S by Artist S on 2BR", objFacebook.getQueryParameter("quote"));
	}

	@Test
	public void socketLinesAreSortedByTheirType() throws Exception {
		startFeedServer("this is not JSON", "{\"type\":\"subscription\",\"topic\":\"news\"}", "{\"type\":\"confirmation\",\"topic\":\"news\"}",
				"{\"type\":\"keep-alive\"}", "{\"type\":\"nextplaying\",\"track\":{\"title\":\"Next\"}}", item("Now", "Artist N", "Album N").replace("{\"type", "{\"startTime\":\"2026-12-17 12:30:00\",\"type"));
		NowPlaying objSettings = new NowPlaying();
		objSettings.strType = "SocketServer";
		objSettings.strHost = "localhost";
		objSettings.intPort = objFeedServer.getPort();
		objSettings.strSocketServerFeedName = "2br";
		List<Message> arrMessages = startFeedService(objSettings);
		// The keep-alive and next playing lines produce no message, so five messages means every
		// line has been handled.
		assertTrue(Host.runUntil(() -> arrMessages.size() >= 5, 5000));
		// connected, not JSON, subscription, confirmation, then only the item playing now
		int[] arrExpected = {1104, 1202, 1103, 1103, 1102};
		for (int i = 0; i < arrExpected.length; i++) {
			assertEquals("message " + i, arrExpected[i], arrMessages.get(i).what);
		}
		// Subscription updates carry the raw JSON line under socketServerSubscriptionUpdate, which
		// lets the confirmation be read back.
		assertEquals("confirmation", new JSONObject(arrMessages.get(3).getData().getString("socketServerSubscriptionUpdate")).getString("type"));
		assertEquals("Now", item(arrMessages.get(4)).objTrack.strTitle);
		// The start time is compared only to the minute, formatted in the UK locale.
		assertEquals("2026-12-17 12:30", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(item(arrMessages.get(4)).dtStartTime));
		// The artist id of 7 comes from the line that item(String, String, String) builds.
		assertEquals(7, item(arrMessages.get(4)).objTrack.objArtist.intID);
		// The first thing the client sends on connecting is the feed name.
		assertEquals("2br", objFeedServer.getReceivedLines().get(0));
	}

	@Test
	public void httpFeedsArePolledAndParsedByType() throws Exception {
		serveFile("www.radioapp.example/np/manx.xml", "<nowplaying><programme>Breakfast</programme><nowartist>Artist M1</nowartist><nowsong>Song M1</nowsong></nowplaying>");
		serveFile("www.radioapp.example/np/unique.xml", "<playout><playoutItem time=\"2024-05-01T12:00:00+0100\" duration=\"0:03:25\" title=\"Song U\" artist=\"Artist U\" album=\"Album U\"/></playout>");
		serveFile("www.radioapp.example/np/ubc.json", "{\"No Current Track\"}");
		List<Message> arrManx = startFeedService(httpSettings("manx_xml", "manx.xml"));
		// The rhema_xml type reads the same file as manx_xml and gives the same title.
		List<Message> arrRhema = startFeedService(httpSettings("rhema_xml", "manx.xml"));
		List<Message> arrUnique = startFeedService(httpSettings("unique", "unique.xml"));
		List<Message> arrUbc = startFeedService(httpSettings("ubc_audiomatch", "ubc.json"));
		// The ubc feed is left out of the wait, because its first body sends nothing.
		assertTrue(Host.runUntil(() -> !arrManx.isEmpty() && !arrRhema.isEmpty() && !arrUnique.isEmpty(), 5000));
		NowPlayingItem objManx = item(arrManx.get(0));
		assertEquals("Song M1 Artist M1 Breakfast", objManx.objTrack.strTitle + " " + objManx.objTrack.objArtist.strName + " " + objManx.objShow.strTitle);
		assertEquals("Song M1", item(arrRhema.get(0)).objTrack.strTitle);
		NowPlayingItem objUnique = item(arrUnique.get(0));
		// A duration of 0:03:25 becomes 3 × 60 + 25 = 205 seconds.
		assertEquals(205, objUnique.objTrack.intDuration);
		// The playout time carries a +0100 offset, so 12:00 local becomes 11:00 UTC.
		assertEquals(Instant.parse("2024-05-01T11:00:00Z"), objUnique.dtStartTime.toInstant());
		assertEquals("Song U Artist U Album U", objUnique.objTrack.strTitle + " " + objUnique.objTrack.objRelease.objArtist.strName + " " + objUnique.objTrack.objRelease.strTitle);

		// The song changes: the next poll, intUpdate (1 s) later, brings it
		serveFile("www.radioapp.example/np/manx.xml", "<nowplaying><programme>Breakfast</programme><nowartist>Artist M2</nowartist><nowsong>Song M2</nowsong></nowplaying>");
		assertTrue(Host.runUntil(() -> arrManx.stream().anyMatch(objMessage -> item(objMessage).objTrack.strTitle.equals("Song M2")), 5000));
		// "No Current Track" sent nothing; the next poll, 10 s on, brings the track
		assertTrue(arrUbc.isEmpty());
		serveFile("www.radioapp.example/np/ubc.json", "{\"id\":4,\"title\":\"Song C\",\"duration\":200,\"artist\":{\"name\":\"Artist C\",\"artwork\":\"http://img.example/c.jpg\"}}");
		assertTrue(Host.runUntil(() -> !arrUbc.isEmpty(), 15000));
		NowPlayingItem objUbc = item(arrUbc.get(0));
		assertEquals("Song C Artist C 200", objUbc.objTrack.strTitle + " " + objUbc.objTrack.objArtist.strName + " " + objUbc.objTrack.intDuration);
		// For this feed the cover art URL is the artist's artwork.
		assertEquals("http://img.example/c.jpg", objUbc.getCoverArtURL());
	}

	@Test
	public void aNewFeedReplacesTheOnePolledBefore() throws Exception {
		serveFile("www.radioapp.example/np/a.xml", String.format(MANX, "Song A1"));
		serveFile("www.radioapp.example/np/b.xml", String.format(MANX, "Song B1"));
		List<Message> arrMessages = startFeedService(httpSettings("manx_xml", "a.xml"));
		assertTrue(Host.runUntil(() -> titles(arrMessages, "Song A1") > 0, 5000));
		Message objNew = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_NOW_PLAYING_OBJECT);
		// A new settings object sent to a running service switches it to the new URL.
		objNew.getData().putParcelable("currentNowPlayingItem", httpSettings("manx_xml", "b.xml"));
		send(arrFeedServices.get(0), objNew);
		assertTrue(Host.runUntil(() -> titles(arrMessages, "Song B1") > 0, 5000));
		// The old feed is polled no more
		serveFile("www.radioapp.example/np/a.xml", String.format(MANX, "Song A2"));
		// Three seconds give about three polls at intUpdate 1 s, and no poll brings the new song
		// from the old file.
		assertFalse(Host.runUntil(() -> titles(arrMessages, "Song A2") > 0, 3000));
	}

	@Test
	public void aClientRegisteringAgainIsFedByOneThread() throws Exception {
		serveFile("www.radioapp.example/np/manx.xml", String.format(MANX, "Song R1"));
		List<Message> arrFirst = startFeedService(httpSettings("manx_xml", "manx.xml"));
		assertTrue(Host.runUntil(() -> titles(arrFirst, "Song R1") > 0, 5000));
		List<Message> arrMessages = new CopyOnWriteArrayList<>();
		// Unregistering and registering again on the same service checks that it does not start a
		// second poller.
		send(arrFeedServices.get(0), Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_UNREGISTER_CLIENT));
		Message objRegister = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_REGISTER_CLIENT);
		// This client records every message and does not answer settings requests, because the
		// service already holds its settings.
		objRegister.replyTo = new Messenger(new Handler(Looper.getMainLooper(), objMessage -> arrMessages.add(Message.obtain(objMessage))));
		send(arrFeedServices.get(0), objRegister);
		assertTrue(Host.runUntil(() -> titles(arrMessages, "Song R1") > 0, 5000));
		// A changed song is sent once, and then the next poll waits two minutes
		serveFile("www.radioapp.example/np/manx.xml", String.format(MANX, "Song R2"));
		assertTrue(Host.runUntil(() -> titles(arrMessages, "Song R2") > 0, 5000));
		// Had two threads polled, a second copy of Song R2 would arrive within these three
		// seconds.
		assertFalse(Host.runUntil(() -> titles(arrMessages, "Song R2") > 1, 3000));
	}

	@Test
	public void coverArtComesFromMusicBrainzAsinOrTheGivenAsin() throws Exception {
		// The release lookup is served locally and gives an ASIN, from which the cover art URL is
		// built.
		serveFile("musicbrainz.org/ws/2/release/mbid-1", "<metadata><release id=\"mbid-1\"><title>Album</title><asin>B00TEST123</asin></release></metadata>");
		String strPrefix = "{\"type\":\"nowplaying\",\"track\":{\"title\":\"T\",\"release\":{";
		assertEquals("http://ecx.images-amazon.com/images/P/B00TEST123._SL500_SS100_.jpg", new NowPlayingItem(new JSONObject(strPrefix + "\"musicbrainzID\":\"mbid-1\"}}}"), "socketserver").getCoverArtURL());
		// An ASIN given in the feed is used for the cover art URL.
		assertEquals("http://ecx.images-amazon.com/images/P/B00GIVEN99._SL500_SS100_.jpg", new NowPlayingItem(new JSONObject(strPrefix + "\"musicbrainzID\":\"mbid-2\",\"asin\":\"B00GIVEN99\"}}}"), "socketserver").getCoverArtURL());
		// An ID the lookup does not know gives an empty cover art URL.
		assertEquals("", new NowPlayingItem(new JSONObject(strPrefix + "\"musicbrainzID\":\"mbid-unknown\"}}}"), "socketserver").getCoverArtURL());
		// An ID made of two quote characters also gives an empty URL.
		assertEquals("", new NowPlayingItem(new JSONObject(strPrefix + "\"musicbrainzID\":\"\\\"\\\"\"}}}"), "socketserver").getCoverArtURL());
	}

	private static String item(String strTitle, String strArtist, String strRelease) {
		// The track id is taken from the title's hash, so feeding the same title again gives the
		// same id while another title almost surely gets a new one.
		return "{\"type\":\"nowplaying\",\"track\":{\"id\":" + Math.abs(strTitle.hashCode()) + ",\"title\":\"" + strTitle + "\",\"artist\":{\"id\":7,\"name\":\"" + strArtist
				+ "\"},\"release\":{\"title\":\"" + strRelease + "\"}}}";
	}

	/** How many of the messages are now playing items with the title. */
	private static long titles(List<Message> arrMessages, String strTitle) {
		// Checking what first means item() only unparcels now playing messages, never messages of
		// other kinds.
		return arrMessages.stream().filter(objMessage -> objMessage.what == UKRDRadioNowPlayingService.MESSAGE_OUT_NOWPLAYING_CHANGED && item(objMessage).objTrack.strTitle.equals(strTitle)).count();
	}

	private static NowPlayingItem item(Message objMessage) {
		// Without the app's class loader the Bundle cannot unparcel the NowPlayingItem class.
		objMessage.getData().setClassLoader(NowPlayingItem.class.getClassLoader());
		return objMessage.getData().getParcelable("currentNowPlayingItem");
	}

	private void startFeedServer(String... arrLines) throws IOException {
		objFeedServer = new SocketServer(0, 50);
		// Lines queued for the 2br feed are sent to a client that names that feed.
		objFeedServer.feed("2br", arrLines);
		objFeedServer.start();
	}

	/** A now playing service of its own, registered with a client that answers its request for the settings, as the player does. */
	private List<Message> startFeedService(final NowPlaying objSettings) {
		final List<Message> arrMessages = new CopyOnWriteArrayList<>();
		// Robolectric creates the service, and the binder from onBind is wrapped so messages can
		// be sent to it directly.
		final Messenger objService = new Messenger(Robolectric.buildService(UKRDRadioNowPlayingService.class).create().get().onBind(new Intent()));
		arrFeedServices.add(objService);
		Message objRegister = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_REGISTER_CLIENT);
		// The handler runs on the main looper, so replies arrive as runUntil or idle runs that
		// looper.
		objRegister.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message objMessage) {
				if (objMessage.what == UKRDRadioNowPlayingService.MESSAGE_OUT_REQUEST_NOWPLAYING_OBJECT) {
					Message objReply = Message.obtain(null, UKRDRadioNowPlayingService.MESSAGE_IN_NOW_PLAYING_OBJECT);
					objReply.getData().putParcelable("currentNowPlayingItem", objSettings);
					send(objService, objReply);
				} else {
					// Message.obtain copies the message, because the looper recycles the original
					// after handleMessage returns.
					arrMessages.add(Message.obtain(objMessage));
				}
			}
		});
		// Registering makes the service ask for settings, and the handler above answers that
		// request.
		send(objService, objRegister);
		return arrMessages;
	}

	private static void send(Messenger objMessenger, Message objMessage) {
		try {
			objMessenger.send(objMessage);
		} catch (Exception e) {
			// The checked exception becomes an AssertionError, so handlers and lambdas can call
			// send and a failed send still fails the test.
			throw new AssertionError(e);
		}
	}

	private NowPlaying httpSettings(String strType, String strFile) {
		NowPlaying objSettings = new NowPlaying();
		objSettings.strType = strType;
		objSettings.strURL = "http://www.radioapp.example/np/" + strFile;
		// The file is polled every second, so changed content shows up within a few seconds.
		objSettings.intUpdate = 1;
		return objSettings;
	}

	private void serveFile(String strHostAndPath, String strContent) throws IOException {
		if (objWww == null) {
			// The temp directory is made and served once, on the first call; later calls write
			// into it.
			objWww = Files.createTempDirectory("www").toFile();
			Host.serve(objWww);
		}
		// The path starts with the host name, so each host gets its own folder under the served
		// directory.
		File objFile = new File(objWww, strHostAndPath);
		objFile.getParentFile().mkdirs();
		// The content is written to a .new file and renamed over the target, so the new body
		// replaces the old one in one step rather than being read half written.
		File objTemp = new File(objFile.getParentFile(), objFile.getName() + ".new");
		Files.write(objTemp.toPath(), strContent.getBytes(StandardCharsets.UTF_8));
		objTemp.renameTo(objFile);
	}

	/**
	 * Starts the home as the splash does, on the bundled station XML (each given text in it replaced by the one after it) with its
	 * socket server on the feed server and long streams served, until it plays.
	 */
	private void startHome(String... arrReplacements) throws Exception {
		startFeedServer();
		// Using \A as the delimiter makes the whole raw resource come back as a single token.
		String strXml = new Scanner(Host.app().getResources().openRawResource(R.raw.stations), "UTF-8").useDelimiter("\\A").next();
		// Arguments come in pairs, each text followed by its replacement, so an odd count runs
		// past the end of the array.
		for (int i = 0; i < arrReplacements.length; i += 2) {
			strXml = strXml.replace(arrReplacements[i], arrReplacements[i + 1]);
		}
		// The bundled port 8765 is swapped for the feed server's port, so the station's socket
		// feed connects to this test's server.
		Files.write(new File(Host.app().getFilesDir(), "stations.xml").toPath(), strXml.replace("<port>8765</port>", "<port>" + objFeedServer.getPort() + "</port>").getBytes(StandardCharsets.UTF_8));
		// Host starts only once stations.xml is written, so the app reads the edited file.
		objHost = Host.start();
		// Files the test has served already are served with the copy
		File objServed = objWww;
		objWww = Host.serveCopy();
		if (objServed != null) {
			Host.copy(objServed, objWww);
		}
		Intent objIntent = new Intent(Host.app(), UKRDRadioAppHome.class).putExtra("currentStationID", "2br").putExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", true);
		objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup().get();
		objHost.deliverStartedServices();
		// On failure the assert message is the home's visible text, which shows what state the
		// screen reached.
		assertTrue(homeText(), Host.runUntil(() -> playStopText().equals(STOP), 8000));
	}

	/**
	 * Feeds the track until the home shows it. The services' connections to the feed settle only a while after a start or a drop
	 * (Robolectric reports each unbind as a lost connection, on which the player binds again), and a line sent on a connection
	 * being closed is lost: so the feed sends its current track again, as a live feed does.
	 */
	private void feed(String strTitle, String strArtist, String strRelease) {
		// At most ten rounds run, each waiting up to 1 s, so a track that never shows gives up
		// after about ten seconds.
		for (int i = 0; i < 10 && !homeText().contains(strTitle + "\n" + strArtist); i++) {
			objFeedServer.feed("2br", item(strTitle, strArtist, strRelease));
			Host.runUntil(() -> homeText().contains(strTitle + "\n" + strArtist), 1000);
		}
	}

	/**
	 * Filled by runTasksUntil; a missing notification or title is stored as the text "null".
	 */
	private final List<String> notificationTitlesSeen = new CopyOnWriteArrayList<>();

	/** Waits until the home shows the status while playing and the player reads its stream; returns the path of that stream. */
	private String streamWhen(String strStatus) throws InterruptedException {
		assertTrue(homeText(), runTasksUntil(() -> playStopText().equals(STOP) && status().equals(strStatus), 8000));
		// A position past zero shows the player is reading the stream, not only showing the
		// status.
		assertTrue(runTasksUntil(() -> ((SimpleExoPlayer) field(objHost.objPlayer.get(), "objMediaPlayer")).getCurrentPosition() > 0, 5000));
		// Only the path of the stream URL is returned, for example /2br/low.mp3.
		return Uri.parse((String) field(objHost.objPlayer.get().objAsyncSetupMediaPlayerObject, "strStream")).getPath();
	}

	/** Runs the main looper's tasks one at a time, noting each notification title shown, until the condition holds. */
	private boolean runTasksUntil(BooleanSupplier objCondition, long lngTimeoutMs) throws InterruptedException {
		ShadowLooper objLooper = shadowOf(Looper.getMainLooper());
		// The loop counts wall-clock time; when the looper is idle it sleeps 10 ms so that
		// background threads can post their tasks.
		for (long lngEnd = System.currentTimeMillis() + lngTimeoutMs; System.currentTimeMillis() < lngEnd; ) {
			if (objLooper.isIdle()) {
				Thread.sleep(10);
			} else {
				objLooper.runOneTask();
				notificationTitlesSeen.add(String.valueOf(notificationText(Notification.EXTRA_TITLE)));
			}
			if (objCondition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private static void connect(int intType) {
		ConnectivityManager objManager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The info is built as connected and available with subtype 0.
		NetworkInfo objInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, intType, 0, true, NetworkInfo.State.CONNECTED);
		// Old networks are cleared, so only the given type is known and active.
		shadowOf(objManager).clearAllNetworks();
		shadowOf(objManager).addNetwork(ShadowNetwork.newInstance(intType + 100), objInfo);
		shadowOf(objManager).setActiveNetworkInfo(objInfo);
	}

	/** Moves the connection to the type, as the system says with CONNECTIVITY_ACTION, and lets lib.Network's second pass. */
	private void changeConnection(int intType) throws InterruptedException {
		connect(intType);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// idle delivers the connectivity broadcast on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// lib.Network tells the player a second later
		ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
	}

	private void sendAction(String strTitle) throws PendingIntent.CanceledException {
		// The action is found by its title, since button order can change with the player state.
		for (Notification.Action objAction : notification().actions) {
			if (objAction.title.toString().equals(strTitle)) {
				objAction.actionIntent.send();
				// The PendingIntent only queues a service start, and delivering it makes the
				// player act before the caller checks.
				objHost.deliverStartedServices();
				return;
			}
		}
		throw new AssertionError("No action " + strTitle);
	}

	/** Tells the player's audio focus listener of a change, as the system does. */
	private void focusChange(int intChange) {
		AudioManager objAudio = (AudioManager) objHost.objPlayer.get().getSystemService(Context.AUDIO_SERVICE);
		// The listener is taken from the last focus request, so the player must have asked for
		// focus first.
		shadowOf(objAudio).getLastAudioFocusRequest().listener.onAudioFocusChange(intChange);
	}

	private void pressMediaButton(int intKeyCode) {
		// Only a key down event is sent.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, intKeyCode)));
		// The 50 ms pause lets the broadcast be handled before the service starts it led to are
		// delivered.
		Host.runUntil(() -> false, 50);
		objHost.deliverStartedServices();
	}

	private View dialogView(String strTag) {
		// The dialog is shown through the fragment manager, so its fragment may appear only after
		// the looper runs; this waits up to 2 s.
		Host.runUntil(() -> objHome.getSupportFragmentManager().findFragmentByTag(strTag) != null, 2000);
		DialogFragment objDialog = (DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag(strTag);
		assertNotNull(strTag, objDialog);
		return objDialog.getView();
	}

	private String homeText() {
		// The text is gathered from the whole window, so the checks see every visible TextView on
		// the home.
		return Host.visibleTexts(objHome.getWindow().getDecorView());
	}

	private String status() {
		return ((TextView) objHome.findViewById(R.id.homeStatus)).getText().toString();
	}

	private String playStopText() {
		return ((TextView) objHome.findViewById(R.id.homePlayStop)).getText().toString();
	}

	private static Notification notification() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.notification);
	}

	private static String notificationText(String strKey) {
		Notification objNotification = notification();
		// String.valueOf turns a missing extra into the text "null", while a missing notification
		// gives null.
		return objNotification == null ? null : String.valueOf(objNotification.extras.getCharSequence(strKey));
	}

	/** What the player's media session was last given (kept by the support library; Robolectric's framework session keeps nothing). */
	private String metadata(String strKey) {
		// The metadata is read through three fields: the player's session, its implementation and
		// the metadata that implementation holds.
		MediaMetadataCompat objMetadata = (MediaMetadataCompat) field(field(field(objHost.objPlayer.get(), "objMediaSession"), "mImpl"), "mMetadata");
		return objMetadata == null ? null : objMetadata.getString(strKey);
	}

	private static Object field(Object objOwner, String strName) {
		// The search starts in the runtime class and moves up through the superclasses, so private
		// fields declared in a parent are found too; the first match wins.
		for (Class<?> objClass = objOwner.getClass(); objClass != null; objClass = objClass.getSuperclass()) {
			try {
				Field objField = objClass.getDeclaredField(strName);
				objField.setAccessible(true);
				return objField.get(objOwner);
			} catch (NoSuchFieldException e) {
				// Look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new AssertionError("No field " + strName);
	}
}
