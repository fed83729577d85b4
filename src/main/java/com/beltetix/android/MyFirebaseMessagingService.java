/*
 * Turns each incoming data push into a notification on the "trips" channel, and keeps the push
 * token registered with the server. When the data has a "trip", tapping the notification opens
 * TripDetailsActivity. Its accept and decline actions send broadcasts to BDPBroadcastListener, and
 * all three carry the trip JSON as the "trip" extra. registerToken is shared with MainActivity and
 * saves the token under "regId" in "bdpPrefs" only when the server's reply has no "error".
 */
package com.beltetix.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * A new-trip push is a data message: "title" and "body" are the notification's text, "trip" the
 * trip as JSON (as the trip lists return it), which the accept and decline actions carry to
 * BDPBroadcastListener.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Every notification uses this one id, so a new push replaces the one still shown.
     */
    public static int NOTIFICAION_ID = 1;
    private static final String CHANNEL_ID = "trips";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on. Creating a channel whose id already exists
            // leaves that channel in place, so this runs for every message.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.trips), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_check_circle_24dp)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true);
        // Without a trip the notification has only its text, with no tap target and no actions.
        String trip = data.get("trip");
        if (trip != null) {
            Intent details = new Intent(this, TripDetailsActivity.class).putExtra("trip", trip);
            // FLAG_UPDATE_CURRENT makes an existing matching pending intent take the newest trip
            // extra rather than keep the old one.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, details, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            builder.addAction(R.drawable.ic_action_yes, getString(R.string.accept), action("com.beltetix.android.action.YES", trip, 1));
            builder.addAction(R.drawable.ic_action_no, getString(R.string.decline), action("com.beltetix.android.action.NO", trip, 2));
        }
        manager.notify(NOTIFICAION_ID, builder.build());
    }

    private PendingIntent action(String action, String trip, int requestCode) {
        Intent intent = new Intent(this, BDPBroadcastListener.class).setAction(action).putExtra("trip", trip);
        // When tapped, this is delivered as a broadcast to BDPBroadcastListener. The request code
        // is 1 for accept and 2 for decline.
        return PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The token is registered for the signed-in user and, once the server has it, saved as
     * "regId", which logout unregisters and the main screen registers again at the next login.
     */
    @Override
    public void onNewToken(final String token) {
        registerToken(this, token);
    }

    static void registerToken(Context context, String token) {
        String url = ApiUtils.prepareRequestURLWithParams(Const.AUTH_REGISTER_GCM_TOKEN, ApiUtils.serializeStringForParam(token));
        Utils.l(url);
        Global.sInstance.addToRequestQueue(new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            // A reply with an "error" key leaves any earlier "regId" in place.
            if (!response.has("error")) {
                context.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).edit().putString("regId", token).apply();
            }
        }, null));
    }
}
