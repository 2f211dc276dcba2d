/*
 * Describes one station feature: a title, a type, a target URL, an RSS address, an image URL and a
 * flag for adding location to the URL. It parcels these field by field. Two public constants give
 * fixed type strings.
 */
package com.daldedor.radioapp.station;

import android.os.Parcel;
import android.os.Parcelable;

public class Feature implements Parcelable {
	public static final String TYPE_RSS_FEED = "RSS Feed";
	public static final String TYPE_VIDEO_URL = "Video URL";

	public String strTitle;
	public String strType;
	public String strURL;
	public String strRSS;
	public String strImageURL;
	public boolean blnAddLocationToUrl;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel objDest, int intFlags) {
		objDest.writeString(strTitle);
		objDest.writeString(strType);
		objDest.writeString(strURL);
		objDest.writeString(strRSS);
		objDest.writeString(strImageURL);
		// The boolean is sent as 1 or 0, and readFromParcel treats only 1 as true.
		objDest.writeInt((blnAddLocationToUrl ? 1 : 0));
	}

    /**
     * Reads in exactly the order writeToParcel writes: title, type, URL, RSS, image URL, flag.
     */
    private void readFromParcel(Parcel objParcelIn) {
        strTitle = objParcelIn.readString();
        strType = objParcelIn.readString();
        strURL = objParcelIn.readString();
        strRSS = objParcelIn.readString();
        strImageURL = objParcelIn.readString();
        blnAddLocationToUrl = (objParcelIn.readInt() == 1);
    }
    
    /**
     * Leaves every field null or false for the caller to fill in before use or parceling.
     */
    public Feature() {
    	
    }
    
    private Feature(Parcel objFeatureIn) {
        readFromParcel(objFeatureIn);
    }

    public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {

        @Override
        public Feature createFromParcel(Parcel objParcelIn) {
            return new Feature(objParcelIn);
        }

        @Override
        public Feature[] newArray(int intSize) {
            return new Feature[intSize];
        }
    }; 
}
