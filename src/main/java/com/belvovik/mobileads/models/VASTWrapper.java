/*
 * Turns a VAST Wrapper element, read from an XmlPullParser, into immutable models that can also
 * travel through an Android Parcel. parseWrapper walks the Wrapper's children and hands Creatives
 * and Extensions to XmlHelper.readArray. Creative.parseCreative, Linear.parseLinear and
 * VideoClicks.parseVideoClicks each start on their own start tag, handle known children and skip
 * the others. Each writeToParcel writes its fields in the exact order its CREATOR reads them back,
 * so the two sides must be changed together. Reward separately reads reward settings from an
 * Extension element.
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

/**
 * A Wrapper ad: the shared ad fields plus any creatives and the VAST tag URI that points to the
 * next document to fetch.
 */
public class VASTWrapper extends VideoData.AdInfo {

    public final Creative[] creatives;
    public final String adTagUri;

    public VASTWrapper(String adSystem, String adError, String[] impressions, Creative[] creatives,
                String adTagUri, VideoData.Extension[] extensions) {
        super(adSystem, adError, impressions, extensions);
        this.creatives = creatives;
        this.adTagUri = adTagUri;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adSystem);
        dest.writeString(adError);
        // The count goes first because createFromParcel needs it to size the array before
        // readStringArray fills it. parseWrapper always supplies a non-null array, which may be
        // empty.
        dest.writeInt(impressions.length);
        dest.writeStringArray(impressions);
        // writeTypedArray writes a null array as a length of -1, and createTypedArray turns that
        // back into null, so missing creatives or extensions stay null after the round trip.
        dest.writeTypedArray(creatives, flags);
        dest.writeString(adTagUri);
        dest.writeTypedArray(extensions, flags);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them: adSystem, adError, the impression
     * count and array, creatives, adTagUri, extensions.
     */
    public static final Parcelable.Creator<VASTWrapper> CREATOR = new Parcelable.Creator<VASTWrapper>() {
        @Override
        public VASTWrapper createFromParcel(Parcel parcel) {
            String adSystem = parcel.readString();
            String adError = parcel.readString();
            int impressionsLength = parcel.readInt();
            // readStringArray fills an existing array and throws if the stored length differs. For
            // example, two impressions are written as the int 2 followed by the array, and here a
            // String[2] is built to receive them.
            String[] impressions = new String[impressionsLength];
            parcel.readStringArray(impressions);
            Creative[] creatives = parcel.createTypedArray(Creative.CREATOR);
            String adTagUri = parcel.readString();
            VideoData.Extension[] extensions = parcel.createTypedArray(VideoData.Extension.CREATOR);
            return new VASTWrapper(adSystem, adError, impressions, creatives, adTagUri, extensions);
        }

        @Override
        public VASTWrapper[] newArray(int size) {
            return new VASTWrapper[size];
        }
    };

    /**
     * A creative taken from a Wrapper: the id, sequence and adID attributes, an optional Linear
     * and optional companion ads.
     */
    public static class Creative extends VideoData.Creative {

        public final VideoData.CompanionAd[] companionAds;
        public final Linear linear;

        public Creative(int id, int sequence, int adId, Linear linear,
                        VideoData.CompanionAd[] companionAds) {
            super(id, sequence, adId);
            this.linear = linear;
            this.companionAds = companionAds;
        }

        @Override
        public final boolean isValid() {
            // A creative counts as valid only if it has at least one companion ad. A creative that
            // has only a Linear, a null array, or an empty array all return false.
            return companionAds != null && companionAds.length > 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order is the constructor's (id, sequence, adId), and CREATOR reads them back in
            // that same order.
            dest.writeInt(id);
            dest.writeInt(sequence);
            dest.writeInt(adId);
            // writeParcelable also records the class name, so CREATOR passes Linear's class loader
            // to readParcelable to rebuild it. A null linear comes back as null.
            dest.writeParcelable(linear, flags);
            dest.writeTypedArray(companionAds, flags);
        }

