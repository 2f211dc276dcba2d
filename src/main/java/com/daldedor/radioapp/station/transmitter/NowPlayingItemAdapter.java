/*
 * Supplies an AdapterView with favourite track rows, one per NowPlayingItem, each showing the
 * item's station icon, track title and artist name. The station is looked up by the item's station
 * ID in the stations list given at construction. Both lists are held by reference, so the adapter
 * shows whatever they contain when the view asks. Row views are recycled, and their child views
 * are found once through a ViewHolder kept in the row's tag.
 */
package com.daldedor.radioapp.station.transmitter;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.util.ArrayList;

public class NowPlayingItemAdapter extends BaseAdapter
{
    private final AppCompatActivity objActivity;
    private final ArrayList<NowPlayingItem> arrFavouriteNowPlayingItems;
    private final ArrayList<Station> arrStations;
    private final LayoutInflater objInflater;

    public NowPlayingItemAdapter(final AppCompatActivity objActivityIn, final ArrayList<NowPlayingItem> arrFavouriteNowPlayingItemsIn, final ArrayList<Station> arrStationsIn)
    {
        super();
        objActivity = objActivityIn;
        objInflater = objActivity.getLayoutInflater();
        arrFavouriteNowPlayingItems = arrFavouriteNowPlayingItemsIn;
        arrStations = arrStationsIn;
    }

    @Override
    public int getCount()
    {
        // The row count comes straight from the favourites list, so getView's positions index it
        // directly.
        return arrFavouriteNowPlayingItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Items are not exposed through getItem or getItemId. getView reads the list by position
        // instead.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int intPosition, View objConvertView, final ViewGroup objParent)
    {
        final LinearLayout objRowView;
        final ViewHolder objHolder;

        // A fresh row is inflated and its views are looked up once. Recycled rows reuse the holder
        // stored in their tag, which keeps the white text colour set here.
        if(objConvertView == null)
        {
            objRowView = (LinearLayout)objInflater.inflate(R.layout.favourite_row, objParent, false);

            objHolder = new ViewHolder();
            objHolder.objStationIcon = (ImageView)objRowView.findViewById(R.id.favouriteRowImage);
            objHolder.objTitle = (TextView)objRowView.findViewById(R.id.favouriteRowTrackTitle);
            objHolder.objTitle.setTextColor(Color.WHITE);
            objHolder.objArtist = (TextView)objRowView.findViewById(R.id.favouriteRowTrackArtist);
            objHolder.objArtist.setTextColor(Color.WHITE);
            objHolder.objAction = (ImageView)objRowView.findViewById(R.id.favouriteRowAction);
            objRowView.setTag(objHolder);
        }
        else
        {
            objRowView = (LinearLayout)objConvertView;
            objHolder = (ViewHolder)objRowView.getTag();
        }
        final NowPlayingItem objItem = arrFavouriteNowPlayingItems.get(intPosition);
        // The station is found by matching the item's stored station ID against the stations list
        // passed to the constructor.
        final Station objItemStation = Station.getStationByID(arrStations, objItem.strStationID);
        // When no station matches, the icon is cleared, so a recycled row shows none of the item
        // it displayed before. When setting the icon throws, the image view is left unchanged.
        if(objItemStation != null)
        {
            try
            {
                objItemStation.setIconImage(objActivity, objHolder.objStationIcon);
            }
            catch(Exception e)
            {
            }
        }
        else
        {
            objHolder.objStationIcon.setImageDrawable(null);
        }
        // Title and artist are set on every call, overwriting whatever a recycled row showed
        // before.
        objHolder.objTitle.setText(objItem.objTrack.strTitle);
        objHolder.objArtist.setText(objItem.objTrack.objArtist.strName);
        return objRowView;
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private static class ViewHolder
    {
        ImageView objStationIcon;
        TextView objTitle;
        TextView objArtist;
        ImageView objAction;
    }

}
