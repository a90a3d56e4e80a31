package com.belvovik.mobileads.network;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.belvovik.mobileads.ApiClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class BelvovikConversion {
    /**
     * Held weakly so this object does not keep the activity alive after it is destroyed.
     */
    private WeakReference<Activity> activityRef;

    public BelvovikConversion(@NonNull final Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    public final void reportConversion(final int campaignId, final String conversionType, final HashMap<String, String> params) {
        if (campaignId <= 0) {
            throw new IllegalArgumentException("Invalid campaign ID.");
        }
        if (conversionType == null || conversionType.isEmpty()) {
            throw new IllegalArgumentException("Invalid conversion type : empty.");
        }

        // If the activity has already been collected, get() returns null and the task constructor
        // throws NullPointerException on the caller's thread.
        final ConversionTask conversionTask = new ConversionTask(this.activityRef.get());
        // The map may be null; it is handed to sendConversion unchanged.
        conversionTask.params = params;
        // The campaign ID travels as a string, so values[0] is the campaign ID and values[1] the
        // conversion type in doInBackground.
        conversionTask.execute(String.valueOf(campaignId), conversionType);
    }

    static final class ConversionTask extends AsyncTask<String, Void, Void>{

        private Activity activity;

        HashMap<String, String> params;

        public ConversionTask(final Activity activity) {
            if(activity == null){
                throw new NullPointerException("Context can't be null");
            }
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(String... values) {
            return trackConversion(values);
        }

        // values[0] is the campaign ID, values[1] the conversion type
        private Void trackConversion(String... values) {
            if(this.activity == null){
                return null;
            }

            try {
                // Initialized on every report, before sending.
                ApiClient.getInstance(this.activity);
                if (ApiClient.sendConversion(values[0], values[1], this.params).isSuccessful()) {
                    Log.d("[Mobile_SDK]", "Conversion tracked");
                } else {
                    Log.e("[Mobile_SDK]", "Conversion tracking failed: bad response");
                }
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Install tracker: Conversion tracking failed, error: ");
                sb.append(e.toString());
                Log.e("[Mobile_SDK]", sb.toString());
            }
            return null;
        }
    }
}
