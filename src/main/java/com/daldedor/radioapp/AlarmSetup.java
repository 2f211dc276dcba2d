/*
 * Shows the alarm, sleep and schedule rows for the station it was launched with, and opens the
 * matching editor when a row is tapped. The station comes from the launching intent's extras or
 * from saved state. onResume reloads the stored alarm and sleep times each time the screen comes
 * back, so changes made in AlarmEdit appear on return. Rows the station does not support are
 * hidden.
 */
package com.daldedor.radioapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Acts as the home page for the alarm/sleep setup, and connects the user to the edit options (pulled in from other activities):
 * <p/>
 * * AlarmEdit (for setting the alarm or sleep function)
 * * ScheduleAlarmsList (to launch the schedule-driven alarm function)
 */
public class AlarmSetup extends AppCompatActivity {

    /**
     * Station whose flags decide which rows appear; it is saved and restored across recreation,
     * and becomes a blank Station when nothing supplies one.
     */
    Station objCurrentStation;

    @Override
    public void onCreate(Bundle objSavedInstanceState) {

        Fabric.with(this, new Crashlytics());

        super.onCreate(objSavedInstanceState);
        setContentView(R.layout.alarm_setup);

        UKRDRadioAppHome.setupActionBar(this, R.drawable.ic_alarm_white_36dp, R.string.alarm_title_bar);

        setup();
    }

    @Override
    protected void onSaveInstanceState(Bundle objOutStateBundle) {
        objOutStateBundle.putParcelable("currentStation", objCurrentStation);
        super.onSaveInstanceState(objOutStateBundle);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle objSavedInstanceState) {
        super.onRestoreInstanceState(objSavedInstanceState);
        // This runs after onCreate, so on recreation without extras the blank station made in
        // setup is replaced by the saved one before onResume reads it.
        objCurrentStation = objSavedInstanceState.getParcelable("currentStation");
    }

    private void setup() {

        // Extract the current station from the launching intent's extras, if there are any
        Bundle objBundle = getIntent().getExtras();
        // Extras take priority over any saved station.
        if (objBundle != null) {
            objCurrentStation = objBundle.getParcelable("currentStation");
        } else if (objCurrentStation == null) {
            // If we can't get the current station from the bundle and its not set, we'll create a blank station object or we'll hit a null pointer exception elsewhere in the code
            objCurrentStation = new Station();
        }

        // Add the appropriate listeners
        addListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate picks up times saved while AlarmEdit was in
        // front.
        populateView();
    }

    private void populateView() {

        DbAdapter objDbAdapter = new DbAdapter(this);
        objDbAdapter.open();

        // When wake-up and sleep are off for the station, both rows are hidden and neither alarm
        // is read.
        if (objCurrentStation.blnAlarmWakeupSleepEnabled) {

            Alarm objAlarm = objDbAdapter.getAlarm(Alarm.ALARM_ID);
            TextView objAlarmDescription = (TextView) findViewById(R.id.alarmDetails);

            if (objAlarm != null) {
                // A stored record is shown through getTimeAsString; a missing record shows the
                // not-set text instead.
                objAlarmDescription.setText(objAlarm.getTimeAsString(this));
            } else {
                objAlarmDescription.setText(R.string.alarm_not_set);
            }

            Alarm objSleep = objDbAdapter.getAlarm(Alarm.SLEEP_ID);
            TextView objSleepDescription = (TextView) findViewById(R.id.sleepDetails);

            if (objSleep != null) {
                objSleepDescription.setText(objSleep.getTimeAsString(this));
            } else {
                objSleepDescription.setText(R.string.sleep_not_set);
            }
        } else {
            findViewById(R.id.alarmRow).setVisibility(View.GONE);
            findViewById(R.id.sleepRow).setVisibility(View.GONE);
        }

        // A station with no EPG URL gets no schedule-alarms row.
        if (objCurrentStation.strEPGURL == null) {
            findViewById(R.id.scheduleRow).setVisibility(View.GONE);
        }

        objDbAdapter.close();
    }

    private void addListeners() {

        View.OnClickListener objListener = new View.OnClickListener() {
            public void onClick(View objView) {
                String strAlarmId;
                // Any clicked view other than the alarm icon or the alarm row opens the sleep
                // editor; only the alarm and sleep rows get this listener here. Example: tapping
                // sleepRow sends Alarm.SLEEP_ID as AlarmEdit.ALARM_TYPE.
                if (objView.getId() == R.id.alarmEditIcon || objView.getId() == R.id.alarmRow) {
                    strAlarmId = Alarm.ALARM_ID;
                } else {
                    strAlarmId = Alarm.SLEEP_ID;
                }

                Intent objIntent = new Intent(AlarmSetup.this, AlarmEdit.class);
                objIntent.putExtra(AlarmEdit.ALARM_TYPE, strAlarmId);
                startActivity(objIntent);
            }
        };

        RelativeLayout objAlarmRow = (RelativeLayout) findViewById(R.id.alarmRow);
        objAlarmRow.setOnClickListener(objListener);

        RelativeLayout objSleepRow = (RelativeLayout) findViewById(R.id.sleepRow);
        objSleepRow.setOnClickListener(objListener);

        RelativeLayout objScheduleRow = (RelativeLayout) findViewById(R.id.scheduleRow);
        objScheduleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The schedule list is opened without the station extra.
                Intent objIntent = new Intent(AlarmSetup.this, ScheduleAlarmsList.class);
                startActivity(objIntent);
            }
        });
    }
}
