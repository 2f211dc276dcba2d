/*
 * Builds one settings category from a <category> element of the notifications XML and passes calls
 * on to its modules. The constructor reads parser events up to the matching </category> and
 * creates a Module for each <module> start tag. Each Module constructor reads its own element
 * through to </module>, so the parser comes back in step. subscribe and generateCheckboxes then
 * walk the modules in document order, and that order sets the order of Firebase calls and of
 * switches in the layout.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Category {

    private String strName;
    /**
     * Filled only by the constructor, in the order the modules appear in the XML.
     */
    private ArrayList<Module> arrModules = new ArrayList<>();

    Category(XmlPullParser objXmlParser) throws IOException, XmlPullParserException {

        //Grab name
        strName = objXmlParser.getAttributeValue(null, "name");
        if (strName == null || strName.isEmpty()) {
            throw new XmlPullParserException("Missing name attribute for <category> tag");
        }

        //Read Category Node
        int intEventType = objXmlParser.next();
        while (intEventType != XmlPullParser.END_DOCUMENT) {

            String strTag = objXmlParser.getName();

            switch (intEventType) {
                case XmlPullParser.START_TAG:
                    // Tag names are matched without regard to case, and other start tags are
                    // passed over.
                    if (strTag.equalsIgnoreCase("module")) {
                        arrModules.add(new Module(this, objXmlParser));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (strTag.equalsIgnoreCase("category")) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            intEventType = objXmlParser.next();
        }

    }

    public String getName() {
        return strName;
    }

    public void subscribe(Context objContext) {
        for (Module objModule : arrModules) {
            objModule.subscribe(objContext);
        }
    }

    void generateCheckboxes(AppCompatActivity objActivity, LinearLayout objCheckboxes) {
        for (Module objModule : arrModules) {
            objModule.generateCheckboxes(objActivity, objCheckboxes);
        }
    }

}
