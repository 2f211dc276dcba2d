/*
 * Edits the single stored alarm or sleep timer named by the type string in the launching intent,
 * and writes every change straight back to the database. onCreate gets the type from saved state
 * or from the intent extras, and finishes the activity when neither holds one. setup then sets the
 * toolbar and loads the stored record into the time picker, enabled switch, repeat spinner and
 * weekday toggles. Only after that are listeners attached. Each listener calls save, which reads
 * all widgets back into an Alarm, stores it and hands it to Alarm.updateAlarm, so the screen has
 * no separate save step.
 */
package com.daldedor.radioapp;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.daldedor.lib.Log;

import io.fabric.sdk.android.Fabric;

public class AlarmEdit extends AppCompatActivity {

    /**
     * Key for both the intent extra and the saved state that carries the alarm's name; AlarmSetup
     * puts Alarm.ALARM_ID or Alarm.SLEEP_ID here.
     */
    public static final String ALARM_TYPE = "alarm_type";

    /**
     * Name of the alarm being edited and the key passed to DbAdapter.getAlarm; it also becomes
     * strName of a newly created record. A case-insensitive match with Alarm.ALARM_ID selects the
     * wake-up texts, and any other value selects the sleep texts.
     */
    public String strType;

    @Override
    public void onCreate(Bundle objSavedInstanceState) {

        Fabric.with(this, new Crashlytics());

        super.onCreate(objSavedInstanceState);

        setContentView(R.layout.alarm_edit);

        // After recreation the type comes from onSaveInstanceState, so the intent is not read
        // again.
        if (objSavedInstanceState != null) {
            strType = objSavedInstanceState.getString(ALARM_TYPE);
        } else {
            // A missing extras bundle makes getString throw; the exception is logged and the null
            // check that follows closes the activity.
            try {
                Bundle objExtras = getIntent().getExtras();
                strType = objExtras.getString(ALARM_TYPE);
            } catch (Exception objException) {
                Log.e("AlarmEdit", "Exception thrown getting alarm type from bundle");
                objException.printStackTrace();
            } finally {
                if (strType == null) {
                    Log.d("AlarmEdit", "Unknown alarm type, exiting edit-alarm dialog");
                    // finish only schedules the activity to close, so onCreate keeps running
                    // unless it returns.
                    finish();
                }
            }
            // Returning here keeps setup from running with a null type, which would throw in
            // populateView.
            if (strType == null) {
                return;
            }
        }

        LinearLayout objDayButtonLayout = (LinearLayout) findViewById(R.id.alarmDayButtonLayout);
        // Restores the weekday toggles by child index under the keys day_0, day_1 and so on, the
        // same keys onSaveInstanceState writes. On a first launch the bundle is null, and the
        // swallowed NullPointerException leaves each toggle as laid out. setup runs afterwards,
        // and when a stored alarm exists, populateView sets the toggles again from the database.
        for (int i = 0; i < objDayButtonLayout.getChildCount(); i++) {
            try {
                ((ToggleButton) objDayButtonLayout.getChildAt(i)).setChecked(objSavedInstanceState.getBoolean("day_" + i, false));
            } catch (NullPointerException npe) {

            }
        }

        setup();
    }

    @Override
    protected void onSaveInstanceState(Bundle objOutState) {
        LinearLayout objDayButtonLayout = (LinearLayout) findViewById(R.id.alarmDayButtonLayout);
        // Each child of the day layout is cast to ToggleButton, so the layout must hold only
        // toggles; the toggle at index i is saved as day_i.
        for (int i = 0; i < objDayButtonLayout .getChildCount(); i++) {
            objOutState.putBoolean("day_" + i, ((ToggleButton) objDayButtonLayout.getChildAt(i)).isChecked());
        }
        objOutState.putString(ALARM_TYPE, strType);
        super.onSaveInstanceState(objOutState);
    }

    /**
     * The order matters: the views are filled before the listeners are attached, so the values set
     * from the database do not each trigger a save.
     */
    private void setup() {

        UKRDRadioAppHome.setupActionBar(this, R.drawable.ic_add_alarm_white_36dp, R.string.alarm_edit_title);

        populateView();

        addListeners();

    }

