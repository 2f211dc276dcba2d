/*
 * Holds a station's adverts: a splash advert, a banner advert and a list of carousel adverts. The
 * carousel list is filled either by downloading and parsing each carousel's XML when built from a
 * Station, or by replacing it from a JSON "items" array. The whole set travels as a Parcelable;
 * the splash and banner adverts are written first, then a count and each carousel advert.
 */
package com.daldedor.radioapp;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.station.Carousel;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class Adverts implements Parcelable {
    private static final String TAG_NAME = "Adverts";

    /**
     * init always sets these three fields to non-null values before any loading, so callers see
     * empty adverts rather than null.
     */
    public Advert objSplashAdvert;
    public Advert objBannerAdvert;
    public ArrayList<Advert> arrCarouselAdverts;

    Adverts() {
        init();
    }

    /**
     * Downloads each carousel in order on the calling thread and blocks until every fetch and
     * parse finishes. Adverts from all carousels go into one list, in carousel order.
     */
    Adverts(Station objStation) {
        // Initialise elements of object
        init();

        if (objStation != null && objStation.arrCarousels != null) {
            for (int i = 0; i < objStation.arrCarousels.size(); i++) {
                loadAdditionalCarousel(objStation.arrCarousels.get(i));
            }
        }
    }

    /**
     * init runs first, but readFromParcel then replaces every field with what was read.
     */
    private Adverts(Parcel objParcelIn) {
        init();
        readFromParcel(objParcelIn);
    }

    private void init() {
        objSplashAdvert = new Advert();
        objBannerAdvert = new Advert();
        arrCarouselAdverts = new ArrayList<>();
    }

    public void parseMobileAdminCarouselAppUpdateJson(JSONObject objJSON) {
        try {
            // If "items" is missing, this throws before the list is replaced, so the previous
            // carousel adverts stay.
            final JSONArray objItems = objJSON.getJSONArray("items");
            arrCarouselAdverts = new ArrayList<>();

            for (int i = 0; i < objItems.length(); i++) {
                // The Advert constructor handles its own JSON errors, so an item with missing keys
                // is still added with partial fields. A non-object element throws here and leaves
                // the list holding the items added so far.
                final Advert objAdvert = new Advert((JSONObject) objItems.get(i));
                arrCarouselAdverts.add(objAdvert);
            }
        } catch (JSONException e) {
            Log.e(TAG_NAME, "JSON Exception thrown in parseMobileAdminCarouselAppUpdateJson()");
            e.printStackTrace();
        } catch( Exception e ) {
            Log.e(TAG_NAME, "Exception thrown in parseMobileAdminCarouselAppUpdateJson()");
            e.printStackTrace();
        }
    }

    /**
     * Any failure is logged and not rethrown. Slides already added from this carousel stay in the
     * list, and the Station constructor goes on to the next carousel.
     */
    private void loadAdditionalCarousel(Carousel objCarousel) {
        try {
            URL         objUrl                  = new URL(objCarousel.strXMLURL);
            DocumentBuilderFactory objBuilderFactory   = DocumentBuilderFactory.newInstance();
            // Along with the resolver below, any external entity reference is read as empty
            // content instead of being fetched.
            objBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder objBuilder          = objBuilderFactory.newDocumentBuilder();
            // Never resolve external entities from the downloaded XML
            objBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String strPublicId, String strSystemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document        objAdvertXML;
            // The stream closes when parsing ends, whether it succeeds or throws.
            try (InputStream objIn = objUrl.openStream()) {
                objAdvertXML = objBuilder.parse(new InputSource(objIn));
            }
            NodeList        arrSlideNodes       = objAdvertXML.getElementsByTagName("slide");
            int             intSlidesAddedFromCurrentCarousel;

            // Counts only slides actually accepted from this carousel, so slides dropped for
            // having no link URL do not use up the limit.
            intSlidesAddedFromCurrentCarousel = 0;

            // Loop through all slides returned in XML, creating new Advert object for each, and adding it
            // to arrCarouselAdverts
            for (int i = 0; i < arrSlideNodes.getLength(); i++) {
                Node objNode = arrSlideNodes.item(i);

                // Ensure this item is a slide
                if (objNode.getNodeName().equalsIgnoreCase("slide")) {
                    // Create new advert object
                    final Advert objAdvert = new Advert(objNode.getAttributes());

                    // Only accept if advert has a link URL or the Carousel object does not hide
                    // slides without a link URL
                    if( (objAdvert.strLinkURL != null && !objAdvert.strLinkURL.isEmpty()) || !objCarousel.blnHideSlidesWithNoLinkURL ) {
                        // Add Advert to main array of all Adverts in this station we are processing
                        arrCarouselAdverts.add(objAdvert);
                        // A limit of zero or less means no limit. Example: with a limit of 3 and
                        // five slides that all have link URLs, the first three are added and the
                        // loop stops.
                        intSlidesAddedFromCurrentCarousel++;

                        // Check if we have got enough adds to meet requirements of current carousel object
                        if (objCarousel.intMaxSlidesToDisplay > 0 && intSlidesAddedFromCurrentCarousel >= objCarousel.intMaxSlidesToDisplay) {
                            // Exit loop early
                            break;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // No stack trace for a missing file; other failures print one.
            Log.e(TAG_NAME, "File not found exception loading carousel XML");
        } catch (DOMException e) {
            Log.e(TAG_NAME, "DOM exception loading carousel XML: " + e.code);
            e.printStackTrace();
        } catch ( Exception e ){
            Log.e( TAG_NAME, "Unknown exception loading carousel XML" );
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {
        objDest.writeParcelable(objSplashAdvert, intFlags);
        objDest.writeParcelable(objBannerAdvert, intFlags);

        // The count and the loop both use this copy, so the number written always matches the
        // adverts written.
        final ArrayList<Advert> arrLocalAdverts = new ArrayList<>(arrCarouselAdverts);
        objDest.writeInt(arrLocalAdverts.size());

        for (final Advert objAdvert : arrLocalAdverts) {
            objDest.writeParcelable(objAdvert, intFlags);
        }
    }

    private void readFromParcel(Parcel objParcelIn) {
        // Same order as writeToParcel: splash, banner, count, then the carousel adverts.
        objSplashAdvert = objParcelIn.readParcelable(Advert.class.getClassLoader());
        objBannerAdvert = objParcelIn.readParcelable(Advert.class.getClassLoader());

        // Only as many adverts are read as this count, so a wrong count misaligns anything read
        // from the Parcel after it.
        final int intCarouselAdverts = objParcelIn.readInt();
        arrCarouselAdverts = new ArrayList<>();

        for (int i = 0; i < intCarouselAdverts; i++) {
            arrCarouselAdverts.add(objParcelIn.readParcelable(Advert.class.getClassLoader()));
        }
    }

    public static final Creator<Adverts> CREATOR = new Creator<Adverts>() {
        @Override
        public Adverts createFromParcel(Parcel objParcelIn) {
            return new Adverts(objParcelIn);
        }

        @Override
        public Adverts[] newArray(int intSize) {
            return new Adverts[intSize];
        }
    };
}
