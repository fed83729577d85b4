/*
 * Sends one GET request per execute call to a named server API method through the app-wide Volley
 * queue, and reports the JSON result to a listener. The listener, method name and context are held
 * only weakly. If the name or context is gone, the request is skipped. If the listener is gone by
 * the time Volley answers, the result is dropped.
 */
package com.beltetix.android.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for calling api method to the server
 */

public class CallApi {
    /**
     * Weak so that a pending request does not keep the listener alive; a collected listener simply
     * receives nothing.
     */
    private final WeakReference<AsyncTaskListener<Boolean, JSONObject>> wr_callback;
    private final WeakReference<String> wr_ApiMethod;
    private final WeakReference<Context> wr_context;

    public CallApi(AsyncTaskListener<Boolean, JSONObject> callback, String ApiMethod, Context context) {
        wr_callback = new WeakReference<AsyncTaskListener<Boolean, JSONObject>>(callback);
        wr_ApiMethod = new WeakReference<String>(ApiMethod);
        wr_context = new WeakReference<Context>(context);
    }


    /**
     * Execute method
     *
     * @param urlParams Parameters to send to server with request
     */
    public void execute(final String... urlParams) {
        String ApiMethod = wr_ApiMethod.get();
        Context context = wr_context.get();

        // When either reference has been cleared, nothing is queued and the callback is never
        // called, so the caller gets no error signal in that case.
        if (ApiMethod != null && context != null) {
            String params = ApiUtils.prepareURLParams(urlParams);
            String url = ApiUtils.prepareRequestURL(LUser.getRandomApiCallId(), ApiMethod, params);

            JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            AsyncTaskListener<Boolean, JSONObject> cb = wr_callback.get();
                            if (cb != null) {
                                // The first argument is the error flag: a reply that parsed as
                                // JSON but carries an "error" key counts as a failure.
                                cb.onCallBack(response.has("error"), response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley failures are reshaped into a JSON object with message and
                            // cause, so the listener handles both paths through one signature,
                            // always with the flag set to true.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("message", error.getMessage());
                                json.put("cause", error.getCause());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AsyncTaskListener<Boolean, JSONObject> cb = wr_callback.get();
                            if (cb != null) {
                                cb.onCallBack(true, json);
                            }

                        }
                    });

// Add the request to the RequestQueue.
            Global.sInstance.addToRequestQueue(request);
        }
    }
}