    private void populateView() {

        ActionBar objActionBar = getSupportActionBar();
        if (objActionBar != null) {
            objActionBar.setTitle(strType.equalsIgnoreCase(Alarm.ALARM_ID) ? R.string.alarm_edit_title : R.string.sleep_edit_title);
        }

        Switch objAlarmEnabled = (Switch) findViewById(R.id.alarmEnabled);
        if (objAlarmEnabled != null) {
            objAlarmEnabled.setText(getResources().getString(strType.equalsIgnoreCase(Alarm.ALARM_ID) ? R.string.alarm_dialog_alarm_enabled : R.string.sleep_dialog_enabled));
        }

        Spinner objAlarmRepeatType = (Spinner) findViewById(R.id.alarmRepeats);
        // Spinner positions follow the alarm_repeat_types array and are compared with
        // Alarm.ALARM_REPEAT_TYPE_REPEATS and ALARM_REPEAT_TYPE_ONE_OFF, so the array order must
        // match those constants.
        ArrayAdapter<CharSequence> objRepeatAdapter= ArrayAdapter.createFromResource(this, R.array.alarm_repeat_types, android.R.layout.simple_spinner_item);
        objRepeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        objAlarmRepeatType.setAdapter(objRepeatAdapter);

        DbAdapter objDbAdapter = new DbAdapter(this);
        objDbAdapter.open();

        Alarm objAlarm = objDbAdapter.getAlarm(strType);

        // With no stored record the widgets keep their layout defaults; the record is created only
        // by the first save.
        if (objAlarm != null) {

            TimePicker objTimePicker = (TimePicker) findViewById(R.id.alarmTime);
            LinearLayout objAlarmDayLayout = (LinearLayout) findViewById(R.id.alarmDayButtonLayout);

            ToggleButton objAlarmMonday = (ToggleButton) findViewById(R.id.alarmMonday);
            ToggleButton objAlarmTuesday = (ToggleButton) findViewById(R.id.alarmTuesday);
            ToggleButton objAlarmWednesday = (ToggleButton) findViewById(R.id.alarmWednesday);
            ToggleButton objAlarmThursday = (ToggleButton) findViewById(R.id.alarmThursday);
            ToggleButton objAlarmFriday = (ToggleButton) findViewById(R.id.alarmFriday);
            ToggleButton objAlarmSaturday = (ToggleButton) findViewById(R.id.alarmSaturday);
            ToggleButton objAlarmSunday = (ToggleButton) findViewById(R.id.alarmSunday);

            // setHour and setMinute exist from API 23; earlier releases offer only setCurrentHour
            // and setCurrentMinute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                objTimePicker.setHour(objAlarm.intHour);
                objTimePicker.setMinute(objAlarm.intMinute);
            } else {
                objTimePicker.setCurrentHour(objAlarm.intHour);
                objTimePicker.setCurrentMinute(objAlarm.intMinute);
            }

            objAlarmEnabled.setChecked(objAlarm.blnEnabled);

            // The weekday row is shown only for repeating alarms; a one-off alarm hides it, but
            // its stored days are still loaded into the toggles.
            if (objAlarm.blnRepeats) {
                objAlarmRepeatType.setSelection(Alarm.ALARM_REPEAT_TYPE_REPEATS);
                objAlarmDayLayout.setVisibility(View.VISIBLE);
            } else {
                objAlarmRepeatType.setSelection(Alarm.ALARM_REPEAT_TYPE_ONE_OFF);
                objAlarmDayLayout.setVisibility(View.GONE);
            }

            objAlarmMonday.setChecked(objAlarm.blnMonday);
            objAlarmTuesday.setChecked(objAlarm.blnTuesday);
            objAlarmWednesday.setChecked(objAlarm.blnWednesday);
            objAlarmThursday.setChecked(objAlarm.blnThursday);
            objAlarmFriday.setChecked(objAlarm.blnFriday);
            objAlarmSaturday.setChecked(objAlarm.blnSaturday);
            objAlarmSunday.setChecked(objAlarm.blnSunday);
        }

