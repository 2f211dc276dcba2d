package com.daldedor.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.WebServer;

/**
 * The host's part that Robolectric leaves out: the stand-in web server as the JVM's proxy,
 * FirebaseApp's provider, binding and starting the app's services, and running the loopers.
 */
public class Host {
	static final File WEB_ROOT = new File("stubs/www");
	private static WebServer objWebServer;
	private static Host objLast;
	ServiceController<UKRDRadioPlayerService> objPlayer;
	ServiceController<UKRDRadioNowPlayingService> objNowPlaying;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Serves the given folder from the stand-in web server, the JVM's proxy from now on. */
	static synchronized void serve(File objRoot) throws IOException {
		if (objWebServer != null) {
			objWebServer.stop();
		}
		objWebServer = WebServer.startAsProxy(objRoot.getAbsoluteFile());
	}

	/** Starts the web server, FirebaseApp and the app's two bound services. */
	static Host start() throws IOException {
		serve(WEB_ROOT);
		FirebaseApp.clearInstancesForTest();
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.daldedor.twobr.firebaseinitprovider");
		Host objHost = new Host();
		objHost.objNowPlaying = bindable(UKRDRadioNowPlayingService.class);
		objHost.objPlayer = bindable(UKRDRadioPlayerService.class);
		objLast = objHost;
		return objHost;
	}

	/**
	 * Ends a test's background work in its own environment, so that none of it reaches the next test's
	 * main thread: destroys the services of the host started last (streams, now-playing feeds) and
	 * waits for the AsyncTasks, running what they hand back.
	 */
	static void stop() {
		if (objLast != null) {
			objLast.objPlayer.destroy();
			objLast.objNowPlaying.destroy();
			objLast = null;
		}
		ThreadPoolExecutor objTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		runUntil(() -> objTasks.getActiveCount() == 0, 10000);
	}

	private static <T extends Service> ServiceController<T> bindable(Class<T> objClass) {
		ServiceController<T> objController = Robolectric.buildService(objClass).create();
		Intent objIntent = new Intent(app(), objClass);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(objIntent, new ComponentName(app(), objClass), objController.get().onBind(objIntent));
		return objController;
	}

	/** Hands the player the intents that were sent to it with startService. */
	void deliverStartedServices() {
		Intent objIntent;
		while ((objIntent = shadowOf(app()).getNextStartedService()) != null) {
			if (objIntent.getComponent() != null && objIntent.getComponent().getClassName().equals(UKRDRadioPlayerService.class.getName())) {
				objPlayer.withIntent(objIntent).startCommand(0, 1);
			}
		}
	}

	/** Runs the main looper, and lets background threads work, until the condition holds. */
	static boolean runUntil(BooleanSupplier objCondition, long lngTimeoutMs) {
		long lngEnd = System.currentTimeMillis() + lngTimeoutMs;
		while (System.currentTimeMillis() < lngEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			if (objCondition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return objCondition.getAsBoolean();
	}

	/** The texts a user can see in a view tree. */
	static String visibleTexts(View objView) {
		StringBuilder objText = new StringBuilder();
		if (objView.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (objView instanceof TextView && ((TextView) objView).getText().length() > 0) {
			objText.append(((TextView) objView).getText()).append('\n');
		}
		if (objView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) objView).getChildCount(); i++) {
				objText.append(visibleTexts(((ViewGroup) objView).getChildAt(i)));
			}
		}
		return objText.toString();
	}

	/** Serves a copy of the web files, in a folder a test may add to, with live streams long enough to play through a test. */
	static File serveCopy() throws IOException {
		File objRoot = java.nio.file.Files.createTempDirectory("www").toFile();
		copy(WEB_ROOT, objRoot);
		for (File objTransmitter : new File(objRoot, "stream.radioapp.example").listFiles()) {
			for (File objStream : objTransmitter.listFiles()) {
				try (RandomAccessFile objOut = new RandomAccessFile(objStream, "rw")) {
					objOut.setLength(4 << 20);
				}
			}
		}
		serve(objRoot);
		return objRoot;
	}

	/** Copies a folder of web files, e.g. into a test's own web root. */
	static void copy(File objFrom, File objTo) throws IOException {
		for (File objFile : objFrom.listFiles()) {
			File objTarget = new File(objTo, objFile.getName());
			if (objFile.isDirectory()) {
				copy(objFile, objTarget);
			} else {
				objTarget.getParentFile().mkdirs();
				java.nio.file.Files.copy(objFile.toPath(), objTarget.toPath());
			}
		}
	}

	/** Draws a view tree into a PNG file. */
	static void screenshot(View objView, File objFile) throws IOException {
		Bitmap objBitmap = Bitmap.createBitmap(Math.max(objView.getWidth(), 1), Math.max(objView.getHeight(), 1), Bitmap.Config.ARGB_8888);
		objView.draw(new Canvas(objBitmap));
		try (FileOutputStream objOut = new FileOutputStream(objFile)) {
			objBitmap.compress(Bitmap.CompressFormat.PNG, 100, objOut);
		}
	}
}
