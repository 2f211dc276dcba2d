/*
 * Robolectric tests that drive the splash, home and settings screens, and the Adverts class
 * directly, against files written to a temporary directory that Host serves. They check carousel
 * slides, the sign-in prompt and texting the studio. Each test starts Host and stops it in
 * tearDown. serve creates objRoot on its first call, so image, which writes into objRoot, needs
 * serve to have run earlier in the same test. A slide is identified by the colour of one pixel of
 * the image the carousel button shows.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageButton;

import com.daldedor.radioapp.radiocms.UsersUser;
import com.daldedor.radioapp.station.Carousel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native graphics decode the served PNGs into real pixels, which colour() reads. The qualifiers
 * fix the screen size and density for every test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CarouselLoginSMSTest {
	/**
	 * Color.rgb sets full alpha, so neither colour can equal the 0 that colour() returns when no
	 * image is shown.
	 */
	private static final int RED = Color.rgb(200, 0, 0);
	private static final int BLUE = Color.rgb(0, 0, 200);
	private File objRoot;

	/**
	 * Runs after each test, whether it passed or failed, so a test never sees the previous test's
	 * server.
	 */
	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void splashLoadsCarouselAndHomeShowsSlidesInTurnOpeningTheirLinks() throws Exception {
		Host.start();
		// Slide 2 sits inside a group, and the test expects it to be shown after slide 1 all the
		// same.
		serve("www.radioapp.example/carousel/2br.xml", "<carousel><slide id=\"1\" advertName=\"Gigs\" linkUrl=\"http://www.radioapp.example/gigs/\" imageUrl=\"http://www.radioapp.example/img/red.png\"/>"
				+ "<group><slide id=\"2\" advertName=\"News\" linkUrl=\"http://www.radioapp.example/news/\" imageUrl=\"http://www.radioapp.example/img/blue.png\"/></group></carousel>");
		image("red.png", RED);
		image("blue.png", BLUE);
		Intent objLauncher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		// The launcher intent starts the splash screen, which loads the carousel XML.
		Robolectric.buildActivity(UKRDRadioApp.class, objLauncher).setup();
		waitForSplashBackgroundWork();
		// Moves the main looper on four seconds so the splash's posted work runs and starts the
		// home, which the next line reads from the started activities.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

		UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, shadowOf(Host.app()).getNextStartedActivity()).setup().get();
		ImageButton objCarousel = (ImageButton) objHome.findViewById(R.id.homeCarousel);
		assertTrue(Host.runUntil(() -> colour(objCarousel) == RED, 5000));
		objCarousel.performClick();
		assertLink("http://www.radioapp.example/gigs/");
		// Moving five seconds on lets the carousel turn to its next slide.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(Host.runUntil(() -> colour(objCarousel) == BLUE, 5000));
		objCarousel.performClick();
		assertLink("http://www.radioapp.example/news/");
	}

	@Test
	public void socketServerCarouselUpdateReplacesSlidesWhenTheAppSaysSo() throws Exception {
		Host objHost = Host.start();
		bindNowPlayingByItsIntent(objHost);
		// Nothing needs to be served here; the call only creates objRoot so that image() has
		// somewhere to write.
		serve("none.txt", "");
		image("blue.png", BLUE);
		// Port 0 picks a free port, which is later written into the station's now-playing
		// settings.
		try (ServerSocket objSocketServer = new ServerSocket(0, 5, InetAddress.getByName("localhost"))) {
			Thread objServer = new Thread(() -> {
				try (Socket objClient = objSocketServer.accept()) {
					new PrintWriter(objClient.getOutputStream(), true).println("{\"type\":\"subscription\",\"items\":[{\"id\":\"7\",\"linkUrl\":\"http://www.radioapp.example/live/\",\"imageUrl\":\"http://www.radioapp.example/img/blue.png\"}]}");
					// Blocks until the app sends a byte or closes, so the connection stays open
					// after the update line is sent. Exceptions are ignored because closing the
					// server socket ends accept or read this way.
					objClient.getInputStream().read();
				} catch (Exception ignore) {
				}
			});
			objServer.start();
			ArrayList<Station> arrStations = Station.loadStations(Host.app());
			arrStations.get(0).arrTransmitters.get(0).objNowPlaying.intPort = objSocketServer.getLocalPort();
			// SocketCarouselHome forces the socket-server carousel setting on, so slides come only
			// from the update above.
			UKRDRadioAppHome objHome = Robolectric.buildActivity(SocketCarouselHome.class, homeIntent(arrStations)).setup().get();
			objHost.deliverStartedServices();
			ImageButton objCarousel = (ImageButton) objHome.findViewById(R.id.homeCarousel);
			assertTrue(Host.runUntil(() -> colour(objCarousel) == BLUE, 10000));
			objCarousel.performClick();
			assertLink("http://www.radioapp.example/live/");
			// Destroys the now-playing service before the server socket closes.
			objHost.objNowPlaying.destroy();
		}
	}

	@Test
	public void carouselRules() throws Exception {
		Host.start();
		serve("www.radioapp.example/c1.xml", "<c><slide id=\"1\" imageUrl=\"i1\"/><slide id=\"2\" linkUrl=\"l2\" imageUrl=\"i2\"/><slide id=\"3\" linkUrl=\"l3\"/><slide id=\"4\" linkUrl=\"l4\"/></c>");
		Station objStation = new Station();
		// Limit 2 with link-less slides hidden: slide 1 is skipped, then 2 and 3 fill the limit,
		// giving 2,3.
		objStation.arrCarousels.add(carousel("http://www.radioapp.example/c1.xml", true, 2));
		objStation.arrCarousels.add(carousel("http://www.radioapp.example/missing.xml", false, -1));
		// No hiding and -1 for the limit keep all four slides, giving 1,2,3,4 after the first
		// carousel's 2,3.
		objStation.arrCarousels.add(carousel("http://www.radioapp.example/c1.xml", false, -1));
		Adverts objAdverts = new Adverts(objStation);
		// Slides without a link are skipped only where the carousel says so, and only kept slides count to its limit; a missing carousel adds none
		assertEquals("2,3,1,2,3,4", ids(objAdverts));
		// Index 2 is slide 1 from the third carousel, kept even though it has no link.
		assertEquals(null, objAdverts.arrCarouselAdverts.get(2).strLinkURL);
		// A socket server update without items keeps the slides; one with items replaces them
		objAdverts.parseMobileAdminCarouselAppUpdateJson(new JSONObject("{\"type\":\"confirmation\"}"));
		assertEquals("2,3,1,2,3,4", ids(objAdverts));
		objAdverts.parseMobileAdminCarouselAppUpdateJson(new JSONObject("{\"items\":[{\"id\":\"9\",\"linkUrl\":\"l9\",\"imageUrl\":\"i9\"}]}"));
		assertEquals("9", ids(objAdverts));
		assertEquals("i9", objAdverts.arrCarouselAdverts.get(0).strImageURL);
	}

	@Test
	public void askedToSignInYesSignsInTellsThePlayerAndSettingsSignsOut() throws Exception {
		Host objHost = Host.start();
		serve("radiocms.radioapp.example/users/user.json", "{\"pk_id\":31,\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@mail.example\",\"gender\":\"f\",\"latitude\":54.6,\"longitude\":-5.9,\"dob\":19850101}");
		UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, homeIntent(askingStations(false))).setup().get();
		objHost.deliverStartedServices();
		// The player's user has no email until sign-in succeeds.
		assertNull(objHost.objPlayer.get().objUsersUser.strEmail);
		DialogFragment objDialog = dialog(objHome, "loginDialog");
		objDialog.getView().findViewById(R.id.loginDialogYes).performClick();
		assertTrue(Host.runUntil(() -> "ann@mail.example".equals(objHost.objPlayer.get().objUsersUser.strEmail), 5000));
		assertEquals(Host.app().getString(R.string.login_signed_in), ShadowToast.getTextOfLatestToast());

		Intent objSettingsIntent = openSettings(objHome);
		assertTrue(objSettingsIntent.getBooleanExtra("userLoggedIn", false));
		Settings objSettings = Robolectric.buildActivity(Settings.class, objSettingsIntent).setup().get();
		android.view.View objLogout = objSettings.findViewById(R.id.cmdSettingsUserLogout);
		assertTrue(objLogout.isEnabled());
		objLogout.performClick();
		assertFalse(objLogout.isEnabled());
		// A UsersUser built from the context alone reads the stored user, which logout has
		// cleared.
		assertNull(new UsersUser(Host.app()).strEmail);
		assertFalse(openSettings(objHome).getBooleanExtra("userLoggedIn", true));
	}

	@Test
	public void signInPromptRules() throws Exception {
		Host.start();
		// No user.json is served, so the sign-in request fails.
		serve("none.txt", "");
		// Asked once; a failed sign-in says so and leaves the user signed out
		ActivityController<UKRDRadioAppHome> objFirst = Robolectric.buildActivity(UKRDRadioAppHome.class, homeIntent(askingStations(false))).setup();
		dialog(objFirst.get(), "loginDialog").getView().findViewById(R.id.loginDialogYes).performClick();
		assertTrue(Host.runUntil(() -> Host.app().getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(openSettings(objFirst.get()).getBooleanExtra("userLoggedIn", true));
		objFirst.destroy();
		// Not again on the next start, unless the station's prompt is annoying
		assertNull(startHome(askingStations(false)).getSupportFragmentManager().findFragmentByTag("loginDialog"));
		assertNotNull(startHome(askingStations(true)).getSupportFragmentManager().findFragmentByTag("loginDialog"));
		// Never when signed in already
		new UsersUser(Host.app(), new JSONObject("{\"pk_id\":1,\"name\":\"A\",\"first_name\":\"A\",\"last_name\":\"B\",\"email\":\"a@b.example\",\"gender\":\"m\",\"latitude\":0,\"longitude\":0,\"dob\":1}"));
		assertNull(startHome(askingStations(true)).getSupportFragmentManager().findFragmentByTag("loginDialog"));
	}

	@Test
	public void textingTheStudioOpensTheMessagingAppWithPrefixAndMessage() throws Exception {
		Host.start();
		UKRDRadioAppHome objHome = startHome(Station.loadStations(Host.app()));
		objHome.findViewById(R.id.homeSMSButton).performClick();
		DialogFragment objDialog = dialog(objHome, "smsDialog");
		((EditText) objDialog.getView().findViewById(R.id.SMSText)).setText("Play some Blondie please");
		objDialog.getView().findViewById(R.id.SMSSend).performClick();
		Intent objSms = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, objSms.getAction());
		// Number and prefix come from the loaded station data; the body is the prefix, a space,
		// then the typed text.
		assertEquals("smsto:07700900000", objSms.getDataString());
		assertEquals("2BR Play some Blondie please", objSms.getStringExtra("sms_body"));
		// Runs the dismissal, so the dialog is gone afterwards.
		ShadowLooper.idleMainLooper();
		assertNull(objHome.getSupportFragmentManager().findFragmentByTag("smsDialog"));
	}

	@Test
	public void smsRules() throws Exception {
		Host.start();
		ArrayList<Station> arrStations = Station.loadStations(Host.app());
		arrStations.get(0).strSMSPrefix = null;
		UKRDRadioAppHome objHome = startHome(arrStations);
		objHome.findViewById(R.id.homeSMSButton).performClick();
		DialogFragment objDialog = dialog(objHome, "smsDialog");
		EditText objText = (EditText) objDialog.getView().findViewById(R.id.SMSText);
		android.view.View objSend = objDialog.getView().findViewById(R.id.SMSSend);
		// Without a prefix the message is the whole text, up to 160 characters
		assertFalse(objSend.isEnabled());
		// new char[161] holds 161 NUL characters, each replaced by 'x', one over the 160 limit.
		objText.setText(new String(new char[161]).replace('\0', 'x'));
		assertFalse(objSend.isEnabled());
		objText.setText(new String(new char[160]).replace('\0', 'x'));
		assertTrue(objSend.isEnabled());
		objSend.performClick();
		assertEquals(160, shadowOf(Host.app()).getNextStartedActivity().getStringExtra("sms_body").length());
		// No number, no button
		arrStations.get(0).strSMS = null;
		// Even without its number, the station list is the same one the first home used.
		assertEquals(android.view.View.GONE, startHome(arrStations).findViewById(R.id.homeSMSButton).getVisibility());
	}

	/** A home whose app takes the carousel from the socket server's updates. */
	public static class SocketCarouselHome extends UKRDRadioAppHome {
		/**
		 * Built once and cached, so every call returns the same wrapper.
		 */
		private Resources objResources;

		@Override
		public Resources getResources() {
			if (objResources == null) {
				Resources objBase = super.getResources();
				objResources = new Resources(objBase.getAssets(), objBase.getDisplayMetrics(), objBase.getConfiguration()) {
					@Override
					public boolean getBoolean(int intId) {
						// Reports only this one flag as true; every other boolean keeps its real
						// value.
						return intId == R.bool.populateCarouselFromSocketServerUpdatesRatherThanXml || super.getBoolean(intId);
					}
				};
			}
			return objResources;
		}
	}

	/** Host.start() registers its binders as the default for every bindService, so the player would bind itself for now playing. */
	private static void bindNowPlayingByItsIntent(Host objHost) {
		Intent objIntent = new Intent(Host.app(), UKRDRadioNowPlayingService.class);
		// Maps this explicit intent to the now-playing service's own binder, so a bind with it
		// reaches that service and not the default binder.
		shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(objIntent, objIntent.getComponent(), objHost.objNowPlaying.get().onBind(objIntent));
	}

	/**
	 * Writes strContent to strPath under objRoot, creating parent directories. The first call also
	 * creates the temporary root and passes it to Host.serve.
	 */
	private void serve(String strPath, String strContent) throws Exception {
		if (objRoot == null) {
			objRoot = Files.createTempDirectory("www").toFile();
			Host.serve(objRoot);
		}
		File objFile = new File(objRoot, strPath);
		objFile.getParentFile().mkdirs();
		Files.write(objFile.toPath(), strContent.getBytes("UTF-8"));
	}

	/**
	 * Writes a 40 by 10 PNG filled with one colour under the images path, so every pixel equals
	 * intColour; PNG is lossless, so the quality value has no effect.
	 */
	private void image(String strName, int intColour) throws Exception {
		File objFile = new File(objRoot, "www.radioapp.example/img/" + strName);
		objFile.getParentFile().mkdirs();
		Bitmap objBitmap = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
		objBitmap.eraseColor(intColour);
		try (FileOutputStream objOut = new FileOutputStream(objFile)) {
			objBitmap.compress(Bitmap.CompressFormat.PNG, 100, objOut);
		}
	}

	/** AsyncTask's serial executor runs tasks in turn: once this one runs, the splash's have finished. */
	private static void waitForSplashBackgroundWork() {
		AtomicBoolean blnDone = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> blnDone.set(true));
		// Waits up to ten seconds for the marker task to run.
		assertTrue(Host.runUntil(blnDone::get, 10000));
	}

	private static int colour(ImageButton objButton) {
		// Returns 0 while the button is hidden or shows no decoded bitmap, which a wait on RED or
		// BLUE treats as not yet.
		if (objButton.getVisibility() != android.view.View.VISIBLE || !(objButton.getDrawable() instanceof BitmapDrawable)) {
			return 0;
		}
		// Pixel (1,1) lies inside the 40 by 10 images.
		return ((BitmapDrawable) objButton.getDrawable()).getBitmap().getPixel(1, 1);
	}

	private static void assertLink(String strUrl) {
		// getNextStartedActivity removes the intent it returns, so consecutive calls check
		// successive launches.
		Intent objIntent = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, objIntent.getAction());
		assertEquals(strUrl, objIntent.getDataString());
	}

	private static Intent homeIntent(ArrayList<Station> arrStations) {
		// The home expects the station list and the current station ID; 2br matches the carousel
		// file name used in the first test.
		return new Intent(Host.app(), UKRDRadioAppHome.class).putParcelableArrayListExtra("stations", arrStations).putExtra("currentStationID", "2br");
	}

	private static UKRDRadioAppHome startHome(ArrayList<Station> arrStations) {
		return Robolectric.buildActivity(UKRDRadioAppHome.class, homeIntent(arrStations)).setup().get();
	}

	private static ArrayList<Station> askingStations(boolean blnAnnoying) {
		ArrayList<Station> arrStations = Station.loadStations(Host.app());
		// Only the first station is changed, so the prompt depends on the station picked by ID.
		arrStations.get(0).blnAskForLogin = true;
		arrStations.get(0).blnAskForLoginAnnoying = blnAnnoying;
		return arrStations;
	}

	private static DialogFragment dialog(UKRDRadioAppHome objHome, String strTag) {
		// Runs pending fragment transactions first, since showing a dialog commits asynchronously.
		ShadowLooper.idleMainLooper();
		DialogFragment objDialog = (DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag(strTag);
		assertNotNull(strTag, objDialog);
		return objDialog;
	}

	private static Intent openSettings(UKRDRadioAppHome objHome) {
		// Item ID 1 must open Settings, as the assertion below checks.
		shadowOf(objHome).clickMenuItem(1);
		Intent objIntent = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Settings.class.getName(), objIntent.getComponent().getClassName());
		return objIntent;
	}

	private static Carousel carousel(String strUrl, boolean blnHide, int intMax) {
		Carousel objCarousel = new Carousel();
		objCarousel.strXMLURL = strUrl;
		objCarousel.blnHideSlidesWithNoLinkURL = blnHide;
		// The tests pass -1 for a carousel that should show all of its slides.
		objCarousel.intMaxSlidesToDisplay = intMax;
		return objCarousel;
	}

	/**
	 * Joins the advert IDs with commas in list order, such as 2,3,1.
	 */
	private static String ids(Adverts objAdverts) {
		StringBuilder objIds = new StringBuilder();
		for (Advert objAdvert : objAdverts.arrCarouselAdverts) {
			objIds.append(objIds.length() > 0 ? "," : "").append(objAdvert.strID);
		}
		return objIds.toString();
	}
}
