/*
 * Tests the reports screen's event log: paging as the list scrolls, asking again for a page that
 * failed while offline, rebinding a reused row, and filtering by location before opening a trip.
 * openReports reaches the screen through the navigation drawer, and log waits until the adapter
 * holds an expected count and the serviced-locations call has been made, so each check starts from
 * a settled list. The counts follow from the seeded events: 11 rows without extras, and with 25
 * copies added, 20 on the first page and 36 in all.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetix.android.adapters.RecyclerJSONArrayAdapter;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportsTest extends AppTestBase {
    /**
     * Reaches the reports screen the way a user does, through the drawer's reports entry, then
     * starts the activity from the intent that was fired.
     */
    private static ReportsActivity openReports() {
        MainActivity main = login();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reports, 0);
        return start(ReportsActivity.class, nextStarted(ReportsActivity.class));
    }

    /**
     * Waits on both the row count and the getServicedLocations call, so a count reached before the
     * locations list arrives is not taken as settled.
     */
    private static RecyclerView log(ReportsActivity reports, int rows) {
        RecyclerView list = reports.findViewById(R.id.lvTripsSticky);
        waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && !server.callsTo("getServicedLocations").isEmpty());
        return list;
    }

    /** 25 more copies of the first event, one a day further back, so the log runs past its first page. */
    private void addPastEvents() throws Exception {
        for (int i = 0; i < 25; i++) {
            // The toString round trip makes a separate copy, so setting dayOffset leaves event 0
            // itself unchanged; offsets run from -20 to -44.
            server.state.events.add(new JSONObject(server.state.events.get(0).toString()).put("dayOffset", -20 - i));
        }
    }

    @Test
    public void logPagesToItsEnd() throws Exception {
        addPastEvents();
        ReportsActivity reports = openReports();
        // With 36 events the first page holds 20.
        RecyclerView list = log(reports, 20);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Completed", ((TextView) first.findViewById(R.id.tvTripTitle)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivStatus).getVisibility());

        // Scrolling to the last loaded row asks for the next page, which brings the total to 36.
        list.scrollToPosition(19);
        log(reports, 36);
        list.scrollToPosition(35);
        // A third request is made at the end of the list, and the count stays 36, so the extra
        // page adds nothing.
        waitFor("last page asked", () -> server.callsTo("getEventLogByUser").size() >= 3);
        log(reports, 36);
    }

    @Test
    public void failedPageIsAskedAgainAndARowShowsOnlyItsOwnAddress() throws Exception {
        addPastEvents();
        ReportsActivity reports = openReports();
        RecyclerView list = log(reports, 20);
        // offline returns the action that restores the network; the finally block runs it even
        // when the wait fails.
        Runnable online = offline();
        try {
            list.scrollToPosition(19);
            waitFor("failed page", () -> reports.getString(R.string.error_loading_data).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            online.run();
        }
        // Once back online, scrolling away and back down must request the failed page again;
        // reaching 36 rows shows it was.
        list.scrollToPosition(0);
        log(reports, 20);
        list.scrollToPosition(19);
        log(reports, 36);

        // a row reused for an event without an address shows no other event's address
        RecyclerJSONArrayAdapter<?> adapter = (RecyclerJSONArrayAdapter<?>) list.getAdapter();
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(0));
        // The row is rebound with its neighbour's item to copy a RecyclerView reusing a holder for
        // another position.
        int other = row.getAdapterPosition() + 1;
        adapter.getItem(other).remove("address");
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).onBindViewHolder(row, other);
        // With no address the address view shows the event's own name, not the address left from
        // the earlier binding.
        assertEquals(adapter.getItem(other).getString("eventName"), ((TextView) row.itemView.findViewById(R.id.tvAddress)).getText().toString().trim());
    }

    @Test
    public void filterByLocationAndOpenATrip() throws Exception {
        ReportsActivity reports = openReports();
        log(reports, 11);
        // The menu offers the locations once their list has arrived.
        waitFor("locations", () -> {
            // The menu item is clicked on every poll, because the location dialog only opens once
            // the locations list has arrived.
            shadowOf(reports).clickMenuItem(R.id.menuItemLocation);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        AlertDialog locations = (AlertDialog) ShadowDialog.getLatestDialog();
        // Stays -1 if the location is not offered.
        int hoppyTap = -1;
        for (int i = 0; i < locations.getListView().getCount(); i++) {
            if ("The Hoppy Tap".equals(locations.getListView().getItemAtPosition(i))) {
                hoppyTap = i;
            }
        }
        shadowOf(locations.getListView()).performItemClick(hoppyTap);
        RecyclerView list = reports.findViewById(R.id.lvTripsSticky);
        // Passes only when at least one row is laid out and every visible row shows the chosen
        // location.
        waitFor("filtered log", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView location = list.getChildAt(i).findViewById(R.id.tvLocationName);
                if (!"The Hoppy Tap".contentEquals(location.getText())) {
                    return false;
                }
            }
            return list.getChildCount() > 0;
        });
        assertEquals("The Hoppy Tap", shadowOf(reports).getOptionsMenu().findItem(R.id.menuItemLocation).getTitle().toString());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent trip = nextStarted(TripActivity.class);
        JSONObject opened = new JSONObject(trip.getStringExtra("trip"));
        // The opened trip's record on the server has location id 1, so the filter picked trips of
        // that location.
        assertEquals(1, server.state.trip(opened.getInt("id")).optInt("locid"));
    }
}
