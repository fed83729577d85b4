/*
 * Robolectric tests of the trip screen, run against the stub server held in `server`, which logs
 * each RPC call and keeps the trip data in `server.state`. Each test logs in, opens a trip by its
 * title, then acts on the views as a user would. Work finishes out of step with the test, so each
 * step waits with `waitFor`, either for a view state or for a number of logged calls, before it
 * asserts. It then checks both the screen and the data the server now holds. The helpers below
 * only read views and server state, except `tasksPage` and `cancel`, which drive the screen.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TripTest extends AppTestBase {
    /** Taps the row of the named trip in the main screen's "next" list and opens the screen it starts. */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static ViewGroup techRows(TripActivity trip) {
        return trip.findViewById(R.id.layTripTechnicians);
    }

    /**
     * Waits until the stub server has logged at least `count` calls to `method`. Using `>=` keeps
     * a later extra call from making the wait time out.
     */
    private static void waitForCalls(String method, int count) {
        waitFor(count + " calls to " + method, () -> server.callsTo(method).size() >= count);
    }

    /**
     * Renders the trip's technicians in server order as their uids, with `*` marking the foreman.
     * For example, uids 100 (foreman), 101 and 104 give "100* 101 104"; `trim` drops the trailing
     * space.
     */
    private static String techUids(int tripId) {
        StringBuilder uids = new StringBuilder();
        for (JSONObject e : com.beltetix.stub.State.techs(server.state.trip(tripId))) {
            uids.append(e.optInt("uid")).append(e.optBoolean("isFrontMan") ? "*" : "").append(' ');
        }
        return uids.toString().trim();
    }

    private static TripActivity tasksPage(String name) {
        TripActivity trip = openTrip(login(), name);
        // Page 1 of the pager is the tasks page, which holds the check-in and check-out buttons.
        trip.mViewPager.setCurrentItem(1);
        // the check state's reply must be handled before a tap, or it would undo the tap's state
        waitFor("check state", () -> server.callsTo("GetTripCheckInOutStatus").size() == 1 && repliesHandled()
                && trip.findViewById(R.id.tvCheckHelp).getVisibility() == View.VISIBLE);
        return trip;
    }

    @Test
    public void openTripShowsDetailsAndTechnicians() {
        TripActivity trip = openTrip(login(), "Weekly line cleaning");
        assertEquals(0, trip.mViewPager.getCurrentItem());
        // Technician rows are added when the server replies, so the test waits for both rows
        // before reading them.
        waitFor("technicians", () -> techRows(trip).getChildCount() == 2);

        View details = trip.fragments.get(0).getView();
        assertEquals("Weekly line cleaning", text(details, R.id.tvTripTitle));
        assertEquals("120 Main St, Springfield, IL 62701", text(details, R.id.tvSubTitle));
        String date = text(details, R.id.tvDate);
        // Only checks that both times appear, so the test does not depend on the exact date
        // formatting.
        assertTrue(date, date.contains("9:00") && date.contains("11:00"));

        View you = techRows(trip).getChildAt(0), ben = techRows(trip).getChildAt(1);
        assertEquals("You", text(you, R.id.tvName));
        assertEquals(View.VISIBLE, you.findViewById(R.id.imgForeman).getVisibility());
        // the same icon on the trip screen's tab is tinted white; this one keeps its own colour
        assertNull(((ImageView) you.findViewById(R.id.imgForeman)).getDrawable().getColorFilter());
        assertEquals(View.VISIBLE, you.findViewById(R.id.imgRSVP).getVisibility());
        assertEquals("Ben Helper", text(ben, R.id.tvName));
        assertEquals(View.GONE, ben.findViewById(R.id.imgForeman).getVisibility());
        // tester1 may not edit technicians
        assertEquals(View.GONE, ben.findViewById(R.id.imgRemove).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.flAddTech).getVisibility());
    }

    @Test
    public void foremanAddsMakesForemanAndRemovesTechnicians() {
        // The admin account is foreman on this trip, which the `techUids(1012)` checks below treat
        // as trip 1012. That is why the add-technician row is shown here but hidden in the test
        // above.
        TripActivity trip = openTrip(login("admin@demo.example", "ADMIN_PASSWORD"), "Service review");
        SearchableSpinner spinner = trip.findViewById(R.id.edtTechnician);
        // The adapter is only set once the candidate list arrives, so both the null check and the
        // count are needed.
        waitFor("candidates", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.flAddTech).getVisibility());

        SpinnerAdapter candidates = spinner.getAdapter();
        int ben = 0;
        while (!"Ben Helper".equals(candidates.getItem(ben))) ben++;
        // In the SearchableSpinner stub, a `setSelection` call on a valid position counts as a
        // pick and calls the listener at once, which adds the technician.
        spinner.setSelection(ben);
        // each render asks for the candidates: the third is the reload after the update
        waitForCalls("GetTechnicians", 3);
        // The new technician (104) is added at the end, and the foreman (100) stays first.
        assertEquals("100* 101 104", techUids(1012));
        assertEquals("Ben Helper", text(techRows(trip).getChildAt(2), R.id.tvName));

        // Tapping Terry Tester's row (uid 101) opens an options dialog, where item 0 makes him
        // foreman. Each change adds two GetTechnicians calls, so the expected totals go 3, 5, 7.
        techRows(trip).getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForCalls("GetTechnicians", 5);
        // The new foreman moves to the front, and the old foreman (100) keeps its place after him.
        assertEquals("101* 100 104", techUids(1012));
        assertEquals("Terry Tester", text(techRows(trip).getChildAt(0), R.id.tvName));
        assertEquals(View.VISIBLE, techRows(trip).getChildAt(0).findViewById(R.id.imgForeman).getVisibility());

        // Row 2 is Ben Helper (104), so removing it leaves "101* 100".
        techRows(trip).getChildAt(2).findViewById(R.id.imgRemove).performClick();
        waitForCalls("GetTechnicians", 7);
        assertEquals("101* 100", techUids(1012));
        assertEquals(2, techRows(trip).getChildCount());
        // One update each for the add, the foreman change and the removal.
        assertEquals(3, server.callsTo("updateTripTechnicians").size());
    }

    @Test
    public void tasksListSectionsAndOpenTheirChecklist() throws Exception {
        // Ticks every tower row (type 3) in the server state before the screen opens, so the first
        // load already sees them. ChecklistRpc reports a section as "Completed" only when it has
        // rows and all of them are ticked.
        for (JSONObject row : server.state.checkRows(server.state.trip(1001))) {
            if (row.getInt("checklistType") == 3) row.put("checked", true);
        }
        TripActivity trip = tasksPage("Weekly line cleaning");
        View tasks = trip.fragments.get(1).getView();
        // The loading view is hidden once the sections reply has been shown.
        waitFor("sections", () -> tasks.findViewById(R.id.llLoading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.llLineCleaningWrap).getVisibility());
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.llSystemsWrap).getVisibility());
        // This trip has no checklist of type 5, so its section is left hidden.
        assertEquals(View.GONE, tasks.findViewById(R.id.llVaoWrap).getVisibility());
        assertEquals("Completed", text(tasks, R.id.tvTowersCompletion));
        assertEquals("Not started", text(tasks, R.id.tvFaucetsCompletion));

        tasks.findViewById(R.id.llFaucetsWrap).performClick();
        // Tapping the Faucets section starts CheckListActivity. It passes the trip and the section
        // as JSON strings, and the Faucets section has ChecklistType 4.
        Intent checklist = nextStarted(CheckListActivity.class);
        assertEquals(1001, new JSONObject(checklist.getStringExtra("trip")).getInt("tripId"));
        assertEquals(4, new JSONObject(checklist.getStringExtra("checklistSection")).getInt("ChecklistType"));
    }

    @Test
    public void checkInThenForemanChecksOutWithStatus() {
        // The logged-in user is uid 101; checkState goes from 0 to 1 on check-in and to 2 on
        // check-out.
        TripActivity trip = tasksPage("Weekly line cleaning");
        assertEquals(View.VISIBLE, trip.findViewById(R.id.btnCheckIn).getVisibility());
        assertEquals("Check in", ((TextView) trip.findViewById(R.id.tvCheckHelp)).getText().toString());

        trip.findViewById(R.id.btnCheckIn).performClick();
        waitFor("check-out button", () -> trip.findViewById(R.id.btnCheckOut).getVisibility() == View.VISIBLE
                && trip.findViewById(R.id.btnCheckIn).getVisibility() != View.VISIBLE);
        assertEquals(1, server.state.checkState(101, 1001));

        trip.findViewById(R.id.btnCheckOut).performClick();
        // As foreman the user picks a trip status from a dialog. Item 0 leaves the trip with
        // status 2 and closes the screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("screen closes", trip::isFinishing);
        assertEquals(2, server.state.trip(1001).optInt("status"));
        assertEquals(2, server.state.checkState(101, 1001));
        assertEquals(trip.getString(R.string.checked_out_with_status), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void surveyForemanChecksOutWithASurveyStatus() {
        TripActivity trip = tasksPage("Site survey");
        trip.findViewById(R.id.btnCheckIn).performClick();
        waitFor("check-out button", () -> trip.findViewById(R.id.btnCheckOut).getVisibility() == View.VISIBLE);

        trip.findViewById(R.id.btnCheckOut).performClick();
        // A survey trip checks out through CheckOutAndUpdateSurveyStatus rather than the status
        // call used in the test above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("screen closes", trip::isFinishing);
        assertEquals(1, server.callsTo("CheckOutAndUpdateSurveyStatus").size());
        assertEquals(131, server.state.trip(1004).optInt("status"));
        assertEquals(trip.getString(R.string.checked_out_with_status), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonForemanChecksOutWithoutStatus() {
        TripActivity trip = tasksPage("Tower inspection");
        trip.findViewById(R.id.btnCheckIn).performClick();
        waitFor("check-out button", () -> trip.findViewById(R.id.btnCheckOut).getVisibility() == View.VISIBLE);

        // A user who is not foreman gets no status dialog: the tap alone checks out through
        // CheckOutVer2, and the trip keeps status 1.
        trip.findViewById(R.id.btnCheckOut).performClick();
        waitFor("screen closes", trip::isFinishing);
        assertEquals(1, server.callsTo("CheckOutVer2").size());
        assertTrue(server.callsTo("CheckOutAndSetTripStatusVer2").isEmpty());
        assertEquals(1, server.state.trip(1002).optInt("status"));
        assertEquals(trip.getString(R.string.checked_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelTripWithReason() throws Exception {
        TripActivity trip = openTrip(login(), "Weekly line cleaning");
        Toolbar toolbar = trip.findViewById(R.id.toolbar);
        waitFor("menu", () -> toolbar.getMenu().findItem(R.id.menuItemCancelTrip) != null);

        // the server refuses to cancel a trip that is no longer open
        server.state.trip(1001).put("status", 2);
        // The first attempt is refused. The screen shows an error toast and stays open.
        cancel(toolbar, "Venue closed");
        waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(trip.getString(R.string.error_canceling_trip), ShadowToast.getTextOfLatestToast());
        assertFalse(trip.isFinishing());

        // Puts the trip back in status 1, so the second attempt succeeds and the server sets
        // status 3.
        server.state.trip(1001).put("status", 1);
        cancel(toolbar, "Venue closed");
        waitFor("screen closes", trip::isFinishing);
        assertEquals(3, server.state.trip(1001).optInt("status"));
        // `get(1)` is the second CancelTrip call, the one that succeeded; its parameter 1 is the
        // reason typed in the dialog.
        assertEquals("Venue closed", server.callsTo("CancelTrip").get(1).params.getString(1));
    }

    /**
     * Runs the menu's cancel action, types the reason into the dialog it opens, and confirms with
     * the positive button. The menu item must already be inflated, so callers first wait for it.
     */
    private static void cancel(Toolbar toolbar, String reason) {
        toolbar.getMenu().performIdentifierAction(R.id.menuItemCancelTrip, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtCancelReason)).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
