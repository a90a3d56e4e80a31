/*
 * Turns a VAST InLine element into a tree of creatives, each holding an optional Linear video part
 * with media files, tracking events and clicks, plus optional companion ads, and moves that tree
 * through Parcels. Each static parse method checks that it is on its own start tag, loops over
 * children until the matching end tag, dispatches on the child name (all but Extensions without
 * regard to case) and skips unknown children. The parsers return null when a level carries nothing
 * usable, so callers must handle a null VideoClicks, Linear, Creative or InLine. Every Parcel
 * reader takes values in its writeToParcel's order.
 */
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

public class VASTInLine extends VideoData.AdInfo {
    public final String adTitle;
    public final String advertiser;
    public final Creative[] creatives;
    public final String description;
    public final String survey;

    /**
     * Adds the CustomClick URL to the click-through and click-tracking URLs kept by the base
     * class.
     */
    public static class VideoClicks extends VideoData.VideoClicks {
        public final String customClick;

        public static final Parcelable.Creator<VideoClicks> CREATOR = new Parcelable.Creator<VideoClicks>() {
            public final VideoClicks createFromParcel(Parcel parcel) {
                return new VideoClicks(parcel);
            }

            public final VideoClicks[] newArray(int size) {
                return new VideoClicks[size];
            }
        };

