package com.daldedor.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.SocketServer;

/**
 * The start: runs the app under Robolectric as a user launches it, prints what the screen shows
 * and writes target/start-splash.png and target/start-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Host objHost = Host.start();
		// The now-playing socket server the station names (localhost:8765), stood in for on loopback
		SocketServer objNowPlaying = new SocketServer(8765, 1000);
		// It sends the current track once a second
		String strTrack = "{\"type\":\"nowplaying\",\"track\":{\"id\":1,\"title\":\"Morning Light\",\"artist\":{\"id\":1,\"name\":\"The Example Band\"},\"release\":{\"title\":\"First Light\"}}}";
		objNowPlaying.feed("2br", strTrack, strTrack, strTrack, strTrack, strTrack);
		objNowPlaying.start();
		Intent objLauncher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		Activity objSplash = Robolectric.buildActivity(UKRDRadioApp.class, objLauncher).setup().get();
		show("Splash", objSplash, "start-splash.png");

		// The splash's background loads (carousel adverts, stations) finish within a user's 4 seconds:
		// AsyncTask's serial executor runs this once they have
		AtomicBoolean blnLoaded = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> blnLoaded.set(true));
		Host.runUntil(blnLoaded::get, 10000);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		Intent objHomeIntent = shadowOf(Host.app()).getNextStartedActivity();
		Activity objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objHomeIntent).setup().get();
		objHost.deliverStartedServices();
		Host.runUntil(() -> Host.visibleTexts(objHome.getWindow().getDecorView()).contains("Morning Light"), 5000);
		show("Home", objHome, "start-home.png");
		objNowPlaying.stop();
	}

	private static void show(String strName, Activity objActivity, String strFile) throws Exception {
		View objDecor = objActivity.getWindow().getDecorView();
		System.out.println("=== " + strName + " shows:\n" + Host.visibleTexts(objDecor));
		Host.screenshot(objDecor, new File("target", strFile));
	}
}
