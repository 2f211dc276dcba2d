/*
 * Represents one <module> element: a group of notifications plus optional shared Firebase topics,
 * which are followed while at least one of its notifications is switched on. The constructor walks
 * the element and hands <shared_topics> and <notifications> children to the two parse helpers.
 * Each helper stops at its own closing tag, so the outer loop resumes in the right place.
 * subscribe first lets every Notification apply its own topic and report whether the user has it
 * enabled, then uses that count to subscribe to or unsubscribe from each shared topic.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.Station;

import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.Contract;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Module {

    private static final String TAG_NAME = "notifications.Module";

    private Category objCategory;

    private String strName;
    /**
     * Topic names without the station prefix; subscribe adds the prefix.
     */
    private ArrayList<String> arrSharedTopics = new ArrayList<>();
    private ArrayList<Notification> arrNotifications = new ArrayList<>();

    /**
     * Instantiates a new instance of the notifications module class
     * It must have a name attribute, and is used to group notifications together
     * It should also have a notifications XML subnode under which are the different
     * notifications
     *
     * @param objXmlParser XML node that is a <module> node
     */
    Module(Category objCategory, XmlPullParser objXmlParser) throws IOException, XmlPullParserException {

        this.objCategory = objCategory;
        //Grab name
        strName = objXmlParser.getAttributeValue(null, "name");
        // The name is required because Notification.getSharedPreferenceId builds every preference
        // key from it.
        if (strName == null || strName.isEmpty()) {
            throw new XmlPullParserException("Missing name attribute for <module> tag");
        }

        //Read Modules Node
        int intEventType = objXmlParser.next();
        while (intEventType != XmlPullParser.END_DOCUMENT) {

            String strTag = objXmlParser.getName();

            switch (intEventType) {

                //Entered Node
                case XmlPullParser.START_TAG:
                    // Tag names are matched without regard to case, and other start tags are
                    // passed over.
                    if (strTag.equalsIgnoreCase("shared_topics")) {
                        parseSharedTopicsNode(objXmlParser);
                    } else if (strTag.equalsIgnoreCase("notifications")) {
                        parseNotificationsNode(objXmlParser);
                    }
                    break;

                //Closed Node
                case XmlPullParser.END_TAG:
                    // Returning here leaves the parser on </module>, so the next() call in
                    // Category moves past this element.
                    if (strTag.equalsIgnoreCase("module")) {
                        return;
                    }
                    break;

                default:
                    break;

            }

            intEventType = objXmlParser.next();

        }

    }

    @Contract(pure = true)
    public String getName() {
        return strName;
    }

    private void parseSharedTopicsNode(XmlPullParser objXmlParser) throws IOException, XmlPullParserException {
        int intEventType = objXmlParser.next();
        String strText = "";
        while (intEventType != XmlPullParser.END_DOCUMENT) {

            String strTag = objXmlParser.getName();
            switch (intEventType) {
                case XmlPullParser.START_TAG:
                    // Clearing the text at each start tag means a <topic/> with no text adds an
                    // empty string rather than the previous topic's text.
                    strText = "";
                    break;
                case XmlPullParser.END_TAG:
                    if (strTag.equalsIgnoreCase("shared_topics")) {
                        return;
                    }else if(strTag.equalsIgnoreCase("topic")){
                        // Every </topic> inside <shared_topics> appends, so duplicates are kept
                        // and each one is sent to Firebase separately.
                        arrSharedTopics.add(strText);
                    }
                    break;
                case XmlPullParser.TEXT:
                    strText = objXmlParser.getText();
                    break;
                default:
                    break;
            }

            intEventType = objXmlParser.next();
        }
    }

    /**
     * Parse through the notifications node for notifications associated with this module
     * For each notification, add to arrNotifications
     *
     * @param objXmlParser XML node currently in a <notifications> node
     */
    private void parseNotificationsNode(XmlPullParser objXmlParser) throws IOException, XmlPullParserException {

        //Read Notifications Node
        int intEventType = objXmlParser.next();
        while (intEventType != XmlPullParser.END_DOCUMENT) {

            String strTag = objXmlParser.getName();

            switch (intEventType) {
                case XmlPullParser.START_TAG:
                    if (strTag.equalsIgnoreCase("notification")) {
                        // Each Notification constructor reads up to its own </notification> before
                        // control returns here.
                        arrNotifications.add(new Notification(this, objXmlParser));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (strTag.equalsIgnoreCase("notifications")) {
                        return;
                    }
                    break;
                default:
                    break;
            }

            intEventType = objXmlParser.next();

        }

    }

    public void subscribe(Context objContext) {

        // Counts the notifications the user has enabled. For example, three notifications with one
        // switched on give 1, which keeps the shared topics subscribed, while all three off give
        // 0, which unsubscribes them.
        int intActive = 0;
        for (Notification objNotification : arrNotifications) {
            // Every notification is called, not just those before the first active one, because
            // each call also subscribes or unsubscribes that notification's own topic.
            intActive += (objNotification.subscribe(objContext)) ? 1 : 0;
        }

        //If there are topics to handle and user is subscribed to anything, subscribe to topic
        //Otherwise unsubscribe from topic
        if (arrSharedTopics != null && arrSharedTopics.size() > 0) {
            // Only the shared-topic step is inside this try; an exception from the notification
            // loop above reaches the caller.
            try {

                String strStationPrefix = Station.getFolderNameForCurrentPackage(objContext);
                // Without a station prefix, no shared topic is subscribed or unsubscribed.
                if (strStationPrefix != null && !strStationPrefix.isEmpty()) {
                    FirebaseMessaging objFirebaseMessaging = FirebaseMessaging.getInstance();

                    for(String strTopic:arrSharedTopics){
                        // The prefix is joined directly to the topic with no separator.
                        String strTopicFull = strStationPrefix+strTopic;
                        if (intActive > 0) {
                            Log.d(TAG_NAME, "Subscribed to Firebase topic: " + strTopicFull);
                            objFirebaseMessaging.subscribeToTopic(strTopicFull);
                        } else {
                            Log.d(TAG_NAME, "Unsubscribed from Firebase topic: " + strTopicFull);
                            objFirebaseMessaging.unsubscribeFromTopic(strTopicFull);
                        }
                    }

                }

            } catch (Exception e) {
                // An exception stops the remaining shared topics of this module, but it is only
                // logged, so Category goes on to the next module.
                Log.exception(objContext, TAG_NAME, e, "Exception thrown subscribing to firebase topic");
            }
        }
    }

    void generateCheckboxes(AppCompatActivity objActivity, LinearLayout objCheckboxes) {
        for (Notification objNotification : arrNotifications) {
            objNotification.generateCheckboxes(objActivity, objCheckboxes);
        }
    }

}
