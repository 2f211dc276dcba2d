package com.daldedor.radioapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.daldedor.radioapp.dialog.DeleteAlarmDialog;
import com.daldedor.radioapp.epg.ScheduleAlarmsAdapter;

import io.fabric.sdk.android.Fabric;

/**
 * class responsible for producing screen (list activity) containing scheduled alarms and allows the user to delete them
 */
public class ScheduleAlarmsList extends AppCompatActivity implements DeleteAlarmDialog.DeleteAlarmDialogListener {

    /**
     * The same tag is used to show the dialog and later to find and remove it.
     */
    private static final String FRAGMENT_DELETE_ALARM_DIALOG = "delete_alarm_dialog";

    private ScheduleAlarmsAdapter objScheduleAlarmsAdapter;

    @Override
    public void onCreate(Bundle objSavedInstanceState) {
        // initialise with Crashlytics
        Fabric.with(this, new Crashlytics());

        super.onCreate(objSavedInstanceState);
        setContentView(R.layout.schedule_alarms_list);

        // set up action bar
        UKRDRadioAppHome.setupActionBar(this, R.drawable.ic_alarm_white_36dp, R.string.alarm_schedule_alarms_title_bar);
    }

    @Override
    protected void onResume() {
        // refresh alarms manually
        super.onResume();

        // Rebuilt on every resume, so alarms added on other screens appear on return.
        this.populateView();
    }

    /**
     * queries database for scheduled alarms and populates ListView accordingly
     */
    private void populateView() {
        // initialise database
        DbAdapter objDbAdapter = new DbAdapter(this);
        objDbAdapter.open();

        // set view visibility based on existence of scheduled alarms
        TextView objNoAlarmsMessage = (TextView) this.findViewById(R.id.scheduleAlarmsNoneFound);
        ListView objScheduleAlarmsList = (ListView) this.findViewById(R.id.scheduleAlarmsListView);

        // countScheduleAlarms purges expired alarms first, so the count and list cover only alarms
        // still due.
        if (objDbAdapter.countScheduleAlarms() > 0 ) {
            // hide "no alarms" message, show list view
            objNoAlarmsMessage.setVisibility(View.GONE);
            objScheduleAlarmsList.setVisibility(View.VISIBLE);

            // populate ListView with adapter
            objScheduleAlarmsAdapter = new ScheduleAlarmsAdapter(this, objDbAdapter);
            objScheduleAlarmsList.setAdapter(objScheduleAlarmsAdapter);

            // handle click event on ListView
            objScheduleAlarmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> objParentView, View objRowView, int intPosition, long intID) {
                    // launch "delete alarm?" dialog
                    final Alarm objAlarm = (Alarm) objParentView.getAdapter().getItem(intPosition);
                    FragmentManager objFragmentManager = getSupportFragmentManager();
                    // Choosing delete in this dialog calls back into onDeleteAlarmDialogDelete.
                    DeleteAlarmDialog.newInstance(objAlarm).show(objFragmentManager, FRAGMENT_DELETE_ALARM_DIALOG);
                }
            });
        } else {
            // hide list view, show "no alarms" message
            objScheduleAlarmsList.setVisibility(View.GONE);
            objNoAlarmsMessage.setVisibility(View.VISIBLE);
        }

        objDbAdapter.close();
    }

    //region Delete alarm dialog
    @Override
    public void onDeleteAlarmDialogDelete(Alarm objAlarm) {
        // delete given alarm record from database (this is typically a one off alarm)
        DbAdapter objDbAdapter = new DbAdapter(this);
        objDbAdapter.open();
        // cancel it with Android first, as clearing it from the schedule does
        objAlarm.blnEnabled = false;
        Alarm.updateAlarm(objAlarm, this);
        objDbAdapter.deleteAlarm(objAlarm);
        // Counted after the delete and before close. The count also purges expired alarms, so it
        // decides whether the empty message is shown.
        int intAlarms = objDbAdapter.countScheduleAlarms();
        objDbAdapter.close();

        // refresh list view content
        objScheduleAlarmsAdapter.update();

        // if zero alarms remaining then hide list view and show help text
        if (intAlarms <= 0) {
            this.findViewById(R.id.scheduleAlarmsNoneFound).setVisibility(View.VISIBLE);
            this.findViewById(R.id.scheduleAlarmsListView).setVisibility(View.GONE);
        }

        // remove fragment container (this fragment will no longer be required until needed again)
        FragmentManager objFragmentManager = this.getSupportFragmentManager();
        // commitAllowingStateLoss is used so the removal does not throw if the activity's state
        // has already been saved.
        Fragment objFragment = objFragmentManager.findFragmentByTag(FRAGMENT_DELETE_ALARM_DIALOG);
        if (objFragment != null) {
            objFragmentManager.beginTransaction()
                    .remove(objFragment)
                    .commitAllowingStateLoss();
        }
    }
    //endregion
}
