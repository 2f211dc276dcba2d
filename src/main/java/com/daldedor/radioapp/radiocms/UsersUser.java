/*
 * Holds the signed-in user's profile and mirrors it into the app's private shared preferences,
 * under keys built from PREFERENCES_PREFIX plus each JSON label. The JSON constructor fills the
 * fields from a server response and then writes them all, together with a logged-in flag. The
 * Context constructor reads them back only when that flag is set. clearSharedPreferences removes
 * the same keys and the flag, so a UsersUser(Context) built afterwards keeps the Java defaults: 0,
 * null and 0.0.
 */
package com.daldedor.radioapp.radiocms;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldedor.lib.Log;

import org.json.JSONObject;

public class UsersUser {
    /**
     * Simple data object for a user, populated from JSON or from the shared preferences.
     */

    // Preference keys
    private static final String PREFERENCES_PREFIX = "com.daldedor.radioapp.usersuser.";
    /**
     * Marker key that every save writes as true; loading reads no other key unless it is true.
     */
    private static final String PREFERENCE_USER_LOGGED_IN = "logged_in";

    // JSON labels for parsing/saving
    private static final String JSON_PKID = "pk_id";
    private static final String JSON_NAME = "name";
    private static final String JSON_FIRST_NAME = "first_name";
    private static final String JSON_LAST_NAME = "last_name";
    private static final String JSON_EMAIL = "email";
    private static final String JSON_GENDER = "gender";
    private static final String JSON_LATITUDE = "latitude";
    private static final String JSON_LONGITUDE = "longitude";
    private static final String JSON_DATE_OF_BIRTH = "dob";

    private static final String TAG_NAME = "UsersUser";

    /**
     * Fields are public and set directly by the constructors. A value of -1 in intPkid or
     * intDateOfBirth after loading means that key was absent while the logged-in flag was set.
     */
    public int intPkid;
    public String strName;
    public String strFirstName;
    public String strLastName;
    public String strEmail;
    public String strGender;
    public double dblLatitude;
    public double dblLongitude;
    public int intDateOfBirth;

    /**
     * Leaves every field at its Java default and touches no storage.
     */
    public UsersUser(){

    }

    /**
     * Load existing values from the shared preferences (if set)
     * @param objContext
     */
    public UsersUser(Context objContext){
        loadFromSharedPreferences(objContext);
    }

    /**
     * Create new user and save from JSON response
     *
     * @param objContext
     * @param objUserJson
     */
    public UsersUser(Context objContext, JSONObject objUserJson){
        // Fields are assigned in order. If a key is missing or cannot be converted, its getter
        // throws: earlier fields keep their values, later ones stay at their defaults, and the
        // save that follows is skipped.
        try{
            intPkid = objUserJson.getInt(JSON_PKID);
            strName = objUserJson.getString(JSON_NAME);
            strFirstName = objUserJson.getString(JSON_FIRST_NAME);
            strLastName = objUserJson.getString(JSON_LAST_NAME);
            strEmail = objUserJson.getString(JSON_EMAIL);
            strGender = objUserJson.getString(JSON_GENDER);
            dblLatitude = objUserJson.getDouble(JSON_LATITUDE);
            dblLongitude = objUserJson.getDouble(JSON_LONGITUDE);
            intDateOfBirth = objUserJson.getInt(JSON_DATE_OF_BIRTH);

            // Saving only after every field has parsed means the stored profile and the logged-in
            // flag are written only for a complete response.
            saveToSharedPreferences(objContext);
        } catch (Exception e){
            Log.e(TAG_NAME, "Exception thrown while populating UsersUser object from JSON object");
            e.printStackTrace();
        }
    }