        /**
         * Takes clickTracking first but passes clickThrough first to the base constructor, so
         * callers must mind the swapped order.
         */
        private VideoClicks(String clickTracking, String customClick, String clickThrough) {
            super(clickThrough, clickTracking);
            this.customClick = customClick;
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
            String clickTracking = null;
            String customClick = null;
            String clickThrough = null;
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if (name.equalsIgnoreCase("ClickThrough")) {
                        clickThrough = XmlHelper.readStringElement(xmlPullParser, name);
                    } else if (name.equalsIgnoreCase("ClickTracking")) {
                        clickTracking = XmlHelper.readStringElement(xmlPullParser, name);
                    } else if (name.equalsIgnoreCase("CustomClick")) {
                        customClick = XmlHelper.readStringElement(xmlPullParser, name);
                    } else {
                        XmlHelper.skipElement(xmlPullParser);
                    }
                }
            }
            // Returns null when all three URLs are null or empty, so a VideoClicks element with
            // only unknown or blank children yields no object.
            return (TextUtils.isEmpty(clickThrough) && TextUtils.isEmpty(customClick) && TextUtils.isEmpty(clickTracking)) ? null : new VideoClicks(clickTracking, customClick, clickThrough);
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.clickThrough);
            parcel.writeString(this.clickTracking);
            parcel.writeString(this.customClick);
        }
    }

    /**
     * One Creative: its id, sequence and adID attributes, which the base class holds, plus an
     * optional Linear and optional companion ads.
     */
    public static class Creative extends VideoData.Creative {
        public final VideoData.CompanionAd[] companionAds;
        public final Linear linear;

        public static final Parcelable.Creator<Creative> CREATOR = new Parcelable.Creator<Creative>() {
            public final Creative createFromParcel(Parcel parcel) {
                // Arguments are read left to right (id, sequence, adId, linear, companions), the
                // order writeToParcel writes them.
                return new Creative(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readParcelable(Linear.class.getClassLoader()), parcel.createTypedArray(VideoData.CompanionAd.CREATOR));
            }

            public final Creative[] newArray(int size) {
                return new Creative[size];
            }
        };

        public Creative(int id, int sequence, int adId, Linear linear, VideoData.CompanionAd[] companionAds) {
            super(id, sequence, adId);
            this.linear = linear;
            this.companionAds = companionAds;
        }

        public static Creative parse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
            Linear linear = null;
            xmlPullParser.require(XmlPullParser.START_TAG, null, "Creative");
            // Attributes are read before the first next() call, while the parser still sits on the
            // Creative start tag where they are available.
            int id = XmlHelper.readIntAttribute(xmlPullParser, "id");
            int sequence = XmlHelper.readIntAttribute(xmlPullParser, "sequence");
            int adId = XmlHelper.readIntAttribute(xmlPullParser, "adID");
            VideoData.CompanionAd[] companionAds = null;
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if (name.equalsIgnoreCase("Linear")) {
                        linear = Linear.parse(xmlPullParser);
                    } else if (name.equalsIgnoreCase("CompanionAds")) {
                        // CompanionAds is read as an array of Companion children; a later
                        // CompanionAds element replaces an earlier one.
                        companionAds = XmlHelper.readArray(xmlPullParser, "Companion", VideoData.CompanionAd.class);
                    } else {
                        XmlHelper.skipElement(xmlPullParser);
                    }
                }
            }
            // Null when neither a Linear nor at least one companion ad was found; a Creative with
            // only a Linear is still returned.
            return (linear == null && (companionAds == null || companionAds.length == 0)) ? null : new Creative(id, sequence, adId, linear, companionAds);
        }

        @Override
        public final boolean isValid() {
            // Only companion ads count here, so a Creative built from a Linear alone reports
            // false.
            if (this.companionAds != null && this.companionAds.length > 0) {
                return true;
            }
            return false;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(this.id);
            parcel.writeInt(this.sequence);
            parcel.writeInt(this.adId);
            // writeParcelable records the class name, so readParcelable in CREATOR can restore
            // either a null or a Linear using the given class loader.
            parcel.writeParcelable(this.linear, flags);
            parcel.writeTypedArray(this.companionAds, flags);
        }
    }

    /**
     * Linear video part: tracking events and clicks go to the base class, while duration and
     * skipOffset are kept as parsed integers and the media files as given.
     */
    public static class Linear extends VideoData.Linear<VideoClicks> {
        public static final Parcelable.Creator<Linear> CREATOR = new Parcelable.Creator<Linear>() {
            public final Linear createFromParcel(Parcel parcel) {
                return new Linear(parcel);
            }

            public final Linear[] newArray(int size) {
                return new Linear[size];
            }
        };
        public final int duration;
        public final VideoData.MediaFile[] mediaFiles;
        public final int skipOffset;

        private Linear(String skipOffsetText, String durationText, VideoData.TrackingEvent[] trackingEvents, VideoClicks videoClicks, VideoData.MediaFile[] mediaFiles) {
            super(trackingEvents, videoClicks);
            this.mediaFiles = mediaFiles;
            // duration must be set before skipOffset, because a percentage offset is computed from
            // it.
            this.duration = VideoData.parseDuration(durationText);
            // skipOffset is -1 when the attribute is absent or a percentage can't be resolved; a
            // text without % goes through the same parseDuration as Duration.
            if (skipOffsetText == null) {
                this.skipOffset = -1;
            } else if (skipOffsetText.contains("%")) {
                this.skipOffset = parseSkipOffset(skipOffsetText, this.duration);
            } else {
                this.skipOffset = VideoData.parseDuration(skipOffsetText);
            }
        }

        public Linear(Parcel parcel) {
            // Super arguments are read left to right, tracking events then clicks, matching
            // writeToParcel; the ints follow in skipOffset, duration order.
            super(parcel.createTypedArray(VideoData.TrackingEvent.CREATOR), parcel.readParcelable(VideoClicks.class.getClassLoader()));
            this.skipOffset = parcel.readInt();
            this.duration = parcel.readInt();
            this.mediaFiles = parcel.createTypedArray(VideoData.MediaFile.CREATOR);
        }

        // Resolves a percentage skip offset against the duration; -1 when it can't be resolved.
        private static int parseSkipOffset(String offset, int duration) {
            if (TextUtils.isEmpty(offset)) {
                return -1;
            }
            // A zero or negative duration gives no base for a percentage.
            if (duration <= 0) {
                return -1;
            }
            try {
                if (offset.contains("%")) {
                    offset = offset.replace("%", "");
                }
                // Example: "25%" with a duration of 20 gives 20 * 0.25 = 5; the cast truncates, so
                // "33%" of 10 gives 3.3 and then 3. A non-numeric text fails parseFloat and lands
                // in the catch.
                return (int) (((float) duration) * (Float.parseFloat(offset) / 100.0f));
            } catch (Exception e) {
                return -1;
            }
        }

        public static Linear parse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
            VideoData.MediaFile[] mediaFiles = null;
            xmlPullParser.require(XmlPullParser.START_TAG, null, "Linear");
            // skipoffset is taken from the Linear start tag before the loop advances past it.
            String skipOffset = XmlHelper.readStringAttribute(xmlPullParser, "skipoffset");
            String duration = null;
            VideoData.TrackingEvent[] trackingEvents = null;
            VideoClicks videoClicks = null;
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if (name.equalsIgnoreCase("TrackingEvents")) {
                        trackingEvents = XmlHelper.readArray(xmlPullParser, "Tracking", VideoData.TrackingEvent.class);
                    } else if (name.equalsIgnoreCase("VideoClicks")) {
                        videoClicks = VideoClicks.parse(xmlPullParser);
                    } else if (name.equalsIgnoreCase("Duration")) {
                        duration = XmlHelper.readStringElement(xmlPullParser, name);
                    } else if (name.equalsIgnoreCase("MediaFiles")) {
                        mediaFiles = XmlHelper.readArray(xmlPullParser, "MediaFile", VideoData.MediaFile.class);
                    } else {
                        XmlHelper.skipElement(xmlPullParser);
                    }
                }
            }
            // A Linear is returned only when mediaFiles was set; tracking events and clicks alone
            // yield null.
            return mediaFiles == null ? null : new Linear(skipOffset, duration, trackingEvents, videoClicks, mediaFiles);
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Tracking events and clicks are written first so the Parcel constructor can hand them
         * straight to the base constructor before reading the ints.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeTypedArray(this.trackingEvents, flags);
            parcel.writeParcelable(this.clicks, flags);
            parcel.writeInt(this.skipOffset);
            parcel.writeInt(this.duration);
            parcel.writeTypedArray(this.mediaFiles, flags);
        }
    }

    /**
     * Ad system, error URL, impression URLs and extensions go to the base class, and writeToParcel
     * reads them back as adSystem, adError, impressions and extensions.
     */
    public VASTInLine(String adSystem, String errorUrl, String[] impressionUrls, Creative[] creatives, String adTitle, String description, String advertiser, String survey, VideoData.Extension[] extensions) {
        super(adSystem, errorUrl, impressionUrls, extensions);
        this.creatives = creatives;
        this.adTitle = adTitle;
        this.description = description;
        this.advertiser = advertiser;
        this.survey = survey;
    }

    public static final Parcelable.Creator<VASTInLine> CREATOR = new Parcelable.Creator<VASTInLine>() {
        public final VASTInLine createFromParcel(Parcel parcel) {
            String adSystem = parcel.readString();
            String adError = parcel.readString();
            // The leading count sizes the array that readStringArray then fills; writeStringArray
            // stores its own length as well, which readStringArray checks against this array.
            String[] impressions = new String[parcel.readInt()];
            parcel.readStringArray(impressions);
            // Arguments are evaluated left to right, so creatives, adTitle, description,
            // advertiser, survey and extensions come off the Parcel in writeToParcel's order.
            return new VASTInLine(adSystem, adError, impressions, parcel.createTypedArray(VASTInLine.Creative.CREATOR), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.createTypedArray(VideoData.Extension.CREATOR));
        }

        public final VASTInLine[] newArray(int size) {
            return new VASTInLine[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Writing impressions.length needs a non-null impressions array; parse and CREATOR both
        // pass one, possibly empty.
        parcel.writeString(this.adSystem);
        parcel.writeString(this.adError);
        // The length goes first so the reader can size the array before reading it.
        parcel.writeInt(this.impressions.length);
        parcel.writeStringArray(this.impressions);
        parcel.writeTypedArray(this.creatives, flags);
        parcel.writeString(this.adTitle);
        parcel.writeString(this.description);
        parcel.writeString(this.advertiser);
        parcel.writeString(this.survey);
        parcel.writeTypedArray(this.extensions, flags);
    }

    public static VASTInLine parse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        // Fails with XmlPullParserException unless the parser is on an InLine start tag.
        xmlPullParser.require(XmlPullParser.START_TAG, null, "InLine");
        String adSystem = null;
        String adError = null;
        List<String> impressions = new ArrayList<>();
        String adTitle = null;
        String description = null;
        String advertiser = null;
        String survey = null;
        Creative[] creatives = null;
        VideoData.Extension[] extensions = null;
        // Impression may repeat and each one is appended in document order; for any other repeated
        // child the last one wins.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                String name = xmlPullParser.getName();
                if (name.equalsIgnoreCase("AdSystem")) {
                    adSystem = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Error")) {
                    adError = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Impression")) {
                    impressions.add(XmlHelper.readStringElement(xmlPullParser, name));
                } else if (name.equalsIgnoreCase("AdTitle")) {
                    adTitle = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Description")) {
                    description = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Advertiser")) {
                    advertiser = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Survey")) {
                    survey = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equalsIgnoreCase("Creatives")) {
                    creatives = XmlHelper.readArray(xmlPullParser, "Creative", Creative.class);
                } else if (name.equals("Extensions")) {
                    extensions = XmlHelper.readArray(xmlPullParser, "Extension", VideoData.Extension.class);
                } else {
                    XmlHelper.skipElement(xmlPullParser);
                }
            }
        }
        // An InLine without at least one Creative yields null, whatever else it carried.
        if (creatives == null || creatives.length == 0) {
            return null;
        }
        return new VASTInLine(adSystem, adError, impressions.toArray(new String[impressions.size()]), creatives, adTitle, description, advertiser, survey, extensions);
    }
}
