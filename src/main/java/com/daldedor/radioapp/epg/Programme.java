/*
 * Holds one schedule entry: its ids, names, contact details, descriptions, link, and start and end
 * times. Feed's parser fills the fields directly, and writeToParcel and readFromParcel carry them
 * in one fixed order. getUniqueID builds the key that the schedule adapter uses to look up stored
 * alarms.
 */
package com.daldedor.radioapp.epg;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Programme implements Parcelable {
    public static final Parcelable.Creator<Programme> CREATOR=new Parcelable.Creator<Programme>() {
        public Programme createFromParcel(Parcel objParcelIn){
            return new Programme(objParcelIn);
        }

        public Programme[] newArray(int intSize) {
            return new Programme[intSize];
        }
    };

    public String strID;
    String strShortID;
    /**
     * The longest of the short, medium and long names that were parsed.
     */
    public String strName;
    public String strDescription;
    public String strLink;
    String strLongName;
    public String strEmailAddress;
    public String strPhone;
    public String strSMS;
    public String strSMSPrefix;
    public String strShortDescription;
    public Date dtStart;
    /**
     * Derived from the start plus the parsed duration; it stays null when there is no duration.
     */
    Date dtEnd;

    /**
     * Leaves every field null; the parser assigns them afterwards.
     */
    public Programme(){}

    public Programme(Parcel objParcelIn){
        this.readFromParcel(objParcelIn);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel objParcel, int intFlags) {
        objParcel.writeString(strID);
        objParcel.writeString(strShortID);
        objParcel.writeString(strName);
        objParcel.writeString(strLongName);
        objParcel.writeString(strEmailAddress);
        objParcel.writeString(strSMS);
        objParcel.writeString(strSMSPrefix);
        objParcel.writeString(strDescription);
        objParcel.writeString(strShortDescription);
        // getTime is called on both dates, so dtStart and dtEnd must be set before the programme
        // is parcelled.
        objParcel.writeLong(dtStart.getTime());
        objParcel.writeLong(dtEnd.getTime());
        objParcel.writeString(strPhone);
        objParcel.writeString(strLink);
    }

    /**
     * Reads in exactly the order writeToParcel writes. The two dates are always rebuilt, so
     * neither is null afterwards.
     */
    private void readFromParcel(Parcel objParcelIn){
        strID=objParcelIn.readString();
        strShortID=objParcelIn.readString();
        strName=objParcelIn.readString();
        strLongName=objParcelIn.readString();
        strEmailAddress=objParcelIn.readString();
        strSMS=objParcelIn.readString();
        strSMSPrefix=objParcelIn.readString();
        strDescription=objParcelIn.readString();
        strShortDescription=objParcelIn.readString();
        dtStart = new Date(objParcelIn.readLong());
        dtEnd = new Date(objParcelIn.readLong());
        strPhone=objParcelIn.readString();
        strLink=objParcelIn.readString();
    }

    public String getUniqueID() {
        SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.UK);
        // A start at 06:30 with shortId 42 gives the date digits, 0630, then _42. strID is used
        // when the short id is empty, and strShortID and dtStart must both be non-null.
        return objSimpleDateFormat.format(dtStart) + "_" + (!strShortID.isEmpty() ? strShortID : strID);
    }
}
