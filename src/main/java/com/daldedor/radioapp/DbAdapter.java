/*
 * Keeps two kinds of app data in a local SQLite database: the chosen transmitter index for each
 * station, and alarm records. Callers build the adapter with a Context, call open() to create the
 * helper and get a writable database, run queries, then call close(); every query method uses the
 * database obtained in open(). One shared cursor mapper turns alarm rows into Alarm objects and
 * relies on a fixed 16-column order. Lookups by name go through an in-memory map that saveAlarm
 * and deleteAlarm clear per name, and the schedule queries first delete past one-off alarms.
 */
package com.daldedor.radioapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldedor.lib.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * class to retrieve and store app-related data in localised DB
 */
public class DbAdapter {

    private static final String DATABASE_NAME = "UKRDRadioPlayerApp";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open;
     * the switch in onUpgrade handles old versions 1 to 9.
     */
    private static final int DATABASE_VERSION = 10;

    // keep log tag name less than 23 chars in length
    private static final String TAG_NAME = "DbAdapter";

    /**
     * Used to build the helper and to report exceptions through Log.exception.
     */
    private Context objContext;

    // global variables
    private SQLiteDatabase objDb;
    /**
     * Set by open() together with objDb; close() closes this helper, which also closes the
     * database it handed out.
     */
    private DatabaseHelper objDbHelper;

    // variables for optimising queries
    private Map<String, Alarm> arrAlarmCache = new HashMap<>();

    /**
     * constructor
     * @param objContext
     */
    public DbAdapter(Context objContext)
    {
        this.objContext = objContext;
    }

    /**
     * opens connection to the DB
     * @return
     * @throws SQLException
     */
    public DbAdapter open() throws SQLException
    {
        // A new helper is made on each open(); getWritableDatabase runs onCreate on first use, or
        // onUpgrade when the stored version is older than DATABASE_VERSION.
        this.objDbHelper = new DatabaseHelper(objContext);
        this.objDb = objDbHelper.getWritableDatabase();

        // return parent object i.e. link to DB to calling function
        return this;
    }

    /**
     * close DB
     */
    public void close()
    {
        objDbHelper.close();
    }

    /**
     * stores selected transmitter for radio station in database
     * @param strStationID
     * @param intTransmitter
     */
    void setStationTransmitter(String strStationID, int intTransmitter)
    {
        // create new key and value pair to be inserted/updated
        ContentValues objValues = new ContentValues();
        objValues.put("station_id", strStationID);
        objValues.put("transmitter", intTransmitter);

        // The table has no unique key, so deleting before inserting keeps one row per station and
        // repeated calls replace the row rather than add one.
        objDb.delete("tbl_selected_transmitters", "station_id = ?", new String[] { String.valueOf(strStationID) });
        objDb.insert("tbl_selected_transmitters", null, objValues);
    }

    /**
     * retreives selected transmitter for station from DB
     * @param objStation
     * @return
     */
    int getStationTransmitter(Station objStation)
    {
        // -1 marks "no usable stored value"; it is replaced by the default 0 below.
        int intTransmitter = -1;

        try {
            Cursor objCursor = objDb.query("tbl_selected_transmitters", new String[] { "transmitter" }, "station_id = ?", new String[] { String.valueOf(objStation.strID) }, null, null, null);

            if (objCursor != null) {
                if (objCursor.getCount() > 0) {
                    objCursor.moveToFirst();
                    intTransmitter = objCursor.getInt(0);
                }
                objCursor.close();
            }

            // check that transmitter exists amongst list, set to 0 if it doesn't
            if ((intTransmitter > -1) && (intTransmitter > (objStation.arrTransmitters.size() - 1))) {
                intTransmitter = -1;
            }

            // Writing the default back means a later call finds a row and skips this step.
            if (intTransmitter == -1) {
                intTransmitter = 0; // if no record found, then set default transmitter 0
                setStationTransmitter(objStation.strID, intTransmitter);
            }

        }catch (Exception objException) {
            // send exception report to Crashlytics
            Log.exception(objContext, TAG_NAME, objException, "Exception thrown fetching station transmitter from database");
            // On failure the default is returned but not stored.
            intTransmitter = 0;
        }

        return intTransmitter;
    }

