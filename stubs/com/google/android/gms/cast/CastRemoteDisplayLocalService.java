// Stand-in for Google Play services' CastRemoteDisplayLocalService (com.google.android.gms.cast),
// which no served version has with the members that the two classes of this package call:
// Callbacks, NotificationSettings, the field zzepa, zzdv(String), access$9600 and access$11000.
// Nothing in the app starts it: it only keeps what it is given and logs zzdv's messages.
package com.google.android.gms.cast;

import android.app.Service;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

public abstract class CastRemoteDisplayLocalService extends Service {
	private static final String TAG_NAME = "CastRemoteDisplayLocalService";

	public interface Callbacks {
		void onRemoteDisplaySessionError(Status objStatus);
	}

	public static final class NotificationSettings {
	}

	WeakReference<Callbacks> zzepa = new WeakReference<>(null);
	private NotificationSettings objNotificationSettings;
	private Display objDisplay;

	void zzdv(String strMessage) {
		Log.d(TAG_NAME, strMessage);
	}

	static void access$9600(CastRemoteDisplayLocalService objService, NotificationSettings objNotificationSettings) {
		objService.objNotificationSettings = objNotificationSettings;
	}

	/** The callers pass only null here; the stand-in takes it as the display, cleared after a stop. */
	static void access$11000(CastRemoteDisplayLocalService objService, Display objDisplay) {
		objService.objDisplay = objDisplay;
	}
}
