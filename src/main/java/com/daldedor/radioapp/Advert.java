/*
 * An advert with an id, name, image URL and link URL that can be built from XML attributes or a
 * JSON object, passed between components as a Parcelable, and shown in an ImageView.
 */
package com.daldedor.radioapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.daldedor.lib.Log;
import com.daldedor.lib.XMLFunctions;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;

class Advert implements Parcelable {
    public String strID;
    public String strName;
    public String strImageURL;
    public String strLinkURL;

    Advert() {

    }

    /**
     * Reads four attributes; whatever XMLFunctions returns for a missing one is stored as it is.
     */
    Advert(NamedNodeMap arrAdvertAttributes) {
        strID = XMLFunctions.getNamedItemValueFromNodeMap(arrAdvertAttributes, "id");
        strName = XMLFunctions.getNamedItemValueFromNodeMap(arrAdvertAttributes, "advertName");
        strLinkURL = XMLFunctions.getNamedItemValueFromNodeMap(arrAdvertAttributes, "linkUrl");
        strImageURL = XMLFunctions.getNamedItemValueFromNodeMap(arrAdvertAttributes, "imageUrl");
    }

    /**
     * Reads only id, linkUrl and imageUrl, leaving strName null. If a key is missing, the fields
     * assigned before it keep their values and the rest stay null.
     */
    Advert(JSONObject objItem) {
        try {
            this.strID = objItem.getString("id");
            this.strLinkURL = objItem.getString("linkUrl");
            this.strImageURL = objItem.getString("imageUrl");
        } catch( JSONException e ) {
            Log.e("Advert", "Exception parsing JSON object");
            e.printStackTrace();
        }
    }

    private Advert(Parcel objParcelIn) {
        readFromParcel(objParcelIn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order of id, name, link and image must match readFromParcel exactly, or the fields
     * come back swapped.
     */
    @Override
    public void writeToParcel(Parcel objDest, int intFlags) {
        objDest.writeString(strID);
        objDest.writeString(strName);
        objDest.writeString(strLinkURL);
        objDest.writeString(strImageURL);
    }

    private void readFromParcel(Parcel objParcelIn) {
        strID = objParcelIn.readString();
        strName = objParcelIn.readString();
        strLinkURL = objParcelIn.readString();
        strImageURL = objParcelIn.readString();
    }

    public static final Parcelable.Creator<Advert> CREATOR
            = new Parcelable.Creator<Advert>() {

        @Override
        public Advert createFromParcel(Parcel objParcelIn) {
            return new Advert(objParcelIn);
        }

        @Override
        public Advert[] newArray(int intSize) {
            return new Advert[intSize];
        }

    };

    /**
     * Does nothing when either the URL or the view is null; otherwise it makes the view visible
     * and passes the URL and view to the ImageLoaderLoader instance for that view's context.
     */
    void displayOnImageButton(ImageView objImageView) {
        if( strImageURL != null && objImageView != null ) {
            if (objImageView.getVisibility() != View.VISIBLE) {
                objImageView.setVisibility(View.VISIBLE);
            }

            ImageLoaderLoader.getInstance(objImageView.getContext()).displayImage(strImageURL, objImageView);
        }
    }
}
