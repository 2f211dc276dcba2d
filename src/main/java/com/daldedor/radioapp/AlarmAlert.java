/*
 * Shows the screen for an alarm that has gone off, loading the alarm by its ID and the playing
 * station from the launching intent. Each resume rebuilds the layout with the station logo,
 * current time, alarm title and OK, Stop and Snooze buttons. It also starts a once-a-minute clock
 * refresh and a ten-minute automatic close, and pause stops the clock. Stop and Snooze send a stop
 * command to the player service, and Snooze also reschedules the alarm by the saved snooze length.
 * Alarm and station are kept across recreation through the instance state bundle.
 */
package com.daldedor.radioapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.daldedor.lib.Log;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmAlert extends AppCompatActivity {
    private static final String TAG_NAME = "AlarmAlert";
    private static final String KEY_ALARM = "com.daldedor.radioapp.AlarmAlert.Alarm";
    private static final String KEY_STATION = "com.daldedor.radioapp.AlarmAlert.Station";
    /**
     * Either may be null; updateLayout and snooze check before using them.
     */
    Alarm objAlarm;
    Station objCurrentStation;
    /**
     * Runs the minute clock; onPause clears all of its callbacks.
     */
    private final Handler objHandler = new Handler();

    @Override
    protected void onCreate(Bundle objBundle) {
        // Starts Crashlytics crash reporting before anything else runs.
        Fabric.with(this, new Crashlytics());

        // Must come before content is set, which happens later in updateLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String strAlarmID = this.getIntent().getStringExtra(Alarm.INTENT_ALARM_ID);
        objAlarm = Alarm.getAlarmById(strAlarmID, this);
        objCurrentStation = getIntent().getParcelableExtra(Alarm.INTENT_ALARM_STATION);

        super.onCreate(objBundle);

    }

    @Override
    protected void onResume() {
        super.onResume();
        setup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The clock stops with the screen; setup() starts it again on resume.
        objHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle objOutStateBundle) {
        Log.d(TAG_NAME, "onSaveInstanceState()");
        // Alarm and Station are Parcelable, so both survive recreation without reloading from the
        // database.
        objOutStateBundle.putParcelable(KEY_ALARM, objAlarm);
        objOutStateBundle.putParcelable(KEY_STATION, objCurrentStation);
        super.onSaveInstanceState(objOutStateBundle);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle objSavedInstanceState) {
        Log.d(TAG_NAME, "onRestoreInstanceState()");
        super.onRestoreInstanceState(objSavedInstanceState);

        // Runs after onCreate and before onResume, so setup builds the layout from these restored
        // values.
        objAlarm = objSavedInstanceState.getParcelable(KEY_ALARM);
        objCurrentStation = objSavedInstanceState.getParcelable(KEY_STATION);
    }

    /**
     * Called on every resume, so each call rebuilds the whole view.
     */
    private void setup() {
        updateLayout();

        // Close this activity anyway after 10 minutes.
        //noinspection deprecation
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doFinish();
            }
        }, 600 * 1000);


        final Runnable objUpdateTime = new Runnable() {
            @Override
            public void run() {
                TextView objTime = (TextView) findViewById(R.id.txtAlarmAlertTime);
                if (objTime != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
                    Date date = new Date();
                    objTime.setText(dateFormat.format(date));
                }
                // Reposting itself keeps the clock ticking until onPause clears objHandler.
                objHandler.postDelayed(this, 60000); // reschedule handler to update time after one minute
            }
        };
        // The first refresh waits a minute because updateLayout has already shown the current
        // time.
        objHandler.postDelayed(objUpdateTime, 60000);
    }

    /**
     * Protected hook for the layout. It is inflated without a parent because setContentView
     * attaches it.
     */
    protected View getViewToInflate(LayoutInflater objInflater) {
        return objInflater.inflate(R.layout.alarm_alert, null);
    }

    private void updateLayout() {
        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LayoutInflater objInflater = LayoutInflater.from(this);
        View objRootView = getViewToInflate(objInflater);

        setContentView(objRootView);

        ImageView objLogo = (ImageView) findViewById(R.id.alarmAlertStationLogo);
        // The station may be absent from the intent, in which case the logo is left as laid out.
        if ((objLogo != null) && (objCurrentStation != null)) {
            objCurrentStation.setIconImage(this, objLogo);
        }

		/* Setup the time */
        TextView objTime = (TextView) findViewById(R.id.txtAlarmAlertTime);

        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
        Date date = new Date();
        objTime.setText(dateFormat.format(date));

        TextView objTitle = (TextView) findViewById(R.id.txtAlarmAlertTitle);
        String strTitle = "";
        // The wake-up alarm shows the fixed resource title and other alarms show strTitle. A
        // missing alarm or name leaves the title empty.
        if (objAlarm != null) {
            if (objAlarm.strName != null) {
                if (objAlarm.strName.equalsIgnoreCase(Alarm.ALARM_ID)) {
                    strTitle = getResources().getString(R.string.wakeup_alarm_title);
                } else {
                    strTitle = objAlarm.strTitle;
                }
            }
        }

        objTitle.setText(strTitle);

        // OK only closes the screen; no stop command is sent, so playback carries on.
        Button objOk = (Button) findViewById(R.id.cmdAlarmOk);
        objOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFinish();
            }
        });

        Button objStop = (Button) findViewById(R.id.cmdAlarmStop);
        objStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                doFinish();
            }
        });


        Button objSnooze = (Button) findViewById(R.id.cmdAlarmSnooze);
        SharedPreferences objSharedPreferences = this.getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE);

        // Snooze length in minutes, 10 when unset. A value of 1 picks the singular word, so the
        // label reads as the snooze_for text, 10, then the minutes word.
        int intSnooze = objSharedPreferences.getInt("com.daldedor.radioapp.snooze_duration", 10);

        String strSnooze = this.getResources().getString(R.string.snooze_for) + " " + intSnooze + " " + (intSnooze == 1 ? this.getResources().getString(R.string.minute) : this.getResources().getString(R.string.minutes));

        objSnooze.setText(strSnooze);
        objSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snooze();
            }
        });
    }

    private void stop() {
        Intent objPlayerServiceIntent = new Intent(this, UKRDRadioPlayerService.class);
        objPlayerServiceIntent.setAction(UKRDRadioPlayerService.ACTION_STOP);
        this.startService(objPlayerServiceIntent);
    }

    /**
     * Stops playback, reschedules the alarm by the snooze length, then closes.
     */
    private void snooze() {
        stop();

        SharedPreferences objSharedPreferences = this.getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE);

        int intSnooze = objSharedPreferences.getInt("com.daldedor.radioapp.snooze_duration", 10);
        // The alarm may have been deleted since it went off
        if (objAlarm != null) {
            objAlarm.snooze(intSnooze, this);
        }

        doFinish();
    }

    /**
     * Protected so that subclasses can change how the screen closes.
     */
    protected void doFinish() {
        this.finish();
    }
}
