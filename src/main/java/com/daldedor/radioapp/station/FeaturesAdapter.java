/*
 * Supplies a grid with one square image cell for each entry in the station's feature list and
 * picks each cell's picture from the feature's title or image URL. The constructor builds a
 * title-to-drawable table once. The set of entries comes from whichever branch matches the running
 * package's name. For each position, getView recycles or creates an ImageView, sets the drawable
 * found in that table, and then passes the view to ImageLoaderLoader when the feature has an image
 * URL. When neither source gives a graphic, it clears the cell and logs a warning.
 */
package com.daldedor.radioapp.station;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.ImageLoaderLoader;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.util.HashMap;

public class FeaturesAdapter extends BaseAdapter {
	
    private static final String TAG_NAME = "FeaturesAdapter";
	/**
	 * The activity supplies the resources, the package manager and the context that new image
	 * views are built with.
	 */
	private final AppCompatActivity objActivity;
	/**
	 * The adapter keeps no copy of arrFeatures; getCount and getView read the station's list each
	 * time they are called.
	 */
	private Station objStation;
	/**
	 * Maps a feature title to a drawable resource id. Keys must equal Feature.strTitle exactly,
	 * because the HashMap lookup is case-sensitive.
	 */
	private HashMap<String, Integer> objFeatureResources;
	
	public FeaturesAdapter(AppCompatActivity objActivityIn, Station objStationIn) {
		objActivity = objActivityIn;
		objStation = objStationIn;
		// The table is built once here, so it follows the package the app runs under and is never
		// rebuilt while the grid scrolls.
		populateHashMap();
	}
	
