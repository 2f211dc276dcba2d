/*
 * Pairs a colour name with its ARGB int, which is parsed once in the constructor, and parcels only
 * the name and that int.
 */
package com.daldedor.radioapp.station;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class Colour implements Parcelable {
	public String strName; 
	public int intColour;
	
	public Colour(String strNameIn, String strColourIn) {
		String strHexColour = strColourIn;
		// Adds a missing hash so that "FF0000" and "#FF0000" both become "#FF0000", which
		// Color.parseColor turns into 0xFFFF0000. A null input throws at startsWith, and an
		// unrecognised colour makes parseColor throw IllegalArgumentException.
		if (!strColourIn.startsWith("#"))
			strHexColour = "#" + strColourIn;
		strName = strNameIn;
		intColour = Color.parseColor(strHexColour);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel objParcel, int intFlags) {
		objParcel.writeString(strName);
		objParcel.writeInt(intColour);
	}

	private void readFromParcel(Parcel objParcelIn) {
		strName = objParcelIn.readString();
		intColour = objParcelIn.readInt();
	}
	
	private Colour(Parcel objColourIn) {
		readFromParcel(objColourIn);
	}
	

	public static final Parcelable.Creator<Colour> CREATOR = new Parcelable.Creator<Colour>() {

		@Override
		public Colour createFromParcel(Parcel objParcelIn) {
			return new Colour(objParcelIn);
		}

		@Override
		public Colour[] newArray(int intSize) {
			return new Colour[intSize];
		}
	};
	
}
