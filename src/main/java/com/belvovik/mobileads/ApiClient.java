/*
 * Holds the SDK's shared Android context and sends its HTTP requests. getInstance must run before
 * anything else, because ParamsBuilder builds device parameters from the context stored here. get
 * and sendConversion combine those parameters with the server URL and pass them to send. send
 * issues a POST when there is a JSON body and a GET otherwise, follows permanent redirects and
 * wraps the final connection in an HttpResponse. The context, the instance and the cached
 * TelephonyManager are static, so every caller shares them.
 */
package com.belvovik.mobileads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    static final String LOG_TAG = ApiClient.class.getSimpleName();
    /**
     * System property naming the ad server address; http://ads-server.example when unset.
     */
    public static final String SERVER_PROPERTY = "com.belvovik.mobileads.server";
    /**
     * Filled lazily by getTelephonyManager; getMobileOperator reads this field directly right
     * after that call.
     */
    private static TelephonyManager telephonyManager;
    private static Context context;
    private static ApiClient instance;

    public interface ApiCallback {
    }

    private ApiClient(Context context) {
        ApiClient.context = context;
    }

    /**
     * Creates the singleton only on first use, but replaces the stored context and registers
     * BatteryMonitor on every call.
     */
    public static ApiClient getInstance(Activity context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        // The application context, so that the static field does not keep the activity alive.
        ApiClient.context = context.getApplicationContext();
        BatteryMonitor.register(context);
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The installed-apps object always holds its key, even with an empty array, so its text is
     * never empty and this request is always sent as a POST.
     */
    public static HttpResponse get(String zoneID)
            throws IOException, JSONException {
        String host = serverUrl();
        Map<String, String> params = ParamsBuilder.getParams(zoneID);
        JSONObject body = ParamsBuilder.getInstalledAppsParam();
        return send(host, params, body, true);
    }

    /**
     * The campaign id fills the zone slot of getParams only to be removed again; the campaign and
     * type keys are then added, and extras go in last, so an extra with the same key as a device
     * parameter replaces it.
     */
    public static HttpResponse sendConversion(String campaignId, String type, Map<String, String> extras)
            throws IOException {
        Map<String, String> params = ParamsBuilder.getParams(campaignId);
        params.remove(ParamsBuilder.ParamKey.ZONE_ID.value);
        params.put(ParamsBuilder.ParamKey.CONVERSION_CAMPAIGN_ID.value, campaignId);
        params.put(ParamsBuilder.ParamKey.CONVERSION_TYPE.value, type);
        if (extras != null) {
            params.putAll(extras);
        }
        return send(serverUrl(), params, null, true);
    }

    static String serverUrl() {
        return System.getProperty(SERVER_PROPERTY, "http://ads-server.example");
    }

    /**
     * Fire-and-forget: the request runs on a new RequestThread with no trailing slash added, and
     * its response never reaches the caller.
     */
    public static void sendAsync(String url) {
        (new RequestThread(url)).start();
    }

    public static HttpResponse send(String host, Map<String, String> params, JSONObject body, boolean appendEndSlash)
            throws IOException {
        BufferedWriter writer = null;
        try {
            if (!host.endsWith("/") && appendEndSlash) {
                host += "/";
            }
            // encodedPath keeps the host string unescaped, while appendQueryParameter escapes each
            // key and value.
            Uri.Builder builder = (new Uri.Builder())
                    .encodedPath(host);

            if (params != null) {
                for (Map.Entry<String, String> paramPair : params.entrySet()) {
                    builder.appendQueryParameter(paramPair.getKey(), paramPair.getValue());
                }
            }

            URL url = new URL((builder.build()).toString());
            String postJson = body == null ? null : body.toString();

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("charset", "utf-8");
            connection.setDoInput(true);

            // A null or empty body makes this a GET; on the POST branch, getOutputStream starts
            // the request, so no explicit connect is needed there.
            if (postJson != null && !postJson.isEmpty()) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(postJson);
                writer.flush();
            } else {
                connection.setRequestMethod("GET");

                connection.connect();
            }

            // Only status 301 is followed, and any Set-Cookie value from the old reply is sent as
            // Cookie on the new connection; the loop runs until a reply is not 301.
            while (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                String newUrl = connection.getHeaderField("Location");
                String cookies = connection.getHeaderField("Set-Cookie");

                connection = (HttpURLConnection) new URL(newUrl).openConnection();
                connection.setRequestProperty("Cookie", cookies);
            }

            return new HttpResponse(connection);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @NonNull
    static String getConnectionType() {
        String connectionType = "";

        try {
            // Without the ACCESS_NETWORK_STATE permission the empty string is sent.
            if (!DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                return connectionType;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Any non-Wi-Fi network reports "3" and Wi-Fi reports "2"; with no active network
            // getActiveNetworkInfo returns null, and the resulting NullPointerException yields the
            // empty string.
            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                connectionType = "3";
            } else {
                connectionType = "2";
            }
        } catch (NullPointerException e) {
            return connectionType;
        }

        return connectionType;
    }

    static String getMobileOperator() {
        String operatorStr = null;

        try {
            operatorStr = getTelephonyManager().getNetworkOperator();
            // On a CDMA phone with a ready SIM, the SIM operator replaces the network operator; a
            // NullPointerException, such as one from an unset context, gives null.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                operatorStr = telephonyManager.getSimOperator();
            }
        } catch (NullPointerException e) {
            return null;
        }

        return operatorStr;
    }

    static TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        return telephonyManager;
    }

    /**
     * Builds one "key : v1,v2" line per header, each ending in a newline; a null map gives null.
     */
    static String headersToString(Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }

        String result = "";

        for (String key : headers.keySet()) {
            result += key + " : " + TextUtils.join(",", headers.get(key)) + "\n";
        }

        return result;
    }
}
