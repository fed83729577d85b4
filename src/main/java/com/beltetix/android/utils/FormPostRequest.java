package com.beltetix.android.utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Sends a prepared request URL as a POST: the text after the '?' becomes the form body and the
 * part before it the endpoint. The URL must therefore contain a '?', and anything after a second
 * one is dropped.
 */
public class FormPostRequest extends JsonObjectRequest {
    private final String body;

    public FormPostRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url.split("\\?")[0], null, listener, errorListener);
        body = url.split("\\?")[1];
    }

    @Override
    public byte[] getBody() {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        return body.getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }
}
