/*
 * Tests answering trip invitations: from the actions of a notification built by the messaging
 * service, from the trip details opened from the pending list, and device-token registration
 * across logout and another user's login. push builds a data message from the server's trip plus
 * its first assignment's trtid and hands it to the service, asserting one notification results.
 * Results are then read from server state: the assignment's rsvp_status, the recorded
 * UpdateRSVPTripStatus calls and the devices list, plus the toasts and notifications the app
 * shows.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beltetix.android.fragments.TripsFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TripAnswerTest extends AppTestBase {
    private static final Context app = RuntimeEnvironment.getApplication();

    /**
     * The trip's first technicians entry; it carries the trtid sent in a push and the rsvp_status
     * an answer sets.
     */
    private static JSONObject assignment(int tripId) {
        return server.state.trip(tripId).optJSONArray("technicians").optJSONObject(0);
    }

    /**
     * Notifications the NotificationManager still holds, so an answered one should no longer
     * appear.
     */
    private static List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Hands a new-trip data message to the messaging service, as the platform does. */
    private static Notification push(int tripId) throws Exception {
        // Copied through toString so adding trtid leaves the server's own trip record unchanged.
        JSONObject trip = new JSONObject(server.state.trip(tripId).toString()).put("trtid", assignment(tripId).optInt("trtid"));
        Bundle data = new Bundle();
        data.putString("title", "New trip");
        data.putString("body", trip.optString("name"));
        data.putString("trip", trip.toString());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Each push must add exactly one notification; the tests check the list is empty again
        // after an action.
        assertEquals(1, posted().size());
        return posted().get(0);
    }

    private static AlertDialog dialogShown() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void notificationAcceptsOrDeclinesTheTrip() throws Exception {
        login();
        Notification accept = push(1003);
        // Action 0 accepts and action 1 declines.
        assertEquals(2, accept.actions.length);
        accept.actions[0].actionIntent.send();
        waitFor("accepted toast", () -> app.getString(R.string.accepted).equals(ShadowToast.getTextOfLatestToast()));
        // The second parameter of the RSVP call holds the answer, true for an accept.
        assertEquals("true", server.callsTo("UpdateRSVPTripStatus").get(0).params.opt(1).toString());
        assertTrue(posted().isEmpty());
        assertEquals(true, assignment(1003).opt("rsvp_status"));

        // Declining does not answer at once: it opens the trip details and removes the
        // notification, and the dialog there confirms it.
        push(1007).actions[1].actionIntent.send();
        Intent declineIntent = nextStarted(TripDetailsActivity.class);
        assertTrue(posted().isEmpty());
        TripDetailsActivity details = start(TripDetailsActivity.class, declineIntent);
        assertEquals("New site survey", ((TextView) details.findViewById(R.id.tvTripTitle)).getText().toString());
        // the pushed trip has dtstart and dtend only: its day comes before the time range
        long start = LocalDateTime.parse(server.state.trip(1007).getString("dtstart")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        String date = ((TextView) details.findViewById(R.id.tvDate)).getText().toString();
        // The date text must start with the abbreviated date followed by a space, before the time
        // range.
        assertTrue(date, date.startsWith(DateUtils.formatDateTime(app, start, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + " "));
        // The positive button confirms the decline; the screen then finishes.
        dialogShown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("declined", details::isFinishing);
        assertEquals(app.getString(R.string.declined), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingTripIsAcceptedFromItsDetails() {
        MainActivity main = login();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4);
        // One-element arrays let the waiting lambda hand back the fragment and row it finds.
        TripsFragment[] pending = new TripsFragment[1];
        View[] row = new View[1];
        waitFor("pending row", () -> {
            // Cleared on each poll so a row from an earlier pass is not reused once the list has
            // been rebound.
            row[0] = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("type") == R.string.pending && f.getView() != null) {
                    pending[0] = (TripsFragment) f;
                    ViewGroup list = f.getView().findViewById(R.id.lvTripsSticky);
                    for (int i = 0; i < list.getChildCount(); i++) {
                        if ("Faucet replacement".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tvTripTitle)).getText())) {
                            row[0] = list.getChildAt(i);
                        }
                    }
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
        TripDetailsActivity details = start(TripDetailsActivity.class, nextStarted(TripDetailsActivity.class));
        assertEquals("Faucet replacement", ((TextView) details.findViewById(R.id.tvTripTitle)).getText().toString());
        details.findViewById(R.id.btnAccept).performClick();
        waitFor("accepted", details::isFinishing);
        assertEquals(app.getString(R.string.accepted), ShadowToast.getTextOfLatestToast());

        // Forces a reload so the accepted trip leaves the pending list; 1007 is then its one
        // remaining trip.
        pending[0].loadData(true);
        waitFor("trip out of pending", () -> {
            TripsFragment.TripAdapterRV adapter = (TripsFragment.TripAdapterRV) ((RecyclerView) pending[0].getView().findViewById(R.id.lvTripsSticky)).getAdapter();
            return adapter.getItemCount() == 1 && adapter.getItem(0).optInt("tripId") == 1007;
        });
    }

    @Test
    public void newTokenIsRegisteredLogoutUnregistersItAndTheNextLoginRegistersIt() {
        MainActivity main = login();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("device-token-1");
        // The token ends up in bdpPrefs under regId; the empty default means not yet saved.
        waitFor("regId saved", () -> "device-token-1".equals(main.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).getString("regId", "")));
        // The device is registered under uid 101, the user logged in by default.
        assertEquals(101, server.state.devices.get(0).optInt("uid"));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        dialogShown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextStarted(LoginActivity.class);
        // Logout makes one unregisterDevice call and leaves the server with no devices.
        assertEquals(1, server.callsTo("unregisterDevice").size());
        assertTrue(server.state.devices.isEmpty());

        login("tester2@demo.example", "TEST_PASSWORD");
        waitFor("device registered again", () -> server.state.devices.size() == 1);
        // After the second user logs in the saved token is registered again, now under uid 102.
        assertEquals(102, server.state.devices.get(0).optInt("uid"));
    }
}
