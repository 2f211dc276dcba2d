/*
 * Binds the items of an RSS Feed to list rows. The constructor picks one row layout for the whole
 * list. getView inflates that layout only when no recycled row is given, caches the row's child
 * views in a ViewHolder stored as the row's tag, and then fills title, image and description from
 * the Item at the given position. The count and the items are read live from the feed's arrItems,
 * so the adapter reflects whatever list the feed holds at that moment.
 */
package com.daldedor.radioapp.rss;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.ImageLoaderLoader;
import com.daldedor.radioapp.R;

public class Adapter extends BaseAdapter {
    // Local objects
    private final AppCompatActivity objActivity;
    private final Feed objRSSFeed;

    private int intLayout;

    /**
     * && binds tighter than ||, so the large-image layout is used for any feed set to
     * POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS, or for one specific app package when the feed has one
     * of the two listed titles.
     */
    public Adapter(AppCompatActivity objActivity, Feed objRSSFeed){
        this.objActivity = objActivity;
        this.objRSSFeed = objRSSFeed;

        // Handle special layouts for specific apps or feeds
        // Grouped listen again feeds, or MyMusic app - "Featured Shows - Listen Again" feed or "Listen again" feed
        if(objRSSFeed.intPostProcessAction == Feed.POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS ||
                objActivity.getPackageName().equalsIgnoreCase("com.daldedor.mymusicradio") &&
                (objRSSFeed.strTitle.equalsIgnoreCase("Listen again") || objRSSFeed.strTitle.equalsIgnoreCase("Featured Shows - Listen Again"))){
            intLayout = R.layout.rss_row_large_image;
        } else {
            intLayout = R.layout.rss_row;
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows rather than throwing.
        return objRSSFeed.arrItems != null ? objRSSFeed.arrItems.size() : 0;
    }

    @Override
    public Item getItem(int intPosition) {
        return objRSSFeed.arrItems.get(intPosition);
    }

    @Override
    public long getItemId(int intPosition) {
        return 0;
    }

    @Override
    public View getView(int intPosition, View objConvertView, ViewGroup objParent) {
        // View holder pattern to reuse row views
        final ViewHolder objViewHolder;
        final LinearLayout objRowView;
        // A null convert view means no recycled row is available, so a fresh row is inflated and
        // its children are looked up once; recycled rows reuse the holder from their tag. Title
        // and description may be absent from a layout, hence the null checks, and their text
        // colour is set only when the row is inflated.
        if (objConvertView == null) {
            objRowView = (LinearLayout) objActivity.getLayoutInflater().inflate(intLayout, objParent, false);

            objViewHolder = new ViewHolder();
            objViewHolder.objTitle = (TextView) objRowView.findViewById(R.id.rssRowTitle);
            if(objViewHolder.objTitle != null){
                objViewHolder.objTitle.setTextColor(Color.WHITE);
            }
            objViewHolder.objDescription = (TextView) objRowView.findViewById(R.id.rssRowDescription);
            if(objViewHolder.objDescription != null){
                objViewHolder.objDescription.setTextColor(Color.WHITE);
            }
            objViewHolder.objImage = (ImageView) objRowView.findViewById(R.id.rssRowImage);
            objRowView.setTag(objViewHolder);
        } else {
            objRowView = (LinearLayout) objConvertView;
            objViewHolder = (ViewHolder) objRowView.getTag();
        }

        final Item objRSSItem = objRSSFeed.arrItems.get(intPosition);

        if(objViewHolder.objTitle != null){
            objViewHolder.objTitle.setText(objRSSItem.strTitle);
        }

        // Image source priority: an already decoded bitmap; then the thumbnail URL, loaded through
        // the shared image loader; then, for the large layout in two specific app packages, a
        // bundled station logo found by drawable name at run time.
        if(objRSSItem.objThumbnailBitmap != null){
            objViewHolder.objImage.setImageBitmap(objRSSItem.objThumbnailBitmap);
        } else if(objRSSItem.strThumbnail != null && !objRSSItem.strThumbnail.isEmpty()){
            ImageLoaderLoader.getInstance(objActivity).displayImage(objRSSItem.strThumbnail, objViewHolder.objImage);
        } else if(intLayout == R.layout.rss_row_large_image && objActivity.getPackageName().equalsIgnoreCase("com.daldedor.mymusicradio")){
            objViewHolder.objImage.setImageResource(objActivity.getResources().getIdentifier("mymusic_stationlogo_mymusic", "drawable", objActivity.getPackageName()));
        } else if(intLayout == R.layout.rss_row_large_image && objActivity.getPackageName().equalsIgnoreCase("com.daldedor.encore")){
            objViewHolder.objImage.setImageResource(objActivity.getResources().getIdentifier("encore_stationlogo_encore", "drawable", objActivity.getPackageName()));
        } else {
            // Clearing the image matters because the row may be recycled and would otherwise keep
            // the previous item's picture.
            objViewHolder.objImage.setImageURI(null);
        }

        String strDescription = objRSSItem.strDescription;
        boolean blnLineBreakAdded = false;
        // Example: description "Show", duration "45:00" and size 2048 give "Show", a new line,
        // "Duration: 45:00, Size: " and the byte count as formatted by StringFunctions. With no
        // duration, the size starts its own line instead. Grouped items have a null duration and a
        // size of -1, so they show only the description.
        if(objRSSItem.strDuration != null){
            strDescription += "\nDuration: " + objRSSItem.strDuration;
            blnLineBreakAdded = true;
        }
        if(objRSSItem.intSize > 0){
            strDescription += (blnLineBreakAdded ? ", " : "\n") + "Size: " + StringFunctions.humanReadableByteCount(objRSSItem.intSize);
        }
        if(objViewHolder.objDescription != null) {
            objViewHolder.objDescription.setText(strDescription);
        }

        return objRowView;
    }

    /**
     * Caches the row's child views so that findViewById runs only when a row is inflated.
     */
    private static class ViewHolder {
        TextView objTitle;
        TextView objDescription;
        ImageView objImage;
    }
}
