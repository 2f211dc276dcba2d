/*
 * Shows a dialog for a station and its now-playing track in one of two modes, chosen by a boolean
 * in the fragment arguments: a share dialog, or a favourite dialog that adds buy and remove
 * buttons. Two factory methods pack the station, track, a package name and the mode into the
 * argument Bundle. onCreateView reads them back, fills the logo, cover art, title and artist, and
 * wires the buttons. Each click casts the hosting activity to ShareDialogListener and forwards the
 * station and track, or in favourite mode the list position, so the activity carries out the
 * action.
 */
package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldedor.radioapp.ImageLoaderLoader;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

public class ShareDialog extends DialogFragment {
	
	private static final String KEY_STATION = "com.daldedor.radioapp.dialog.ShareDialog.station";
	private static final String KEY_NOW_PLAYING = "com.daldedor.radioapp.dialog.ShareDialog.nowplaying";
	private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.ShareDialog.package_name";
	private static final String KEY_FAVOURITE = "com.daldedor.radioapp.dialog.ShareDialog.favourite";
	private static final String KEY_FAVOURITE_LIST_POSITION = "com.daldedor.radioapp.dialog.ShareDialog.favourite_list_position";

	/**
	 * Applies the app's dialog theme here, in onCreate, because DialogFragment only honours
	 * setStyle when it is called before its Dialog is built.
	 */
	@Override
    public void onCreate(Bundle objSavedInstanceState) {
        super.onCreate(objSavedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
    }
	
	/**
	 * Builds a share-mode dialog with KEY_FAVOURITE set to false and no list position stored.
	 * Passing data through the argument Bundle rather than a constructor lets the framework
	 * restore it when it recreates the fragment.
	 */
	public static ShareDialog newInstance(Station objCurrentStation, NowPlayingItem objNowPlayingItem, String strPackageName) {
		Bundle objBundle = new Bundle();
		objBundle.putParcelable(KEY_STATION, objCurrentStation);
		objBundle.putParcelable(KEY_NOW_PLAYING, objNowPlayingItem);
		objBundle.putString(KEY_PACKAGE_NAME, strPackageName);
		objBundle.putBoolean(KEY_FAVOURITE, false);
		ShareDialog objDialog = new ShareDialog();
		objDialog.setArguments(objBundle);
		return objDialog;
	}
	
	/**
	 * Favourite-mode variant: it takes the same arguments plus the item's position in the
	 * favourites list, which the Remove button later hands back unchanged.
	 */
	public static ShareDialog newInstanceForFavourite(Station objCurrentStation, NowPlayingItem objNowPlayingItem, String strPackageName, int intPositionOfItemInFavouritesList) {
		Bundle objBundle = new Bundle();
		objBundle.putParcelable(KEY_STATION, objCurrentStation);
		objBundle.putParcelable(KEY_NOW_PLAYING, objNowPlayingItem);
		objBundle.putString(KEY_PACKAGE_NAME, strPackageName);
		objBundle.putBoolean(KEY_FAVOURITE, true);
		objBundle.putInt(KEY_FAVOURITE_LIST_POSITION, intPositionOfItemInFavouritesList);
		ShareDialog objDialog = new ShareDialog();
		objDialog.setArguments(objBundle);
		return objDialog;
	}
	
    @Override
    public View onCreateView(LayoutInflater objInflater, ViewGroup objContainer, Bundle objSavedInstanceState) {
    	// The mode flag picks both the layout and the dialog title, and the same flag is checked
    	// again below to wire the favourite-only buttons.
    	final Bundle objArguments = getArguments();
    	final Dialog objDialog = getDialog();
    	
    	View objView;
    	if (objArguments.getBoolean(KEY_FAVOURITE)) {
    		objView = objInflater.inflate(R.layout.favourite_dialog, objContainer);
    		objDialog.setTitle(R.string.favourite_dialog_title);
    	} else {
    		objView = objInflater.inflate(R.layout.share_dialog, objContainer);
    		objDialog.setTitle(R.string.share_dialog_title);
    	}
    	
		final Station objStation = objArguments.getParcelable(KEY_STATION);
		final NowPlayingItem objNowPlayingItem = objArguments.getParcelable(KEY_NOW_PLAYING);
		// Views are filled and buttons wired only when both parcelables are present; otherwise the
		// inflated layout is returned as is, with no click handlers set.
		if (objStation == null || objNowPlayingItem == null) {
		} else {
			// Image and text views are null-checked, so either layout may omit them. The buttons
			// below are used without checks, so both layouts must contain the email, Twitter and
			// Facebook buttons.
			ImageView objStationLogo = (ImageView)objView.findViewById(R.id.shareDialogStationLogo);
			if (objStationLogo != null) {
				objStation.setIconImage(objDialog.getContext(), objStationLogo);
			}
			
			ImageView objCoverArt = (ImageView)objView.findViewById(R.id.shareDialogCoverArt);
			if (objCoverArt != null) {
				ImageLoaderLoader.getInstance(objInflater.getContext())
					.displayImage(objNowPlayingItem.getCoverArtURL(), objCoverArt);
			}
			
			TextView objTitle = (TextView)objView.findViewById(R.id.shareDialogTrackTitle);
			if (objTitle != null) {
				// The track and its artist are dereferenced directly, so objTrack and objArtist
				// must be non-null here.
				objTitle.setText(objNowPlayingItem.objTrack.strTitle);
			}
			
			TextView objArtist = (TextView)objView.findViewById(R.id.shareDialogTrackArtist);
			if (objArtist != null) {
				objArtist.setText(objNowPlayingItem.objTrack.objArtist.strName);
			}
	        
			Button objShareEmail = (Button)objView.findViewById(R.id.cmdShareDialogEmail);
	        objShareEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The hosting activity must implement ShareDialogListener, because this cast
					// is unchecked. The null check skips the callback once the fragment is
					// detached, since getActivity then returns null. Station and track are the
					// final locals captured above, not re-read from the arguments.
					ShareDialogListener objListenerActivity = (ShareDialogListener)getActivity();
					if (objListenerActivity != null) {
						objListenerActivity.onShareDialogShareEmail(objStation, objNowPlayingItem);
					}
				}
            });
	        
