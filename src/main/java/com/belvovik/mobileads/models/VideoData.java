/*
 * Models a VAST video ad response and turns its XML into an immutable, Parcelable tree. parse runs
 * the pull parser over the first document and then recursively fetches and parses each wrapper's
 * redirect, collecting every wrapper, inline ad and version found along the way. The nested types
 * each read one element (Ad, MediaFile, Tracking, Companion, StaticResource, Extension) through
 * XmlHelper and write or read their fields in a fixed order for Parcel transport. Reward data
 * comes from RewardedVideo extensions, and VideoData looks for it in wrappers first, then in
 * inline ads.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import com.belvovik.mobileads.ApiClient;
import com.belvovik.mobileads.HttpResponse;
import com.belvovik.mobileads.XmlHelper;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoData implements Parcelable, com.belvovik.mobileads.models.AdInfo {

    /**
     * One entry per VAST document parsed, in the order the documents were visited, so a wrapper
     * chain of depth two gives three versions.
     */
    public final float[] versions;
    /**
     * Every wrapper met while following redirects, in visit order; empty rather than null when
     * built by parse.
     */
    public final Ad<VASTWrapper>[] wrapperAds;
    /**
     * Inline ads gathered across the whole redirect chain; parse guarantees at least one.
     */
    public final Ad<VASTInLine>[] inLineAds;
    /**
     * Derived once in the constructor from getReward; it is not final, so callers may change it
     * later.
     */
    public boolean hasReward;

    /**
     * Reports VideoData.class as the AdInfo type so callers can tell this ad kind apart by class.
     */
    @Override
    public final Type getType() {
        return VideoData.class;
    }

    /**
     * Shared by parse and the Parcel creator, so the reward flag is recomputed the same way after
     * unparcelling.
     */
    private VideoData(final float[] versions, final Ad<VASTInLine>[] inLineAds, final Ad<VASTWrapper>[] wrapperAds) {
        this.versions = versions;
        this.wrapperAds = wrapperAds;
        this.inLineAds = inLineAds;
        // Must run after the ad arrays are assigned, because getReward reads them.
        final VASTWrapper.Reward reward = getReward();
        this.hasReward = reward != null && reward.rewardedVideoOn;

    }

    /**
     * Returns the reward of the first ad that has one, scanning wrappers before inline ads, so a
     * reward in a wrapper takes precedence over one in the final inline response.
     */
    public final VASTWrapper.Reward getReward() {
        // The wrapper array is null-checked because an unparcelled instance can carry a null typed
        // array.
        if (wrapperAds != null) {
            for (final Ad<VASTWrapper> ad : wrapperAds) {
                if (ad.hasReward()) return ad.content.getReward();
            }
        }
        // Reached only when no wrapper carries a reward; returns null when no inline ad does
        // either.
        for (final Ad<VASTInLine> ad : inLineAds) {
            if (ad.hasReward()) return ad.content.getReward();
        }
        return null;
    }

    /**
     * Entry point: the three lists are filled by parseVast over the whole redirect chain, then
     * copied to arrays; fails with IOException when no inline ad was found.
     */
    public static VideoData parse(final String xml) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, tags are matched by their literal names, so the require and getName
        // checks compare plain element names.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        final List<Ad<VASTWrapper>> wrapperAds = new ArrayList<>();
        final List<Ad<VASTInLine>> inLineAds = new ArrayList<>();
        final List<Float> versions = new ArrayList<>();

        parseVast(xml, parser, wrapperAds, inLineAds, versions);

        // A chain made only of wrappers, or documents with no Ad elements, ends here as a load
        // failure.
        if (inLineAds.isEmpty()) {
            throw new IOException("Error reading VideoData");
        }

        // The sized arrays let toArray fill them in place; a list with no wrappers still yields a
        // zero-length array, not null.
        final Ad<VASTInLine>[] inlinesAdsArray = new Ad[inLineAds.size()];
        final Ad<VASTWrapper>[] wrapperAdsArray = new Ad[wrapperAds.size()];
        final float[] versionsArray = new float[versions.size()];
        // Unboxes the Float list by hand since List.toArray cannot produce a primitive float
        // array.
        for (int i = 0; i < versions.size(); i++) {
            versionsArray[i] = versions.get(i);
        }

        // The constructor takes inline ads before wrappers, the reverse of the field order.
        return new VideoData(versionsArray, inLineAds.toArray(inlinesAdsArray), wrapperAds.toArray(wrapperAdsArray));
    }

    /**
     * Reads a VAST document, following wrapper redirects recursively, at most 5 in all.
     */
    private static void parseVast(final String xml, final XmlPullParser parser, final List<Ad<VASTWrapper>> wrapperAds, final List<Ad<VASTInLine>> inLineAds, final List<Float> versions) throws XmlPullParserException, IOException {
        // A null body ends that branch silently; the caller then relies on the inline-ad check in
        // parse.
        if (xml == null) {
            return;
        }
        // Resetting the input lets one parser instance be reused for each nested redirect
        // document.
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "VAST");

        final float version = XmlHelper.readFloatAttribute(parser, "version");
        // All Ad elements are read into an array before any redirect is followed, so reusing the
        // parser in the recursive call does not disturb this loop.
        final Ad[] ads = XmlHelper.readArray(parser, "Ad", Ad.class);

        // Recorded after reading the ads, so a document that fails while being read adds no
        // version.
        versions.add(version);

        // Walks ads in document order; the recursion is depth-first, so the inline ads behind a
        // wrapper are added before the ads that follow that wrapper in the same document.
        for (Ad ad : ads) {
            if (ad.content instanceof VASTWrapper) {
                wrapperAds.add(ad);
                // At most 5 wrappers are followed, so a chain that loops back or runs too deep
                // fails the load.
                if (wrapperAds.size() > 5) {
                    throw new IOException("Too many VideoData tag redirects");
                }
                final String adTagUri;
                // An absent or empty ad tag URI gives nothing to follow, so the wrapper is
                // rejected instead of ignored.
                if ((adTagUri = ((VASTWrapper) ad.content).adTagUri) == null || adTagUri.length() == 0) {
                    throw new IOException("Wrapper has no redirect");
                }
                final HttpResponse response;
                // Loads the redirect synchronously through ApiClient; any unsuccessful response
                // aborts the whole parse with the URI in the message.
                if (!(response = ApiClient.send(adTagUri, null, null, false)).isSuccessful()) {
                    throw new IOException("Error loading one of the VideoData tag redirects: " + adTagUri);
                }
                // Appends into the same lists, so wrapper limits and version order span the whole
                // chain.
                parseVast(response.body, parser, wrapperAds, inLineAds, versions);
            } else {
                inLineAds.add(ad);
            }
        }
    }
    /**
     * convert hms time code to milliseconds
     * @param duration time code of 3 or 4 numbers separated with ':'; the seconds may carry a
     *                 fraction after a dot, as in 00:00:10.500
     * @return Integer value of milliseconds
     */
    public static int parseDuration(final String duration) {
        final String[] hms;
        // String.split never returns null, so only the part count decides between parsing and the
        // exception.
        if ((hms = duration.split(":")) != null && hms.length >= 3 && hms.length <= 4) {
            // Hours and minutes become seconds, then milliseconds; the seconds part is rounded
            // after scaling and an optional fourth part is added as raw milliseconds. For
            // 00:01:10.500 that gives 60 * 1000 + 10500 = 70500; for 00:00:10:250 it gives 10000 +
            // 250 = 10250. Parts that are not numbers throw NumberFormatException.
            return (int) ((Integer.parseInt(hms[0]) * 60 * 60 + Integer.parseInt(hms[1]) * 60) * 1000 + Math.round(Double.parseDouble(hms[2]) * 1000) +
                    (hms.length > 3 ? Integer.parseInt(hms[3]) : 0));
        } else {
            // Two parts, as in 01:30, or five or more are rejected here.
            throw new IllegalStateException("Wrong number of arguments - expecting 3-4 numbers separated with ':'");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The length is written first so the reader can size its array before readFloatArray; the
        // fields after it must be read back in exactly this order.
        dest.writeInt(versions.length);
        dest.writeFloatArray(versions);
        dest.writeTypedArray(wrapperAds, flags);
        dest.writeTypedArray(inLineAds, flags);
    }

    public static final Creator<VideoData> CREATOR = new Creator<VideoData>() {
        @Override
        public VideoData createFromParcel(final Parcel source) {
            final float[] versionsArray;
            // Reads the length written above and allocates an array of that size for
            // readFloatArray to fill.
            versionsArray = new float[source.readInt()];
            source.readFloatArray(versionsArray);
            final Ad[] wrapperAdsArray = source.createTypedArray(Ad.CREATOR);
            final Ad[] inLineAdsArray = source.createTypedArray(Ad.CREATOR);
            // Going through the private constructor recomputes hasReward from the parcelled ads,
            // so a value changed after construction is not carried across.
            return new VideoData(versionsArray, inLineAdsArray, wrapperAdsArray);
        }

        @Override
        public VideoData[] newArray(final int size) {
            return new VideoData[size];
        }
    };

    /**
     * Fields shared by inline and wrapper ads; the constructor's errorUrl and impressionUrls are
     * stored as adError and impressions.
     */
    public static abstract class AdInfo implements Parcelable {
        public final String adSystem;
        public final String adError;
        public final String[] impressions;
        public final Extension[] extensions;

        public AdInfo(final String adSystem, final String errorUrl, final String[] impressionUrls, final Extension[] extensions) {
            this.adSystem = adSystem;
            this.adError = errorUrl;
            this.impressions = impressionUrls;
            this.extensions = extensions;
        }

        /**
         * @return the first reward found among the extensions, or null
         */
        public final VASTWrapper.Reward getReward() {
            // Null or empty extensions both yield null; null entries inside the array are skipped.
            if (extensions != null && extensions.length > 0) {
                for (final Extension extension : extensions) {
                    // Only an extension whose value is a Reward counts, so extensions with other
                    // values never match.
                    if (extension != null && extension.value instanceof VASTWrapper.Reward) {
                        return (VASTWrapper.Reward) extension.value;
                    }
                }
                return null;
            }
            return null;
        }
    }

    /**
     * One Ad element, holding either inline or wrapper content; callers tell them apart with
     * instanceof on content, as parseVast does.
     */
    public static final class Ad<T extends AdInfo> implements Parcelable {
        public final String id;
        public final int sequence;
        public final T content;

        public Ad(final String id, final int sequence, final T content) {
            this.id = id;
            this.sequence = sequence;
            this.content = content;
        }

        /**
         * Returns on the first InLine or Wrapper child that parses to non-null content, skipping
         * any other children before it.
         */
        public static <F extends AdInfo> Ad<F> parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Ad");
            final String id = XmlHelper.readStringAttribute(parser, "id");
            final int sequence = XmlHelper.readIntAttribute(parser, "sequence");

            // Loops until the Ad's own end tag; text and other non-start events are passed over.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                if (name.equalsIgnoreCase("InLine")) {
                    final VASTInLine inline;
                    if ((inline = VASTInLine.parse(parser)) != null) {
                        // The unchecked cast lets one parse method serve both Ad<VASTInLine> and
                        // Ad<VASTWrapper>; the real type is only known from content at run time.
                        return new Ad<>(id, sequence, (F) inline);
                    }
                } else if (name.equalsIgnoreCase("Wrapper")) {
                    final VASTWrapper wrapper;
                    if ((wrapper = VASTWrapper.parseWrapper(parser)) != null) {
                        return new Ad<>(id, sequence, (F) wrapper);
                    }
                } else {
                    // Skipping the whole unknown child keeps the parser at the same depth, so the
                    // END_TAG test still means the end of Ad.
                    XmlHelper.skipElement(parser);
                }
            }
            // Reached when Ad ends with no InLine or Wrapper child that parsed, including one
            // whose parse gave null.
            throw new IOException("VideoData Tag parsing error: 'InLine' nor 'Wrapper' found");
        }

        /**
         * False when there is no content as well as when the content has no reward extension.
         */
        public boolean hasReward() {
            return content != null && content.getReward() != null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(id);
            dest.writeInt(sequence);
            // writeParcelable records the concrete class, so createFromParcel can rebuild inline
            // or wrapper content without knowing which it is.
            dest.writeParcelable(content, flags);
        }

        public static final Creator<Ad> CREATOR = new Creator<Ad>() {
            @Override
            public Ad createFromParcel(final Parcel source) {
                // Reads back in write order: id, sequence, then content, loaded with AdInfo's
                // class loader.
                return new Ad(source.readString(), source.readInt(), (AdInfo) source.readParcelable(AdInfo.class.getClassLoader()));
            }

            @Override
            public Ad[] newArray(final int size) {
                return new Ad[size];
            }
        };
    }

    /**
     * Base of creatives: the id, sequence and adID attributes of the Creative element.
     */
    public static abstract class Creative implements Parcelable {

        public final int id;
        public final int sequence;
        public final int adId;

        public Creative(final int id, final int sequence, final int adId) {
            this.id = id;
            this.sequence = sequence;
            this.adId = adId;
        }

        public abstract boolean isValid();
    }

    /**
     * Holds the click-through target and the click-tracking URL of a linear creative.
     */
    public static abstract class VideoClicks implements Parcelable {
        public final String clickThrough;
        public final String clickTracking;

        public VideoClicks(final String clickThrough, final String clickTracking) {
            this.clickThrough = clickThrough;
            this.clickTracking = clickTracking;
        }
    }

    public static abstract class Linear<T extends VideoClicks> implements Parcelable {
        /**
         * Tracking events fired at points of the video playback, e.g. start, midpoint, complete.
         */
        public final TrackingEvent[] trackingEvents;

        /**
         * Click URLs of the linear creative.
         */
        public final T clicks;

        public Linear(final TrackingEvent[] trackingEvents, final T clicks) {
            this.trackingEvents = trackingEvents;
            this.clicks = clicks;
        }
    }

    /**
     * A media file read from a MediaFile element.
     */
    public static class MediaFile implements Parcelable {
        public final int id;

        /**
         * Value of the delivery attribute.
         */
        public final String delivery;

        /**
         * Value of the type attribute.
         */
        public final String type;

        /**
         * Value of the width attribute.
         */
        public final int width;
        /**
         * Value of the height attribute.
         */
        public final int height;

        /**
         * Value of the bitrate attribute.
         */
        public final int bitrate;

        /**
         * URI to media file.
         */
        public final String url;

        /**
         * Reached only from parse, after a non-empty URL has been read.
         */
        private MediaFile(final int id,
                          final String delivery,
                          final String type,
                          final int width,
                          final int height,
                          final int bitrate,
                          final String url) {
            this.id = id;
            this.delivery = delivery;
            this.type = type;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.url = url;
        }

        /**
         * Attributes are read first, while the parser still sits on the start tag; reading the
         * element text then moves past them.
         */
        public static MediaFile parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "MediaFile");
            final int id = XmlHelper.readIntAttribute(parser, "id");
            final String delivery = XmlHelper.readStringAttribute(parser, "delivery");
            final String type = XmlHelper.readStringAttribute(parser, "type");
            final int width = XmlHelper.readIntAttribute(parser, "width");
            final int height = XmlHelper.readIntAttribute(parser, "height");
            final int bitrate = XmlHelper.readIntAttribute(parser, "bitrate");
            final String url;
            // A MediaFile with no URL text gives null instead of an object, so callers must handle
            // null entries.
            if (TextUtils.isEmpty(url = XmlHelper.readStringElement(parser, "MediaFile"))) {
                return null;
            }
            return new MediaFile(id, delivery, type, width, height, bitrate, url);
        }

        /**
         * Field order must mirror writeToParcel exactly; strings and ints read out of order would
         * mix up the values.
         */
        protected MediaFile(Parcel in) {
            this.id = in.readInt();
            this.delivery = in.readString();
            this.type = in.readString();
            this.width = in.readInt();
            this.height = in.readInt();
            this.bitrate = in.readInt();
            this.url = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.delivery);
            dest.writeString(this.type);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeInt(this.bitrate);
            dest.writeString(this.url);
        }

        public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
            @Override
            public MediaFile createFromParcel(Parcel source) {
                return new MediaFile(source);
            }

            @Override
            public MediaFile[] newArray(int size) {
                return new MediaFile[size];
            }
        };
    }

    /**
     * One Tracking element: the event it reports and the URL to call for it.
     */
    public static class TrackingEvent implements Parcelable {
        public enum TrackingEventType {CREATIVE_VIEW, START, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE, MUTE, UNMUTE, PAUSE, REWIND, RESUME, SKIP, UNKNOWN}

        public final TrackingEventType type;
        public final String url;

        private TrackingEvent(final TrackingEventType type, final String url) {
            this.type = type;
            this.url = url;
        }

        public static TrackingEvent parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Tracking");
            final TrackingEventType trackingEventType;
            // Matching is case-sensitive, so "Start" falls to UNKNOWN; a missing event attribute
            // would be null, and switching on a null String throws NullPointerException.
            switch (XmlHelper.readStringAttribute(parser, "event")) {
                case "creativeView":
                    trackingEventType = TrackingEventType.CREATIVE_VIEW;
                    break;
                case "start":
                    trackingEventType = TrackingEventType.START;
                    break;
                case "firstQuartile":
                    trackingEventType = TrackingEventType.FIRST_QUARTILE;
                    break;
                case "midpoint":
                    trackingEventType = TrackingEventType.MIDPOINT;
                    break;
                case "thirdQuartile":
                    trackingEventType = TrackingEventType.THIRD_QUARTILE;
                    break;
                case "complete":
                    trackingEventType = TrackingEventType.COMPLETE;
                    break;
                case "mute":
                    trackingEventType = TrackingEventType.MUTE;
                    break;
                case "unmute":
                    trackingEventType = TrackingEventType.UNMUTE;
                    break;
                case "pause":
                    trackingEventType = TrackingEventType.PAUSE;
                    break;
                case "rewind":
                    trackingEventType = TrackingEventType.REWIND;
                    break;
                case "resume":
                    trackingEventType = TrackingEventType.RESUME;
                    break;
                case "skip":
                    trackingEventType = TrackingEventType.SKIP;
                    break;
                // Unrecognised events are kept as UNKNOWN rather than dropped, so their URLs
                // survive.
                default:
                    trackingEventType = TrackingEventType.UNKNOWN;
                    break;
            }
            // The URL is the element's text; it is stored as read, even when empty.
            return new TrackingEvent(trackingEventType, XmlHelper.readStringElement(parser, "Tracking"));
        }

        protected TrackingEvent(Parcel in) {
            // The enum travels by name; valueOf throws IllegalArgumentException for a name that is
            // not a constant.
            type = TrackingEventType.valueOf(in.readString());
            url = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type.name());
            dest.writeString(url);
        }

        public static final Creator<TrackingEvent> CREATOR = new Creator<TrackingEvent>() {
            @Override
            public TrackingEvent createFromParcel(Parcel source) {
                return new TrackingEvent(source);
            }

            @Override
            public TrackingEvent[] newArray(int size) {
                return new TrackingEvent[size];
            }
        };
    }

    /**
     * A companion creative read from a Companion element.
     */
    public static class CompanionAd implements Parcelable {
        /**
         * Value of the id attribute.
         */
        public final int id;
        /**
         * Value of the width attribute.
         */
        public final int width;
        /**
         * Value of the height attribute.
         */
        public final int height;
        /**
         * URL read from the CompanionClickTracking element.
         */
        public final String clickTrackingUrl;

        /**
         * Tracking events read from the TrackingEvents element.
         */
        public final TrackingEvent[] trackingEvents;
        /**
         * The three resource fields are alternatives; parse keeps a companion when at least one of
         * them is usable.
         */
        public final StaticResource staticResource;
        public final String iFrameResource;
        public final String htmlResource;

        /**
         * Read from CompanionClickThrough; null when that element is absent.
         */
        public final String clickThroughUrl;

        private CompanionAd(final int id,
                            final int width,
                            final int height,
                            final String clickTrackingUrl,
                            final TrackingEvent[] trackingEvents,
                            final StaticResource staticResource,
                            final String iFrameResource,
                            final String htmlResource,
                            final String clickThroughUrl) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.clickTrackingUrl = clickTrackingUrl;
            this.trackingEvents = trackingEvents;
            this.staticResource = staticResource;
            this.iFrameResource = iFrameResource;
            this.htmlResource = htmlResource;
            this.clickThroughUrl = clickThroughUrl;
        }

        /**
         * Reads fields in the order writeToParcel writes them; the typed array and the nested
         * Parcelable must stay at the same positions.
         */
        protected CompanionAd(Parcel in) {
            this.id = in.readInt();
            this.width = in.readInt();
            this.height = in.readInt();
            this.clickTrackingUrl = in.readString();
            this.trackingEvents = in.createTypedArray(TrackingEvent.CREATOR);
            this.staticResource = in.readParcelable(StaticResource.class.getClassLoader());
            this.iFrameResource = in.readString();
            this.htmlResource = in.readString();
            this.clickThroughUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeString(this.clickTrackingUrl);
            dest.writeTypedArray(this.trackingEvents, flags);
            dest.writeParcelable(this.staticResource, flags);
            dest.writeString(this.iFrameResource);
            dest.writeString(this.htmlResource);
            dest.writeString(this.clickThroughUrl);
        }

        public static final Creator<CompanionAd> CREATOR = new Creator<CompanionAd>() {
            @Override
            public CompanionAd createFromParcel(Parcel source) {
                return new CompanionAd(source);
            }

            @Override
            public CompanionAd[] newArray(int size) {
                return new CompanionAd[size];
            }
        };

        /**
         * Reads the size attributes from the start tag, then gathers known children in any order;
         * a child that appears twice keeps its last value.
         */
        public static CompanionAd parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Companion");

            final int id = XmlHelper.readIntAttribute(parser, "id");
            final int width = XmlHelper.readIntAttribute(parser, "width");
            final int height = XmlHelper.readIntAttribute(parser, "height");

            String clickTrackingUrl = null;
            TrackingEvent[] trackingEvents = null;
            StaticResource staticResource = null;
            String iFrameResource = null;
            String htmlResource = null;
            String clickThrough = null;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                // Child names are compared ignoring case, unlike the require checks, which match
                // names exactly.
                if (name.equalsIgnoreCase("CompanionClickTracking")) {
                    clickTrackingUrl = XmlHelper.readStringElement(parser, name);
                } else if (name.equalsIgnoreCase("TrackingEvents")) {
                    // Tracking entries are parsed through TrackingEvent.parse via
                    // XmlHelper.readArray.
                    trackingEvents = XmlHelper.readArray(parser, "Tracking", TrackingEvent.class);
                } else if (name.equalsIgnoreCase("StaticResource")) {
                    // StaticResource.parse gives null for an empty URL, which the drop check below
                    // treats like a missing resource.
                    staticResource = StaticResource.parse(parser);
                } else if (name.equalsIgnoreCase("IFrameResource")) {
                    iFrameResource = XmlHelper.readStringElement(parser, name);
                } else if (name.equalsIgnoreCase("HTMLResource")) {
                    htmlResource = XmlHelper.readStringElement(parser, name);
                } else if (name.equalsIgnoreCase("CompanionClickThrough")) {
                    clickThrough = XmlHelper.readStringElement(parser, name);
                } else {
                    XmlHelper.skipElement(parser);
                }
            }
            // a companion without any usable resource is dropped
            if ((staticResource == null || TextUtils.isEmpty(staticResource.url)) && TextUtils.isEmpty(iFrameResource) && TextUtils.isEmpty(htmlResource)) {
                return null;
            }
            // For example, a Companion holding only an HTMLResource with text is kept, with
            // staticResource and iFrameResource left null.
            return new CompanionAd(id, width, height, clickTrackingUrl, trackingEvents, staticResource, iFrameResource, htmlResource, clickThrough);
        }
    }

    /**
     * A companion image or other static resource: its MIME type and its URL.
     */
    public static class StaticResource implements Parcelable {
        public final String creativeType;

        public final String url;

        private StaticResource(final String creativeType, final String url) {
            this.creativeType = creativeType;
            this.url = url;
        }

        protected StaticResource(Parcel in) {
            this.creativeType = in.readString();
            this.url = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.creativeType);
            dest.writeString(this.url);
        }

        /**
         * The creativeType attribute is read before the element text consumes the tag; an empty
         * URL gives null.
         */
        public static StaticResource parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "StaticResource");
            final String type = XmlHelper.readStringAttribute(parser, "creativeType");
            final String src;
            if (TextUtils.isEmpty(src = XmlHelper.readStringElement(parser, "StaticResource"))) {
                return null;
            }
            return new StaticResource(type, src);
        }

        /**
         * True only for MIME types starting with "image": "image/png" passes, while a null type or
         * "application/x-shockwave-flash" fails.
         */
        public boolean isValid() {
            if (creativeType == null) {
                return false;
            }
            return creativeType.startsWith("image");
        }

        public static final Creator<StaticResource> CREATOR = new Creator<StaticResource>() {
            @Override
            public StaticResource createFromParcel(Parcel source) {
                return new StaticResource(source);
            }

            @Override
            public StaticResource[] newArray(int size) {
                return new StaticResource[size];
            }
        };
    }

    /**
     * A named Extension element whose value is parsed according to its name.
     */
    public static class Extension<T extends Parcelable> implements Parcelable {
        public final String name;

        public final T value;

        private Extension(final String name, final T value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Only RewardedVideo extensions are built, wrapping a reward; every other name gives null,
         * so arrays of extensions may hold nulls.
         */
        public static Extension parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Extension");
            final String name = XmlHelper.readStringAttribute(parser, "name");
            VASTWrapper.Reward reward = null;
            // A missing name attribute would be null, and switching on a null String throws
            // NullPointerException.
            switch (name) {
                case "RewardedVideo":
                    reward = VASTWrapper.Reward.parseReward(parser);
                    break;
                default:
                    // nothing reads other extensions: skipped whole and left out
                    XmlHelper.skipElement(parser);
                    return null;
            }
            // The value here is whatever parseReward returned.
            return new Extension<>(name, reward);
        }

        protected Extension(Parcel in) {
            this.name = in.readString();
            // The class written before the value supplies the class loader for readParcelable, so
            // the value's type need not be known here.
            this.value = in.readParcelable(((Class) in.readSerializable()).getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            // Calling getClass requires a non-null value, and the class must be written before the
            // value so the reader can load it first.
            dest.writeSerializable(value.getClass());
            dest.writeParcelable(this.value, flags);
        }

        public static final Creator<Extension> CREATOR = new Creator<Extension>() {
            @Override
            public Extension createFromParcel(Parcel source) {
                return new Extension(source);
            }

            @Override
            public Extension[] newArray(int size) {
                return new Extension[size];
            }
        };
    }

}
