// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() only records that
// the kits were set up, which Crashlytics checks before it logs. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
	private static volatile boolean blnInitialized = false;

	private Fabric() {}

	public static void with(Context objContext, Kit... arrKits) {
		blnInitialized = true;
	}

	public static boolean isInitialized() {
		return blnInitialized;
	}
}
