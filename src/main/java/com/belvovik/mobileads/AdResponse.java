/*
 * Turns an HttpResponse into a typed ad result in which exactly one of data and error is set; a
 * null response yields null instead. fromResponse checks the status and the body first. It then
 * picks the model by Content-Type: XML becomes VideoData, JSON becomes NativeAdPrivateData, and
 * anything else becomes BannerData when the refresh-rate header is present or InterstitialData
 * when it is not. Parse failures are caught and kept in ResponseError with the original exception,
 * so callers branch on error instead of catching.
 */
package com.belvovik.mobileads;

import android.text.TextUtils;

import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.BannerData;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.InterstitialData;
import com.belvovik.mobileads.models.NativeAdPrivateData;
import com.belvovik.mobileads.models.VideoData;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class AdResponse<T extends AdInfo> {
    public final HttpResponse response;
    public final T data;
    public final ResponseError error;


    private AdResponse(HttpResponse response, T data, ResponseError error) {
        this.response = response;
        this.data = data;
        this.error = error;
    }

    public static <K extends AdInfo> AdResponse<K> fromResponse(HttpResponse response) {
        if (response == null) {
            return null;
        }

        ResponseError error;
        // 404 is let through so it can be reported as NotFoundException below instead of as a
        // communication error; every other non-2xx status ends here, with the reason phrase
        // wrapped in an IOException.
        if (!response.isSuccessful() && response.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
            error = new ResponseError(new IOException(response.reasonPhrase), "Error communicating with the server");
            return new AdResponse<K>(response, null, error);
        } else {
            // This is checked before the 404 test, so a 404 with a blank body is reported as
            // NoContentException, not NotFoundException.
            if (response.statusCode == HttpURLConnection.HTTP_NO_CONTENT || TextUtils.isEmpty(response.body.trim())) {
                error = new ResponseError(new BelvovikError.NoContentException(), null);
                return new AdResponse<K>(response, null, error);
            }

            // The marker is compared against the trimmed, lower-cased body, so surrounding
            // whitespace and letter case do not matter.
            if (response.statusCode == HttpURLConnection.HTTP_NOT_FOUND || response.body.trim().toLowerCase().equals("// legacy")) {
                error = new ResponseError(new BelvovikError.NotFoundException(), null);
                return new AdResponse<K>(response, null, error);
            }

            AdInfo adInfo;
            String contentType;
            if ((contentType = response.getHeader("Content-Type")) != null && contentType.contains("application/xml")) {
                try {
                    VideoData videoData = VideoData.parse(response.body);
                    // The raw constructor accepts any AdInfo subtype, so data may hold a different
                    // model than the K the caller asked for, and callers check its runtime type.
                    return new AdResponse(response, videoData, null);
                } catch (Exception e) {
                    error = new ResponseError(e, "Error parsing VideoData tag");
                    return new AdResponse(response, null, error);
                }
            } else if (contentType != null && contentType.contains("application/json")) {
                try {
                    NativeAdPrivateData nativeAd = NativeAdPrivateData.fromJson(response.body);
                    return new AdResponse(response, nativeAd, null);
                } catch (Exception e) {
                    error = new ResponseError(e, "Error parsing Native Ad");
                    return new AdResponse(response, null, error);
                }
            } else {
                String refreshRate;
                if((refreshRate = response.getHeader("HTTP-X-ADS-REFRESH-RATE")) != null) {
                    int intRefreshRate = -1;

                    // Only an all-digit value is parsed: "30" gives 30, while "", "-5" or "30s"
                    // keep -1; a digit string beyond int range makes parseInt throw
                    // NumberFormatException out of this method.
                    if (!refreshRate.isEmpty() && refreshRate.matches("\\d+")) {
                        intRefreshRate = Integer.parseInt(refreshRate);
                    }

                    adInfo = new BannerData(response.body, intRefreshRate);
                } else {
                    adInfo = new InterstitialData(response.body);
                }

                return new AdResponse(response, adInfo, null);
            }
        }
    }

    public static final class ResponseError {
        public final Exception exception;
        public final String message;

        public ResponseError(Exception exception, String message) {
            this.exception = exception;
            this.message = message;
        }
    }
}
