package com.daldedor.radioapp.station.transmitter.nowplayingitem;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * Artist metadata for a now-playing item. It can travel as a Parcel or through Java serialization,
 * and each path writes the fields in its own fixed order.
 */
public class NowPlayingItemArtist implements Parcelable, Serializable {
	
	// ### STATIC
	/**
	 * Serial version UID for this class
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creator for Parcelable interface
	 */
    public static final Parcelable.Creator<NowPlayingItemArtist> CREATOR = new Parcelable.Creator<NowPlayingItemArtist>() {
            @Override
            public NowPlayingItemArtist createFromParcel(Parcel objParcelIn) {
                    return new NowPlayingItemArtist(objParcelIn);
            }

            @Override
            public NowPlayingItemArtist[] newArray(int intSize) {
                    return new NowPlayingItemArtist[intSize];
            }
    };
	
	// ### VARIABLES
	/**
	 * The artist name
	 */
	public String strName = "";
	
	/**
	 * The database ID
	 */
	public int intID = 0;
	
	/**
	 * The MusicBrainz ID (MBID)
	 */
	public String strMusicBrainzID = "";
	
	/**
	 * The iTunes store ID
	 */
	public String strITunesID = "";
	
	/**
	 * The artwork url
	 */
	public String strArtworkUrl = "";
	
	// ### CONSTRUCTOR
	/**
	 * Empty constructor
	 */
	NowPlayingItemArtist() {
		
	}
	
	/**
	 * 
	 * Parcelable constructor 
	 * 
	 * @param objParcelIn
	 */
	private NowPlayingItemArtist(Parcel objParcelIn) {
		readFromParcel(objParcelIn);
	}
	
	/**
	 * Constructor from JSON object
	 * 
	 * @param objJSON The JSON object
	 * @param strJsonType The type of JSON object
	 */
	NowPlayingItemArtist(JSONObject objJSON, String strJsonType) {
		// A null object keeps every field at its default: empty strings and an ID of 0.
		if (objJSON != null) {
			strName = objJSON.optString("name");
			
			// strJsonType is dereferenced here, so it must not be null when objJSON is given. Any
			// type other than the two listed sets only the name.
			if (strJsonType.equals("socketserver")) {
				intID = objJSON.optInt("id");
				strMusicBrainzID = objJSON.optString("musicbrainzID");
				strITunesID = objJSON.optString("iTunesID");	
			} else if (strJsonType.equals("ubc_audiomatch")) {
				strArtworkUrl = objJSON.optString("artwork");
			} 
		}
	}
	
	// ### PUBLIC
	@Override
	public int describeContents() {
		return 0;
	}
	
	// ### PRIVATE
	/**
	 * Implement seriazable
	 * 
	 * @param objOut
	 * @throws IOException
	 */
    private void writeObject(ObjectOutputStream objOut) throws IOException 
    {
        // The field order here must match readObject exactly. A new field has to be added at the
        // same position in both methods.
        objOut.writeObject(strName);
        
        objOut.writeInt(intID);
        objOut.writeObject(strMusicBrainzID);
        objOut.writeObject(strITunesID);
        
        objOut.writeObject(strArtworkUrl);
    }

    /**
     * Implement seriazable
     * 
     * @param objIn
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream objIn) throws IOException, ClassNotFoundException 
    {
    	strName = (String) objIn.readObject();
    	
    	intID = objIn.readInt();
    	strMusicBrainzID = (String) objIn.readObject();
    	strITunesID = (String) objIn.readObject();
    	
    	strArtworkUrl = (String) objIn.readObject();
    }
    
    /**
     * Implement Parcelable
     * 
     * @see Parcelable
     */
    @Override
    public void writeToParcel(Parcel objParcel, int intFlags) {
        // Same order as readFromParcel. The Parcel stores no field names, so a mismatch shifts
        // every later value.
        objParcel.writeString(strName);
        
		objParcel.writeInt(intID);
        objParcel.writeString(strMusicBrainzID);
        objParcel.writeString(strITunesID);
        
        objParcel.writeString(strArtworkUrl);
    }
    
    /**
     * Implement Parcelable
     * 
     * @see Parcelable
     * @param objParcel
     */
    private void readFromParcel(Parcel objParcel) {
    	strName = objParcel.readString();
        
    	intID = objParcel.readInt();
        strMusicBrainzID = objParcel.readString();
        strITunesID = objParcel.readString();
        
        strArtworkUrl = objParcel.readString();
    }
}
