/*
 * Shows a trip's checklist sections with animated status icons and drives check-in and check-out
 * for that trip. The trip arrives as a JSON string argument; each resume schedules two API calls,
 * for the trip's checklists and for its check-in status, and both answers come back through
 * onCallBack, which tells them apart by the "method" field. The checklist answer fills
 * tripChecklists, which FindSections uses to show sections and animate icons, and which the click
 * handlers use to pick the section passed to CheckListActivity. Check-in and check-out buttons
 * live in the hosting activity and send the last known location with the trip id.
 */
package com.beltetix.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.beltetix.android.CheckListActivity;
import com.beltetix.android.R;
import com.beltetix.android.TripActivity;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Ui;
import com.beltetix.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the listener of every CallApi it starts, so all API results, successful or not,
 * arrive in onCallBack.
 */
public class TasksFragment extends Fragment implements AsyncTaskListener<Boolean, JSONObject> {
    public JSONObject trip;
    private View view;
    /**
     * Last icon resource shown in each visible section slot, in the order the sections appear in
     * tripChecklists; zero means no icon has been set yet, which makes the next change a
     * first-start animation.
     */
    private final int[] iconsResIds = new int[5];
    /**
     * Trip status read from the trip's "status" field, defaulting to 0, and passed on to
     * Ui.setCheckStatus.
     */
    public int eventStatus = 0;
    public boolean isCheckedIn = false;

