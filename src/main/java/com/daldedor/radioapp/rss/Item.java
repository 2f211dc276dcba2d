/*
 * Carries one feed entry, meaning its text fields, an optional thumbnail bitmap, a size and a
 * duration, and lets it cross Android component boundaries as a Parcelable. writeToParcel and
 * readFromParcel handle the fields in one fixed sequence, and CREATOR rebuilds an item through the
 * Parcel constructor. The grouping flag and the owning feed are not parceled, so a copy read back
 * has the flag false and objFeed null.
 */
package com.daldedor.radioapp.rss;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable {
	
    public String strTitle;
    public String strAuthor;
    public String strLink;
    public String strGUID;
    public String strCategory;
    public String strPubDate;
    public String strDescription;
    public String strAudioType;
	public String strSourceUrl;
	public String strSourceName;
	public String strThumbnail;
	public Bitmap objThumbnailBitmap;
	public int intSize;
	public String strDuration;
	public long intDuration = -1;
	public boolean blnGroupedListenAgainRssFeed = false;
	
    
    /** Reference to the feed this item is part of; not written to the parcel */
    public Feed objFeed;
    
    public Item() {
        
    }


	/**
	 * CREATOR uses this constructor; it fills each parceled field in the order writeToParcel wrote
	 * it.
	 */
	public Item(Parcel objParcel) {
		readFromParcel(objParcel);
	}


	public Item(Feed objFeed) {
		this.objFeed = objFeed;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel objParcel, int intFlags) {
		objParcel.writeString(strTitle);
		objParcel.writeString(strAuthor);
		objParcel.writeString(strLink);
		objParcel.writeString(strGUID);
		// Publication date is written before category, which differs from the declaration order;
		// readFromParcel must keep exactly this sequence or every later field is read from the
		// wrong slot.
		objParcel.writeString(strPubDate);
		objParcel.writeString(strCategory);
		objParcel.writeString(strDescription);
		objParcel.writeString(strDuration);
		objParcel.writeInt(intSize);
		objParcel.writeString(strThumbnail);
		// A marker int comes before the bitmap so the reader knows whether a Parcelable follows: 1
		// means a bitmap was written, and 0 means none was.
		if (objThumbnailBitmap != null) {
			objParcel.writeInt(1);
			objParcel.writeParcelable(objThumbnailBitmap, intFlags);
		} else {
			objParcel.writeInt(0);	
		}
		objParcel.writeString(strSourceUrl);
		objParcel.writeString(strSourceName);
		objParcel.writeString(strAudioType);
		objParcel.writeLong(intDuration);
	}
	
	public void readFromParcel(Parcel objParcel) {
		strTitle = objParcel.readString();
		strAuthor = objParcel.readString();
		strLink = objParcel.readString();
		strGUID = objParcel.readString();
		strPubDate = objParcel.readString();
		strCategory = objParcel.readString();
		strDescription = objParcel.readString();
		strDuration = objParcel.readString();
		intSize = objParcel.readInt();
		strThumbnail = objParcel.readString();
		// A bitmap is read only when the marker is 1; otherwise objThumbnailBitmap is left as it
		// is.
		if (objParcel.readInt() == 1) {
			objThumbnailBitmap = objParcel.readParcelable(getClass().getClassLoader());
		}
		strSourceUrl = objParcel.readString();
		strSourceName = objParcel.readString();
		strAudioType = objParcel.readString();
		intDuration = objParcel.readLong();
	}

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {

		@Override
		public Item createFromParcel(Parcel objParcel) {
			return new Item(objParcel);
		}

		@Override
		public Item[] newArray(int intSize) {
			return new Item[intSize];
		}
	};

}
