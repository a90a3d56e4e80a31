package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Type;

/**
 * Banner markup with its slot number, carried across process boundaries as a Parcel.
 */
public class BannerData implements AdInfo {
    public final String markup;
    public final int slot;

    public BannerData(String str, int i) {
        this.markup = str;
        this.slot = i;
    }

    /**
     * Reads markup, then slot, in the exact order writeToParcel writes them. Changing one side
     * without the other misreads both fields.
     */
    public BannerData(Parcel parcel) {
        this.markup = parcel.readString();
        this.slot = parcel.readInt();
    }

    @Override
    public final Type getType() {
        return BannerData.class;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.markup);
        parcel.writeInt(this.slot);
    }

    public static final Parcelable.Creator<BannerData> CREATOR = new Parcelable.Creator<BannerData>() {
        public final BannerData createFromParcel(Parcel parcel) {
            return new BannerData(parcel);
        }

        public final BannerData[] newArray(int i) {
            return new BannerData[i];
        }
    };
}
