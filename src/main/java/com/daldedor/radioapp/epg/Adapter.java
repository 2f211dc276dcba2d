/*
 * Supplies the rows of a schedule list from a Feed's programmes. When there are none, it supplies
 * a single placeholder row. getCount and getItem report the programmes, and getView inflates or
 * reuses a schedule_row layout, caching its child views in a ViewHolder stored as the row's tag.
 * getView then fills in the start time, name, description, alarm icon and link arrow. The host
 * activity is held weakly and is used for inflating, for strings, toasts and tracking events. The
 * DbAdapter is read for each row's stored alarm and is passed to Alarm.handleProgrammeAlarm when
 * the alarm icon is tapped.
 */
package com.daldedor.radioapp.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.DbAdapter;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.UKRDRadioAppHome;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Adapter extends BaseAdapter {
    private static final String TAG_NAME="epg.Adapter";

    /**
     * Held weakly, so this reference alone does not keep the activity reachable; once it is
     * cleared, getView returns null instead of a row.
     */
    private final WeakReference<UKRDRadioAppHome> objRadioAppHomeWeakReference;
    private final Feed objEPGFeed;
    private final DbAdapter objDB;
    /**
     * One formatter is shared by every row. The pattern gives the hour without a leading zero plus
     * an am/pm marker, so a 14:05 start shows as 2:05 followed by the afternoon marker.
     */
    private final SimpleDateFormat objStartTimeDateFormat;

    public Adapter(UKRDRadioAppHome objRadioAppHome, Feed objEPGFeed, DbAdapter objDB){
        this.objRadioAppHomeWeakReference = new WeakReference<>(objRadioAppHome);
        this.objEPGFeed=objEPGFeed;
        this.objDB=objDB;
        objStartTimeDateFormat = new SimpleDateFormat("h:mm a", Locale.UK);
    }

    /**
     * Get the number of items in the epg feed, or 1 to show blank row or refresh button
     */
    public int getCount() {
        // A list of 5 programmes gives 5. A null feed, a null list or an empty list gives 1, and
        // getView turns that single row into the no-data row with a refresh arrow.
        return (objEPGFeed!=null && objEPGFeed.arrProgrammes!=null && !objEPGFeed.arrProgrammes.isEmpty()) ? objEPGFeed.arrProgrammes.size() : 1;
    }

    public Programme getItem(int intPosition) {
        // Uses the same test as getCount, so the placeholder row at position 0 yields null and
        // callers must expect null.
        return (objEPGFeed!=null && objEPGFeed.arrProgrammes!=null && !objEPGFeed.arrProgrammes.isEmpty()) ? objEPGFeed.arrProgrammes.get(intPosition) : null;
    }

    public long getItemId(int intPosition) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(final int intPosition, View objConvertView, ViewGroup objParent) {
        ViewHolder objHolder;
        final RelativeLayout objRowView;
        // If the activity has been collected, nothing is inflated and null is returned for this
        // position.
        final UKRDRadioAppHome objRadioAppHome = objRadioAppHomeWeakReference.get();
        if (objRadioAppHome==null){
            objRowView = null;
        }else {
            LayoutInflater objInflater = objRadioAppHome.getLayoutInflater();
            // A recycled view is expected to come from this method, because its tag must be the
            // ViewHolder set when it was first inflated.
            if (objConvertView == null) {
                objRowView = (RelativeLayout) objInflater.inflate(R.layout.schedule_row, objParent, false);
                // configure view holder
                objHolder = new ViewHolder();
                objHolder.objTime = (TextView) objRowView.findViewById(R.id.scheduleRowTime);
                objHolder.objTitle = (TextView) objRowView.findViewById(R.id.scheduleRowTitle);
                objHolder.objDescription = (TextView) objRowView.findViewById(R.id.scheduleRowDescription);
                objHolder.objArrow = (ImageView) objRowView.findViewById(R.id.scheduleRowArrow);
                objHolder.objAlarm = (ImageView) objRowView.findViewById(R.id.scheduleRowAlarm);
                objRowView.setTag(objHolder);
            } else {
                objRowView = (RelativeLayout) objConvertView;
                objHolder = (ViewHolder) objRowView.getTag();
            }
            // Matches the test in getCount. When it holds, each position is a programme; otherwise
            // the only position is the no-data row.
            if (objEPGFeed != null && objEPGFeed.arrProgrammes != null && objEPGFeed.arrProgrammes.size() > 0) {
                // Stays true when the position is past the list or filling the row throws. The row
                // is then cleared, so a recycled view does not keep another programme's text.
                boolean blnShowBlank = true;
                try {
                    if (intPosition < objEPGFeed.arrProgrammes.size()) {
                        final Programme objProgramme = objEPGFeed.arrProgrammes.get(intPosition);

                        // A null dtStart makes format throw here; the catch below then leaves the
                        // row blank.
                        objHolder.objTime.setText(objStartTimeDateFormat.format(objProgramme.dtStart));

                        objHolder.objTitle.setText(objProgramme.strName);
                        // Picks the long description first, then the short one, and otherwise an
                        // empty string. The empty string overwrites any text left in a recycled
                        // row.
                        if (objProgramme.strDescription != null && objProgramme.strDescription.length() > 0)
                            objHolder.objDescription.setText(objProgramme.strDescription);
                        else if (objProgramme.strShortDescription != null && objProgramme.strShortDescription.length() > 0)
                            objHolder.objDescription.setText(objProgramme.strShortDescription);
                        else
                            objHolder.objDescription.setText("");

                        // The lookup is keyed by getUniqueID, which combines the start minute and
                        // id; null means no alarm is stored for this programme.
                        Alarm objAlarm = objDB.getAlarm(objProgramme.getUniqueID());
                        // Only programmes that have not started yet get an alarm icon. It is the
                        // full icon when an enabled alarm exists and the alpha variant otherwise.
                        if (objProgramme.dtStart.after(new Date())) {
                            objHolder.objAlarm.setVisibility(View.VISIBLE);
                            if (objAlarm != null && objAlarm.blnEnabled)
                                objHolder.objAlarm.setImageResource(R.drawable.ubc_alarmclock);
                            else
                                objHolder.objAlarm.setImageResource(R.drawable.ubc_alarmclock_alpha);

                            // Each bind sets a new listener on the recycled icon, replacing the
                            // old one. The listener captures this row's programme and holder.
                            objHolder.objAlarm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Checked again at tap time, because the programme may have
                                    // started since the row was drawn.
                                    if (objProgramme.dtStart.after(new Date())) {
                                        // The returned flag (true means an alarm is now set)
                                        // chooses the toast text, the tracker label and the icon
                                        // image below.
                                        boolean blnAlarmSetForProgramme = Alarm.handleProgrammeAlarm(objRadioAppHome, objProgramme, objDB);
                                        objRadioAppHome.displayTopToast(objRadioAppHome.getString(blnAlarmSetForProgramme ? R.string.schedule_wakeup_set_for : R.string.schedule_wakeup_removed_for) + " " + objProgramme.strName);
                                        objRadioAppHome.setTrackerEvent(R.string.tracker_category_ui_action,R.string.tracker_category_ui_action_button_press, blnAlarmSetForProgramme ? R.string.tracker_category_ui_action_button_press_schedule_set_reminder : R.string.tracker_category_ui_action_button_press_schedule_clear_reminder );
                                        objHolder.objAlarm.setImageResource(blnAlarmSetForProgramme ? R.drawable.ubc_alarmclock : R.drawable.ubc_alarmclock_alpha);
                                    }
                                }
                            });
                        } else
                            objHolder.objAlarm.setVisibility(View.GONE);
                        // The arrow is shown only when the programme has a non-empty link.
                        objHolder.objArrow.setVisibility(objProgramme.strLink != null && !objProgramme.strLink.isEmpty() ? View.VISIBLE : View.GONE);
                        blnShowBlank = false;
                    }
                } catch (Exception e) {
                    // A failure is logged with its position, and blnShowBlank stays true, so the
                    // row is cleared below.
                    Log.e(TAG_NAME, "Exception thrown populating EPG item " + intPosition + ": " + e.toString());
                    e.printStackTrace();
                }

                if (blnShowBlank) {
                    objHolder.objTime.setText("");
                    objHolder.objTitle.setText("");
                    objHolder.objDescription.setText("");
                    objHolder.objAlarm.setVisibility(View.GONE);
                    objHolder.objArrow.setVisibility(View.GONE);
                }

            } else {
                // The no-data row uses resource strings and swaps the arrow image for the refresh
                // drawable. The 4-pixel padding goes on the title and the arrow.
                objHolder.objTime.setText("");
                objHolder.objTitle.setText(R.string.schedule_no_data_title);
                objHolder.objTitle.setPadding(4, 4, 4, 4);
                objHolder.objDescription.setText(R.string.schedule_no_data_description);
                objHolder.objAlarm.setVisibility(View.GONE);
                objHolder.objArrow.setImageResource(R.drawable.refresh);
                objHolder.objArrow.setVisibility(View.VISIBLE);
                objHolder.objArrow.setPadding(4, 4, 4, 4);
            }
        }
        return objRowView;
    }

    // Holds the views of a schedule row for reuse
    static class ViewHolder {
        TextView objTime;
        TextView objTitle;
        TextView objDescription;
        ImageView objArrow;
        public ImageView objAlarm;
    }
}
