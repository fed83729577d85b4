/*
 * Handles the two actions fired from a trip notification: YES sends an RSVP status update to the
 * technician API and toasts the outcome, while NO opens the trip details screen in decline mode.
 * Both branches dismiss the notification by its shared id.
 */
package com.beltetix.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BDPBroadcastListener extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals("com.beltetix.android.action.YES")) {
            try {
                JSONObject tripObj = new JSONObject(intent.getStringExtra("trip"));
                // Inside this branch the action is always YES, so the status parameter is always
                // "true"; the trip id falls back to 0 when "trtid" is missing.
                String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.UpdateRSVPTripStatus", Integer.toString(tripObj.optInt("trtid", 0)), Boolean.toString(action.equals("com.beltetix.android.action.YES")));
                Utils.l(url);
                // Only a successful response produces a toast, and in this branch it is always the
                // accepted text.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(context, action.equals("com.beltetix.android.action.YES") ? R.string.accepted : R.string.declined, Toast.LENGTH_SHORT).show();
                    }
                }, null);

                Global.sInstance.addToRequestQueue(request); // send volley request

                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MyFirebaseMessagingService.NOTIFICAION_ID);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (action.equals("com.beltetix.android.action.NO")) {
            // The raw trip JSON is forwarded as-is, together with a decline flag set to true.
            Intent tripDetailsIntent = new Intent(context, TripDetailsActivity.class);
            tripDetailsIntent.putExtra("trip", intent.getStringExtra("trip"));
            tripDetailsIntent.putExtra("decline", true);
            // A receiver has no activity task of its own, so starting an activity from its context
            // needs FLAG_ACTIVITY_NEW_TASK.
            tripDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(tripDetailsIntent);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MyFirebaseMessagingService.NOTIFICAION_ID);

        }
    }
}