	/**
	 * Fills the title table with one of several fixed sets, chosen by comparing the running
	 * package name without regard to case. Only the first matching branch runs, and when none
	 * matches, the final branch supplies the default set taken from this app's own R class.
	 */
	private void populateHashMap() {
		objFeatureResources = new HashMap<>();
		Resources objResources = objActivity.getResources();
		String strAppName = "";
		
		// The package name is read through the package manager. Any exception is swallowed and the
		// name keeps its initial value, which matches none of the package names compared below, so
		// the default table is used.
		try {
			strAppName = objActivity.getPackageManager().getPackageInfo(objActivity.getPackageName(), 0).packageName;
		} catch (Exception objException) {
	        // Intentionally ignore
		}

		if (strAppName.equalsIgnoreCase("com.daldedor.rhemamedia")) {
			// Ids in the package-specific branches are looked up by name at run time with
			// Resources.getIdentifier. A drawable that the named package lacks therefore yields id
			// 0 instead of a build error, and the title is still added as a key.
			objFeatureResources.put("Shine TV", objResources.getIdentifier("rhema_button_shinetv", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Instagram", objResources.getIdentifier("rhema_button_instagram", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Twitter", objResources.getIdentifier("rhema_button_twitter", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Facebook", objResources.getIdentifier("rhema_button_facebook", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Word For Today", objResources.getIdentifier("rhema_button_twft", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Word For You Today", objResources.getIdentifier("rhema_button_wfyt", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again", objResources.getIdentifier("rhema_button_listen_again", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Youtube", objResources.getIdentifier("rhema_button_youtube", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Donate", objResources.getIdentifier("rhema_button_donate", "drawable", "com.daldedor.rhemamedia"));

			// Prefixed titles are separate keys from the plain title above them, so each prefixed
			// title needs its own exact entry to get a graphic.
			objFeatureResources.put("Listen Again - Best of Breakfast", objResources.getIdentifier("rhema_button_breakfast", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - Best of Days", objResources.getIdentifier("rhema_button_days", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - Best of Drive", objResources.getIdentifier("rhema_button_drive", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - God Spots", objResources.getIdentifier("rhema_button_god_spots", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - Homegrown", objResources.getIdentifier("rhema_button_homegrown", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - Our Picks", objResources.getIdentifier("rhema_button_our_picks", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - The Forum", objResources.getIdentifier("rhema_button_forum", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - Love Doc", objResources.getIdentifier("rhema_button_love_doc", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - The Morning Wake Up", objResources.getIdentifier("rhema_button_wakeup", "drawable", "com.daldedor.rhemamedia"));

		} else if (strAppName.equalsIgnoreCase("com.daldedor.ucb")) {
			objFeatureResources.put("Beats", objResources.getIdentifier("ucb_beats", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Donate", objResources.getIdentifier("ucb_donate", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Facebook", objResources.getIdentifier("ucb_facebook", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Flickr", objResources.getIdentifier("ucb_flickr", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Social", objResources.getIdentifier("ucb_social", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Soundcloud", objResources.getIdentifier("ucb_soundcloud", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Star", objResources.getIdentifier("ucb_star", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("TV", objResources.getIdentifier("ucb_tv", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Twitter", objResources.getIdentifier("ucb_twitter", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Word For Today", objResources.getIdentifier("ucb_wft", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("The Word 4U 2DAY", objResources.getIdentifier("ucb_word4u", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Word For Today", objResources.getIdentifier("ucb_wft", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("Youtube", objResources.getIdentifier("ucb_youtube", "drawable", "com.daldedor.ucb"));

			objFeatureResources.put("Radio Playback", objResources.getIdentifier("ucb_play_radio", "drawable", "com.daldedor.ucb"));
			objFeatureResources.put("TV Playback", objResources.getIdentifier("ucb_play_tv", "drawable", "com.daldedor.ucb"));

			objFeatureResources.put("Prayer", objResources.getIdentifier("ucb_prayer", "drawable", "com.daldedor.ucb"));
			
		} else if (strAppName.equalsIgnoreCase("com.daldedor.pirate2")) {
			objFeatureResources.put("The Business Hub", objResources.getIdentifier("icon_the_business_hub", "drawable", "com.daldedor.pirate2"));
			objFeatureResources.put("The Health And Wellbeing Show", objResources.getIdentifier("icon_health_and_wellbeing_show", "drawable", "com.daldedor.pirate2"));
			objFeatureResources.put("The Education And Training Show", objResources.getIdentifier("icon_the_education_and_training_show", "drawable", "com.daldedor.pirate2"));
			objFeatureResources.put("The Farming Show", objResources.getIdentifier("icon_farming_show", "drawable", "com.daldedor.pirate2"));
			objFeatureResources.put("The Homes And Gardens Show", objResources.getIdentifier("icon_homes_and_gardens_show", "drawable", "com.daldedor.pirate2"));
			objFeatureResources.put("Twitter", objResources.getIdentifier("icon_twitter", "drawable", "com.daldedor.pirate2"));			
			
		} else if (strAppName.equalsIgnoreCase("com.daldedor.encore")) {
			// HashMap.put replaces the id when a title is already present, so within a branch the
			// last entry for a title is the one getView uses.
			objFeatureResources.put("Facebook", objResources.getIdentifier("encore_button_facebook", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Gallery", objResources.getIdentifier("encore_button_gallery", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Instagram", objResources.getIdentifier("encore_button_instagram", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Listen Again", objResources.getIdentifier("encore_button_listenagain", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("News", objResources.getIdentifier("encore_button_news", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Listen Again", objResources.getIdentifier("encore_button_ondemand", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Schedule", objResources.getIdentifier("encore_button_schedule", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Social Media", objResources.getIdentifier("encore_button_socialmedia", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Supper Club", objResources.getIdentifier("encore_button_supperclub", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Theatre Info", objResources.getIdentifier("encore_button_theatreinfo", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Twitter", objResources.getIdentifier("encore_button_twitter", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Website", objResources.getIdentifier("encore_button_websitelink", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("What's On", objResources.getIdentifier("encore_button_whatson", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Competitions", objResources.getIdentifier("encore_button_win", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Youtube", objResources.getIdentifier("encore_button_youtube", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Contact Us", objResources.getIdentifier("encore_button_contactus", "drawable", "com.daldedor.encore"));

		} else if (strAppName.equalsIgnoreCase("com.daldedor.mymusicradio")) {
			objFeatureResources.put("Facebook", objResources.getIdentifier("mymusic_button_facebook", "drawable", "com.daldedor.mymusicradio"));
			objFeatureResources.put("Twitter", objResources.getIdentifier("mymusic_button_twitter", "drawable", "com.daldedor.mymusicradio"));
			objFeatureResources.put("Listen Again", objResources.getIdentifier("mymusic_button_ondemand", "drawable", "com.daldedor.mymusicradio"));
			objFeatureResources.put("Schedule", objResources.getIdentifier("mymusic_button_schedule", "drawable", "com.daldedor.mymusicradio"));
			objFeatureResources.put("Contact Us", objResources.getIdentifier("mymusic_button_contactus", "drawable", "com.daldedor.mymusicradio"));

		} else {
			// The default branch refers to R.drawable constants directly, so a missing image here
			// fails the build instead of producing id 0.
			objFeatureResources.put("Blog", R.drawable.ubc_favourites_button_blog);
			objFeatureResources.put("Business News", R.drawable.ubc_favourites_button_businessnews);
			objFeatureResources.put("Competitions", R.drawable.ubc_favourites_button_competitions);
			objFeatureResources.put("Eagle Radio Trust", R.drawable.ubc_favourites_button_eagleradiotrust);
			objFeatureResources.put("Facebook", R.drawable.ubc_favourites_button_facebook);
			objFeatureResources.put("Gallery", R.drawable.ubc_favourites_button_gallery);
			objFeatureResources.put("Gig Guide", R.drawable.ubc_favourites_button_gigguide);
			objFeatureResources.put("Link Line", R.drawable.ubc_favourites_button_linkline);
			objFeatureResources.put("Myspace", R.drawable.ubc_favourites_button_myspace);
			objFeatureResources.put("News", R.drawable.ubc_favourites_button_news);
			objFeatureResources.put("News and Sport", R.drawable.ubc_favourites_button_newssport);
			objFeatureResources.put("Notice Board", R.drawable.ubc_favourites_button_noticeboard);
			objFeatureResources.put("On Air", R.drawable.ubc_favourites_button_onair);
			objFeatureResources.put("On Demand", R.drawable.ubc_favourites_button_ondemand);
			objFeatureResources.put("Podcasts", R.drawable.ubc_favourites_button_podcasts);
			objFeatureResources.put("Polls", R.drawable.ubc_favourites_button_polls);
			objFeatureResources.put("Presenters", R.drawable.ubc_favourites_button_presenters);
			objFeatureResources.put("RSS", R.drawable.ubc_favourites_button_rss);
			objFeatureResources.put("Schedule", R.drawable.ubc_favourites_button_schedule);
			objFeatureResources.put("Shows", R.drawable.ubc_favourites_button_shows);
			objFeatureResources.put("SMART", R.drawable.ubc_favourites_button_smart);
			objFeatureResources.put("Sport", R.drawable.ubc_favourites_button_sport);
			objFeatureResources.put("Traffic and Travel", R.drawable.ubc_favourites_button_traffictravel);
			objFeatureResources.put("Travel", R.drawable.ubc_favourites_button_travel);
			objFeatureResources.put("Twitter", R.drawable.ubc_favourites_button_twitter);
			objFeatureResources.put("Videos", R.drawable.ubc_favourites_button_videos);
			objFeatureResources.put("Weather", R.drawable.ubc_favourites_button_weather);
			objFeatureResources.put("Weather, Surf and Traffic", R.drawable.ubc_favourites_button_weathersurftraffic);
			objFeatureResources.put("What's On", R.drawable.ubc_favourites_button_whatson);
			objFeatureResources.put("Youtube", R.drawable.ubc_favourites_button_youtube);
		}
	}
	
	
	@Override
	public int getCount() {
		// The grid gets exactly one cell per feature, and the count is read from the station's
		// list on each call.
		return objStation.arrFeatures.size(); 
	}
	
	@Override
	public Object getItem(int position) {
		// No item object is exposed; getView reads the feature list by position itself.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		// Every position reports the same id, 0.
		return 0;
	}
	
	// returns an ImageView (new or recycled) showing the feature at the given position
	@Override
	public View getView(int intPosition, View objConvertView, ViewGroup objParent) {
		ImageView objImageButton;
		// Converts 100 dp to pixels with the screen density. At density 2.0 that gives 200 px, and
		// the cast drops any fraction. Every new cell is this size in both directions.
		int intPixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, objActivity.getResources().getDisplayMetrics());

		if (objConvertView == null) {
	        // A fresh view gets its fixed setup once: centred scaling, a fully transparent
	        // background, square layout params and bounds adjusted to the drawable. Recycled views
	        // skip this because they already have it.
	        objImageButton = new ImageView(objActivity);        
	        objImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        objImageButton.setBackgroundColor(Color.parseColor("#00000000"));
	        objImageButton.setLayoutParams(new AbsListView.LayoutParams(intPixelSize, intPixelSize));
	        objImageButton.setAdjustViewBounds(true);
			   
		} else {
			// A recycled view keeps its size and scaling but still shows the previous feature's
			// image and tag until the code below replaces or clears them.
			objImageButton = (ImageView) objConvertView;
		}

  	 	Feature objFeature = objStation.arrFeatures.get(intPosition);
  	 	boolean blnGraphicFound = false;

  	 	// A title found in the table shows its resource. The graphic counts as found even if the
  	 	// stored id came back as 0.
  	 	if (objFeatureResources.containsKey(objFeature.strTitle)) {
  	 	    int intResource = objFeatureResources.get(objFeature.strTitle);
  	 	    objImageButton.setImageResource(intResource);
  	 	    blnGraphicFound = true;
		} 
        // This branch runs after the table branch and does not depend on it. A feature with both
        // gets the resource first, and then the same view is handed to ImageLoaderLoader with the
        // URL.
        if (objFeature.strImageURL != null) {
            // The URL is stored on the view as its tag before the load is requested.
            objImageButton.setTag(objFeature.strImageURL); 
            ImageLoaderLoader.getInstance(objParent.getContext()).displayImage(objFeature.strImageURL,  objImageButton);
  	 	    blnGraphicFound = true;
        }    
  	 	
		
		// A missing graphic leaves the cell empty and is logged. The view is still returned, so the
		// grid keeps one cell per feature.
		if (!blnGraphicFound) {
		    // Clearing the drawable matters for recycled views, which would otherwise keep the
		    // previous feature's picture in this cell.
		    objImageButton.setImageDrawable(null);
		    Log.w(TAG_NAME, "No feature graphic or URL found for [" + objFeature.strTitle + "]");
		}
		return objImageButton;
	}
}
