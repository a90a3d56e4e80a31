/*
 * Fetches an ad over HTTP and reports the result to a BelvovikRequestStatusListener. The
 * constructor checks connectivity and either fails at once with error 1 or starts a RequestAd task
 * on the base URL joined with the generated query. The task follows 301 redirects, reads the body
 * and fills a five-slot result array indexed by the FIELD_ constants. Its onPostExecute then calls
 * the ready callback when both URL and HTML are set, or else the failure callback with the stored
 * error code.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class BelvovikAdRequest {
    private static final String TAG = "BelvovikInfo";
    /**
     * The value of this response header is passed to the listener unparsed, as the refresh rate
     * string.
     */
    private static final String REFRESH_RATE_HEADER = "HTTP-X-ADS-REFRESH-RATE";

    /**
     * Codes passed to onRequestFailedListener: 1 before any request is made, 2 for an empty 200
     * body or a 204, 3 for any other status, and 4 for an IOException.
     */
    private static final int ERROR_NETWORK_NOT_REACHABLE = 1;
    private static final int ERROR_CODE_NO_AD = 2;
    private static final int ERROR_CODE_REQUEST_FAILED = 3;
    private static final int ERROR_CODE_CONNECTION_EXCEPTION = 4;

    // Indexes into the result array of the request task
    private static final int FIELD_URL = 0;
    private static final int FIELD_HTML = 1;
    private static final int FIELD_ERROR_CODE = 2;
    private static final int FIELD_REFRESH_RATE = 3;
    private static final int FIELD_VIDEO_FULL_SCREEN = 4;

    private final BelvovikRequestStatusListener mStatusListener;

    BelvovikAdRequest(final Context context, final String baseUrl, final String generatedUrl,
                    final BelvovikRequestStatusListener requestStatusListener) {
        mStatusListener = requestStatusListener;
        // When offline, the listener is called synchronously inside the constructor, before the
        // caller holds a reference to this object.
        if (!networkAvailable(context)) {
            mStatusListener.onRequestFailedListener(ERROR_NETWORK_NOT_REACHABLE);
            BelvovikLog.logD(TAG, "No network access! Not loading atm!");
        } else {
            BelvovikLog.logD(null, "Generated URL : " + baseUrl + generatedUrl);
            new RequestAd().execute(baseUrl + generatedUrl);
        }
    }

    /**
     * A null active network counts as unavailable.
     */
    private static boolean networkAvailable(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private class RequestAd extends AsyncTask<String, Void, Object[]> {

        @Override
        protected Object[] doInBackground(final String... strings) {
            BelvovikLog.logD(null, "RequestAd task started successfully: do in background called");

            HttpURLConnection urlConnection = null;
            Object[] components = new Object[5];
            components[FIELD_URL] = null;
            components[FIELD_HTML] = null;
            components[FIELD_ERROR_CODE] = null;
            components[FIELD_REFRESH_RATE] = null;
            // The video flag starts as false, so the Boolean cast in onPostExecute never receives
            // null.
            components[FIELD_VIDEO_FULL_SCREEN] = false;
            try {
                disableConnectionReuseIfNecessary();
                BelvovikLog.logD(null, "RequestAd task - connection disabled");
                URL url = new URL(strings[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                BelvovikLog.logD(null, "RequestAd task - connection opened");
                // follow permanent redirects, carrying the cookies over
                while (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                    // Only 301 is followed, and the loop repeats for chained redirects. It carries
                    // over just the latest Set-Cookie header, which may be null.
                    String newUrl = urlConnection.getHeaderField("Location");
                    String cookies = urlConnection.getHeaderField("Set-Cookie");
                    urlConnection.disconnect();
                    url = new URL(newUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Cookie", cookies);
                }

                // The response code is read from the final connection, after all redirects.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String html = readStream(in);

                    // readStream returns an empty string both for an empty body and for a read
                    // error, so both end as ERROR_CODE_NO_AD.
                    if (!html.isEmpty()) {
                        // getURL gives the final address after redirects, and that address is what
                        // the listener receives.
                        components[FIELD_URL] = urlConnection.getURL().toString();
                        components[FIELD_HTML] = html;
                        components[FIELD_ERROR_CODE] = null;
                        components[FIELD_REFRESH_RATE] = urlConnection.getHeaderField(REFRESH_RATE_HEADER);

                        BelvovikLog.logD(null, "RequestAd task - url:  " + components[FIELD_URL].toString());
                        BelvovikLog.logD(null, "RequestAd task - html: " + html);
                        BelvovikLog.logD(null, "RequestAd task - refresh rate: " + components[FIELD_REFRESH_RATE]);
                        BelvovikLog.logD(null, "Map of Fields ::: " + urlConnection.getHeaderFields());
                    } else {
                        BelvovikLog.logE(null, "HTML is empty. Set to NO_AD error.");
                        components[FIELD_ERROR_CODE] = ERROR_CODE_NO_AD;
                    }

                    // This check runs even when the body was empty, but the flag reaches the
                    // listener only on success.
                    final String contentType = urlConnection.getContentType();
                    BelvovikLog.logD(null, "Content type of ad : " + contentType);
                    if (contentType != null && contentType.contains("application/xml")) {
                        BelvovikLog.logD(null, "It is a video case, will open with player.");
                        components[FIELD_VIDEO_FULL_SCREEN] = true;
                    }
                } else {
                    BelvovikLog.logD(null, "RequestAd task - response code: " + urlConnection.getResponseCode());
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                        BelvovikLog.logE(null, "Response is HTTP_NO_CONTENT. Set to NO_AD error.");
                        components[FIELD_ERROR_CODE] = ERROR_CODE_NO_AD;
                    } else {
                        BelvovikLog.logE(null, "Request failed. Set to REQUEST_FAILED error.");
                        components[FIELD_ERROR_CODE] = ERROR_CODE_REQUEST_FAILED;
                    }
                }
            } catch (final IOException e) {
                BelvovikLog.logE(null, "Request failed. Set to REQUEST_FAILED error. Exception: " + e.getLocalizedMessage());
                // Any IOException maps to error 4, including a malformed URL, a failure to open
                // the connection or a failure to read the response code.
                components[FIELD_ERROR_CODE] = ERROR_CODE_CONNECTION_EXCEPTION;
            } finally {
                // Disconnect runs on every path, including after an exception.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return components;
        }

        @Override
        protected void onPostExecute(final Object[] components) {
            // Success needs both URL and HTML. Otherwise the stored error code is reported, and
            // when none was set no callback fires.
            if (components[FIELD_URL] != null && components[FIELD_HTML] != null) {
                mStatusListener.onRequestReadyListener((String) components[FIELD_URL], (String) components[FIELD_HTML],
                        (String) components[FIELD_REFRESH_RATE], (Boolean) components[FIELD_VIDEO_FULL_SCREEN]);
            } else if (components[FIELD_ERROR_CODE] != null) {
                mStatusListener.onRequestFailedListener((Integer) components[FIELD_ERROR_CODE]);
            }
        }
    }

    /**
     * Adds a newline after every line read, so a one-line body "ok" becomes "ok\n". Any exception
     * is printed and gives an empty string.
     */
    private static String readStream(final InputStream in) {
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            final StringBuilder html = new StringBuilder();
            String data;
            while ((data = reader.readLine()) != null) {
                html.append(data);
                html.append("\n");
            }
            return html.toString();
        } catch (final Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Parses the string SDK field and, below FROYO, turns off HTTP keep-alive for the whole
     * process through a system property.
     */
    private static void disableConnectionReuseIfNecessary() {
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