    private void saveToSharedPreferences(Context objContext) {
        SharedPreferences objSharedPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor objEditor = objSharedPreferences.edit();
        objEditor.putInt(PREFERENCES_PREFIX + JSON_PKID, intPkid);
        objEditor.putString(PREFERENCES_PREFIX + JSON_NAME, strName);
        objEditor.putString(PREFERENCES_PREFIX + JSON_FIRST_NAME, strFirstName);
        objEditor.putString(PREFERENCES_PREFIX + JSON_LAST_NAME, strLastName);
        objEditor.putString(PREFERENCES_PREFIX + JSON_EMAIL, strEmail);
        objEditor.putString(PREFERENCES_PREFIX + JSON_GENDER, strGender);
        // SharedPreferences has no double type, so the raw 64-bit pattern is stored as a long and
        // turned back with longBitsToDouble on load; for example, 0.0 is stored as 0.
        objEditor.putLong(PREFERENCES_PREFIX + JSON_LATITUDE, Double.doubleToLongBits(dblLatitude));
        objEditor.putLong(PREFERENCES_PREFIX + JSON_LONGITUDE, Double.doubleToLongBits(dblLongitude));
        objEditor.putInt(PREFERENCES_PREFIX + JSON_DATE_OF_BIRTH, intDateOfBirth);
        objEditor.putBoolean(PREFERENCES_PREFIX + PREFERENCE_USER_LOGGED_IN, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load later in the same process sees the new values.
        objEditor.apply();
    }

    private void loadFromSharedPreferences(Context objContext) {
        SharedPreferences objSharedPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        // Without the flag, every field keeps the default it had before this call.
        if(objSharedPreferences.getBoolean(PREFERENCES_PREFIX + PREFERENCE_USER_LOGGED_IN, false)){
            intPkid = objSharedPreferences.getInt(PREFERENCES_PREFIX + JSON_PKID, -1);
            strName = objSharedPreferences.getString(PREFERENCES_PREFIX + JSON_NAME, null);
            strFirstName = objSharedPreferences.getString(PREFERENCES_PREFIX + JSON_FIRST_NAME, null);
            strLastName = objSharedPreferences.getString(PREFERENCES_PREFIX + JSON_LAST_NAME, null);
            strEmail = objSharedPreferences.getString(PREFERENCES_PREFIX + JSON_EMAIL, null);
            strGender = objSharedPreferences.getString(PREFERENCES_PREFIX + JSON_GENDER, null);
            // A missing key yields 0 bits, which converts to 0.0.
            dblLatitude = Double.longBitsToDouble(objSharedPreferences.getLong(PREFERENCES_PREFIX + JSON_LATITUDE, 0));
            dblLongitude = Double.longBitsToDouble(objSharedPreferences.getLong(PREFERENCES_PREFIX + JSON_LONGITUDE, 0));
            intDateOfBirth = objSharedPreferences.getInt(PREFERENCES_PREFIX + JSON_DATE_OF_BIRTH, -1);
        }
    }

    /**
     * Static, so it can be called without an instance. Removing the logged-in flag is what makes
     * later loads skip reading the other keys.
     */
    public static void clearSharedPreferences(Context objContext){
        SharedPreferences objSharedPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor objEditor = objSharedPreferences.edit();
        objEditor.remove(PREFERENCES_PREFIX + JSON_PKID);
        objEditor.remove(PREFERENCES_PREFIX + JSON_NAME);
        objEditor.remove(PREFERENCES_PREFIX + JSON_FIRST_NAME);
        objEditor.remove(PREFERENCES_PREFIX + JSON_LAST_NAME);
        objEditor.remove(PREFERENCES_PREFIX + JSON_EMAIL);
        objEditor.remove(PREFERENCES_PREFIX + JSON_GENDER);
        objEditor.remove(PREFERENCES_PREFIX + JSON_LATITUDE);
        objEditor.remove(PREFERENCES_PREFIX + JSON_LONGITUDE);
        objEditor.remove(PREFERENCES_PREFIX + JSON_DATE_OF_BIRTH);
        objEditor.remove(PREFERENCES_PREFIX + PREFERENCE_USER_LOGGED_IN);
        objEditor.apply();
    }
}
