/*
 * Stand-in for com.facebook.android.Util of the old Facebook Android SDK (not served anywhere):
 * URL encoding, the HTTPS requests the SDK makes and the parsing of Facebook's JSON answers.
 * parseJsonArray is the app's addition for the REST FQL answers, which are JSON arrays.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (!(value instanceof String)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(encode(key)).append("=").append(encode((String) value));
        }
        return sb.toString();
    }

    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null && s.length() > 0) {
            for (String parameter : s.split("&")) {
                int eq = parameter.indexOf('=');
                if (eq > 0) {
                    params.putString(decode(parameter.substring(0, eq)), decode(parameter.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    /**
     * Parameters of both the query and the fragment of a URL, as the sign-in redirect carries
     * them ("fbconnect://success#access_token=...").
     */
    public static Bundle parseUrl(String url) {
        int start = url.indexOf('?');
        int hash = url.indexOf('#');
        Bundle b = new Bundle();
        if (start >= 0) {
            b.putAll(decodeUrl(url.substring(start + 1, hash > start ? hash : url.length())));
        }
        if (hash >= 0) {
            b.putAll(decodeUrl(url.substring(hash + 1)));
        }
        return b;
    }

    /**
     * GET sends the parameters as the query string, any other method as a form body. An error
     * status is not thrown: its body holds Facebook's JSON error object and is returned.
     */
    public static String openUrl(String url, String method, Bundle params)
            throws MalformedURLException, IOException {
        if (method.equals("GET")) {
            String query = encodeUrl(params);
            if (query.length() > 0) {
                url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", System.getProperties().getProperty("http.agent") + " FacebookAndroidSDK");
        if (!method.equals("GET")) {
            byte[] body = encodeUrl(params).getBytes("UTF-8");
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
        }
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return in == null ? "" : read(in);
    }

    static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"), 1000);
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    /**
     * Facebook's error objects become a FacebookError: the Graph API's {"error": {...}} and the
     * REST API's {"error_code": ..., "error_msg": ...}.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        if (response.equals("false")) {
            throw new FacebookError("request failed");
        }
        if (response.equals("true")) {
            response = "{value : true}";
        }
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            throw new FacebookError(error.getString("message"));
        }
        if (json.has("error_code") && json.has("error_msg")) {
            throw new FacebookError(json.getString("error_msg"));
        }
        if (json.has("error_code")) {
            throw new FacebookError("request failed");
        }
        if (json.has("error_msg")) {
            throw new FacebookError(json.getString("error_msg"));
        }
        if (json.has("error_reason")) {
            throw new FacebookError(json.getString("error_reason"));
        }
        return json;
    }

    /**
     * For answers that are JSON arrays: an error object gives its FacebookError, anything else
     * that is not an array a JSONException.
     */
    public static JSONArray parseJsonArray(String response) throws JSONException, FacebookError {
        String trimmed = response.trim();
        if (trimmed.startsWith("{")) {
            parseJson(trimmed);
            throw new JSONException("not a JSON array: " + trimmed);
        }
        return new JSONArray(trimmed);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
