/*
 * Robolectric tests of the main screen's trip lists and of the location handling done at login,
 * run against the stub server from AppTestBase. tab moves the ViewPager to an index, finds the
 * fragment whose "type" argument matches TRIP_TYPES at that index, and waits until its list has an
 * adapter and is not refreshing. names and row then read trip ids and laid-out rows from that
 * list. The tests check what each tab holds, the date picker for the by-date tab, the cached list
 * shown before the server answers, the empty state, the position sent at login and shown in
 * AboutActivity, and the permission request. A Geocoder shadow supplies a set address for the
 * location test.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.beltetix.android.fragments.TripsFragment;
import com.beltetix.android.utils.LUser;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class TripListsTest extends AppTestBase {
    /**
     * Indexes into TRIP_TYPES and into the ViewPager's pages, in the same order as the string ids
     * listed there.
     */
    private static final int NEXT = 0, PREVIOUS = 1, BY_DATE = 2, OPEN = 3, PENDING = 4;

    /** Shows a tab and waits until its list holds rows (or shows that it is empty). */
    private static View page(MainActivity main, int index) {
        // Finds the page by its type argument rather than by its place in getFragments(), and
        // returns null until that fragment exists.
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("type") == TRIP_TYPES[index]).findFirst().map(f -> f.getView()).orElse(null);
    }

    private static RecyclerView tab(MainActivity main, int index) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(index);
        // Right after setCurrentItem the fragment may not exist or have a view yet, so it is
        // waited for before the list is looked up.
        waitFor("page " + index, () -> page(main, index) != null);
        View page = page(main, index);
        RecyclerView list = page.findViewById(R.id.lvTripsSticky);
        // The list counts as loaded once the adapter is set and the refresh indicator is off.
        waitFor("tab " + index, () -> list.getAdapter() != null && !((SwipeRefreshLayout) page.findViewById(R.id.swipeRefresh)).isRefreshing());
        return list;
    }

    /**
     * The order has to match the index constants above; for example, index 4 (PENDING) maps to
     * R.string.pending.
     */
    private static final int[] TRIP_TYPES = {R.string.next, R.string.previous, R.string.by_date, R.string.open_trips, R.string.pending};

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        TripsFragment.TripAdapterRV adapter = (TripsFragment.TripAdapterRV) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Trip ids are read as strings, so the lists compare against ids such as "1001".
            names.add(adapter.getItem(i).optString("tripId"));
        }
        return names;
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView creates view holders only during layout, so the list is first measured and
        // laid out at 480 by 2000 pixels; a position that does not fit gives a null holder and
        // fails here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void eachTabListsItsTrips() {
        MainActivity main = login();
        // containsAll lets the tab hold more trips; only the listed ids have to be present.
        assertTrue(names(tab(main, NEXT)).containsAll(List.of("1001", "1002", "1012", "1003", "1004", "1005")));
        assertTrue(names(tab(main, PREVIOUS)).containsAll(List.of("995", "996", "997", "998")));
        // 1001 and 1003 are in the next tab and must not show up among previous trips.
        assertTrue(Collections.disjoint(names(tab(main, PREVIOUS)), List.of("1001", "1003")));
        assertTrue(names(tab(main, PENDING)).containsAll(List.of("1003", "1007")));
        // The open tab is compared exactly, order included.
        assertEquals(List.of("1001", "1002", "1012"), names(tab(main, OPEN)));

        RecyclerView today = tab(main, BY_DATE);
        // The by-date tab starts on today and lists exactly these three trips.
        assertEquals(List.of("1001", "1002", "1012"), names(today));
        TripsFragment.TripAdapterRV adapter = (TripsFragment.TripAdapterRV) today.getAdapter();
        // Rows 0 and 2 share a header id, so all three trips sit under one date header.
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(2));
        // The sticky header is built and bound directly through the adapter, and it shows today's
        // date in the US M/d/yyyy form.
        RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(today);
        adapter.onBindHeaderViewHolder(header, 0);
        assertEquals(new SimpleDateFormat("M/d/yyyy", Locale.US).format(new Date()), ((TextView) header.itemView.findViewById(R.id.liHeaderTitle)).getText().toString());
        View first = row(today, 0);
        assertEquals("The Hoppy Tap", ((TextView) first.findViewById(R.id.tvLocationName)).getText().toString());
        assertEquals("120 Main St\nSpringfield, IL 62701", ((TextView) first.findViewById(R.id.tvAddress)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.tvTime)).getText().toString().startsWith("9:00"));
        // A trip for today shows no status icon, while completed trip 995 below shows one.
        assertEquals(View.GONE, first.findViewById(R.id.ivStatus).getVisibility());
        RecyclerView previous = tab(main, PREVIOUS);
        // The position of 995 is looked up by id, since the test does not fix its place in the
        // previous list.
        View completed = row(previous, names(previous).indexOf("995"));
        assertEquals(View.VISIBLE, completed.findViewById(R.id.ivStatus).getVisibility());
    }

    @Test
    public void pickedDayIsListedByDateAndOpen() {
        MainActivity main = login();
        tab(main, BY_DATE);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The options menu is filled in after the tab is shown, so the date item is waited for
        // before it is used.
        waitFor("options menu", () -> toolbar.getMenu().findItem(R.id.menuItemDate) != null);
        // performIdentifierAction runs the menu item's handler as a tap would, which opens a
        // DatePickerDialog.
        toolbar.getMenu().performIdentifierAction(R.id.menuItemDate, 0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar months and the picker's months are both zero-based, so passing MONTH straight
        // through picks tomorrow.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reading the tab again waits for the reload that the new date starts.
        RecyclerView byDate = tab(main, BY_DATE);
        waitFor("tomorrow's trips", () -> names(byDate).equals(List.of("1003")));
        // The open tab shows its cached day at once, until the picked day's reply lands.
        RecyclerView open = tab(main, OPEN);
        waitFor("tomorrow's open trips", () -> names(open).equals(List.of("1003")));
    }

    @Test
    public void cachedListShowsFirstAndPullToRefreshReloads() throws Exception {
        MainActivity main = login();
        // Trip 77 is not on the stub server, so seeing it shows that the rows came from the cache.
        JSONObject cached = new JSONObject().put("tripId", 77).put("name", "Cached trip")
                .put("dtstart", "2030-01-01T09:00:00").put("dtend", "2030-01-01T10:00:00");
        // The cache key is "cached_trips_" plus the tab's title text, here the pending string;
        // commit() writes at once, so the fragment can read it.
        main.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).edit()
                .putString("cached_trips_" + main.getString(R.string.pending), new JSONArray().put(cached).toString()).commit();
        synchronized (server.state) {
            // The server can't answer while the test holds its state: the list comes from the cache.
            ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(PENDING);
            // The page may not exist yet, so each check allows for a null view or list.
            waitFor("cached list", () -> {
                View page = page(main, PENDING);
                RecyclerView list = page == null ? null : page.findViewById(R.id.lvTripsSticky);
                return list != null && list.getAdapter() != null && names(list).equals(List.of("77"));
            });
        }
        // Once the lock is released, the server's reply replaces the cached list and brings in
        // trip 1003.
        RecyclerView pending = tab(main, PENDING);
        waitFor("server list", () -> names(pending).contains("1003"));

        // Trip 1007 is copied through its JSON text, so the new trip 1099 shares no object with
        // it.
        JSONObject added = new JSONObject(server.state.trip(1007).toString()).put("tripId", 1099);
        server.state.trips.add(added);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, just as the end of a pull gesture calls it.
        SwipeRefreshLayout swipe = page(main, PENDING).findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // a load asked for while the refresh runs leaves it running
        main.getSupportFragmentManager().getFragments().stream().filter(f -> f.getArguments().getInt("type") == R.string.pending)
                .forEach(f -> ((TripsFragment) f).loadData(false));
        // The new trip showing up and the indicator stopping show that the overlapping
        // loadData(false) did not cut the refresh short.
        waitFor("refreshed list", () -> names(pending).contains("1099") && !swipe.isRefreshing());
    }

    @Test
    public void emptyListSaysSo() {
        // The third account has no pending trips, so the tab shows its no-data text.
        MainActivity main = login("tester3@demo.example", "TEST_PASSWORD");
        tab(main, PENDING);
        assertEquals(View.VISIBLE, page(main, PENDING).findViewById(R.id.tvNoData).getVisibility());
    }

    /** The geocoder's answer: one address line, then town and country. */
    @Implements(Geocoder.class)
    public static class OakAveGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "45 Oak Ave");
            address.setLocality("Springfield");
            address.setCountryName("USA");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = OakAveGeocoder.class)
    public void locationFixIsSavedSentAndUsedForDistances() {
        // Fine location is granted up front, so login can read the last known position without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7817);
        fix.setLongitude(-89.6501);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity main = login();
        // Prefs store the latitude as a float, which is why the tolerance is 1e-4.
        assertEquals(39.7817f, main.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).getFloat("lat", -1), 1e-4);
        assertEquals(fix.getTime(), LUser.lastLocationTime);
        waitFor("location sent", () -> !server.callsTo("UpdateLastKnownLocation2").isEmpty());
        // The first UpdateLastKnownLocation2 call carries latitude and then longitude as its first
        // two params.
        JSONArray sent = server.callsTo("UpdateLastKnownLocation2").get(0).params;
        assertEquals(39.7817, sent.optDouble(0), 1e-6);
        assertEquals(-89.6501, sent.optDouble(1), 1e-6);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        // Help in the drawer starts AboutActivity, which shows the geocoded address joined by
        // commas on the first line.
        AboutActivity about = start(AboutActivity.class, nextStarted(AboutActivity.class));
        String shown = ((TextView) about.findViewById(R.id.tvLastKnownLocation)).getText().toString();
        assertTrue(shown, shown.startsWith("45 Oak Ave, Springfield, USA\n"));

        // The first trip for today is shown as 1 mi from the position set above.
        View first = row(tab(main, BY_DATE), 0);
        assertEquals("1 mi", ((TextView) first.findViewById(R.id.tvDistance)).getText().toString());
    }

    @Test
    public void locationIsAskedForAgainAfterADenial() {
        // once denied, Android advises a rationale
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With a rationale advised, login still asks for fine location, and for that permission
        // alone.
        MainActivity main = login();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void productsAreStoredAfterLogin() {
        login();
        // The product list is stored some time after login, so the wait compares the stored list's
        // length with the server's product count.
        waitFor("products", () -> LUser.getProductList(RuntimeEnvironment.getApplication()).length() == server.state.products.size());
        // The first stored product is CPL-100, the same part shown in the trip items tests.
        assertEquals("CPL-100", LUser.getProductList(RuntimeEnvironment.getApplication()).optJSONObject(0).optString("part_no"));
    }
}
