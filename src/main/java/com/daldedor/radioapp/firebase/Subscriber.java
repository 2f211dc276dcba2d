package com.daldedor.radioapp.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldedor.radioapp.notifications.Source;

public class Subscriber extends BroadcastReceiver
{

    @Override
    public void onReceive (Context objContext, Intent objIntent)
    {
        // A null action is ignored. The boot action is compared case-insensitively, the
        // package-replaced action exactly.
        if (objIntent.getAction() != null && (objIntent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") || objIntent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")))
        {
            //  The device has just booted or the app has been updated, so re-subscribe to notifications
            Source.subscribe(objContext);
        }
    }

}
