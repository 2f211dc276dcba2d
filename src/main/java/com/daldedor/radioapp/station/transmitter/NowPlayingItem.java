/*
 * Represents one track or show entry reported for a station, tagged as now playing, next playing
 * or unknown. It can be built from a socket-server or audio-match JSON object, from the attributes
 * of one XML element, or from the children of the first node of an XML node list, and each path
 * fills the track and show objects. The same fields travel through a Parcel and through Java
 * serialization, each with its own matched write and read order. addToFavourites merges the item
 * into a favourites list, and getCoverArtURL resolves a cover image URL once, possibly over the
 * network, and caches it.
 */
package com.daldedor.radioapp.station.transmitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.rss.Item;
import com.daldedor.radioapp.station.transmitter.nowplayingitem.NowPlayingItemShow;
import com.daldedor.radioapp.station.transmitter.nowplayingitem.NowPlayingItemTrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NowPlayingItem implements Parcelable, Serializable {
    /**
     * These are the values of intType. strType keeps the raw type text alongside it.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NOW_PLAYING = 1;
    public static final int TYPE_NEXT_PLAYING = 2;
    public static final Creator<NowPlayingItem> CREATOR = new Creator<NowPlayingItem>() {
        public NowPlayingItem createFromParcel(Parcel objParcelIn) {
            return new NowPlayingItem(objParcelIn);
        }

        public NowPlayingItem[] newArray(int intSize) {
            return new NowPlayingItem[intSize];
        }
    };
    /**
     * writeObject and readObject replace default serialization, so the stream format is fixed by
     * their field order rather than by the field declarations.
     */
    private static final long serialVersionUID = 1;
    private static final String TAG_NAME = "NowPlayingItem";
    private static final String MUSICBRAINZ_XML_SERVICE_URL = "http://musicbrainz.org/ws/2/release/";
    private static final String AMAZON_COVER_ART_URL_PREFIX = "http://ecx.images-amazon.com/images/P/";
    private static final String AMAZON_COVER_ART_URL_POSTFIX = "._SL500_SS100_.jpg";
    /**
     * Marks a track with no real ID. addToFavourites then falls back to comparing title and
     * artist.
     */
    private static final int TRACK_ID_UNKNOWN = -1;
    /**
     * Shared by every instance. It parses socket-server timestamps in year-month-day
     * hour:minute:second form, read in the default time zone.
     */
    public static SimpleDateFormat objDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
    public int intType = TYPE_UNKNOWN;
    public String strType = "";
    public Date dtLastUpdated;
    public Date dtStartTime;
    public String strStationID = "";
    /**
     * Created up front so the attributes constructor can set track fields without creating the
     * track first.
     */
    public NowPlayingItemTrack objTrack = new NowPlayingItemTrack();
    public NowPlayingItemShow objShow = new NowPlayingItemShow();
    public Date dtFavourited;
    public Item objRssItem;

    /**
     * Filled lazily by getCoverArtURL. Null means not yet resolved, and the empty string means
     * resolved with no URL.
     */
    private String strCoverArtURL;

    public NowPlayingItem() {
        super();
    }

    private NowPlayingItem(Parcel objParcelIn) {
        readFromParcel(objParcelIn);
    }

    /**
     * Only the socket-server and audio-match types fill the item. Any other type string leaves
     * every field at its default and intType at TYPE_UNKNOWN.
     */
    public NowPlayingItem(JSONObject objJSON, String strJsonType) {
        if (strJsonType.equals(NowPlaying.TYPE_SOCKETSERVER)) {
            strType = objJSON.optString("type");
            // Matching is case-insensitive, so NowPlaying also counts. Any other value returns
            // early, before the dates, track and show are read, which keeps the default empty
            // track and show.
            if (strType.equalsIgnoreCase("nowplaying")) {
                intType = NowPlayingItem.TYPE_NOW_PLAYING;
            } else if (strType.equalsIgnoreCase("nextplaying")) {
                intType = NowPlayingItem.TYPE_NEXT_PLAYING;
            } else {
                // Ignore others
                intType = NowPlayingItem.TYPE_UNKNOWN;
                return;
            }
            // A missing or malformed value fails to parse and leaves the date null instead of
            // aborting the constructor.
            try {
                dtLastUpdated = objDF.parse(objJSON.optString("lastUpdated"));
            } catch (ParseException e) {
            }
            try {
                dtStartTime = objDF.parse(objJSON.optString("startTime"));
            } catch (ParseException e) {
            }
            // optJSONObject gives null for a missing key, so these constructors receive null when
            // the feed omits the track or the show.
            objTrack = new NowPlayingItemTrack(objJSON.optJSONObject("track"), strJsonType);
            objShow = new NowPlayingItemShow(objJSON.optJSONObject("show"));
        } else if (strJsonType.equals(NowPlaying.TYPE_UCB_AUDIOMATCH)) {
            // Audio-match data is always treated as now playing, and the whole object, not a
            // nested one, goes to the track constructor.
            intType = NowPlayingItem.TYPE_NOW_PLAYING;
            objTrack = new NowPlayingItemTrack(objJSON, strJsonType);
        }
    }

    /**
     * Builds a now-playing entry from one XML element's attributes. Each attribute is optional,
     * and an absent one leaves its default.
     */
    public NowPlayingItem(NamedNodeMap arrAttributes) {
        String strTimeNodeValue;
        String strDurationNodeValue;
        Node objTimeNode;
        Node objDurationNode;
        Node objTitleNode;
        Node objArtistNode;
        Node objAlbumNode;

        strType = "nowplaying";
        intType = NowPlayingItem.TYPE_NOW_PLAYING;
        // With no real track ID, addToFavourites matches this item by title and artist.
        objTrack.intID = TRACK_ID_UNKNOWN; // Fake the track id, as for the XML feeds
        objTimeNode = arrAttributes.getNamedItem("time");
        if (objTimeNode != null) {
            // Expects a timestamp with a literal T and a numeric zone offset. Any parse failure is
            // swallowed and dtStartTime stays null.
            SimpleDateFormat objUDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
            strTimeNodeValue = objTimeNode.getNodeValue();
            try {
                dtStartTime = objUDF.parse(strTimeNodeValue);
            } catch (Exception e) {
            }
        }
        objDurationNode = arrAttributes.getNamedItem("duration");
        if (objDurationNode != null) {
            strDurationNodeValue = objDurationNode.getNodeValue();
            // Expects hours:minutes:seconds and stores the total in seconds, so 01:02:03 gives
            // 3600 + 120 + 3 = 3723. Fewer than three parts, or a non-numeric part, throws out of
            // the constructor.
            String[] arrDurationComponents = strDurationNodeValue.split(":");
            objTrack.intDuration = Integer.parseInt(arrDurationComponents[0]) * 3600 + Integer.parseInt(arrDurationComponents[1]) * 60 + Integer.parseInt(arrDurationComponents[2]);
        }
        objTitleNode = arrAttributes.getNamedItem("title");
        if (objTitleNode != null) {
            objTrack.strTitle = objTitleNode.getNodeValue();
        }
        objArtistNode = arrAttributes.getNamedItem("artist");
        if (objArtistNode != null) {
            // The artist is copied onto both the track and its release, so either can be read
            // later.
            objTrack.objArtist.strName = objArtistNode.getNodeValue();
            objTrack.objRelease.objArtist.strName = objArtistNode.getNodeValue();
        }

        objAlbumNode = arrAttributes.getNamedItem("album");
        if (objAlbumNode != null) {
            objTrack.objRelease.strTitle = objAlbumNode.getNodeValue();
        }
    }

    /**
     * Generate Now Playing object from XML now playing nodes
     *
     * @param arrNowPlayingNodes nodes whose first item holds the now playing data
     */
    public NowPlayingItem(NodeList arrNowPlayingNodes) {
        Node objNode;
        Node objNowPlayingNode;
        Node objNodeChildNode;
        String strNodeName;
        String strNodeValue;
        NodeList arrNodeChildNodes;
        objTrack = new NowPlayingItemTrack();
        objShow = new NowPlayingItemShow();
        // Only the first node is read, so the list must hold at least one node, and any further
        // nodes are ignored.
        objNowPlayingNode = arrNowPlayingNodes.item(0);
        arrNodeChildNodes = objNowPlayingNode.getChildNodes();
        // Later elements with the same name overwrite the values set by earlier ones.
        for (int y = 0; y < arrNodeChildNodes.getLength(); y++) {
            objNode = arrNodeChildNodes.item(y);
            if (objNode.getNodeName() != null) {
                // Elements without a first child, such as empty ones, are skipped. The value used
                // is that first child's text, trimmed.
                objNodeChildNode = objNode.getFirstChild();
                if (objNodeChildNode != null) {
                    strNodeName = objNode.getNodeName();
                    strNodeValue = objNodeChildNode.getNodeValue();
                    if (strNodeValue == null) {
                        strNodeValue = "";
                    } else {
                        strNodeValue = strNodeValue.trim();
                    }
                    if (strNodeName.equalsIgnoreCase("programme")) {
                        objShow.strTitle = strNodeValue;
                    } else if (strNodeName.equalsIgnoreCase("nowartist")) {
                        objTrack.objArtist.strName = strNodeValue;
                        objTrack.objRelease.objArtist.strName = strNodeValue;
                        objTrack.objArtist.intID = 1;
                    } else if (strNodeName.equalsIgnoreCase("nowsong")) {
                        objTrack.strTitle = strNodeValue;
                        objTrack.intID = TRACK_ID_UNKNOWN; // Fake the track id
                        // intType becomes now playing only when a nowsong element exists.
                        // Otherwise it stays TYPE_UNKNOWN, even if a programme or artist element
                        // was found.
                        intType = NowPlayingItem.TYPE_NOW_PLAYING;
                    }
                }
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only these ten values, in this order. readObject must read them back in the same
     * order and with matching types.
     */
    private void writeObject(ObjectOutputStream objOut) throws IOException {
        objOut.writeInt(intType);
        objOut.writeObject(strType);
        objOut.writeObject(dtLastUpdated);
        objOut.writeObject(dtStartTime);
        objOut.writeObject(strStationID);
        objOut.writeObject(objTrack);
        objOut.writeObject(objShow);
        objOut.writeObject(dtFavourited);
        objOut.writeObject(objRssItem);
        objOut.writeObject(strCoverArtURL);
    }

    /**
     * Mirrors writeObject field for field. A stream with a different order or count makes a cast
     * fail or puts values in the wrong fields.
     */
    private void readObject(ObjectInputStream objIn) throws IOException, ClassNotFoundException {
        intType = objIn.readInt();
        strType = (String) objIn.readObject();
        dtLastUpdated = (Date) objIn.readObject();
        dtStartTime = (Date) objIn.readObject();
        strStationID = (String) objIn.readObject();
        objTrack = (NowPlayingItemTrack) objIn.readObject();
        objShow = (NowPlayingItemShow) objIn.readObject();
        dtFavourited = (Date) objIn.readObject();
        objRssItem = (Item) objIn.readObject();
        strCoverArtURL = (String) objIn.readObject();
    }

    /**
     * The dates are written as Serializable values, and the whole order here must match
     * readFromParcel exactly.
     */
    public void writeToParcel(Parcel objDest, int intFlags) {
        objDest.writeInt(intType);
        objDest.writeString(strType);
        objDest.writeSerializable(dtLastUpdated);
        objDest.writeSerializable(dtStartTime);
        objDest.writeString(strStationID);
        objDest.writeParcelable(objTrack, intFlags);
        objDest.writeParcelable(objShow, intFlags);
        objDest.writeSerializable(dtFavourited);
        objDest.writeParcelable(objRssItem, intFlags);
        objDest.writeString(strCoverArtURL);
    }

    private void readFromParcel(Parcel objParcelIn) {
        intType = objParcelIn.readInt();
        strType = objParcelIn.readString();
        dtLastUpdated = (Date) objParcelIn.readSerializable();
        dtStartTime = (Date) objParcelIn.readSerializable();
        strStationID = objParcelIn.readString();
        // Each nested Parcelable is read with its own class's loader so that its CREATOR can be
        // found.
        objTrack = objParcelIn.readParcelable(NowPlayingItemTrack.class.getClassLoader());
        objShow = objParcelIn.readParcelable(NowPlayingItemShow.class.getClassLoader());
        dtFavourited = (Date) objParcelIn.readSerializable();
        objRssItem = objParcelIn.readParcelable(Item.class.getClassLoader());
        strCoverArtURL = objParcelIn.readString();
    }

    /**
     * Add item to the given favourites list, or update the favourited date of a matching entry
     *
     * @param arrExistingFavourites ArrayList<NowPlayingItem>
     */
    public ArrayList<NowPlayingItem> addToFavourites(ArrayList<NowPlayingItem> arrExistingFavourites) {
        boolean blnFound = false;
        // A null list is replaced by a new one, so the caller must keep the returned list rather
        // than the argument.
        if (arrExistingFavourites != null) {
            for (NowPlayingItem objExistingNowPlayingItem : arrExistingFavourites) {
                // Items with a real track ID match on the ID alone. Items with the unknown ID
                // match when both title and artist name are equal, ignoring case. The first match
                // gets a fresh favourited date and this item is not added, so no second entry
                // appears for that key.
                if (objTrack.intID != TRACK_ID_UNKNOWN) {
                    // Check on trackids
                    if (objExistingNowPlayingItem.objTrack.intID == objTrack.intID) {
                        // Just update the favourited date
                        objExistingNowPlayingItem.dtFavourited = new Date();
                        blnFound = true;
                        break;
                    }
                } else {
                    // Compare title and artist
                    if (objExistingNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(objTrack.strTitle)) {
                        if (objExistingNowPlayingItem.objTrack.objArtist.strName.equalsIgnoreCase(objTrack.objArtist.strName)) {
                            // Just update the favourited date
                            objExistingNowPlayingItem.dtFavourited = new Date();
                            blnFound = true;
                            break;
                        }
                    }
                }
            }
        } else {
            arrExistingFavourites = new ArrayList<>();
        }
        // Only an unmatched item is appended, stamped with the current time. The object itself is
        // added, not a copy.
        if (!blnFound) {
            dtFavourited = new Date();
            arrExistingFavourites.add(this);
        }
        return arrExistingFavourites;
    }

    /**
     * Replaces each #track_title# with the track title and each #artist_name# with the artist
     * name. For example, "#artist_name# - #track_title#" with artist A and title B becomes "A -
     * B".
     */
    public CharSequence replaceTemplatePlaceholders(CharSequence strIn) {
        final String[] arrSources = {
                "#track_title#",
                "#artist_name#"
        };
        final CharSequence[] arrDestinations = {
                objTrack.strTitle,
                objTrack.objArtist.strName
        };
        return TextUtils.replace(strIn, arrSources, arrDestinations);
    }

    /**
     * Resolves the URL once and caches it. strCoverArtURL is set to the empty string before any
     * lookup, so a failed or fruitless lookup is not retried and keeps returning the empty string.
     */
    public String getCoverArtURL() {
        if (strCoverArtURL == null) {
            strCoverArtURL = "";
            // Without a usable MusicBrainz release ID, meaning an empty one or a pair of double
            // quotes, the track's own artwork URL is used when present.
            if (objTrack.objRelease.strMusicBrainzID.isEmpty() || objTrack.objRelease.strMusicBrainzID.equalsIgnoreCase("\"\"")) {
                if (objTrack.strArtworkUrl != null && !objTrack.strArtworkUrl.isEmpty()) {
                    strCoverArtURL = objTrack.strArtworkUrl;
                }
            } else {
                try {
                    String strASIN = objTrack.objRelease.strASIN;
                    // A stored ASIN skips the network. Otherwise the release XML is fetched and
                    // searched for one.
                    if (strASIN.isEmpty()) {
                        // This is a blocking HTTP request on the calling thread. It waits up to 5
                        // seconds to connect and 10 seconds for each read.
                        URL objUrl = new URL(MUSICBRAINZ_XML_SERVICE_URL + objTrack.objRelease.strMusicBrainzID);
                        HttpURLConnection objHUC = (HttpURLConnection) objUrl.openConnection();
                        objHUC.setConnectTimeout(5000);
                        objHUC.setReadTimeout(10000);
                        objHUC.connect();
                        InputStream objIn = objHUC.getInputStream();
                        DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
                        // Refuse DTDs and entity expansion from the remote document where the parser allows it
                        try {
                            objBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException e) {
                        }
                        objBuilderFactory.setExpandEntityReferences(false);
                        DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();
                        Document objMBXML = objBuilder.parse(objIn);
                        NodeList arrReleaseNodes = objMBXML.getElementsByTagName("release");
                        Node objReleaseNode;
                        Node objNode;
                        Node objNodeChildNode;
                        NodeList arrNodeChildNodes;
                        String strNodeName;
                        String strNodeValue;
                        // Every asin child of every release element is scanned, so the last one
                        // found wins. If none exists, strASIN stays empty and no URL is built.
                        for (int i = 0; i < arrReleaseNodes.getLength(); i++) {
                            objReleaseNode = arrReleaseNodes.item(i);
                            arrNodeChildNodes = objReleaseNode.getChildNodes();
                            for (int j = 0; j < arrNodeChildNodes.getLength(); j++) {
                                objNode = arrNodeChildNodes.item(j);
                                if (objNode.getNodeName() != null) {
                                    objNodeChildNode = objNode.getFirstChild();
                                    if (objNodeChildNode != null) {
                                        strNodeName = objNode.getNodeName();
                                        strNodeValue = objNodeChildNode.getNodeValue();
                                        if (strNodeValue == null) {
                                            strNodeValue = "";
                                        } else {
                                            strNodeValue = strNodeValue.trim();
                                        }
                                        if (strNodeName.equalsIgnoreCase("asin")) {
                                            strASIN = strNodeValue;
                                        }
                                    }
                                }
                            }
                        }
                        objIn.close();
                        objHUC.disconnect();
                    }
                    if (!strASIN.isEmpty()) {
                        strCoverArtURL = AMAZON_COVER_ART_URL_PREFIX + strASIN + AMAZON_COVER_ART_URL_POSTFIX;
                    }
                } catch (Exception e) {
                    // Any failure, from the network or from parsing, is logged and leaves the
                    // cached empty string as the result.
                    Log.e(TAG_NAME, "Error getting musicbrainz xml");
                    e.printStackTrace();
                }
            }
        }
        return strCoverArtURL;
    }
}
