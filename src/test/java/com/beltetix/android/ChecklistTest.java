/*
 * Exercises the checklist screens under Robolectric against the stub server's state. Each test
 * logs in, builds CheckListActivity from the same extras the tasks page would pass, acts on the
 * views, and then checks the stub's stored rows, systems and notes and the toasts shown. Section
 * intents come from a live GetTripChecklistsVer2 call made straight to the stub, so they follow
 * whatever the seeded state holds. waitFor, box and waitRow poll the main looper because views
 * fill in only after replies arrive. Stored rows are read under the state's lock.
 */
package com.beltetix.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.beltetix.android.fragments.NotesFragment;
import com.beltetix.android.fragments.SystemFragment;
import com.beltetix.android.utils.AmazonUtils;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.stub.State;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChecklistTest extends AppTestBase {

    /** The trip as the trip list hands it on (its "id" is the tripId). */
    private static JSONObject trip(int id) throws Exception {
        // Builds the extra from the stub's stored trip and its location: id is a string, while
        // tripId and eid are the number, so trip(1001) gives id "1001", tripId 1001 and eid 1001.
        JSONObject t = server.state.trip(id);
        return new JSONObject().put("id", String.valueOf(id)).put("tripId", id).put("eid", id)
                .put("locid", t.getInt("locid")).put("locationName", server.state.location(t.getInt("locid")).getString("name"));
    }

    /** Starts a checklist section of a trip the way the tasks page does. */
    private static Intent section(int tripId, int type) throws Exception {
        // The call takes its params as Base64 of a JSON array holding the session token and the
        // trip id. The token is the one login stored in LUser, so section must run after login.
        String params = Base64.getEncoder().encodeToString(("[\"" + LUser.Token + "\"," + tripId + "]").getBytes(UTF_8));
        URL url = new URL(System.getProperty("bdp.rpcHost") + "JsonRPC.aspx?id=1&method=CheckListAPIver2.GetTripChecklistsVer2&params=" + params);
        // The reply's result is the trip's list of sections. The first one whose ChecklistType
        // equals type becomes the checklistSection extra, and a missing type fails the test
        // instead of returning null.
        JSONArray sections = new JSONObject(new String(url.openStream().readAllBytes(), UTF_8)).getJSONArray("result");
        for (int i = 0; i < sections.length(); i++)
            if (sections.getJSONObject(i).getInt("ChecklistType") == type)
                return new Intent(RuntimeEnvironment.getApplication(), CheckListActivity.class)
                        .putExtra("trip", trip(tripId).toString()).putExtra("checklistSection", sections.getJSONObject(i).toString());
        throw new AssertionError("trip " + tripId + " has no checklist of type " + type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(CheckListActivity a, int index) {
        // Asks the pager's adapter for the item at index, cast to whatever fragment type the
        // caller expects; a wrong type fails with ClassCastException at the caller.
        return (T) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().instantiateItem(a.findViewById(R.id.viewpager), index);
    }

    /** The first view in the tree, depth first, that passes the test. */
    private static View find(View root, Predicate<View> test) {
        // The root is checked before its children and the search returns on the first match, so a
        // parent that passes hides any matches beneath it; a view that isn't a group ends the
        // search at itself.
        if (test.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), test);
            if (v != null) return v;
        }
        return null;
    }

    private static Predicate<View> text(Class<? extends TextView> type, String start) {
        // Matches by class and text prefix, so "Tower A" also matches a box labelled "Tower A -
        // Main bar".
        return v -> type.isInstance(v) && ((TextView) v).getText().toString().startsWith(start);
    }

    private static CheckBox box(Activity a, String text) {
        // Polls until a matching checkbox exists under the pager, since the list is built after
        // the checklist reply, then searches again to return it.
        waitFor(text, () -> find(a.findViewById(R.id.viewpager), text(CheckBox.class, text)) != null);
        return (CheckBox) find(a.findViewById(R.id.viewpager), text(CheckBox.class, text));
    }

    private static void saved(Activity a, int message) {
        // Waits for the screen to finish, then expects the latest toast to be the given message,
        // which tells a real save apart from nothing_to_save.
        waitFor("the screen to close", a::isFinishing);
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static List<JSONObject> rows(int tripId, int type) {
        // Takes the stub's state lock so the rows aren't read while the server side is changing
        // them.
        synchronized (server.state) {
            return State.where(server.state.checkRows, r -> r.optInt("tripId") == tripId && r.optInt("checklistType") == type);
        }
    }

    private static boolean checked(int tripId, int type, int objId, int itemId) {
        // True only for a stored row of that trip, type, object and item that is marked checked;
        // an absent row counts as unchecked.
        return rows(tripId, type).stream().anyMatch(r -> r.optInt("objId") == objId && r.optInt("itemId") == itemId && r.optBoolean("checked"));
    }

    @Test
    public void lineCleaningTickSaveAndReopen() throws Exception {
        login();
        // the system checklist of trip 1001 has one system, which opens by itself
        CheckListActivity single = start(CheckListActivity.class, section(1001, 2));
        // The forwarded intent carries the chosen system's id; 0 here would mean the systemId
        // extra is missing.
        assertEquals(1, nextStarted(CheckListActivity.class).getIntExtra("systemId", 0));
        assertTrue(single.isFinishing());

        CheckListActivity select = start(CheckListActivity.class, section(1001, 1));
        LinearLayout systems = select.findViewById(R.id.llSystems);
        // The line-cleaning section (type 1) lists two systems; the second, whose label starts
        // with Patio, opens system 2.
        assertEquals(2, systems.getChildCount());
        assertTrue(((TextView) systems.getChildAt(1).findViewById(R.id.tvText)).getText().toString().startsWith("Patio"));
        systems.getChildAt(1).performClick();
        Intent patio = nextStarted(CheckListActivity.class);
        assertEquals(2, patio.getIntExtra("systemId", 0));

        CheckListActivity list = start(CheckListActivity.class, patio);
        assertFalse(box(list, "Flush lines with water").isChecked());
        box(list, "Clean keg couplers").performClick();
        list.findViewById(R.id.fabSave).performClick();
        saved(list, R.string.checklist_updated);
        // Only the ticked item 5022 gets a checked row for object 2; the untouched item 5021 stays
        // unchecked.
        assertTrue(checked(1001, 1, 2, 5022));
        assertFalse(checked(1001, 1, 2, 5021));

        CheckListActivity again = start(CheckListActivity.class, patio);
        assertTrue(box(again, "Clean keg couplers").isChecked());
        assertFalse(box(again, "Flush lines with water").isChecked());
        again.findViewById(R.id.fabSave).performClick();
        // Reopening loads the saved tick, and saving without a change stops in the app: the stub
        // still holds only the one UpdateChecklist call from the first save.
        saved(again, R.string.nothing_to_save);
        assertEquals(1, server.callsTo("UpdateChecklist").size());
    }

    @Test
    public void towerChecklistNeedsAllTasksDoneAndValueAddedOptionsSave() throws Exception {
        login();
        CheckListActivity towers = start(CheckListActivity.class, section(1001, 3));
        box(towers, "Tower A - Main bar").performClick();
        // Ticking a tower shows the apply-to-all box, whose label counts the section's four
        // towers.
        assertEquals("Apply to all 4 Towers", ((CheckBox) towers.findViewById(R.id.cbSelectAll)).getText().toString());
        towers.findViewById(R.id.fabSave).performClick();
        // Saving before the all-tasks box is ticked is blocked: a toast asks for it, the box turns
        // red, the screen stays open and nothing reaches the server.
        assertEquals(towers.getString(R.string.confirm_completed_all_tasks), ShadowToast.getTextOfLatestToast());
        CheckBox allDone = towers.findViewById(R.id.cbAllTodos);
        assertEquals(Color.RED, allDone.getCurrentTextColor());
        assertFalse(towers.isFinishing());
        assertTrue(server.callsTo("UpdateChecklist").isEmpty());

        allDone.performClick();
        towers.findViewById(R.id.fabSave).performClick();
        saved(towers, R.string.checklist_updated);
        // Only the ticked tower, object 111, is saved for item 521; tower 112 stays unchecked.
        assertTrue(checked(1001, 3, 111, 521));
        assertFalse(checked(1001, 3, 112, 521));

        // trip 1005 has one value added option, which opens by itself
        start(CheckListActivity.class, section(1005, 5));
        // The section screen started above forwards to the option's own page, and that forwarded
        // intent is the one started here.
        CheckListActivity option = start(CheckListActivity.class, nextStarted(CheckListActivity.class));
        CheckBox done = box(option, option.getString(R.string.confirm_completed_all_tasks));
        assertFalse(done.isChecked());
        done.performClick();
        option.findViewById(R.id.fabSave).performClick();
        saved(option, R.string.checklist_updated);
        // Ticking the confirmation on a value added option saves item 541 for object 1.
        assertTrue(checked(1005, 5, 1, 541));
    }

    @Test
    public void checklistPagesWithoutAMatchingEntryOrTemplate() throws Exception {
        login();
        CheckListActivity select = start(CheckListActivity.class, section(1001, 1));
        ((LinearLayout) select.findViewById(R.id.llSystems)).getChildAt(1).performClick();
        Intent patio = nextStarted(CheckListActivity.class);
        // the section handed on has no Patio entry for "Clean keg couplers", which follows "Flush lines with water"
        JSONObject section = new JSONObject(patio.getStringExtra("checklistSection"));
        JSONArray items = section.getJSONArray("SectionChecklistItems");
        // Walks backward so that removing an entry doesn't shift the indexes still to be checked.
        for (int i = items.length() - 1; i >= 0; i--)
            if (items.getJSONObject(i).getInt("ObjId") == 2 && items.getJSONObject(i).getInt("CheckListItemId") == 5022) items.remove(i);
        CheckListActivity list = start(CheckListActivity.class, new Intent(patio).putExtra("checklistSection", section.toString()));
        box(list, "Clean keg couplers").performClick();
        list.findViewById(R.id.fabSave).performClick();
        saved(list, R.string.checklist_updated);
        // Saving with the entry missing still finishes with the updated message, and the
        // neighbouring item 5021 is not ticked in its place.
        assertFalse(checked(1001, 1, 2, 5021));

        // no template of the system's type: the page still shows
        section.put("ChecklistTemplates", new JSONArray());
        CheckListActivity none = start(CheckListActivity.class, new Intent(patio).putExtra("checklistSection", section.toString()));
        // The page counts as shown once its scroll wrapper is visible.
        waitFor("page shown", () -> none.findViewById(R.id.scrollWrapper).getVisibility() == View.VISIBLE);

        // a value added option with no entry of its own to save
        start(CheckListActivity.class, section(1005, 5));
        Intent option = nextStarted(CheckListActivity.class);
        JSONObject bare = new JSONObject(option.getStringExtra("checklistSection")).put("SectionChecklistItems", new JSONArray());
        CheckListActivity a = start(CheckListActivity.class, new Intent(option).putExtra("checklistSection", bare.toString()));
        waitFor("option shown", () -> a.findViewById(R.id.scrollWrapper).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.cbAllTodos).performClick();
        a.findViewById(R.id.fabSave).performClick();
        // With no entry at all, ticking all tasks leaves nothing to send, so the save reports
        // nothing_to_save.
        saved(a, R.string.nothing_to_save);
    }

    @Test
    public void systemAndSelectPagesStayUpWhenTheTripLosesSections() throws Exception {
        login();
        Intent intent = section(1001, 1);
        // the line cleaning and faucet checklists are taken off the trip
        synchronized (server.state) {
            // Only lists 511 and 521 remain on the stored trip, set under the state's lock.
            server.state.trip(1001).put("checklists", new JSONArray("[511, 521]"));
        }
        ActivityController<CheckListActivity> c = Robolectric.buildActivity(CheckListActivity.class, intent).setup();
        // Waiting for a row on page 1 and then for every reply lets all start-up requests finish
        // before the pause and resume make the screen load again.
        waitRow(page(c.get(), 1), "Tap 1");
        waitFor("replies", AppTestBase::repliesHandled);
        c.pause().resume();
        waitFor("replies", AppTestBase::repliesHandled);
        // After reloading against the reduced trip, the select page still lists two systems.
        assertEquals(2, ((LinearLayout) c.get().findViewById(R.id.llSystems)).getChildCount());
    }

    private static ViewGroup row(SystemFragment f, String title) {
        View t = find(f.getView().findViewById(R.id.llSystem), text(TextView.class, title).and(v -> v.getId() == R.id.tvItemTitle));
        // The title text sits three levels below its row, so going up three parents gives the row
        // whose children and buttons the tests use; null when no title matches yet.
        return t == null ? null : (ViewGroup) t.getParent().getParent().getParent();
    }

    private static ViewGroup waitRow(SystemFragment f, String title) {
        waitFor(title, () -> row(f, title) != null);
        return row(f, title);
    }

    private static String tcid(int tripId, int fid) {
        // Reads the tcid the stub gave to the type-4 row of that faucet; get fails the test if the
        // faucet has no such row.
        return String.valueOf(rows(tripId, 4).stream().filter(r -> r.optInt("objId") == fid).findFirst().get().optInt("tcid"));
    }

    @Test
    public void systemsTabTickFaucetsAndShowOnlyServiceable() throws Exception {
        login();
        CheckListActivity a = start(CheckListActivity.class, section(1001, 4));
        SystemFragment f = page(a, 0);
        ViewGroup mainBar = waitRow(f, "Main bar");
        ViewGroup frontBar = row(f, "Front bar"), towerA = row(f, "Tower A"), tap2 = row(f, "Tap 2");
        // Each level nests in the first child of its parent row: the front bar in the main bar,
        // tower A in the front bar and tap 2 in tower A.
        assertEquals(mainBar.getChildAt(0), frontBar.getParent());
        assertEquals(frontBar.getChildAt(0), towerA.getParent());
        assertEquals(towerA.getChildAt(0), tap2.getParent());
        assertEquals("Golden Ale - Metro Beverage", ((TextView) tap2.findViewById(R.id.tvItemExtra)).getText().toString());
        // Tap 1 shows the serviceable mark and tap 2 doesn't, and the default login sees no
        // options button on the main bar.
        assertEquals(View.VISIBLE, row(f, "Tap 1").findViewById(R.id.ivServiceable).getVisibility());
        assertEquals(View.GONE, tap2.findViewById(R.id.ivServiceable).getVisibility());
        assertEquals(View.GONE, mainBar.findViewById(R.id.btnOptions).getVisibility());
        mainBar.performClick();
        // Tapping a row collapses it and hides the rows nested under it.
        assertEquals(View.GONE, frontBar.getVisibility());

        tap2.findViewById(R.id.cbFaucet).performClick();
        a.findViewById(R.id.fabOpenChecklist).performClick();
        saved(a, R.string.checklist_updated);
        // Exactly one checked row is stored, for tap 2 (fid 1112).
        assertEquals("[1112]", rows(1001, 4).stream().filter(r -> r.optBoolean("checked")).map(r -> r.optInt("objId")).collect(Collectors.toList()).toString());

        a = start(CheckListActivity.class, section(1001, 4));
        SystemFragment again = page(a, 0);
        waitRow(again, "Tap 2");
        // On reopening, the first child of the system list is visible; tapping it ticks tap 1 but
        // leaves tap 4 unticked.
        View button = ((ViewGroup) again.getView().findViewById(R.id.llSystem)).getChildAt(0);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(((CheckBox) row(again, "Tap 1").findViewById(R.id.cbFaucet)).isChecked());
        button.performClick();
        assertTrue(((CheckBox) row(again, "Tap 1").findViewById(R.id.cbFaucet)).isChecked());
        assertFalse(((CheckBox) row(again, "Tap 4").findViewById(R.id.cbFaucet)).isChecked());
        // The selection comes back as the tcids of faucets 1111, 1112, 1121 and 2111 in that
        // order, each followed by a comma, so the string ends with a comma and tap 4 is absent.
        assertEquals(tcid(1001, 1111) + "," + tcid(1001, 1112) + "," + tcid(1001, 1121) + "," + tcid(1001, 2111) + ",", again.getSelectedCheckboxes());
    }

    @Test
    public void tripSystemPageOpensTheFaucetChecklistOnlyOnceSaved() throws Exception {
        MainActivity main = login();
        Intent intent = tripIntent(main, R.string.next, "Weekly line cleaning").putExtra("view_pager_index", 2);
        TripActivity a;
        synchronized (server.state) {
            // The screen opens on the third page (index 2), and the button is pressed at once
            // under the state's lock, before the system has loaded; the toast asserted next shows
            // the press was refused.
            a = start(TripActivity.class, intent);
            a.findViewById(R.id.fabOpenChecklist).performClick();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please wait until system is loaded"));
        SystemFragment f = (SystemFragment) a.getSupportFragmentManager().getFragments().stream().filter(p -> p instanceof SystemFragment).findFirst().get();
        waitRow(f, "Tap 2").findViewById(R.id.cbFaucet).performClick();
        a.findViewById(R.id.fabOpenChecklist).performClick();
        Intent opened = nextStarted(CheckListActivity.class);
        // Once tap 2 is ticked, the button opens the checklist with just its tcid and a trailing
        // comma.
        assertEquals(tcid(1001, 1112) + ",", opened.getStringExtra("ids"));
    }

    private static void menu(ViewGroup row, int itemId) {
        row.findViewById(R.id.btnOptions).performClick();
        // The options button opens a popup; its list is found in the latest popup window and the
        // item with the given id is clicked by position, and the test fails if none matches.
        ListView list = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
                return;
            }
        fail("no menu item " + itemId);
    }

    private static void nameDialog(String name) {
        // The name dialog is a platform AlertDialog, unlike the faucet dialog, which is an
        // appcompat one.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edtName)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Fills the faucet dialog (a builder's edit or anyone's change request) and sends it. */
    private static void faucetDialog(String brand, String notes) {
        // The form may exist before it is shown, so the wait needs both its presence and its
        // visibility.
        waitFor("faucet form", () -> ShadowDialog.getLatestDialog().findViewById(R.id.layForm) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.layForm).getVisibility() == View.VISIBLE);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edtBrand)).setText(brand);
        ((EditText) d.findViewById(R.id.edtNotes)).setText(notes);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void delete(ViewGroup row) {
        menu(row, R.id.menuItemDelete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static JSONObject named(List<JSONObject> table, String name) {
        // The first stored object with that name, or null when none has it.
        return table.stream().filter(o -> o.optString("name").equals(name)).findFirst().orElse(null);
    }

    @Test
    public void builderAddsRenamesAndDeletesSystemStationTowerFaucet() throws Exception {
        login("tester3@demo.example", "TEST_PASSWORD");
        // The builder rights arrive in the user-info reply after login, so the test waits for the
        // flag before opening the page.
        waitFor("user info", () -> LUser.allowSystemBuilder);
        CheckListActivity a = start(CheckListActivity.class, section(1011, 4));
        SystemFragment f = page(a, 0);
        waitRow(f, "Main bar");

        f.addSystem();
        Spinner type = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spiType);
        // Selects the Glycol entry by its label; with no such entry the spinner keeps its default.
        for (int i = 0; i < type.getCount(); i++) if (type.getItemAtPosition(i).equals("Glycol")) type.setSelection(i);
        nameDialog("Keg room");
        // Each Add on a row creates one level below it: a station under the system, a tower under
        // the station and a faucet under the tower.
        menu(waitRow(f, "Keg room"), R.id.menuItemAdd);
        nameDialog("Keg wall");
        menu(waitRow(f, "Keg wall"), R.id.menuItemAdd);
        nameDialog("Wall tower");
        menu(waitRow(f, "Wall tower"), R.id.menuItemAdd);
        faucetDialog("Golden Ale", "");
        ViewGroup added = waitRow(f, "Golden Ale");
        assertEquals(row(f, "Wall tower").getChildAt(0), added.getParent());
        // Later asserts read these same objects after the renames, relying on the stub updating
        // them in place.
        JSONObject system = named(server.state.systems, "Keg room"), station = named(server.state.stations, "Keg wall"),
                tower = named(server.state.towers, "Wall tower"), faucet = named(server.state.faucets, "Golden Ale");
        assertEquals(Const.SystemType.Glycol, system.getInt("type"));
        // The ids chain the new levels together: system to station by sysid, station to tower by
        // stid, and tower to faucet by tid.
        assertEquals(system.getInt("sysid"), station.getInt("sysid"));
        assertEquals(station.getInt("stid"), tower.getInt("stid"));
        assertEquals(tower.getInt("tid"), faucet.getInt("tid"));

        menu(row(f, "Keg room"), R.id.menuItemEdit);
        nameDialog("Cold room");
        waitRow(f, "Cold room");
        menu(row(f, "Keg wall"), R.id.menuItemEdit);
        nameDialog("Back wall");
        waitRow(f, "Back wall");
        menu(row(f, "Wall tower"), R.id.menuItemEdit);
        nameDialog("Back tower");
        waitRow(f, "Back tower");
        menu(row(f, "Golden Ale"), R.id.menuItemEdit);
        faucetDialog("Stout No. 5", "");
        // The faucet row keeps its Golden Ale title while its extra text changes to the new brand.
        waitFor("new brand", () -> ((TextView) row(f, "Golden Ale").findViewById(R.id.tvItemExtra)).getText().toString().startsWith("Stout No. 5"));
        // The stored faucet now points at brand 3, and the renamed system keeps its Glycol type.
        assertEquals(3, faucet.getInt("bid"));
        assertEquals("Cold room", system.getString("name"));
        assertEquals(Const.SystemType.Glycol, system.getInt("type"));
        assertEquals("Back wall", station.getString("name"));
        assertEquals("Back tower", tower.getString("name"));

        // Deletes from the lowest level up, each time waiting until both the stub's object and its
        // row are gone.
        delete(waitRow(f, "Golden Ale"));
        waitFor("faucet gone", () -> server.state.faucet(faucet.optInt("fid")) == null && row(f, "Golden Ale") == null);
        delete(row(f, "Back tower"));
        waitFor("tower gone", () -> server.state.tower(tower.optInt("tid")) == null && row(f, "Back tower") == null);
        delete(row(f, "Back wall"));
        waitFor("station gone", () -> server.state.station(station.optInt("stid")) == null && row(f, "Back wall") == null);
        delete(row(f, "Cold room"));
        waitFor("system gone", () -> server.state.system(system.optInt("sysid")) == null && row(f, "Cold room") == null);
    }

    @Test
    public void builderSavesWithNoNetworkStopTheSpinnerAndSaySo() throws Exception {
        login("tester3@demo.example", "TEST_PASSWORD");
        waitFor("user info", () -> LUser.allowSystemBuilder);
        CheckListActivity a = start(CheckListActivity.class, section(1011, 4));
        SystemFragment f = page(a, 0);
        ViewGroup mainBar = waitRow(f, "Main bar");
        waitFor("replies", AppTestBase::repliesHandled);
        SwipeRefreshLayout spinner = f.getView().findViewById(R.id.swipeRefresh);
        // Clears old toasts so the later wait can only pass on the error toast from this save.
        ShadowToast.reset();
        // the network is gone for each save
        Runnable online = offline();
        try {
            menu(mainBar, R.id.menuItemEdit);
            nameDialog("Cold room");
            waitFor("failed rename", () -> a.getString(R.string.request_sent_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restoring the network in finally keeps a failed wait from leaving later tests
            // offline.
            online.run();
        }
        // A failed rename must leave the refresh spinner stopped.
        assertFalse(spinner.isRefreshing());
        waitFor("replies", AppTestBase::repliesHandled);
        menu(waitRow(f, "Tap 2"), R.id.menuItemEdit);
        // Opening the faucet editor sends requests of its own, and waiting for them while online
        // limits the offline window to the save alone.
        waitFor("brands", AppTestBase::repliesHandled);
        ShadowToast.reset();
        online = offline();
        try {
            faucetDialog("Stout No. 5", "");
            waitFor("failed faucet save", () -> a.getString(R.string.request_sent_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            online.run();
        }
    }

    @Test
    public void faucetChangeRequestShowsPending() throws Exception {
        login();
        CheckListActivity a = start(CheckListActivity.class, section(1001, 4));
        SystemFragment f = page(a, 0);
        ViewGroup tap2 = waitRow(f, "Tap 2");
        // The default login has no options button on a faucet, only edit, which sends a change
        // request instead of changing the faucet.
        assertEquals(View.GONE, tap2.findViewById(R.id.btnOptions).getVisibility());
        tap2.findViewById(R.id.btnEdit).performClick();
        faucetDialog("Hoppy Lager", "Switch to lager");
        waitFor("request sent", () -> "Change request sent".equals(ShadowToast.getTextOfLatestToast()));
        // The request is stored against the old faucet 1112 with brand 1 and the notes, while the
        // faucet itself keeps its name.
        JSONObject request = State.find(server.state.changeRequests, "oldId", 1112);
        assertEquals(1, request.getInt("bid"));
        assertEquals("Switch to lager", request.getString("notes"));
        assertEquals("Tap 2", server.state.faucet(1112).getString("name"));

        // A pending request puts a leading asterisk on the row's title and extra text, and a
        // further edit is refused with a pending toast.
        ViewGroup pending = waitRow(f, "* Tap 2");
        assertEquals("* Hoppy Lager - Metro Beverage", ((TextView) pending.findViewById(R.id.tvItemExtra)).getText().toString());
        pending.findViewById(R.id.btnEdit).performClick();
        assertEquals(a.getString(R.string.faucet_change_pending), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteShowsItsPhotosAndFilesTogether() throws Exception {
        // Seeds the second stored note with one photo and one file before login, so the notes page
        // shows both in one grid.
        server.state.notes.get(1).put("photos", "p1").put("files", "report.pdf");
        login();
        CheckListActivity a = Robolectric.buildActivity(CheckListActivity.class, section(995, 3)).setup().get();
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        ListView list = ((NotesFragment) page(a, 2)).getView().findViewById(R.id.lvNotes);
        waitFor("notes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        GridView grid = list.getAdapter().getView(1, null, list).findViewById(R.id.gvImages);
        assertEquals(2, grid.getAdapter().getCount());
        // Photos come first, as note-image URLs with .jpg added, then files under the trip's
        // message-file prefix.
        assertEquals(Const.getNoteImagesPrefix() + "p1.jpg", grid.getAdapter().getItem(0));
        assertEquals(Const.getMsgFilesPrefix(995) + "report.pdf", grid.getAdapter().getItem(1));
    }

    @Test
    public void notesListAndWriteANoteWithAPhoto() throws Exception {
        login();
        ActivityController<CheckListActivity> c = Robolectric.buildActivity(CheckListActivity.class, section(995, 3)).setup();
        CheckListActivity a = c.get();
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        NotesFragment notes = page(a, 2);
        ListView list = notes.getView().findViewById(R.id.lvNotes);
        waitFor("notes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 1 of the list is the manager's reply, built through the adapter directly.
        View manager = list.getAdapter().getView(1, null, list);
        assertEquals("Sam Manager", ((TextView) manager.findViewById(R.id.tvMessageFrom)).getText().toString());
        assertEquals("Thanks, invoice goes out tomorrow.", ((TextView) manager.findViewById(R.id.tvMessageText)).getText().toString());

        a.findViewById(R.id.fabWrite).performClick();
        MessageCompose compose = start(MessageCompose.class, nextStarted(MessageCompose.class));
        assertEquals(compose.getString(R.string.write_note), compose.getTitle().toString());
        // The S3 keys the photo upload signs with come in the compose screen's start-up reply.
        waitFor("S3 keys", AppTestBase::repliesHandled);
        compose.findViewById(R.id.fabCamera).performClick();
        // The camera intent names the output file, and the test writes a 64 by 48 JPEG there
        // itself, in the app's folder under the public Pictures directory, before returning
        // RESULT_OK.
        Intent camera = shadowOf(compose).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.beltetix.android"), output.getLastPathSegment());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(compose).receiveResult(camera, Activity.RESULT_OK, null);
        ((EditText) compose.findViewById(R.id.edtBody)).setText("Tower re-insulated");
        compose.findViewById(R.id.btnSend).performClick();
        // The compose screen finishes only once the note is sent and the photo upload is done.
        waitFor("note sent and photo uploaded", compose::isFinishing);

        // The newest stored note is the one just sent.
        JSONObject note = server.state.notes.get(server.state.notes.size() - 1);
        assertEquals("Tower re-insulated", note.getString("body"));
        assertEquals(995, note.getInt("tripId"));
        assertNotNull(server.s3.get("images/notes/" + output.getLastPathSegment()));
        // The uploaded key and the note's photos field share the file name, the photos value being
        // that name without .jpg.
        assertEquals(note.getString("photos") + ".jpg", output.getLastPathSegment());

        // Pausing and resuming reloads the notes, which adds a third row with the new photo.
        c.pause().resume();
        waitFor("new note", () -> list.getAdapter().getCount() == 3);
        GridView photos = list.getAdapter().getView(2, null, list).findViewById(R.id.gvImages);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(Const.getNoteImagesPrefix() + output.getLastPathSegment(), photos.getAdapter().getItem(0));
    }

    @Test
    public void notesKeepACameraPhotoAcrossARecreateStopTheSpinnerOnFailureAndIgnoreALateUpload() throws Exception {
        login();
        ActivityController<CheckListActivity> c = Robolectric.buildActivity(CheckListActivity.class, section(995, 3)).setup();
        ((ViewPager) c.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        NotesFragment notes = page(c.get(), 2);
        waitFor("notes", AppTestBase::repliesHandled);
        // Choosing the first item of the source dialog starts the camera for a result.
        notes.openCameraIntent("note");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
        String file = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // Recreating before the result arrives checks that the pending output file carries over to
        // the new fragment, whose saved state lists its guid without .jpg.
        c.recreate();
        NotesFragment again = page(c.get(), 2);
        shadowOf(c.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Bundle state = new Bundle();
        again.onSaveInstanceState(state);
        assertEquals(file, state.getStringArray("stringListOutputFileGuids")[0] + ".jpg");

        waitFor("replies", AppTestBase::repliesHandled);
        // An expired token makes the reload fail, and the spinner must still stop.
        LUser.Token = "expired";
        c.pause().resume();
        waitFor("replies", AppTestBase::repliesHandled);
        assertFalse(((SwipeRefreshLayout) again.getView().findViewById(R.id.swipeRefresh)).isRefreshing());

        c.pause().stop().destroy();
        // An upload result that arrives after the activity is destroyed must be handled without
        // throwing.
        again.onS3CallBack(new AmazonUtils.S3TaskResult());
    }
}
