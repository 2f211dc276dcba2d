package com.daldedor.radioapp.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.ImageLoaderLoader;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.UKRDRadioAppHome;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

/**
 * Turns incoming Firebase data messages into notifications, filtering news by the user's
 * subscriptions and reporting analytics.
 */
public class MessagingService extends FirebaseMessagingService
{

    private final static String TAG_NAME = "firebase.MessagingService";


    @Override
    public void onMessageReceived (RemoteMessage objRemoteMessage)
    {
        Log.d(TAG_NAME, "onMessageReceived()");

        super.onMessageReceived(objRemoteMessage);

        try
        {
            Log.d(TAG_NAME, " From: " + objRemoteMessage.getFrom());

            Map<String, String> objRawData = objRemoteMessage.getData();
            // Messages without a data payload are dropped.
            if (objRawData == null || objRawData.size() == 0)
            {
                Log.e(TAG_NAME, "No data found in message");
                return;
            }

            SharedPreferences objSharedPreferences = getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);

            //  Determine the module from which this notification was sent
            String strModule = null;

            try
            {
                // The module is the segment after ".radio-cms."; a sender like
                // "x.radio-cms.news.y" gives "news". With no match, strModule stays null and
                // defaults apply.
                Pattern regex = Pattern.compile("\\.radio-cms\\.([^.]*)\\.");
                Matcher regexMatcher = regex.matcher(objRemoteMessage.getFrom());
                if (regexMatcher.find())
                {
                    strModule = regexMatcher.group(1);
                }
            }
            catch (PatternSyntaxException e)
            {
                // Syntax error in the regular expression
            }

            //  Determine which icon to use for this notification
            int intSmallIconResource;
            if (strModule != null && strModule.equalsIgnoreCase("news"))
            {
                intSmallIconResource = R.drawable.ubc_tabbar_news;
            }
            else
            {
                intSmallIconResource = R.drawable.notification_icon;
            }

            // getString and getBoolean throw when a key is absent, which ends in the outer catch;
            // "url" and "title" are needed by every message, plus "breaking" and
            // "commonCategoryNamePkids" for news.
            JSONObject objData = new JSONObject(objRawData);

            //  News items should only be shown if the user has subscribed for them
            if (strModule != null && strModule.equalsIgnoreCase("news"))
            {
                boolean blnRaiseNotification = false;

                // Breaking news is on unless the user has switched it off, as its switch in Settings shows.
                if (objData.getBoolean("breaking") && objSharedPreferences.getBoolean("com.daldedor.radioapp.notifications.news.breaking", true))
                {
                    //  Breaking news -> Show if the user has opted in
                    blnRaiseNotification = true;
                }

                if (!blnRaiseNotification)
                {
                    //  Determine if the user is subscribed for any of the categories this item has been posted in
                    String[] arrCommonCategoryNamePkids = objData.getString("commonCategoryNamePkids").replace("[","").replace("]","").split(",");
                    for (String strPkid : arrCommonCategoryNamePkids)
                    {
                        // An unknown category defaults to true, so one unset category is enough to
                        // show the item.
                        if (objSharedPreferences.getBoolean("com.daldedor.radioapp.notifications.news." + strPkid, true))
                        {
                            blnRaiseNotification = true;
                        }
                    }
                }

                if (!blnRaiseNotification)
                {
                    return;
                }
            }

            //  Determine which view should appear when the user opens the app from the notification
            int intViewToShow;
            int intViewToEmulate;

            if (objData.getString("url") != null && !objData.getString("url").isEmpty())
            {
                // A URL opens the web page view; VIEW_DEFAULT leaves the choice to the app.
                intViewToShow = UKRDRadioAppHome.VIEW_WEB_PAGE;
                intViewToEmulate = intViewToShow;
            }
            else
            {
                intViewToShow = UKRDRadioAppHome.VIEW_DEFAULT;  //  Don't specify - let the app show using default behaviour
                intViewToEmulate = intViewToShow;
            }

            //  News
            if (strModule != null && strModule.equalsIgnoreCase("news"))
            {
                // Only news makes the emulated view differ from the shown one.
                intViewToEmulate = UKRDRadioAppHome.VIEW_NEWS;
            }


            // optString returns the empty default when "imageUrl" is missing, so this key is
            // optional.
            if (objData.optString("imageUrl", "").isEmpty())
            {
                //  No image - just display notification
                displayNotification(objData, intSmallIconResource, null, intViewToShow, intViewToEmulate);
            }
            else
            {
                //  Notification has an image - download the image then display
                final int intIconResource = intSmallIconResource;
                final int intShowView = intViewToShow;
                final int intEmulateView = intViewToEmulate;
                // The download is asynchronous and every outcome still shows the notification.
                // Analytics below does not wait for it.
                ImageLoaderLoader.getInstance(this).loadImage(objData.getString("imageUrl"), new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingComplete (String strImageUrl, View objView, Bitmap objLoadedImage)
                    {
                        displayNotification(objData, intIconResource, objLoadedImage, intShowView, intEmulateView);
                    }

                    @Override
                    public void onLoadingFailed (String imageUri, View view, FailReason failReason)
                    {
                        //  Failed to download image for the notification - just display notification as normal
                        Log.e(TAG_NAME, "Failed to load notification image [" + imageUri + "]: " + failReason.toString());
                        displayNotification(objData, intIconResource, null, intShowView, intEmulateView);
                    }

                    @Override
                    public void onLoadingCancelled (String imageUri, View view)
                    {
                        //  Image download was cancelled
                        displayNotification(objData, intIconResource, null, intShowView, intEmulateView);
                    }
                });
            }


