package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belvovik.mobileads.XmlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One VAST InLine ad with its creatives. parse returns null rather than an ad without creatives.
 */
public class VASTInLine extends com.belvovik.mobileads.models.VideoData.AdInfo {
    public final String adTitle;
    public final String advertiser;
    public final Creative[] creatives;
    public final String description2;
    public final String survey;

    public static class VideoClicks extends com.belvovik.mobileads.models.VideoData.VideoClicks {
        public final String customClick;

        public static final Parcelable.Creator<VideoClicks> CREATOR = new Parcelable.Creator<VideoClicks>() {
            public final VideoClicks createFromParcel(Parcel parcel) {
                return new VideoClicks(parcel);
            }

            public final VideoClicks[] newArray(int i) {
                return new VideoClicks[i];
            }
        };

        private VideoClicks(String str, String str2, String str3) {
            super(str3, str);
            this.customClick = str2;
        }

        public VideoClicks(Parcel parcel) {
            // Java evaluates arguments left to right, so clickThrough is read before clickTracking,
            // matching writeToParcel.
            super(parcel.readString(), parcel.readString());
            this.customClick = parcel.readString();
        }

        public static VideoClicks parse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
            // The loop ends at the first END_TAG it meets, so every branch must consume its child
            // up to the child's own end tag. Text between children is ignored.
            xmlPullParser.require(XmlPullParser.START_TAG, null, "VideoClicks");
            String str = null;
            String str2 = null;
            String str3 = null;
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if (name.equalsIgnoreCase("ClickThrough")) {
                        str3 = XmlHelper.readStringElement(xmlPullParser, name);
                    } else if (name.equalsIgnoreCase("ClickTracking")) {
                        str = XmlHelper.readStringElement(xmlPullParser, name);
                    } else if (name.equalsIgnoreCase("CustomClick")) {
                        str2 = XmlHelper.readStringElement(xmlPullParser, name);
                    } else {
                        XmlHelper.skipElement(xmlPullParser);
                    }
                }
            }
            // When ClickThrough, ClickTracking and CustomClick are all missing or empty, the
            // result is null, not an empty VideoClicks. A repeated child overwrites the earlier
            // one.
            return (TextUtils.isEmpty(str3) && TextUtils.isEmpty(str2) && TextUtils.isEmpty(str)) ? null : new VideoClicks(str, str2, str3);
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.clickThrough);
            parcel.writeString(this.clickTracking);
            parcel.writeString(this.customClick);
        }
    }

    public static class Creative extends com.belvovik.mobileads.models.VideoData.Creative {
        public final com.belvovik.mobileads.models.VideoData.CompanionAd[] companionAds;
        public final Linear linear;

        public static final Parcelable.Creator<Creative> CREATOR = new Parcelable.Creator<Creative>() {
            public final Creative createFromParcel(Parcel parcel) {
                // The three ints, the Linear and the companion array are read left to right, in
                // the same order writeToParcel writes them.
                return new Creative(parcel.readInt(), parcel.readInt(), parcel.readInt(), (Linear) parcel.readParcelable(Linear.class.getClassLoader()), (com.belvovik.mobileads.models.VideoData.CompanionAd[]) parcel.createTypedArray(com.belvovik.mobileads.models.VideoData.CompanionAd.CREATOR));
            }

            public final Creative[] newArray(int i) {
                return new Creative[i];
            }
        };

        public Creative(int i, int i2, int i3, Linear linear, com.belvovik.mobileads.models.VideoData.CompanionAd[] companionAdArr) {
            super(i, i2, i3);
            this.linear = linear;
            this.companionAds = companionAdArr;
        }

        public static Creative parse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
            Linear linear = null;
            xmlPullParser.require(XmlPullParser.START_TAG, null, "Creative");
            // Attributes are only readable while the parser sits on the START_TAG, so they must be
            // taken before next() moves past it.
            int readIntAttribute = XmlHelper.readIntAttribute(xmlPullParser, "id");
            int readIntAttribute2 = XmlHelper.readIntAttribute(xmlPullParser, "sequence");
            int readIntAttribute3 = XmlHelper.readIntAttribute(xmlPullParser, "adID");
            com.belvovik.mobileads.models.VideoData.CompanionAd[] companionAdArr = null;
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if (name.equalsIgnoreCase("Linear")) {
                        linear = Linear.parse(xmlPullParser);
                    } else if (name.equalsIgnoreCase("CompanionAds")) {
                        companionAdArr = XmlHelper.readArray(xmlPullParser, "Companion", com.belvovik.mobileads.models.VideoData.CompanionAd.class);
                    } else {
                        XmlHelper.skipElement(xmlPullParser);
                    }
                }
            }
            // Null only when there is neither a Linear nor a non-empty companion list. A Creative
            // with just a Linear is still returned.
            return (linear == null && (companionAdArr == null || companionAdArr.length == 0)) ? null : new Creative(readIntAttribute, readIntAttribute2, readIntAttribute3, linear, companionAdArr);
        }

        /**
         * Counts only companion ads, so a Creative carrying only a Linear reports false here.
         */
        @Override
        public final boolean isValid() {
            if (this.companionAds != null && this.companionAds.length > 0) {
                return true;
            }
            return false;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.id);
            parcel.writeInt(this.width);
            parcel.writeInt(this.height);
            parcel.writeParcelable(this.linear, i);
            parcel.writeTypedArray(this.companionAds, i);
        }
    }

    public static class Linear extends com.belvovik.mobileads.models.VideoData.Linear<VideoClicks> {
        public static final Parcelable.Creator<Linear> CREATOR = new Parcelable.Creator<Linear>() {
            public final Linear createFromParcel(Parcel parcel) {
                return new Linear(parcel);
            }

            public final Linear[] newArray(int i) {
                return new Linear[i];
            }
        };
        public final int duration;
        public final com.belvovik.mobileads.models.VideoData.MediaFile[] mediaFiles;
        public final int skipOffset;

        private Linear(String str, String str2, com.belvovik.mobileads.models.VideoData.TrackingEvent[] trackingEventArr, VideoClicks videoClicks, com.belvovik.mobileads.models.VideoData.MediaFile[] mediaFileArr) {
            super(trackingEventArr, videoClicks);
            this.mediaFiles = mediaFileArr;
            // duration is set before skipOffset because a percentage offset is resolved against
            // it.
            this.duration = com.belvovik.mobileads.models.VideoData.parseDuration(str2);
            // No skipoffset attribute gives -1. A value such as "25%" becomes a share of duration.
            // Any other text goes through parseDuration, as Duration does.
            if (str == null) {
                this.skipOffset = -1;
            } else if (str.contains("%")) {
                this.skipOffset = parseSkipOffset(str, this.duration);
            } else {
                this.skipOffset = com.belvovik.mobileads.models.VideoData.parseDuration(str);
            }
        }

        public Linear(Parcel parcel) {
            super((com.belvovik.mobileads.models.VideoData.TrackingEvent[]) parcel.createTypedArray(com.belvovik.mobileads.models.VideoData.TrackingEvent.CREATOR), (VideoClicks) parcel.readParcelable(VideoClicks.class.getClassLoader()));
            // skipOffset is stored already resolved, so it is read back rather than recomputed. It
            // precedes duration, as in writeToParcel.
            this.skipOffset = parcel.readInt();
            this.duration = parcel.readInt();
            this.mediaFiles = (com.belvovik.mobileads.models.VideoData.MediaFile[]) parcel.createTypedArray(com.belvovik.mobileads.models.VideoData.MediaFile.CREATOR);
        }

        // Resolves a percentage skip offset against the duration; -1 when it can't be resolved.
        private static int parseSkipOffset(String str, int i) {
            if (TextUtils.isEmpty(str)) {
                return -1;
            }
            // A percentage needs a positive duration to resolve against.
            if (i <= 0) {
                return -1;
            }
            try {
                if (str.contains("%")) {
                    str = str.replace("%", "");
                }
                // Truncates toward zero: "25%" of 40 gives 10, and "33%" of 10 gives 3. Text that
                // is not a number once "%" is removed throws and yields -1.
                return (int) (((float) i) * (Float.parseFloat(str) / 100.0f));
            } catch (Exception e) {
                return -1;
            }
        }

        public static Linear parse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
            com.belvovik.mobileads.models.VideoData.MediaFile[] mediaFileArr = null;
            xmlPullParser.require(XmlPullParser.START_TAG, null, "Linear");
            // Read before the loop, since attributes are gone once next() leaves the START_TAG.
            String readStringAttribute = XmlHelper.readStringAttribute(xmlPullParser, "skipoffset");
            String str = null;
            com.belvovik.mobileads.models.VideoData.TrackingEvent[] trackingEventArr = null;
            VideoClicks videoClicks = null;
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if (name.equalsIgnoreCase("TrackingEvents")) {
                        trackingEventArr = XmlHelper.readArray(xmlPullParser, "Tracking", com.belvovik.mobileads.models.VideoData.TrackingEvent.class);
                    } else if (name.equalsIgnoreCase("VideoClicks")) {
                        videoClicks = VideoClicks.parse(xmlPullParser);
                    } else if (name.equalsIgnoreCase("Duration")) {
                        str = XmlHelper.readStringElement(xmlPullParser, name);
                    } else if (name.equalsIgnoreCase("MediaFiles")) {
                        mediaFileArr = XmlHelper.readArray(xmlPullParser, "MediaFile", com.belvovik.mobileads.models.VideoData.MediaFile.class);
                    } else {
                        XmlHelper.skipElement(xmlPullParser);
                    }
                }
            }
            // A Linear without MediaFiles is dropped as null, even if it had clicks or tracking
            // events.
            return mediaFileArr == null ? null : new Linear(readStringAttribute, str, trackingEventArr, videoClicks, mediaFileArr);
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeTypedArray(this.trackingEvents, i);
            parcel.writeParcelable(this.clicks, i);
            parcel.writeInt(this.skipOffset);
            parcel.writeInt(this.duration);
            parcel.writeTypedArray(this.mediaFiles, i);
        }
    }

    public VASTInLine(String str, String str2, String[] strArr, Creative[] creativeArr, String str3, String str4, String str5, String str6, com.belvovik.mobileads.models.VideoData.Extension[] extensionArr) {
        super(str, str2, strArr, extensionArr);
        this.creatives = creativeArr;
        this.adTitle = str3;
        this.description2 = str4;
        this.advertiser = str5;
        this.survey = str6;
    }

    public static final Parcelable.Creator<VASTInLine> CREATOR = new Parcelable.Creator<VASTInLine>() {
        public final VASTInLine createFromParcel(Parcel parcel) {
            String readString = parcel.readString();
            String readString2 = parcel.readString();
            // The count written before the strings sizes the array. readStringArray must then find
            // the same count that writeStringArray stored itself.
            String[] strArr = new String[parcel.readInt()];
            parcel.readStringArray(strArr);
            // Arguments are evaluated left to right, so the creatives, the four strings and the
            // extensions are read in writeToParcel order.
            return new VASTInLine(readString, readString2, strArr, (VASTInLine.Creative[]) parcel.createTypedArray(VASTInLine.Creative.CREATOR), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), (com.belvovik.mobileads.models.VideoData.Extension[]) parcel.createTypedArray(com.belvovik.mobileads.models.VideoData.Extension.CREATOR));
        }

        public final VASTInLine[] newArray(int i) {
            return new VASTInLine[i];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Fields go out in the order CREATOR reads them back; keep both in step.
        parcel.writeString(this.adSystem);
        parcel.writeString(this.adError);
        // The length goes first so the reader can size the array before reading it.
        parcel.writeInt(this.impressions.length);
        parcel.writeStringArray(this.impressions);
        parcel.writeTypedArray(this.creatives, i);
        parcel.writeString(this.adTitle);
        parcel.writeString(this.description2);
        parcel.writeString(this.advertiser);
        parcel.writeString(this.survey);
        parcel.writeTypedArray(this.extensions, i);
    }

    public static VASTInLine parse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "InLine");
        String str = null;
        String str2 = null;
        // Impression may repeat, and every one is kept in document order. Other repeated elements
        // keep only the last value.
        List arrayList = new ArrayList();
        String str3 = null;
        String str4 = null;
        String str5 = null;
        String str6 = null;
        Creative[] creativeArr = null;
        com.belvovik.mobileads.models.VideoData.Extension[] extensionArr = null;
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                String name = xmlPullParser.getName();
                if (name.equalsIgnoreCase("AdSystem")) {
                    str = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Error")) {
                    str2 = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Impression")) {
                    arrayList.add(XmlHelper.readStringElement(xmlPullParser, name));
                } else if (name.equalsIgnoreCase("AdTitle")) {
                    str3 = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Description")) {
                    str4 = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Advertiser")) {
                    str5 = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Survey")) {
                    str6 = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Creatives")) {
                    creativeArr = XmlHelper.readArray(xmlPullParser, "Creative", Creative.class);
                } else if (name.equals("Extensions")) {
                    extensionArr = XmlHelper.readArray(xmlPullParser, "Extension", com.belvovik.mobileads.models.VideoData.Extension.class);
                } else {
                    XmlHelper.skipElement(xmlPullParser);
                }
            }
        }
        // An InLine with no creatives returns null, and the other parsed fields are discarded.
        if (creativeArr == null || creativeArr.length == 0) {
            return null;
        }
        return new VASTInLine(str, str2, (String[]) arrayList.toArray(new String[arrayList.size()]), creativeArr, str3, str4, str5, str6, extensionArr);
    }
}
