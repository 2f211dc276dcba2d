/*
 * Tests the home's news, listen-again and features screens, the pages it opens in its web view,
 * push-message and link intents, and the Feed parser, all on feeds written into a per-test copy of
 * the web root. setUp starts a Host, keeps the folder serveCopy returns, and writes two episode
 * audio files, a two-item news feed, a listen-again feed of three episodes from two shows and the
 * breakfast show's own feed; a test may overwrite or delete these before starting the app.
 * startApp goes through the splash for a given opening intent, while startHome builds the home
 * straight from an intent and keeps its controller. Waits go through listed and Host.runUntil,
 * with ticking advancing the looper clock for the player's once-a-second updates.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldedor.radioapp.rss.Feed;
import com.daldedor.radioapp.rss.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * News, listen again, features, pages inside the home and links into the app, on feeds served by
 * the stand-in web server from a folder each test fills.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsListenAgainTest {
	private static final String WWW = "http://www.radioapp.example/";
	/**
	 * The first %s is the channel title and the second the items. The media and itunes namespaces
	 * are declared so that episode's media:content and itunes:duration elements parse.
	 */
	private static final String RSS = "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>%s</title>%s</channel></rss>";
	private Host objHost;
	/**
	 * The folder the server is serving, so files written here are what the app fetches.
	 */
	private File objRoot;
	/**
	 * Replaced on each startHome, so a test can send a new intent to the home built last.
	 */
	private ActivityController<UKRDRadioAppHome> objController;

	@After
	public void tearDown() {
		Host.stop();
	}

	@Before
	public void setUp() throws Exception {
		objHost = Host.start();
		objRoot = Host.serveCopy();
		// Episodes long enough to play through a test
		write("www.radioapp.example/audio/bf-1215.mp3", new byte[40 * 16 * 1024]);
		write("www.radioapp.example/audio/bf-1214.mp3", new byte[40 * 16 * 1024]);
		// The first item's description is escaped twice, so after parsing it yields text with
		// apostrophes; its image enclosure of 2048 bytes becomes "Size: 2.0 KiB". The second item
		// has no enclosure and no size line.
		write("www.radioapp.example/rss/2br/news.xml", String.format(RSS, "2BR News",
				item("Bridge reopens", WWW + "2br/news/bridge.html", "n1", "&lt;p&gt;The bridge is open &amp;#39;again&amp;#39;.&lt;/p&gt;", "<enclosure url=\"" + WWW + "img/bridge.jpg\" type=\"image/jpeg\" length=\"2048\"/>")
				+ item("Market day", WWW + "2br/news/market.html", "n2", "Stalls all day", "")));
		String strBreakfast = WWW + "rss/2br/shows/breakfast.xml";
		String strAfternoons = WWW + "rss/2br/shows/afternoons.xml";
		// Each episode names its show's feed in a source element; only the breakfast feed is
		// written, so the afternoons one cannot be fetched.
		write("www.radioapp.example/rss/2br/listenagain.xml", String.format(RSS, "2BR Listen again",
				episode("The Breakfast Show [Mon 15 Dec]", "bf-1215", strBreakfast)
				+ episode("The Breakfast Show [Sun 14 Dec]", "bf-1214", strBreakfast)
				+ episode("Afternoons [Mon 15 Dec]", "af-1215", strAfternoons)));
		// Episodes in the show's own feed have no source, so grouping them puts both in one group.
		write("www.radioapp.example/rss/2br/shows/breakfast.xml", String.format(RSS, "The Breakfast Show",
				episode("The Breakfast Show [Mon 15 Dec]", "bf-1215", null) + episode("The Breakfast Show [Sun 14 Dec]", "bf-1214", null)));
	}

	private static String item(String strTitle, String strLink, String strGuid, String strDescription, String strMore) {
		// Values are inserted verbatim, so a caller must pass text already escaped for XML.
		return "<item><title>" + strTitle + "</title><link>" + strLink + "</link><guid>" + strGuid + "</guid><description>" + strDescription + "</description>" + strMore + "</item>";
	}

	private static String episode(String strTitle, String strId, String strSource) {
		// The guid is the listen-again page URL, whose last segment is the on-demand id; the
		// duration is given as 1800.5 seconds and as 30:00, and the parser keeps 1800 and "30:00".
		return item(strTitle, WWW + "audio/" + strId + ".mp3", WWW + "2br/listen-again/" + strId, "With Sam [7am]",
				"<enclosure url=\"" + WWW + "audio/" + strId + ".mp3\" type=\"audio/mpeg\" length=\"0\"/><media:content duration=\"1800.5\"/><itunes:duration>30:00</itunes:duration>"
				+ (strSource == null ? "" : "<source url=\"" + strSource + "\">The show</source>"));
	}

	private void write(String strPath, Object objContent) throws IOException {
		File objFile = new File(objRoot, strPath);
		objFile.getParentFile().mkdirs();
		// Byte arrays are written as they are; anything else is written as the UTF-8 bytes of its
		// toString.
		Files.write(objFile.toPath(), objContent instanceof byte[] ? (byte[]) objContent : objContent.toString().getBytes("UTF-8"));
	}

	/** Opens the splash as the given intent does, lets it hand over to the home and starts that. */
	private UKRDRadioAppHome startApp(Intent objOpener) {
		// Idling four seconds of looper time lets the splash hand over; Robolectric only records
		// the home it starts, and that recorded intent builds the home.
		Robolectric.buildActivity(UKRDRadioApp.class, objOpener).setup();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		return startHome(shadowOf(Host.app()).getNextStartedActivity());
	}

	private UKRDRadioAppHome startHome(Intent objIntent) {
		objController = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup();
		objHost.deliverStartedServices();
		return objController.get();
	}

	private static Intent launcher() {
		// The same intent the launcher uses, so the splash starts as it would from the home
		// screen.
		return Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
	}

	private static ListView list(UKRDRadioAppHome objHome) {
		return (ListView) objHome.findViewById(R.id.homeList);
	}

	/** Waits for the home's list to show the given number of rows and returns what they say. */
	private static String listed(UKRDRadioAppHome objHome, int intRows) {
		// For 0 rows this still needs an adapter, so it waits for the fetch to finish even when
		// the list stays empty.
		assertTrue(Host.runUntil(() -> list(objHome).getAdapter() != null && list(objHome).getAdapter().getCount() == intRows, 10000));
		StringBuilder objTexts = new StringBuilder();
		for (int i = 0; i < intRows; i++) {
			// Each row is built fresh with no view to reuse, and visibleTexts skips hidden views
			// and ends each non-empty text with a newline.
			objTexts.append(Host.visibleTexts(list(objHome).getAdapter().getView(i, null, list(objHome))));
		}
		return objTexts.toString();
	}

	private static void click(AdapterView<?> objView, int intPosition) {
		// Passes the row's real view and an id of 0, so listeners that inspect the clicked view
		// have one.
		objView.performItemClick(objView.getAdapter().getView(intPosition, null, objView), intPosition, 0);
	}

	/** The condition, checked after the main looper's clock has moved on a second, for what the player posts each second. */
	private static BooleanSupplier ticking(BooleanSupplier objCondition) {
		return () -> {
			// runUntil polls about every 20 ms, so each poll moves the clock a second and the
			// player's clock can run well ahead of the wall clock.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return objCondition.getAsBoolean();
		};
	}

	private static String pageShown(UKRDRadioAppHome objHome) {
		WebView objWebView = (WebView) objHome.findViewById(R.id.homeWebView);
		// Null whenever the web view is hidden, so closing a page reads as null even though a URL
		// was loaded earlier.
		return objWebView.getVisibility() == View.VISIBLE ? shadowOf(objWebView).getLastLoadedUrl() : null;
	}

	private static String text(UKRDRadioAppHome objHome, int intId) {
		return ((TextView) objHome.findViewById(intId)).getText().toString();
	}

	/** What the player's notification says: "title | text". */
	private String playerNotification() {
		NotificationManager objManager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification objNotification = shadowOf(objManager).getNotification(R.id.notification);
		// An empty string when there is no notification, so endsWith checks fail and polling goes
		// on.
		return objNotification == null ? "" : objNotification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + objNotification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void newsListsTheFeedAndAnItemOpensItsPageInTheHome() {
		UKRDRadioAppHome objHome = startApp(launcher());
		objHome.findViewById(R.id.homeNewsButton).performClick();
		// The first row's text comes from the doubly escaped HTML, and 2048 / 1024 gives the "2.0
		// KiB" size.
		assertEquals("Bridge reopens\nThe bridge is open 'again'.\nSize: 2.0 KiB\nMarket day\nStalls all day\n", listed(objHome, 2));

		click(list(objHome), 1);
		// Row 1 is "Market day", whose link opens inside the home with the list hidden.
		assertEquals(WWW + "2br/news/market.html", pageShown(objHome));
		assertEquals(View.GONE, list(objHome).getVisibility());
		// Closing the page goes back to the news
		objHome.onBackPressed();
		// Back closes the page rather than the activity, and the news list comes back with both
		// rows.
		assertNull(pageShown(objHome));
		listed(objHome, 2);
		assertFalse(objHome.isFinishing());
	}

	@Test
	public void listenAgainPlaysAnEpisodeSeeksAndClosesBackToTheLiveStation() {
		UKRDRadioAppHome objHome = startApp(launcher());
		// A notification ending "| 2BR" means the live station is playing before listen again
		// starts.
		assertTrue(Host.runUntil(() -> playerNotification().endsWith("| 2BR"), 10000));
		objHome.findViewById(R.id.homeListenAgainButton).performClick();
		// Grouped: one row a show, sorted, without what is in brackets
		assertEquals("Afternoons\nWith Sam\nThe Breakfast Show\nWith Sam\n", listed(objHome, 2));
		// Row 1 is the breakfast show, since Afternoons sorts first; its own feed then lists both
		// episodes.
		click(list(objHome), 1);
		assertEquals("The Breakfast Show [Mon 15 Dec]\nWith Sam [7am]\nDuration: 30:00\nThe Breakfast Show [Sun 14 Dec]\nWith Sam [7am]\nDuration: 30:00\n", listed(objHome, 2));

		click(list(objHome), 0);
		// ticking advances the clock, so the position moves to between one and nine seconds of the
		// 30:00 episode.
		assertTrue(Host.runUntil(ticking(() -> text(objHome, R.id.homeListenAgainPosition).matches("00:0[1-9] / 30:00")), 10000));
		assertEquals("The Breakfast Show [Mon 15 Dec]", text(objHome, R.id.homeListenAgainTitle));
		assertTrue(playerNotification(), playerNotification().endsWith("| 2BR - Listen again"));

		SeekBar objSeekBar = (SeekBar) objHome.findViewById(R.id.homeListenAgainSeekBar);
		// The seek bar's maximum is the parsed duration in seconds, 1800 from 1800.5.
		assertEquals(1800, objSeekBar.getMax());
		objSeekBar.setProgress(600);
		// setProgress alone does not call onStopTrackingTouch, so it is called here to make the
		// player seek to 600 s, shown as 10:0x.
		shadowOf(objSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(objSeekBar);
		assertTrue(Host.runUntil(ticking(() -> text(objHome, R.id.homeListenAgainPosition).startsWith("10:0")), 10000));

		objHome.findViewById(R.id.homeListenAgainClose).performClick();
		assertEquals(View.GONE, objHome.findViewById(R.id.homeListenAgainPlayer).getVisibility());
		// Closing listen again returns the notification and the home to the live station.
		assertTrue(Host.runUntil(() -> playerNotification().endsWith("| 2BR"), 10000));
		assertTrue(Host.runUntil(() -> text(objHome, R.id.homeStatus).startsWith("Playing"), 10000));
	}

	@Test
	public void featuresShowTheGridAndOpenAnAtomFeedOrAPage() throws Exception {
		// The news feed is replaced by an Atom feed, which the first grid cell opens; the escaped
		// bold content shows as "Come in".
		write("www.radioapp.example/rss/2br/news.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>2BR video</title>"
				+ "<entry><title>Studio tour</title><id>v1</id><content type=\"html\">&lt;b&gt;Come in&lt;/b&gt;</content><published>2026-12-15T08:00:00Z</published></entry>"
				+ "<entry><title>Gig night</title><id>v2</id><content>Live music</content></entry></feed>");
		UKRDRadioAppHome objHome = startApp(launcher());
		objHome.findViewById(R.id.homeFeaturesButton).performClick();
		AdapterView<?> objGrid = (AdapterView<?>) objHome.findViewById(R.id.homeGrid);
		assertEquals(View.VISIBLE, objGrid.getVisibility());
		// The grid shows five feature cells for this station.
		assertEquals(5, objGrid.getAdapter().getCount());

		click(objGrid, 0);
		assertEquals("Studio tour\nCome in\nGig night\nLive music\n", listed(objHome, 2));
		assertEquals(View.GONE, objGrid.getVisibility());

		objHome.findViewById(R.id.homeFeaturesButton).performClick();
		// Cell 2 is the weather page, which opens in the home; back then shows the grid again.
		click(objGrid, 2);
		assertEquals(WWW + "2br/weather/", pageShown(objHome));
		objHome.onBackPressed();
		assertEquals(View.VISIBLE, objGrid.getVisibility());
	}

	@Test
	public void aFeatureThatAsksForTheLocationOpensWithTheOneTheSplashFound() throws Exception {
		File objStations = new File(objRoot, "www.radioapp.example/resources/stations.id.2br.xml");
		// Rewrites 2br's station file so the weather page has a query string and asks for the
		// location.
		write("www.radioapp.example/resources/stations.id.2br.xml", new String(Files.readAllBytes(objStations.toPath()), "UTF-8")
				.replace("<url>" + WWW + "2br/weather/</url>", "<url>" + WWW + "2br/weather/?units=metric</url><add-location/>"));
		LocationManager objLocations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// GPS off, the network's location on
		shadowOf(objLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(objLocations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Robolectric.buildActivity(UKRDRadioApp.class, launcher()).setup();
		Location objHere = new Location(LocationManager.NETWORK_PROVIDER);
		objHere.setLatitude(53.76);
		objHere.setLongitude(-2.7);
		shadowOf(objLocations).simulateLocation(objHere);
		// Waiting for stations.xml in the files folder makes sure the splash has loaded stations
		// before its handover is run.
		assertTrue(Host.runUntil(() -> new File(Host.app().getFilesDir(), "stations.xml").exists(), 5000));
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		UKRDRadioAppHome objHome = startHome(shadowOf(Host.app()).getNextStartedActivity());
		objHome.findViewById(R.id.homeFeaturesButton).performClick();
		click((AdapterView<?>) objHome.findViewById(R.id.homeGrid), 2);
		// The location is appended with "&" because the URL already has a query string.
		assertEquals(WWW + "2br/weather/?units=metric&latitude=53.76&longitude=-2.7", pageShown(objHome));

		// No location found: the page as it is
		UKRDRadioAppHome objHomeWithoutLocation = startHome(new Intent(Host.app(), UKRDRadioAppHome.class));
		objHomeWithoutLocation.findViewById(R.id.homeFeaturesButton).performClick();
		click((AdapterView<?>) objHomeWithoutLocation.findViewById(R.id.homeGrid), 2);
		assertEquals(WWW + "2br/weather/?units=metric", pageShown(objHomeWithoutLocation));
	}

	@Test
	public void aPushMessageOpensItsPageAndClosingItShowsTheNews() {
		// As MessagingService sends a news message with a URL
		Intent objIntent = new Intent(Host.app(), UKRDRadioAppHome.class);
		// Extras as a news push message sets them: the page opens first, and back then shows the
		// two-row news list.
		objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad", 8);
		objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.emulateViewOnLoad", 2);
		objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.showUrlOnLoad", WWW + "2br/news/flood.html");
		UKRDRadioAppHome objHome = startHome(objIntent);
		assertEquals(WWW + "2br/news/flood.html", pageShown(objHome));
		objHome.onBackPressed();
		listed(objHome, 2);

		// One that names only a view, into the running home
		Intent objViewIntent = new Intent(Host.app(), UKRDRadioAppHome.class).putExtra("com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad", 6);
		// newIntent goes to the running home; view 6 shows the grouped listen-again list.
		objController.newIntent(objViewIntent);
		assertEquals("Afternoons\nWith Sam\nThe Breakfast Show\nWith Sam\n", listed(objHome, 2));
	}

	@Test
	public void withoutFeedsInTabsNewsAndListenAgainShowTheStationPages() {
		ArrayList<Station> arrStations = Station.loadStations(Host.app());
		// With both RSS flags off, the news and listen-again buttons open the station's pages
		// instead of lists.
		arrStations.get(0).blnNewsUseRss = false;
		arrStations.get(0).blnListenAgainUseRss = false;
		// The edited stations go in through the "stations" extra, so the home uses them rather
		// than loading its own.
		UKRDRadioAppHome objHome = startHome(new Intent(Host.app(), UKRDRadioAppHome.class).putParcelableArrayListExtra("stations", arrStations));
		objHome.findViewById(R.id.homeNewsButton).performClick();
		assertEquals(WWW + "2br/news/", pageShown(objHome));
		objHome.findViewById(R.id.homeListenAgainButton).performClick();
		assertEquals(WWW + "2br/listen-again/", pageShown(objHome));
		objHome.onBackPressed();
		assertNull(pageShown(objHome));
	}

	@Test
	public void aFeedThatCannotBeFetchedSaysSoAndIsFetchedAgainNextTime() throws Exception {
		File objNews = new File(objRoot, "www.radioapp.example/rss/2br/news.xml");
		// The feed's bytes are kept so it can be restored after the failed fetch.
		byte[] arrNews = Files.readAllBytes(objNews.toPath());
		objNews.delete();
		UKRDRadioAppHome objHome = startApp(launcher());
		objHome.findViewById(R.id.homeNewsButton).performClick();
		// Waits for an empty list, then checks the toast the failure showed.
		listed(objHome, 0);
		assertEquals("Sorry, this feed can't be loaded just now.", ShadowToast.getTextOfLatestToast());

		Files.write(objNews.toPath(), arrNews);
		// The second click fetches again and now gets both rows, so a failed fetch is not kept.
		objHome.findViewById(R.id.homeNewsButton).performClick();
		listed(objHome, 2);
	}

	@Test
	public void feedsParseRssAndAtomAndGroupListenAgainShowsByTheirFeed() throws Exception {
		Feed objNews = new Feed(WWW + "rss/2br/news.xml");
		// update fetches and parses on the test's own thread, with no activity involved.
		objNews.update();
		assertEquals("2BR News", objNews.strTitle);
		Item objItem = objNews.arrItems.get(0);
		assertEquals(WWW + "img/bridge.jpg", objItem.strThumbnail);
		assertEquals(2048, objItem.intSize);
		// The image enclosure gives a thumbnail and a size but no audio type.
		assertNull(objItem.strAudioType);

		write("www.radioapp.example/atom.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Videos</title><entry><title>One</title><id>a1</id></entry><entry><title>Two</title><id>a2</id><published>2026-12-15</published></entry></feed>");
		Feed objAtom = new Feed(WWW + "atom.xml");
		objAtom.update();
		assertEquals(2, objAtom.arrItems.size());
		// An Atom entry's id becomes its GUID, and an entry without published has a null date.
		assertEquals("a1 One null, a2 Two 2026-12-15", objAtom.arrItems.get(0).strGUID + " " + objAtom.arrItems.get(0).strTitle + " " + objAtom.arrItems.get(0).strPubDate
				+ ", " + objAtom.arrItems.get(1).strGUID + " " + objAtom.arrItems.get(1).strTitle + " " + objAtom.arrItems.get(1).strPubDate);

		Feed objShows = new Feed(WWW + "rss/2br/shows/breakfast.xml");
		objShows.update();
		objItem = objShows.arrItems.get(1);
		// Item 1 is the second breakfast episode: 1800.5 seconds parses to 1800 and the itunes
		// duration stays "30:00".
		assertEquals("audio/mpeg " + WWW + "audio/bf-1214.mp3 1800 30:00", objItem.strAudioType + " " + objItem.strLink + " " + objItem.intDuration + " " + objItem.strDuration);
		assertFalse(objItem.blnGroupedListenAgainRssFeed);
		// Grouped, the first episode of each show stands for it; episodes with no feed of their own make one group
		objShows.intPostProcessAction = Feed.POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS;
		// Updating again refetches and groups. Neither episode has a source, so there is one
		// group, standing for the first episode: the title and description lose their bracketed
		// parts, the duration becomes -1 and null, and the grouped flag is set.
		objShows.update();
		assertEquals(1, objShows.arrItems.size());
		objItem = objShows.arrItems.get(0);
		assertEquals("The Breakfast Show With Sam " + WWW + "2br/listen-again/bf-1215 -1 null true", objItem.strTitle + " " + objItem.strDescription + " " + objItem.strGUID + " " + objItem.intDuration + " " + objItem.strDuration + " " + objItem.blnGroupedListenAgainRssFeed);
	}

	@Test
	public void theOnDemandIdIsTheLinksLastPathSegmentAndOnlyListenAgainLinksOpenTheApp() {
		assertEquals("bf-1214", UKRDRadioAppHome.getOnDemandIdFromUrl(WWW + "2br/listen-again/bf-1214"));
		// A trailing slash and a query string are ignored, and a bare id comes back unchanged.
		assertEquals("bf-1214", UKRDRadioAppHome.getOnDemandIdFromUrl(WWW + "2br/listen-again/bf-1214/?from=share"));
		assertEquals("bf-1214", UKRDRadioAppHome.getOnDemandIdFromUrl("bf-1214"));
		assertNull(UKRDRadioAppHome.getOnDemandIdFromUrl(null));
		// The app's intent filter accepts only listen-again links on the app's own host, not news
		// pages or other hosts.
		assertNull(Host.app().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WWW + "2br/news/bridge.html")), 0));
		assertNull(Host.app().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://elsewhere.example/2br/listen-again/bf-1214")), 0));

		// An id the listen-again feed no longer has
		Intent objHomeIntent = new Intent(Host.app(), UKRDRadioAppHome.class).putExtra("onDemandItemToPlayOnLoad", "bf-0101");
		// The id "bf-0101" is not in the listen-again feed, so the home shows a toast and leaves
		// the player hidden.
		UKRDRadioAppHome objHome = startHome(objHomeIntent);
		assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals("Sorry, that show is no longer available to listen again.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, objHome.findViewById(R.id.homeListenAgainPlayer).getVisibility());
	}

	@Test
	public void listenAgainClosedFromTheNotificationOrPlayedInAnotherApp() {
		UKRDRadioAppHome objHome = startApp(launcher());
		objHome.findViewById(R.id.homeListenAgainButton).performClick();
		listed(objHome, 2);
		click(list(objHome), 1);
		listed(objHome, 2);
		// Plays the first episode of the breakfast show, which the notification then reports as
		// listen again.
		click(list(objHome), 0);
		assertTrue(Host.runUntil(() -> playerNotification().endsWith("| 2BR - Listen again"), 10000));
		NotificationManager objManager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent objClose = null;
		// Picks out the intent behind the notification action that closes listen again.
		for (Notification.Action objAction : shadowOf(objManager).getNotification(R.id.notification).actions) {
			Intent objIntent = shadowOf(objAction.actionIntent).getSavedIntent();
			if (UKRDRadioPlayerService.ACTION_CLOSE_LISTEN_AGAIN.equals(objIntent.getAction())) {
				objClose = objIntent;
			}
		}
		// Delivered straight to the player, as the notification's button would.
		objHost.objPlayer.withIntent(objClose).startCommand(0, 2);
		assertTrue(Host.runUntil(() -> playerNotification().endsWith("| 2BR"), 10000));
		assertEquals(View.GONE, objHome.findViewById(R.id.homeListenAgainPlayer).getVisibility());

		// With the option set, clicking episode 1 (bf-1214) opens it in another app through
		// ACTION_VIEW with the audio URL and MIME type.
		Host.app().getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).edit().putBoolean("com.daldedor.radioapp.listenagain.useexternalapp", true).commit();
		click(list(objHome), 1);
		Intent objExternal = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, objExternal.getAction());
		assertEquals(WWW + "audio/bf-1214.mp3 audio/mpeg", objExternal.getData() + " " + objExternal.getType());
	}

	@Test
	public void aLinkToAListenAgainItemOpensTheAppAndPlaysIt() {
		Intent objLink = new Intent(Intent.ACTION_VIEW, Uri.parse(WWW + "2br/listen-again/bf-1214"));
		ResolveInfo objResolved = Host.app().getPackageManager().resolveActivity(objLink, 0);
		// The link resolves to the splash, not the home, so startApp goes through the usual
		// handover.
		assertEquals(UKRDRadioApp.class.getName(), objResolved.activityInfo.name);
		// An explicit class is set so that buildActivity can start the resolved activity.
		objLink.setClassName(Host.app(), objResolved.activityInfo.name);

		UKRDRadioAppHome objHome = startApp(objLink);
		// The id bf-1214 is taken from the link, and that episode plays without any list being
		// opened.
		assertTrue(Host.runUntil(() -> playerNotification().equals("The Breakfast Show [Sun 14 Dec] | 2BR - Listen again"), 10000));
		assertEquals("The Breakfast Show [Sun 14 Dec]", text(objHome, R.id.homeListenAgainTitle));
		assertTrue(Host.runUntil(ticking(() -> text(objHome, R.id.homeListenAgainPosition).endsWith("/ 30:00")), 10000));
	}
}
