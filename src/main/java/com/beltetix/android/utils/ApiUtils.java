/*
 * Builds JSON-RPC request URLs: parameter elements, already serialized as JSON, are joined into an
 * array string, Base64-encoded from UTF-8 and added with a method name and id to the RPC host. The
 * date and string helpers produce those elements.
 */
package com.beltetix.android.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class ApiUtils {

    static String httpResponse = "";

    static int timeout = 30000;

    /**
     * Joins the elements without the token; for example, the elements 1 and "a" give [1,"a"]
     * before encoding, and no elements give [].
     */
    public static String prepareURLParamsNoAuth(String... params) {

        String sd = "[";
        Boolean first = true;

        for (String p: params) {

            if (first) {
                sd += p;
                first = false;
            } else {
                sd += "," + p;
            }
        }
        sd += "]";
        try {
            sd = ApiUtils.encodeTo64(sd);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            sd = "";
        }
        return sd;
    }

    public static String prepareURLParams(String... params) {

        // The user token, quoted as a JSON string, is always the first element of the array.
        String sd = "[" + ApiUtils.serializeStringForParam(LUser.Token);

        for (String p: params) {
            sd += "," + p;
        }
        sd += "]";
        try {
            sd = ApiUtils.encodeTo64(sd);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            sd = "";
        }
        return sd;
    }

    public static String serializeDateForParam(String date) {

        Date d = null;
        try {
            SimpleDateFormat formatter =  new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            d = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Wraps the epoch milliseconds as a quoted \/Date(ms)\/ literal; for example, a time 1500
        // ms after the epoch gives "\/Date(1500)\/" including the quotes.
        return "\"\\/Date(" + Long.toString(d.getTime()) + ")\\/\"";
    }
    public static String serializeUTCDateForParam(String date) {

        Date d = null;
        try {
            SimpleDateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            d = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "\"\\/Date(" + Long.toString(d.getTime()) + ")\\/\"";
    }

    public static String serializeLocalDateForParam(String date) {

        Date d = null;
        try {
            // Parses the same pattern in GMT as serializeUTCDateForParam, so both give the same
            // output for the same text.
            SimpleDateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            d = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "\"\\/Date(" + Long.toString(d.getTime()) + ")\\/\"";
    }

    public static String serializeLocalDateForParam(Calendar date) {

        return "\"\\/Date(" + Long.toString(date.getTime().getTime()) + ")\\/\"";
    }

    public static String serializeStringForParam(String s) {

        // Adds the surrounding quotes and escapes characters such as quotes and backslashes.
        return JSONObject.quote(s);
    }

    public static String prepareRequestURL(Integer id, String method, String params) {

        if (params == null || params.length() == 0) {
            // Null or empty params become the token-only array.
            params = ApiUtils.prepareURLParams();
        }
        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so newlines,
        // tabs and spaces are removed before the text goes into the URL.
        params = params.replaceAll("[\\n\\t ]", "");

        return Const.getRpcHost() + "JsonRPC.aspx?id=" + id.toString() + "&method=" + method + "&params=" + params;
    }

    public static String prepareRequestURLWithParams(String method, String... params) {

        String paramsEncoded = ApiUtils.prepareURLParams(params).replaceAll("[\\n\\t ]", "");
        // Uses the fixed request id 100001, while prepareRequestURL takes the id from its caller.
        return Const.getRpcHost() + "JsonRPC.aspx?id=100001&method=" + method + "&params=" + paramsEncoded;
    }



    private static String encodeTo64(String s) throws NoSuchAlgorithmException {

        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
