/*
 * Holds carousel settings, which are a source URL, a slide limit and a flag about slides without a
 * link URL. It parcels them in the order URL, limit, flag, with the flag sent as 1 for true and 0
 * for false.
 */
package com.daldedor.radioapp.station;

import android.os.Parcel;
import android.os.Parcelable;

public class Carousel implements Parcelable { 

	public String strXMLURL ;
	/**
	 * Starts at -1 until set and is parceled unchanged.
	 */
	public int intMaxSlidesToDisplay = -1;
	public boolean blnHideSlidesWithNoLinkURL = false;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel objParcel, int intFlags) {
		objParcel.writeString(strXMLURL);
		objParcel.writeInt(intMaxSlidesToDisplay);
		objParcel.writeInt((blnHideSlidesWithNoLinkURL ? 1 : 0));

	}

	private void readFromParcel(Parcel objParcelIn) {
		strXMLURL = objParcelIn.readString();
		intMaxSlidesToDisplay = objParcelIn.readInt();
		// Any stored int other than 1 reads back as false.
		blnHideSlidesWithNoLinkURL = (objParcelIn.readInt() == 1);
	}
	
	private Carousel(Parcel objCarouselIn) {
		readFromParcel(objCarouselIn);
	}
	
	public Carousel() {
		
	}

	public static final Parcelable.Creator<Carousel> CREATOR = new Parcelable.Creator<Carousel>() {

		@Override
		public Carousel createFromParcel(Parcel objParcelIn) {
			return new Carousel(objParcelIn);
		}

		@Override
		public Carousel[] newArray(int intSize) {
			return new Carousel[intSize];
		}
	};
	
}
