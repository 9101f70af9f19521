/*
 * Sends name-value parameters to an HTTP endpoint and parses the reply body as a JSON object.
 * jsonRequest encodes the parameters once with encode, then opens a new connection for each
 * attempt. It writes them as a form body for POST or appends them as a query for GET, and reads
 * the whole body. The first attempt that yields a JSON object returns it, while network and parse
 * errors are logged and the next attempt starts at once.
 */
package com.alleto.eightyeightsms.mms.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the WebSMS API, which answers with a JSON object.
 */
public class HttpApiUtils {
    private static final String TAG = "8sms/HttpApiUtils";

    /**
     * Milliseconds, used for both the connect timeout and the read timeout of every attempt.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * Sends params as a form (POST) or a query (GET), up to attempts times until one gets an
     * answer.
     *
     * @return the JSON body, or null when no attempt got a JSON object back
     */
    public static JSONObject jsonRequest(String url, List<NameValuePair> params, int attempts,
            boolean post) {
        String form;
        try {
            form = encode(params);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "jsonRequest", e);
            return null;
        }
        // With attempts of zero or less, nothing is sent and null is returned.
        for (int attempt = 0; attempt < attempts; attempt++) {
            HttpURLConnection conn = null;
            try {
                // For GET the encoded form becomes the query; for example, a=1 and b="x y" give
                // url?a=1&b=x+y, and with no params the url ends in a bare "?".
                conn = (HttpURLConnection) new URL(post ? url : url + "?" + form).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                if (post) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    // Closing the stream ends the body before getInputStream waits for the reply.
                    OutputStream out = conn.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                }
                // An HTTP error status makes getInputStream throw an IOException, so such a reply
                // counts as a failed attempt.
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // A body that is valid JSON but not an object, such as an array, throws
                // JSONException and also counts as a failed attempt.
                return new JSONObject(body.toString("UTF-8"));
            } catch (IOException e) {
                Log.e(TAG, "jsonRequest: " + url, e);
            } catch (JSONException e) {
                Log.e(TAG, "jsonRequest: no JSON from " + url, e);
            } finally {
                if (conn != null) {
                    // Runs on success too, after the returned object has already been built from
                    // the body.
                    conn.disconnect();
                }
            }
        }
        return null;
    }

    private static String encode(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // Pairs are joined with '&', and names and values are URL-encoded as UTF-8, so a space
            // becomes '+'.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}