        objDbAdapter.close();
    }

    /**
     * Rebuilds the whole record from the widgets, whichever change triggered it. It loads the
     * stored alarm for strType or starts a new one named strType, copies every widget value over
     * it, saves it and passes it to Alarm.updateAlarm.
     */
    private void save() {

        DbAdapter objDbAdapter = new DbAdapter(this);
        objDbAdapter.open();

        Alarm objAlarm = objDbAdapter.getAlarm(strType);

        if (objAlarm == null) {
            objAlarm = new Alarm();
            objAlarm.strName = strType;
        }

        Switch objAlarmEnabled = (Switch) findViewById(R.id.alarmEnabled);
        TimePicker objTimePicker = (TimePicker) findViewById(R.id.alarmTime);

        ToggleButton objAlarmMonday = (ToggleButton) findViewById(R.id.alarmMonday);
        ToggleButton objAlarmTuesday = (ToggleButton) findViewById(R.id.alarmTuesday);
        ToggleButton objAlarmWednesday = (ToggleButton) findViewById(R.id.alarmWednesday);
        ToggleButton objAlarmThursday = (ToggleButton) findViewById(R.id.alarmThursday);
        ToggleButton objAlarmFriday = (ToggleButton) findViewById(R.id.alarmFriday);
        ToggleButton objAlarmSaturday = (ToggleButton) findViewById(R.id.alarmSaturday);
        ToggleButton objAlarmSunday = (ToggleButton) findViewById(R.id.alarmSunday);

        Spinner objAlarmRepeatType = (Spinner) findViewById(R.id.alarmRepeats);

        objAlarm.blnEnabled = objAlarmEnabled.isChecked();

        // Clearing focus makes the picker commit a value still being typed before the hour and
        // minute are read.
        objTimePicker.clearFocus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            objAlarm.intHour = objTimePicker.getHour();
            objAlarm.intMinute = objTimePicker.getMinute();
        } else {
            objAlarm.intHour = objTimePicker.getCurrentHour();
            objAlarm.intMinute = objTimePicker.getCurrentMinute();
        }

        // Any position other than ALARM_REPEAT_TYPE_REPEATS stores a one-off alarm; the weekday
        // flags are saved in both cases.
        objAlarm.blnRepeats = (objAlarmRepeatType.getSelectedItemPosition() == Alarm.ALARM_REPEAT_TYPE_REPEATS);

        objAlarm.blnMonday = objAlarmMonday.isChecked();
        objAlarm.blnTuesday = objAlarmTuesday.isChecked();
        objAlarm.blnWednesday = objAlarmWednesday.isChecked();
        objAlarm.blnThursday = objAlarmThursday.isChecked();
        objAlarm.blnFriday = objAlarmFriday.isChecked();
        objAlarm.blnSaturday = objAlarmSaturday.isChecked();
        objAlarm.blnSunday = objAlarmSunday.isChecked();

        objDbAdapter.saveAlarm(objAlarm);

        objDbAdapter.close();

        // Runs after the record has been written and the database closed, so updateAlarm receives
        // the new enabled state and time.
        Alarm.updateAlarm(objAlarm, AlarmEdit.this);
    }

    private void addListeners() {

        final Switch objAlarmEnabled = (Switch) findViewById(R.id.alarmEnabled);
        TimePicker objTimePicker = (TimePicker) findViewById(R.id.alarmTime);
        Spinner objAlarmRepeatType = (Spinner) findViewById(R.id.alarmRepeats);
        final LinearLayout objAlarmDayLayout = (LinearLayout) findViewById(R.id.alarmDayButtonLayout);

        // Turning the switch on or off saves at once.
        objAlarmEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                save();
            }
        });

        objTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Set alarm enabled to true, as if they've changed the time, presume they want it on.
                objAlarmEnabled.setChecked(true);
                // If the switch was off, setChecked above has already fired the switch listener
                // and saved once; this second save writes the same values again.
                save();
            }
        });

        objAlarmRepeatType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> objParent, View objSelectedView, int intPosition, long intID) {
                // Only the one-off position hides the day row; every other position shows it.
                objAlarmDayLayout.setVisibility(intPosition == Alarm.ALARM_REPEAT_TYPE_ONE_OFF ? View.GONE : View.VISIBLE);
                save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> objParent) {
                objAlarmDayLayout.setVisibility(View.GONE);
            }
        });

        // Each weekday toggle saves on every change; all children of the layout are cast to
        // ToggleButton.
        for (int intChild = 0; intChild < objAlarmDayLayout.getChildCount(); intChild++) {
            ToggleButton objDay = (ToggleButton) objAlarmDayLayout.getChildAt(intChild);

            objDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    save();
                }
            });
        }
    }
}
