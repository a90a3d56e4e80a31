package com.belvovik.mobileads;

import android.app.Activity;
import android.os.AsyncTask;

import com.belvovik.mobileads.models.AdInfo;

/**
 * Requests one ad of a zone (execute(zoneId)) and hands the parsed ad, or the error that
 * stopped it, to the listener on the main thread. A cancelled task delivers nothing, as
 * AsyncTask then calls onCancelled instead of onPostExecute.
 */
public class AdLoadTask extends AsyncTask<String, Void, AdResponse<AdInfo>> {
    public AdLoadListener listener;
    private Exception exception;

    public AdLoadTask(Activity activity) {
        ApiClient.getInstance(activity);
    }

    @Override
    protected AdResponse<AdInfo> doInBackground(String... zoneIds) {
        try {
            return AdResponse.fromResponse(ApiClient.get(zoneIds[0]));
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(AdResponse<AdInfo> response) {
        if (listener == null) {
            return;
        }
        if (response != null && response.error == null) {
            listener.onAdLoaded(response.data);
        } else {
            listener.onAdFailed(BaseAdView.getBelvovikErrorFrom(response != null ? response.error.exception : exception));
        }
    }
}
