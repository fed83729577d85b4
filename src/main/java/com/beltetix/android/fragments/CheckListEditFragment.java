/*
 * Shows server-defined checklist sections as groups of checkboxes and sends the ticked item IDs,
 * together with the trip fields held by the host activity, when the user saves. onCreateView reads
 * an optional "trip" argument and starts the load chain. loadChecklists fetches the section
 * template, then either loadTripChecklists fetches the items already assigned to that trip or
 * rendering starts at once. renderChecklists passes each section to renderSections, which builds
 * the checkbox rows. The checkedIds list is rebuilt on every render, pre-filled with assigned IDs,
 * toggled by clicks and read by onSaveClick. The swipe-refresh widget is disabled for gestures and
 * serves only as a loading spinner.
 */
package com.beltetix.android.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.TripEditActivity;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckListEditFragment extends Fragment implements AsyncTaskListener<Boolean, String> {

    /**
     * Host activity, obtained by casting getActivity(); onSaveClick reads the trip's form fields,
     * dates, technicians and IDs from it.
     */
    private TripEditActivity activity;
    /**
     * Null when creating a trip. When it is set, the assigned items are fetched and the save
     * button reads "update".
     */
    private JSONObject trip;

    //CheckList
    JSONArray assignedItems = new JSONArray();
    /**
     * Section list taken from the "result" of the sections request; each entry supplies
     * ChecklistType, BdpObjType, Name and Children.
     */
    JSONArray tripChecklistsTemplate;
    private JSONObject checklistSection;
    private LayoutInflater inflater;
    private int systemId;
    private int systemType;
    private final String systemName = "";
    /**
     * Overwritten for each template entry in renderChecklists, so renderSections and
     * getIndicatorColor see the section currently being built.
     */
    private int checklistType;
    private NestedScrollView scrollWrapper;
    private CheckBox cbAllItems;
    /**
     * Replaced for every section, so after rendering it holds only the last section's boxes.
     */
    private CheckBox[] cbs;
    /**
     * BdpObjType of the section being rendered; it picks the row indicator colour.
     */
    private int type = 0;
    private View view;
    /**
     * Item IDs as strings, the same form used for checkbox tags, so contains and remove match by
     * value.
     */
    private ArrayList<String> checkedIds = new ArrayList<>();


    public CheckListEditFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Utils.l("CheckListFragment", "onCreateView");

        view = inflater.inflate(R.layout.fragment_trip_checklists_edit, container, false);
        scrollWrapper = view.findViewById(R.id.scrollWrapper);
        try {

            this.activity = (TripEditActivity) getActivity();
            this.inflater = inflater;

            // A "trip" argument holds the trip as a JSON string and means an existing trip is
            // being edited.
            if (getArguments() != null && getArguments().containsKey("trip")) {
                trip = new JSONObject(getArguments().getString("trip"));
                Button btnCreate = view.findViewById(R.id.btnCreateATrip);
                btnCreate.setText(R.string.update);
            }
            SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.red);
            // Only the pull gesture is turned off; setRefreshing still shows the spinner during
            // requests.
            view.findViewById(R.id.swipeRefresh).setEnabled(false);
            cbAllItems = scrollWrapper.findViewById(R.id.cbSelectAll);

            // Maps the checklist type to a button style; BDPTheme remains when no type matches.
            int theme = R.style.BDPTheme;

            if (checklistType == Const.ChecklistType.System) {
                theme = R.style.btnBlue;
            } else if (checklistType == Const.ChecklistType.Tower) {
                theme = R.style.btnGreen;
            } else if (checklistType == Const.ChecklistType.Faucet) {
                theme = R.style.btnOrange;
            }

            view.getContext().setTheme(theme);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Attached after the try block, so the save button is wired even when argument parsing
        // throws.
        view.findViewById(R.id.btnCreateATrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        // Starts the load chain every time the view is created; each render replaces any earlier
        // one.
        loadChecklists();
        return view;
    }

    /**
     * First step of the load chain: shows the spinner and fetches the section template. On failure
     * the spinner stops, a toast appears and no sections are drawn.
     */
    public void loadChecklists() {
        SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setRefreshing(true);

        String url = ApiUtils.prepareRequestURLWithParams("CheckListAPIver2.GetCheckListSections");
        Utils.l(url);
        JsonObjectRequest jsonobj = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        tripChecklistsTemplate = json.optJSONArray("result");

                        // With a trip, the assigned items must arrive before rendering so their
                        // boxes can start ticked.
                        if (trip != null) {
                            loadTripChecklists();
                        } else {
                            renderChecklists();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(false);
                        Toast.makeText(activity, R.string.error_loading_data, Toast.LENGTH_LONG).show();
                    }
                }
        );
        Global.sInstance.addToRequestQueue(jsonobj);
    }

    /**
     * Runs only for an existing trip. It fetches that trip's assigned items by its id, stores them
     * in assignedItems, then renders.
     */
    private void loadTripChecklists() {

        String params = ApiUtils.serializeStringForParam(trip.optString("id"));
        String url = ApiUtils.prepareRequestURLWithParams("CheckListAPIver2.GetTripChecklistItems", params);
        Utils.l(url);
        JsonObjectRequest jsonobj = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        assignedItems = json.optJSONArray("result");
                        renderChecklists();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(false);
                        Toast.makeText(activity, R.string.error_loading_data, Toast.LENGTH_LONG).show();
                    }
                }
        );
        Global.sInstance.addToRequestQueue(jsonobj);
    }

    /**
     * Only the IDs in checkedIds are sent. The list holds every ticked item: items already
     * assigned are added while rendering, and clicks toggle them in or out.
     */
    private void onSaveClick() {
        // Joins the IDs with commas and drops the trailing one, e.g. ["12","7"] gives "12,7,",
        // then "12,7". An empty list stays "" because the trim is skipped.
        String checklist = "";
        for (Iterator<String> iter = checkedIds.iterator(); iter.hasNext(); ) {
            checklist += iter.next() + ",";
        }
        if (checklist.length() > 0) {
            checklist = checklist.substring(0, checklist.length() - 1);
        }

        // Any exception while collecting values, such as parseInt on a non-numeric location or
        // customer id, is caught. The host then switches to tab 0 and nothing is sent.
        try {
            addOrUpdateTrip(
                    activity.tripId,
                    ((EditText) activity.findViewById(R.id.edtTitle)).getText().toString(),
                    ((EditText) activity.findViewById(R.id.edtDescription)).getText().toString(),
                    Integer.parseInt(activity.locid),
                    activity.parentId,
                    Const.EventType.Trip,
                    false,
                    activity.dtFrom,
                    activity.dtTo,
                    activity.techIds,
                    false, true,
                    activity.internalType,
                    Integer.parseInt(activity.customerId),
                    ((EditText) activity.findViewById(R.id.edtSO)).getText().toString(),
                    checklist
            );
        } catch (Exception e) {
            e.printStackTrace();
            activity.selectTab(0);
        }
    }

    /**
     * Sends the trip as one GET request whose parameters are positional: strings are serialized,
     * while ints and booleans are passed through toString. Both dates use the "yyyy-MM-dd h:mm a"
     * pattern.
     */
    private void addOrUpdateTrip(String tripId, String Title, String Description, int LocationId, int ParentId, int CurrentEventType, boolean Allday, Date StartDate, Date EndDate, String Technicians, boolean sendEmailInstructions, boolean requireRSVP, int internalType, int customerID, String OS, String Checklists) {
        String sd = Utils.formatDateTime(StartDate, "yyyy-MM-dd h:mm a");
        String ed = Utils.formatDateTime(EndDate, "yyyy-MM-dd h:mm a");
        SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setRefreshing(true);

        // The argument order here must match the server method's parameter order; swapping two
        // entries of the same type would still build a valid URL.
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.insertOrUpdateTrip",
                ApiUtils.serializeStringForParam(tripId),
                ApiUtils.serializeStringForParam(Title),
                ApiUtils.serializeStringForParam(Description),
                Integer.toString(LocationId),
                Integer.toString(ParentId),
                Integer.toString(CurrentEventType),
                Boolean.toString(Allday),
                ApiUtils.serializeStringForParam(sd),
                ApiUtils.serializeStringForParam(ed),
                ApiUtils.serializeStringForParam(Technicians),
                Boolean.toString(sendEmailInstructions),
                Boolean.toString(requireRSVP),
                Integer.toString(internalType),
                Integer.toString(customerID),
                ApiUtils.serializeStringForParam(OS),
                ApiUtils.serializeStringForParam(Checklists));
        Utils.l(url);
        // Shows the spinner until a response or an error arrives; both paths turn it off before
        // the toast.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.l(response.toString());
                        SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
                        mSwipeRefreshLayout.setRefreshing(false);

                        // Only a positive "result" counts as success and closes the screen.
                        // Otherwise the spinner stops, the user is told and stays here, as on a
                        // failed request.
                        if (response.optInt("result", 0) > 0) {

                            Toast.makeText(activity, R.string.event_created, Toast.LENGTH_SHORT).show();
                            activity.finish();
                        } else {
                            Toast.makeText(activity, R.string.request_sent_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(false);
                        // A network or HTTP failure leaves the user on the screen with the
                        // selections intact, so saving can be retried.
                        Toast.makeText(activity, R.string.request_sent_error, Toast.LENGTH_LONG).show();
                    }
                });
        Global.sInstance.addToRequestQueue(jsonRequest);
    }

    /**
     * Clears the container and checkedIds before rebuilding, so a repeated render neither
     * duplicates views nor keeps stale IDs; getCheckedStatus adds the assigned IDs back while the
     * boxes are built.
     */
    private void renderChecklists() {

        LinearLayout wrapper = scrollWrapper.findViewById(R.id.llCBItems);
        wrapper.removeAllViews();
        checkedIds = new ArrayList<>();

        SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setRefreshing(false);

        for (int i = 0; i < tripChecklistsTemplate.length(); i++) {
            // These fields must be set before renderSections runs, because it reads them instead
            // of taking them as arguments.
            checklistType = tripChecklistsTemplate.optJSONObject(i).optInt("ChecklistType");
            type = tripChecklistsTemplate.optJSONObject(i).optInt("BdpObjType");
            renderSections(tripChecklistsTemplate.optJSONObject(i).optString("Name"), tripChecklistsTemplate.optJSONObject(i).optJSONArray("Children"));
        }

    }


    /**
     * Inflates one section view, sets its title and adds one checkbox row for each child item. The
     * section is appended to the container only after all its rows are built. A row that throws,
     * for example when "Name" is missing, is skipped while the other rows still render.
     */
    private void renderSections(String title, JSONArray selectedItems) {

        int theme = R.style.BDPTheme;

        if (checklistType == Const.ChecklistType.System) {
            theme = R.style.btnBlue;
        } else if (checklistType == Const.ChecklistType.Tower) {
            theme = R.style.btnGreen;
        } else if (checklistType == Const.ChecklistType.Faucet) {
            theme = R.style.btnOrange;
        }

        LinearLayout wrapper = scrollWrapper.findViewById(R.id.llCBItems);
        LinearLayout newView;
        newView = (LinearLayout) inflater.inflate(R.layout.item_checklist_section, wrapper, false);

        LinearLayout llWrapper = newView.findViewById(R.id.llWrapper);
        llWrapper.getContext().setTheme(theme);
        llWrapper.setOrientation(LinearLayout.VERTICAL);

        // Sized to the child count; a slot stays null when its row fails.
        cbs = new CheckBox[selectedItems.length()];

        TextView tvTitle = newView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        for (int i = 0; i < selectedItems.length(); i++) {
            try {
                JSONObject obj = selectedItems.getJSONObject(i);

                LinearLayout newLinearLayoutCB = (LinearLayout) inflater.inflate(R.layout.item_checkbox, llWrapper, false);
                newLinearLayoutCB.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                newLinearLayoutCB.getContext().setTheme(theme);
                cbs[i] = newLinearLayoutCB.findViewById(R.id.cbItem);
                // The label is the item name plus its children's names in small text, e.g. "Clean"
                // with children A and B becomes "Clean<small><br/>A<br/>B".
                cbs[i].setText(Html.fromHtml(obj.getString("Name") + getChildrenHtml(obj.optJSONArray("Children"))));

                // ID 12 gives the tag "12", the same string getCheckedStatus adds with
                // Integer.toString, so clicks toggle the same entry.
                cbs[i].setTag(obj.optString("ID"));
                // Besides returning the state, this call adds the ID to checkedIds when the item
                // is already assigned.
                cbs[i].setChecked(getCheckedStatus(obj.optInt("ID")));
                cbs[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking adds an unticked ID and removes a ticked one, so the list
                        // follows the box state as long as it began in sync.
                        String clid = (String) v.getTag();
                        if (checkedIds.contains(clid)) {
                            checkedIds.remove(clid);
                        } else {
                            checkedIds.add(clid);
                        }
                    }
                });

                View vIndicator = newLinearLayoutCB.findViewById(R.id.vIndicator);
                // System sections get blue and Tower green; every other object type gets orange.
                vIndicator.setBackgroundColor(
                        (type == Const.BdpObjType.System ? getResources().getColor(R.color.blue) :
                                (type == Const.BdpObjType.Tower ? getResources().getColor(R.color.green) :
                                        getResources().getColor(R.color.orange)))
                );

                llWrapper.addView(newLinearLayoutCB);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        wrapper.addView(newView);
        // The scroll area becomes visible once the first section is added.
        scrollWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Scans assignedItems for an entry whose "clid" equals the item ID. On the first match it
     * records the ID and stops, so one call adds at most one entry; with no match it returns false
     * and adds nothing.
     */
    private Boolean getCheckedStatus(int tcid) {
        Boolean found = false;
        for (int i = 0; i < assignedItems.length(); i++) {
            if (assignedItems.optJSONObject(i).optInt("clid") == tcid) {
                found = true;
                checkedIds.add(Integer.toString(tcid));
                break;
            }
        }

        return found;
    }

    /**
     * Returns "" for an empty array; otherwise it opens a small tag and puts each child name after
     * a line break.
     */
    private String getChildrenHtml(JSONArray array) {
        String html = "";
        if (array.length() != 0) {
            html += "<small>";
            for (int i = 0; i < array.length(); i++) {
                html += "<br/>" + array.optJSONObject(i).optString("Name");
            }
        }
        return html;
    }


    /**
     * Tests run in a fixed order and the first match wins. A System object with a LineCleaning
     * checklist gives dark gray. A System object with a ValueAddedOptions checklist skips the
     * earlier tests and gives white. Any case not matched stays blue.
     */
    private int getIndicatorColor() {
        int color = getResources().getColor(R.color.blue);

        if (type == Const.BdpObjType.System && checklistType == Const.ChecklistType.LineCleaning) {
            color = getResources().getColor(R.color.dark_gray);
        } else if (type == Const.BdpObjType.System && checklistType == Const.ChecklistType.System) {
            color = getResources().getColor(R.color.blue);
        } else if (type == Const.BdpObjType.Tower) {
            color = getResources().getColor(R.color.green);
        } else if (type == Const.BdpObjType.Faucet) {
            color = getResources().getColor(R.color.orange);
        } else if (checklistType == Const.ChecklistType.ValueAddedOptions) {
            color = getResources().getColor(android.R.color.white);
        }

        return color;
    }


    @Override
    public void onCallBack(Boolean result, String json) {
    }
}
