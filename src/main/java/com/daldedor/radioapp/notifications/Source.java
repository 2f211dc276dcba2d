package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldedor.lib.FileFunctions;
import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.UKRDRadioAppHome;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Source {

    private static final String TAG_NAME = "notifications.Source";
    private static final String LIVE_FILENAME = "notifications.xml";
    private static final String TEMP_FILENAME = "notifications.tmp";

    //Set once the cache update task has finished
    public boolean blnReady = false;

    public static Source updateAndPopulate(UKRDRadioAppHome objUKRDRadioAppHome) {

        //Initialise object to be returned
        Source objSource = new Source();

        //Update Cache, then populate
        UpdateSourceAsync objUpdateSource = new UpdateSourceAsync(objUKRDRadioAppHome, objSource);
        objUpdateSource.execute();

        return objSource;
    }

    /**
     * Update cached version of notifications file from the Site's custom URL or the generic URL
     * Tests downloaded file is valid first
     */
    private static boolean updateCacheFile(Context objContext, Station objCurrentStation) {

        //Prepare to track success
        boolean blnSuccess = false;

        //Catch exceptions
        try{

            //Try station's customised notifications file, then try generic
            String strGenericNotificationsXmlUrl = "http://www.radio-resources.example/resources/notifications.xml";
            String strNotificationsXmlUrl;
            if (objCurrentStation.strNotificationsUrl != null && !objCurrentStation.strNotificationsUrl.isEmpty()) {
                strNotificationsXmlUrl = objCurrentStation.strNotificationsUrl;
            } else {
                strNotificationsXmlUrl = "http://www.radio-resources.example/resources/notifications.id." + objCurrentStation.strID + ".xml";
            }

            //Get Input stream from custom URL, if can't be set to generic
            InputStream objInputStream = HttpFunctions.getInputStreamForUrl(strNotificationsXmlUrl);
            if (objInputStream == null) {
                objInputStream = HttpFunctions.getInputStreamForUrl(strGenericNotificationsXmlUrl);
            }

            //If not null, write temp file and test if valid, then replace existing
            if (objInputStream != null) {

                HttpFunctions.writeInputStreamToFile(objInputStream, TEMP_FILENAME, objContext);

                if (verifyNotificationsFileContents(TEMP_FILENAME, objContext) &&
                        FileFunctions.replaceExistingWithNew(LIVE_FILENAME, TEMP_FILENAME, objContext)) {
                    blnSuccess = true;
                }

            }

        }
        catch(Exception e){
            Log.exception(objContext, TAG_NAME, e, "Exception thrown updating notifications from online source", false);
        }

        return blnSuccess;

    }

    /**
     * Using Xml Readers, attempt to read file structure
     * If it parses successfully, it is valid
     * @param strFilename Name of the file to parse
     * @param objContext Application Context required to work with files
     * @return True if its valid, false otherwise
     */
    private static boolean verifyNotificationsFileContents(String strFilename, Context objContext){

        //Prepare to track success
        boolean blnValid = false;
        ArrayList<Category> arrCategories = null;

        try {
            arrCategories = parseFile(strFilename, objContext);
        }
        catch(Exception e){
            Log.exception(objContext, TAG_NAME, e, "Exception thrown parsing Notifications XML", false);
        }
        if (arrCategories != null) {
            blnValid = true;
        }

        return blnValid;
    }

    @Nullable
    private static ArrayList<Category> parseFile(String strFilename, Context objContext) {
        ArrayList<Category> arrCategories;

        try {
            arrCategories = parseFile(objContext.openFileInput(strFilename), objContext);
        } catch (Exception e) {
            Log.exception(objContext, TAG_NAME,e, "Exception parsing local notifications xml file");
            arrCategories = null;
        }

        return arrCategories;
    }

    @Nullable
    private static ArrayList<Category> parseFile(int intNotificationResourceId, Context objContext) {
        ArrayList<Category> arrCategories;

        try {
            arrCategories = parseFile(objContext.getResources().openRawResource(intNotificationResourceId), objContext);
        } catch (Exception e) {
            Log.exception(objContext, TAG_NAME,e, "Exception parsing notifications resource xml file");
            arrCategories = null;
        }

        return arrCategories;
    }

    //region parseFile

    /**
     * Given an input stream of a notifications file, generate Category objects from nodes
     * Category objects are a collection of Notification objects to help sort data for the UI
     *
     * @param objFileInputStream Input stream of XML file to parse, closed here
     * @param objContext Application Context used to access files
     * @return ArrayList of Category objects, or null if parsing failed
     */
    @Nullable
    private static ArrayList<Category> parseFile(InputStream objFileInputStream, Context objContext) {

        ArrayList<Category> arrCategories = new ArrayList<>();

        //Catch exceptions and handle gracefully
        try {

            //Configure Pull parser and supply input stream
            XmlPullParserFactory objXmlFactory = XmlPullParserFactory.newInstance();
            objXmlFactory.setNamespaceAware(true);
            XmlPullParser objXmlParser = objXmlFactory.newPullParser();
            objXmlParser.setInput(objFileInputStream, null);

            //Load first node in, then enter loop
            int intEventType = objXmlParser.getEventType();
            while (intEventType != XmlPullParser.END_DOCUMENT) {

                String strTag = objXmlParser.getName();

                switch (intEventType) {
                    case XmlPullParser.START_TAG:
                        if (strTag.equalsIgnoreCase("category")) {
                            arrCategories.add(new Category(objXmlParser));
                        }
                        break;
                }

                intEventType = objXmlParser.next();

            }

        } catch (Exception e) {
            Log.exception(objContext, TAG_NAME, e, "Exception thrown parsing notification XML", false);
            arrCategories = null;
        } finally {
            try {
                objFileInputStream.close();
            } catch (IOException e) {
            }
        }

        //Return list
        return arrCategories;

    }
    //endregion

    /**
     * Wrapper for parseFile used to return the categories for the UI to present to the user
     * Parses the local cached file if it exists,
     * otherwise parses the default provided in the resources file
     *
     * @param objContext Application Context used to access files
     * @return ArrayList of Category objects, or null if parsing failed
     */
    private static ArrayList<Category> getCategories(Context objContext) {
        ArrayList<Category> arrCategories;

        File objLocalCache = new File(objContext.getFilesDir(), LIVE_FILENAME);
        if (objLocalCache.exists()) {
            arrCategories = parseFile(LIVE_FILENAME, objContext);
        } else {
            arrCategories = parseFile(R.raw.notifications, objContext);
        }

        return arrCategories;
    }

    /**
     * Loop through categories and request each subscribe to firebase topics
     *
     * @param objContext Application context used to access shared preferences to check settings
     */
    public static void subscribe(Context objContext) {
        ArrayList<Category> arrCategories = getCategories(objContext);
        if (arrCategories == null) {
            return;
        }
        for (Category objCategory : arrCategories) {
            objCategory.subscribe(objContext);
        }
    }

    /**
     * Generates Checkboxes contained in notifications xml file in code and adds them to the Settings Activity
     * This allows the notifications to be generated as needed (without having to change code)
     *
     * @param objActivity Object Reference to the settings activity that needs to have checkboxes injected into it
     * @param objCheckboxes Linear layout within the settings layout where the checkboxes are inserted
     */
    public static void generateCheckboxes(AppCompatActivity objActivity, LinearLayout objCheckboxes) {

        ArrayList<Category> arrCategories = getCategories(objActivity);
        if (arrCategories == null) {
            return;
        }
        for (Category objCategory : arrCategories) {

            TextView objCategoryNameTextView = (TextView) objActivity.getLayoutInflater().inflate(R.layout.include_settings_notification_category_header, null, false);
            objCategoryNameTextView.setText("\u2022" + objCategory.getName() + ":");
            objCheckboxes.addView(objCategoryNameTextView);

            objCategory.generateCheckboxes(objActivity, objCheckboxes);

        }

    }

    //Internal async class that updates the cached notifications file and marks the source object ready
    private static class UpdateSourceAsync extends AsyncTask<Void, Void, Void> {

        private final WeakReference<UKRDRadioAppHome> objParentUKRDRadioAppHome;
        private final WeakReference<Source> objParentSource;

        UpdateSourceAsync(UKRDRadioAppHome objUKRDRadioAppHome, Source objSource) {
            objParentUKRDRadioAppHome = new WeakReference<>(objUKRDRadioAppHome);
            objParentSource = new WeakReference<>(objSource);
        }

        @Override
        protected Void doInBackground(Void... params) {

            //Update cached version of the file, that's parsed to generate subscriptions
            //and the checkboxes that user can adjust to dictate whether a notification is received
            UKRDRadioAppHome objUKRDRadioAppHome = objParentUKRDRadioAppHome.get();
            Source objSource = objParentSource.get();
            if (objUKRDRadioAppHome != null && objSource != null) {
                Context objContext = objUKRDRadioAppHome.getApplicationContext();
                Source.updateCacheFile(objContext, objUKRDRadioAppHome.getStationForApp());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            UKRDRadioAppHome objUKRDRadioAppHome = objParentUKRDRadioAppHome.get();
            Source objSource = objParentSource.get();

            if (objUKRDRadioAppHome != null && objSource != null) {
                objSource.blnReady = true;
                objUKRDRadioAppHome.subscribeToNotificationsIfReady();
            }
        }
    }


}
