/*
 * Hosts one EventsLogFragment, typed as the event log, and connects the toolbar's location item to
 * it. The fragment holds the state: the activity asks it to show the location dialog and reads its
 * selectedLocationName to retitle the item.
 */
package com.beltetix.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.beltetix.android.fragments.EventsLogFragment;

/**
 * The technician's event log, page by page, optionally for one location.
 */
public class ReportsActivity extends ToolbarActivity {
    private EventsLogFragment eventLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        setMenu(true);
        setTitle(R.string.event_log);

        Bundle args = new Bundle();
        args.putInt("type", R.string.event_log);
        eventLog = new EventsLogFragment();
        eventLog.setArguments(args);
        // commitNow attaches the fragment before loadDataPost runs on the next line.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, eventLog).commitNow();
        eventLog.loadDataPost();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reports_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // After a location is picked the item shows its name.
        if (eventLog.selectedLocationName.length() > 0) {
            // An empty name keeps the title from the menu resource.
            menu.findItem(R.id.menuItemLocation).setTitle(eventLog.selectedLocationName);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItemLocation) {
            // The fragment handles the choice; the item's title changes the next time the menu is
            // prepared.
            eventLog.showLocationsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
