/*
 * Shows one checklist section of a trip as swipeable tabs. onCreate reads the trip, the section
 * and optional system details from the intent extras into fields. intialiseViewPager then chooses
 * the first tab from the checklist type and adds system and notes tabs. Each page change shows the
 * floating button that fits the current fragment, and those buttons call into that fragment or
 * open a note composer. Cancelling the trip from the menu reports back through onCallBack.
 */
package com.beltetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.beltetix.android.adapters.MyPagerAdapter;
import com.beltetix.android.fragments.CheckListFragment;
import com.beltetix.android.fragments.NotesFragment;
import com.beltetix.android.fragments.SystemFragment;
import com.beltetix.android.fragments.SystemSelectFragment;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.Ui;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListActivity extends ToolbarActivity implements
        ViewPager.OnPageChangeListener,
        AsyncTaskListener<Boolean, JSONObject>, TabLayout.OnTabSelectedListener {

    /**
     * Kept in step with the tab titles list: index i here is page i of the pager and the fragment
     * the floating buttons act on.
     */
    private List<Fragment> fragments;

    private JSONObject trip, checklistSection;

    private ViewPager mViewPager;

    private int clid;

    /**
     * Zero or empty means the intent gave no system; only set values are passed on to the first
     * tab, and they steer which tab that is.
     */
    private int systemId = 0;
    private int systemType = 0;
    private String systemName = "";

    private JSONArray todos, selectedItems;

    private int checklistType;

    final private String objType = "";

    /**
     * Optional "ids" extra, forwarded untouched to the first tab only when non-empty.
     */
    private String selectedIds = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checklist_tabs_coord);

        setMenu(true);

        // All buttons start hidden; the onPageSelected(0) call below then shows the one for the
        // first page.
        hideAllFabs();

        try {
            if (getIntent().hasExtra("ids")) {
                selectedIds = getIntent().getStringExtra("ids");
            }

            trip = new JSONObject(getIntent().getExtras().getString("trip"));
            checklistSection = new JSONObject(getIntent().getExtras().getString("checklistSection"));
            // "ChecklistType" is required: getInt throws when it is missing, and that lands in the
            // catch below like any parse failure.
            checklistType = checklistSection.getInt("ChecklistType");

            if (getIntent().getExtras().containsKey("systemId")) {
                systemId = getIntent().getExtras().getInt("systemId");

            }

            if (getIntent().getExtras().containsKey("systemType")) {
                systemType = getIntent().getExtras().getInt("systemType");

            }

            if (getIntent().getExtras().containsKey("systemName")) {
                systemName = getIntent().getExtras().getString("systemName");
            }

            todos = new JSONArray();

            selectedItems = new JSONArray();

            clid = getIntent().getExtras().getInt("clid");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        setTitle(Ui.getTripTitle(trip));

        intialiseViewPager();

        // Setting item 0 on a fresh ViewPager does not report a page change, so the first page's
        // button is shown by calling the listener directly.
        onPageSelected(0);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabSave);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save button acts only when the current page is a checklist fragment; on
                // other pages the click does nothing.
                if (fragments.get(mViewPager.getCurrentItem()) instanceof CheckListFragment) {
                    ((CheckListFragment) fragments.get(mViewPager.getCurrentItem())).saveCheckList();
                }

            }
        });


        FloatingActionButton fabWrite = (FloatingActionButton) findViewById(R.id.fabWrite);
        fabWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CheckListActivity.this, MessageCompose.class);

                // The composer receives a JSON string marking a note for this trip, with objType
                // "0" and an empty type.
                JSONObject data = new JSONObject();
                try {
                    data.put("objType", "0");
                    data.put("isNote", true);
                    data.put("type", "");
                    data.put("tripId", trip.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                intent.putExtra("msg", data.toString());
                startActivity(intent);
            }
        });

        FloatingActionButton fabOpenChecklist = (FloatingActionButton) findViewById(R.id.fabOpenChecklist);
        fabOpenChecklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening a checklist is delegated to the system fragment when it is the current
                // page.
                if (fragments.get(mViewPager.getCurrentItem()) instanceof SystemFragment) {
                    ((SystemFragment) fragments.get(mViewPager.getCurrentItem())).makeChecklistRequest();
                }
            }
        });

        showTermsDialogIfNeeded();
    }

    private void intialiseViewPager() {
        fragments = new Vector<>();

        List<String> titles = new ArrayList<>();

        // Full bundle for the first tab, carrying the selection and system details; the smaller b
        // below, with only trip and clid, goes to the system and notes tabs.
        Bundle bundle = new Bundle();
        bundle.putString("trip", trip.toString());
        bundle.putInt("clid", clid);

        // pass selectedIds
        if (selectedIds.length() > 0) {
            bundle.putString("selectedIds", selectedIds);
        }

        bundle.putString("checklistSection", checklistSection.toString());

        if (systemId > 0) {
            bundle.putInt("systemId", systemId);
        }

        if (systemType > 0) {
            bundle.putInt("systemType", systemType);
        }

        if (systemName.length() > 0) {
            bundle.putString("systemName", systemName);
        }

        Bundle b = new Bundle();
        b.putString("trip", trip.toString());
        b.putInt("clid", clid);

        //add system select fragment
        if (systemId == 0 && (checklistType == Const.ChecklistType.LineCleaning || checklistType == Const.ChecklistType.System)) {

            // With no system chosen yet for a line-cleaning or system checklist, the first tab is
            // the system picker.
            fragments.add(Fragment.instantiate(this, SystemSelectFragment.class.getName(), bundle));
            titles.add(getString(R.string.systems));

        } else if (systemType == 0 && checklistType == Const.ChecklistType.ValueAddedOptions) {

            // Value-added options test systemType rather than systemId: with none set, the picker
            // comes first as well.
            fragments.add(Fragment.instantiate(this, SystemSelectFragment.class.getName(), bundle));
            titles.add(getString(R.string.systems));

        } else if (checklistType != Const.ChecklistType.Faucet) {
            // Otherwise a checklist tab comes first, unless the type is Faucet, which gets no
            // first tab at all.
            fragments.add(Fragment.instantiate(this, CheckListFragment.class.getName(), bundle));
            titles.add(getString(R.string.checklist));
        }


        // Example: a Faucet section yields two pages, system and notes, and the system page takes
        // the checklist title, so titles still match fragments one to one; every other type yields
        // three.
        fragments.add(Fragment.instantiate(this, SystemFragment.class.getName(), b));
        fragments.add(Fragment.instantiate(this, NotesFragment.class.getName(), b));

        if (checklistType == Const.ChecklistType.Faucet) {
            titles.add(getString(R.string.checklist));
        } else {
            titles.add(getString(R.string.system));
        }

        titles.add(getString(R.string.notes));


        MyPagerAdapter pageAdapter = new MyPagerAdapter(super.getSupportFragmentManager(), fragments, titles);


        mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(pageAdapter);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);


        // 4 dp is converted to pixels for this screen, e.g. 8 px at a density of 2.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);

        setTabsNew(mViewPager);
    }

    private void setTabsNew(ViewPager mPager) {
        TabLayout tabs = (TabLayout) findViewById(R.id.tabsNew);
        // Tab taps move the pager through onTabSelected; setupWithViewPager then builds the tabs
        // from the pager's adapter.
        tabs.setOnTabSelectedListener(this);

        themeTabsNew(tabs, false);

        tabs.setupWithViewPager(mPager);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // After hiding all four, the button matching the page's fragment type is shown; the system
        // picker page is left with none.
        hideAllFabs();

        if (fragments.get(position) instanceof CheckListFragment) {
            ((FloatingActionButton) findViewById(R.id.fabSave)).show();

        } else if (fragments.get(position) instanceof SystemFragment) {
            ((FloatingActionButton) findViewById(R.id.fabOpenChecklist)).show();

        } else if (fragments.get(position) instanceof NotesFragment) {
            ((FloatingActionButton) findViewById(R.id.fabWrite)).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trip_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuItemCancelTrip:
                // This activity is passed as the listener, so the cancel request's outcome arrives
                // in onCallBack.
                Ui.showCancelTripDialog(this, trip, this);


                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jResponse) {

        if (isError) {
            // A message supplied by the server is preferred; otherwise a generic loading error is
            // shown.
            if (jResponse != null && jResponse.has("message")) {
                Toast.makeText(this, jResponse.optString("message"), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(this, R.string.error_loading_data, Toast.LENGTH_LONG).show();

            }

        } else {
            try {
                // A success is acted on when the response's method passes a suffix check against
                // the cancel-trip call; Ui.onTripCancelled then handles it.
                if ("TechnicianAPIver2.CancelTrip".endsWith(jResponse.optString("method"))) {
                    Ui.onTripCancelled(this, jResponse);
                }

            } catch (JSONException e) {
                // Failures while handling the response are reported as toasts instead of ending
                // the screen.
                Toast.makeText(this, R.string.error_parsing_data, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        }
    }

    private void hideAllFabs() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabSave);
        fab.hide();

        FloatingActionButton fabWrite = (FloatingActionButton) findViewById(R.id.fabWrite);
        fabWrite.hide();

        FloatingActionButton fabAddSystem = (FloatingActionButton) findViewById(R.id.fabAddSystem);
        fabAddSystem.hide();

        FloatingActionButton fabOpenChecklist = (FloatingActionButton) findViewById(R.id.fabOpenChecklist);
        fabOpenChecklist.hide();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the pager on the page of the tapped tab.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