			Button objShareTweet = (Button)objView.findViewById(R.id.cmdShareDialogTwitter);
	        objShareTweet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareDialogListener objListenerActivity = (ShareDialogListener)getActivity();
					if (objListenerActivity != null) {
						objListenerActivity.onShareDialogShareTweet(objStation, objNowPlayingItem);
					}
				}
            });
	        
			Button objShareFacebook = (Button)objView.findViewById(R.id.cmdShareDialogFacebook);
			// A station whose Facebook app ID is null or empty gets a disabled button and no
			// listener.
			if (objStation.strFacebookAppID == null || objStation.strFacebookAppID.length() <= 0) {
				objShareFacebook.setEnabled(false);
			} else {
				objShareFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShareDialogListener objListenerActivity = (ShareDialogListener)getActivity();
						if (objListenerActivity != null) {
							objListenerActivity.onShareDialogShareFacebook(objStation, objNowPlayingItem);
						}
					}
	            });
			}
	        
	        // Only the favourite layout is expected to hold the buy and remove buttons, which are
	        // used without null checks.
	        if (objArguments.getBoolean(KEY_FAVOURITE)) {
		        Button objBuy = (Button)objView.findViewById(R.id.cmdFavouriteDialogBuy);
		        objBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShareDialogListener objListenerActivity = (ShareDialogListener)getActivity();
						if (objListenerActivity != null) {
							objListenerActivity.onShareDialogBuy(objStation, objNowPlayingItem);
						}
					}
	            });
		        
				Button objRemove = (Button)objView.findViewById(R.id.cmdFavouriteRemove);
				// The position is read once, when the view is built, so Remove reports this stored
				// number rather than looking the item up again.
				final int intSelectedFavouriteItem = objArguments.getInt(KEY_FAVOURITE_LIST_POSITION);
				objRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShareDialogListener objListenerActivity = (ShareDialogListener)getActivity();
						if (objListenerActivity != null) {
							objListenerActivity.onShareDialogRemoveFromFavourites(intSelectedFavouriteItem);
						}
					}
	            });
	        }
		}
        
        return objView;
    }
    
    public interface ShareDialogListener {
        public void onShareDialogShareEmail(Station objStation, NowPlayingItem objNowPlayingItem);
        public void onShareDialogShareTweet(Station objStation, NowPlayingItem objNowPlayingItem);
        public void onShareDialogShareFacebook(Station objStation, NowPlayingItem objNowPlayingItem);
        public void onShareDialogRemoveFromFavourites(int intPositionOfItemInFavouritesList);
        public void onShareDialogBuy(Station objStation, NowPlayingItem objNowPlayingItem);
     }
}
