/*
 * Holds one alarm's settings and turns them into AlarmManager broadcasts aimed at AlarmHandler. An
 * Alarm is loaded from or saved through DbAdapter. updateAlarm then either cancels it or schedules
 * its next firing time, taken from hour and minute or from a given date, and returns a sentence
 * describing what was set. Programme alarms are toggled through handleProgrammeAlarm, and snooze
 * reschedules a one-off time. Parcelable support lets an Alarm travel in Intents and saved state.
 * Request codes come from intID, so each alarm ID owns one main broadcast and, for dated alarms,
 * one five-minute warning broadcast.
 */
package com.daldedor.radioapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Log;
import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.epg.Programme;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Alarm implements Parcelable {
    /**
     * strName values that mark the wake-up alarm and the sleep alarm. Any other name, such as a
     * programme's unique ID, is labelled a schedule alarm by updateAlarm and getTimeAsString.
     */
    public static final String ALARM_ID = "!alarm";
    public static final String SLEEP_ID = "!sleep";
    private static final String TAG_NAME = "Alarm";

    public static final int ALARM_REPEAT_TYPE_ONE_OFF = 0;
    public static final int ALARM_REPEAT_TYPE_REPEATS = 1;

    /**
     * Intent extra keys. updateAlarm stores the alarm ID under INTENT_ALARM_ID as a long, and
     * marks the warning broadcast with INTENT_ALARM_5_MINUTE_WARNING set to true.
     */
    public static final String INTENT_ALARM_ID = "com.daldedor.radioapp.Alarm.alarm_id";
    public static final String INTENT_ALARM_STATION = "com.daldedor.radioapp.Alarm.station";
    public static final String INTENT_ALARM_5_MINUTE_WARNING = "com.daldedor.radioapp.Alarm.5_minute_warning";

    public Alarm() {
    }

    /**
     * Restores every field in the order writeToParcel wrote them; CREATOR uses this.
     */
    public Alarm(Parcel objParcelIn) {
        this.readFromParcel(objParcelIn);
    }

    /**
     * Row ID. Cast to int it becomes the PendingIntent request code, and that value plus 100000 is
     * the code of the five-minute warning.
     */
    public long intID;
    public String strName;
    /**
     * Time of day for hour-and-minute alarms, with a 24-hour hour, read by getCalendar and
     * getTimeAsString.
     */
    public int intHour;
    public int intMinute;
    public boolean blnEnabled;
    /**
     * When true, the day flags below pick the days named in the result text. updateAlarm forces it
     * false whenever it is given an explicit date.
     */
    public boolean blnRepeats;
    public boolean blnMonday;
    public boolean blnTuesday;
    public boolean blnWednesday;
    public boolean blnThursday;
    public boolean blnFriday;
    public boolean blnSaturday;
    public boolean blnSunday;
    /**
     * Set to the explicit firing date by updateAlarm and null otherwise; writeToParcel records
     * null with a 0 marker.
     */
    public Date dtAbsolute = null;
    /**
     * Shown by AlarmAlert for any alarm that is not the wake-up alarm. Programme alarms take the
     * programme's name and description.
     */
    public String strTitle;
    public String strDescription;

    /**
     * Opens a new DbAdapter and returns its getAlarm result for this ID. handleProgrammeAlarm
     * treats a null from getAlarm as no stored alarm.
     */
    static Alarm getAlarmById(String strAlarmID, Context objContext) {
        DbAdapter objDbAdapter = new DbAdapter(objContext);
        objDbAdapter.open();
        return objDbAdapter.getAlarm(strAlarmID);
    }

    /**
     * Persists through a fresh DbAdapter; updateAlarm calls this during a snooze, before
     * scheduling.
     */
    public void save(Context objContext) {
        DbAdapter objDbAdapter = new DbAdapter(objContext);
        objDbAdapter.open();
        objDbAdapter.saveAlarm(this);
    }

    /**
     * Builds the next moment at intHour:intMinute with seconds zeroed, starting from today; the
     * day flags are not consulted. Example: at 07:30:20 an alarm for 07:30 falls before now, so it
     * moves to 07:30 tomorrow, while one for 07:31 stays today.
     */
    private Calendar getCalendar() {
        Calendar objCalendar = Calendar.getInstance();
        Calendar objNow = Calendar.getInstance();
        objCalendar.set(Calendar.HOUR_OF_DAY, intHour);
        objCalendar.set(Calendar.MINUTE, intMinute);
        objCalendar.set(Calendar.SECOND, 0);

        if (objCalendar.before(objNow) || objCalendar.equals(objNow)) {
            Log.d(TAG_NAME, "Adding 1 day to alarm date so it correctly fires tomorrow... (before:" + (objCalendar.before(objNow) ? "true" : false) + ", equals: " + objCalendar.equals(objNow) + ")");
            // Adding to DAY_OF_WEEK advances the date by one day, rolling over the month and year
            // as needed.
            objCalendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        return objCalendar;
    }

    /**
     * Schedules from intHour and intMinute, or only cancels if the alarm is disabled.
     */
    static String updateAlarm(Alarm objAlarm, Context objContext) {
        return updateAlarm(objAlarm, objContext, null, false);
    }

    /**
     * Schedules a one-off at dtToFire together with its five-minute warning.
     */
    static String updateAlarm(Alarm objAlarm, Context objContext, Date dtToFire) {
        return updateAlarm(objAlarm, objContext, dtToFire, false);
    }

    /**
     * Returns the confirmation text, or an empty string when cancelling or when a repeating alarm
     * has no days. With blnEnabled false it only cancels. Given a date, it fires once at that
     * date; otherwise it fires at the next hour:minute from getCalendar.
     */
    private static String updateAlarm(Alarm objAlarm, Context objContext, Date dtToFire, boolean blnIsSnooze) {
        Log.d(TAG_NAME, "updateAlarm(" + objAlarm.strName + ", <Context>, " + (dtToFire == null ? "<null>" : dtToFire.toString()) + "," + (blnIsSnooze ? "true" : "false") + ")");

        Intent objAlarmIntent = new Intent(objContext, AlarmHandler.class);
        objAlarmIntent.putExtra(Alarm.INTENT_ALARM_ID, objAlarm.intID);

        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and refreshes its
        // extras. Setting or cancelling with it therefore replaces whatever was scheduled before
        // for this alarm.
        PendingIntent objSender = PendingIntent.getBroadcast(objContext, (int) objAlarm.intID, objAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager objAlarmManagerService = (AlarmManager) objContext.getSystemService(Context.ALARM_SERVICE);
        String strResult = "";

        // A snooze re-enables the alarm and stores that before scheduling, so a snoozed alarm that
        // had been turned off still fires.
        if (blnIsSnooze) {
            objAlarm.blnEnabled = true;
            objAlarm.save(objContext);
        }
        if (objAlarm.blnEnabled) {
            Calendar objCalendar = Calendar.getInstance();

            // Schedule the alarm!
            if (dtToFire == null) {
                objCalendar = objAlarm.getCalendar();
                DateFormat objDateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.UK);
                Log.d(TAG_NAME, " => No date specified, calculated next alarm due: " + objDateFormat.format(objCalendar.getTime()));
            } else {
                objCalendar.setTime(dtToFire);
                // A dated alarm fires once, so repeat is switched off on the object. updateAlarm
                // itself does not save these two changes.
                objAlarm.blnRepeats = false;
                objAlarm.dtAbsolute = dtToFire;

                // Snoozes skip the warning; only non-snooze dated alarms get one.
                if (!blnIsSnooze) {
                    // Setup 5 minutes before warning
                    Intent objAlarmWarningIntent = new Intent(objContext, AlarmHandler.class);
                    objAlarmWarningIntent.putExtra(Alarm.INTENT_ALARM_ID, objAlarm.intID);
                    objAlarmWarningIntent.putExtra(Alarm.INTENT_ALARM_5_MINUTE_WARNING, true);
                    // The warning uses request code ID plus 100000 so it does not replace the main
                    // broadcast. For example, alarm 7 uses codes 7 and 100007.
                    PendingIntent objWarningPendingIntent = PendingIntent.getBroadcast(objContext, (int) objAlarm.intID + 100000, objAlarmWarningIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Calendar objFiveMinuteWarningTime = Calendar.getInstance();
                    objFiveMinuteWarningTime.setTime(dtToFire);
                    // Five minutes before dtToFire. If that moment is already past, AlarmManager
                    // fires the warning at once.
                    objFiveMinuteWarningTime.add(Calendar.MINUTE, -5);
                    // setExact exists only from KitKat onwards; older versions use set, which is
                    // exact there.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        objAlarmManagerService.setExact(AlarmManager.RTC_WAKEUP, objFiveMinuteWarningTime.getTimeInMillis(), objWarningPendingIntent);
                    } else {
                        objAlarmManagerService.set(AlarmManager.RTC_WAKEUP, objFiveMinuteWarningTime.getTimeInMillis(), objWarningPendingIntent);
                    }
                }
            }

            String strName;
            // Label for the result text: wake-up alarm, sleep alarm, or anything else.
            if (objAlarm.strName.equalsIgnoreCase(Alarm.ALARM_ID)) {
                strName = (blnIsSnooze ? "Snoozed " : "") + "Alarm";
            } else if (objAlarm.strName.equalsIgnoreCase(Alarm.SLEEP_ID)) {
                strName = "Sleep";
            } else {
                strName = "Schedule Alarm";
            }

            SimpleDateFormat objDFTime = new SimpleDateFormat("h:mma", Locale.UK);

            // Stays false only for a repeating alarm with no day selected. In that case nothing is
            // scheduled and strResult stays empty.
            boolean blnCreateAlarm = false;
            if (objAlarm.blnRepeats) {
                if (objAlarm.blnMonday || objAlarm.blnTuesday || objAlarm.blnWednesday || objAlarm.blnThursday || objAlarm.blnFriday || objAlarm.blnSaturday || objAlarm.blnSunday) {
                    blnCreateAlarm = true;
                    // Time is formatted as h:mma, so 19:05 gives 7:05 followed by the AM/PM
                    // marker.
                    strResult = "Repeating " + strName + " set for " + objDFTime.format(objCalendar.getTime()) + " on ";
                    // Days are appended Monday to Sunday with a comma before each one except the
                    // first. Mon, Wed and Fri build "Mon, Wed, Fri".
                    String strDays = "";
                    if (objAlarm.blnMonday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + "Mon";
                    }
                    if (objAlarm.blnTuesday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + "Tues";
                    }
                    if (objAlarm.blnWednesday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + "Wed";
                    }
                    if (objAlarm.blnThursday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + "Thurs";
                    }
                    if (objAlarm.blnFriday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + "Fri";
                    }
                    if (objAlarm.blnSaturday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + "Sat";
                    }
                    if (objAlarm.blnSunday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + "Sun";
                    }

                    // StringFunctions.replaceLast receives the joined list with "," and " and". A
                    // single day contains no comma.
                    strDays = StringFunctions.replaceLast(strDays, ",", " and");

                    strResult += strDays + ".";
                }
            } else {
                blnCreateAlarm = true;
                strResult = "One-off " + strName + " set for " + objDFTime.format(objCalendar.getTime());
            }

            // Only one firing is registered, even for repeating alarms: the next hour:minute time
            // computed above.
            if (blnCreateAlarm) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // KitKat and higher versions of Android are inaccurate by default so we have to specifically set the alarm as being exact to wake the phone up
                    objAlarmManagerService.setExact(AlarmManager.RTC_WAKEUP, objCalendar.getTimeInMillis(), objSender);
                } else {
                    objAlarmManagerService.set(AlarmManager.RTC_WAKEUP, objCalendar.getTimeInMillis(), objSender);
                }
            }

        } else {
            // Cancel any existing alarms, and the five-minute warning, whose request code is the ID + 100000
            objAlarmManagerService.cancel(objSender);
            // Cancelling matches PendingIntents by component, action and request code, not by
            // extras. The plain alarm intent here therefore matches the warning registered under
            // ID plus 100000.
            objAlarmManagerService.cancel(PendingIntent.getBroadcast(objContext, (int) objAlarm.intID + 100000, objAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return strResult;
    }

    /**
     * Toggles an alarm for a programme, keyed by the programme's unique ID. An existing one is
     * cancelled and deleted, and false is returned. Otherwise a one-off is created at the
     * programme start with a five-minute warning, and true is returned.
     */
    public static boolean handleProgrammeAlarm(Context objContext, Programme objProgramme, DbAdapter objDB) {
        Log.d(TAG_NAME, "handleProgrammeAlarm()");
        boolean blnAlarmSetForProgramme = false;
        Alarm objAlarm = objDB.getAlarm(objProgramme.getUniqueID());
        if (objAlarm != null) {
            // Disabling first makes updateAlarm take its cancel branch, which clears both
            // broadcasts before the row is deleted.
            objAlarm.blnEnabled = false;
            Alarm.updateAlarm(objAlarm, objContext);
            objDB.deleteAlarm(objAlarm);
        } else {
            Alarm objNewAlarm = new Alarm();
            // Using the programme ID as the name makes updateAlarm label it Schedule Alarm, and
            // lets the next call find it again.
            objNewAlarm.strName = objProgramme.getUniqueID();
            objNewAlarm.blnEnabled = true;
            objNewAlarm.blnRepeats = false;
            objNewAlarm.strTitle = objProgramme.strName;
            objNewAlarm.strDescription = objProgramme.strDescription;
            // Saved before and after updateAlarm; the second save stores the blnRepeats false and
            // dtAbsolute that updateAlarm set from dtStart.
            objDB.saveAlarm(objNewAlarm);
            Alarm.updateAlarm(objNewAlarm, objContext, objProgramme.dtStart);
            objDB.saveAlarm(objNewAlarm);
            blnAlarmSetForProgramme = true;
        }

        return blnAlarmSetForProgramme;
    }

    /**
     * Describes the stored setting without scheduling anything. Unlike updateAlarm, it shows
     * today's hour:minute even when that time has passed, and uses localized day names from
     * resources. A disabled alarm gives "<name> is turned off."
     */
    String getTimeAsString(Context objContext) {
        String strProperName;
        if (strName.equalsIgnoreCase(Alarm.ALARM_ID)) {
            strProperName = "Alarm";
        } else if (strName.equalsIgnoreCase(Alarm.SLEEP_ID)) {
            strProperName = "Sleep";
        } else {
            strProperName = "Schedule Alarm";
        }


        String strResult;
        if (blnEnabled) {
            Calendar objCalendar = Calendar.getInstance();
            objCalendar.set(Calendar.HOUR_OF_DAY, intHour);
            objCalendar.set(Calendar.MINUTE, intMinute);
            objCalendar.set(Calendar.SECOND, 0);
            SimpleDateFormat objDFTime = new SimpleDateFormat("h:mma", Locale.UK);

            if (blnRepeats) {
                Resources objResources = objContext.getResources();
                // A repeating alarm with no day selected reports the alarm_not_set string.
                if (!blnMonday && !blnTuesday && !blnWednesday && !blnThursday && !blnFriday && !blnSaturday && !blnSunday) {
                    strResult = objResources.getString(R.string.alarm_not_set);
                } else {
                    strResult = "Repeating " + strProperName + " set for " + objDFTime.format(objCalendar.getTime()) + " on ";
                    String strDays = "";
                    if (blnMonday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + objResources.getString(R.string.alarm_dialog_monday_medium);
                    }
                    if (blnTuesday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + objResources.getString(R.string.alarm_dialog_tuesday_medium);
                    }
                    if (blnWednesday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + objResources.getString(R.string.alarm_dialog_wednesday_medium);
                    }
                    if (blnThursday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + objResources.getString(R.string.alarm_dialog_thursday_medium);
                    }
                    if (blnFriday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + objResources.getString(R.string.alarm_dialog_friday_medium);
                    }
                    if (blnSaturday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + objResources.getString(R.string.alarm_dialog_saturday_medium);
                    }
                    if (blnSunday) {
                        strDays += (strDays.isEmpty() ? "" : ", ") + objResources.getString(R.string.alarm_dialog_sunday_medium);
                    }

                    strDays = StringFunctions.replaceLast(strDays, ",", " and");

                    strResult += strDays + ".";
                }
            } else {
                strResult = "One-off " + strProperName + " set for " + objDFTime.format(objCalendar.getTime());
            }
        } else {
            strResult = strProperName + " is turned off.";
        }

        return strResult;
    }

    /**
     * Reschedules this alarm as a one-off intMinutes from now, without a warning; for example, 10
     * at 07:00 gives 07:10. updateAlarm also re-enables and saves it.
     */
    public void snooze(int intMinutes, Context objContext) {
        Calendar objCalendar = Calendar.getInstance();
        objCalendar.add(Calendar.MINUTE, intMinutes);
        updateAlarm(this, objContext, objCalendar.getTime(), true);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {
        objDest.writeLong(intID);
        objDest.writeString(strName);
        objDest.writeString(strTitle);
        objDest.writeString(strDescription);
        objDest.writeInt(intHour);
        objDest.writeInt(intMinute);
        if (dtAbsolute != null) {
            // Marker followed by the full timestamp
            objDest.writeInt(1);
            objDest.writeLong(dtAbsolute.getTime());
        } else {
            objDest.writeInt(0);
        }
        // Flags are packed in a fixed order, and readFromParcel unpacks them by index 0 to 8.
        boolean[] arrBooleanValues = new boolean[]{blnEnabled, blnRepeats, blnMonday, blnTuesday, blnWednesday, blnThursday, blnFriday, blnSaturday, blnSunday};
        objDest.writeBooleanArray(arrBooleanValues);
    }

    private void readFromParcel(Parcel objParcelIn) {
        intID = objParcelIn.readLong();
        strName = objParcelIn.readString();
        strTitle = objParcelIn.readString();
        strDescription = objParcelIn.readString();
        intHour = objParcelIn.readInt();
        intMinute = objParcelIn.readInt();
        int intDate = objParcelIn.readInt();
        // Marker 0 means no timestamp follows, and dtAbsolute keeps its null default.
        if (intDate > 0) {
            dtAbsolute = new Date(objParcelIn.readLong());
        }
        // The length must be nine, the count writeToParcel wrote, for readBooleanArray to accept
        // it.
        boolean[] arrBooleanValues = new boolean[9];
        objParcelIn.readBooleanArray(arrBooleanValues);
        blnEnabled = arrBooleanValues[0];
        blnRepeats = arrBooleanValues[1];
        blnMonday = arrBooleanValues[2];
        blnTuesday = arrBooleanValues[3];
        blnWednesday = arrBooleanValues[4];
        blnThursday = arrBooleanValues[5];
        blnFriday = arrBooleanValues[6];
        blnSaturday = arrBooleanValues[7];
        blnSunday = arrBooleanValues[8];
    }

    /**
     * Required by Parcelable so that Intents and Bundles can rebuild an Alarm.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
}
