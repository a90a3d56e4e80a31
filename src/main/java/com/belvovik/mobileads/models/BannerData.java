package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Type;

/**
 * Banner markup with the refresh rate in seconds that the server sent with it, carried across
 * process boundaries as a Parcel.
 */
public class BannerData implements AdInfo {
    public final String markup;
    public final int refreshRate;

    public BannerData(String markup, int refreshRate) {
        this.markup = markup;
        this.refreshRate = refreshRate;
    }

    /**
     * Reads markup, then refreshRate, in the exact order writeToParcel writes them. Changing one side
     * without the other misreads both fields.
     */
    public BannerData(Parcel parcel) {
        this.markup = parcel.readString();
        this.refreshRate = parcel.readInt();
    }

    @Override
    public final Type getType() {
        return BannerData.class;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.markup);
        parcel.writeInt(this.refreshRate);
    }

    public static final Parcelable.Creator<BannerData> CREATOR = new Parcelable.Creator<BannerData>() {
        public final BannerData createFromParcel(Parcel parcel) {
            return new BannerData(parcel);
        }

        public final BannerData[] newArray(int size) {
            return new BannerData[size];
        }
    };
}
