/*
 * Holds one on-air track with its artist and release, built from JSON in one of two layouts and
 * carried across process boundaries by Parcel or Java serialization. The "socketserver" layout
 * fills the IDs, the store IDs, a start time and a nested release. The "ubc_audiomatch" layout
 * fills duration and artwork, falling back to the artist's artwork. Fields a layout does not read
 * keep their defaults, so objArtist and objRelease stay non-null. Serialization and parceling each
 * write and read the fields in one fixed order that writer and reader must share.
 */
package com.daldedor.radioapp.station.transmitter.nowplayingitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class NowPlayingItemTrack implements Parcelable, Serializable {
	
	// ### STATIC
	/**
	 * Serial version UID for this class
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creator for Parcelable interface
	 */
    public static final Parcelable.Creator<NowPlayingItemTrack> CREATOR = new Parcelable.Creator<NowPlayingItemTrack>() {
            @Override
            public NowPlayingItemTrack createFromParcel(Parcel objParcelIn) {
                    return new NowPlayingItemTrack(objParcelIn);
            }

            @Override
            public NowPlayingItemTrack[] newArray(int intSize) {
                    return new NowPlayingItemTrack[intSize];
            }
    };
	
	// ### VARIABLES
	/**
	 * The parent artist
	 */
	public NowPlayingItemArtist objArtist = new NowPlayingItemArtist();
	
	/**
	 * The parent release
	 */
	public NowPlayingItemRelease objRelease = new NowPlayingItemRelease();
	
	/**
	 * The name of the track
	 */
	public String strTitle = "";
	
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
	 * The date/time this track played on air
	 */
	public Date dtStartTime;
	
	/**
	 * The duration of the track
	 */
	public int intDuration = 0;
	
	/**
	 * The URL of the artwork for this track
	 */
	public String strArtworkUrl = "";
	
	// ### CONSTRUCTOR
	/**
	 * Constructor
	 */
	public NowPlayingItemTrack() {
		
	}
	
	private NowPlayingItemTrack(Parcel objParcelIn) {
		readFromParcel(objParcelIn);
	}
	
	/**
	 * Constructor with JSON
	 * 
	 * @param objJSON
	 * @param strJsonType The type of JSON object
	 */
	public NowPlayingItemTrack(JSONObject objJSON, String strJsonType) {
		// strJsonType must be non-null whenever objJSON is, because equals is called on it. An
		// unrecognised type leaves every field at its default.
		if (objJSON != null) {
			if (strJsonType.equals("socketserver")) {
				objArtist = new NowPlayingItemArtist(objJSON.optJSONObject("artist"), strJsonType);	
				// The release reads its own nested "artist" object, so objRelease.objArtist can
				// differ from objArtist.
				objRelease = new NowPlayingItemRelease(objJSON.optJSONObject("release"));
				
				intID = objJSON.optInt("id");
				strTitle = objJSON.optString("title");	
				strMusicBrainzID = objJSON.optString("musicbrainzID");
				strITunesID = objJSON.optString("iTunesID");
				
				try {
					// The start time goes through the shared NowPlayingItem formatter, and on
					// ParseException dtStartTime stays null.
					dtStartTime = NowPlayingItem.objDF.parse(objJSON.optString("startTime"));
				} catch (ParseException objE) {
					// an unparsable start time leaves it unset
				}				
			} else if (strJsonType.equals("ubc_audiomatch")) {
				objArtist = new NowPlayingItemArtist(objJSON.optJSONObject("artist"), strJsonType);
				intID = objJSON.optInt("id");
				strTitle = objJSON.optString("title");
				// In this layout objRelease stays the empty default release and dtStartTime stays
				// null.
				intDuration = objJSON.optInt("duration");
				
				strArtworkUrl = objJSON.optString("artwork");
				// fall back to the artist artwork
				if (strArtworkUrl == null || strArtworkUrl.isEmpty()) {
					// This branch is reached when optString returned an empty string for a missing
					// or blank "artwork". For example, a track with "artwork": "" whose artist
					// object has an artwork URL ends up with that URL, while a track with no
					// artist object keeps an empty string.
					JSONObject objArtistJSON = objJSON.optJSONObject("artist");
					if (objArtistJSON != null) {
						strArtworkUrl = objArtistJSON.optString("artwork");
					}
				}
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
    	// Order must mirror readObject: artist, release, title, ID, both store IDs, start time,
    	// duration, artwork.
    	objOut.writeObject(objArtist);
    	objOut.writeObject(objRelease);
        objOut.writeObject(strTitle);
        objOut.writeInt(intID);
        objOut.writeObject(strMusicBrainzID);
        objOut.writeObject(strITunesID);
        objOut.writeObject(dtStartTime);
        objOut.writeInt(intDuration);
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
    	objArtist = (NowPlayingItemArtist)objIn.readObject();
    	objRelease = (NowPlayingItemRelease) objIn.readObject();
    	strTitle = (String)objIn.readObject();
    	intID = objIn.readInt();
    	strMusicBrainzID = (String)objIn.readObject();
    	strITunesID = (String)objIn.readObject();
        dtStartTime = (Date) objIn.readObject();
		intDuration = objIn.readInt();
		strArtworkUrl = (String)objIn.readObject();
    }
    
    /**
     * Implement Parcelable
     * 
     * @see Parcelable
     */
    @Override
    public void writeToParcel(Parcel objParcel, int intFlags) {
        // The nested artist and release are written by their own writeToParcel, using the same
        // flags.
        objParcel.writeParcelable(objArtist, intFlags);
        objParcel.writeParcelable(objRelease, intFlags);
        objParcel.writeString(strTitle);
        
		objParcel.writeInt(intID);
        objParcel.writeString(strMusicBrainzID);
        objParcel.writeString(strITunesID);
        
        // The start time is carried via Java serialization because Parcel has no dedicated Date
        // method.
        objParcel.writeSerializable(dtStartTime);
        objParcel.writeInt(intDuration);
        objParcel.writeString(strArtworkUrl);
    }
    
    /**
     * Implement Parcelable
     * 
     * @see Parcelable
     * @param objParcel
     */
    private void readFromParcel(Parcel objParcel) {
    	// Each nested read passes its own class's loader so the Parcel can find that class's
    	// CREATOR, and the read order must match writeToParcel.
    	objArtist = objParcel.readParcelable(NowPlayingItemArtist.class.getClassLoader());
    	objRelease = objParcel.readParcelable(NowPlayingItemRelease.class.getClassLoader());
    	
    	strTitle = objParcel.readString();
        
    	intID = objParcel.readInt();
        strMusicBrainzID = objParcel.readString();
        strITunesID = objParcel.readString();
        
        dtStartTime = (Date) objParcel.readSerializable();
        intDuration = objParcel.readInt();
        strArtworkUrl = objParcel.readString();
    }
}
