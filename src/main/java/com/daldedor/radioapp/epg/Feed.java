/*
 * Downloads and parses an XML programme schedule for one date into a list of Programme objects,
 * and carries the result between components as a Parcelable. update() fills the date placeholders
 * in the URL from dtDate, fetches and parses the document, and walks the children of its single
 * schedule element. A scope element sets the feed's time range; each programme element is built by
 * handleProgramme, which uses handleLocation for times and handleMediaDescription for
 * descriptions. arrProgrammes is public shared state, read by the list adapter and by
 * getCurrentProgramme. writeToParcel and readFromParcel must keep the same field order.
 */
package com.daldedor.radioapp.epg;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.Log;
import com.daldedor.lib.XMLFunctions;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Feed implements Parcelable {
    public static final String TAG_NAME="com.daldedor.radioapp.epg";

    /**
     * Rebuilds feeds from parcels through the Parcel constructor.
     */
    public static final Parcelable.Creator<Feed> CREATOR=new Parcelable.Creator<Feed>() {
        public Feed createFromParcel(Parcel objParcelIn){
            return new Feed(objParcelIn);
        }

        public Feed[] newArray(int intSize) {
            return new Feed[intSize];
        }
    };

    private String strURL;
    private Date dtDate;
    /**
     * dtFrom and dtTo come only from the schedule's scope element; they stay null if that element
     * or its attributes are absent or cannot be parsed.
     */
    private Date dtFrom;
    private Date dtTo;
    /**
     * Null until update runs or a parcel carries a list; update replaces it with a new list before
     * loading.
     */
    public ArrayList<Programme> arrProgrammes;
    /**
     * Set only when update gets through without an exception.
     */
    private Date dtLastUpdated;

    /**
     * The URL may contain #YYYY#, #MM# and #DD#, which update replaces using the calendar fields
     * of dtDate.
     */
    public Feed(String strURL, Date dtDate){
        this.strURL=strURL;
        this.dtDate=dtDate;
    }

    public Feed(Parcel objFeedIn){
        this.readFromParcel(objFeedIn);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {
        // -1 marks a null date. The reader treats any value not above 0 as unset, so a date at or
        // before the epoch also comes back as null.
        long lngUnset=-1;
        objDest.writeString(strURL);
        objDest.writeLong(dtDate!=null ? dtDate.getTime() : lngUnset);
        objDest.writeLong(dtFrom!=null ? dtFrom.getTime() : lngUnset);
        objDest.writeLong(dtTo!=null ? dtTo.getTime() : lngUnset);
        if (arrProgrammes!=null) {
            // The count and the items are both taken from this one copy, so the written count
            // always equals the number of Programme entries that follow.
            ArrayList<Programme> arrLocalProgrammes = new ArrayList<>(arrProgrammes);
            objDest.writeInt(arrLocalProgrammes.size());
            for (Programme objProgramme : arrLocalProgrammes)
                objDest.writeParcelable(objProgramme, intFlags);
        } else
            objDest.writeInt(-1);
        objDest.writeLong(dtLastUpdated!=null ? dtLastUpdated.getTime() : lngUnset);
    }

    /**
     * Reads must follow the write order exactly: URL, date, from, to, programme count, programmes,
     * then last-updated time.
     */
    private void readFromParcel(Parcel objParcelIn){
        strURL=objParcelIn.readString();
        long lngTempDate;
        lngTempDate=objParcelIn.readLong();
        if (lngTempDate>0)
            dtDate=new Date(lngTempDate);
        lngTempDate=objParcelIn.readLong();
        if (lngTempDate>0)
            dtFrom=new Date(lngTempDate);
        lngTempDate=objParcelIn.readLong();
        if (lngTempDate>0)
            dtTo=new Date(lngTempDate);
        int intProgrammes = objParcelIn.readInt();
        if (intProgrammes>-1){
            arrProgrammes = new ArrayList<>();
            for (int i = 0; i<intProgrammes; i++)
                arrProgrammes.add(objParcelIn.readParcelable(Programme.class.getClassLoader()));
        }
        lngTempDate=objParcelIn.readLong();
        if (lngTempDate>0)
            dtLastUpdated=new Date(lngTempDate);
    }

    public void update(){
        // Reset before loading, so any failure below leaves an empty list rather than null, and
        // the adapter then shows its single no-data row.
        arrProgrammes = new ArrayList<>();
        try{
            Calendar objCalendar = Calendar.getInstance();
            objCalendar.setTime(dtDate);
            // Calendar.MONTH is zero-based, hence the +1. Month and day are zero-padded, so the
            // third month and the fifth day give 03 and 05. The substituted URL is stored back
            // into strURL.
            strURL = strURL.replace("#YYYY#",objCalendar.get(Calendar.YEAR)+"").replace("#MM#",String.format(Locale.UK,"%02d",objCalendar.get(Calendar.MONTH)+1)).replace("#DD#",String.format(Locale.UK,"%02d",objCalendar.get(Calendar.DAY_OF_MONTH)));
            Log.d(TAG_NAME,"EPG: Loading url: "+strURL);
            // Throws if the URL is malformed
            new URL(strURL);

            InputStream objIn = HttpFunctions.getInputStreamForUrl(strURL);

            DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
            // Don't expand entity references
            objBuilderFactory.setExpandEntityReferences(false);
            // Load no external DTD or entity named by the remote document where the parser allows it
            try {
                objBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                objBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                objBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
            }

            // The builder is created after the features are set so that they apply to it. A parser
            // that rejects a feature throws ParserConfigurationException, which is ignored, and
            // parsing goes on.
            DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();
            Document objDocument = objBuilder.parse(objIn);
            objIn.close();

            NodeList objScheduleNodes = objDocument.getElementsByTagName("schedule");

            // Only a document with exactly one schedule element is read. Zero or several leave the
            // list empty, and dtLastUpdated is still set.
            if (objScheduleNodes.getLength()==1){
                Node objScheduleNode = objScheduleNodes.item(0);
                NodeList arrNodes = objScheduleNode.getChildNodes();

                int intNodes = arrNodes.getLength();
                for (int j = 0; j < intNodes; j++) {
                    Node objNode = arrNodes.item(j);
                    // Text and other non-element children carry names that match none of the
                    // checks, so they are skipped.
                    if (objNode.getNodeName() != null) {
                        String strName = objNode.getNodeName();

                        if (strName.equalsIgnoreCase("scope")){
                            handleScope(objNode);
                        } else if (strName.equalsIgnoreCase("programme")){
                            handleProgramme(objNode);
                        }
                    }
                }
            }
            dtLastUpdated = new Date();
        }catch(Exception e){
            // Network, URL and parse failures all land here. dtLastUpdated keeps its old value,
            // and the list keeps any programmes added before the failure.
            Log.e(TAG_NAME,"Error updating EPG feed: "+e.toString());
        }
    }

    private void handleScope(Node objScopeNode){
        // A missing or unparsable attribute gives a null date.
        dtFrom = convertStringToDate(XMLFunctions.getAttributeValue(objScopeNode,"startTime"));
        dtTo = convertStringToDate(XMLFunctions.getAttributeValue(objScopeNode,"stopTime"));
    }

    private Date convertStringToDate(String strIn){
        // A new formatter is made on each call. The Z field reads a numeric offset such as +0100
        // after the local time.
        SimpleDateFormat objFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        Date objOut;
        try {
            // A missing attribute gives null, which is no date either
            objOut = strIn != null ? objFormat.parse(strIn) : null;
        } catch (ParseException e) {
            Log.e(TAG_NAME,"Unable to convert string to date: "+strIn);
            objOut = null;
        }
        return objOut;
    }

    private void handleProgramme(Node objProgrammeNode){
        // strName starts empty so that the length test below keeps the longest of the short,
        // medium and long names; for example, "News" then "Evening News" leaves "Evening News".
        Programme objProgramme = new Programme();
        objProgramme.strName="";
        objProgramme.strID = XMLFunctions.getAttributeValue(objProgrammeNode,"id");
        objProgramme.strShortID = XMLFunctions.getAttributeValue(objProgrammeNode,"shortId");

        NodeList arrProgrammeNodes = objProgrammeNode.getChildNodes();
        for (int i = 0; i < arrProgrammeNodes.getLength(); i++) {
            Node objNode = arrProgrammeNodes.item(i);
            if (objNode.getNodeName() != null) {
                String strName = objNode.getNodeName();
                // Built from the direct Text children only, which in DOM includes CDATA sections.
                // Text inside nested elements is not included.
                String strValue = "";

                NodeList arrChildNodes = objNode.getChildNodes();
                for (int x = 0; x < arrChildNodes.getLength(); x++) {
                    Node objChildNode = arrChildNodes.item(x);
                    if (objChildNode instanceof Text)
                        strValue += objChildNode.getNodeValue();
                }

                // Tag names are matched case-insensitively, with or without the epg: prefix.
                if (strName.equalsIgnoreCase("shortName") || strName.equalsIgnoreCase("epg:shortName") || strName.equalsIgnoreCase("mediumName") || strName.equalsIgnoreCase("epg:mediumName") || strName.equalsIgnoreCase("longName") || strName.equalsIgnoreCase("epg:longName")) {
                    if (strValue.length() > objProgramme.strName.length())
                        objProgramme.strName = strValue;
                    // Besides possibly becoming strName, a long name is always kept in
                    // strLongName.
                    if (strName.equalsIgnoreCase("longName") || strName.equalsIgnoreCase("epg:longName"))
                        objProgramme.strLongName = strValue;
                } else if (strName.equalsIgnoreCase("longName") || strName.equalsIgnoreCase("epg:longName")) {
                    objProgramme.strLongName = strValue;
                } else if (strName.equalsIgnoreCase("location") || strName.equalsIgnoreCase("epg:location")) {
                    handleLocation(objNode, objProgramme);
                } else if (strName.equalsIgnoreCase("emailAddress") || strName.equalsIgnoreCase("epg:emailAddress")) {
                    objProgramme.strEmailAddress = strValue;
                } else if (strName.equalsIgnoreCase("textNumber") || strName.equalsIgnoreCase("epg:textNumber")) {
                    objProgramme.strSMS = strValue;
                } else if (strName.equalsIgnoreCase("textPrefix") || strName.equalsIgnoreCase("epg:textPrefix")) {
                    objProgramme.strSMSPrefix = strValue;
                } else if (strName.equalsIgnoreCase("mediaDescription") || strName.equalsIgnoreCase("epg:mediaDescription")) {
                    handleMediaDescription(objNode, objProgramme);
                } else if (strName.equalsIgnoreCase("phoneNumber") || strName.equalsIgnoreCase("epg:phoneNumber")) {
                    objProgramme.strPhone = strValue;
                } else if (strName.equalsIgnoreCase("link") || strName.equalsIgnoreCase("epg:link")) {
                    // The link is read from the url attribute, not from the element's text.
                    objProgramme.strLink = XMLFunctions.getAttributeValue(objNode, "url");
                }
            }
        }
        // Every programme element is added, even one without a time or a name.
        arrProgrammes.add(objProgramme);
    }

    private void handleLocation(Node objLocationNode, Programme objProgramme){
        NodeList arrLocationNodes = objLocationNode.getChildNodes();

        for (int i = 0; i < arrLocationNodes.getLength(); i++) {
            Node objNode = arrLocationNodes.item(i);
            if (objNode.getNodeName() != null) {
                String strName = objNode.getNodeName();
                if (strName.equalsIgnoreCase("time") || strName.equalsIgnoreCase("epg:time")) {
                    // The start comes from the time attribute. An end is derived only when both a
                    // duration and a parsed start exist; otherwise dtEnd stays null.
                    objProgramme.dtStart = convertStringToDate(XMLFunctions.getAttributeValue(objNode,"time"));
                    String strDuration = XMLFunctions.getAttributeValue(objNode,"duration");
                    if (strDuration!=null && objProgramme.dtStart!=null) {
                        try {
                            // All parts after PT are optional. PT1H30M matches hours 1 and minutes
                            // 30, PT45M matches minutes only, and a bare PT match leaves the end
                            // equal to the start.
                            Pattern objRegexPattern = Pattern.compile("PT(([0-9]*)H)?(([0-9]*)M)?", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                            Matcher objRegexMatcher = objRegexPattern.matcher(strDuration);
                            if (objRegexMatcher.find()) {
                                Calendar dtEnd = Calendar.getInstance();
                                dtEnd.setTime(objProgramme.dtStart);
                                // Group 2 holds the hour digits and group 4 the minute digits; a
                                // group is null when its part is absent, and that part is then not
                                // added.
                                if (objRegexMatcher.group(2) != null) {
                                    dtEnd.add(Calendar.HOUR, Integer.parseInt(objRegexMatcher.group(2)));
                                }
                                if (objRegexMatcher.group(4) != null) {
                                    dtEnd.add(Calendar.MINUTE, Integer.parseInt(objRegexMatcher.group(4)));
                                }
                                objProgramme.dtEnd = dtEnd.getTime();
                            }
                        } catch (PatternSyntaxException e) {
                            Log.e(TAG_NAME, "Error in programme duration regex");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Later children overwrite earlier ones. Elements other than the short and long descriptions
     * are ignored.
     */
    private void handleMediaDescription(Node objMediaDescriptionNode, Programme objProgramme){
        NodeList arrMediaDescriptionNodes = objMediaDescriptionNode.getChildNodes();
        for (int i = 0; i < arrMediaDescriptionNodes.getLength(); i++) {
            Node objNode = arrMediaDescriptionNodes.item(i);
            if (objNode.getNodeName() != null) {
                String strName = objNode.getNodeName();
                String strValue = "";

                NodeList arrChildNodes = objNode.getChildNodes();
                for (int x = 0; x < arrChildNodes.getLength(); x++) {
                    Node objChildNode = arrChildNodes.item(x);
                    if (objChildNode instanceof Text)
                        strValue += objChildNode.getNodeValue();
                }

                if (strName.equalsIgnoreCase("shortDescription") || strName.equalsIgnoreCase("epg:shortDescription")) {
                    objProgramme.strShortDescription = strValue;
                } else if (strName.equalsIgnoreCase("longDescription") || strName.equalsIgnoreCase("epg:longDescription")) {
                    objProgramme.strDescription = strValue;
                }
            }
        }
    }

    /**
     * Returns the first programme, in list order, whose start is strictly before now and whose end
     * is strictly after now. Programmes with no end never match, and null is returned when none
     * matches or the list is null.
     */
    public Programme getCurrentProgramme(){
        if (arrProgrammes!=null) {
            Date dtNow = new Date();
            for (Programme objProgramme : arrProgrammes) {
                if (objProgramme.dtStart != null && objProgramme.dtEnd != null && objProgramme.dtStart.before(dtNow) && objProgramme.dtEnd.after(dtNow))
                    return objProgramme;
            }
        }
        return null;
    }
}
