package com.daldedor.radioapp;

import android.content.pm.PackageInfo;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldedor.radioapp.station.StationAndTransmitter;

import java.util.ArrayList;

/**
 * Shows one row per transmitter of each station. In the com.daldedor.mymusicradio package the first
 * flattened row is hidden, so list positions are shifted by one before indexing.
 */
class StationAdapter extends BaseAdapter {

    private static class ViewHolder {
        TextView objName;
        TextView objPrefix;
        ImageView objStationIcon;
    }
    
    private final AppCompatActivity objActivity;
    private final LayoutInflater objInflater;
    private ArrayList<StationAndTransmitter> arrStationsAndTransmitters;
    /**
     * This is an index into the full flattened list, compared after the shift in getView.
     */
    private int intSelectedPosition;

    StationAdapter(AppCompatActivity objActivity, ArrayList<Station> arrStations, int intSelectedPosition) {
        super();
        this.objActivity = objActivity;
        this.objInflater = objActivity.getLayoutInflater();
        this.arrStationsAndTransmitters = new ArrayList<>();
        this.intSelectedPosition = intSelectedPosition;

        // "Flatten" stations array, one item per transmitter
        for (Station objStation : arrStations) {
            // Stations with no icon source at all get no rows.
            if (objStation.strIcon != null || objStation.strIconUrl != null || objStation.strIconUrlLarge != null) {
                for (int intIndex = 0; intIndex < objStation.arrTransmitters.size(); intIndex++) {
                    arrStationsAndTransmitters.add(new StationAndTransmitter(objStation, intIndex));
                }
            }
        }
    }

    @Override
    public int getCount() {
        if (this.objActivity.getPackageName().equalsIgnoreCase("com.daldedor.mymusicradio")) {
            // This assumes at least one entry; an empty list would give a count of -1.
            return arrStationsAndTransmitters.size() - 1;
        }
        else {
            return arrStationsAndTransmitters.size();
        }
    }

    @Override
    public StationAndTransmitter getItem(int intPosition) {
        if (this.objActivity.getPackageName().equalsIgnoreCase("com.daldedor.mymusicradio")) {
            // Skip the first entry
            return arrStationsAndTransmitters.get(intPosition + 1);
        }
        else {
            return arrStationsAndTransmitters.get(intPosition);
        }
    }

    @Override
    public long getItemId(int intPosition) {
        // Every item reports the same id.
        return 0;
    }

    @Override
    public View getView(int intPosition, View objConvertView, ViewGroup objParent) {
        LinearLayout objRowView;
        ViewHolder objHolder;

        // This must match the shift in getItem and getCount, or the rows and items disagree.
        if (this.objActivity.getPackageName().equalsIgnoreCase("com.daldedor.mymusicradio")) {
            // Skip the first entry
            intPosition++;
        }

        if (objConvertView == null) {
            // Create a new view into the list
            // Inflate the layout we want to use, one per item
            objRowView = (LinearLayout) objInflater.inflate(R.layout.station_row, objParent, false);

            // Set up the view holder pattern
            objHolder = new ViewHolder();
            objHolder.objPrefix = (TextView) objRowView.findViewById(R.id.stationPrefix);
            objHolder.objPrefix.setTextColor(ContextCompat.getColor(objParent.getContext(), R.color.text));
            objHolder.objStationIcon = (ImageView) objRowView.findViewById(R.id.stationRowImage);
            objHolder.objName = (TextView) objRowView.findViewById(R.id.stationRowName);
            objHolder.objName.setTextColor(ContextCompat.getColor(objParent.getContext(), R.color.text));
            objRowView.setTag(objHolder);
        }
        else {
            // Get the view holder for fast access to the name and icon
            objRowView = (LinearLayout) objConvertView;
            objHolder = (ViewHolder) objRowView.getTag();
        }

        StationAndTransmitter objStationAndTransmitter = arrStationsAndTransmitters.get(intPosition);

        // As we may be re-using a view from the objConvertView rather than creating one,
        // we can't assume anything about its contents, we have to explicitly set the
        // properties we're interested in

        // Station Prefix
        if (objStationAndTransmitter.objStation.strPrefix != null && !objStationAndTransmitter.objStation.strPrefix.isEmpty()) {
            objHolder.objPrefix.setVisibility(View.VISIBLE);
			objHolder.objPrefix.setText(objStationAndTransmitter.objStation.strPrefix);
        }
        else {
            objHolder.objPrefix.setVisibility(View.GONE);
            objHolder.objPrefix.setText("");
        }

        objStationAndTransmitter.objStation.setIconImage(this.objActivity, objHolder.objStationIcon);

        String strName = objStationAndTransmitter.objStation.strName;

        // Single-transmitter stations show the station name; otherwise the row shows the
        // transmitter's own name.
        if (objStationAndTransmitter.objStation.arrTransmitters.size() > 1) {
            strName = objStationAndTransmitter.objStation.arrTransmitters.get(objStationAndTransmitter.intTransmitterIndex).strName;
        }
        // else use base station name as there's only the main transmitter

        objHolder.objName.setText(strName);

        // If the package lookup fails, the backgrounds are left as they were, which for a recycled
        // row means the previous row's highlight.
        try {
            PackageInfo objPackageInfo = this.objActivity.getPackageManager().getPackageInfo(this.objActivity.getPackageName(), 0);
            // For com.daldedor.ucb the icon background takes the station colour and the row background
            // is never set here, so no selection highlight shows.
            if (objPackageInfo.packageName.equalsIgnoreCase("com.daldedor.ucb")) {
                objHolder.objStationIcon.setBackgroundColor(objStationAndTransmitter.objStation.getColour("bar_background"));
            }
            else if (intPosition == this.intSelectedPosition) {
                objRowView.setBackgroundResource(R.color.selected_item);
            }
            else {
                objRowView.setBackgroundResource(R.color.transparent);
            }
        }
        catch (Exception e) {
            // Ignore, can't change background colour
        }

        return objRowView;
    }
}
