// Stand-in for ExoPlayer 2 (2.4-era API), which no registry serves in this form: the user agent
// helper the player service calls.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
	private Util() {}

	/** Returns "name/versionName (Linux;Android release)", with "?" for an unknown version. */
	public static String getUserAgent(Context objContext, String strApplicationName) {
		String strVersionName;
		try {
			strVersionName = objContext.getPackageManager().getPackageInfo(objContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			strVersionName = "?";
		}
		return strApplicationName + "/" + strVersionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
	}
}
