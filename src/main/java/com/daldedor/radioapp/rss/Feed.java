/*
 * Downloads and parses an RSS or Atom feed into channel fields and a list of Item objects, and can
 * be passed between components as a Parcelable. update fetches the URL and walks the XML with a
 * pull parser. It hands each item or entry element to handleItem or handleEntry, which consume
 * tokens up to that element's end tag and append one Item. It then applies the optional grouping
 * step and stamps dtLastUpdated, which requiresUpdate compares with the current time.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.daldedor.radioapp.rss;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Feed implements Parcelable {
    // Post-process actions
    public static final int POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS = 1;

    // Constants
    public static final String TAG_NAME = "com.daldedor.radioapp.rss";

    // Variables supported in channel
    public String strURL;
    public String strTitle;
    public String strDescription;
    public String strLink;
    public String strLanguage;
    public String strPubDate;
    public String strCopyright;
    public String strGenerator;
    public String strImage;
    public int intTTL;
    public Date dtLastUpdated;
    /**
     * Replaced with a new list at the start of each update and again by post-processing, so anyone
     * holding the old reference keeps the old contents.
     */
    public ArrayList<Item> arrItems = new ArrayList<>();

    // App specific settings
    public int intPostProcessAction = 0;


    /**
     * Used by CREATOR to rebuild a feed from data written by writeToParcel.
     */
    public Feed(Parcel objParcel){
        readFromParcel(objParcel);
    }

    public Feed(String strURL){
        this.strURL = strURL;
    }

    /**
     * 10 * 60 * 1000 is 600000 ms. Example: a feed stamped at 1000000 ms returns false at 1500000
     * and true at 1700000. A feed never updated, or one unparcelled with the -1 marker, returns
     * true.
     */
    public boolean requiresUpdate(){
        Date dtNow = new Date();
        // Feed is cached for 10 minutes
        return (dtLastUpdated == null || dtNow.getTime() - dtLastUpdated.getTime() > 10 * 60 * 1000);
    }

    /**
     * Any exception, such as a non-numeric ttl, stops parsing and leaves dtLastUpdated unchanged,
     * so requiresUpdate keeps returning true; items already appended stay in the list.
     */
    public void update(){
        try {
            // Add a max-results param to YouTube API feed URLs when one isn't included, to save bandwidth and processing
            if(Pattern.compile("(?imx)gdata.youtube.com/feeds/api/").matcher(strURL).find() && !Pattern.compile("(?imx)gdata.youtube.com/feeds/api/.*?max-results=").matcher(strURL).find()){
                // Example: a URL ending in "/feeds/api/videos" gains "?max-results=10", and one
                // ending in "?alt=rss" gains "&max-results=10".
                strURL += strURL.contains("?") ? "&max-results=10" : "?max-results=10";
            }

            // The list is cleared before the fetch, so if no stream is returned the feed ends with
            // no items but is still stamped as updated.
            arrItems = new ArrayList<>();

            String strValue = "";

            InputStream objFeedInputStream = HttpFunctions.getInputStreamForUrl(strURL);
            if(objFeedInputStream != null){
                XmlPullParserFactory objXmlFactory = XmlPullParserFactory.newInstance();
                // Namespace awareness makes getName return the local name and getPrefix the
                // prefix, which handleItem needs to recognise media:content and itunes:duration.
                objXmlFactory.setNamespaceAware(true);
                XmlPullParser objXmlParser = objXmlFactory.newPullParser();
                objXmlParser.setInput(objFeedInputStream, null);

                int intEventType = objXmlParser.getEventType();
                String strElementName;
                // strValue holds the most recent text event, so each end tag takes the text read
                // just before it. Item and entry elements are consumed by their handlers, so their
                // inner title and description tags never reach the channel cases below.
                while (intEventType != XmlPullParser.END_DOCUMENT) {
                    strElementName = objXmlParser.getName();
                    switch (intEventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (strElementName.equalsIgnoreCase("item")) {
                                // Parse next item
                                handleItem(objXmlParser);
                            } else if (strElementName.equalsIgnoreCase("entry")) {
                                // Atom style feed/entry
                                handleEntry(objXmlParser);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (strElementName.equalsIgnoreCase("title")) {
                                strTitle = tidy(strValue);
                            } else if (strElementName.equalsIgnoreCase("link")) {
                                strLink = strValue;
                            } else if (strElementName.equalsIgnoreCase("description")) {
                                strDescription = tidy(strValue);
                            } else if (strElementName.equalsIgnoreCase("language")) {
                                strLanguage = strValue;
                            } else if (strElementName.equalsIgnoreCase("pubDate")) {
                                strPubDate = strValue;
                            } else if (strElementName.equalsIgnoreCase("copyright")) {
                                strCopyright = strValue;
                            } else if (strElementName.equalsIgnoreCase("generator")) {
                                strGenerator = strValue;
                            } else if (strElementName.equalsIgnoreCase("ttl")) {
                                // A non-numeric value throws NumberFormatException here and aborts
                                // the whole update through the outer catch.
                                intTTL = Integer.parseInt(strValue);
                            } else if (strElementName.equalsIgnoreCase("image")) {
                                strImage = strValue;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            strValue = objXmlParser.getText();
                            break;
                    }
                    intEventType = objXmlParser.next();
                }
                objFeedInputStream.close();
            }

            // Runs even when no stream was returned.
            applyPostProcessing();

            dtLastUpdated = new Date();
        } catch(Exception e){
            Log.e(TAG_NAME, "Error updating RSS feed");
            e.printStackTrace();
        }
    }

    /**
     * Only POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS does anything; any other value leaves arrItems as
     * parsed.
     */
    private void applyPostProcessing(){
        switch (intPostProcessAction){
            case POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS:
                ArrayList<Item> arrGroupedItems = new ArrayList<>();
                ArrayList<String> arrShowSourceUrls = new ArrayList<>();

                Pattern regex;
                Matcher regexMatcher;

                for(Item objItem: arrItems){
                    // Keep only the text before the first '[' in the title and description
                    try {
                        // Matches from the start up to the first '['. Example: "Breakfast Show
                        // [Mon 7am]" becomes "Breakfast Show". Text with no '[' is kept whole, and
                        // text starting with '[' becomes an empty string.
                        regex = Pattern.compile("^[^\\[]*", Pattern.DOTALL);
                        regexMatcher = regex.matcher(objItem.strTitle);
                        if (regexMatcher.find()) {
                            objItem.strTitle = regexMatcher.group().trim();
                        }

                        regexMatcher = regex.matcher(objItem.strDescription);
                        if (regexMatcher.find()) {
                            objItem.strDescription = regexMatcher.group().trim();
                        }
                    } catch (PatternSyntaxException e){
                        // Do nothing
                    }

                    // The first item seen for each strSourceUrl is kept and later ones are
                    // dropped, so feed order decides which episode represents a show. Example:
                    // sources A, B, A keep the first and second items. Items with no source
                    // element share the null key, so only the first of them is kept.
                    if(!arrShowSourceUrls.contains(objItem.strSourceUrl)){
                        // Save this show URL so we don't need to add it again
                        arrShowSourceUrls.add(objItem.strSourceUrl);
                        // Don't show any episode specific data such as duration or size
                        objItem.intDuration = -1;
                        objItem.strDuration = null;
                        objItem.intSize = -1;
                        objItem.blnGroupedListenAgainRssFeed = true;
                        // Add this item to the grouped array
                        arrGroupedItems.add(objItem);
                    }
                }
                // String.compareTo is case-sensitive, so titles starting with an uppercase letter
                // sort before those starting with a lowercase one.
                Collections.sort(arrGroupedItems, new Comparator<Item>() {
                    @Override
                    public int compare(Item objA, Item objB) {
                        return objA.strTitle.compareTo(objB.strTitle);
                    }
                });

                arrItems = arrGroupedItems;
                break;
        }
    }

    /**
     * Handle item entries in feed
     *
     * @param objXmlParser
     */
    private void handleItem(XmlPullParser objXmlParser) {
        // Reads tokens after the item start tag until the item's end tag, setting Item fields
        // along the way. The item is appended even when parsing throws partway, with whatever
        // fields were set by then.
        Item objItem = new Item(this);
        try {
            String strElementName;
            String strPrefix;
            String strValue = "";
            int intEventType = objXmlParser.next();
            itemLoop:
            while (intEventType != XmlPullParser.END_DOCUMENT) {

                strElementName = objXmlParser.getName();
                strPrefix = objXmlParser.getPrefix();

                switch (intEventType) {
                    case XmlPullParser.START_TAG:
                        // An enclosure with no type or an image type supplies the thumbnail, and
                        // intSize from its length attribute. An audio enclosure only records its
                        // MIME type, and other types are ignored.
                        if (strElementName.equalsIgnoreCase("enclosure")) {
                            String strType = objXmlParser.getAttributeValue(null, "type");
                            if (strType == null || strType.isEmpty() || strType.startsWith("image/")) {
                                objItem.strThumbnail = objXmlParser.getAttributeValue(null, "url");
                                String strLength = objXmlParser.getAttributeValue(null, "length");
                                if (strLength != null && !strLength.isEmpty()) {
                                    // A non-numeric length throws and ends this item's parsing
                                    // early through the catch below.
                                    objItem.intSize = Integer.parseInt(strLength);
                                }
                            } else if (strType.startsWith("audio/")) {
                                objItem.strAudioType = strType;
                            }
                        } else if (strElementName.equalsIgnoreCase("source")) {
                            objItem.strSourceUrl = objXmlParser.getAttributeValue(null, "url");
                        } else if (strPrefix != null && strPrefix.equalsIgnoreCase("media") && strElementName.equalsIgnoreCase("content")) {
                            // Example: duration "1234.56" gives intDuration 1234 by truncation. A
                            // non-numeric value throws and ends the item early.
                            String strDuration = objXmlParser.getAttributeValue(null, "duration");
                            if (strDuration != null) {
                                // Duration may be a floating point string so cut it to an integer
                                objItem.intDuration = (int) Float.parseFloat(strDuration);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (strElementName.equalsIgnoreCase("title")) {
                            objItem.strTitle = tidy(strValue);
                        } else if (strElementName.equalsIgnoreCase("link")) {
                            objItem.strLink = strValue;
                        } else if (strElementName.equalsIgnoreCase("guid")) {
                            objItem.strGUID = strValue;
                        } else if (strElementName.equalsIgnoreCase("description")) {
                            objItem.strDescription = tidy(strValue);
                        } else if (strElementName.equalsIgnoreCase("pubDate")) {
                            objItem.strPubDate = strValue;
                        } else if (strElementName.equalsIgnoreCase("author")) {
                            objItem.strAuthor = strValue;
                        } else if (strElementName.equalsIgnoreCase("category")) {
                            objItem.strCategory = strValue;
                        } else if ((strPrefix + ":" + strElementName).equalsIgnoreCase("itunes:duration")) {
                            objItem.strDuration = strValue;
                        } else if (strElementName.equalsIgnoreCase("source")) {
                            objItem.strSourceName = strValue;
                        } else if (strElementName.equalsIgnoreCase("item")) {
                            // Leaving the labelled loop returns to update, whose next() call moves
                            // past this end tag.
                            break itemLoop;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        strValue = objXmlParser.getText();
                        break;
                }
                intEventType = objXmlParser.next();
            }
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception thrown parsing item XML");
            e.printStackTrace();
        }

        arrItems.add(objItem);
    }

    /**
     * Handle Atom style entries in feed
     *
     * @param objXmlParser
     */
    private void handleEntry(XmlPullParser objXmlParser) {
        // Maps Atom fields: id to GUID, content to description, published to pubDate. The loop
        // exits on the entry's end tag or at document end.
        Item objItem = new Item(this);
        // Only end tags are acted on and attributes are never read, so fields carried in
        // attributes stay unset. As with items, the entry is appended even after an exception.
        try {
            String strElementName;
            String strValue = "";
            int intEventType = objXmlParser.next();
            entryLoop:
            while (intEventType != XmlPullParser.END_DOCUMENT) {

                strElementName = objXmlParser.getName();

                switch (intEventType) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        if (strElementName.equalsIgnoreCase("title")) {
                            objItem.strTitle = tidy(strValue);
                        } else if (strElementName.equalsIgnoreCase("id")) {
                            objItem.strGUID = strValue;
                        } else if (strElementName.equalsIgnoreCase("content")) {
                            objItem.strDescription = tidy(strValue);
                        } else if (strElementName.equalsIgnoreCase("published")) {
                            objItem.strPubDate = strValue;
                        } else if (strElementName.equalsIgnoreCase("entry")) {
                            break entryLoop;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        strValue = objXmlParser.getText();
                        break;
                }
                intEventType = objXmlParser.next();
            }
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception thrown parsing item XML");
            e.printStackTrace();
        }

        arrItems.add(objItem);
    }

    /**
     * Used to tidy HTML when parsing RSS feeds
     *
     * Replaces encoded apostrophes and removes the "<hr id=\"system-readmore\" />" truncation marker and anything after it
     *
     * @param strToTidy
     * @return
     */
    private static String tidy(String strToTidy){
        // The double-encoded form is replaced first because fromHtml would otherwise turn
        // "&amp;#39;" into the literal text "&#39;" rather than an apostrophe.
        String strTidied = strToTidy.replaceAll("&amp;#39;", "'");
        strTidied = strTidied.replaceAll("&#39;", "'");

        // Example: "Intro<hr id=\"system-readmore\" />More" keeps only "Intro" before the HTML
        // conversion.
        int intTrimReadMore = strTidied.indexOf("<hr id=\"system-readmore\" />");
        if(intTrimReadMore > 0){
            strTidied = strTidied.substring(0, intTrimReadMore);
        }

        // Html.fromHtml converts markup and entities to plain text. The flagged overload is used
        // from API level 24 (N), where the one-argument form is deprecated, and both results are
        // trimmed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                Html.fromHtml(strTidied, Html.FROM_HTML_MODE_LEGACY).toString().trim() :
                Html.fromHtml(strTidied).toString().trim();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {
        objDest.writeString(strURL);
        objDest.writeString(strTitle);
        objDest.writeString(strDescription);
        objDest.writeString(strLink);
        objDest.writeString(strLanguage);
        objDest.writeString(strPubDate);
        objDest.writeString(strCopyright);
        objDest.writeString(strGenerator);
        objDest.writeString(strImage);
        objDest.writeInt(intTTL);
        // Writes the item count and then each item; -1 marks a null list, which readFromParcel
        // turns into an empty list because its loop then runs zero times. Copying first makes the
        // written count match the items written.
        if(arrItems != null){
            ArrayList<Item> arrItemsLocal = new ArrayList<>(arrItems);
            objDest.writeInt(arrItemsLocal.size());
            for(Item objItem: arrItemsLocal){
                objDest.writeParcelable(objItem, intFlags);
            }
        } else {
            objDest.writeInt(-1);
        }
        // -1 stands for "never updated".
        objDest.writeLong(dtLastUpdated != null ? dtLastUpdated.getTime() : -1);
    }

    public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote; changing one side without the other
     * misaligns every later field.
     */
    public void readFromParcel(Parcel objParcel){
        strURL = objParcel.readString();
        strTitle = objParcel.readString();
        strDescription = objParcel.readString();
        strLink = objParcel.readString();
        strLanguage = objParcel.readString();
        strPubDate = objParcel.readString();
        strCopyright = objParcel.readString();
        strGenerator = objParcel.readString();
        strImage = objParcel.readString();
        intTTL = objParcel.readInt();
        int intItems = objParcel.readInt();
        arrItems = new ArrayList<>();
        for(int i=0; i<intItems; i++){
            // Item's class loader is passed so the platform can find Item's CREATOR when
            // rebuilding each element.
            arrItems.add(objParcel.readParcelable(Item.class.getClassLoader()));
        }

        // The -1 marker becomes Date(-1) rather than null, which requiresUpdate still treats as
        // long expired.
        dtLastUpdated = new Date(objParcel.readLong());
    }
}