        public static final Parcelable.Creator<Creative> CREATOR = new Parcelable.Creator<Creative>() {
            @Override
            public Creative createFromParcel(Parcel parcel) {
                int id = parcel.readInt();
                int sequence = parcel.readInt();
                int adId = parcel.readInt();
                Linear linear = parcel.readParcelable(Linear.class.getClassLoader());
                VideoData.CompanionAd[] companionAds = parcel.createTypedArray(VideoData.CompanionAd.CREATOR);
                return new Creative(id, sequence, adId, linear, companionAds);
            }

            @Override
            public Creative[] newArray(int size) {
                return new Creative[size];
            }
        };

        public static Creative parseCreative(XmlPullParser xmlPullParser)
                throws XmlPullParserException, IOException {
            // The parser must be on a Creative start tag. The attributes are read before the
            // parser moves, because attribute values are only available while it sits on that
            // start tag.
            xmlPullParser.require(XmlPullParser.START_TAG, null, "Creative");

            int id = XmlHelper.readIntAttribute(xmlPullParser, "id");
            int sequence = XmlHelper.readIntAttribute(xmlPullParser, "sequence");
            int adId = XmlHelper.readIntAttribute(xmlPullParser, "adID");

            Linear linear = null;
            VideoData.CompanionAd[] companionAds = null;

            // The loop ends at the first END_TAG that next() returns, so each branch must leave
            // the parser on the end tag of the child it handled. Otherwise that child's end tag
            // would end the Creative early.
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = xmlPullParser.getName();

                if (name.equals("Linear")) {
                    linear = Linear.parseLinear(xmlPullParser);
                } else if (name.equals("CompanionAds")) {
                    companionAds = XmlHelper.readArray(xmlPullParser, "Companion", VideoData.CompanionAd.class);
                } else {
                    // Unrecognised children are skipped whole, so their nested tags cannot be
                    // mistaken for Linear or CompanionAds.
                    XmlHelper.skipElement(xmlPullParser);
                }
            }

