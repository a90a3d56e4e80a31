/*
 * Holds the markup for an interstitial ad and moves it through a Parcel as a single string; the
 * Parcel constructor reads back exactly what writeToParcel writes, and CREATOR routes unparcelling
 * to that constructor.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Type;

public class InterstitialData implements AdInfo {
    public final String markup;

    public InterstitialData(String markup) {
        this.markup = markup;
    }

    public InterstitialData(Parcel parcel) {
        this.markup = parcel.readString();
    }

    @Override
    public final Type getType() {
        // Reports the concrete class, so callers holding an AdInfo can tell this ad kind apart
        // from the others.
        return InterstitialData.class;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.markup);
    }

    public static final Parcelable.Creator<InterstitialData> CREATOR = new Parcelable.Creator<InterstitialData>() {
        public final InterstitialData createFromParcel(Parcel parcel) {
            return new InterstitialData(parcel);
        }

        public final InterstitialData[] newArray(int size) {
            return new InterstitialData[size];
        }
    };
}
