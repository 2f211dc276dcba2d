/*
 * Represents one <notification> element: an id, an optional Firebase topic and a display name,
 * linked to the Module it belongs to. The user's choice is stored as a boolean in a private
 * SharedPreferences file, under a key built from the module name and the id, and defaults to true
 * when nothing is stored. subscribe reads that value and, when a full topic can be built,
 * subscribes or unsubscribes the device to match it. generateCheckboxes shows the same value as a
 * Switch and writes changes back under the same key.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.io.IOException;

import org.jetbrains.annotations.Contract;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Notification {

    /**
     * Used only to read the module name when building the preference key.
     */
    private Module objModule;

    private String strId;
    private String strTopic;
    private String strName;

    public Notification(Module objModule, XmlPullParser objXmlParser) throws IOException, XmlPullParserException {
        this.objModule = objModule;
        strId = objXmlParser.getAttributeValue(null, "id");
        // The id is required because it forms part of every preference key.
        if (strId == null || strId.isEmpty()) {
            throw new XmlPullParserException("Missing ID attribute for <notification> tag");
        }

        //Read Notification Node
        int intEventType = objXmlParser.next();
        // Holds the text seen since the latest start tag. Because it is cleared at each start tag,
        // an empty <topic/> or <name/> gives an empty string rather than a neighbour's text.
        String strText = "";
        while (intEventType != XmlPullParser.END_DOCUMENT) {

            String strTag = objXmlParser.getName();
            switch (intEventType) {
                case XmlPullParser.START_TAG:
                    strText = "";
                    break;

                case XmlPullParser.TEXT:
                    strText = objXmlParser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    // Returning on </notification> hands the parser back to
                    // Module.parseNotificationsNode while it sits on this element's end tag. Child
                    // tags other than <topic> and <name> are ignored, and if either tag is absent
                    // its field stays null.
                    if (strTag.equalsIgnoreCase("notification")) {
                        return;
                    } else if (strTag.equalsIgnoreCase("topic")) {
                        strTopic = strText;
                    } else if (strTag.equalsIgnoreCase("name")) {
                        strName = strText;
                    }
                    break;

                default:
                    break;
            }

            intEventType = objXmlParser.next();

        }

    }

    @NonNull
    @Contract(pure = true)
    private String getFullFirebaseTopic(Context objContext){
        // Returns an empty string, never null, when there is no topic or no station prefix;
        // subscribe checks isEmpty to skip Firebase in that case.
        String strTopic = "";

        //Concatenate site prefix with topic string (Firebase messaging topics follow directory structure)
        if (this.strTopic != null && !this.strTopic.isEmpty()) {
            String strStationPrefix = Station.getFolderNameForCurrentPackage(objContext);
            if (strStationPrefix != null && !strStationPrefix.isEmpty()) {
                strTopic = strStationPrefix + this.strTopic;
            }
        }

        return strTopic;
    }

    /**
     * Based on user preference, subscribe/unsubscribe device from topic and return current status
     *
     * @param objContext Application Context used to reference shared preferences
     * @return true if currently subscribed
     */
    @Contract(pure = true)
    public boolean subscribe(Context objContext) {
        boolean blnSubscribed;
        String strTopic = getFullFirebaseTopic(objContext);

        // The result follows the stored preference even when there is no topic to act on. So a
        // notification with only a name still counts toward the active total in Module.subscribe
        // and keeps its shared topics subscribed.
        if (userHasSubscribed(objContext)) {
            if (!strTopic.isEmpty()) {
                FirebaseMessaging objFirebaseMessaging = FirebaseMessaging.getInstance();
                objFirebaseMessaging.subscribeToTopic(strTopic);
            }
            blnSubscribed = true;
        } else {
            if (!strTopic.isEmpty()) {
                FirebaseMessaging objFirebaseMessaging = FirebaseMessaging.getInstance();
                objFirebaseMessaging.unsubscribeFromTopic(strTopic);
            }
            blnSubscribed = false;
        }
        return blnSubscribed;
    }

    @Contract(pure = true)
    private boolean userHasSubscribed(Context objContext) {
        SharedPreferences objSharedPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        // Defaults to true, so a notification that has never been toggled counts as subscribed and
        // its switch starts checked.
        return objSharedPreferences.getBoolean(getSharedPreferenceId(), true);
    }

    @NonNull
    @Contract(pure = true)
    private String getSharedPreferenceId() {
        //For backwards compatibility, return different preference ids for specific notifications
        if (objModule.getName().equalsIgnoreCase("news")) {
            // A module named news in any letter case maps to this lowercase key; for example,
            // module News with id 3 gives ...notifications.news.3.
            return "com.daldedor.radioapp.notifications.news." + strId;
        } else if (objModule.getName().equalsIgnoreCase("vouchers") && strId.equalsIgnoreCase("1")) {
            // Only id 1 of a vouchers module uses this fixed key without the id; id 2 falls
            // through to ...notifications.vouchers.2.
            return "com.daldedor.radioapp.notifications.vouchers";
        } else {
            // The module name keeps its case here, so module Sport with id 3 gives
            // ...notifications.Sport.3. Changing a module name or id changes the key, so a saved
            // choice is no longer found and the default of true applies.
            return "com.daldedor.radioapp.notifications." + objModule.getName() + "." + strId;
        }
    }

    void generateCheckboxes(final AppCompatActivity objActivity, LinearLayout objCheckboxes) {

        Switch objCheckbox;

        objCheckbox = (Switch) objActivity.getLayoutInflater().inflate(R.layout.include_settings_notification_checkbox, null, false);
        // strName is null if the XML had no <name> child.
        objCheckbox.setText(strName);
        objCheckbox.setChecked(userHasSubscribed(objActivity));
        objCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean blnIsChecked) {

                //Save preference
                SharedPreferences objSharedPreferences = objActivity.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor objEditor = objSharedPreferences.edit();
                objEditor.putBoolean(getSharedPreferenceId(), blnIsChecked);
                // The preference is saved before the analytics block, so a failure there does not
                // lose the user's choice.
                objEditor.apply();

                //Send Google Analytics event if Play Services is available and a tracking id is set

                try {
                    GoogleApiAvailability objApiAvailability = GoogleApiAvailability.getInstance();
                    String strGaId = objSharedPreferences.getString("com.daldedor.radioapp.analytics", "");
                    if (objApiAvailability.isGooglePlayServicesAvailable(objActivity) == ConnectionResult.SUCCESS &&
                            !strGaId.isEmpty()) {

                        GoogleAnalytics objAnalytics = GoogleAnalytics.getInstance(objActivity);
                        objAnalytics.setLocalDispatchPeriod(objActivity.getResources().getInteger(R.integer.ga_dispatchPeriod));
                        Tracker objApplicationTracker = objAnalytics.newTracker(strGaId);
                        objApplicationTracker.enableAdvertisingIdCollection(true);
                        objApplicationTracker.send(new HitBuilders.EventBuilder().setCategory("Notification")
                                .setAction((blnIsChecked) ? "Subscribed" : "Unsubscribed")
                                .setLabel(strName)
                                .build());

                    }

                } catch (Exception e) {
                    // Analytics failures are logged and swallowed, so they do not escape the
                    // listener.
                    Log.e("Notification", "Exception thrown recording notification preference event");
                    e.printStackTrace();
                }

            }
        });
        objCheckboxes.addView(objCheckbox);

    }

}
