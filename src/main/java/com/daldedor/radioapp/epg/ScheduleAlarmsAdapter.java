/*
 * Lists the schedule alarms stored in the database as rows showing date, time and title. The list
 * is read at construction and again on each update(), which then tells the list to redraw. getView
 * binds the cached list into recycled rows through a ViewHolder.
 */
package com.daldedor.radioapp.epg;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.DbAdapter;
import com.daldedor.radioapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ScheduleAlarmsAdapter extends BaseAdapter {

    private final LayoutInflater objInflater;
    private final DbAdapter objDB;
    private final SimpleDateFormat objStartTimeDateFormat;
    private final SimpleDateFormat objStartTimeTimeFormat;
    /**
     * Replaced as a whole on each fetch; getCount, getItem and getView all index into it.
     */
    private ArrayList<Alarm> arrAlarms;

    public ScheduleAlarmsAdapter(AppCompatActivity objActivity, DbAdapter objDbAdapter) {
        objInflater = objActivity.getLayoutInflater();
        objDB = objDbAdapter;
        fetchAlarmsFromDatabase();
        // The '#' literal is a placeholder for the day's ordinal suffix, which getView fills in;
        // the comma stays after it.
        objStartTimeDateFormat = new SimpleDateFormat("EEEE d'#,'", Locale.UK);
        objStartTimeTimeFormat = new SimpleDateFormat("h:mm a", Locale.UK);
    }

    private void fetchAlarmsFromDatabase() {
        arrAlarms = objDB.getScheduleAlarms();
    }

    @Override
    public int getCount() {
        return arrAlarms.size();
    }

    @Override
    public Object getItem(int intPosition) {
        return arrAlarms.get(intPosition);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The database is open only for this read, and is closed before notifyDataSetChanged makes the
     * list call getView again.
     */
    public void update() {
        objDB.open();
        fetchAlarmsFromDatabase();
        objDB.close();
        notifyDataSetChanged();
    }

    public View getView(int intPosition, View objConvertView, ViewGroup objParent) {
        RelativeLayout objRowView;
        ViewHolder objHolder;
        // A row is inflated only when no recycled view is given; its TextViews are looked up once
        // and kept in the tag, so reused rows skip findViewById.
        if (objConvertView == null) {
            objRowView = (RelativeLayout) objInflater.inflate(R.layout.schedule_alarm_row, objParent,
                    false);
            objHolder = new ViewHolder();
            objHolder.objDate = (TextView) objRowView.findViewById(R.id.scheduleAlarmRowDate);
            objHolder.objTime = (TextView) objRowView.findViewById(R.id.scheduleAlarmRowTime);
            objHolder.objTitle = (TextView) objRowView.findViewById(R.id.scheduleAlarmRowTitle);
            objRowView.setTag(objHolder);
        } else {
            objRowView = (RelativeLayout) objConvertView;
            objHolder = (ViewHolder) objRowView.getTag();
        }

        Alarm objAlarm = arrAlarms.get(intPosition);
        String strDate = objStartTimeDateFormat.format(objAlarm.dtAbsolute);
        // For an alarm on Monday the 3rd, the format yields "Monday 3#,", and the '#' becomes
        // whatever getOrdinalForInt returns for 3.
        strDate = strDate.replace("#", StringFunctions.getOrdinalForInt(objAlarm.dtAbsolute.getDate()));
        objHolder.objDate.setText(strDate);
        objHolder.objTime.setText(objStartTimeTimeFormat.format(objAlarm.dtAbsolute));
        objHolder.objTitle.setText(objAlarm.strTitle);
        // The row's view id carries the alarm's id, narrowed to int.
        objRowView.setId((int)objAlarm.intID);
        return objRowView;
    }

    private static class ViewHolder {
        TextView objDate;
        TextView objTime;
        TextView objTitle;
    }

}
