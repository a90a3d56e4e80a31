/*
 * Builds a native ad from a server JSON array and moves it through a Parcel, keeping tracking
 * fields such as impression URLs and rating count alongside the display fields. fromJson reads
 * only the first array element and turns each entry of its images array into an Image, which
 * rejects a missing or empty file link. toNativeAdData then flattens the images into one icon URL
 * plus a list of image URLs for a NativeAdData, dropping the impression URLs, rating count and
 * showRating. The impressionSent flag is the one mutable field.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belvovik.mobileads.JsonHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdPrivateData implements AdInfo {
    public final String buttonLabel;
    public final String clickUrl;
    public final String description;
    public final String[] impressionUrls;
    public final Image[] images;
    /**
     * Not written to the Parcel, so a copy rebuilt from a Parcel always starts with this false.
     */
    public boolean impressionSent = false;
    public final double rating;
    public final int ratingCount;
    public final boolean showRating;
    public final String title;

    public static class Image implements Parcelable {
        public final boolean isIcon;
        public final String url;

        public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
            public final Image createFromParcel(Parcel parcel) {
                return new Image(parcel);
            }

            public final Image[] newArray(int size) {
                return new Image[size];
            }
        };

        /**
         * Both getString and getInt throw JSONException when their key is absent; is_icon counts
         * as an icon only when it equals 1, so 0 or 2 both mean a plain image.
         */
        public Image(JSONObject json) throws JSONException {
            this.url = json.getString("file");
            this.isIcon = json.getInt("is_icon") == 1;
            // Checked after is_icon is read, so an object lacking is_icon fails on that key before
            // the link is tested.
            if (TextUtils.isEmpty(this.url)) {
                throw new JSONException("image link can't be empty");
            }
        }

        protected Image(Parcel parcel) {
            this.url = parcel.readString();
            // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
            this.isIcon = parcel.readByte() != (byte) 0;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.url);
            parcel.writeByte(this.isIcon ? (byte) 1 : (byte) 0);
        }
    }

    private NativeAdPrivateData(String buttonLabel, String clickUrl, String description, String[] impressionUrls, String title, double rating, int ratingCount, boolean showRating, Image[] images) {
        this.buttonLabel = buttonLabel;
        this.clickUrl = clickUrl;
        this.description = description;
        this.impressionUrls = impressionUrls;
        this.title = title;
        this.rating = rating;
        this.ratingCount = ratingCount;
        this.showRating = showRating;
        this.images = images;
    }

    public static final Parcelable.Creator<NativeAdPrivateData> CREATOR = new Parcelable.Creator<NativeAdPrivateData>() {
        public final NativeAdPrivateData createFromParcel(Parcel parcel) {
            return new NativeAdPrivateData(parcel);
        }

        public final NativeAdPrivateData[] newArray(int size) {
            return new NativeAdPrivateData[size];
        }
    };

    public NativeAdPrivateData(Parcel parcel) {
        this.buttonLabel = parcel.readString();
        this.clickUrl = parcel.readString();
        this.description = parcel.readString();
        this.impressionUrls = parcel.createStringArray();
        this.title = parcel.readString();
        this.rating = parcel.readDouble();
        this.ratingCount = parcel.readInt();
        // Only a byte of 1 means true, which matches the 1 or 0 that writeToParcel writes.
        this.showRating = parcel.readByte() == (byte) 1;
        this.images = parcel.createTypedArray(Image.CREATOR);
    }

    @Override
    public final Type getType() {
        return NativeAdPrivateData.class;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.buttonLabel);
        parcel.writeString(this.clickUrl);
        parcel.writeString(this.description);
        parcel.writeStringArray(this.impressionUrls);
        parcel.writeString(this.title);
        parcel.writeDouble(this.rating);
        parcel.writeInt(this.ratingCount);
        parcel.writeByte(this.showRating ? (byte) 1 : (byte) 0);
        parcel.writeTypedArray(this.images, flags);
    }

    public final NativeAdData toNativeAdData() {
        String icon = null;
        List<String> imageUrls = new ArrayList<>();
        // The first icon image becomes the icon; all non-icon images are kept as images.
        for (Image image : this.images) {
            if (image.isIcon) {
                if (icon == null) {
                    icon = image.url;
                }
            } else {
                imageUrls.add(image.url);
            }
        }
        // Example: images [icon A, photo B, icon C, photo D] give icon A and images [B, D]; with
        // no icon image the icon stays null.
        return new NativeAdData(this.title, this.rating, this.description, imageUrls.toArray(new String[imageUrls.size()]), icon, this.buttonLabel, this.clickUrl);
    }

    public static NativeAdPrivateData fromJson(String json) throws JSONException {
        JSONArray ads = new JSONArray(json);
        // getJSONObject(0) throws JSONException on an empty array, and any elements after the
        // first are ignored.
        JSONObject ad = ads.getJSONObject(0);
        String buttonLabel = ad.getString("button");
        String clickUrl = ad.getString("click_url");
        String description = ad.getString("description");
        String[] impressionUrls = JsonHelper.toStringArray(ad.getJSONArray("impression_urls"));
        // The JSON keys differ from the field names: name feeds title, rating_pc feeds ratingCount
        // and button feeds buttonLabel.
        String title = ad.getString("name");
        double rating = ad.getDouble("rating");
        int ratingCount = ad.getInt("rating_pc");
        boolean showRating = ad.getInt("show_rating") == 1;
        Image[] imageLinks = JsonHelper.toImageArray(ad.getJSONArray("images"));
        return new NativeAdPrivateData(buttonLabel, clickUrl, description, impressionUrls, title, rating, ratingCount, showRating, imageLinks);
    }
}
