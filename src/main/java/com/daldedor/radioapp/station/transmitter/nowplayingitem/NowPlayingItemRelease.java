/*
 * Holds one music release (title, database ID, MusicBrainz and iTunes IDs, ASIN, release date)
 * together with its artist. The release is filled from a JSON object and carried across process
 * boundaries by Parcel or Java serialization. The JSON constructor builds the nested artist with
 * the "socketserver" layout and parses the date through the shared formatter on NowPlayingItem.
 * writeObject/readObject and writeToParcel/readFromParcel each walk the fields in one fixed order,
 * and each reader must match its writer exactly, since neither stream carries field names.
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

public class NowPlayingItemRelease implements Parcelable, Serializable {
	
	// ### STATIC
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creator for Parcelable interface
	 */
    public static final Parcelable.Creator<NowPlayingItemRelease> CREATOR = new Parcelable.Creator<NowPlayingItemRelease>() {
            @Override
            public NowPlayingItemRelease createFromParcel(Parcel objParcelIn) {
                    return new NowPlayingItemRelease(objParcelIn);
            }

            @Override
            public NowPlayingItemRelease[] newArray(int intSize) {
                    return new NowPlayingItemRelease[intSize];
            }
    };
	
	// ### VARIABLES
	/**
	 * The parent artist
	 */
	public NowPlayingItemArtist objArtist = new NowPlayingItemArtist();
	
	/**
	 * The release name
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
	 * The releases ASIN
	 */
	public String strASIN = "";
	
	/**
	 * The date the release was released
	 */
	public Date dtDate;
	
	// ### CONSTRUCTOR
	NowPlayingItemRelease() {
		
	}
	
	private NowPlayingItemRelease(Parcel objParcelIn) {
		readFromParcel(objParcelIn);
	}
	
	NowPlayingItemRelease(JSONObject objJSON) {
		if (objJSON != null) {
			// A missing "artist" key makes optJSONObject return null, and the artist constructor
			// then keeps all its defaults, so objArtist is never null after this line. The
			// "socketserver" type makes the artist read id, musicbrainzID and iTunesID, but not
			// artwork.
			objArtist = new NowPlayingItemArtist(objJSON.optJSONObject("artist"), "socketserver");		
			strTitle = objJSON.optString("title");	
			
			intID = objJSON.optInt("id");
			strMusicBrainzID = objJSON.optString("musicbrainzID");
			strITunesID = objJSON.optString("iTunesID");
			
			try {
				// If parsing throws ParseException, dtDate keeps its null default, so anything
				// reading dtDate must allow for null.
				dtDate = NowPlayingItem.objDF.parse(objJSON.optString("date"));
			} catch (ParseException objE) {
				// an unparsable date leaves the date unset
			}
			
			strASIN = objJSON.optString("asin");
		}
	}
	
	// ### PUBLIC	
	@Override
	public int describeContents() {
		return 0;
	}
	
	// ### PRIVATE
    private void writeObject(ObjectOutputStream objOut) throws IOException 
    {
    	// The artist goes through its own writeObject as a nested object, and the order of writes
    	// here must mirror readObject below.
    	objOut.writeObject(objArtist);
    	
        objOut.writeObject(strTitle);
        
        objOut.writeInt(intID);
        objOut.writeObject(strMusicBrainzID);
        objOut.writeObject(strITunesID);
        
        objOut.writeObject(dtDate);
        objOut.writeObject(strASIN);
    }

    private void readObject(ObjectInputStream objIn) throws IOException, ClassNotFoundException 
    {
    	objArtist = (NowPlayingItemArtist) objIn.readObject();
    	
        strTitle = (String) objIn.readObject();
        
        intID = objIn.readInt();
        strMusicBrainzID = (String) objIn.readObject();
        strITunesID = (String) objIn.readObject();
        
        dtDate = (Date) objIn.readObject();
        strASIN = (String) objIn.readObject();
    }
    
    @Override
    public void writeToParcel(Parcel objParcel, int intFlags) {
        // Parcel order must match readFromParcel field for field: artist, title, ID, both store
        // IDs, date, ASIN.
        objParcel.writeParcelable(objArtist, intFlags);
    	
        objParcel.writeString(strTitle);
        
		objParcel.writeInt(intID);
        objParcel.writeString(strMusicBrainzID);
        objParcel.writeString(strITunesID);
        
        // Date has no dedicated Parcel method, so it is written through Java serialization inside
        // the parcel.
        objParcel.writeSerializable(dtDate);
        objParcel.writeString(strASIN);
    }
    
    private void readFromParcel(Parcel objParcel) {
    	// Passing the artist class's loader lets the Parcel locate NowPlayingItemArtist's CREATOR
    	// when unmarshalling.
    	objArtist = objParcel.readParcelable(NowPlayingItemArtist.class.getClassLoader());
    	
    	strTitle = objParcel.readString();
        
    	intID = objParcel.readInt();
        strMusicBrainzID = objParcel.readString();
        strITunesID = objParcel.readString();
        
        dtDate = (Date) objParcel.readSerializable();
        strASIN = objParcel.readString();
    }
}
