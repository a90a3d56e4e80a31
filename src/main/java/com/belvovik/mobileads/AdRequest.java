/*
 * Builds the query string for ad impression and conversion requests and hands it to a listener.
 * Callers store fixed values such as zone, platform and conversion parameters in mURLParams
 * through chainable setters, set a listener, then call prepareImpressionURL or
 * prepareConversionURL. Each of these starts an AsyncTask that copies mURLParams, fills its
 * parameter pack through getURLParameter on a worker thread and adds platform defaults. Its
 * onPostExecute then encodes the map as "?key=value&..." and passes it to the listener. A value
 * the caller already put in mURLParams wins over a computed one, because getURLParameter returns
 * it first.
 */
package com.belvovik.mobileads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class AdRequest {
    private final Context mContext;
    private final TelephonyManager mTelephony;
    private static final String ADV_PREFIX = "ifa:";
    private static final String SHA_PREFIX = "sha:";
    /**
     * Receives the finished query string; it is set through setUrlListener and read in
     * generateURLAndNotifyListener. If it is still null when a task finishes, the URL is dropped
     * and only an error is logged.
     */
    private RequestUrlListener mUrlReadyListener;
    private final BelvovikBannerViewSizeProvider mBelvovikBannerViewSizeProvider;

    interface RequestUrlListener {
        void onUrlGeneratedListener(String s);
    }

    // URL PARAMETER KEYS
    // Always specified parameters
    public static final String ZONE_ID = "r";
    public static final String PLATFORM = "mpl";
    public static final String PLATFORM_VERSION = "mplv";
    public static final String PLATFORM_NATIVE = "native";
    public static final String PLATFORM_UNITY = "unity";
    public static final String PLATFORM_CORDOVA = "cordova";
    public static final String PLATFORM_COCOS2DX = "cocos2dx";
    public static final String PLATFORM_XAMARIN = "xamarin";
    public static final String PLATFORM_ADOBE_AIR = "air";
    public static final String DO_NOT_TRACK = "dnt";

    // General parameters
    public static final String UD_ID = "udid";
    public static final String SDK = "sdk";
    public static final String DEVICE_IDENTIFIER = "did";
    public static final String DEVICE_NAME = "dn";
    public static final String DEVICE_ORIENTATION = "o";
    public static final String SCALE_FACTOR = "sc";
    public static final String BN = "bn";
    public static final String CONNECTIVITY = "ct";
    /**
     * Keys computed for every impression request, each resolved through getURLParameter.
     */
    final String[] mGeneralPackOfParams = {UD_ID, SDK, DEVICE_IDENTIFIER, DEVICE_NAME,
            DEVICE_ORIENTATION, SCALE_FACTOR, BN, CONNECTIVITY};

    // Sensitive parameters
    public static final String TIME_ZONE = "tz";
    public static final String MOBILE_NETWORK_CODE = "mnc";
    public static final String MOBILE_COUNTRY_CODE = "mcc";
    public static final String CARRIER_NAME = "cn";
    public static final String ISO = "iso";
    /**
     * Keys added to impression requests only when the do-not-track value is 0.
     */
    final String[] mSensitivePackOfParams = {TIME_ZONE, MOBILE_NETWORK_CODE, MOBILE_COUNTRY_CODE,
            CARRIER_NAME, ISO};

    // Conversion tracking specific parameters
    public static final String CONVERSION_ID = "id";
    /**
     * Conversion requests compute only these keys, on top of whatever is already in mURLParams.
     */
    final String[] mConversionTrackingParams = {UD_ID, SDK};

    /**
     * Holds the caller-set parameters. Both tasks copy this map instead of writing into it, so
     * computed values never carry over into later requests; it is read on the AsyncTask worker
     * thread.
     */
    final Map<String, String> mURLParams = new HashMap<>();

    AdRequest(Context context) {
        mContext = context;
        mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mBelvovikBannerViewSizeProvider = new BelvovikBannerViewSizeProvider();
    }

    AdRequest setUrlListener(RequestUrlListener listener) {
        mUrlReadyListener = listener;
        return this;
    }

    /**
     * True while no listener has been set, so a caller can avoid replacing one that is already in
     * place.
     */
    boolean shouldSetListener() {
        return mUrlReadyListener == null;
    }

    /**
     * Returns at once; the URL arrives later through the listener, on the thread where AsyncTask
     * delivers its results.
     */
    void prepareImpressionURL() {
        new GenerateImpressionUrl().execute();
    }

    void prepareConversionURL() {
        new GenerateConversionUrl().execute();
    }


    public AdRequest setZoneId(final String value) {
        mURLParams.put(ZONE_ID, value);
        return this;
    }

    public String getZoneId() {
        return mURLParams.get(ZONE_ID);
    }

    public AdRequest setPlatform(final String value) {
        mURLParams.put(PLATFORM, value);
        return this;
    }

    public String getPlatform() {
        return mURLParams.get(PLATFORM);
    }

    public AdRequest setPlatformVersion(final String value) {
        mURLParams.put(PLATFORM_VERSION, value);
        return this;
    }

    public String getPlatformVersion() {
        return mURLParams.get(PLATFORM_VERSION);
    }

    public AdRequest setConversionId(final String value) {
        mURLParams.put(CONVERSION_ID, value);
        return this;
    }

    public String getConversionId() {
        return mURLParams.get(CONVERSION_ID);
    }

    /**
     * Merges extra pairs into mURLParams and overwrites any existing key of the same name,
     * including keys like r or mpl. A null or empty map changes nothing and is only logged.
     */
    public AdRequest setConversionParameters(final HashMap<String, String> params) {
        if (params != null && !params.isEmpty()) {
            BelvovikLog.logD(null, "Adding parameters : " + params);
            mURLParams.putAll(params);
        } else {
            BelvovikLog.logD(null, "No additional parameters to add from : " + params);
        }
        return this;
    }

    String getDoNotTrack() {
        return mURLParams.get(DO_NOT_TRACK);
    }


    private class GenerateImpressionUrl extends AsyncTask<Object, Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(final Object... voids) {
            // Starting from a copy keeps every caller-set key, because getURLParameter returns
            // such a value unchanged before computing anything.
            final HashMap<String, String> paramsToRet = new HashMap<>();
            paramsToRet.putAll(mURLParams);

            for (String param : mGeneralPackOfParams) {
                paramsToRet.put(param, getURLParameter(param));
            }

            // The dnt value is always sent; any value other than 0 leaves out the time zone and
            // carrier fields.
            int doNotTrack = GpsHelper.getDnt(mContext);
            paramsToRet.put(DO_NOT_TRACK, Integer.toString(doNotTrack));
            if (doNotTrack == 0) {
                for (String param : mSensitivePackOfParams) {
                    paramsToRet.put(param, getURLParameter(param));
                }
            }

            checkPlatform(paramsToRet);
            return paramsToRet;
        }

        @Override
        protected void onPostExecute(final Map<String, String> mURLParams) {
            generateURLAndNotifyListener(mURLParams);
        }
    }

    private class GenerateConversionUrl extends AsyncTask<Object, Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(final Object... voids) {
            final HashMap<String, String> paramsToRet = new HashMap<>();
            paramsToRet.putAll(mURLParams);

            for (String param : mConversionTrackingParams) {
                paramsToRet.put(param, getURLParameter(param));
            }

            checkPlatform(paramsToRet);
            return paramsToRet;
        }

        @Override
        protected void onPostExecute(final Map<String, String> mURLParams) {
            generateURLAndNotifyListener(mURLParams);
        }
    }

    /**
     * Adds mpl=native and mplv=2.1.0 only when the caller gave no platform, so a caller-set
     * platform without a version goes out with no mplv. The map is changed in place and also
     * returned.
     */
    private HashMap<String, String> checkPlatform(final HashMap<String, String> mURLParams) {
        if (!mURLParams.containsKey(PLATFORM)) {
            mURLParams.put(PLATFORM, PLATFORM_NATIVE);
            mURLParams.put(PLATFORM_VERSION, "2.1.0");
        }
        return mURLParams;
    }

    /**
     * Pairs come out in HashMap iteration order, so their order is not fixed. The first pair gets
     * "?" and later ones "&". Keys are appended raw and only values are form-encoded, so {r=a b,
     * sdk=2.1.0} may give "?r=a+b&sdk=2.1.0". A null or empty map produces no callback at all.
     */
    private void generateURLAndNotifyListener(final Map<String, String> mURLParams) {
        if (mURLParams != null && mURLParams.size() > 0) {
            final StringBuilder url = new StringBuilder();
            int count = 0;

            for (final String key : mURLParams.keySet()) {
                if (count == 0) {
                    url.append("?");
                } else {
                    url.append("&");
                }

                url.append(key);
                url.append("=");

                final String value = URLEncoder.encode(mURLParams.get(key));

                url.append(value);
                count++;
            }

            if (mUrlReadyListener != null) {
                mUrlReadyListener.onUrlGeneratedListener(url.toString());
            } else {
                BelvovikLog.logE(null, "No listener to notify that the URL is ready.");
            }
        }
    }

    /**
     * Returns the caller-set value when mURLParams has the key, otherwise derives one from the
     * device; a key with no case here yields null.
     */
    String getURLParameter(final String key) {

        if (mURLParams.containsKey(key)) {
            return mURLParams.get(key);
        } else {
            switch (key) {
                case SDK:
                    return "2.1.0";
                case BN:
                    return mContext.getPackageName();
                case SCALE_FACTOR:
                    return String.valueOf(mBelvovikBannerViewSizeProvider.getDensity(mContext));
                // Uses the advertising ID with an ifa: prefix when there is one. Otherwise it
                // hashes ANDROID_ID with SHA-1 and adds a sha: prefix, giving just "sha:" when
                // ANDROID_ID is null.
                case UD_ID:
                    String advertisingId = GpsHelper.getAdvertisingId(mContext);
                    if (advertisingId != null) {
                        return ADV_PREFIX + advertisingId;
                    } else {
                        advertisingId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                        advertisingId = advertisingId == null ? "" : sha1(advertisingId);
                        return SHA_PREFIX + advertisingId;
                    }
                case DEVICE_IDENTIFIER:
                    return mBelvovikBannerViewSizeProvider.getDeviceIdentifier(mContext);
                case DEVICE_ORIENTATION:
                    return mBelvovikBannerViewSizeProvider.getDeviceOrientation(mContext);
                case DEVICE_NAME:
                    // Three comma-separated values: manufacturer, model and OS release.
                    return Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.RELEASE;
                case TIME_ZONE:
                    TimeZone tz = TimeZone.getDefault();
                    // Pattern Z formats the default zone's current UTC offset, such as +0530 or
                    // -0800, so daylight saving is taken from the moment of the request.
                    SimpleDateFormat mdyFormat = new SimpleDateFormat("Z", Locale.US);
                    mdyFormat.setTimeZone(tz);
                    return mdyFormat.format(new Date());
                case CONNECTIVITY:
                    try {
                        // Returns "2" only when the permission is granted and the active network
                        // is Wi-Fi. A denied permission, another network type, or a null network
                        // (caught as a NullPointerException at getType) all give "3".
                        int permissionCheck = mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            return "3";
                        }
                        final ConnectivityManager connectivityManager =
                                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                            return "3";
                        } else {
                            return "2";
                        }
                    } catch (final NullPointerException npe) {
                        return "3";
                    }
                case MOBILE_NETWORK_CODE:
                    // The operator string starts with the three-digit country code, so "310260"
                    // gives mnc "260" here and mcc "310" below; an empty string gives "na".
                    final String mcc_mnc = getNetworkOperator();
                    if (mcc_mnc.equals("")) {
                        return "na";
                    }
                    return mcc_mnc.substring(3);
                case MOBILE_COUNTRY_CODE:
                    final String mcc_mnc1 = getNetworkOperator();
                    if (mcc_mnc1.equals("")) {
                        return "na";
                    }
                    return mcc_mnc1.substring(0, 3);
                case CARRIER_NAME:
                    return mTelephony.getNetworkOperatorName();
                case ISO:
                    return mTelephony.getNetworkCountryIso();
                case PLATFORM_VERSION:
                    return Build.VERSION.RELEASE;
                default:
                    return null;
            }
        }
    }

    /**
     * Returns the lower-case hex SHA-1 of the string's bytes in the platform default charset, two
     * digits per byte, so 40 characters. A null input or an unavailable algorithm returns an empty
     * string.
     */
    public static String sha1(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(str.getBytes());
            Formatter formatter = new Formatter();
            for (byte b : md.digest()) {
                formatter.format("%02x", b);
            }
            return formatter.toString();
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            return "";
        }
    }

    /**
     * On CDMA phones with a ready SIM, the SIM operator replaces the network operator. A
     * NullPointerException, such as when the TelephonyManager is null, yields an empty string.
     */
    private String getNetworkOperator() {
        try {
            String networkOperator = mTelephony.getNetworkOperator();
            if (mTelephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA &&
                    mTelephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
                networkOperator = mTelephony.getSimOperator();
            }
            return networkOperator;
        } catch (NullPointerException e) {
            return "";
        }
    }
}