            //  Send analytics data for this message
            GoogleApiAvailability objApiAvailability = GoogleApiAvailability.getInstance();
            String strGoogleAnalyticsTrackingId = objSharedPreferences.getString("com.daldedor.radioapp.analytics", "");

            // Analytics needs both Play services and a configured tracking id.
            if (objApiAvailability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !strGoogleAnalyticsTrackingId.isEmpty())
            {
                //  Google play services available - initialize analytics tracker
                GoogleAnalytics objAnalytics = GoogleAnalytics.getInstance(this);
                objAnalytics.setLocalDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
                Tracker objTracker = objAnalytics.newTracker(strGoogleAnalyticsTrackingId);
                objTracker.enableAdvertisingIdCollection(true);

                //  Add notification received event
                objTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Notification")
                        .setAction(objRemoteMessage.getFrom())
                        .setLabel(objData.getString("title"))
                        .build());

                String strPostedTimestamp = objData.getString("posted");
                if (strPostedTimestamp != null && !strPostedTimestamp.isEmpty())
                {
                    // A non-numeric value throws here and is caught outside, after the
                    // notification is already displayed or queued.
                    int intPostedTimestamp = Integer.parseInt(strPostedTimestamp);
                    if (intPostedTimestamp > 0)
                    {
                        //  Add event detailing delay from notification being posted to handset receiving it
                        long intDelay = ((System.currentTimeMillis() - objSharedPreferences.getLong("com.daldedor.exaget.time_delta_between_device_and_server", 0)) / 1000) - intPostedTimestamp;
                        Log.d(TAG_NAME, " => Delay: " + intDelay);

                        objTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Notification")
                                .setAction("Delivery Delay")
                                .setValue(intDelay)
                                .build());
                    }
                }

            }
        }
        catch (Exception e)
        {
            // Any failure stops the remaining steps, including the notification if it was not yet
            // displayed.
            Log.exception(this, TAG_NAME, e, "Error handling notification message");
        }
    }


    private void displayNotification (JSONObject objData, int intSmallIconResource, Bitmap objThumbnailImage)
    {
        // Defaults to VIEW_DEFAULT, so the app uses its default behaviour.
        displayNotification(objData, intSmallIconResource, objThumbnailImage, UKRDRadioAppHome.VIEW_DEFAULT);
    }

    private void displayNotification (JSONObject objData, int intSmallIconResource, Bitmap objThumbnailImage, int intViewToShow)
    {
        // Emulated view equals the shown view, so no emulate extra is added.
        displayNotification(objData, intSmallIconResource, objThumbnailImage, intViewToShow, intViewToShow);
    }

    private void displayNotification (JSONObject objData, int intSmallIconResource, Bitmap objThumbnailImage, int intViewToShow, int intViewToEmulate)
    {
        try
        {
            Intent objIntent = new Intent(this, UKRDRadioAppHome.class);
            // CLEAR_TOP reuses an existing home activity instead of stacking another.
            objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.showViewOnLoad", intViewToShow);

            // VIEW_NEWS is right only because news is the sole case where the two views differ.
            if (intViewToEmulate != intViewToShow)
            {
                //  Emulate a particular tab so that, once the notification view has been closed, we show the appropriate tab
                objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.emulateViewOnLoad", UKRDRadioAppHome.VIEW_NEWS);
            }

            try
            {
                // "url" and "play" are optional here; a missing key is ignored.
                if (!objData.getString("url").isEmpty())
                {
                    //  This message should also display a URL when the app is first opened
                    objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.showUrlOnLoad", objData.getString("url"));
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (objData.getBoolean("play"))
                {
                    //	This notification is designed to start playing when opened
                    objIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", true);
                }
            }
            catch (Exception e)
            {
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
            // PendingIntent whose extras the latest message overwrites.
            PendingIntent objPendingIntent = PendingIntent.getActivity(this, 0, objIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri objDefaultNotificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder objNotificationBuilder = (NotificationCompat.Builder)new NotificationCompat.Builder(this)
                    .setSmallIcon(intSmallIconResource)
                    .setContentTitle(objData.getString("title"))
                    .setContentText(objData.getString("description"))
                    .setAutoCancel(true)
                    .setSound(objDefaultNotificationSoundUri)
                    .setContentIntent(objPendingIntent);

            if (objThumbnailImage != null)
            {
                //  We have downloaded an image to show with this notification
                objNotificationBuilder.setLargeIcon(objThumbnailImage);
            }

            NotificationManager objNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 0 makes each new notification replace the previous one.
            objNotificationManager.notify(0, objNotificationBuilder.build());
        }
        catch (Exception e)
        {
            Log.e(TAG_NAME, "Exception thrown creating message notification");
            e.printStackTrace();
        }
    }

}
