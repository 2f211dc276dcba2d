/*
 * Receives the system broadcasts for the app's alarms and acts on them. A boot-completed or
 * package-replaced action re-registers the stored alarms. Any other intent is treated as a fired
 * alarm, whose database id and five-minute-warning flag are read from the extras. A warning posts
 * a notification. The main firing either asks the player service to fade out, for the sleep alarm,
 * or to fade in on the current station and then opens a snooze screen. Afterwards, one-off and
 * disabled alarms are switched off and saved, and repeating alarms are registered again.
 */
package com.daldedor.radioapp;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import com.daldedor.lib.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmHandler extends BroadcastReceiver {

    private static String TAG_NAME = "AlarmHandler";

    /**
     * Main entry point into alarm handler, called when an alarm (or its five minute warning) fires,
     * or after a reboot / package update to reset the alarms.  Performs the correct action based on the Intent received.
     */
    @Override
    public void onReceive(Context objContext, Intent objIntent) {

        // Intents without an action go to handleAlarm, as does any action other than the two
        // checked here.
        if (objIntent.getAction() != null &&
                (objIntent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") ||
                 objIntent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED"))) {

            handleReboot(objContext);

        } else { // Handle an alarm

            handleAlarm(objContext, objIntent);

        }
    }

    /**
     * Re-registers all enabled alarms with Android after a reboot.
     */
    private void handleReboot(Context objContext) {

        Log.d(TAG_NAME, "Re-registering alarms after reboot...");

        DbAdapter objDbAdapter = new DbAdapter(objContext);
        objDbAdapter.open();

        // Each alarm returned for the true argument is handed to the three-argument updateAlarm
        // before the database is closed.
        ArrayList<Alarm> arrAlarms = objDbAdapter.getAlarms(true);
        for (Alarm objAlarm : arrAlarms) {
            // A programme reminder fires at its programme's date and time; the others at their hour and minute
            Alarm.updateAlarm(objAlarm, objContext, objAlarm.dtAbsolute);
        }

        objDbAdapter.close();
    }

    /**
     * Handles a fired alarm identified by the id in the Intent: shows the five minute warning, or starts / stops playback.
     */
    private void handleAlarm(Context objContext, Intent objIntent) {

        Log.d(TAG_NAME, "handleAlarm()");

        DbAdapter objDbAdapter = new DbAdapter(objContext);
        // Everything below runs inside one try, so missing extras or a null alarm from the lookup
        // end in the catch, which logs the error and closes the database.
        try {
            objDbAdapter.open();

            // The id is the numeric database key, not a name string; a missing key reads as 0.
            long intAlarmId = objIntent.getExtras().getLong(Alarm.INTENT_ALARM_ID);

            Alarm objAlarm = objDbAdapter.getAlarm(intAlarmId);
            boolean blnIsFiveMinuteWarning = objIntent.getExtras().getBoolean(Alarm.INTENT_ALARM_5_MINUTE_WARNING);

            // These branches only choose the log line; the behaviour is decided further down.
            if (blnIsFiveMinuteWarning) {
                Log.d(TAG_NAME, "Five minute warning for alarm received");
            } else if (objAlarm.strName.equalsIgnoreCase(Alarm.ALARM_ID)) {
                Log.d(TAG_NAME, "Alarm Received");
            } else if (objAlarm.strName.equalsIgnoreCase(Alarm.SLEEP_ID)) {
                Log.d(TAG_NAME, "Sleep Received");
            } else {
                Log.d(TAG_NAME, "Schedule Alarm Received [" + objAlarm.strName + "]");
            }

            // Set when the alarm must be switched off after this run: a one-off alarm that has
            // just fired, or an alarm that was already disabled.
            boolean blnUnsetAlarm = false;

            if (objAlarm.blnEnabled) {

                /*
                 * If it's a five minute warning, just set a notification
                 */
                if (blnIsFiveMinuteWarning) {

                    // The station for this package is loaded fresh for each warning. A warning
                    // never sets blnUnsetAlarm, so a one-off alarm stays enabled until its main
                    // firing.
                    ArrayList<Station> arrStations = Station.loadStations(objContext);
                    Station objCurrentStation = Station.getStationForPackage(objContext, arrStations);

                    Intent objStartIntent = new Intent(objContext, UKRDRadioAppHome.class);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the
                    // home screen and updates its extras instead of creating another.
                    PendingIntent objNotificationIntent = PendingIntent.getActivity(objContext, 0, objStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    String strNotification = objAlarm.strTitle + " " + objContext.getResources().getString(R.string.alarm_will_be_starting_in_five_minutes);

                    // The cast is needed because the builder's setters are declared to return the
                    // support-v4 builder type.
                    NotificationCompat.Builder objNotificationBuilder = (NotificationCompat.Builder)
                            new NotificationCompat.Builder(objContext)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setLargeIcon(objCurrentStation.getLogoBitmap(objContext, true))
                                    .setContentTitle(strNotification)
                                    .setContentText(objCurrentStation.strName)
                                    .setContentIntent(objNotificationIntent);

                    NotificationManagerCompat objNotificationManager = NotificationManagerCompat.from(objContext);
                    // Posting under the fixed id R.id.notification replaces any earlier
                    // notification with that id.
                    objNotificationManager.notify(R.id.notification, objNotificationBuilder.build());

                } else {

                    boolean blnActionAlarm = false;

                    // A one-off alarm always acts and is then unset; a repeating alarm acts only
                    // when the flag for today's weekday is set.
                    if (!objAlarm.blnRepeats) {
                        blnActionAlarm = true;
                        blnUnsetAlarm = true;
                    } else {
                        Calendar objToday = Calendar.getInstance();
                        // Example: a firing on a Wednesday reads blnWednesday. A weekday-only
                        // alarm therefore stays silent on Saturday and Sunday, but it is still
                        // re-registered below.
                        switch (objToday.get(Calendar.DAY_OF_WEEK)) {
                            case Calendar.SUNDAY:
                                blnActionAlarm = objAlarm.blnSunday;
                                break;
                            case Calendar.MONDAY:
                                blnActionAlarm = objAlarm.blnMonday;
                                break;
                            case Calendar.TUESDAY:
                                blnActionAlarm = objAlarm.blnTuesday;
                                break;
                            case Calendar.WEDNESDAY:
                                blnActionAlarm = objAlarm.blnWednesday;
                                break;
                            case Calendar.THURSDAY:
                                blnActionAlarm = objAlarm.blnThursday;
                                break;
                            case Calendar.FRIDAY:
                                blnActionAlarm = objAlarm.blnFriday;
                                break;
                            case Calendar.SATURDAY:
                                blnActionAlarm = objAlarm.blnSaturday;
                                break;
                        }

                        Log.d(TAG_NAME, "Re-setting alarm for tomorrow...");
                        // Re-registration happens whether or not today was an active day, so a
                        // repeating alarm keeps firing until it is disabled.
                        Alarm.updateAlarm(objAlarm, objContext);
                    }

                    if (blnActionAlarm) {

                        Log.d(TAG_NAME, "Actioning alarm...");

                        // The sleep alarm only stops playback; any other name, schedule alarms
                        // included, starts it.
                        if (objAlarm.strName.equalsIgnoreCase(Alarm.SLEEP_ID)) {

                            Log.d(TAG_NAME, "...stop...");

                            // User selected sleep - start the service to signal we want a fade out to happen.
                            Intent objPlayerServiceIntent = new Intent(objContext, UKRDRadioPlayerService.class);
                            objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_FADEOUT);
                            objContext.startService(objPlayerServiceIntent);

                        } else {

                            Log.d(TAG_NAME, "...start...");

                            ArrayList<Station> arrStations = Station.loadStations(objContext);
                            Station objCurrentStation = Station.getStationForPackage(objContext, arrStations);
                            // The transmitter number that the database holds for this station is
                            // sent along with the station.
                            int intTransmitterToListenTo = objDbAdapter.getStationTransmitter(objCurrentStation);

                            // User selected alarm or other alarm that is not sleep - start the service with fade in.
                            Intent objPlayerServiceIntent = new Intent(objContext, UKRDRadioPlayerService.class);
                            objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_FADEIN);
                            objPlayerServiceIntent.putExtra(UKRDRadioPlayerService.BUNDLE_CURRENT_STATION, objCurrentStation);
                            objPlayerServiceIntent.putExtra(UKRDRadioPlayerService.BUNDLE_CURRENT_TRANSMITTER, intTransmitterToListenTo);
                            objContext.startService(objPlayerServiceIntent);

                            // Spawn the Snooze/Stop Dialog/Screen
                            showSnooze(objAlarm.strName, objContext, objCurrentStation);

                        }

                    }
                }

            } else {
                blnUnsetAlarm = true;
            }

            if (blnUnsetAlarm) {
                // The flag is cleared before updateAlarm so the registration follows the disabled
                // state; the record is then saved, so the switch in AlarmEdit shows the alarm as
                // off.
                objAlarm.blnEnabled = false;
                Alarm.updateAlarm(objAlarm, objContext);
                objDbAdapter.saveAlarm(objAlarm);
            }

            objDbAdapter.close();

        } catch (Exception objException) {
            Log.e(TAG_NAME, objException.toString());
            objException.printStackTrace();
            // Closing here as well keeps the database from staying open when any step above
            // throws.
            objDbAdapter.close();
        }

        Log.d(TAG_NAME, "END handleAlarm()");
    }

    /**
     * Opens the snooze and stop screen, passing the alarm's name and the playing station in the
     * extras.
     */
    private void showSnooze(String strAlarmId, Context objContext, Station objCurrentStation) {

        Class c = AlarmAlert.class;

        KeyguardManager objKeyguardManager = (KeyguardManager) objContext.getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is true while the lock screen is up, and that selects the
        // full-screen variant.
        if (objKeyguardManager.inKeyguardRestrictedInputMode()) {
            // Use the full-screen alert while the device is locked.
            c = AlarmAlertFullScreen.class;
        }

        Intent objAlarmSnoozeScreenIntent = new Intent(objContext, c);
        // The alarm's name, not its numeric id, is sent under Alarm.INTENT_ALARM_ID.
        objAlarmSnoozeScreenIntent.putExtra(Alarm.INTENT_ALARM_ID, strAlarmId);
        objAlarmSnoozeScreenIntent.putExtra(Alarm.INTENT_ALARM_STATION, objCurrentStation);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        // SINGLE_TOP reuses an alert already on top, and NO_USER_ACTION keeps the interrupted
        // activity from treating this launch as the user leaving.
        objAlarmSnoozeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        objContext.startActivity(objAlarmSnoozeScreenIntent);
    }
}