    /**
     * saves alarm-settings to database
     * @param objAlarm
     */
    void saveAlarm(Alarm objAlarm) {
        Log.d(TAG_NAME, "saveAlarm()");

        ContentValues objValues = new ContentValues();
        objValues.put("enabled", objAlarm.blnEnabled);
        objValues.put("hour", objAlarm.intHour);
        objValues.put("minute", objAlarm.intMinute);
        objValues.put("monday", objAlarm.blnMonday);
        objValues.put("tuesday", objAlarm.blnTuesday);
        objValues.put("wednesday", objAlarm.blnWednesday);
        objValues.put("thursday", objAlarm.blnThursday);
        objValues.put("friday", objAlarm.blnFriday);
        objValues.put("saturday", objAlarm.blnSaturday);
        objValues.put("sunday", objAlarm.blnSunday);
        objValues.put("name", objAlarm.strName);
        objValues.put("repeats", objAlarm.blnRepeats);
        // A missing date is stored as 0, not NULL; createAlarmFromCursor reads 0 as no date, but
        // the schedule queries' NOT NULL test does not exclude it.
        if (objAlarm.dtAbsolute != null) {
            objValues.put("absolute", objAlarm.dtAbsolute.getTime());
        } else {
            objValues.put("absolute", 0);
        }
        objValues.put("title", objAlarm.strTitle);
        objValues.put("description", objAlarm.strDescription);

        // A positive ID is taken as an existing row. Otherwise insert adds one and its row ID (or
        // -1 if the insert fails) is written back, so the next save of a stored alarm updates it.
        if (objAlarm.intID > 0) {
            objDb.update("tbl_alarm", objValues, "id = " + objAlarm.intID, null);
        } else {
            objAlarm.intID = objDb.insert("tbl_alarm", null, objValues);
        }

        // The name cache entry is cleared here and in deleteAlarm. The next getAlarm(name) then
        // re-reads the row, including the ID just assigned by insert.
        arrAlarmCache.remove(objAlarm.strName);
    }

    /**
     * returns alarm with given ID
     * @param intID
     * @return
     */
    Alarm getAlarm(long intID) {
        // Returns null when no row has that ID.
        Alarm objAlarm = null;

        Cursor objCursor = objDb.query("tbl_alarm",
                new String[] {"id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description"},
                "id = " + intID, null, null, null, null);

        if (objCursor != null) {
            if (objCursor.getCount() > 0) {
                objCursor.moveToFirst();
                objAlarm = createAlarmFromCursor(objCursor);
            }

            objCursor.close();
        }

        return objAlarm;
    }

    /**
     * retrieves an individual alarm by name
     * @param strName
     * @return
     */
    public Alarm getAlarm(String strName) {
        Alarm objAlarm = null;

        // Testing containsKey rather than null means a cached null (no such alarm) also skips the
        // query until saveAlarm or deleteAlarm removes that name.
        if (!arrAlarmCache.containsKey(strName)) {
            Cursor objCursor = objDb.query("tbl_alarm",
                    new String[] {"id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description"},
                    "name = ?", new String[] { String.valueOf(strName) }, null, null, null);

            if (objCursor != null) {
                if (objCursor.getCount() > 0) {
                    objCursor.moveToFirst();
                    objAlarm = this.createAlarmFromCursor(objCursor);
                }

                objCursor.close();
            }

            // cache result in memory
            arrAlarmCache.put(strName, objAlarm);
        } else {
            // Hands back the same Alarm instance on every hit, so changes a caller makes to it are
            // seen by later lookups until the entry is cleared.
            objAlarm = arrAlarmCache.get(strName);
        }

        return objAlarm;
    }

    /**
     * retrieves all alarms from database
     * @param blnActiveOnly if true, only return alarms that are enabled
     * @return
     */
    ArrayList<Alarm> getAlarms(boolean blnActiveOnly) {
        Log.d(TAG_NAME, "getAlarms()");

        ArrayList<Alarm> arrAlarms = new ArrayList<>();

        // With blnActiveOnly the WHERE clause is just the enabled column, which SQLite treats as
        // true when non-zero, so only alarms saved as enabled come back.
        Cursor objCursor = objDb.query("tbl_alarm",
                new String[] {"id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description"},
                (blnActiveOnly) ? "enabled" : null, null, null, null, null);

        // abort if DB cursor not returned
        if (objCursor != null) {
            // loop through alarms from DB, generate Alarm objects
            for (int i = 0; i < objCursor.getCount(); i++) {
                // No ORDER BY is given, so rows arrive in whatever order SQLite returns them.
                objCursor.moveToPosition(i);
                arrAlarms.add(this.createAlarmFromCursor(objCursor));
            }

            objCursor.close();
        }

        return arrAlarms;
    }

    /**
     * Retrieves all scheduled alarms (contextual alarms are excluded from this query) from database
     * @return
     */
    public ArrayList<Alarm> getScheduleAlarms() {
        // Past one-off alarms are purged first. The query then skips the reserved names !alarm and
        // !sleep and sorts by absolute ascending, so the earliest alarm comes first.
        Log.d(TAG_NAME, "getScheduleAlarms()");

        // delete expired records for tidyness
        this.deleteExpiredScheduleAlarms();

        // fetch full list
        Cursor objCursor = objDb.query("tbl_alarm",
                new String[] {"id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description"},
                "NOT absolute IS NULL AND NOT name = '!alarm' AND NOT name = '!sleep' ",
                null, null, null, "absolute");

        ArrayList<Alarm> arrAlarms = new ArrayList<>();

        // abort if DB cursor not returned
        if (objCursor != null) {
            // loop through alarms from DB, generate Alarm objects
            for (int i = 0; i < objCursor.getCount(); i++) {
                objCursor.moveToPosition(i);
                arrAlarms.add(this.createAlarmFromCursor(objCursor));
            }

            objCursor.close();
        }

        return arrAlarms;
    }

