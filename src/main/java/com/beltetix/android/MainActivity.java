/*
 * Builds the post-login home screen: one TripsFragment per TRIP_LISTS entry, shown in a scrollable
 * tab pager, then starts side work (terms dialog, location, product list, push token, version
 * check). The same string resource id is each tab's title and the "type" argument the fragment
 * reads, and pickDate uses it to find the tabs to reload. LUser holds the shared state: its flags
 * gate the menu and the location upload, and currentDate links the date picker to the lists.
 * Network calls go through Global.sInstance's Volley queue.
 */
package com.beltetix.android;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.adapters.MyPagerAdapter;
import com.beltetix.android.fragments.TripsFragment;
import com.beltetix.android.util.VersionChecker;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

/**
 * The screen after login: the technician's trips in tabs, with the drawer for the rest of the app.
 */
public class MainActivity extends ToolbarActivity {
    /**
     * The order here is the tab order. Each id is both the tab title and the "type" given to
     * TripsFragment, so a new list needs a string id that TripsFragment handles.
     */
    private static final int[] TRIP_LISTS = {R.string.next, R.string.previous, R.string.by_date, R.string.open_trips, R.string.pending};
    /**
     * Kept so pickDate can reach the tab fragments after setup; it is filled once in onCreate.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setMenu(false);
        setMenuLabels();

        List<String> titles = new ArrayList<>();
        for (int type : TRIP_LISTS) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            Fragment fragment = new TripsFragment();
            fragment.setArguments(args);
            fragments.add(fragment);
            titles.add(getString(type));
        }
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), fragments, titles));
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        showTermsDialogIfNeeded();
        Utils.ReadLastLocation(this);
        // Location is read here only when requireLocationPermissions returns true.
        if (requireLocationPermissions()) {
            getLocation();
        }
        loadProducts();
        // The empty default means no token has been saved yet. A saved token is registered again
        // at each start, since registerToken stores it only after the server accepts it.
        String regId = getSharedPreferences("bdpPrefs", MODE_PRIVATE).getString("regId", "");
        if (regId.length() > 0) {
            MyFirebaseMessagingService.registerToken(this, regId);
        }
        VersionChecker.check(this);
    }

    /** The new-trip item shows only for users allowed to edit trips. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.menuItemNewTrip).setVisible(LUser.allowTripEdit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItemNewTrip) {
            startActivity(new Intent(this, TripEditActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.menuItemDate) {
            pickDate();
            return true;
        }
        // Items not handled here go to ToolbarActivity.
        return super.onOptionsItemSelected(item);
    }

    /** The picked day goes into LUser.currentDate, and the by-date and open tabs load it. */
    private void pickDate() {
        Calendar day = Calendar.getInstance();
        // The dialog opens on the day the lists currently show.
        day.setTime(LUser.currentDate);
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            // Only the date fields change, so the time of day from the old currentDate is kept.
            day.set(year, month, dayOfMonth);
            LUser.currentDate = day.getTime();
            for (Fragment fragment : fragments) {
                // Arguments are not null here, because onCreate sets them on every fragment in
                // this list.
                int type = fragment.getArguments().getInt("type");
                if (type == R.string.by_date || type == R.string.open_trips) {
                    ((TripsFragment) fragment).loadData(true);
                }
            }
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Called once the write permission is granted: a new message with a photo or file attached.
     */
    public void openCameraIntent() {
        Intent intent = new Intent(this, MessageCompose.class);
        intent.putExtra("attach", true);
        startActivity(intent);
    }

    /**
     * Saves the device's last known location, and sends it to the server when it moved.
     */
    public void getLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;
        try {
            // getProviders(true) lists only enabled providers, and the loop keeps the fix with the
            // latest timestamp. For example, a gps fix with time 5000 beats a network fix with
            // time 2000.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the lookup throws. The location then stays whatever was
            // found before the throw, possibly null.
            e.printStackTrace();
        }
        // Nothing is saved or sent when there is no fix, when the user has location services off,
        // or when Utils.isLocationUpdated returns false for the fix.
        if (location == null || !LUser.enableLocationServices || !Utils.isLocationUpdated(location)) {
            return;
        }
        LUser.SaveLocation(location, this);
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.UpdateLastKnownLocation2",
                Double.toString(location.getLatitude()), Double.toString(location.getLongitude()),
                ApiUtils.serializeStringForParam(Utils.getDeviceType(this)));
        Utils.l(url);
        // Both listeners are null, so the response and any error are ignored.
        Global.sInstance.addToRequestQueue(new JsonObjectRequest(Request.Method.GET, url, null, null, null));
    }

    private void loadProducts() {
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetExternalProductsList");
        Utils.l(url);
        // A response without a "result" array leaves the stored product list as it was.
        Global.sInstance.addToRequestQueue(new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            JSONArray products = response.optJSONArray("result");
            if (products != null) {
                LUser.setProductList(products.toString(), this);
            }
        }, null));
    }
}
