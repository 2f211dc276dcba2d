/*
 * Turns media-button and headset-plug broadcasts into start, stop or toggle commands, sent to the
 * player service as Intent actions through startService. Media keys are handled only on key-down.
 * An unplugged headset stops playback unless the user has turned that setting off, and a headset
 * event delivered as the initial sticky broadcast is ignored.
 */
package com.daldedor.radioapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.daldedor.lib.Log;

/**
 * Receives broadcasts intended to control music playback
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    private static final String TAG_NAME = "MusicIntentReceiver";

    @Override
    public void onReceive(Context objContext, Intent objReceivedIntent) {
        Intent objPlayerServiceIntent = new Intent(objContext, UKRDRadioPlayerService.class);

        if (objReceivedIntent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            // attempt to handle media button event

            if (objReceivedIntent.getExtras() != null && objReceivedIntent.getExtras().get(Intent.EXTRA_KEY_EVENT) != null) {
                KeyEvent keyEvent = (KeyEvent) objReceivedIntent.getExtras().get(Intent.EXTRA_KEY_EVENT);

                // Each press also delivers a key-up event; acting on both would send two commands,
                // for example toggling twice and undoing the press.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        // Both keys send the same toggle action; there is no separate pause
                        // action.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_TOGGLE);
                            objContext.startService(objPlayerServiceIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_STOP);
                            objContext.startService(objPlayerServiceIntent);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_START);
                            objContext.startService(objPlayerServiceIntent);
                            break;
                        default:
                            Log.d(TAG_NAME, "Unhandled key event: " + keyEvent.getKeyCode());
                    }
                }
            }
        } else if (objReceivedIntent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // handle headset plugged in / unplugged status
            if (!this.isInitialStickyBroadcast()) {
                // Errors are reported rather than thrown, so the receiver still returns normally.
                try {
                    // -1 is the fallback when the extra is missing and lands in the default
                    // branch; 0 means unplugged and 1 means plugged in.
                    int intState = objReceivedIntent.getIntExtra("state", -1);
                    switch (intState) {
                        case 0:
                            Log.d(TAG_NAME, "Headset unplugged");

                            // check user settings to determine if headset unplugged event should trigger playback stop
                            SharedPreferences objPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
                            // Defaults to true, so playback stops on unplug when the user never
                            // changed the setting.
                            boolean blnStopOnHeadphonesUnplugged = objPreferences.getBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true);

                            if (blnStopOnHeadphonesUnplugged) {
                                objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_STOP);
                                objContext.startService(objPlayerServiceIntent);
                            }
                            break;
                        case 1:
                            // Headset plugged in: do nothing
                            Log.d(TAG_NAME, "Headset plugged in");
                            break;
                        default:
                            Log.d(TAG_NAME, "Unknown headset status");
                    }
                } catch (Exception objException) {
                    // send exception report to Crashlytics
                    Log.exception(objContext, TAG_NAME, objException, "Exception thrown handling headphone event");
                }
             }
        }
    }

}