            // Children that were absent leave linear and companionAds null, and such a creative
            // fails isValid unless companion ads were read.
            return new Creative(id, sequence, adId, linear, companionAds);
        }
    }

    public static class Linear extends VideoData.Linear<VideoClicks> {

        public Linear(VideoData.TrackingEvent[] trackingEvents, VideoClicks clicks) {
            super(trackingEvents, clicks);
        }

        /**
         * Parses a Linear inside a Wrapper, which here keeps only tracking events and click data.
         */
        public static Linear parseLinear(XmlPullParser xmlPullParser)
                throws XmlPullParserException, IOException {
            xmlPullParser.require(XmlPullParser.START_TAG, null, "Linear");
            VideoData.TrackingEvent[] trackingEvents = null;
            VideoClicks clicks = null;

            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = xmlPullParser.getName();
                if (name.equals("TrackingEvents")) {
                    trackingEvents = XmlHelper.readArray(xmlPullParser, "Tracking", VideoData.TrackingEvent.class);
                } else if (name.equals("VideoClicks")) {
                    clicks = VideoClicks.parseVideoClicks(xmlPullParser);
                } else {
                    XmlHelper.skipElement(xmlPullParser);
                }
            }

            // Returns null when neither part yielded anything. For example, a Linear holding only
            // other children gives null, and so does one whose VideoClicks had neither value,
            // because parseVideoClicks then returns null too.
            if (trackingEvents != null || clicks != null) {
                return new Linear(trackingEvents, clicks);
            }

            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The tracking events come before the clicks, the same order CREATOR reads them at
            // createFromParcel.
            dest.writeTypedArray(trackingEvents, flags);
            dest.writeParcelable(clicks, flags);
        }

        public static final Parcelable.Creator<Linear> CREATOR = new Parcelable.Creator<Linear>() {
            @Override
            public Linear createFromParcel(Parcel parcel) {
                VideoData.TrackingEvent[] trackingEvents = parcel.createTypedArray(VideoData.TrackingEvent.CREATOR);
                VideoClicks clicks = parcel.readParcelable(VideoClicks.class.getClassLoader());
                return new Linear(trackingEvents, clicks);
            }

            @Override
            public Linear[] newArray(int size) {
                return new Linear[size];
            }
        };
    }

    public static class VideoClicks extends VideoData.VideoClicks {

        /**
         * Private, so instances come only from parseVideoClicks or the Parcel constructor.
         */
        private VideoClicks(String clickThroughUrl, String clickTracking) {
            super(clickThroughUrl, clickTracking);
        }

        public VideoClicks(Parcel parcel) {
            // Java evaluates arguments left to right, so the first string read becomes the
            // click-through URL and the second the tracking value. This matches the order in
            // writeToParcel.
            super(parcel.readString(), parcel.readString());
        }

        public static VideoClicks parseVideoClicks(XmlPullParser xmlPullParser)
                throws XmlPullParserException, IOException {
            xmlPullParser.require(XmlPullParser.START_TAG, null, "VideoClicks");
            String clickThroughUrl = null;
            String clickTracking = null;

            // As in the other parsers, each handled child must end on its own end tag, so that the
            // END_TAG stopping this loop is the one for VideoClicks.
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = xmlPullParser.getName();
                if (name.equals("ClickThrough")) {
                    clickThroughUrl = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equals("ClickTracking")) {
                    clickTracking = XmlHelper.readStringElement(xmlPullParser, name);
                } else {
                    XmlHelper.skipElement(xmlPullParser);
                }
            }

            // TextUtils.isEmpty treats null and "" alike. The object is built if either value is
            // non-empty, and null is returned if both are missing or empty.
            if (!TextUtils.isEmpty(clickThroughUrl) || !TextUtils.isEmpty(clickTracking)) {
                return new VideoClicks(clickThroughUrl, clickTracking);
            }

            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(clickThrough);
            dest.writeString(clickTracking);
        }

        public static final Parcelable.Creator<VideoClicks> CREATOR = new Parcelable.Creator<VideoClicks>() {
            @Override
            public VideoClicks createFromParcel(Parcel parcel) {
                return new VideoClicks(parcel);
            }

            @Override
            public VideoClicks[] newArray(int size) {
                return new VideoClicks[size];
            }
        };
    }

    /**
     * The parser must be on a Wrapper start tag, and on return it has consumed the element up to
     * that tag's end. Repeated Impression elements are all kept in document order, while a
     * repeated AdSystem, Error or VASTAdTagURI keeps only the last value.
     */
    public static VASTWrapper parseWrapper(XmlPullParser xmlPullParser)
            throws XmlPullParserException, IOException {
        xmlPullParser.require(XmlPullParser.START_TAG, null, "Wrapper");
        String adSystem = null;
        String adError = null;
        List<String> impressions = new ArrayList<>();
        String adTagUri = null;
        Creative[] creatives = null;
        VideoData.Extension[] extensions = null;

        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlPullParser.getName();
            if (name.equals("AdSystem")) {
                adSystem = XmlHelper.readStringElement(xmlPullParser, name);
            } else if (name.equals("Error")) {
                adError = XmlHelper.readStringElement(xmlPullParser, name);
            } else if (name.equals("Impression")) {
                impressions.add(XmlHelper.readStringElement(xmlPullParser, name));
            } else if (name.equals("VASTAdTagURI")) {
                adTagUri = XmlHelper.readStringElement(xmlPullParser, name);
            } else if (name.equals("Creatives")) {
                // Creatives are read as an array of Creative elements. An absent Creatives element
                // leaves the field null rather than an empty array.
                creatives = XmlHelper.readArray(xmlPullParser, "Creative", Creative.class);
            } else if (name.equals("Extensions")) {
                extensions = XmlHelper.readArray(xmlPullParser, "Extension", VideoData.Extension.class);
            } else {
                XmlHelper.skipElement(xmlPullParser);
            }
        }

        // A wrapper without a tag URI cannot be followed
        if (TextUtils.isEmpty(adTagUri)) {
            return null;
        }

        // The list is turned into an array only after the URI check passes, so the constructor
        // gets a non-null, possibly empty, impressions array.
        String[] impArray = impressions.toArray(new String[impressions.size()]);
        return new VASTWrapper(adSystem, adError, impArray, creatives, adTagUri, extensions);
    }

    /**
     * Reward settings read from an Extension element. Each field keeps its default when its child
     * element is absent.
     */
    public static class Reward implements Parcelable {

        public final boolean rewardedVideoOn;
        public final String virtualCurrency;
        public final int rewardPerView;
        public final String virtualCurrencyImage;
        public final boolean preRollMessageOn;
        public final boolean postRollMessageOn;

        private Reward(boolean rewardedVideoOn, String virtualCurrency, int rewardPerView,
                       String virtualCurrencyImage, boolean preRollMessageOn, boolean postRollMessageOn) {
            this.rewardedVideoOn = rewardedVideoOn;
            this.virtualCurrency = virtualCurrency;
            this.rewardPerView = rewardPerView;
            this.virtualCurrencyImage = virtualCurrencyImage;
            this.preRollMessageOn = preRollMessageOn;
            this.postRollMessageOn = postRollMessageOn;
        }

        /**
         * Reads the values in the order writeToParcel wrote them. Booleans are stored as bytes,
         * and any nonzero byte means true.
         */
        protected Reward(Parcel in) {
            rewardedVideoOn = in.readByte() != 0;
            virtualCurrency = in.readString();
            rewardPerView = in.readInt();
            virtualCurrencyImage = in.readString();
            preRollMessageOn = in.readByte() != 0;
            postRollMessageOn = in.readByte() != 0;
        }

        public static Reward parseReward(XmlPullParser xmlPullParser)
                throws XmlPullParserException, IOException {
            // The caller must have placed the parser on an Extension start tag. Elements with
            // other names make require throw.
            xmlPullParser.require(XmlPullParser.START_TAG, null, "Extension");
            boolean rewardedVideoOn = false;
            String virtualCurrency = null;
            // Stays -1 when there is no RewardPerView child, which keeps a missing value apart
            // from a reward of 0.
            int rewardPerView = -1;
            String virtualCurrencyImage = null;
            boolean preRollMessageOn = false;
            boolean postRollMessageOn = false;

            // Each handled child must end on its own end tag, as in the other parsers. Otherwise
            // the loop would stop before the Extension's own end tag.
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = xmlPullParser.getName();
                if (name.equals("RewardedVideoOn")) {
                    rewardedVideoOn = XmlHelper.readBooleanElement(xmlPullParser, name);
                } else if (name.equals("VirtualCurrency")) {
                    virtualCurrency = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equals("RewardPerView")) {
                    rewardPerView = XmlHelper.readIntElement(xmlPullParser, name);
                } else if (name.equals("VirtualCurrencyImage")) {
                    virtualCurrencyImage = XmlHelper.readStringElement(xmlPullParser, name);
                } else if (name.equals("PreRollMessageOn")) {
                    preRollMessageOn = XmlHelper.readBooleanElement(xmlPullParser, name);
                } else if (name.equals("PostRollMessageOn")) {
                    postRollMessageOn = XmlHelper.readBooleanElement(xmlPullParser, name);
                } else {
                    XmlHelper.skipElement(xmlPullParser);
                }
            }

            // Every value keeps its default if its element is missing. An empty Extension gives
            // false, null, -1, null, false, false.
            return new Reward(rewardedVideoOn, virtualCurrency, rewardPerView, virtualCurrencyImage, preRollMessageOn, postRollMessageOn);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each boolean is written as the byte 1 or 0. The Parcel constructor reads them back
            // in this same field order.
            dest.writeByte((byte) (rewardedVideoOn ? 1 : 0));
            dest.writeString(virtualCurrency);
            dest.writeInt(rewardPerView);
            dest.writeString(virtualCurrencyImage);
            dest.writeByte((byte) (preRollMessageOn ? 1 : 0));
            dest.writeByte((byte) (postRollMessageOn ? 1 : 0));
        }

        public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
            @Override
            public Reward createFromParcel(Parcel in) {
                return new Reward(in);
            }

            @Override
            public Reward[] newArray(int size) {
                return new Reward[size];
            }
        };
    }
}
