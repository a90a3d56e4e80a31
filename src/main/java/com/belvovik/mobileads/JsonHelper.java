package com.belvovik.mobileads;

import com.belvovik.mobileads.models.NativeAdPrivateData;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonHelper {
    public static String[] toStringArray(JSONArray array) throws JSONException {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }

    public static NativeAdPrivateData.Image[] toImageArray(JSONArray array) throws JSONException {
        NativeAdPrivateData.Image[] result = new NativeAdPrivateData.Image[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new NativeAdPrivateData.Image(array.getJSONObject(i));
        }
        return result;
    }
}
