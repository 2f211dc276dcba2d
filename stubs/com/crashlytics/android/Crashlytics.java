// Stand-in for Crashlytics (com.crashlytics.android), a crash-reporting service that no registry
// serves: it writes what it is given to the Android log (tag "Crashlytics" where the caller gives
// none) instead of a crash report. As the real one, it throws IllegalStateException when it is
// used before Fabric.with().
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	private static final String TAG_NAME = "Crashlytics";

	public static void log(String strMessage) {
		checkInitialized();
		Log.d(TAG_NAME, strMessage);
	}

	public static void log(int intPriority, String strTag, String strMessage) {
		checkInitialized();
		Log.println(intPriority, strTag, strMessage);
	}

	public static void logException(Throwable objThrowable) {
		checkInitialized();
		Log.e(TAG_NAME, "Non-fatal exception", objThrowable);
	}

	private static void checkInitialized() {
		if (!Fabric.isInitialized()) {
			throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) first");
		}
	}
}
