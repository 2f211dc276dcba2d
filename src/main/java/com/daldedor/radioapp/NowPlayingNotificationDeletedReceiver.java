/*
 * Forwards the dismissal of the now-playing notification to the player service as a startService
 * command with a dedicated action and no other data.
 */
package com.daldedor.radioapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives indication that user has dismissed "now playing" notification
 */
public class NowPlayingNotificationDeletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context objContext, Intent objReceivedIntent) {
        Intent objPlayerServiceIntent = new Intent(objContext, UKRDRadioPlayerService.class);
        objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_NOW_PLAYING_NOTIFICATION_DISMISSED);
        objContext.startService(objPlayerServiceIntent);
    }
}
