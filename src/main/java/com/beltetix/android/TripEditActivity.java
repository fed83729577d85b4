package com.beltetix.android;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.beltetix.android.adapters.MyPagerAdapter;
import com.beltetix.android.fragments.CheckListEditFragment;
import com.beltetix.android.fragments.TripEditDetailsFragment;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Ui;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a trip, or edits the one in the "trip" extra (a trip as the lists give it). Tab 0 holds
 * the details form, tab 1 the checklists and the button that saves the trip. The fragments keep
 * the form's values in the public fields; the save reads edtTitle, edtDescription and edtSO of tab
 * 0 through this activity, so both pages stay alive.
 */
public class TripEditActivity extends ToolbarActivity {
    public String tripId = "", locid, cid;
    public int parentId = Integer.MIN_VALUE;
    public int internalType;
    public Date dtFrom, dtTo;
    public String techIds = "", customerId = "-1";

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_edit);
        setMenu(true);

        Bundle details = new Bundle();
        Bundle checklists = new Bundle();
        String trip = getIntent().getStringExtra("trip");
        if (trip != null) {
            details.putString("trip", trip);
            checklists.putString("trip", trip);
            try {
                // The details form restores the rest; the customer and the type are kept here.
                JSONObject json = new JSONObject(trip);
                customerId = json.optString("customerId", "-1");
                internalType = json.optInt("internalType");
                setTitle(Ui.getTripTitle(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A new trip starts on the day the trip lists show.
            details.putLong("date", LUser.currentDate.getTime());
            setTitle(R.string.new_trip);
        }

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(Fragment.instantiate(this, TripEditDetailsFragment.class.getName(), details));
        fragments.add(Fragment.instantiate(this, CheckListEditFragment.class.getName(), checklists));
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.overview));
        titles.add(getString(R.string.checklist));

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setOffscreenPageLimit(fragments.size());
        mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), fragments, titles));
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(mViewPager);
        themeTabsNew(tabs, false);
    }

    public void selectTab(int index) {
        mViewPager.setCurrentItem(index);
    }
}
