/*
 * Holds one station stream's URLs for several protocols, its now-playing feed settings and a list
 * of location strings, and passes them between Android components as a Parcelable. CREATOR
 * rebuilds an instance through the Parcel constructor, which reads the fields back in exactly the
 * order writeToParcel wrote them, so the two methods must change together. getVideoStream picks
 * one URL from the RTSP, HLS and RTMP fields.
 */
package com.daldedor.radioapp.station;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.radioapp.station.transmitter.NowPlaying;

import java.util.ArrayList;

public class Transmitter implements Parcelable
{
    public String strName;
    public String strStream;
    public String strStreamLow;
    public String strStreamHls;
    public String strStreamRtmp;
    public String strStreamRtsp;
    public String strStreamType;
    public String strStreamTypeLow;
    public NowPlaying objNowPlaying;
    /**
     * Starts empty, and readFromParcel appends to it. This relies on the field initializer having
     * run before the constructor body.
     */
    public ArrayList<String> arrLocations = new ArrayList<>();

    public Transmitter()
    {
        super();
    }

    public Transmitter(final Parcel objParcelIn)
    {
        readFromParcel(objParcelIn);
    }

    public static final Parcelable.Creator<Transmitter> CREATOR = new Parcelable.Creator<Transmitter>()
    {
        public Transmitter createFromParcel(final Parcel objParcelIn)
        {
            return new Transmitter(objParcelIn);
        }

        public Transmitter[] newArray(final int intSize)
        {
            return new Transmitter[intSize];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    /**
     * The NowPlaying object is written fourth, between the low stream and the HLS stream.
     * readFromParcel reads it in the same slot, and moving it on either side shifts every later
     * field.
     */
    public void writeToParcel(final Parcel objParcel, final int intFlags)
    {
        objParcel.writeString(strName);
        objParcel.writeString(strStream);
        objParcel.writeString(strStreamLow);
        objParcel.writeParcelable(objNowPlaying, intFlags);
        objParcel.writeString(strStreamHls);
        objParcel.writeString(strStreamRtmp);
        objParcel.writeString(strStreamRtsp);
        objParcel.writeString(strStreamType);
        objParcel.writeString(strStreamTypeLow);
        // Copying first means the count and the strings after it come from one snapshot, so the
        // reader's loop reads exactly as many strings as were written.
        final ArrayList<String> arrLocalLocations = new ArrayList<>(arrLocations);
        objParcel.writeInt(arrLocalLocations.size());
        for(String strLocation : arrLocalLocations)
        {
            objParcel.writeString(strLocation);
        }
    }

    private void readFromParcel(final Parcel objParcelIn)
    {
        strName = objParcelIn.readString();
        strStream = objParcelIn.readString();
        strStreamLow = objParcelIn.readString();
        objNowPlaying = objParcelIn.readParcelable(NowPlaying.class.getClassLoader());
        strStreamHls = objParcelIn.readString();
        strStreamRtmp = objParcelIn.readString();
        strStreamRtsp = objParcelIn.readString();
        strStreamType = objParcelIn.readString();
        strStreamTypeLow = objParcelIn.readString();
        int intLocations = objParcelIn.readInt();
        for(int intLoop = 0; intLoop < intLocations; intLoop++)
        {
            arrLocations.add(objParcelIn.readString());
        }
    }

    /**
     * Returns the first non-null of RTSP, then HLS, then RTMP, or null when all three are null.
     * For example, with only HLS and RTMP set it returns the HLS URL.
     */
    public String getVideoStream()
    {
        String strVideoStream = null;
        if(strStreamRtsp != null)
        {
            strVideoStream = strStreamRtsp;
        }
        else if(strStreamHls != null)
        {
            strVideoStream = strStreamHls;
        }
        else if(strStreamRtmp != null)
        {
            strVideoStream = strStreamRtmp;
        }
        return strVideoStream;
    }
}
