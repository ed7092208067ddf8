/*
 * Sends GET or POST requests and returns the response body as one string. request picks the path:
 * method 2 goes to httpsPost when the URL contains "https" and to httpPost otherwise, and method 1
 * goes to httpGet. Each helper adds user, device and app-version identifiers when a context is
 * present, plus language and platform, and joins the parameters as key=value pairs separated by
 * "&". Replies are read line by line, and the static lastResponse holds the latest result across
 * all instances.
 */
package com.teldanix.tipcom.services;

import android.content.ContentValues;
import android.content.Context;

import com.teldanix.tipcom.UserRegistrar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {
    /**
     * Shared by every instance; request resets it to null and then returns it, so it reflects the
     * last call made by any instance.
     */
    static String lastResponse = null;
    protected Context context;

    public HttpClient(Context context) {
        this.context = context;
    }

    private String httpGet(String url, ContentValues params) throws IOException {
        String urlParams;

        // With null params the URL is used unchanged and no identifiers are added, unlike the POST
        // helpers, which create an empty set.
        if(params != null) {
            if(context != null) {
                params.put("user_id", UserRegistrar.getUserId(context));
                params.put("device_id", DeviceInfo.getDeviceId(context));
                params.put("app_version", DeviceInfo.getAppVersion(context));
            }

            params.put("lang", Locale.getDefault().getLanguage());
            params.put("platform", "Android");
            // Always true here, because lang and platform were just added.
            if(params.size() > 0) {
                urlParams = url + "?";
                for (Map.Entry<String, Object> paramEntry : params.valueSet()) {
                    // Keys and values are joined as they are, so for example lang "en" and
                    // platform "Android" give "lang=en&platform=Android&"; the order follows
                    // ContentValues iteration.
                    urlParams += paramEntry.getKey() + "=" + paramEntry.getValue().toString() + "&";
                }
                // Drops the trailing "&" the loop leaves behind.
                url = urlParams.substring(0, urlParams.length() - 1);
            }
        }

        URL targetUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();
        conn.setRequestMethod("GET");
        // Sends the request and waits for the status, which is not inspected; for error statuses
        // getInputStream below throws an IOException, which request catches and turns into null.
        conn.getResponseCode();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(conn.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        // readLine strips line breaks, so a body with several lines comes back joined without
        // separators.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        return response.toString();
    }

    private String httpPost(String url, ContentValues params) throws IOException {
        String urlParameters = "";
        URL targetUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();
        conn.setRequestMethod("POST");

        // A null map is replaced so the standard identifiers are still sent; a caller's map is
        // changed in place by the keys added below.
        if(params == null) {
            params = new ContentValues();
        }

        if(context != null) {
            params.put("user_id", UserRegistrar.getUserId(context));
            params.put("device_id", DeviceInfo.getDeviceId(context));
            params.put("app_version", DeviceInfo.getAppVersion(context));
        }

        params.put("lang", Locale.getDefault().getLanguage());
        params.put("platform", "Android");
        // POST requests also carry the device's time zone ID, which GET requests do not.
        params.put("timezone_id", TimeZone.getDefault().getID());

        if(params.size() > 0) {
            for (Map.Entry<String, Object> paramEntry : params.valueSet()) {
                urlParameters += paramEntry.getKey() + "=" + paramEntry.getValue().toString() + "&";
            }
            urlParameters = urlParameters.substring(0, urlParameters.length() - 1);
        }

        // doOutput must be set before getOutputStream, which makes the parameters the request body
        // rather than part of the URL.
        conn.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();

        conn.getResponseCode();

        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        return response.toString();
    }

    /**
     * Builds and reads the body the same way as httpPost, but over an HttpsURLConnection.
     */
    private String httpsPost(String url, ContentValues params) throws IOException {
        String urlParameters = "";
        URL targetUrl = new URL(url);
        // The cast needs an https URL; a ClassCastException for any other URL is caught in request
        // and yields null.
        HttpsURLConnection conn = (HttpsURLConnection) targetUrl.openConnection();
        conn.setRequestMethod("POST");

        if(params == null) {
            params = new ContentValues();
        }

        if(context != null) {
            params.put("user_id", UserRegistrar.getUserId(context));
            params.put("device_id", DeviceInfo.getDeviceId(context));
            params.put("app_version", DeviceInfo.getAppVersion(context));
        }

        params.put("lang", Locale.getDefault().getLanguage());
        params.put("platform", "Android");
        params.put("timezone_id", TimeZone.getDefault().getID());

        if(params.size() > 0) {
            for (Map.Entry<String, Object> paramEntry : params.valueSet()) {
                urlParameters += paramEntry.getKey() + "=" + paramEntry.getValue().toString() + "&";
            }
            urlParameters = urlParameters.substring(0, urlParameters.length() - 1);
        }

        conn.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();

        conn.getResponseCode();

        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        return response.toString();
    }

    /**
     * No extra parameters: a GET then adds nothing to the URL, while a POST still sends the
     * standard identifiers.
     */
    public String request(String url, int method) {
        return request(url, method, null);
    }

    // method 2 sends a POST request, method 1 a GET request
    public String request(String url, int method, ContentValues params) {
        // A method other than 1 or 2 sends nothing. Exceptions are printed, not thrown, and give
        // null rather than an earlier request's answer.
        lastResponse = null;
        if(method == 2) {
            try {
                if(url.contains("https")) {
                    lastResponse = httpsPost(url, params);
                } else {
                    lastResponse = httpPost(url, params);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else if(method == 1) {
            try {
                lastResponse = httpGet(url, params);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return lastResponse;
    }
}
