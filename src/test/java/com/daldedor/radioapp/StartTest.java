/*
 * Robolectric tests of the launch flow and the helpers it depends on. The splash activity starts
 * Home only after four seconds of main-looper time, and it passes the station and an auto-play
 * flag. Station XML fetched from a directory served by Host replaces the bundled stations only
 * when it is valid. Other tests check the package-to-station lookup, the Info screen text and the
 * library digest, URL-shortener and XML-attribute helpers. Host holds the shared static state:
 * tests call start or serve as they need, and tearDown always calls stop.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.RelativeLayout;

import com.daldedor.lib.Google;
import com.daldedor.lib.StringFunctions;
import com.daldedor.lib.XMLFunctions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.UrlShortener;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		// Runs after every test, including tests that never called Host.start, so each test begins
		// without the previous one's Host state.
		Host.stop();
	}

	@Test
	public void splashShowsStationColourThenStartsHomeWithStations() throws Exception {
		Host.start();
		Intent objLauncher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		UKRDRadioApp objSplash = Robolectric.buildActivity(UKRDRadioApp.class, objLauncher).setup().get();
		// The cast chain fails with ClassCastException if the splash background is anything other
		// than a ColorDrawable.
		int intColour = ((ColorDrawable) ((RelativeLayout) objSplash.findViewById(R.id.splash)).getBackground()).getColor();
		assertEquals(Color.parseColor("#0D3B66"), intColour);
		// Home must not be started yet, because its launch waits on main-looper time.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		// Advancing the main looper four seconds fires the delayed start of Home.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		Intent objHome = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(UKRDRadioAppHome.class.getName(), objHome.getComponent().getClassName());
		assertEquals("2br", objHome.getStringExtra("currentStationID"));
		assertTrue(objHome.getBooleanExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", false));
		assertTrue(objSplash.isFinishing());
	}

	@Test
	public void splashStartsHomeWithoutPlayingForAStationWithoutAutoPlay() throws Exception {
		Host.start();
		// The \A delimiter makes Scanner return the whole raw resource as a single token.
		String strBundled = new Scanner(Host.app().getResources().openRawResource(R.raw.stations), "UTF-8").useDelimiter("\\A").next();
		// Every <has_alarm> gains a <no_auto_play/> before it, and the result is written to
		// stations.xml in the files directory, the same path the refresh test checks for the
		// cache.
		Files.write(new File(Host.app().getFilesDir(), "stations.xml").toPath(), strBundled.replace("<has_alarm>", "<no_auto_play/><has_alarm>").getBytes("UTF-8"));
		Robolectric.buildActivity(UKRDRadioApp.class, Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName())).setup();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		// The default is true, so a missing extra also fails the assertion.
		assertFalse(shadowOf(Host.app()).getNextStartedActivity().getBooleanExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", true));
	}

	@Test
	public void stationXmlRefreshIsCachedOnlyWhenValid() throws Exception {
		Context objContext = Host.app();
		// The temporary directory becomes the web root, laid out as host name then resource path.
		File objRoot = Files.createTempDirectory("www").toFile();
		File objXml = new File(objRoot, "www.radioapp.example/resources/stations.id.2br.xml");
		objXml.getParentFile().mkdirs();
		Host.serve(objRoot);

		// No station for this app: not cached, the bundled stations stay
		Files.write(objXml.toPath(), "<stations><station><id>other</id><name>Other</name></station></stations>".getBytes("UTF-8"));
		// A document with no station for this app returns false.
		assertFalse(Station.updateStationXMLCacheFile(objContext, false));
		// Not XML at all: not cached either
		Files.write(objXml.toPath(), "<html>moved".getBytes("UTF-8"));
		assertFalse(Station.updateStationXMLCacheFile(objContext, false));
		// Both refusals leave the bundled name 2BR in place.
		assertEquals("2BR", Station.getStationForPackage(objContext, Station.loadStations(objContext)).strName);

		String strBundled = new Scanner(objContext.getResources().openRawResource(R.raw.stations), "UTF-8").useDelimiter("\\A").next();
		// The valid reply differs from the bundled file only in its name, so the loaded name shows
		// which file was read.
		Files.write(objXml.toPath(), strBundled.replace("<name>2BR</name>", "<name>2BR Online</name>").getBytes("UTF-8"));
		assertTrue(Station.updateStationXMLCacheFile(objContext, false));
		assertTrue(new File(objContext.getFilesDir(), "stations.xml").exists());
		ArrayList<Station> arrStations = Station.loadStations(objContext);
		assertEquals("2BR Online", Station.getStationForPackage(objContext, arrStations).strName);
	}

	@Test
	public void theTTBuildFindsItsStation() {
		PackageInfo objInfo = new PackageInfo();
		objInfo.packageName = "com.daldedor.manxradio.tt";
		// Registering the package with the shadow package manager lets the lookup resolve this
		// package name.
		shadowOf(Host.app().getPackageManager()).installPackage(objInfo);
		Context objTT = new ContextWrapper(Host.app()) {
			@Override
			public String getPackageName() {
				return objInfo.packageName;
			}
		};
		// The list holds only a bare station with id radiott, so the lookup must match by id.
		Station objStation = new Station();
		objStation.strID = "radiott";
		assertEquals(objStation, Station.getStationForPackage(objTT, new ArrayList<>(Collections.singletonList(objStation))));
	}

	@Test
	public void stationXmlTheSplashFetchesIsCachedAsServedAndItsInfoShown() throws Exception {
		Host.start();
		File objRoot = Files.createTempDirectory("www").toFile();
		// Edits go to a copy, so the shared WEB_ROOT is left unchanged.
		Host.copy(Host.WEB_ROOT, objRoot);
		File objXml = new File(objRoot, "www.radioapp.example/resources/stations.id.2br.xml");
		// [^<]* matches up to the next tag, so only the text of the first info element is
		// replaced.
		String strServed = new String(Files.readAllBytes(objXml.toPath()), "UTF-8").replaceFirst("<info>[^<]*</info>", "<info>Music all day.\nNews on the hour.</info>");
		Files.write(objXml.toPath(), strServed.getBytes("UTF-8"));
		Host.serve(objRoot);
		File objCache = new File(Host.app().getFilesDir(), "stations.xml");
		Robolectric.buildActivity(UKRDRadioApp.class, Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName())).setup();
		assertTrue(Host.runUntil(objCache::exists, 5000));
		// The cache must match the served text exactly, including the embedded newline.
		assertEquals(strServed, new String(Files.readAllBytes(objCache.toPath()), "UTF-8"));

		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, shadowOf(Host.app()).getNextStartedActivity()).setup().get();
		// Menu item 3 is expected to start the Info activity.
		assertTrue(shadowOf(objHome).clickMenuItem(3));
		Info objInfo = Robolectric.buildActivity(Info.class, shadowOf(Host.app()).getNextStartedActivity()).setup().get();
		// The trailing newline checks that the two-line text is followed by a line break in what
		// the screen shows.
		assertTrue(Host.visibleTexts(objInfo.getWindow().getDecorView()).startsWith("Music all day.\nNews on the hour.\n"));
	}

	@Test
	public void digestsTakeAllOfATextsBytes() {
		// The inputs are non-ASCII characters, so each one takes more than one byte, and the
		// expected digests cover all of those bytes.
		assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", StringFunctions.MD5("\u00e9"));
		assertEquals("cf2abf0c5be326cb922a70f8163f91079c4d9aa8655c60ead89ad545c9de2e92", StringFunctions.SHA256("\u65e5\u672c"));
	}

	@Test
	public void shortenUrlAsksTheShortenerAndGivesEmptyWhenItRefuses() throws Exception {
		Host.serve(Host.WEB_ROOT);
		UrlShortener.trust();
		String strShort = Google.shortenURL("http://www.radioapp.example/2br/win/");
		// Passing the value as the message shows it if the match fails.
		assertTrue(strShort, strShort.matches("https://goo\\.gl/[0-9a-z]+"));
		// Asking again with the same URL must return the same short link, while a different URL
		// must return a different one.
		assertEquals(strShort, Google.shortenURL("http://www.radioapp.example/2br/win/"));
		assertNotEquals(strShort, Google.shortenURL("http://www.radioapp.example/2br/news/"));
		// Empty input gives an empty string rather than null or an exception.
		assertEquals("", Google.shortenURL(""));
	}

	@Test
	public void attributeValuesAreNullForTextNodesAndMissingAttributes() throws Exception {
		InputStream objIn = new ByteArrayInputStream("<b><button id=\"news\" show=\"false\"/> </b>".getBytes("UTF-8"));
		Document objDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(objIn);
		// Nothing comes before button, so the first child is the element itself.
		org.w3c.dom.Node objButton = objDoc.getDocumentElement().getFirstChild();
		assertEquals("news", XMLFunctions.getAttributeValue(objButton, "id"));
		assertNull(XMLFunctions.getAttributeValue(objButton, "colour"));
		// The sibling after button is the whitespace text node, which has no attributes.
		assertNull(XMLFunctions.getAttributeValue(objButton.getNextSibling(), "id"));
	}
}
