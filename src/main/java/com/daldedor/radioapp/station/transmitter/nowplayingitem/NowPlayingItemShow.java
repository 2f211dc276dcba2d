package com.daldedor.radioapp.station.transmitter.nowplayingitem;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * Show metadata for a now-playing item, holding only a title and an ID.
 */
public class NowPlayingItemShow implements Parcelable, Serializable {
	
	// ### STATIC
	/**
	 * Serial version UID for this class
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creator for Parcelable interface
	 */
    public static final Parcelable.Creator<NowPlayingItemShow> CREATOR = new Parcelable.Creator<NowPlayingItemShow>() {
            @Override
            public NowPlayingItemShow createFromParcel(Parcel objParcelIn) {
                    return new NowPlayingItemShow(objParcelIn);
            }

            @Override
            public NowPlayingItemShow[] newArray(int intSize) {
                    return new NowPlayingItemShow[intSize];
            }
    };
	
	// ### VARIABLES
	/**
	 * The name of the show
	 */
	public String strTitle = "";
	
	/**
	 * The database ID
	 */
	public int intID = 0;
	
	// ### CONSTRUCTOR
	/**
	 * Constructor
	 */
	public NowPlayingItemShow() {
		
	}
	
	private NowPlayingItemShow(Parcel objParcelIn) {
		readFromParcel(objParcelIn);
	}
	
	/**
	 * Constructor with JSON
	 * 
	 * @param objJSON
	 */
	public NowPlayingItemShow(JSONObject objJSON) {
		// A null object leaves the title empty and the ID at 0.
		if (objJSON != null) {
			strTitle = objJSON.optString("title");
			intID = objJSON.optInt("id");
		}
	}
	
	// ### PUBLIC
	@Override
	public int describeContents() {
		return 0;
	}
	
	// ### PRIVATE
	/**
	 * Implement seriaziable
	 * 
	 * @param objOut
	 * @throws IOException
	 */
    private void writeObject(ObjectOutputStream objOut) throws IOException 
    {
        // Written in the same order readObject reads. A new field must go into both methods at the
        // same place.
        objOut.writeObject(strTitle);
        objOut.writeInt(intID);
    }

    /**
     * Implement seriaziable
     * 
     * @param objIn
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream objIn) throws IOException, ClassNotFoundException 
    {
    	strTitle = (String)objIn.readObject();
    	intID = objIn.readInt();
    }
    
    /**
     * Implement Parcelable
     * 
     * @see Parcelable
     */
    @Override
    public void writeToParcel(Parcel objParcel, int intFlags) {
        // Parcel order must match readFromParcel: title, then ID.
        objParcel.writeString(strTitle);
		objParcel.writeInt(intID);
    }
    
    /**
     * Implement Parcelable
     * 
     * @see Parcelable
     * @param objParcel
     */
    private void readFromParcel(Parcel objParcel) {
    	strTitle = objParcel.readString();
        
    	intID = objParcel.readInt();
    }
}