    // deletes alarm
    void deleteAlarm(Alarm objAlarm) {
        Log.d(TAG_NAME, "deleteAlarm(objAlarm)");
        // Deletes by ID only, then clears the cache entry for the alarm's name so a later
        // getAlarm(name) queries again.
        objDb.execSQL("DELETE FROM tbl_alarm WHERE id = " + objAlarm.intID);
        arrAlarmCache.remove(objAlarm.strName);
    }

    /**
     * Indexes 0 to 15 follow the projection every query here passes: id, enabled, hour, minute,
     * Monday to Sunday, name, repeats, absolute, title, description. Boolean columns read as true
     * when above 0.
     */
    private Alarm createAlarmFromCursor(Cursor objCursor) {
        Alarm objAlarm = new Alarm();
        objAlarm.intID = objCursor.getInt(0);
        objAlarm.blnEnabled = (objCursor.getInt(1) > 0);
        objAlarm.intHour = objCursor.getInt(2);
        objAlarm.intMinute = objCursor.getInt(3);
        objAlarm.blnMonday = (objCursor.getInt(4) > 0);
        objAlarm.blnTuesday = (objCursor.getInt(5) > 0);
        objAlarm.blnWednesday = (objCursor.getInt(6) > 0);
        objAlarm.blnThursday = (objCursor.getInt(7) > 0);
        objAlarm.blnFriday = (objCursor.getInt(8) > 0);
        objAlarm.blnSaturday = (objCursor.getInt(9) > 0);
        objAlarm.blnSunday = (objCursor.getInt(10) > 0);
        objAlarm.strName = objCursor.getString(11);
        objAlarm.blnRepeats = (objCursor.getInt(12) > 0);
        long intTimestamp = objCursor.getLong(13);
        // A stored 0 leaves dtAbsolute unset.
        if (intTimestamp > 0) {
            objAlarm.dtAbsolute = new Date(intTimestamp);
        }
        objAlarm.strTitle = objCursor.getString(14);
        objAlarm.strDescription = objCursor.getString(15);

        return objAlarm;
    }

    /**
     * Uses the same purge and filter as getScheduleAlarms, so the count matches that list's size.
     */
    int countScheduleAlarms() {
        Log.d(TAG_NAME, "countScheduleAlarms()");

        // delete expired records for tidyness
        this.deleteExpiredScheduleAlarms();

        // count records
        Cursor objCursor = objDb.rawQuery("SELECT COUNT(*) FROM tbl_alarm WHERE NOT absolute IS NULL AND NOT name = '!alarm' AND NOT name = '!sleep' ", null);

        // Stays -1 only if no cursor comes back; otherwise COUNT(*) always yields one row.
        int intResult = -1;
        if (objCursor != null) {
            objCursor.moveToFirst();
            intResult = objCursor.getInt(0);
            objCursor.close();
        }

        return intResult;
    }

    // deletes expired scheduled (on-off) alarms from table
    private void deleteExpiredScheduleAlarms() {
        // Compares absolute with the current time in epoch milliseconds, the unit saveAlarm stores
        // through Date.getTime(). Rows with absolute 0 also match unless named !alarm or !sleep.
        Log.d(TAG_NAME, "deleteExpiredScheduleAlarms()");

        Date datNow = new Date();
        objDb.execSQL("DELETE FROM tbl_alarm WHERE NOT absolute IS NULL AND absolute < " + datNow.getTime() + " AND NOT name = '!alarm' AND NOT name = '!sleep' ");
    }

    /**
     * Creates the schema on first open and migrates older databases; the tbl_alarm definitions in
     * onCreate and onUpgrade must stay identical.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context objContext)
        {
            super(objContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase objDb) {
            objDb.execSQL("CREATE TABLE tbl_selected_transmitters (station_id text not null, transmitter integer not null);");
            objDb.execSQL("CREATE TABLE tbl_alarm (id integer primary key not null, enabled boolean not null, hour integer not null, minute integer not null, monday boolean not null, tuesday boolean not null, wednesday boolean not null, thursday boolean not null, friday boolean not null, saturday boolean not null, sunday boolean not null, name text not null, repeats boolean not null, absolute timestamp, title text, description text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase objDb, int intOldVersion, int intNewVersion) {
            // Cases fall through. From versions 2 to 9, tbl_alarm is dropped and recreated, which
            // loses stored alarms; from version 1 it is only created. tbl_selected_transmitters is
            // left as it is, so transmitter choices survive, and any other old version changes
            // nothing.
            switch(intOldVersion) {
                case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                    objDb.execSQL("DROP TABLE tbl_alarm;");
                case 1:
                    objDb.execSQL("CREATE TABLE tbl_alarm (" +
                            "id integer primary key not null, " +
                            "enabled boolean not null, " +
                            "hour integer not null, " +
                            "minute integer not null, " +
                            "monday boolean not null, " +
                            "tuesday boolean not null, " +
                            "wednesday boolean not null, " +
                            "thursday boolean not null, " +
                            "friday boolean not null, " +
                            "saturday boolean not null, " +
                            "sunday boolean not null, " +
                            "name text not null, " +
                            "repeats boolean not null, " +
                            "absolute timestamp, " +
                            "title text, " +
                            "description text);"
                    );
            }
        }
    }

}
