/*
 * Tests creating and editing trips in TripEditActivity as an admin: who is offered the new-trip
 * item, refusal of bad times, the account, location and customer spinners filled from server
 * replies, technician and checklist choices, and what the server stores after saving. Helpers
 * drive the multi-step widgets: pickTime answers the time picker and then the date picker that
 * focusing a time field opens, checklist waits for the five sections and finds a box by tag, and
 * save presses the create button and waits for the finished screen and its toast. Results are read
 * from server.state, and listedByDate confirms a new trip shows on the main screen's by-date list.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.beltetix.android.adapters.RecyclerJSONArrayAdapter;
import com.beltetix.android.fragments.TripsFragment;
import com.beltetix.android.utils.LUser;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TripEditTest extends AppTestBase {
    /**
     * The admin account can edit trips, unlike the default login.
     */
    private static MainActivity loginAdmin() {
        return login("admin@demo.example", "ADMIN_PASSWORD");
    }

    /**
     * The menu is inflated after the activity starts, so this waits for the new-trip item to
     * exist.
     */
    private static Toolbar toolbarWithMenu(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        waitFor("options menu", () -> toolbar.getMenu().findItem(R.id.menuItemNewTrip) != null);
        return toolbar;
    }

    /** The trip named so in the main screen's by-date list, once loaded for LUser.currentDate. */
    private static JSONObject listedByDate(MainActivity main, String name) {
        // One-element array so the waiting lambda can hand back the matching row.
        JSONObject[] found = new JSONObject[1];
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        waitFor("by-date tab", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getArguments().getInt("type") == R.string.by_date && f.getView() != null));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("type") != R.string.by_date) continue;
            ((TripsFragment) f).loadData(true);
            RecyclerView list = f.getView().findViewById(R.id.lvTripsSticky);
            waitFor(name + " listed by date", () -> {
                RecyclerJSONArrayAdapter<?> adapter = (RecyclerJSONArrayAdapter<?>) list.getAdapter();
                // The adapter is null until the first load completes, so the loop checks it before
                // counting.
                for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
                    if (adapter.getItem(i).optString("name").equals(name)) found[0] = adapter.getItem(i);
                return found[0] != null;
            });
        }
        return found[0];
    }

    /** Focuses a time field and answers its time picker, then its date picker. */
    private static void pickTime(TripEditActivity edit, int field, Calendar at) {
        // The dialog open before focusing is remembered, so the wait can tell when a new picker
        // has appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        // Focus moves to the title first so the time field gains focus anew even if it already had
        // it; gaining focus is what opens the picker.
        edit.findViewById(R.id.edtTitle).requestFocus();
        edit.findViewById(field).requestFocus();
        waitFor("time picker", () -> ShadowDialog.getLatestDialog() != before);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the time opens the date picker in its place.
        waitFor("date picker", () -> ShadowDialog.getLatestDialog() != time);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the date picker to close so any refusal toast has been shown before the caller
        // checks.
        waitFor("date picked", () -> !date.isShowing());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static CheckBox checklist(TripEditActivity edit, String id) {
        LinearLayout sections = edit.findViewById(R.id.llCBItems);
        waitFor("checklist sections", () -> sections.getChildCount() == 5);
        // Each checkbox is tagged with its checklist id as a string.
        return sections.findViewWithTag(id);
    }

    private static void save(TripEditActivity edit) {
        edit.findViewById(R.id.btnCreateATrip).performClick();
        // The screen finishes only after the server accepts the trip.
        waitFor("trip saved", edit::isFinishing);
        assertEquals(edit.getString(R.string.event_created), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newTripIsOnlyOfferedToUsersAllowedToEditTrips() {
        // The default user may not edit trips, so the item exists but is hidden.
        assertFalse(toolbarWithMenu(login()).getMenu().findItem(R.id.menuItemNewTrip).isVisible());
    }

    @Test
    public void newTripIsCreatedAndListedWithItsChecklists() throws Exception {
        MainActivity main = loginAdmin();
        // An edit screen opened before must not keep a new one from taking the location's technician.
        start(TripEditActivity.class, new Intent().putExtra("trip", "{\"id\":\"1012\",\"tripId\":1012,\"cid\":1,\"locid\":2}")).finish();
        Toolbar toolbar = toolbarWithMenu(main);
        assertTrue(toolbar.getMenu().findItem(R.id.menuItemNewTrip).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.menuItemNewTrip, 0);
        TripEditActivity edit = start(TripEditActivity.class, nextStarted(TripEditActivity.class));

        // Start is tomorrow at 10:00:00 and end 90 minutes later, 11:30; past is two hours ago,
        // which the form must refuse.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        // Seconds are zeroed so the stored dtstart matches the formatted value; the format has no
        // milliseconds.
        start.set(Calendar.SECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, 90);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -2);

        waitFor("form", () -> edit.findViewById(R.id.edtTitle) != null);
        String defaultStart = text(edit.findViewById(R.id.edtStart));
        // A new trip's default start is already in the future.
        assertTrue(edit.dtFrom.after(new Date()));
        pickTime(edit, R.id.edtStart, past);
        assertEquals(edit.getString(R.string.invalid_time), ShadowToast.getTextOfLatestToast());
        // A refused time leaves the field's text as it was.
        assertEquals(defaultStart, text(edit.findViewById(R.id.edtStart)));
        pickTime(edit, R.id.edtStart, start);
        pickTime(edit, R.id.edtEnd, end);

        ((EditText) edit.findViewById(R.id.edtTitle)).setText("Patio refit");
        ((EditText) edit.findViewById(R.id.edtDescription)).setText("New patio towers.");
        ((EditText) edit.findViewById(R.id.edtSO)).setText("SO-2001");
        SearchableSpinner account = edit.findViewById(R.id.edtAccount);
        waitFor("accounts", () -> account.getCount() == 3);
        // Picking the account is what makes the location row appear.
        account.onSearchableItemClicked("Hoppy Group", 0);
        SearchableSpinner location = edit.findViewById(R.id.edtLocation);
        waitFor("locations", () -> ((View) location.getParent()).getVisibility() == View.VISIBLE);
        location.onSearchableItemClicked("The Hoppy Tap", 0);
        LinearLayout techs = edit.findViewById(R.id.layTripTechnicians);
        // Choosing a location adds its default technician.
        waitFor("default technician", () -> techs.getChildCount() == 1);
        assertEquals("Terry Tester", text(techs.getChildAt(0).findViewById(R.id.tvName)));
        SearchableSpinner customer = edit.findViewById(R.id.edtCustomer);
        waitFor("customers", () -> customer.getCount() == 3);
        // Position 1 in the customer list is stored as customerId 2.
        customer.onSearchableItemClicked("Cask Hospitality LLC", 1);
        Spinner tech = edit.findViewById(R.id.edtTechnician);
        // The admin is first in the technician spinner; choosing it adds a second row labelled
        // "You".
        assertEquals("Alex Admin", tech.getAdapter().getItem(0));
        tech.setSelection(0);
        waitFor("second technician", () -> techs.getChildCount() == 2);
        assertEquals("You", text(techs.getChildAt(1).findViewById(R.id.tvName)));

        // Checklists are on the next tab.
        edit.findViewById(R.id.btnNextTab).performClick();
        checklist(edit, "501").performClick();
        checklist(edit, "521").performClick();
        save(edit);

        // The saved trip is the last one the server holds.
        JSONObject trip = server.state.trips.get(server.state.trips.size() - 1);
        assertEquals("Patio refit", trip.getString("name"));
        assertEquals("New patio towers.", trip.getString("description"));
        // Local time with no zone, in the same pattern the trip's dtstart and dtend are stored in.
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        assertEquals(at.format(start.getTime()), trip.getString("dtstart"));
        assertEquals(at.format(end.getTime()), trip.getString("dtend"));
        assertEquals(1, trip.getInt("locid"));
        assertEquals(2, trip.getInt("customerId"));
        assertEquals("SO-2001", trip.getString("SO"));
        assertEquals("[501,521]", trip.getJSONArray("checklists").toString());
        // Technicians keep the order they were added: the location's default, uid 101, then the
        // admin, uid 100.
        assertEquals(101, trip.getJSONArray("technicians").getJSONObject(0).getInt("uid"));
        assertEquals(100, trip.getJSONArray("technicians").getJSONObject(1).getInt("uid"));

        // The by-date list shows the trips of LUser.currentDate, so it is set to the new trip's
        // day.
        LUser.currentDate = start.getTime();
        JSONObject listed = listedByDate(main, "Patio refit");
        assertEquals(trip.getInt("tripId"), listed.getInt("tripId"));
    }

    @Test
    public void endBeforeStartIsRefusedAndRepliesWithoutListsListNothing() throws Exception {
        loginAdmin();
        TripEditActivity edit = start(TripEditActivity.class, new Intent());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        // 09:00 on the same day, an hour before the chosen start, so the end is refused.
        Calendar early = (Calendar) start.clone();
        early.add(Calendar.MINUTE, -60);
        pickTime(edit, R.id.edtStart, start);
        // The end text before the refused pick, to show it is left unchanged.
        String end = text(edit.findViewById(R.id.edtEnd));
        pickTime(edit, R.id.edtEnd, early);
        assertEquals(end, text(edit.findViewById(R.id.edtEnd)));
        assertEquals(edit.getString(R.string.invalid_time), ShadowToast.getTextOfLatestToast());

        // replies that carry an error and no list (the session ended, a server fault) list nothing
        SearchableSpinner account = edit.findViewById(R.id.edtAccount);
        waitFor("accounts", () -> account.getCount() == 3);
        // Changing the stored token ends the admin's session, so the locations reply carries an
        // error.
        server.state.user(100).put("token", "ended");
        account.onSearchableItemClicked("Hoppy Group", 0);
        // Waits until the reply has been handled, since an empty spinner is also its state before
        // any reply.
        waitFor("locations reply", AppTestBase::repliesHandled);
        assertEquals(0, ((Spinner) edit.findViewById(R.id.edtLocation)).getCount());
        server.state.user(100).put("token", "tok-admin-100");
        // The token is restored, and a null is added to both server lists, giving the next screen
        // the server-fault case for accounts and customers.
        server.state.accounts.add(null);
        server.state.customers.add(null);
        TripEditActivity again = start(TripEditActivity.class, new Intent());
        waitFor("accounts and customers replies", AppTestBase::repliesHandled);
        assertEquals(0, ((Spinner) again.findViewById(R.id.edtAccount)).getCount());
        assertEquals(0, ((Spinner) again.findViewById(R.id.edtCustomer)).getCount());
    }

    @Test
    public void editTripLoadsItsValuesAndSavesTheChanges() throws Exception {
        // Barrel House has no glycol system: the glycol check stays assigned all the same.
        server.state.trip(1012).put("SO", "SO-1012").put("checklists", new JSONArray("[511,513,531]"));
        MainActivity main = loginAdmin();
        TripActivity tripScreen = openTrip(main, "Service review");
        // The edit item starts TripEditActivity; its intent is kept so the same trip can be opened
        // a second time.
        shadowOf(tripScreen).clickMenuItem(R.id.menuItemEditTrip);
        Intent intent = nextStarted(TripEditActivity.class);
        TripEditActivity edit = start(TripEditActivity.class, intent);
        LinearLayout techs = edit.findViewById(R.id.layTripTechnicians);
        waitFor("the trip's technicians", () -> techs.getChildCount() == 2);
        assertEquals("Service review", text(edit.findViewById(R.id.edtTitle)));
        assertEquals("SO-1012", text(edit.findViewById(R.id.edtSO)));
        Spinner location = edit.findViewById(R.id.edtLocation);
        waitFor("the trip's location", () -> "Barrel House".equals(location.getSelectedItem()));
        assertEquals("Hoppy Group", ((Spinner) edit.findViewById(R.id.edtAccount)).getSelectedItem());
        Spinner customer = edit.findViewById(R.id.edtCustomer);
        waitFor("the trip's customer", () -> "Hoppy Group Inc.".equals(customer.getSelectedItem()));
        // techIds joins the assigned uids with commas.
        assertEquals("100,101", edit.techIds);
        edit.selectTab(1);
        assertTrue(checklist(edit, "511").isChecked());
        assertTrue(checklist(edit, "513").isChecked());
        assertTrue(checklist(edit, "531").isChecked());
        assertFalse(checklist(edit, "501").isChecked());
        // In edit mode the create button reads as an update.
        assertEquals(edit.getString(R.string.update), text(edit.findViewById(R.id.btnCreateATrip)));
        save(edit);
        JSONObject trip = server.state.trip(1012);
        assertEquals("[511,513,531]", trip.getJSONArray("checklists").toString());
        assertEquals("SO-1012", trip.getString("SO"));
        assertEquals(1, trip.getInt("customerId"));
        // Saving an unchanged trip keeps its customer and internalType.
        assertEquals(1, trip.getInt("internalType"));

        edit = start(TripEditActivity.class, intent);
        EditText title = edit.findViewById(R.id.edtTitle);
        // Waits for the trip to load so the loaded title does not overwrite the new one.
        waitFor("the trip's title", () -> title.getText().length() > 0);
        title.setText("Service plan review");
        edit.selectTab(1);
        // Clicking 531 unchecks it, leaving 511 and 513.
        checklist(edit, "531").performClick();
        // the network is gone for the save
        TripEditActivity late = edit;
        Runnable online = offline();
        try {
            late.findViewById(R.id.btnCreateATrip).performClick();
            waitFor("failed save", () -> late.getString(R.string.request_sent_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            online.run();
        }
        // After the failed request the refresh indicator is stopped.
        assertFalse(((SwipeRefreshLayout) late.findViewById(R.id.swipeRefresh)).isRefreshing());
        save(edit);
        // trip is the server's own record fetched earlier, so it shows the second save's values.
        assertEquals("Service plan review", trip.getString("name"));
        assertEquals("[511,513]", trip.getJSONArray("checklists").toString());
        // The two technicians are left as they were.
        assertEquals(2, trip.getJSONArray("technicians").length());
    }
}
