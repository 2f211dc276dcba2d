/*
 * Robolectric tests of the home's schedule, programme reminders, the wake-up alarm, the sleep
 * timer and the alert screens. Each schedule day is an XML file that writeSchedule puts under this
 * test's own web root, built by programme(); Host.serve publishes it where the app reads the
 * station's schedule. Alarms are checked through Robolectric's AlarmManager shadow. fireNextAlarm
 * fires the earliest registered alarm and runs the main looper, so the app's handler starts its
 * services and activities; nextActivity and the started-services list show what it did. After
 * every test serveDefault stops Host, serves the default web root again and closes any proxy
 * holdWebRequests opened.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.daldedor.radioapp.epg.Feed;
import com.daldedor.radioapp.epg.Programme;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The schedule on the home, programme reminders, the wake-up alarm and the sleep timer, as a user
 * meets them, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAndAlarmsTest {
	/**
	 * One minute in milliseconds; offsets such as 60 * MINUTE are one hour.
	 */
	private static final long MINUTE = 60000;
	private static final String PREFS = "UKRDRadioAppPreferences";
	/**
	 * A field initialiser, so each test instance gets its own schedule directory.
	 */
	private final File objWebRoot = tempDir();

	/**
	 * Set only by holdWebRequests; closing it ends the accepting thread.
	 */
	private ServerSocket objHoldingProxy;

	@After
	public void serveDefault() throws Exception {
		Host.stop();
		// Points serving back at the default root, since some tests served their own.
		Host.serve(Host.WEB_ROOT);
		if (objHoldingProxy != null) {
			objHoldingProxy.close();
		}
	}

	@Test
	public void scheduleShowsEachDayAndTheCurrentProgramme() throws Exception {
		// Times are relative to now. The Morning Show began 60 minutes ago and runs 120, so it is
		// on air; the Evening Show starts in 3 hours.
		long lngNow = System.currentTimeMillis();
		// The link element gives the row its arrow.
		writeSchedule(0, programme("Morning Show", 1, lngNow - 60 * MINUTE, 120).replace("</programme>", "<link url=\"http://www.radioapp.example/2br/morning/\"/></programme>"),
				programme("Evening Show", 2, lngNow + 180 * MINUTE, 60));
		writeSchedule(1, programme("Tomorrow Breakfast", 3, lngNow + 24 * 60 * MINUTE, 60));
		Host.start();
		Host.serve(objWebRoot);
		UKRDRadioAppHome objHome = startHome().get();
		TextView objNowPlaying = (TextView) objHome.findViewById(R.id.homeNowPlaying);
		// Now playing begins with the title of the programme on air.
		assertTrue(Host.runUntil(() -> objNowPlaying.getText().toString().startsWith("Morning Show\n"), 5000));

		objHome.findViewById(R.id.homeScheduleButton).performClick();
		assertEquals(View.VISIBLE, objHome.findViewById(R.id.homeScheduleDays).getVisibility());
		assertEquals("Morning Show\nEvening Show", waitForTitles(objHome));
		// The day heading is the date in "Monday 3 March" form for the UK locale.
		assertEquals(new SimpleDateFormat("EEEE d MMMM", Locale.UK).format(new Date()), text(objHome, R.id.homeScheduleDay));
		// Today is the first day, so there is no earlier one to go back to.
		assertFalse(objHome.findViewById(R.id.homeSchedulePrevious).isEnabled());
		// The programme on air, with its link's arrow and no reminder: its title has the row's width
		ListView objList = (ListView) objHome.findViewById(R.id.homeList);
		View objOnAir = objList.getAdapter().getView(0, null, objList);
		// Measures the row at the list's width with free height, then lays it out. Without layout,
		// getWidth would be 0.
		objOnAir.measure(View.MeasureSpec.makeMeasureSpec(objList.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		objOnAir.layout(0, 0, objOnAir.getMeasuredWidth(), objOnAir.getMeasuredHeight());
		assertEquals(View.VISIBLE, objOnAir.findViewById(R.id.scheduleRowArrow).getVisibility());
		// With no reminder toggle shown, the title takes more than half the row.
		assertTrue(objOnAir.findViewById(R.id.scheduleRowTitle).getWidth() > objList.getWidth() / 2);

		objHome.findViewById(R.id.homeScheduleNext).performClick();
		assertEquals("Tomorrow Breakfast", waitForTitles(objHome));
		// No file for the day after: the "no schedule" row, and a tap on it loads the day again
		objHome.findViewById(R.id.homeScheduleNext).performClick();
		assertEquals(objHome.getString(R.string.schedule_no_data_title), waitForTitles(objHome));
		// The "no schedule" row shows an arrow, as it can be tapped.
		assertEquals(View.VISIBLE, objList.getAdapter().getView(0, null, objList).findViewById(R.id.scheduleRowArrow).getVisibility());
		writeSchedule(2, programme("Day Three Show", 4, lngNow + 48 * 60 * MINUTE, 60));
		// The file for that day now exists, so the tap's reload finds it.
		objList.performItemClick(null, 0, 0);
		assertTrue(Host.runUntil(() -> titles(objList).equals("Day Three Show"), 5000));

		objHome.findViewById(R.id.homeSchedulePrevious).performClick();
		objHome.findViewById(R.id.homeSchedulePrevious).performClick();
		// Two steps back from the third day return to today.
		assertEquals("Morning Show\nEvening Show", titles(objList));
		objHome.findViewById(R.id.homeNewsButton).performClick();
		// Switching to news hides the day controls.
		assertEquals(View.GONE, objHome.findViewById(R.id.homeScheduleDays).getVisibility());
	}

	@Test
	public void aProgrammeWithoutATimeOrADocumentTypeLeavesTheRestOfTheSchedule() throws Exception {
		long lngNow = System.currentTimeMillis();
		// One programme loses its time attribute and another gets "noon", which is not a date.
		// Both are still kept, but only the dated Morning Show is current.
		writeSchedule(0, programme("No Time Show", 1, lngNow, 60).replaceFirst(" time=\"[^\"]*\"", ""), programme("Unknown Time Show", 2, lngNow, 60).replaceFirst(" time=\"[^\"]*\"", " time=\"noon\""),
				programme("Morning Show", 3, lngNow - 60 * MINUTE, 120));
		// The same path writeSchedule uses for today, so it can be rewritten below.
		File objFile = new File(objWebRoot, "www.radioapp.example/epg/2br/" + new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date()) + ".xml");
		Host.serve(objWebRoot);
		// #YYYY#, #MM# and #DD# in the URL are filled from the given date.
		Feed objFeed = new Feed("http://www.radioapp.example/epg/2br/#YYYY#-#MM#-#DD#.xml", new Date());
		objFeed.update();
		assertEquals(3, objFeed.arrProgrammes.size());
		assertEquals("Morning Show", objFeed.getCurrentProgramme().strName);

		// A document type naming a DTD that is not served: the schedule is read without it
		Files.write(objFile.toPath(), ("<!DOCTYPE epg SYSTEM \"http://www.radioapp.example/epg/epg.dtd\">" + new String(Files.readAllBytes(objFile.toPath()), "UTF-8")).getBytes("UTF-8"));
		objFeed = new Feed("http://www.radioapp.example/epg/2br/#YYYY#-#MM#-#DD#.xml", new Date());
		objFeed.update();
		assertEquals(3, objFeed.arrProgrammes.size());
	}

	@Test
	public void reminderToggledInTheScheduleIsListedAndDeleted() throws Exception {
		// A programme three hours away, so it can take a reminder.
		long lngStart = System.currentTimeMillis() + 180 * MINUTE;
		writeSchedule(0, programme("Evening Show", 2, lngStart, 60));
		Host.start();
		Host.serve(objWebRoot);
		UKRDRadioAppHome objHome = startHome().get();
		objHome.findViewById(R.id.homeScheduleButton).performClick();
		assertEquals("Evening Show", waitForTitles(objHome));
		ListView objList = (ListView) objHome.findViewById(R.id.homeList);
		// Future programmes show the reminder toggle.
		View objToggle = objList.getAdapter().getView(0, null, objList).findViewById(R.id.scheduleRowAlarm);
		assertEquals(View.VISIBLE, objToggle.getVisibility());

		objToggle.performClick();
		assertEquals("Reminder set for Evening Show", ShadowToast.getTextOfLatestToast());
		// A reminder registers two alarms, a warning and one at the start. The earliest is the
		// warning, 5 minutes before.
		assertEquals(2, alarms().getScheduledAlarms().size());
		assertEquals(lngStart - 5 * MINUTE, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 1000);
		objToggle.performClick();
		assertEquals("Reminder removed for Evening Show", ShadowToast.getTextOfLatestToast());
		// The second tap removes both alarms.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		objToggle.performClick();
		assertEquals("Reminder set for Evening Show", ShadowToast.getTextOfLatestToast());

		// Alarms menu, then the programme reminders row
		shadowOf(objHome).clickMenuItem(2);
		// Menu item 2 starts AlarmSetup.
		AlarmSetup objSetup = Robolectric.buildActivity(AlarmSetup.class, nextActivity()).setup().get();
		// The schedule row opens the list of programme reminders.
		objSetup.findViewById(R.id.scheduleRow).performClick();
		ScheduleAlarmsList objReminders = Robolectric.buildActivity(ScheduleAlarmsList.class, nextActivity()).setup().get();
		ListView objRemindersList = (ListView) objReminders.findViewById(R.id.scheduleAlarmsListView);
		assertEquals(1, objRemindersList.getAdapter().getCount());
		View objRow = objRemindersList.getAdapter().getView(0, null, objRemindersList);
		assertTrue(Host.visibleTexts(objRow).contains("Evening Show"));
		assertEquals(View.GONE, objReminders.findViewById(R.id.scheduleAlarmsNoneFound).getVisibility());

		// Tapping a reminder asks for confirmation. The looper is idled so the dialog is shown.
		objRemindersList.performItemClick(objRow, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog objDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message ends with the programme's title after a blank line.
		assertTrue(shadowOf(objDialog).getMessage().toString().endsWith(":\n\nEvening Show"));
		// Confirming deletes the reminder: the list is hidden, the empty message shown and the
		// alarms cancelled.
		objDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, objReminders.findViewById(R.id.scheduleAlarmsNoneFound).getVisibility());
		assertEquals(View.GONE, objRemindersList.getVisibility());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void remindersListAndItsEmptyMessageFollowRemindersMadeAndDeletedElsewhere() throws Exception {
		Host.start();
		// Started with no extras, as from its own launcher entry.
		ActivityController<ScheduleAlarmsList> objController = Robolectric.buildActivity(ScheduleAlarmsList.class).setup();
		View objList = objController.get().findViewById(R.id.scheduleAlarmsListView);
		View objNoneFound = objController.get().findViewById(R.id.scheduleAlarmsNoneFound);
		DbAdapter objDB = new DbAdapter(Host.app()).open();
		Alarm objReminder = reminder("Coming Show", System.currentTimeMillis() + 60 * MINUTE);
		// Saved straight to the database, not through the list. The list only sees it when it
		// reloads on resume.
		objDB.saveAlarm(objReminder);
		objController.pause().resume();
		assertEquals(View.VISIBLE, objList.getVisibility());
		assertEquals(View.GONE, objNoneFound.getVisibility());
		// Deleted elsewhere, the reminder leaves the list empty on the next resume.
		objDB.deleteAlarm(objReminder);
		objController.pause().resume();
		assertEquals(View.VISIBLE, objNoneFound.getVisibility());
	}

	@Test
	public void wakeUpAlarmAndSleepTimerAreSetInAlarmEdit() throws Exception {
		Host.start();
		UKRDRadioAppHome objHome = startHome().get();
		// Menu item 2 starts AlarmSetup.
		shadowOf(objHome).clickMenuItem(2);
		ActivityController<AlarmSetup> objSetupController = Robolectric.buildActivity(AlarmSetup.class, nextActivity()).setup();
		AlarmSetup objSetup = objSetupController.get();
		// Nothing is set yet, so both rows say so.
		assertEquals("Alarm not set", text(objSetup, R.id.alarmDetails));
		assertEquals("Sleep timer not set", text(objSetup, R.id.sleepDetails));

		objSetup.findViewById(R.id.alarmRow).performClick();
		AlarmEdit objEdit = Robolectric.buildActivity(AlarmEdit.class, nextActivity()).setup().get();
		Calendar objAt = Calendar.getInstance();
		objAt.add(Calendar.HOUR_OF_DAY, 2);
		// Changing the picker registers the alarm at once. Two hours ahead can pass midnight, so
		// nextTime picks today or tomorrow.
		setTime(objEdit, objAt.get(Calendar.HOUR_OF_DAY), 30);
		assertEquals(nextTime(objAt.get(Calendar.HOUR_OF_DAY), 30), alarms().peekNextScheduledAlarm().getTriggerAtMs(), 1000);
		// A wake-up alarm wakes the device.
		assertEquals(AlarmManager.RTC_WAKEUP, alarms().peekNextScheduledAlarm().getType());
		((Spinner) objEdit.findViewById(R.id.alarmRepeats)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, objEdit.findViewById(R.id.alarmDayButtonLayout).getVisibility());
		objEdit.findViewById(R.id.alarmMonday).performClick();
		objEdit.findViewById(R.id.alarmFriday).performClick();

		// AlarmSetup refreshes its details on resume.
		objSetupController.pause().resume();
		// The expected time uses the same "h:mma" UK format the app shows.
		String strTime = new SimpleDateFormat("h:mma", Locale.UK).format(new Date(nextTime(objAt.get(Calendar.HOUR_OF_DAY), 30)));
		assertEquals("Repeating Alarm set for " + strTime + " on Mon and Fri.", text(objSetup, R.id.alarmDetails));

		objSetup.findViewById(R.id.sleepRow).performClick();
		// The sleep row opens the same editor for the sleep timer.
		AlarmEdit objSleepEdit = Robolectric.buildActivity(AlarmEdit.class, nextActivity()).setup().get();
		assertEquals("Sleep timer on", text(objSleepEdit, R.id.alarmEnabled));
		Calendar objSleepAt = Calendar.getInstance();
		objSleepAt.add(Calendar.HOUR_OF_DAY, 1);
		setTime(objSleepEdit, objSleepAt.get(Calendar.HOUR_OF_DAY), objSleepAt.get(Calendar.MINUTE));
		objSetupController.pause().resume();
		assertEquals("One-off Sleep set for " + new SimpleDateFormat("h:mma", Locale.UK).format(objSleepAt.getTime()), text(objSetup, R.id.sleepDetails));
		// One wake-up alarm and one sleep timer.
		assertEquals(2, alarms().getScheduledAlarms().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void alarmEditorShowsEachDayWholeOnOneLineAndInLine() throws Exception {
		Host.start();
		AlarmEdit objEdit = Robolectric.buildActivity(AlarmEdit.class, new Intent(Host.app(), AlarmEdit.class).putExtra("alarm_type", Alarm.ALARM_ID)).setup().get();
		((Spinner) objEdit.findViewById(R.id.alarmRepeats)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup objDays = (ViewGroup) objEdit.findViewById(R.id.alarmDayButtonLayout);
		for (int i = 0; i < objDays.getChildCount(); i++) {
			TextView objDay = (TextView) objDays.getChildAt(i);
			// Each day's label fits on one line.
			assertEquals(objDay.getText().toString(), 1, objDay.getLineCount());
			// The same top as the first label, so all days sit in one row.
			assertEquals(objDay.getText().toString(), objDays.getChildAt(0).getTop(), objDay.getTop());
		}
	}

	@Test
	public void wakeUpAlarmFadesInTheStationAndSleepTimerFadesItOut() throws Exception {
		Host objHost = Host.start();
		DbAdapter objDB = new DbAdapter(Host.app()).open();
		// The player last played transmitter 0; the alarm is for the one chosen for the station
		objDB.setStationTransmitter("2br", 1);
		// Commits synchronously so the values are stored before the alarm fires. The stored
		// transmitter 0 must not win over the database's 1.
		Host.app().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("com.daldedor.radioapp.current_station", "2br").putInt("com.daldedor.radioapp.current_transmitter", 0).commit();
		// A one-off alarm one minute from now.
		Alarm objWakeUp = alarm(objDB, Alarm.ALARM_ID, false, 1);
		UKRDRadioPlayerService objPlayer = objHost.objPlayer.get();
		// The stream never answers, so the player keeps its playing state without real audio, and
		// its request line is recorded.
		List<String> arrRequests = holdWebRequests();

		fireNextAlarm();
		// Peeks without removing, so deliverStartedServices still passes the intent to the player.
		Intent objFadeIn = shadowOf(Host.app()).peekNextStartedService();
		assertEquals(UKRDRadioPlayerService.ACTION_FADEIN, objFadeIn.getAction());
		// Hands the fade-in intent to the player service.
		objHost.deliverStartedServices();
		assertTrue(Host.runUntil(objPlayer::isPlaying, 5000));
		// The "west" stream request shows the database transmitter (1) was used rather than the
		// one last played.
		assertTrue(Host.runUntil(() -> arrRequests.stream().anyMatch(strRequest -> strRequest.startsWith("GET http://stream.radioapp.example/2br-west/")), 5000));
		// A one-off alarm is turned off once it has gone off
		assertFalse(objDB.getAlarm(objWakeUp.intID).blnEnabled);
		assertNull(alarms().peekNextScheduledAlarm());

		Intent objAlertIntent = nextActivity();
		assertEquals(AlarmAlert.class.getName(), objAlertIntent.getComponent().getClassName());
		AlarmAlert objAlert = Robolectric.buildActivity(AlarmAlert.class, objAlertIntent).setup().get();
		assertEquals("Good morning!", text(objAlert, R.id.txtAlarmAlertTitle));
		// With no snooze preference stored, 10 minutes is used.
		assertEquals("Snooze for 10 minutes", text(objAlert, R.id.cmdAlarmSnooze));
		objAlert.findViewById(R.id.cmdAlarmOk).performClick();
		assertTrue(objAlert.isFinishing());
		// Clears earlier starts so the sleep timer's fade-out is the next one seen.
		shadowOf(Host.app()).clearStartedServices();
		// OK closes the alert but leaves the music playing.
		assertTrue(objPlayer.isPlaying());

		// A one-off sleep timer in one minute.
		alarm(objDB, Alarm.SLEEP_ID, false, 1);
		fireNextAlarm();
		assertEquals(UKRDRadioPlayerService.ACTION_FADEOUT, shadowOf(Host.app()).peekNextStartedService().getAction());
		objHost.deliverStartedServices();
		// Fading out starts with the player still playing.
		assertTrue(objPlayer.isPlaying());
		// Within 12 simulated seconds the fade ends and the player stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertFalse(objPlayer.isPlaying());
		// A sleep timer opens no alert screen.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void programmeAlarmWarnsThenAlertsOnTheLockScreenAndAlarmsReturnAfterABoot() throws Exception {
		// Starts in 10 minutes, so the 5-minute warning is due before the start alarm.
		long lngStart = System.currentTimeMillis() + 10 * MINUTE;
		writeSchedule(0, programme("Late Show", 7, lngStart, 60), programme("Night Show", 8, lngStart + 60 * MINUTE, 60));
		Host.start();
		Host.serve(objWebRoot);
		DbAdapter objDB = new DbAdapter(Host.app()).open();
		Feed objFeed = new Feed(Station.getStationForPackage(Host.app(), Station.loadStations(Host.app())).strEPGURL, new Date());
		objFeed.update();
		Programme objProgramme = objFeed.arrProgrammes.get(0);
		// Returns true here as the reminder is newly set.
		assertTrue(Alarm.handleProgrammeAlarm(Host.app(), objProgramme, objDB));

		// The first alarm is the warning, which only posts a notification.
		fireNextAlarm();
		NotificationManager objNotifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification objWarning = shadowOf(objNotifications).getAllNotifications().get(0);
		assertEquals("Late Show will start in five minutes", objWarning.extras.getString(Notification.EXTRA_TITLE));
		// The warning does not start the player.
		assertNull(shadowOf(Host.app()).getNextStartedService());
		// The warning opens the home.
		objWarning.contentIntent.send();
		assertEquals(UKRDRadioAppHome.class.getName(), nextActivity().getComponent().getClassName());

		// The device now reads as locked, so the alert must be the full-screen one.
		shadowOf((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		// The second alarm, at the programme's start, starts the station and the alert.
		fireNextAlarm();
		Intent objFadeIn = shadowOf(Host.app()).getNextStartedService();
		assertEquals(UKRDRadioPlayerService.ACTION_FADEIN, objFadeIn.getAction());
		// The fade-in names the station "2br" as an extra.
		assertEquals("2br", ((Station) objFadeIn.getParcelableExtra(UKRDRadioPlayerService.BUNDLE_CURRENT_STATION)).strID);
		Intent objAlertIntent = nextActivity();
		assertEquals(AlarmAlertFullScreen.class.getName(), objAlertIntent.getComponent().getClassName());
		AlarmAlert objAlert = Robolectric.buildActivity(AlarmAlertFullScreen.class, objAlertIntent).setup().get();
		assertEquals("Late Show", text(objAlert, R.id.txtAlarmAlertTitle));
		// Stop on the alert stops the player and closes the screen.
		objAlert.findViewById(R.id.cmdAlarmStop).performClick();
		assertEquals(UKRDRadioPlayerService.ACTION_STOP, shadowOf(Host.app()).getNextStartedService().getAction());
		assertTrue(objAlert.isFinishing());

		// After a boot or an update only the enabled alarms are registered again, a reminder for its programme with its warning
		Alarm objWakeUp = alarm(objDB, Alarm.ALARM_ID, true, 1);
		long lngNight = objFeed.arrProgrammes.get(1).dtStart.getTime();
		// A reminder for the Night Show adds its warning and start alarms.
		assertTrue(Alarm.handleProgrammeAlarm(Host.app(), objFeed.arrProgrammes.get(1), objDB));
		Alarm objSleep = alarm(objDB, Alarm.SLEEP_ID, false, 1);
		// The sleep timer is saved disabled, so it must not come back.
		objSleep.blnEnabled = false;
		objDB.saveAlarm(objSleep);
		for (String strAction : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
			// Clears every registered alarm, as a restart would.
			alarmManager().cancelAll();
			Host.app().sendBroadcast(new Intent(strAction).setClass(Host.app(), AlarmHandler.class));
			shadowOf(Looper.getMainLooper()).idle();
			// Three alarms: the wake-up alarm and the Night Show's two, without the disabled sleep
			// timer.
			assertEquals(strAction, 3, alarms().getScheduledAlarms().size());
			// The wake-up alarm, one minute away, is the earliest. Its hour is compared with the
			// hour of that trigger time.
			assertEquals(objWakeUp.intHour, hourOf(alarms().peekNextScheduledAlarm().getTriggerAtMs()));
			List<Long> arrTimes = alarms().getScheduledAlarms().stream().map(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs).sorted().collect(Collectors.toList());
			// In time order, the second and third alarms are the Night Show's warning and start.
			assertEquals(Arrays.asList(lngNight - 5 * MINUTE, lngNight), arrTimes.subList(1, 3));
		}
	}

	@Test
	public void repeatingAlarmGoesOffOnItsDaysAndIsSetForTheNextDayEachTime() throws Exception {
		Host.start();
		DbAdapter objDB = new DbAdapter(Host.app()).open();
		// Calendar weekdays run from SUNDAY (1) to SATURDAY (7).
		int intToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		for (int intDay = Calendar.SUNDAY; intDay <= Calendar.SATURDAY; intDay++) {
			// Each day starts with no alarms registered.
			alarmManager().cancelAll();
			// Its time a minute ago, so it comes next tomorrow
			Alarm objAlarm = alarm(objDB, Alarm.ALARM_ID, true, -1);
			// Indexed by those weekday values, so index 0 is unused.
			boolean[] arrDays = new boolean[8];
			arrDays[intDay] = true;
			objAlarm.blnSunday = arrDays[1];
			objAlarm.blnMonday = arrDays[2];
			objAlarm.blnTuesday = arrDays[3];
			objAlarm.blnWednesday = arrDays[4];
			objAlarm.blnThursday = arrDays[5];
			objAlarm.blnFriday = arrDays[6];
			objAlarm.blnSaturday = arrDays[7];
			objDB.saveAlarm(objAlarm);
			// Registers the alarm again with only this day ticked.
			Alarm.updateAlarm(objAlarm, Host.app());
			// The clock has not moved when the alarm fires, so the alarm fades in only when the
			// ticked day is today.
			fireNextAlarm();
			Intent objStarted = shadowOf(Host.app()).getNextStartedService();
			assertEquals("day " + intDay, intDay == intToday, objStarted != null && UKRDRadioPlayerService.ACTION_FADEIN.equals(objStarted.getAction()));
			// Drops the alert activity today's alarm may have started, so each pass starts clean.
			shadowOf(Host.app()).clearNextStartedActivities();
			// Set again for the same time the next day, and still on
			assertEquals(1, alarms().getScheduledAlarms().size());
			// The time has passed today, so nextTime gives tomorrow at the alarm's hour and
			// minute.
			assertEquals(nextTime(objAlarm.intHour, objAlarm.intMinute), alarms().peekNextScheduledAlarm().getTriggerAtMs(), 1000);
			// A repeating alarm is not turned off after firing.
			assertTrue(objDB.getAlarm(objAlarm.intID).blnEnabled);
			// Removes this pass's alarm before the next day is tried.
			objDB.deleteAlarm(objAlarm);
		}
		// Repeating with no day ticked: nothing is registered
		alarmManager().cancelAll();
		Alarm objNoDays = new Alarm();
		objNoDays.strName = Alarm.ALARM_ID;
		objNoDays.blnEnabled = objNoDays.blnRepeats = true;
		objNoDays.blnMonday = objNoDays.blnTuesday = objNoDays.blnWednesday = objNoDays.blnThursday = objNoDays.blnFriday = objNoDays.blnSaturday = objNoDays.blnSunday = false;
		// An empty result and no registered alarm.
		assertEquals("", Alarm.updateAlarm(objNoDays, Host.app()));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void expiredRemindersArePurgedAndSnoozeLastsTheChosenMinutes() throws Exception {
		Host.start();
		DbAdapter objDB = new DbAdapter(Host.app()).open();
		long lngNow = System.currentTimeMillis();
		// One reminder an hour past, one an hour ahead.
		objDB.saveAlarm(reminder("Gone Show", lngNow - 60 * MINUTE));
		objDB.saveAlarm(reminder("Coming Show", lngNow + 60 * MINUTE));
		ScheduleAlarmsList objReminders = Robolectric.buildActivity(ScheduleAlarmsList.class).setup().get();
		ListAdapter objAdapter = ((ListView) objReminders.findViewById(R.id.scheduleAlarmsListView)).getAdapter();
		// Opening the list drops the past reminder.
		assertEquals(1, objAdapter.getCount());
		assertEquals("Coming Show", ((Alarm) objAdapter.getItem(0)).strTitle);
		// The past reminder is gone from the database too, not just hidden.
		assertEquals(1, objDB.getAlarms(false).size());

		// A one-minute snooze, committed before the alarm fires.
		Host.app().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("com.daldedor.radioapp.snooze_duration", 1).commit();
		Alarm objWakeUp = alarm(objDB, Alarm.ALARM_ID, false, 1);
		fireNextAlarm();
		Intent objAlertIntent = nextActivity();
		shadowOf(Host.app()).clearStartedServices();
		AlarmAlert objAlert = Robolectric.buildActivity(AlarmAlert.class, objAlertIntent).setup().get();
		// One minute takes the singular.
		assertEquals("Snooze for 1 minute", text(objAlert, R.id.cmdAlarmSnooze));
		long lngSnoozed = System.currentTimeMillis();
		objAlert.findViewById(R.id.cmdAlarmSnooze).performClick();
		// Snooze stops the player.
		assertEquals(UKRDRadioPlayerService.ACTION_STOP, shadowOf(Host.app()).getNextStartedService().getAction());
		// Snooze registers the alarm again one minute after the tap.
		assertEquals(lngSnoozed + MINUTE, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 1000);
		assertEquals(1, alarms().getScheduledAlarms().size());
		// Snoozing leaves the alarm enabled.
		assertTrue(objDB.getAlarm(objWakeUp.intID).blnEnabled);
		assertTrue(objAlert.isFinishing());
	}

	@Test
	public void snoozeOnTheAlertOfADeletedAlarmStopsAndCloses() throws Exception {
		Host.start();
		// The alert is for a wake-up alarm with no record in the database.
		AlarmAlert objAlert = Robolectric.buildActivity(AlarmAlert.class, new Intent(Host.app(), AlarmAlert.class).putExtra(Alarm.INTENT_ALARM_ID, Alarm.ALARM_ID)).setup().get();
		objAlert.findViewById(R.id.cmdAlarmSnooze).performClick();
		assertEquals(UKRDRadioPlayerService.ACTION_STOP, shadowOf(Host.app()).getNextStartedService().getAction());
		assertTrue(objAlert.isFinishing());
		// Snoozing a missing alarm registers nothing.
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void alertsClockStopsWhenTheAlertIsClosed() throws Exception {
		// Runs without Host.start; the alert alone is tested.
		ActivityController<AlarmAlert> objController = Robolectric.buildActivity(AlarmAlert.class, new Intent(Host.app(), AlarmAlert.class)).setup();
		objController.get().findViewById(R.id.cmdAlarmOk).performClick();
		objController.pause().stop().destroy();
		TextView objTime = (TextView) objController.get().findViewById(R.id.txtAlarmAlertTime);
		// Blanks the clock, so any tick after closing would write a time here again.
		objTime.setText("");
		// Two minutes is long enough for a ticking clock to have changed the text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("", objTime.getText().toString());
	}

	// A wake-up alarm or sleep timer for the given minutes from now, saved and registered as AlarmEdit does
	private static Alarm alarm(DbAdapter objDB, String strName, boolean blnRepeats, int intMinutes) {
		// Negative minutes put the time in the past, so the alarm's next occurrence is tomorrow.
		Calendar objAt = Calendar.getInstance();
		objAt.add(Calendar.MINUTE, intMinutes);
		Alarm objAlarm = new Alarm();
		objAlarm.strName = strName;
		objAlarm.blnEnabled = true;
		objAlarm.blnRepeats = blnRepeats;
		// A repeating alarm gets every day ticked; a one-off gets none.
		objAlarm.blnMonday = objAlarm.blnTuesday = objAlarm.blnWednesday = objAlarm.blnThursday = objAlarm.blnFriday = objAlarm.blnSaturday = objAlarm.blnSunday = blnRepeats;
		objAlarm.intHour = objAt.get(Calendar.HOUR_OF_DAY);
		objAlarm.intMinute = objAt.get(Calendar.MINUTE);
		objDB.saveAlarm(objAlarm);
		// Registers the alarm after saving it, as the editor does.
		Alarm.updateAlarm(objAlarm, Host.app());
		return objAlarm;
	}

	private static Alarm reminder(String strTitle, long lngAt) {
		Alarm objAlarm = new Alarm();
		// The name is the title with spaces replaced by underscores.
		objAlarm.strName = strTitle.replace(' ', '_');
		objAlarm.strTitle = strTitle;
		// A reminder has a fixed date and time instead of an hour and minute.
		objAlarm.dtAbsolute = new Date(lngAt);
		return objAlarm;
	}

	private static ActivityController<UKRDRadioAppHome> startHome() {
		// Starts the home on station "2br".
		Intent objIntent = new Intent(Host.app(), UKRDRadioAppHome.class).putExtra("currentStationID", "2br");
		ActivityController<UKRDRadioAppHome> objController = Robolectric.buildActivity(UKRDRadioAppHome.class, objIntent).setup();
		// Forgets the services the home started, so each test sees only what the alarms start.
		shadowOf(Host.app()).clearStartedServices();
		return objController;
	}

	private static void fireNextAlarm() {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		// Runs the main looper, so the broadcast handler and what it posts complete before any
		// check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf(alarmManager());
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
	}

	/** Takes the place of the web proxy and holds every request unanswered (the player stays buffering), keeping the request lines. */
	private List<String> holdWebRequests() throws Exception {
		// Port 0 picks any free port on the loopback address, with room for 10 waiting
		// connections.
		objHoldingProxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		List<String> arrRequests = new CopyOnWriteArrayList<>();
		Thread objThread = new Thread(() -> {
			try {
				// Accepts until the socket is closed, which ends the loop through the exception.
				while (true) {
					Socket objClient = objHoldingProxy.accept();
					arrRequests.add(new BufferedReader(new InputStreamReader(objClient.getInputStream(), "UTF-8")).readLine());
				}
			} catch (Exception e) {
				// Closed at the end of the test
			}
		});
		// A daemon thread does not keep the JVM running.
		objThread.setDaemon(true);
		objThread.start();
		// Only the proxy port is changed, to this socket; the proxy host is left as it is.
		System.setProperty("http.proxyPort", String.valueOf(objHoldingProxy.getLocalPort()));
		return arrRequests;
	}

	private static Intent nextActivity() {
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	private static void setTime(AlarmEdit objEdit, int intHour, int intMinute) {
		TimePicker objPicker = (TimePicker) objEdit.findViewById(R.id.alarmTime);
		objPicker.setHour(intHour);
		objPicker.setMinute(intMinute);
		// Idles so the picker's change listener runs and registers the alarm.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** When hh:mm next comes, today or tomorrow, to the second. */
	private static long nextTime(int intHour, int intMinute) {
		Calendar objAt = Calendar.getInstance();
		objAt.set(Calendar.HOUR_OF_DAY, intHour);
		objAt.set(Calendar.MINUTE, intMinute);
		objAt.set(Calendar.SECOND, 0);
		// A time not after now moves to tomorrow. At 23:00, a time of 22:30 gives tomorrow's
		// 22:30, and exactly now does too.
		if (!objAt.after(Calendar.getInstance())) {
			objAt.add(Calendar.DAY_OF_MONTH, 1);
		}
		return objAt.getTimeInMillis();
	}

	private static int hourOf(long lngTime) {
		Calendar objAt = Calendar.getInstance();
		objAt.setTimeInMillis(lngTime);
		return objAt.get(Calendar.HOUR_OF_DAY);
	}

	private static String text(Activity objActivity, int intId) {
		return ((TextView) objActivity.findViewById(intId)).getText().toString();
	}

	private static String waitForTitles(UKRDRadioAppHome objHome) {
		ListView objList = (ListView) objHome.findViewById(R.id.homeList);
		// Waits for the schedule's adapter; the titles are read even if the wait timed out.
		Host.runUntil(() -> objList.getAdapter() != null, 5000);
		return titles(objList);
	}

	private static String titles(ListView objList) {
		StringBuilder objTitles = new StringBuilder();
		// A list with no adapter gives "".
		for (int i = 0; objList.getAdapter() != null && i < objList.getAdapter().getCount(); i++) {
			objTitles.append(i > 0 ? "\n" : "").append(((TextView) objList.getAdapter().getView(i, null, objList).findViewById(R.id.scheduleRowTitle)).getText());
		}
		return objTitles.toString();
	}

	private static String programme(String strName, int intShortId, long lngStart, int intMinutes) {
		// Times are written in UTC with a numeric zone, ending in "+0000".
		SimpleDateFormat objFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		objFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Duration is in ISO 8601 form, so 60 minutes is written "PT60M".
		return "<programme id=\"p" + intShortId + "\" shortId=\"" + intShortId + "\"><mediumName>" + strName + "</mediumName>"
				+ "<location><time time=\"" + objFormat.format(new Date(lngStart)) + "\" duration=\"PT" + intMinutes + "M\"/></location>"
				+ "<mediaDescription><shortDescription>About " + strName + "</shortDescription></mediaDescription></programme>";
	}

	/** Writes the station's schedule file for today plus the given number of days. */
	private void writeSchedule(int intDay, String... arrProgrammes) throws Exception {
		Calendar objDay = Calendar.getInstance();
		// intDay 0 is today and 1 is tomorrow.
		objDay.add(Calendar.DAY_OF_MONTH, intDay);
		File objFile = new File(objWebRoot, "www.radioapp.example/epg/2br/" + new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(objDay.getTime()) + ".xml");
		objFile.getParentFile().mkdirs();
		// The programmes are joined inside one epg/schedule element.
		Files.write(objFile.toPath(), ("<epg><schedule>" + String.join("", arrProgrammes) + "</schedule></epg>").getBytes("UTF-8"));
	}

	private static File tempDir() {
		try {
			return Files.createTempDirectory("epg").toFile();
		} catch (Exception e) {
			// A field initialiser cannot throw a checked exception, so the failure is wrapped.
			throw new RuntimeException(e);
		}
	}
}