    /**
     * Null until the first checklist response arrives; the click handlers and the faucet shortcut
     * search it by ChecklistType.
     */
    private JSONArray tripChecklists;
    /**
     * Counts the icons animated in the current FindSections pass, so each one starts a little
     * later than the one before.
     */
    private int step = 0;
    private int currentViewIndex = 0;
    /**
     * When set before the checklist response arrives, the faucet checklist is opened with these
     * ids as soon as the checklists load, and the field is then cleared.
     */
    public String openFaucetsIds = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        try {
            // A missing or unparsable "trip" argument throws here, leaving trip null so the
            // activity is finished below.
            trip = new JSONObject(getArguments().getString("trip"));
            eventStatus = trip.optInt("status", 0);
            view = inflater.inflate(R.layout.fragment_trip_tasks, container, false);
            // An empty safety text resource hides the safety text, its header and the guide
            // header.
            if(getResources().getString(R.string.safety).length() == 0){
                view.findViewById(R.id.tvSafety).setVisibility(View.GONE);
                view.findViewById(R.id.tvSafetyHeader).setVisibility(View.GONE);
                view.findViewById(R.id.tvGuideHeader).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(trip == null){
            getActivity().finish();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTasks();
    }

    /**
     * Created on first use and shared by every loadTasks call, so onPause can cancel whatever load
     * is still pending.
     */
    Handler loadTasksHandler = null;
    public void loadTasks(){
        if(trip == null){
            if(getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        // Delay loading while another tab of the trip is shown
        int delay = (getActivity() != null && getActivity() instanceof TripActivity && ((TripActivity)getActivity()).mViewPager.getCurrentItem() != 1) ? 2500 : 0;
        if(loadTasksHandler == null) loadTasksHandler = new Handler();
        loadTasksHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay, and the calls below need
                // its context.
                if(!isAdded() || getActivity() == null)
                    return;

                try {
                    new CallApi(TasksFragment.this, "CheckListAPIver2.GetTripChecklistsVer2", getContext())
                            .execute(ApiUtils.serializeStringForParam(trip.optString("id")));
                    new CallApi(TasksFragment.this, "TechnicianAPIver2.GetTripCheckInOutStatus", getContext())
                            .execute(ApiUtils.serializeStringForParam(trip.optString("id")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
        // Runs on every resume, so the click listeners are set again each time the tasks are
        // reloaded.
        SetupButtons();
    }

    @Override
    public void onPause() {
        // Drops a load still waiting on its delay, so no API call is started after the fragment
        // has paused.
        if(loadTasksHandler!= null) loadTasksHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private void onBtnChecklistClick(View v, int checklistType) {
        try {
            Intent i = new Intent(getActivity().getApplicationContext(), CheckListActivity.class);
            i.putExtra("trip", trip.toString());  // Pass String data
            // The section is matched by ChecklistType in tripChecklists, so this needs the
            // checklists to have loaded.
            i.putExtra("checklistSection", getTripChecklistSection(checklistType).toString());

            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the first checklist whose ChecklistType equals section, or null when none matches;
     * an entry that is not an object or has no integer type is logged and skipped.
     */
    private JSONObject getTripChecklistSection(int section){

        JSONObject checklist = null;
        for(int tc = 0; tc < tripChecklists.length(); tc++)
        {
            try {
                checklist = tripChecklists.getJSONObject(tc);
                if(checklist.getInt("ChecklistType") == section) {
                    return checklist;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject result) {
        // A result can arrive after the fragment is detached, when getActivity and view may no
        // longer be usable.
        if(!isAdded())
            return;

        if (isError){
            // The server's own "message" is shown when present; otherwise a generic loading error
            // is shown.
            if(result != null && result.has("message")){
                Toast.makeText(getActivity(), result.optString("message"), Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(getActivity(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
            }
            return;
        }

        try {
            // Matches when the response's "method" is a suffix of the full name, so a bare
            // "GetTripChecklistsVer2" matches as well as the full name.
            if ("CheckListAPIver2.GetTripChecklistsVer2".endsWith(result.optString("method")))
            {
                view.findViewById(R.id.llLoading).setVisibility(View.GONE);
                tripChecklists = result.getJSONArray("result");
                // Redraws the section rows and icons from the new list, so each reload animates
                // only the icons whose status changed.
                FindSections();

                if(openFaucetsIds != null){
                    Intent i = new Intent(getActivity().getApplicationContext(), CheckListActivity.class);
                    i.putExtra("trip", trip.toString());  // Pass String data
                    i.putExtra("ids", openFaucetsIds);
                    i.putExtra("checklistSection", getTripChecklistSection(Const.ChecklistType.Faucet).toString());
                    startActivity(i);
                    // Cleared so the faucet checklist opens only once, not again on the next
                    // reload.
                    openFaucetsIds = null;
                }
            }else if ("TechnicianAPIver2.CheckInVer2".endsWith(result.optString("method"))){
                trip.put("eventLogType", Const.EventLogType.CheckIn);
                isCheckedIn = true;
                // The pager's current item is passed so the check status is shown for the visible
                // tab.
                Ui.setCheckStatus(true, getActivity(), ((TripActivity) getActivity()).mViewPager.getCurrentItem(), false, eventStatus);
            }else if ("TechnicianAPIver2.CheckOutVer2".endsWith(result.optString("method"))) {
                trip.put("eventLogType", Const.EventLogType.CheckOut);
                isCheckedIn = false;
                // A completed check-out closes the whole trip screen.
                getActivity().finish();
                Toast.makeText(getActivity(), R.string.checked_out, Toast.LENGTH_SHORT).show();
            }else if ("TechnicianAPIver2.CheckOutAndSetTripStatusVer2".endsWith(result.optString("method"))) {
                trip.put("eventLogType", Const.EventLogType.CheckOut);
                isCheckedIn = false;
                getActivity().finish();
                Toast.makeText(getActivity(), R.string.checked_out_with_status, Toast.LENGTH_SHORT).show();
            }else if ("TechnicianAPIver2.GetTripCheckInOutStatus".endsWith(result.optString("method"))) {
                int r = result.getInt("result");

                // 0 is treated like a check-out, so a trip with no check-in record shows as not
                // checked in.
                if(r == Const.EventLogType.CheckOut || r == 0){
                    isCheckedIn = false;
                    Ui.setCheckStatus(false, getActivity(), ((TripActivity) getActivity()).mViewPager.getCurrentItem(), false, eventStatus);
                }else{
                    isCheckedIn = true;
                    Ui.setCheckStatus(true, getActivity(), ((TripActivity) getActivity()).mViewPager.getCurrentItem(), false, eventStatus);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void SetupButtons() {
        //region ---------- CHECKLIST SECTIONS ----------------
        view.findViewById(R.id.llLineCleaningWrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnChecklistClick(v, Const.ChecklistType.LineCleaning);
            }
        });
        view.findViewById(R.id.llSystemsWrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnChecklistClick(v, Const.ChecklistType.System);
            }
        });
        view.findViewById(R.id.llTowersWrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnChecklistClick(v, Const.ChecklistType.Tower);
            }
        });
        view.findViewById(R.id.llFaucetsWrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnChecklistClick(v, Const.ChecklistType.Faucet);
            }
        });
        view.findViewById(R.id.llVaoWrap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnChecklistClick(v, Const.ChecklistType.ValueAddedOptions);
            }
        });
        //endregion

        getActivity().findViewById(R.id.btnCheckOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trips flagged isFrontMan must pick a final trip status before checking out;
                // other trips check out directly.
                if(trip.optBoolean("isFrontMan")){
                    final String[] items = {
                        getResources().getString(R.string.trip_status_completed),
                        getResources().getString(R.string.trip_status_partial),
                        getResources().getString(R.string.trip_status_nowork)
                    };

                    // Creating and Building the Dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.set_status);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            int status = 0;
                            // Dialog rows map in order to Completed, PartialyCompleted and
                            // NoWorkPerformed; an index outside 0 to 2 would send status 0.
                            if (item == 0) {
                                status = Const.EventStatus.Completed;
                            } else if (item == 1) {
                                status = Const.EventStatus.PartialyCompleted;
                            } else if (item == 2) {
                                status = Const.EventStatus.NoWorkPerformed;
                            }
                            // The chosen status is sent with the trip id and the last known
                            // latitude and longitude from LUser.
                            new CallApi(TasksFragment.this, "TechnicianAPIver2.CheckOutAndSetTripStatusVer2", getContext())
                                .execute(ApiUtils.serializeStringForParam(trip.optString("id")), Integer.toString(status), Double.toString(LUser.lastLat), Double.toString(LUser.lastLong));
                        }
                    });
                    builder.create().show();
                }else { //Normal Check out
                    new CallApi(TasksFragment.this, "TechnicianAPIver2.CheckOutVer2", getContext())
                            .execute(ApiUtils.serializeStringForParam(trip.optString("id")), Double.toString(LUser.lastLat), Double.toString(LUser.lastLong));
                }
            }
        });

        getActivity().findViewById(R.id.btnCheckIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CallApi(TasksFragment.this, "TechnicianAPIver2.CheckInVer2", getContext())
                        .execute(ApiUtils.serializeStringForParam(trip.optString("id")), Double.toString(LUser.lastLat), Double.toString(LUser.lastLong));
            }
        });
    }
    /**
     * Expects the wrap's first child to be a ViewGroup whose second child is the ImageView. Each
     * call takes the next slot of iconsResIds, so calls must follow the order of the sections in
     * the list.
     */
    private void getIconView(View view, String status) {
        ViewGroup parent = (ViewGroup) view;
        ViewGroup innerContainer = (ViewGroup)parent.getChildAt(0);
        View v = innerContainer.getChildAt(1);
        int iconResId = getIconStatusResId(status);
        // A changed icon is animated in, with a first start when the slot was still 0; an
        // unchanged nonzero icon is set again without animation.
        if(iconResId != iconsResIds[currentViewIndex]) {
            animate((ImageView) v, iconResId, iconsResIds[currentViewIndex] == 0);
            iconsResIds[currentViewIndex] = iconResId;
        }else if (iconsResIds[currentViewIndex] != 0) {
            ((ImageView)v).setImageResource(iconsResIds[currentViewIndex]);
        }
        currentViewIndex++;

    }

    /**
     * Picks by substring: text containing "Comp" gives the done icon, otherwise text containing
     * "Part" gives the partial icon, and anything else gives the no-work icon.
     */
    private int getIconStatusResId(String status){
        if(status.contains("Comp")){
            return R.drawable.ic_done_96dp;
        }else if(status.contains("Part")){
            return R.drawable.ic_more_horiz_96dp;
        }
        return R.drawable.ic_no_work_circle;
    }

    private void FindSections(){

        // Both counters restart so icon slots begin at 0 and the animation stagger begins at step
        // 0 on every pass.
        currentViewIndex = 0;
        step = 0;
        JSONObject checklist = null;
        for(int tc = 0; tc < tripChecklists.length(); tc++)
        {
            try {
                ((TextView)view.findViewById(R.id.btnFaucets)).setText(Const.getRegionString(getString(R.string.faucets)));
                ((TextView)view.findViewById(R.id.btnTowers)).setText(Const.getRegionString(getString(R.string.towers)));
                ((TextView)view.findViewById(R.id.btnSystems)).setText(getString(R.string.systems));
                ((TextView)view.findViewById(R.id.btnLineCleaning)).setText(getString(R.string.line_cleaning));

                // The section labels are set on each pass through the loop, so a list with no
                // entries leaves them as they are.
                checklist = tripChecklists.getJSONObject(tc);
                // The "Completed" text is shown as the section's completion line and also chooses
                // its icon.
                final String status = checklist.optString("Completed");
                // Each known type shows its row, updates its icon and fills its completion text;
                // entries of any other type are ignored.
                if(checklist.optInt("ChecklistType") == Const.ChecklistType.LineCleaning) {
                    view.findViewById(R.id.llLineCleaningWrap).setVisibility(View.VISIBLE);
                    getIconView(view.findViewById(R.id.llLineCleaningWrap), status);
                    ((TextView)view.findViewById(R.id.tvLineCleaningCompletion)).setText(status);
                }else if(checklist.optInt("ChecklistType") == Const.ChecklistType.System) {
                    view.findViewById(R.id.llSystemsWrap).setVisibility(View.VISIBLE);
                    getIconView(view.findViewById(R.id.llSystemsWrap), status);
                    ((TextView)view.findViewById(R.id.tvSystemsCompletion)).setText(status);
                }else if(checklist.optInt("ChecklistType") == Const.ChecklistType.Tower) {
                    view.findViewById(R.id.llTowersWrap).setVisibility(View.VISIBLE);
                    getIconView(view.findViewById(R.id.llTowersWrap), status);
                    ((TextView)view.findViewById(R.id.tvTowersCompletion)).setText(status);
                }else if(checklist.optInt("ChecklistType") == Const.ChecklistType.Faucet) {
                    view.findViewById(R.id.llFaucetsWrap).setVisibility(View.VISIBLE);
                    getIconView(view.findViewById(R.id.llFaucetsWrap), status);
                    ((TextView)view.findViewById(R.id.tvFaucetsCompletion)).setText(status);
                }else if(checklist.optInt("ChecklistType") == Const.ChecklistType.ValueAddedOptions) {
                    view.findViewById(R.id.llVaoWrap).setVisibility(View.VISIBLE);
                    getIconView(view.findViewById(R.id.llVaoWrap), status);
                    ((TextView)view.findViewById(R.id.tvVaoCompletion)).setText(status);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A bad entry shows a toast and the loop goes on to the next entry.
                Toast.makeText(getActivity(), "Error occured", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void animate(final ImageView v, final int newResId, final boolean firstStart){
        Utils.l(firstStart + ":" + step);
        // This icon's own step, for the grow that starts once the shrink ends.
        final int ownStep = step;
        // On a first start the icon stays invisible until its grow begins in onAnimationEnd.
        v.setVisibility(firstStart ? ImageView.INVISIBLE : ImageView.VISIBLE);
        // Shrinks the icon from full size to nothing around its centre.
        ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(firstStart ? 10 : 80);
        // Staggers the icons in a pass. For example, on a first load steps 0, 1 and 2 start
        // shrinking at 0, 100 and 200 ms; on a later change they start at 0, 150 and 300 ms.
        animation.setStartOffset(firstStart ? 100 * step : 150 * step);
        animation.setInterpolator(new AnticipateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The new image is swapped in only while the icon is scaled to nothing, so the
                // change is hidden.
                v.setImageResource(newResId);

                ScaleAnimation scaleUp = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleUp.setDuration(200);
                // A first start adds its own stagger, 0, 50 and 100 ms for steps 0 to 2; a later
                // change waits a fixed 100 ms.
                scaleUp.setStartOffset(firstStart ? ownStep * 50 : 100 );
                scaleUp.setInterpolator(new OvershootInterpolator());
                v.startAnimation(scaleUp);
                v.setVisibility(ImageView.VISIBLE);
            }
        });
        v.startAnimation(animation);
        // Only icons that actually change advance step, so unchanged sections add no delay to the
        // ones after them.
        step++;
    }
}
