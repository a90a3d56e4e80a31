package com.belvovik.mobileads.models;

import android.os.Parcelable;

import java.lang.reflect.Type;

/**
 * An ad as the server delivered it. getType() names the model class, e.g. BannerData.class.
 */
public interface AdInfo extends Parcelable {
    Type getType();
}
