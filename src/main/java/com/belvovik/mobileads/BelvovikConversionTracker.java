package com.belvovik.mobileads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Report a conversion
 */
public class BelvovikConversionTracker {

    /**
     * The generated URL text is appended to this base exactly as received.
     */
    static String CONVERSION_TRACK_URL = "http://conversions.example/ad/register.php";

    Context mContext = null;
    AdRequest mLastRequest;

    /**
     * Set the context from which the conversion is reported
     * @param context the context used to build the request
     */
    public BelvovikConversionTracker(Context context) {
        mContext = context;
    }

    /**
     * Report a conversion with its ID and additional parameters
     * @param conversion_id The ID of this conversion
     * @param params Additional key-value pair parameters to this conversion
     */
    public void reportConversion(String conversion_id, HashMap<String, String> params) {
        // Each call builds its own request, so every call sends its own ID and params.
        mLastRequest = new AdRequest(mContext)
                .setConversionId(conversion_id)
                .setConversionParameters(params);
        reportConversion(mLastRequest);
    }

    void reportConversion(AdRequest adRequest) {
        // A null request is logged and dropped. A null or empty conversion ID throws
        // IllegalArgumentException to the caller.
        if(adRequest == null) {
            BelvovikLog.logE(null, "Trying to make a conversion with null AdRequest.");
            return;
        }
        if(adRequest.getConversionId() == null) {
            throw new IllegalArgumentException("Invalid Conversion ID : null.");
        } else if(adRequest.getConversionId().isEmpty()) {
            throw new IllegalArgumentException("Invalid Conversion ID : empty.");
        }

        if(adRequest.shouldSetListener()){
            adRequest.setUrlListener(mUrlListener);
        }

        // The generated URL is passed to 'mUrlListener'
        adRequest.prepareConversionURL();
    }

    // -------------------------------------------
    // ---------------- Listeners ----------------
    // -------------------------------------------
    AdRequest.RequestUrlListener mUrlListener = new AdRequest.RequestUrlListener() {
        @Override
        public void onUrlGeneratedListener(String url) {
            BelvovikLog.logD(null, "URL generated, will make request");

            // Each generated URL starts a new AsyncTask, so the network call runs off the main
            // thread.
            new ReportConversion().execute(CONVERSION_TRACK_URL + url);
        }
    };

    // -------------------------------------------
    // --------------- Async Task ----------------
    // -------------------------------------------
    class ReportConversion extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... uri) {
            HttpURLConnection urlConnection = null;
            try {
                disableConnectionReuseIfNecessary();

                BelvovikLog.logD(null, "Result: " + uri[0]);

                URL url = new URL(uri[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                // Reading the response message is what sends the request; openConnection() alone
                // does not connect.
                BelvovikLog.logD(null, "Install tracker: " + urlConnection.getResponseMessage());

                // Only 200 counts as tracked. Other codes and IOExceptions are logged, and nothing
                // is retried.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BelvovikLog.logD(null, "Conversion tracked");
                } else {
                    BelvovikLog.logE(null, "Conversion tracking failed: bad response");
                }

            } catch (IOException e) {
                BelvovikLog.logE(null, "Install tracker: Conversion tracking failed, error: " + e.toString());
            } finally {
                // The connection is released on success and on failure.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return null;
        }
    }

    private static void disableConnectionReuseIfNecessary() {
        // Turn off HTTP keep-alive on API levels before Froyo
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            // This system property is process-wide, so it affects every HttpURLConnection in the
            // app.
            System.setProperty("http.keepAlive", "false");
        }
    }
}
