/*
 * Reads everything needed from an HttpURLConnection at construction time (URL, status, reason,
 * headers and the whole body), so later code works with plain fields and never touches the
 * connection again. AdResponse uses isSuccessful, getHeader and body to classify the reply.
 */
package com.belvovik.mobileads;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class HttpResponse {
    public final String url;
    public final String reasonPhrase;
    public final int statusCode;
    public final Map<String, List<String>> headers;
    public final String body;

    public HttpResponse(HttpURLConnection connection) throws IOException {
        this.url = connection.getURL().toString();
        this.reasonPhrase = connection.getResponseMessage();
        this.statusCode = connection.getResponseCode();
        this.headers = connection.getHeaderFields();
        // Statuses of 400 and above read the error stream, since getInputStream throws for error
        // statuses.
        this.body = readStream(this.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
    }

    public final boolean isSuccessful() {
        // Only 2xx counts as success; redirects, 404 and server errors all give false.
        return this.statusCode >= 200 && this.statusCode < 300;
    }

    public final String getHeader(String headerName) {
        if (this.headers == null) {
            return null;
        } else {
            List<String> values;
            // Several values for one header are joined with commas, and a missing header gives
            // null.
            return (values = this.headers.get(headerName)) == null ? null : TextUtils.join(",", values);
        }
    }

    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;

            // Every line gets a trailing newline, so a non-empty body always ends with one and all
            // line endings become "\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            return sb.toString();
        } catch (IOException e) {
            // A read that fails part way is a failed response, not an empty one.
            throw e;
        } catch (Exception e) {
            // Other exceptions, such as the NullPointerException when the connection has no error
            // stream, are printed and yield an empty body, which AdResponse treats as blank.
            e.printStackTrace();
            return "";
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public final String toString() {
        String dump = "ResponseRaw: \n" + ApiClient.headersToString(this.headers);
        dump += this.body;

        return dump;
    }
}
