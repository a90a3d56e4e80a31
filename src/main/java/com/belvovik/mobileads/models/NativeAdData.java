/*
 * Carries a native ad's display fields (title, rating, description, image URLs, icon, button label
 * and click URL) in a flat Parcelable. CREATOR hands the Parcel to the protected constructor,
 * which reads the seven fields in the same order writeToParcel writes them.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

public class NativeAdData implements Parcelable {
    public final String buttonLabel;
    public final String clickUrl;
    public final String description;
    public final String[] images;
    public final String icon;
    public final double rating;
    public final String title;

    public static final Parcelable.Creator<NativeAdData> CREATOR = new Parcelable.Creator<NativeAdData>() {
        public final NativeAdData createFromParcel(Parcel parcel) {
            return new NativeAdData(parcel);
        }

        public final NativeAdData[] newArray(int size) {
            return new NativeAdData[size];
        }
    };

    public NativeAdData(String title, double rating, String description, String[] images, String icon, String buttonLabel, String clickUrl) {
        this.title = title;
        this.rating = rating;
        this.description = description;
        this.images = images;
        this.icon = icon;
        this.buttonLabel = buttonLabel;
        this.clickUrl = clickUrl;
    }

    /**
     * Reads in writeToParcel's order; a double and a string array sit between the strings, so
     * reordering either side shifts every later field.
     */
    protected NativeAdData(Parcel parcel) {
        this.title = parcel.readString();
        this.rating = parcel.readDouble();
        this.description = parcel.readString();
        // Mirrors writeStringArray, so an images array written out as null comes back null rather
        // than empty.
        this.images = parcel.createStringArray();
        this.icon = parcel.readString();
        this.buttonLabel = parcel.readString();
        this.clickUrl = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.title);
        parcel.writeDouble(this.rating);
        parcel.writeString(this.description);
        parcel.writeStringArray(this.images);
        parcel.writeString(this.icon);
        parcel.writeString(this.buttonLabel);
        parcel.writeString(this.clickUrl);
    }
}
