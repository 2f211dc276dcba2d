/*
 * Variant of the alarm screen that turns the display on, appears over the lock screen and ignores
 * the Back key.
 */
package com.daldedor.radioapp;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

@SuppressWarnings("ALL")
public class AlarmAlertFullScreen extends AlarmAlert {

    @Override
    protected void onCreate(Bundle objBundle) {
        Fabric.with(this, new Crashlytics());
        super.onCreate(objBundle);
        Window w = this.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void onBackPressed() {
        // Left empty so Back cannot dismiss the alert; only the buttons or the timer close it.
        return;
    }
}
