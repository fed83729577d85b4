/*
 * Shows one trip, parsed from the "trip" extra, as four pager pages at fixed positions: details at
 * 0, tasks or survey at 1 (chosen by "issurvey"), systems at 2 and items at 3. Every page gets the
 * same trip string. On each page change, onPageSelected hides all the activity's buttons and shows
 * the ones the page and the LUser flags allow. The button listeners cast the fragment at a fixed
 * index, so the page order and those indices must change together. The menu either edits the trip,
 * which replaces this screen, or cancels it, and the cancel result comes back through onCallBack.
 */
package com.beltetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.beltetix.android.adapters.MyPagerAdapter;
import com.beltetix.android.fragments.SurveyFragment;
import com.beltetix.android.fragments.SystemFragment;
import com.beltetix.android.fragments.TasksFragment;
import com.beltetix.android.fragments.TripDetailsFragment;
import com.beltetix.android.fragments.TripItemsFragment;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Ui;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trip in tabs: details, tasks (or survey photos), systems and items. The buttons of the
 * activity layout are shown per page and call the page's fragment.
 */
public class TripActivity extends ToolbarActivity implements ViewPager.OnPageChangeListener, AsyncTaskListener<Boolean, JSONObject> {
    public ViewPager mViewPager;
    /**
     * The positions in this list are the pager positions that the button listeners and reloadTasks
     * rely on.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public JSONObject trip;

    /**
     * onPageSelected hides every button listed here before showing the ones for the new page.
     */
    private static final int[] FABS = {R.id.btnCheckIn, R.id.btnCheckOut, R.id.fabImage, R.id.fabCamera,
            R.id.fabAddExpense, R.id.fabWrite, R.id.fabAddSystem, R.id.fabOpenChecklist};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);
        setMenu(true);

        try {
            trip = new JSONObject(getIntent().getStringExtra("trip"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTitle(Ui.getTripTitle(trip));

        Bundle args = new Bundle();
        args.putString("trip", trip.toString());
        fragments.add(Fragment.instantiate(this, TripDetailsFragment.class.getName(), args));
        // A survey trip puts SurveyFragment at index 1, which is why reloadTasks and the checklist
        // button check the type there.
        fragments.add(Fragment.instantiate(this, (trip.optBoolean("issurvey") ? SurveyFragment.class : TasksFragment.class).getName(), args));
        fragments.add(Fragment.instantiate(this, SystemFragment.class.getName(), args));
        fragments.add(Fragment.instantiate(this, TripItemsFragment.class.getName(), args));

        mViewPager = findViewById(R.id.viewpager);
        // The tabs show icons only (setTabIcons).
        mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), fragments, Collections.nCopies(fragments.size(), "")));
        mViewPager.addOnPageChangeListener(this);
        // Opens on the page given in "view_pager_index", or on the details page when that extra is
        // missing.
        mViewPager.setCurrentItem(getIntent().getIntExtra("view_pager_index", 0));

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(mViewPager);
        setTabIcons(tabs, new Integer[]{R.drawable.ic_event_available_24dp, R.drawable.ic_check_circle_24dp,
                R.drawable.ic_build_black_24px, R.drawable.ic_action_doc});

        // The pager does not report the page it starts on.
        onPageSelected(mViewPager.getCurrentItem());

        // These casts assume that page 1 is a SurveyFragment, as it is on a survey trip.
        findViewById(R.id.fabCamera).setOnClickListener(v -> ((SurveyFragment) fragments.get(1)).onTakePhoto(v));
        findViewById(R.id.fabImage).setOnClickListener(v -> ((SurveyFragment) fragments.get(1)).onSelectImage(v));
        findViewById(R.id.fabAddSystem).setOnClickListener(v -> ((SystemFragment) fragments.get(2)).addSystem());
        findViewById(R.id.fabOpenChecklist).setOnClickListener(v -> {
            // The ticked faucets are saved; on success SystemFragment turns to the tasks page and
            // calls reloadTasks, which opens the faucet checklist for them.
            String faucets = ((SystemFragment) fragments.get(2)).getSelectedCheckboxes();
            // The faucet ids are handed over only when the checklist request starts and page 1 is
            // a tasks page.
            if (((SystemFragment) fragments.get(2)).makeChecklistRequest() && fragments.get(1) instanceof TasksFragment) {
                ((TasksFragment) fragments.get(1)).openFaucetsIds = faucets;
            }
        });
        findViewById(R.id.fabAddExpense).setOnClickListener(v ->
                ((TripItemsFragment) fragments.get(3)).showExpenseDialog(Integer.MIN_VALUE, 0, "", null, null));
        findViewById(R.id.fabWrite).setOnClickListener(v -> {
            Intent intent = new Intent(this, SignatureActivity.class);
            intent.putExtra("trip", trip.toString());
            startActivity(intent);
        });

        showTermsDialogIfNeeded();
    }

    /**
     * On a survey trip page 1 is not a TasksFragment, so nothing reloads.
     */
    public void reloadTasks() {
        if (fragments.get(1) instanceof TasksFragment) {
            ((TasksFragment) fragments.get(1)).loadTasks();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        for (int id : FABS) {
            ((FloatingActionButton) findViewById(id)).hide();
        }
        findViewById(R.id.tvCheckHelp).setVisibility(View.GONE);

        // The pager position equals the list index, because the adapter pages this list.
        Fragment page = fragments.get(position);
        if (page instanceof TasksFragment) {
            // The page's check-in state and event status decide the check buttons; the boolean
            // argument is false here and true for the survey page.
            Ui.setCheckStatus(((TasksFragment) page).isCheckedIn, this, position, false, ((TasksFragment) page).eventStatus);
        } else if (page instanceof SurveyFragment) {
            Ui.setCheckStatus(((SurveyFragment) page).isCheckedIn, this, position, true, ((SurveyFragment) page).eventStatus);
        } else if (page instanceof SystemFragment) {
            ((FloatingActionButton) findViewById(R.id.fabOpenChecklist)).show();
            if (LUser.allowSystemBuilder) {
                ((FloatingActionButton) findViewById(R.id.fabAddSystem)).show();
            }
        } else if (page instanceof TripItemsFragment) {
            if (LUser.showExpenses) {
                ((FloatingActionButton) findViewById(R.id.fabAddExpense)).show();
            }
            // The signature button shows only while the trip has no signature.
            if (!((TripItemsFragment) page).hasSignature) {
                ((FloatingActionButton) findViewById(R.id.fabWrite)).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trip_activity_menu, menu);
        menu.findItem(R.id.menuItemEditTrip).setVisible(LUser.allowTripEdit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItemEditTrip) {
            // The edited trip shows in the lists again; this screen's copy would be out of date.
            Intent intent = new Intent(this, TripEditActivity.class);
            intent.putExtra("trip", trip.toString());
            startActivity(intent);
            finish();
            return true;
        }
        // Any item other than edit or cancel goes to ToolbarActivity.
        if (item.getItemId() != R.id.menuItemCancelTrip) {
            return super.onOptionsItemSelected(item);
        }
        // This activity is the listener, so the cancel result reaches onCallBack.
        Ui.showCancelTripDialog(this, trip, this);
        return true;
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jResponse) {
        if (isError) {
            if (jResponse != null && jResponse.has("message")) {
                Toast.makeText(this, jResponse.optString("message"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_loading_data, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The reply's "method" is matched as a suffix of the full method name, so either
        // "CancelTrip" or the full name matches.
        if ("TechnicianAPIver2.CancelTrip".endsWith(jResponse.optString("method"))) {
            try {
                Ui.onTripCancelled(this, jResponse);
            } catch (JSONException e) {
                Toast.makeText(this, R.string.error_parsing_data, Toast.LENGTH_LONG).show();
            }
        }
    }
}
