/*
 * Shows the system tree of one trip location (systems, stations, towers and faucets) with a
 * checkbox per faucet for the trip's faucet checklist, and sends edits and checklist changes to
 * the server. Loading is a chain of four CallApi requests, each started from onCallBack when the
 * previous answer arrives: pending change requests, then the system tree (cached in LUser.systems
 * by location id), then the trip's checklist items, then its checklist sections, after which
 * DrawLayout builds the rows. Two flags follow that chain and the checklist update, and the swipe
 * spinner stops only when both are set. Row menus and dialogs send insert-or-update requests
 * through the Volley queue, and each success reloads the chain; faucet edits open
 * SystemChangeRequestFragment instead. makeChecklistRequest sends every drawn faucet checkbox's
 * tcid and state in one request.
 */
package com.beltetix.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.CheckListActivity;
import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.TripActivity;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.FormPostRequest;
import com.beltetix.android.utils.IconizedMenu;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemFragment extends Fragment implements AsyncTaskListener<Boolean, JSONObject> {

    private LayoutInflater inflater;
    private View view;
    private LinearLayout llSystem;
    /**
     * The trip, parsed from the "trip" argument. Its "id" goes to the checklist calls, "locid"
     * keys the system tree and the pending requests, and "eid" goes to the save requests and the
     * change-request dialogs.
     */
    private JSONObject trip;
    private CallApi call;
    private FloatingActionButton fab, fabOpenChecklist;
    /**
     * Trip checklist items from GetTripChecklistItems. Entries whose objType is Faucet are matched
     * to faucets by objId to give each checkbox its tcid and its first checked state.
     */
    private JSONArray checklist;
    /**
     * Every faucet checkbox of the latest draw, in draw order. It is null until the first draw,
     * which SetupSaveParams treats as not yet loaded.
     */
    private ArrayList<CheckBox> cbs;
     /**
      * The trip's faucet checklist section, or null when the trip has none. Its
      * SectionChecklistItems decide which faucets show a checkbox.
      */
     JSONObject checklistSection;
    private SwipeRefreshLayout srl;
    /**
     * Preset type names. The index is the system type minus one, both when a system without
     * typename is drawn and when the dialog's spinner position is turned into a type id.
     */
    String[] presets;
    private AlertDialog addDialog;
    /**
     * Comma-joined checkbox tags and their matching 1/0 states, built by SetupSaveParams for the
     * checklist update.
     */
    private String tcids;
    private String tcvalues;
    int currentItemId = Integer.MIN_VALUE;
    /**
     * Scroll offset saved when a reload starts and restored when the system tree arrives.
     */
    private int oldScrollY = 0;
    private NestedScrollView scrollView;
    /**
     * Pending system change requests for the location. A faucet's open request is the entry whose
     * oldId equals the faucet's fid.
     */
    private JSONArray mPendingRequests = null;
    /**
     * Spinner flags: setLayoutsVisibility stops the refresh indicator only when both are true.
     * LoadData clears both, the pending-request answer sets isPendingRequestsLoaded, and the
     * checklist-items answer sets isSystemLoaded. A checklist update clears isSystemLoaded again
     * until its reply arrives.
     */
    private boolean isSystemLoaded = false;
    private boolean isPendingRequestsLoaded = false;
    /**
     * Holds the same checkboxes as cbs, in one list that is cleared on each draw;
     * getSelectedCheckboxes reads from it.
     */
    private final List<CheckBox> cbFaucets = new ArrayList<>();
    /**
     * When false, DrawLayout leaves each checkbox's visibility as the row layout sets it.
     */
    public boolean showCheckboxes=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order must stay as it is, because types 1 to 5 map to indices 0 to 4.
        this.presets = new String[5];
        presets[0] = getResources().getString(R.string.system_type_glycol);
        presets[1] = getResources().getString(R.string.system_type_direct_draw);
        presets[2] = getResources().getString(R.string.system_type_air_cooled);
        presets[3] = getResources().getString(R.string.system_type_juice);
        presets[4] = getResources().getString(R.string.system_type_post_mix);

        try {
            // The "trip" argument must hold a JSON string. If it is missing or malformed, the
            // catch below skips the rest of setup, and view may come back null.
            this.trip = new JSONObject(getArguments().getString("trip"));

           // A "showcb" of 0 turns off per-faucet checkbox visibility. Any other value, or no
           // value, lets DrawLayout show or hide each box by checklist membership.
           if(getArguments().getInt("showcb",1)==0){
               showCheckboxes=false;
           }
            this.inflater = inflater;
            this.view = inflater.inflate(R.layout.fragment_trip_system, container, false);
            this.llSystem = view.findViewById(R.id.llSystem);
            this.srl = view.findViewById(R.id.swipeRefresh);
            this.srl.setColorSchemeResources(R.color.blue, R.color.red);
            // A swipe down reruns the whole load chain.
            this.srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    LoadData();
                }
            });
            fab = getActivity().findViewById(R.id.fabAddSystem);
            fabOpenChecklist = getActivity().findViewById(R.id.fabOpenChecklist);
            ((TextView)view.findViewById(R.id.tvFaucets)).setText(Const.getRegionString(getString(R.string.faucet)));
            ((TextView)view.findViewById(R.id.tvTower)).setText(Const.getRegionString(getString(R.string.tower)));
            this.scrollView = view.findViewById(R.id.scrollView);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        // Each return to the screen starts the full reload chain.
        super.onResume();
        try {
            LoadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any LoadData run that is still waiting out its delay, so a paused fragment does
        // not start a load. A run that has already started keeps going.
        if (loadDataHandler != null)
            loadDataHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Last request of the reload chain. It asks for the trip's checklist sections; onCallBack
     * picks the faucet section from the answer and then draws.
     */
    public void LoadChecklists() {
        this.call = new CallApi(this, "CheckListAPIver2.GetTripChecklistsVer2", getContext());
        this.call.execute(ApiUtils.serializeStringForParam(trip.optString("id")));
    }

    Handler loadDataHandler = null;
    /**
     * Starts the reload chain after a delay. The delay is 2500 ms when the host is TripActivity
     * and its pager is not on page index 2; otherwise it is 0, so the run comes on the next loop
     * turn. Each call posts its own run and earlier runs stay queued, so two calls within the
     * delay start two chains.
     */
    public void LoadData() {
        int delay = 0;
        if (this.getActivity() != null && this.getActivity() instanceof TripActivity && ((TripActivity) this.getActivity()).mViewPager.getCurrentItem() != 2)
            delay = 2500;
        if (loadDataHandler == null)
            loadDataHandler = new Handler();
        loadDataHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed run may fire after the fragment has been detached, so it does
                // nothing then.
                if (!isAdded() || getActivity() == null) return;
                try {

                    // Clearing both flags before the first request keeps the spinner on until the
                    // checklist items arrive.
                    isSystemLoaded = false;
                    isPendingRequestsLoaded = false;
                    setLayoutsVisibility();
                    oldScrollY = scrollView.getScrollY();
                    new CallApi(SystemFragment.this, "TechnicianAPIver2.GetPendingSystemChangeRequests", getContext())
                            .execute(trip.optString("locid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Returns the first section whose ChecklistType is the faucet type, or null when no section
     * has it.
     */
    private JSONObject getSection(JSONArray checklistSections) throws JSONException {
        for (int i = 0; i < checklistSections.length(); i++) {
            if (checklistSections.getJSONObject(i).optInt("ChecklistType") == Const.ChecklistType.Faucet)
                return checklistSections.getJSONObject(i);
        }
        return null;
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jsonObject) {
        if (!isAdded()) return;
        try {
            if ("CheckListAPIver2.GetTripChecklistsVer2".endsWith(jsonObject.optString("method"))) {
                this.checklistSection = getSection(jsonObject.getJSONArray("result"));
                DrawLayout(false);
            } else if ("TechnicianAPIver2.GetSystem".endsWith(jsonObject.optString("method"))) {
                // The tree is cached per location id in the shared LUser.systems. DrawLayout reads
                // it from there, not from this answer.
                LUser.systems.remove(Integer.valueOf(trip.getInt("locid")));
                LUser.systems.put(trip.getInt("locid"), jsonObject.getJSONArray("result"));
                scrollView.setScrollY(oldScrollY);
                new CallApi(this, "CheckListAPIver2.GetTripChecklistItems", getContext())
                        .execute(ApiUtils.serializeStringForParam(trip.optString("id")));
            } else if ("TechnicianAPIver2.GetPendingSystemChangeRequests".endsWith(jsonObject.optString("method"))) {
                try {
                    // If result is not an array, the previous list is kept and the chain still
                    // goes on.
                    mPendingRequests = jsonObject.getJSONArray("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                isPendingRequestsLoaded = true;
                new CallApi(this, "TechnicianAPIver2.GetSystem", getContext()).execute(trip.optString("locid"));
            } else if ("CheckListAPIver2.GetTripChecklistItems".endsWith(jsonObject.optString("method"))) {
                this.checklist = jsonObject.optJSONArray("result");
                isSystemLoaded = true;
                LoadChecklists();
            }
            setLayoutsVisibility();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any section item's "ObjId" (with a capital O, unlike the "objId" used in
     * checklist) equals the faucet id.
     */
    private boolean isFaucetInCLItems(int fid, JSONArray SectionChecklistItems) {
        for (int i = 0; i < SectionChecklistItems.length(); i++) {
            if (SectionChecklistItems.optJSONObject(i).optInt("ObjId") == fid)
                return true;
        }
        return false;
    }

    /**
     * Rebuilds the whole tree from LUser.systems for the trip's location. Each system row holds
     * its station rows inside its first child, each station holds its towers and each tower its
     * faucets, so a tap on a row folds its subtree. With checkServiceable true, every serviceable
     * faucet in the checklist section is also ticked. An exception stops the draw partway, and the
     * rows added so far stay on screen.
     */
    private void DrawLayout(boolean checkServiceable) {
        try {
            if (!isAdded()) return;
            // New lists on each draw, so saves and selections only see the checkboxes now on
            // screen.
            cbs = new ArrayList<>();
            cbFaucets.clear();
            llSystem.removeAllViews();
            final AppCompatButton btnShowOnlyServiceable;
            // The serviceable button row is inflated straight into llSystem, so it comes first,
            // ahead of the systems.
            LinearLayout serviceableLayout = (LinearLayout) this.inflater.inflate(R.layout.show_only_serviceable_cb, this.llSystem, true);
            btnShowOnlyServiceable = (AppCompatButton) serviceableLayout.getChildAt(0);
            btnShowOnlyServiceable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btnView) {
                    // The redraw inflates a new button, and with checkServiceable true that button
                    // is not made visible again.
                    btnView.setVisibility(View.GONE);
                    DrawLayout(true);
                }
            });
            JSONArray systems = LUser.systems.get(this.trip.getInt("locid"));

            // system
            int pad = Utils.dpToPixel(8, this.view.getContext());
            // Set by the first serviceable faucet and never reset, so it covers every system drawn
            // so far.
            boolean hasServiceableItems = false;
            for (int i = 0; i < systems.length(); i++) {
                JSONObject system = systems.getJSONObject(i);
                int sysid = system.getInt("sysid");
                final String sysname = system.optString("name");
                    LinearLayout systemLayout = (LinearLayout) this.inflater.inflate(R.layout.system_row, llSystem, false);
                final String systemType;
                // A server-supplied type name takes precedence over the preset lookup.
                if (system.has("typename")) {
                    systemType = system.optString("typename", "");
                } else {
                    // Without "typename", "type" (1 to 5, Const.SystemType) picks its preset, with
                    // a default of 1. A value outside 1..5 throws, and the catch below abandons
                    // the rest of the draw.
                    systemType = presets[system.optInt("type", 1) - 1];
                }
                    ((TextView) systemLayout.findViewById(R.id.tvItemTitle)).setText(Html.fromHtml(sysname + " <small>- " + systemType.toLowerCase() + "</small>"));
                ((TextView) systemLayout.findViewById(R.id.tvItemTitle)).setGravity(Gravity.CENTER);
                systemLayout.findViewById(R.id.ivSystemIndicator).setVisibility(View.GONE);
                systemLayout.setBackgroundColor(getResources().getColor(R.color.system_bg));
                // A tap on the system row folds or unfolds its stations.
                setToggleListener(systemLayout, true);

                // Without builder rights the options button is hidden. With them it opens the
                // system menu, where -1 means no parent, no brand and no distributor.
                if(!LUser.allowSystemBuilder){
                    systemLayout.findViewById(R.id.btnOptions).setVisibility(View.GONE);
                }else{
                final int finalSysid = sysid;
                systemLayout.findViewById(R.id.btnOptions).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openPopup(view, Const.BdpObjType.System, finalSysid, systemType, -1, sysname, -1, "", -1, "");
                    }
                });
                }


                // station
                JSONArray stations = system.getJSONArray("stations");
                // Each station row is nested inside its system row.
                for (int j = 0; j < stations.length(); j++) {
                    final int stid = stations.getJSONObject(j).getInt("stid");
                        final String stationName = stations.getJSONObject(j).optString("name");
                        LinearLayout stationLayout = (LinearLayout) this.inflater.inflate(R.layout.system_row, llSystem, false);
                    stationLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                    ((TextView) stationLayout.findViewById(R.id.tvItemTitle)).setTextColor(Color.WHITE);
                    ((TextView) stationLayout.findViewById(R.id.tvItemTitle)).setText(stationName);
                    setToggleListener(stationLayout, true);
                    if(!LUser.allowSystemBuilder){
                        stationLayout.findViewById(R.id.btnOptions).setVisibility(View.GONE);
                    }else {
                        final int finalSysid1 = sysid;
                        stationLayout.findViewById(R.id.btnOptions).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openPopup(view, Const.BdpObjType.Station, stid, "", finalSysid1, stationName, -1, "", -1, "");
                            }
                        });
                    }
                    // Tower
                    JSONArray towers = stations.getJSONObject(j).getJSONArray("towers");
                    // Each tower row is nested inside its station row.
                    for (int k = 0; k < towers.length(); k++) {
                        final int tid = towers.getJSONObject(k).getInt("tid");
                            final String towerName = towers.getJSONObject(k).optString("name");
                            LinearLayout towerLayout = (LinearLayout) this.inflater.inflate(R.layout.system_row, llSystem, false);
                            ImageButton btnAddFaucet = towerLayout.findViewById(R.id.btnAddChild);
                        towerLayout.setBackgroundColor(getResources().getColor(R.color.green));
                        ((TextView) towerLayout.findViewById(R.id.tvItemTitle)).setText(towerName);
                        ((TextView) towerLayout.findViewById(R.id.tvItemTitle)).setTextColor(Color.WHITE);
                        setToggleListener(towerLayout, true);
                        // Non-builders can add faucets only through the tower's add-child button,
                        // which opens the change-request dialog. Builders add them through the
                        // options menu.
                        if(!LUser.allowSystemBuilder){
                            towerLayout.findViewById(R.id.btnOptions).setVisibility(View.GONE);
                            btnAddFaucet.setVisibility(View.VISIBLE);
                            btnAddFaucet.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    addFaucet(tid);
                                }
                            });

                        }else {
                        towerLayout.findViewById(R.id.btnOptions).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openPopup(view, Const.BdpObjType.Tower, tid, "", stid, towerName, -1, "", -1, "");
                            }
                        });}

                        // Faucet
                        JSONArray faucets = towers.getJSONObject(k).getJSONArray("faucets");
                        // Faucets are leaf rows nested inside their tower row.
                        for (int l = 0; l < faucets.length(); l++) {
                            // getBoolean throws when "serviceable" is missing, which ends the
                            // draw.
                            boolean serviceable = faucets.getJSONObject(l).getBoolean("serviceable");
                            if (!hasServiceableItems && serviceable) hasServiceableItems = true;

                            final int fid = faucets.getJSONObject(l).getInt("fid");
                                final String faucetName = faucets.getJSONObject(l).optString("name");
                                final int bid = faucets.getJSONObject(l).optInt("bid");
                                // A missing brand or distributor shows the not_available string.
                                final String bname = faucets.getJSONObject(l).optString("brand", getResources().getString(R.string.not_available));
                                final int did = faucets.getJSONObject(l).optInt("did");
                                final String dname = faucets.getJSONObject(l).optString("distributor", getResources().getString(R.string.not_available));

                                // is the faucet among the section's checklist items (none when the
                                // trip has no faucet section)
                                boolean isInCL = checklistSection != null && isFaucetInCLItems(fid, checklistSection.optJSONArray("SectionChecklistItems"));
                            if(!isInCL){
                                Utils.l("welgwekj",String.valueOf(checklistSection));
                            }
                            // This faucet's pending change request, or null when it has none.
                            final JSONObject fci = getSystemChangePendingRequest(fid);
                            LinearLayout faucetLayout = (LinearLayout) this.inflater.inflate(R.layout.system_row, llSystem, false);
                            ImageButton btn = faucetLayout.findViewById(R.id.btnEdit);
                                faucetLayout.findViewById(R.id.btnAddChild).setVisibility(View.GONE);
                            CheckBox cb = faucetLayout.findViewById(R.id.cbFaucet);
                                // INVISIBLE rather than GONE keeps the space, so faucet rows stay
                                // aligned whether or not they have a checkbox.
                                if(showCheckboxes) {
                                    if (isInCL)
                                        cb.setVisibility(View.VISIBLE);
                                    else
                                        cb.setVisibility(View.INVISIBLE);
                                }
                                // The tag is the checklist tcid, or -1 when no checklist item
                                // matches. SetupSaveParams and getSelectedCheckboxes read it back.
                                cb.setTag(getTcid(faucets.getJSONObject(l)));
                                cbFaucets.add(cb);
                                // The first state comes from the checklist's "checked" flag. A
                                // serviceable redraw can only turn a box on, never off.
                                cb.setChecked(isFaucetSelected(faucets.getJSONObject(l)));
                                if (serviceable) {
                                    faucetLayout.findViewById(R.id.ivServiceable).setVisibility(View.VISIBLE);
                                    if (checkServiceable && isInCL)
                                        cb.setChecked(true);
                                }
                                cbs.add(cb);
                                ((TextView) faucetLayout.findViewById(R.id.tvItemTitle)).setText(faucets.getJSONObject(l).optString("name"));
                                ((TextView) faucetLayout.findViewById(R.id.tvItemExtra)).setText(String.format("%s - %s", bname, dname));
                                // Faucet rows have no subtree, so they get no toggle.
                                setToggleListener(faucetLayout, false);
                            faucetLayout.setBackgroundColor(getResources().getColor(R.color.orange));
                                final int finalTid = tid;
                            // Builders get the full options menu. Everyone else gets an edit
                            // button that opens a change request, or just a notice when one is
                            // already pending.
                            if(LUser.allowSystemBuilder){
                                faucetLayout.findViewById(R.id.btnOptions).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openPopup(view, Const.BdpObjType.Faucet, fid, "", finalTid, faucetName, bid, bname, did, dname);
                                    }
                                });
                            }else{
                                faucetLayout.findViewById(R.id.btnOptions).setVisibility(View.GONE);
                                btn.setVisibility(View.VISIBLE);
                                if (fci == null) {
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            faucetChangeRequest(fid, faucetName, bid, bname, did, dname, finalTid);
                                        }
                                    });
                                } else {
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(getActivity(), R.string.faucet_change_pending, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }}

                                // A faucet with a pending change is dimmed and shows the requested
                                // name, brand and distributor, each marked with "* ".
                                if (fci != null) {
                                cb.setAlpha(0.5f);
                                final String bnamePending = fci.optString("brand", getResources().getString(R.string.not_available));
                                final String dnamePending = fci.optString("distributor", getResources().getString(R.string.not_available));
                                faucetLayout.findViewById(R.id.tvItemTitle).setAlpha(0.5f);
                                faucetLayout.findViewById(R.id.tvItemExtra).setAlpha(0.5f);
                                    ((TextView) faucetLayout.findViewById(R.id.tvItemTitle)).setText(String.format("* %s", fci.optString("name")));
                                    ((TextView) faucetLayout.findViewById(R.id.tvItemExtra)).setText(String.format("* %s", String.format("%s - %s", bnamePending, dnamePending)));
                            }
                                // The format always yields at least " - " (3 chars), so the extra
                                // line shows only when the brand or distributor text is not empty.
                                // Pending rows add "* ", so they always show it.
                                if(((TextView) faucetLayout.findViewById(R.id.tvItemExtra)).getText().length()>3){
                                    faucetLayout.findViewById(R.id.tvItemExtra).setVisibility(View.VISIBLE);
                                }
                                LinearLayout.LayoutParams faucetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // Faucets are spaced by half a pad and the last gets a full pad.
                                // For example, if pad comes to 16 px, the margins are 16 at the
                                // sides, 8 below each faucet but the last, and 16 below the last,
                                // with an elevation of 4.
                                faucetLayoutParams.setMargins(pad, 0, pad, l < faucets.length() - 1 ? pad / 2 : pad);
                                setElevation(faucetLayout, pad / 4);
                            ((ViewGroup) towerLayout.getChildAt(0)).addView(faucetLayout, faucetLayoutParams);
                            }
                            // A tower gets the full pad on both sides and below.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(pad, 0, pad, pad);
                            setElevation(towerLayout, pad / 4);
                        ((ViewGroup) stationLayout.getChildAt(0)).addView(towerLayout, layoutParams);
                    }
                    // Station rows sit flush inside their system with no margins.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    setElevation(stationLayout, pad / 4);
                    ((ViewGroup) systemLayout.getChildAt(0)).addView(stationLayout, layoutParams);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(pad, 0, pad, pad);
                // Systems are raised twice as high as the rows nested in them.
                setElevation(systemLayout, pad / 2);
                this.llSystem.addView(systemLayout, layoutParams);
                // Checked after each system, so the button appears once any system drawn so far
                // has a serviceable faucet.
                if (hasServiceableItems && !checkServiceable)
                    btnShowOnlyServiceable.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first checklist item that is a faucet with this fid as its objId gives the checkbox tag.
     * When none matches the result is -1, which still goes into the saved tcid list.
     */
    private int getTcid(JSONObject faucet) {
        for (int i = 0; i < checklist.length(); i++) {
            JSONObject item = checklist.optJSONObject(i);
            if (faucet.optInt("fid") == item.optInt("objId") && item.optInt("objType") == Const.BdpObjType.Faucet) {
                return item.optInt("tcid");
            }
        }

        return -1;
    }

    /**
     * True when any matching faucet item is checked, so a checked duplicate wins over an unchecked
     * one wherever they appear.
     */
    private boolean isFaucetSelected(final JSONObject faucet) {
        for (int i = 0; i < checklist.length(); i++) {
            final JSONObject item = checklist.optJSONObject(i);
            if (faucet.optInt("fid") == item.optInt("objId") && item.optInt("objType") == Const.BdpObjType.Faucet) {
                if (item.optBoolean("checked")) return true;
            }
        }
        return false;
    }

    /**
     * Container rows fold their children on tap, while leaf rows lose both the click and their
     * inner background.
     */
    private void setToggleListener(final ViewGroup layout, boolean innerLayoutToggle) {
        if (innerLayoutToggle) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ViewGroup systemLayout = (ViewGroup) ((ViewGroup) view).getChildAt(0);
                    // Children from index 2 on flip between VISIBLE and GONE, and the first two
                    // children of the inner container are left alone. Nested rows are appended
                    // after them, so a tap folds or unfolds the whole subtree.
                    for (int j = 2; j < systemLayout.getChildCount(); j++) {
                        View child = systemLayout.getChildAt(j);
                        if (child != null)
                            child.setVisibility(child.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                }
            });
        } else {
            layout.setOnClickListener(null);
            layout.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * View elevation exists only from API 21, so older devices draw the rows flat.
     */
    private void setElevation(View view, final int elevation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(elevation);
        }
    }


    /**
     * Add/edit dialog for systems, stations and towers. An editItemID of 0 or less (addSystem
     * passes Integer.MIN_VALUE) titles it Add, otherwise Edit; any type other than System or
     * Station is titled as a tower. Only a system gets the type spinner. For the other types,
     * parentId is sent in the spinner value's place.
     */
    private void showAddDialog(final int objType, final int editItemID, final String spiType, final int parentId, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only one dialog is kept, and showing a new one dismisses the old.
        if (addDialog != null && addDialog.isShowing())
            addDialog.dismiss();
        String text = getString(editItemID <= 0 ? R.string.add : R.string.edit) + " " + getString(objType == Const.BdpObjType.System ? R.string.system : objType == Const.BdpObjType.Station ? R.string.station : R.string.tower);
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.add_edit_system_dialog, null));
        builder.setTitle(text).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Utils.hideKeyboard(addDialog.findViewById(R.id.edtName));
                // Spinner position 0 becomes type 1, matching presets index = type - 1. For
                // example, picking the third preset sends 3.
                int spiTypeId = objType == Const.BdpObjType.System ? ((Spinner) addDialog.findViewById(R.id.spiType)).getSelectedItemPosition() + 1 : parentId;
                addOrUpdateItem(objType, editItemID, spiTypeId, ((TextView) addDialog.findViewById(R.id.edtName)).getText().toString());
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Utils.hideKeyboard(addDialog.findViewById(R.id.edtName));
            }
        });
        addDialog = builder.create();
        addDialog.show();
        // The dialog's views exist only after show(), so filling them has to wait until here.
        if (name != null)
            ((TextView) addDialog.findViewById(R.id.edtName)).setText(name);

        if (objType == Const.BdpObjType.System) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, presets);
            ((Spinner) addDialog.findViewById(R.id.spiType)).setAdapter(adapter);
            addDialog.findViewById(R.id.spiType).setVisibility(View.VISIBLE);
            if (spiType != null)
                ((Spinner) addDialog.findViewById(R.id.spiType)).setSelection(adapter.getPosition(spiType));
        }

        // Posted so the caret moves to the end and the keyboard opens after the dialog has been
        // laid out.
        addDialog.findViewById(R.id.edtName).post(new Runnable() {
            public void run() {
                ((EditText) addDialog.findViewById(R.id.edtName)).setSelection(((EditText) addDialog.findViewById(R.id.edtName)).getText().length());
                Utils.showKeyboard(getActivity(), addDialog.findViewById(R.id.edtName));
            }
        });
    }

    /**
     * Options menu for a row. Delete asks for confirmation. Edit opens the change-request dialog
     * for a faucet and the add/edit dialog otherwise. Any other item adds a child one level down,
     * using this row's id as the parent.
     */
    private void openPopup(View view, final int objType, final int id, final String spiType, final int parentId, final String name, final int bid, final String bname, final int did, final String dname) {
        try {
            IconizedMenu popup = new IconizedMenu(getActivity(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.system_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.menuItemDelete) {
                        showConfirm(objType, id, parentId);
                    } else if (menuItem.getItemId() == R.id.menuItemEdit) {
                        if (objType == Const.BdpObjType.Faucet) {
                            faucetChangeRequest(id, name, bid, bname, did, dname, parentId);
                        } else
                            showAddDialog(objType, id, spiType, parentId, name);
                    } else {
                        // System gives Station, Station gives Tower, and anything else gives
                        // Faucet. A faucet child goes through addFaucet with this id as the tower
                        // id.
                        int newType = objType == Const.BdpObjType.System ? Const.BdpObjType.Station : objType == Const.BdpObjType.Station ? Const.BdpObjType.Tower : Const.BdpObjType.Faucet;
                        if (newType == Const.BdpObjType.Faucet)
                            addFaucet(id);
                        else
                            showAddDialog(newType, Integer.MIN_VALUE, "", id, "");
                    }
                    return true;
                }
            });

            // Faucets have no children, so their menu has no add entry.
            if (objType == Const.BdpObjType.Faucet) {
                popup.getMenu().findItem(R.id.menuItemAdd).setVisible(false);
            } else {
                popup.getMenu().findItem(R.id.menuItemAdd).setTitle(getString(R.string.add) + " " + (objType == Const.BdpObjType.System ? getString(R.string.station) : objType == Const.BdpObjType.Station ? getString(R.string.tower) : getString(R.string.faucet)));
            }
            popup.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletion goes through the same insert-or-update calls as saving. The request carries the
     * item's id, with a blank name and, for faucets, -1 brand and distributor ids.
     */
    private void showConfirm(final int objType, final int id, final int parentId) {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.remove_item);
        alert.setMessage(R.string.are_you_sure);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (objType == Const.BdpObjType.Faucet)
                    addOrEditFaucet(id, "", -1, "", -1, "", parentId);
                else
                    addOrUpdateItem(objType, id, parentId, "");
            }
        });

        alert.setNegativeButton(R.string.no, null);
        alert.show();
    }

    /**
     * Turns on the swipe spinner. The next reload turns it off, or saveError does when the request
     * fails.
     */
    public void showLoading() {
        SwipeRefreshLayout srl = view.findViewById(R.id.swipeRefresh);
        srl.setRefreshing(true);
    }

    /**
     * A failed insert, update or delete stops the spinner and tells the user.
     */
    private final Response.ErrorListener saveError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded() || getContext() == null) return;
            srl.setRefreshing(false);
            Toast.makeText(getContext(), R.string.request_sent_error, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Sends a faucet save as a GET with parameters in this order: trip eid (-1 if missing), tower
     * id, faucet id, distributor id and name, brand id and name, faucet name. Success reloads the
     * whole chain.
     */
    private void addOrEditFaucet(final int faucetId, String faucetName, int brandId, String brandName, int distributorId, String distributorName, int parentId) {
        showLoading();
        int tripId = trip.optInt("eid", -1);
        final String url = "TechnicianAPIver2.InsertOrUpdateFaucet";

        Utils.hideKeyboard(getActivity().getCurrentFocus());
        String getUrl = ApiUtils.prepareRequestURLWithParams(url, Integer.toString(tripId), Integer.toString(parentId), Integer.toString(faucetId), Integer.toString(distributorId), ApiUtils.serializeStringForParam(distributorName), Integer.toString(brandId), ApiUtils.serializeStringForParam(brandName), ApiUtils.serializeStringForParam(faucetName));
        Utils.l(getUrl);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, getUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LoadData();
            }
        }, saveError);
        Global.sInstance.addToRequestQueue(jsObjRequest);
    }

    /**
     * Any type that is not System or Station is saved as a tower. Parameters, in order, are trip
     * eid, item id, then type or parent id, then name.
     */
    private void addOrUpdateItem(int objType, int editItemID, int spiType, String name) {
        SwipeRefreshLayout srl = view.findViewById(R.id.swipeRefresh);
        srl.setRefreshing(true);
        int tripId = trip.optInt("eid", -1);
        String url = objType == Const.BdpObjType.System ?
                "TechnicianAPIver2.InsertOrUpdateSystem" :
                objType == Const.BdpObjType.Station ? "TechnicianAPIver2.InsertOrUpdateStation" :
                        "TechnicianAPIver2.InsertOrUpdateTower";

        Utils.hideKeyboard(getActivity().getCurrentFocus());
        String getUrl = ApiUtils.prepareRequestURLWithParams(url, Integer.toString(tripId), Integer.toString(editItemID), Integer.toString(spiType), ApiUtils.serializeStringForParam(name));
        Utils.l(getUrl);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, getUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reload after saving redraws the tree and clears the spinner.
                LoadData();
            }
        }, saveError);
        Global.sInstance.addToRequestQueue(jsObjRequest);
    }

    /**
     * Entry point for adding a new system. Integer.MIN_VALUE marks that no item is being edited.
     */
    public void addSystem() {
        addOrEditSystem(Integer.MIN_VALUE, "", "");
    }

    private void addOrEditSystem(int id, String presetName, String name) {
        showAddDialog(Const.BdpObjType.System, id, presetName, -1, name);
    }

    /**
     * Opens the station dialog with locationId as the parent id.
     */
    private void addOrEditStation(int id, int locationId, String name) {
        showAddDialog(Const.BdpObjType.Station, id, "", locationId, name);
    }

    /**
     * Opens the tower dialog with locationId as the parent id.
     */
    private void addOrEditTower(int id, int locationId, String name) {
        showAddDialog(Const.BdpObjType.Tower, id, "", locationId, name);
    }

    /**
     * Opens the change-request dialog for a new faucet on the given tower, passing the location,
     * the trip eid and the tower id. This fragment is set as its target with request code 0.
     */
    private void addFaucet(int towerId) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putInt("extra_location_id", trip.optInt("locid"));
        args.putInt("extra_trip_id", trip.optInt("eid"));
        args.putInt("extra_tower_id", towerId);
        SystemChangeRequestFragment editNameDialogFragment = SystemChangeRequestFragment.newInstance(args);
        editNameDialogFragment.setTargetFragment(this, 0);
        editNameDialogFragment.show(fm, "fragment_system_change_request");
    }

    /**
     * Opens the change-request dialog for an existing faucet. If a request is already pending, the
     * form is filled from it, including its scrid and notes; otherwise it is filled from the
     * faucet's current values and the trip eid.
     */
    private void faucetChangeRequest(final int faucetId, String faucetName, int brandId, String brandName, int distributorId, String distributorName, final int tid) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle args = new Bundle();
        // check if pending request is available

        JSONObject fci = getSystemChangePendingRequest(faucetId);
        if (fci == null) {
            args.putInt("extra_trip_id", trip.optInt("eid"));
            args.putString("extra_faucet_name", faucetName);
            args.putInt("extra_brand_id", brandId);
            args.putString("extra_brand_name", brandName);
            args.putInt("extra_distributor_id", distributorId);
            args.putString("extra_distrubutor_name", distributorName);
        } else {
            args.putInt("system_change_request_id", fci.optInt("scrid"));
            args.putString("extra_faucet_name", fci.optString("name"));
            args.putInt("extra_brand_id", fci.optInt("bid"));
            args.putString("extra_brand_name", fci.optString("brand"));
            args.putInt("extra_distributor_id", fci.optInt("did"));
            args.putString("extra_distrubutor_name", fci.optString("distributor"));
            args.putString("extra_notes", fci.optString("notes"));
        }

        // Location, tower and faucet ids go to the dialog in both cases.
        args.putInt("extra_location_id", trip.optInt("locid"));
        args.putInt("extra_tower_id", tid);
        args.putInt("extra_faucet_id", faucetId);
        SystemChangeRequestFragment editNameDialogFragment = SystemChangeRequestFragment.newInstance(args);
        editNameDialogFragment.setTargetFragment(this, 0);
        editNameDialogFragment.show(fm, "fragment_system_change_request");
    }

    private void setLayoutsVisibility() {
        // The spinner stops only when both flags are true. Turning it on is posted to the main
        // loop instead of done right away.
        if (isPendingRequestsLoaded && isSystemLoaded)
            srl.setRefreshing(false);
        else
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    srl.setRefreshing(true);
                }
            });
    }

    /**
     * Returns the first pending request whose oldId equals the faucet id, or null. Entries that
     * cannot be read are skipped.
     */
    private JSONObject getSystemChangePendingRequest(int faucetId) {
        for (int i = 0; i < mPendingRequests.length(); i++) {
            try {
                JSONObject fci = mPendingRequests.getJSONObject(i);
                if (fci.getInt("oldId") == faucetId) {
                    return fci;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Joins the tags of checked boxes, each followed by a comma. For example, tags 11, 12 and -1
     * with the first and last checked give "11,-1,", and no checked boxes give an empty string.
     */
    public String getSelectedCheckboxes() {
        String selectedIds = "";
        for (int i = 0; i < cbFaucets.size(); i++) {
            if (cbFaucets.get(i).isChecked()) {
                selectedIds += cbFaucets.get(i).getTag() + ",";
            }
        }
        return selectedIds;
    }

    /**
     * Builds the update parameters from every checkbox of the last draw, checked or not. It
     * returns false, with a notice, when nothing has been drawn yet.
     */
    private boolean SetupSaveParams() {
        tcids = "";
        tcvalues = "";
        if (cbs == null) {
            if (isAdded() && getActivity() != null)
                Toast.makeText(getActivity(), "Please wait until system is loaded, then make a selection before applying the changes", Toast.LENGTH_LONG).show();
            return false;
        }
        // For example, tags 11, 12 and -1 with states on, off, on give tcids "11,12,-1," and
        // tcvalues "1,0,1,".
        for (int i = 0; i < cbs.size(); i++) {
            tcids += cbs.get(i).getTag().toString() + ",";
            tcvalues += (cbs.get(i).isChecked() ? "1" : "0") + ",";
        }
        return true;
    }

    /**
     * Sends the trip id with every drawn checkbox's tag and state. It returns true once the
     * request is queued, and false when nothing has been drawn yet or building the request throws.
     */
    public boolean makeChecklistRequest() {
        try {
            if (SetupSaveParams()) {
                String url = "CheckListAPIver2.UpdateChecklist";
                String getUrl = ApiUtils.prepareRequestURLWithParams(url, ApiUtils.serializeStringForParam(trip.optString("id")), ApiUtils.serializeStringForParam(tcids), ApiUtils.serializeStringForParam(tcvalues));
                postJson(getUrl);
                // Keeps the spinner running until the update answers. Any answer sets the flag
                // back.
                isSystemLoaded = false;
                setLayoutsVisibility();
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a checklist update and handles its reply. Both the success and the error path set
     * isSystemLoaded again and show a message, but only if the fragment is still attached.
     */
    public void postJson(String URL) throws Exception {
        Utils.l(URL);
        // The query string is sent as a form-encoded POST body to the bare URL.
        JsonObjectRequest jsObjRequest = new FormPostRequest(URL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!isAdded() || getActivity() == null) return;
                isSystemLoaded = true;
                setLayoutsVisibility();
                // Any reply that has an "error" key counts as a failure.
                if (response.has("error"))
                    Toast.makeText(getActivity(), R.string.request_sent_error, Toast.LENGTH_LONG).show();
                else if ("100001".equals(response.optString("id", "")) && response.optBoolean("result")) {
                    Toast.makeText(getActivity(), R.string.checklist_updated, Toast.LENGTH_LONG).show();
                    // After a successful update, a trip screen switches to page 1 and reloads its
                    // tasks, and a checklist screen closes. Other hosts stay here.
                    if (getActivity() instanceof TripActivity) {
                        ((TripActivity) getActivity()).mViewPager.setCurrentItem(1);
                        ((TripActivity) getActivity()).reloadTasks();
                    }else if (getActivity() instanceof CheckListActivity)
                        getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.request_sent_error, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded() || getContext() == null) return;
                isSystemLoaded = true;
                setLayoutsVisibility();
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        Global.sInstance.addToRequestQueue(jsObjRequest);
    }
}
