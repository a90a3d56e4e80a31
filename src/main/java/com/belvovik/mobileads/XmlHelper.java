/*
 * Static helpers for pulling video ad data out of an XmlPullParser. The element readers require
 * the parser to sit on the named start tag and leave it on the matching end tag, and the model
 * parse methods called by readArray rely on that contract. skipElement passes over unwanted
 * subtrees, and readArray dispatches child elements to the right model parser by class.
 */
package com.belvovik.mobileads;

import android.text.TextUtils;

import com.belvovik.mobileads.models.VASTInLine;
import com.belvovik.mobileads.models.VASTWrapper;
import com.belvovik.mobileads.models.VideoData;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlHelper {
    /**
     * Precondition: the parser sits on a START_TAG. Depth counts nesting: for <a><b/></a> it goes
     * 1, then 2 at <b>, 1 at </b> and 0 at </a>, so the parser stops on the end tag of the skipped
     * element.
     */
    public static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        } else {
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * An absent or empty attribute gives -1, and a non-numeric value throws NumberFormatException.
     */
    public static int readIntAttribute(XmlPullParser parser, String tagName) {
        String value = parser.getAttributeValue(null, tagName);

        return !TextUtils.isEmpty(value) ? Integer.valueOf(value) : -1;
    }

    /**
     * Follows the same rule as readIntAttribute with -1f, so a real value of -1 cannot be told
     * apart from a missing one.
     */
    public static float readFloatAttribute(XmlPullParser parser, String tagName) {
        String value = parser.getAttributeValue(null, tagName);

        return !TextUtils.isEmpty(value) ? Float.valueOf(value) : -1f;
    }

    public static boolean readBooleanElement(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String value = readElementText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);
        // Only "0" and "1" are accepted; an empty element or any other number ends in
        // IllegalArgumentException, and non-numeric text throws NumberFormatException from
        // parseInt.
        if (!TextUtils.isEmpty(value)) {
            switch (Integer.parseInt(value)) {
                case 0:
                    return false;
                case 1:
                    return true;
            }
        }

        throw new IllegalArgumentException("Error parsing boolean: " + tagName + " == " + value);
    }

    public static String readStringAttribute(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        return parser.getAttributeValue(null, tagName);
    }

    public static String readStringElement(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String value = readElementText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return value;
    }

    public static int readIntElement(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String value = readElementText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);

        // An empty element makes value null, and parseInt then throws NumberFormatException.
        return Integer.parseInt(value);
    }

    private static String readElementText(XmlPullParser pullParser) throws IOException, XmlPullParserException {
        String text = null;

        // For text content, nextTag moves on to the end tag; for an empty element, next already
        // lands on END_TAG and null is returned, so the callers' END_TAG check passes either way,
        // while a child element makes it fail.
        if (pullParser.next() == XmlPullParser.TEXT) {
            text = pullParser.getText().trim();
            pullParser.nextTag();
        }

        return text;
    }

    /**
     * Call with the parser on the container's start tag; children are read until the container's
     * end tag. Children named tagName, in any case, go to the model parser that matches type,
     * other children are skipped, and null results are dropped.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] readArray(XmlPullParser parser, String tagName, Class<T> type) throws IOException, XmlPullParserException {
        String elName = null;

        List<Object> array = new ArrayList<>();

        // Each model parser must leave the parser on its own end tag; otherwise that END_TAG would
        // end this loop early.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                elName = parser.getName();

                if (elName.equalsIgnoreCase(tagName)) {
                    Object element = null;

                    if (type.getName().equals(VideoData.Ad.class.getName())) {
                        element = VideoData.Ad.parse(parser);
                    } else if (type.getName().equals(VideoData.TrackingEvent.class.getName())) {
                        element = VideoData.TrackingEvent.parse(parser);
                    } else if (type.getName().equals(VASTWrapper.Creative.class.getName())) {
                        element = VASTWrapper.Creative.parseCreative(parser);
                    } else if (type.getName().equals(VASTInLine.Creative.class.getName())) {
                        element = VASTInLine.Creative.parse(parser);
                    } else if (type.getName().equals(VideoData.CompanionAd.class.getName())) {
                        element = VideoData.CompanionAd.parse(parser);
                    } else if (type.getName().equals(VideoData.MediaFile.class.getName())) {
                        element = VideoData.MediaFile.parse(parser);
                    } else if (type.getName().equals(VideoData.Extension.class.getName())) {
                        element = VideoData.Extension.parse(parser);
                    } else {
                        // An unsupported type returns null at once, leaving the parser inside the
                        // container.
                        return null;
                    }

                    if (element != null) {
                        array.add(element);
                    }
                } else {
                    skipElement(parser);
                }
            }
        }

        // An empty result is null, not a zero-length array, so callers must check for null.
        if (array.size() == 0) {
            return null;
        }

        // Array.newInstance creates an array of the real element type, so the unchecked cast to
        // T[] holds at run time.
        T[] result = (T[]) Array.newInstance(type, array.size());
          array.toArray(result);

        return result;
    }
}
