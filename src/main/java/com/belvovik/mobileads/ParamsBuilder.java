/*
 * Collects the device, app and network facts sent as query parameters with every ad request, plus
 * the installed-app list sent as its JSON body. getParams asks getParamValue for each key in a
 * fixed list. getParamValue reads everything through the context held by ApiClient, so
 * ApiClient.getInstance must have run first or an IllegalStateException is thrown. ParamKey maps
 * each fact to its short parameter name. getInstalledAppsParam sends the real package list at most
 * once a week, tracking the last send both in memory and in shared preferences.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParamsBuilder {
    /**
     * -1 means the stored time has not been read yet; after the first read, the field holds the
     * time of the last package-list send.
     */
    private static long lastInstalledAppsCheck = -1L;

    static Map<String, String> getParams(String zoneID) {
        // ZONE_ID, TOUCH_INFO, INSTALLED_APPS and the conversion keys are left out: the zone is
        // put separately below, ApiClient.sendConversion adds the conversion keys, and the other
        // two are not added here.
        ParamsBuilder.ParamKey[] params = new ParamsBuilder.ParamKey[]{ParamsBuilder.ParamKey.UD_ID,
                ParamsBuilder.ParamKey.BELVOVIK_SDK, ParamsBuilder.ParamKey.DEVICE_TYPE, ParamsBuilder.ParamKey.DEVICE_NAME,
                ParamsBuilder.ParamKey.DEVICE_ORIENTATION, ParamsBuilder.ParamKey.SCALE_FACTOR,
                ParamsBuilder.ParamKey.BN, ParamsBuilder.ParamKey.CONNECTIVITY,
                ParamsBuilder.ParamKey.PLATFORM, ParamsBuilder.ParamKey.PLATFORM_VERSION,
                ParamsBuilder.ParamKey.DO_NOT_TRACK, ParamsBuilder.ParamKey.TIME_ZONE,
                ParamsBuilder.ParamKey.MOBILE_NETWORK_CODE, ParamsBuilder.ParamKey.MOBILE_COUNTRY_CODE,
                ParamsBuilder.ParamKey.CARRIER_NAME, ParamsBuilder.ParamKey.ISO,
                ParamsBuilder.ParamKey.SYS_LOCAL, ParamsBuilder.ParamKey.APP_VERSION,
                ParamsBuilder.ParamKey.BATTERY_INFO, ParamsBuilder.ParamKey.SCREEN_SIZE,
                ParamsBuilder.ParamKey.APP_NAME, ParamsBuilder.ParamKey.LOCATION_INFO};
        // A HashMap, so the order of the query parameters in the URL is not fixed.
        Map<String, String> paramsMap = new HashMap<>();

        for (ParamsBuilder.ParamKey key : params) {
            paramsMap.put(key.value, getParamValue(key));
        }

        paramsMap.put(ParamsBuilder.ParamKey.ZONE_ID.value, zoneID);
        return paramsMap;
    }

    static JSONObject getInstalledAppsParam() throws JSONException {
        ParamsBuilder.ParamKey[] keys = new ParamsBuilder.ParamKey[]{ParamsBuilder.ParamKey.INSTALLED_APPS};
        JSONObject root = new JSONObject();

        for (ParamsBuilder.ParamKey key : keys) {
            switch (key) {
                case INSTALLED_APPS:
                    String paramName = ParamsBuilder.ParamKey.INSTALLED_APPS.value;

                    // The preference default of 0 makes the first check after install look more
                    // than a week old, so the list is sent on the first request.
                    if (lastInstalledAppsCheck == -1L) {
                        lastInstalledAppsCheck = ApiClient.getContext().getSharedPreferences("com.belvovik.mobileads.SETTINGS", Context.MODE_PRIVATE).getLong(ParamsBuilder.ParamKey.INSTALLED_APPS.value, 0L);
                    }

                    JSONArray packageNames;
                    // Example: with the last send at T, a request at T plus eight days exceeds
                    // WEEK_IN_MILLIS, so the time is saved and the full list is sent; a request at
                    // T plus two days sends an empty array under the same key.
                    if (System.currentTimeMillis() - lastInstalledAppsCheck > DateUtils.WEEK_IN_MILLIS) {
                        long now = System.currentTimeMillis();
                        // The field is updated too, because the preference is only read while the
                        // field is still -1.
                        ApiClient.getContext().getSharedPreferences("com.belvovik.mobileads.SETTINGS", Context.MODE_PRIVATE).edit().putLong(ParamsBuilder.ParamKey.INSTALLED_APPS.value, now).apply();
                        lastInstalledAppsCheck = now;

                        packageNames = DeviceUtils.getInstalledPackageNames(ApiClient.getContext());
                    } else {
                        packageNames = new JSONArray();
                    }

                    root.put(paramName, packageNames);
                    break;
            }
        }

        return root;
    }

    private static String getParamValue(ParamsBuilder.ParamKey key) {
        // Reached from getParams for every key, so an uninitialized ApiClient fails the whole
        // request here.
        if (ApiClient.getContext() == null) {
            throw new IllegalStateException(ApiClient.class.getSimpleName() + " has not been initialized correctly");
        } else {
            switch (key) {
                case BELVOVIK_SDK:
                    return "2.3.0";
                case BN:
                    return ApiClient.getContext().getPackageName();
                case UD_ID:
                    String advertisingId;
                    // A non-null advertising id is sent as "ifa:" plus the id; otherwise
                    // ANDROID_ID is hashed with DeviceUtils.sha1Hex and sent after "sha:", and a
                    // missing ANDROID_ID leaves just "sha:".
                    if ((advertisingId = AdvertisingIdHelper.getAdvertisingId(ApiClient.getContext())) != null) {
                        return ParamsBuilder.DeviceIdPrefix.ADV.prefix + advertisingId;
                    }

                    String androidId = Settings.Secure.getString(ApiClient.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    String hashedId = androidId == null ? "" : DeviceUtils.sha1Hex(androidId);
                    return ParamsBuilder.DeviceIdPrefix.SHA.prefix + hashedId;
                case DEVICE_ORIENTATION:
                    return DeviceUtils.getOrientation(ApiClient.getContext());
                case DEVICE_TYPE:
                    return DeviceUtils.getScreenProfile(ApiClient.getContext());
                case SCALE_FACTOR:
                    return String.valueOf(DeviceUtils.getDensity(ApiClient.getContext()));
                case DEVICE_NAME:
                    return Build.MANUFACTURER + ',' + Build.MODEL;
                case TIME_ZONE:
                    TimeZone timeZone = TimeZone.getDefault();
                    // The pattern "Z" formats the current offset of the default zone, for example
                    // "+0200" or "-0500", so the value follows daylight-saving changes.
                    SimpleDateFormat localDateFormat = new SimpleDateFormat("Z", Locale.US);
                    localDateFormat.setTimeZone(timeZone);
                    return localDateFormat.format(new Date());
                case CONNECTIVITY:
                    return ApiClient.getConnectionType();
                case MOBILE_NETWORK_CODE:
                    String operatorString;
                    // The operator string starts with the three-digit country code and continues
                    // with the network code: "12345" gives MCC "123" and MNC "45"; an empty or
                    // null operator gives "" for both.
                    return TextUtils.isEmpty(operatorString = ApiClient.getMobileOperator()) ? "" : operatorString.substring(3);
                case MOBILE_COUNTRY_CODE:
                    return TextUtils.isEmpty(operatorString = ApiClient.getMobileOperator()) ? "" : operatorString.substring(0, 3);
                case CARRIER_NAME:
                    return ApiClient.getTelephonyManager().getNetworkOperatorName();
                case ISO:
                    return ApiClient.getTelephonyManager().getNetworkCountryIso();
                case PLATFORM:
                    return ParamsBuilder.Platform.ANDROID.platformName;
                case PLATFORM_VERSION:
                    return Build.VERSION.RELEASE;
                case DO_NOT_TRACK:
                    // Sends "1" when limit-ad-tracking is on and "0" otherwise.
                    return AdvertisingIdHelper.isLimitAdTrackingEnabled(ApiClient.getContext()) ? "1" : "0";
                case SYS_LOCAL:
                    return Locale.getDefault().toString();
                case APP_VERSION:
                    String appVersion = "";

                    try {
                        // If the package cannot be found, the version stays as the empty string.
                        appVersion = ApiClient.getContext().getPackageManager().getPackageInfo(ApiClient.getContext().getPackageName(), 0).versionName;

                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    return appVersion;

                case BATTERY_INFO:
                    return BatteryMonitor.getBatteryState();
                case SCREEN_SIZE:
                    Point screenSize = DeviceUtils.getScreenSize(ApiClient.getContext());
                    // Sent as x and y joined by a comma, for example "1080,1920".
                    return screenSize.x + "," + screenSize.y;
                case APP_NAME:
                    String appName = "";

                    try {
                        PackageManager packageManager = ApiClient.getContext().getPackageManager();
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ApiClient.getContext().getPackageName(), 0);
                        // Any failure leaves the app name empty instead of failing the whole
                        // request.
                        appName = packageManager.getApplicationLabel(applicationInfo).toString();
                    } catch (
                            Exception ignored) {
                    }

                    return appName;

                case LOCATION_INFO:
                    return DeviceUtils.getLocationString(ApiClient.getContext());
                // Reached only for keys without a case here (ZONE_ID, TOUCH_INFO, the conversion
                // keys and INSTALLED_APPS), none of which getParams asks for.
                default:
                    return null;
            }
        }
    }

    /**
     * Each constant's value is the query-parameter or JSON key the server receives; ApiClient also
     * uses these names to add and remove map entries.
     */
    public enum ParamKey {
        ZONE_ID("r"),
        CONVERSION_TYPE("type"),
        CONVERSION_CAMPAIGN_ID("campaign"),
        PLATFORM("sdk_mpl"),
        PLATFORM_VERSION("mplv"),
        DO_NOT_TRACK("dnt"),
        UD_ID("udid"),
        BELVOVIK_SDK("sdk"),
        DEVICE_TYPE("did"),
        DEVICE_NAME("dn"),
        DEVICE_ORIENTATION("o"),
        SCALE_FACTOR("sc"),
        BN("sdk_bn"),
        CONNECTIVITY("ct"),
        TIME_ZONE("sdk_tz"),
        MOBILE_NETWORK_CODE("mnc"),
        MOBILE_COUNTRY_CODE("mcc"),
        CARRIER_NAME("cn"),
        ISO("iso"),
        SYS_LOCAL("sdk_loc"),
        APP_VERSION("sdk_appv"),
        BATTERY_INFO("sdk_btl"),
        SCREEN_SIZE("sdk_ss"),
        APP_NAME("sdk_appn"),
        TOUCH_INFO("sdk_ti"),
        LOCATION_INFO("sdk_geo"),
        INSTALLED_APPS("sdk_apps");

        public String value;

        ParamKey(String value) {
            this.value = value;
        }
    }

    /**
     * The prefix tells the server which kind of identifier follows in the udid value.
     */
    enum DeviceIdPrefix {
        ADV("ifa:"),
        SHA("sha:");

        String prefix;

        DeviceIdPrefix(String prefix) {
            this.prefix = prefix;
        }
    }

    /**
     * platformName is the value sent as sdk_mpl; getParamValue reports ANDROID.
     */
    enum Platform {
        ANDROID("direct"),
        UNITY("unity"),
        CORDOVA("cordova"),
        COCOS2DX("cocos2dx"),
        XAMARIN("xamarin"),
        ADOBE_AIR("air"),
        MOPUB("mopub"),
        ADMOB("admob");

        String platformName;

        Platform(String platformName) {
            this.platformName = platformName;
        }
    }
}
