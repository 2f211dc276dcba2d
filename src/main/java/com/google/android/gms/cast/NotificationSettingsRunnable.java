package com.google.android.gms.cast;

/**
 * Hands the notification settings to the service, through access$9600, when it is run.
 */
final class NotificationSettingsRunnable implements Runnable {
    private CastRemoteDisplayLocalService service;
    private CastRemoteDisplayLocalService.NotificationSettings settings;

    NotificationSettingsRunnable(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$9600(this.service, this.settings);
    }
}
