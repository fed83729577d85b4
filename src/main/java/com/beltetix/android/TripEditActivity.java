package com.beltetix.android;

import java.util.Date;

// SKELETON: completed by its issue.
public class TripEditActivity extends ToolbarActivity {
    public String tripId = "", locid, cid;
    public int parentId = Integer.MIN_VALUE;
    public int internalType;
    public Date dtFrom, dtTo;
    public String techIds = "", customerId = "-1";

    public void selectTab(int index) {
    }
}
