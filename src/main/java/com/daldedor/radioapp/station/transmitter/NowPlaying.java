/*
 * Describes where and how a station's now-playing information is fetched: a feed type, a host and
 * port or a URL, a socket-server feed name, a refresh value and a suffix. It is Parcelable, and
 * readFromParcel restores the fields in the same order that writeToParcel writes them, so both
 * must change together.
 */
package com.daldedor.radioapp.station.transmitter;

import android.os.Parcel;
import android.os.Parcelable;

public class NowPlaying implements Parcelable
{
    /**
     * These are feed type values. NowPlayingItem's JSON constructor compares its type argument to
     * the socket-server and audio-match values with case-sensitive equals.
     */
    public static final String TYPE_SOCKETSERVER = "socketserver";
    public static final String TYPE_UCB_AUDIOMATCH = "ubc_audiomatch";
    public static final String TYPE_MANX_XML = "manx_xml";
    public static final String TYPE_RHEMA_XML = "rhema_xml";
    public static final String TYPE_UNIQUE = "unique";

    public String strType;
    public String strHost;
    public int intPort;
    public String strSocketServerFeedName;
    public String strURL;
    /**
     * Defaults to 30 for objects built with the no-argument constructor. The Parcel constructor
     * overwrites it with the written value.
     */
    public int intUpdate = 30;
    public String strSuffix;

    public NowPlaying()
    {
        super();
    }

    private NowPlaying(final Parcel objParcelIn)
    {
        readFromParcel(objParcelIn);
    }

    public static final Parcelable.Creator<NowPlaying> CREATOR = new Parcelable.Creator<NowPlaying>()
    {
        public NowPlaying createFromParcel(final Parcel objParcelIn)
        {
            return new NowPlaying(objParcelIn);
        }

        public NowPlaying[] newArray(final int intSize)
        {
            return new NowPlaying[intSize];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    /**
     * The two ints sit in fixed slots among the strings, and readFromParcel must read them at the
     * same positions.
     */
    public void writeToParcel(final Parcel objParcel, final int intFlags)
    {
        objParcel.writeString(strType);
        objParcel.writeString(strHost);
        objParcel.writeInt(intPort);
        objParcel.writeString(strSocketServerFeedName);
        objParcel.writeString(strURL);
        objParcel.writeInt(intUpdate);
        objParcel.writeString(strSuffix);
    }

    private void readFromParcel(final Parcel objParcelIn)
    {
        strType = objParcelIn.readString();
        strHost = objParcelIn.readString();
        intPort = objParcelIn.readInt();
        strSocketServerFeedName = objParcelIn.readString();
        strURL = objParcelIn.readString();
        intUpdate = objParcelIn.readInt();
        strSuffix = objParcelIn.readString();
    }
}
