package com.beltetix.android;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// SKELETON: completed by its issue.
public class TripActivity extends ToolbarActivity {
    public ViewPager mViewPager;
    public List<Fragment> fragments = new ArrayList<>();
    public JSONObject trip;

    public void reloadTasks() {
    }
}
