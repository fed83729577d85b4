/*
 * Shows one trip's checklist section as a tree of to-do items plus a list of systems, towers or
 * faucets the checklist applies to, and posts the changed items back to the server. onCreateView
 * reads the trip and section JSON from the fragment arguments, and LoadData starts two CallApi
 * requests. onCallBack routes each reply by its method name to createTodos and createItems, which
 * build the rows and read each box's saved state from the trip's assigned items by tcid. Each tap
 * toggles that box's tcid string in ChangedCheckoxes. saveCheckList then turns the cbs array and
 * that list into comma-separated tcids and values for the UpdateChecklist call.
 */
package com.beltetix.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.FormPostRequest;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives CallApi results as an error flag plus the JSON reply, and routes them to onCallBack.
 */
public class CheckListFragment extends Fragment implements AsyncTaskListener<Boolean, JSONObject> {
    /**
     * Parsed from the "trip" argument. Its "id" is sent with both the load and the save requests,
     * and its "locid" keys the GetSystem call and the LUser.systems cache.
     */
    private JSONObject trip;
    private CheckBox cbAllItems, cbAllTodos; // check box in the system category on top
    private LinearLayout llWrapper, llAllTodos, llApplyToWrapper; // individual systems checkboxes are added here
    /**
     * Read from the section's "BdpObjTYpe". It chooses which section items become rows, the label
     * of the apply-to-all box and the indicator colour.
     */
    private int type = 0;
    /**
     * clItemTcid and clItemIsChecked are out-values: getTcidAndIsChecked writes them and
     * createTodos reads them right after the call.
     */
    private int clItemTcid = 0;
    private Boolean clItemIsChecked = false;
    /**
     * True only until the top-level createTodos call runs. That call then allocates cbs and adds
     * the system header once per build, and onCallBack sets this back to true before each rebuild.
     */
    private Boolean isFirstCall = true;
    /**
     * The boxes SetupSaveParams reads. createTodos fills them in visiting order. For tower, faucet
     * and other types, createItems replaces the array with one slot per selected item, so the same
     * index matches selectedItems.
     */
    private CheckBox[] cbs;
    /**
     * Next free slot in cbs while createTodos recurses.
     */
    private int cbIndex;
    /**
     * tcids and tcvalues are parallel comma-separated lists, each entry ending with a comma. The
     * value-added click handler sets them directly; SetupSaveParams rebuilds them for other types.
     */
    private String systemName = "", tcids = "", tcvalues = "";
    private LayoutInflater inflater;
    private View view;
    private NestedScrollView scrollWrapper;
    /**
     * Parsed from the "checklistSection" argument. It supplies ChecklistType, BdpObjTYpe,
     * ChecklistTemplates and SectionChecklistItems.
     */
    private JSONObject checklistSection; // assigned checklist
    private JSONArray todos, selectedItems, assignedItems; // system view checklist assigned
    private final JSONArray valueAddedTodos = new JSONArray();
    /**
     * Optional arguments, all 0 when absent. For value-added checklists systemType is compared
     * against a checklist ID rather than a system type.
     */
    private int systemId, systemType, checklistType;
    private final JSONArray valueAddedSelection = new JSONArray();
    /**
     * Holds the tags of boxes tapped an odd number of times since the last reset, because a second
     * toggle removes the entry. The apply-to-all box stores its own view id here instead of a tag.
     */
    private ArrayList<String> ChangedCheckoxes = new ArrayList<>();
    /**
     * Object ids parsed from the "selectedIds" argument. Faucet rows whose ObjId is in this list
     * start out checked.
     */
    private final List<Integer> selectedIds = new ArrayList<>();

    /**
     * Joins the matching label with the word for checklist. Tower and faucet labels pass through
     * Const.getRegionString, value-added options return only their own label, and any other
     * checklistType yields an empty string.
     */
    public String getSubtitleText() {
        String subTitle = "";

        if (checklistType == Const.ChecklistType.LineCleaning) {
            subTitle = getString(R.string.line_cleaning) + " " + getString(R.string.checklist);
        } else if (checklistType == Const.ChecklistType.System) {
            subTitle = getString(R.string.system) + " " + getString(R.string.checklist);
        } else if (checklistType == Const.ChecklistType.Tower) {
            subTitle = Const.getRegionString(getString(R.string.tower)) + " " + getString(R.string.checklist);
        } else if (checklistType == Const.ChecklistType.Faucet) {
            subTitle = Const.getRegionString(getString(R.string.faucet)) + " " + getString(R.string.checklist);
        } else if (checklistType == Const.ChecklistType.ValueAddedOptions) {
            subTitle = getString(R.string.value_added_options);
        }

        return subTitle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Utils.l("CheckListFragment", "onCreateView");

        view = inflater.inflate(R.layout.fragment_trip_checklist, container, false);
        scrollWrapper = view.findViewById(R.id.scrollWrapper);

        try {
            this.inflater = inflater;
            SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipeRefresh);
            swipeRefresh.setColorSchemeResources(R.color.blue, R.color.red);
            // Pull-to-refresh is turned off, so the spinner only shows while data loads.
            view.findViewById(R.id.swipeRefresh).setEnabled(false);

            // Both arguments must hold JSON strings. A JSONException anywhere below skips the rest
            // of setup, including LoadData, but the inflated view is still returned.
            trip = new JSONObject(getArguments().getString("trip"));
            checklistSection = new JSONObject(getArguments().getString("checklistSection"));

            // Empty pieces are skipped, so "3,,7," yields the ids 3 and 7.
            if (getArguments().keySet().contains("selectedIds")) {
                String[] selectedIdsSplit = getArguments().getString("selectedIds").split(",");

                for (int i = 0; i < selectedIdsSplit.length; i++) {
                    if (selectedIdsSplit[i].length() > 0) {
                        selectedIds.add(Integer.parseInt(selectedIdsSplit[i]));
                    }
                }
            }

            checklistType = checklistSection.getInt("ChecklistType");
            type = checklistSection.getInt("BdpObjTYpe");

            if (getArguments().containsKey("systemId")) {
                systemId = getArguments().getInt("systemId");
            }
            if (getArguments().containsKey("systemType")) {
                systemType = getArguments().getInt("systemType");
            }
            if (getArguments().containsKey("systemName")) {
                systemName = getArguments().getString("systemName");
            }

            // Picks the button style per checklist type; createItems uses the same mapping. It is
            // applied to the view's context.
            int theme = R.style.BDPTheme;

            if (checklistType == Const.ChecklistType.System) {
                theme = R.style.btnBlue;
            } else if (checklistType == Const.ChecklistType.Tower) {
                theme = R.style.btnGreen;
            } else if (checklistType == Const.ChecklistType.Faucet) {
                theme = R.style.btnOrange;
            }

            cbAllItems = scrollWrapper.findViewById(R.id.cbSelectAll);
            cbAllTodos = scrollWrapper.findViewById(R.id.cbAllTodos);
            llWrapper = scrollWrapper.findViewById(R.id.llWrapper);
            llAllTodos = scrollWrapper.findViewById(R.id.llAllTodos);
            llApplyToWrapper = scrollWrapper.findViewById(R.id.llApplyToWrapper);

            view.getContext().setTheme(theme);

            // Toggles the box's own view id in the change list, then sets every box under
            // llWrapper to match. toggleAllCBs records each box whose state actually changes.
            cbAllItems.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ChangedCheckoxes.contains(Integer.toString(v.getId()))) {
                        ChangedCheckoxes.remove(Integer.toString(v.getId()));
                    } else {
                        ChangedCheckoxes.add(Integer.toString(v.getId()));
                    }
                    toggleAllCBs(llWrapper, ((CheckBox) v).isChecked());
                }
            });

            cbAllTodos.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clears the red text that saveCheckList sets when this box is left unchecked.
                    cbAllTodos.setTextColor(getResources().getColor(R.color.item_subtitle));

                    if (checklistType == Const.ChecklistType.ValueAddedOptions) {
                        try {
                            // For value-added checklists the only saved item is the section entry
                            // with ObjType 16 for this checklist. Tapping the box records its tcid
                            // and "1" or "0" for saveCheckList; without that entry nothing is
                            // recorded.
                            JSONObject tempCheckListItem = findChecklistItem(checklistSection.getJSONArray("SectionChecklistItems"), Const.BdpObjType.ValueAddedOption);
                            if (tempCheckListItem != null) {
                                tcids = tempCheckListItem.getString("tcid");
                                tcvalues = cbAllTodos.isChecked() ? "1" : "0";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            LoadData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Tower and faucet checklists need the confirm box checked. Otherwise the box turns red, a
     * toast is shown, the view scrolls to the top and nothing is sent. Value-added checklists skip
     * SetupSaveParams and send what the confirm box's click stored.
     */
    public void saveCheckList() {
        try {
            if (checklistType != Const.ChecklistType.ValueAddedOptions) {
                if ((checklistType == Const.ChecklistType.Tower || checklistType == Const.ChecklistType.Faucet) && !cbAllTodos.isChecked()) {
                    cbAllTodos.setTextColor(Color.RED);
                    Toast.makeText(getActivity(), R.string.confirm_completed_all_tasks, Toast.LENGTH_LONG).show();
                    scrollWrapper.scrollTo(0, 0);
                    return;
                }

                SetupSaveParams();
            }

            Log.d("tcids", tcids);
            Log.d("tcvalues", tcvalues);

            // With nothing recorded, the activity closes without a request.
            if (tcids.length() == 0) {
                Toast.makeText(getActivity(), R.string.nothing_to_save, Toast.LENGTH_LONG).show();
                getActivity().finish();
                return;
            }

            // Sends the trip id, tcids and tcvalues in that order, each serialized. For example,
            // boxes tagged 12 and 15 with only the first checked give "12,15," and "1,0,".
            postJson(ApiUtils.prepareRequestURLWithParams("CheckListAPIver2.UpdateChecklist",
                    ApiUtils.serializeStringForParam(trip.getString("id")),
                    ApiUtils.serializeStringForParam(tcids),
                    ApiUtils.serializeStringForParam(tcvalues)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts through the shared Volley queue on Global.sInstance. A reply with result true while
     * the fragment is attached shows an error toast if it has an "error" key. Otherwise it shows
     * success, clears the change list and closes the activity. A result of false shows nothing.
     */
    public void postJson(String url) throws Exception {
        Utils.l(url);

        final JsonObjectRequest jsObjRequest = new FormPostRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (jsonObject.optBoolean("result") && isAdded() && getActivity() != null) {
                            if (jsonObject.has("error")) {
                                Toast.makeText(getActivity(), R.string.request_sent_error, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.checklist_updated, Toast.LENGTH_LONG).show();
                                ChangedCheckoxes = new ArrayList<>();
                                getActivity().finish();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure shows Volley's message, but only while attached.
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        Global.sInstance.addToRequestQueue(jsObjRequest);
    }

    /**
     * Starts the spinner 10 ms later through a Handler on the calling thread's looper. It then
     * fires both requests, whose replies are told apart in onCallBack by their method name.
     */
    private void LoadData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(true);
            }
        }, 10);

        new CallApi(this, "CheckListAPIver2.GetTripChecklistItems", getContext()).execute(
                ApiUtils.serializeStringForParam(trip.optString("id")));

        // The GetSystem call gets the raw locid, not a serialized value.
        new CallApi(this, "TechnicianAPIver2.GetSystem", getContext()).execute(trip.optString("locid"));
    }

    /**
     * Keeps the section items whose ObjType equals type. System items must also have ObjId equal
     * to systemId, so with systemId 4, ObjId 4 is kept and ObjId 5 dropped. A missing array gives
     * an empty result.
     */
    private JSONArray getSelectedItems() {
        JSONArray alternateResArray = new JSONArray();

        try {
            JSONArray children = checklistSection.getJSONArray("SectionChecklistItems");

            for (int i = 0; i < children.length(); i++) {
                JSONObject alternate = children.getJSONObject(i);

                if (alternate.optInt("ObjType") == type) {
                    if ((alternate.optInt("ObjType") == Const.BdpObjType.System && alternate.optInt("ObjId") == systemId) || alternate.optInt("ObjType") != Const.BdpObjType.System) {
                        alternateResArray.put(alternate);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return alternateResArray;
    }

    /**
     * Returns the Children of the first template whose BdpObjType equals the section's. Types 1
     * and 2 also need SystemTypeId to equal systemType, type 5 needs Checklist.ID to equal
     * systemType, and types 3 and 4 take the first match. Returns an empty array when nothing
     * matches.
     */
    private JSONArray getTodos() {
        try {
            JSONArray jsonArray = checklistSection.getJSONArray("ChecklistTemplates");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject tempObject = jsonArray.getJSONObject(i);

                if (tempObject.getInt("BdpObjType") != checklistSection.getInt("BdpObjTYpe")) {
                    continue;
                }

                if (checklistType == Const.ChecklistType.System || checklistType == Const.ChecklistType.LineCleaning) {
                    if (tempObject.getInt("SystemTypeId") == systemType) {
                        return tempObject.getJSONObject("Checklist").getJSONArray("Children");
                    }
                } else if (checklistType == Const.ChecklistType.ValueAddedOptions) {
                    // For value-added templates the ID compared is on the nested Checklist object.
                    tempObject = tempObject.getJSONObject("Checklist");

                    if (tempObject.getInt("ID") == systemType) {
                        return tempObject.getJSONArray("Children");
                    }
                } else {
                    return tempObject.getJSONObject("Checklist").getJSONArray("Children");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Also reached when a key is missing partway through the templates.
        return new JSONArray();
    }

    /**
     * Clears both lists and then walks cbs. When systemType is 1, every non-null box is sent with
     * its value, using its tag or, when the tag is null, the tcid of selectedItems at the same
     * index. Otherwise only boxes whose tag is in ChangedCheckoxes are sent. For example, tags 12,
     * 15 and 20 with only 15 changed and checked give "15," and "1,".
     */
    private void SetupSaveParams() {
        tcids = "";
        tcvalues = "";

        for (int i = 0; i < cbs.length; i++) {
            if (systemType == 1 && cbs[i] != null) {
                if (cbs[i].getTag() != null) {
                    tcids += cbs[i].getTag().toString() + ",";
                } else {
                    tcids += selectedItems.optJSONObject(i).optString("tcid") + ",";
                }

                tcvalues += (cbs[i].isChecked() ? "1" : "0") + ",";
            } else {
                if (cbs[i] != null && ChangedCheckoxes.contains(cbs[i].getTag().toString())) {
                    tcids += cbs[i].getTag().toString() + ",";
                    tcvalues += (cbs[i].isChecked() ? "1" : "0") + ",";
                }
            }
        }
    }

    // toggles all check boxes (recursively) for the given view
    private void toggleAllCBs(View view, boolean isChecked) {
        // if the  provided view is a ViewGroup, call this function on all its children
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                toggleAllCBs(innerView, isChecked);
            }
            // if the provided view is a CheckBox toggle the value
        } else if (view instanceof CheckBox) {
            // Only a box whose state differs is flipped and has its tag toggled, so a box already
            // matching keeps its current entry.
            if (((CheckBox) view).isChecked() != isChecked) {
                ((CheckBox) view).setChecked(isChecked);
                // The tag is the key, so every CheckBox reached under the view needs one.
                if (!ChangedCheckoxes.contains(view.getTag().toString())) {
                    ChangedCheckoxes.add(view.getTag().toString());
                } else {
                    ChangedCheckoxes.remove(view.getTag().toString());
                }
            }
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Configures the lower block by checklist type. System and line cleaning only show the to-do
     * block and hide the confirm box. Value-added shows it and restores the confirm box from the
     * saved state of the section's value-added item. Every other type builds the apply-to rows
     * from selectedItems, one checkbox each, tagged with its tcid and checked from assignedItems.
     */
    private void createItems() {
        int theme = R.style.BDPTheme;

        if (checklistType == Const.ChecklistType.System) {
            theme = R.style.btnBlue;
        } else if (checklistType == Const.ChecklistType.Tower) {
            theme = R.style.btnGreen;
        } else if (checklistType == Const.ChecklistType.Faucet) {
            theme = R.style.btnOrange;
        }

        if (checklistType == Const.ChecklistType.LineCleaning || checklistType == Const.ChecklistType.System) {
            llAllTodos.setVisibility(View.VISIBLE);
            cbAllTodos.setVisibility(View.GONE);
        } else if (checklistType == Const.ChecklistType.ValueAddedOptions) {
            llAllTodos.setVisibility(View.VISIBLE);

            try {
                JSONObject tempCheckListItem = findChecklistItem(checklistSection.getJSONArray("SectionChecklistItems"), Const.BdpObjType.ValueAddedOption);
                if (tempCheckListItem != null) {
                    cbAllTodos.setChecked(getCheckedStatus(tempCheckListItem.getInt("tcid")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            llAllTodos.setVisibility(View.VISIBLE);
            llApplyToWrapper.setVisibility(View.VISIBLE);

            // Each rebuild starts with an empty change list, so until the user taps, the only
            // changes are the faucets preselected below.
            ChangedCheckoxes = new ArrayList<>();

            LinearLayout ll = new LinearLayout(getActivity());
            ll.getContext().setTheme(theme);
            LinearLayout llItems = scrollWrapper.findViewById(R.id.llWrapper);
            llItems.removeAllViews();
            boolean hasContent = false;
            // The array is replaced here, and slot i matches selectedItems index i, which the
            // fallback lookup in SetupSaveParams relies on. An item whose setup throws leaves its
            // slot null.
            cbs = new CheckBox[selectedItems.length()];

            for (int i = 0; i < selectedItems.length(); i++) {
                try {
                    JSONObject item = selectedItems.getJSONObject(i);
                    final LinearLayout ll2 = (LinearLayout) inflater.inflate(R.layout.item_checkbox, ll, false);
                    ll2.setLayoutParams(new LayoutParams(0,
                            LayoutParams.WRAP_CONTENT, 1));
                    ll2.getContext().setTheme(theme);
                    cbs[i] = (CheckBox) ll2.findViewById(R.id.cbItem);
                    CheckBox cb = (CheckBox) ll2.findViewById(R.id.cbItem);
                    // SystemName is rendered as HTML.
                    cb.setText(Html.fromHtml(item.getString("SystemName")));
                    cb.setTag(item.optString("tcid"));
                    cb.setChecked(getCheckedStatus(item.optInt("tcid")));

                    // faucets preselected by the caller are checked and marked as changed
                    if (selectedIds.contains(item.optInt("ObjId")) && item.optInt("ObjType") == Const.BdpObjType.Faucet) {
                        cb.setChecked(true);

                        String id = (String) cb.getTag();

                        ChangedCheckoxes.add(id);
                    }

                    cb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String id = (String) view.getTag();

                            if (ChangedCheckoxes.contains(id)) {
                                ChangedCheckoxes.remove(id);
                            } else {
                                ChangedCheckoxes.add(id);
                            }

                            // Unchecking any row clears the apply-to-all box. setChecked does not
                            // fire its click listener, so the other rows and the change list stay
                            // as they are.
                            if (!((CheckBox) view).isChecked()) {
                                cbAllItems.setChecked(false);
                            }
                        }
                    });

                    View v = ll2.findViewById(R.id.vIndicator);

                    v.setVisibility(View.GONE);

                    // Each row goes into its own wrapper, which is added at once before a new
                    // wrapper is started.
                    ll.addView(ll2);
                    hasContent = true;
                    llItems.addView(ll);
                    ll = new LinearLayout(getActivity());
                    hasContent = false;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (hasContent) {
                llItems.addView(ll);
            }

            // The label joins the apply-to-all text, the row count and the plural object name. For
            // example, three towers give the text followed by "3" and the region form of "towers".
            // With type 0 the box is hidden.
            if (type > 0) {
                cbAllItems.setText(String.format("%s%d %s", getActivity().getString(R.string.apply_to_all), selectedItems.length(),
                        type == Const.BdpObjType.System ? getActivity().getString(R.string.systems) : Const.getRegionString(type == Const.BdpObjType.Tower ? getActivity().getString(R.string.towers) : getActivity().getString(R.string.faucets))));
            } else {
                cbAllItems.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders a template tree depth-first into llTodos, with step as the nesting depth used for
     * indentation. Each row is added before its children, which are drawn with step + 1. Check
     * items get a checkbox tagged with their tcid, their saved state and a change listener, and
     * are stored in cbs. An exception for one item is caught so its siblings still render.
     */
    private void createTodos(JSONArray jsonArray, int step, ViewGroup root) {
        LinearLayout llTodos = (LinearLayout) root.findViewById(R.id.llTodos);

        if (isFirstCall) {
            isFirstCall = false;
            cbIndex = 0;
            // The size comes from counting assignedItems, not from this tree.
            cbs = new CheckBox[getNumOfCheckItems(jsonArray)];

            if (checklistType == Const.ChecklistType.System || checklistType == Const.ChecklistType.LineCleaning) {
                // Adds a header at position 0 holding the system name and, on a small second line,
                // the lowercase system type name. For example, "Main" with a type name "X" becomes
                // "Main<br/><small>x</small>".
                LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.system_select_item, llTodos, false);
                ll.findViewById(R.id.vIndicator).setBackgroundColor(getIndicatorColor());
                String systemTypeName = Utils.getSystemTypeName(systemType).toLowerCase();
                ((TextView) ll.findViewById(R.id.tvText)).setText(Html.fromHtml(String.format("%s%s", systemName, systemTypeName.length() > 0 ? "<br/><small>" + systemTypeName + "</small>" : "")));
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding));
                ll.setLayoutParams(lp);
                llTodos.addView(ll, 0);
            }
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);

                // An optional item is drawn only if the trip has an assigned item whose clid
                // equals its ID. Skipping it also skips its whole subtree, because the recursion
                // comes after this check.
                if (!item.getBoolean("IsOptional") || (item.getBoolean("IsOptional") && tripHasOptionalItem(item))) {
                    // do nothing
                } else {
                    continue; // skip optional items that aren't assigned to trip.
                }

                LinearLayout ll2;

                if (checklistType == Const.ChecklistType.System || checklistType == Const.ChecklistType.LineCleaning) {
                    ll2 = (LinearLayout) inflater.inflate(R.layout.item_to_do_system, llTodos, false);
                    ll2.getContext().setTheme(R.style.btnBlue);

                    if (step > 0) {
                        // Indents by activity_horizontal_margin times the depth, so step 2 gives
                        // two margins.
                        ll2.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * step, 0, 0, 0);
                    }
                } else if (checklistType == Const.ChecklistType.ValueAddedOptions) {
                    ll2 = (LinearLayout) inflater.inflate(R.layout.item_to_do, llTodos, false);
                } else {
                    ll2 = (LinearLayout) inflater.inflate(R.layout.item_to_do, llTodos, false);
                }

                TextView tvText = (TextView) ll2.findViewById(R.id.tvText);
                CheckBox cbChecklistItem = (CheckBox) ll2.findViewById(R.id.cbChecklistItem);

                if (item.getBoolean("IsCheckItem")) {
                    // The results come back in clItemTcid and clItemIsChecked. An item with no
                    // matching entry gets tcid 0, unchecked.
                    getTcidAndIsChecked(item.getInt("ID"), systemId, selectedItems);
                    cbChecklistItem.setVisibility(View.VISIBLE);
                    cbChecklistItem.setChecked(clItemIsChecked);
                    cbChecklistItem.setTag(Integer.toString(clItemTcid));
                    cbChecklistItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("systemType", Integer.toString(systemType));
                            Log.d("systemId", Integer.toString(systemId));
                            Log.d("clid", (String) v.getTag());

                            String id = (String) v.getTag();

                            if (ChangedCheckoxes.contains(id)) {
                                ChangedCheckoxes.remove(id);
                            } else {
                                ChangedCheckoxes.add(id);
                            }
                        }
                    });

                    // Slots are filled in visiting order. Which tcid each box saves comes from its
                    // tag, not from its position.
                    cbs[cbIndex] = cbChecklistItem;
                    cbIndex++;

                    if (step > 0) {
                        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        // Nested checkboxes are pulled left by one padding unit.
                        lp.setMargins(-getResources().getDimensionPixelSize(R.dimen.padding), 0, 0, 0);
                        cbChecklistItem.setLayoutParams(lp);
                    }
                } else {
                    cbChecklistItem.setVisibility(View.GONE);
                }

                View vIndicator = ll2.findViewById(R.id.vIndicator);

                // Top-level rows and check items keep a coloured indicator. Nested plain rows hide
                // the separator and turn the indicator into an invisible spacer that is step
                // margins wide.
                if (step == 0 || item.getBoolean("IsCheckItem")) {
                    if (cbChecklistItem.getVisibility() == View.VISIBLE) {
                        cbChecklistItem.setText(item.optString("Name"));
                    } else {
                        tvText.setText(item.optString("Name"));
                    }

                    if (vIndicator != null) {
                        vIndicator.setBackgroundColor(getIndicatorColor());
                    }
                } else {
                    if (cbChecklistItem.getVisibility() == View.VISIBLE) {
                        cbChecklistItem.setText(item.optString("Name"));
                    } else {
                        tvText.setText(item.optString("Name"));
                    }

                    ll2.findViewById(R.id.vSeparator).setVisibility(View.GONE);

                    if (vIndicator != null) {
                        vIndicator.setVisibility(View.INVISIBLE);
                        vIndicator.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * step, LayoutParams.WRAP_CONTENT));
                    }
                }

                llTodos.addView(ll2);
                // An item without a Children array throws here, after its row has been added, and
                // the catch absorbs it.
                createTodos(item.getJSONArray("Children"), step + 1, root);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first matching rule wins, with blue as the default. Value-added gets white only when
     * type is not system, tower or faucet.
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

    /**
     * Needs assignedItems loaded. It returns true on the first entry whose clid equals the item's
     * ID.
     */
    private boolean tripHasOptionalItem(JSONObject item) throws JSONException {
        boolean tripHasItem = false;

        for (int j = 0; j < assignedItems.length(); j++) {
            JSONObject optItem = assignedItems.optJSONObject(j);

            if (optItem.optInt("clid") == item.getInt("ID")) {
                return true;
            }
        }

        return tripHasItem;
    }

    /**
     * Appends a faucet-styled row with the given name to llWrapper. The title's left padding is 72
     * raw pixels, because setPadding takes pixels.
     */
    public void addLayout(JSONObject system) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.system_row, null);
        ll.setBackgroundColor(getResources().getColor(R.color.faucet_bg));
        TextView tvItemTitle = (TextView) ll.findViewById(R.id.tvItemTitle);
        tvItemTitle.setText(system.optString("name"));

        ll.findViewById(R.id.tvItemTitle).setPadding(72, 0, 0, 0);
        ImageView ivSystemIndicator = (ImageView) ll.findViewById(R.id.ivSystemIndicator);
        ivSystemIndicator.setImageResource(R.drawable.ic_indicator_faucet);

        llWrapper.addView(ll);
    }

    @Override
    public void onCallBack(Boolean error, JSONObject result) {
        // Callbacks are ignored once the fragment is detached. On error, the server's message is
        // shown when one is given and the spinner stops.
        if (!isAdded()) {
            return;
        }

        if (error) {
            if (result != null && result.has("message")) {
                Toast.makeText(getActivity(), result.optString("message"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
            }
            ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(false);
        } else {
            try {
                // The literal is the receiver of endsWith, so the branch matches when method
                // equals the full name or any suffix of it.
                if ("TechnicianAPIver2.GetSystem".endsWith(result.optString("method"))) {
                    // Caches the location's systems under locid; findItemName reads this cache.
                    LUser.systems.put(trip.getInt("locid"), result.getJSONArray("result"));
                    createItems();
                } else if ("CheckListAPIver2.GetTripChecklistItems".endsWith(result.optString("method"))) {
                    // assignedItems must be set before createTodos and createItems, which read it
                    // for counts and checked states. The resets let a repeated reply rebuild the
                    // list from scratch.
                    assignedItems = result.optJSONArray("result");
                    todos = getTodos();
                    selectedItems = getSelectedItems();
                    clItemTcid = 0;
                    clItemIsChecked = false;
                    isFirstCall = true;
                    cbIndex = 0;

                    createTodos(todos, 0, scrollWrapper);
                    createItems();

                    // Only this branch reveals the list and stops the spinner.
                    scrollWrapper.setVisibility(View.VISIBLE);
                    ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches the cached systems for the trip's location, going down through stations, towers and
     * faucets, and returns the name of the first object whose id and objType match. This uses the
     * lowercase keys objId and objType. A system returns its name with a chiller label on a small
     * second line, or the label alone if the name is empty or "null".
     */
    private String findItemName(JSONObject st) {
        try {
            for (int j = 0; j < LUser.systems.get(trip.getInt("locid")).length(); j++) {
                JSONObject s = LUser.systems.get(trip.getInt("locid")).getJSONObject(j);

                String chiller = "Glycol";

                // The chiller label comes from the system's "type": "3" gives Air Cooled, "2"
                // gives Direct Draw and anything else gives Glycol.
                if (LUser.systems.get(trip.getInt("locid")).getJSONObject(j).optString("type").equals("3")) {
                    chiller = "Air Cooled";
                } else if (LUser.systems.get(trip.getInt("locid")).getJSONObject(j).optString("type").equals("2")) {
                    chiller = "Direct Draw";
                }

                if (s.getInt("sysid") == st.getInt("objId") && st.getInt("objType") == Const.BdpObjType.System) {
                    if (s.optString("name").equals("null") || s.optString("name").length() == 0) {
                        return chiller;
                    } else {
                        return s.optString("name") + "<br/><small>" + chiller + "</small>";
                    }
                }

                // A system that does not match is searched through its stations before the next
                // system is tried.
                JSONArray stations = LUser.systems.get(trip.getInt("locid")).getJSONObject(j).getJSONArray("stations");

                for (int k = 0; k < stations.length(); k++) {
                    JSONObject stn = stations.getJSONObject(k);

                    if (stn.getInt("stid") == st.getInt("objId") && st.getInt("objType") == Const.BdpObjType.Station) {
                        return stn.optString("name");
                    }

                    JSONArray towers = stations.getJSONObject(k).getJSONArray("towers");

                    for (int l = 0; l < towers.length(); l++) {
                        JSONObject t = towers.getJSONObject(l);

                        if (t.getInt("tid") == st.getInt("objId") && st.getInt("objType") == Const.BdpObjType.Tower) {
                            return t.optString("name");
                        }

                        JSONArray faucets = towers.getJSONObject(l).getJSONArray("faucets");

                        for (int m = 0; m < faucets.length(); m++) {
                            JSONObject fa = faucets.getJSONObject(m);
                            if (fa.getInt("fid") == st.getInt("objId") && st.getInt("objType") == Const.BdpObjType.Faucet) {
                                return fa.optString("name");
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // value-added items match on CheckListId and ObjType, others on ObjId and SystemTypeId
    private JSONObject findChecklistItem(JSONArray journalChecklistItemJsonArray, int objType) {
        JSONObject returnObject = null;
        try {
            JSONObject curChecklistItemObject;

            for (int i = 0; i < journalChecklistItemJsonArray.length(); i++) {
                curChecklistItemObject = journalChecklistItemJsonArray.getJSONObject(i);

                if (checklistType == Const.ChecklistType.ValueAddedOptions) {
                    // For value-added checklists the CheckListId is compared with systemType.
                    if (curChecklistItemObject.getInt("CheckListId") == systemType && curChecklistItemObject.getInt("ObjType") == objType) {
                        return curChecklistItemObject;
                    }
                } else if (curChecklistItemObject.getInt("ObjId") == objType && curChecklistItemObject.getInt("SystemTypeId") == systemType) {
                    return curChecklistItemObject;
                }
            }
        } catch (Exception ex) {
        }

        // Returns null when nothing matches or when a lookup throws partway.
        return returnObject;
    }

    /**
     * Counts assignedItems entries with the same checklistType. System and line cleaning entries
     * also need objId equal to systemId, and value-added entries need clid equal to systemType.
     * For example, two line-cleaning entries for system 4 and one for system 5 give 2 when
     * systemId is 4.
     */
    private int getNumOfCheckItems(JSONArray childrenJSONArr) {
        int numOfCheckItems = 0;
        //obtaining valid number of checkbox items;
        for (int j = 0; j < assignedItems.length(); j++) {
            JSONObject optItem = assignedItems.optJSONObject(j);

            if (optItem.optInt("checklistType") == checklistType) {
                if (checklistType == Const.ChecklistType.LineCleaning || checklistType == Const.ChecklistType.System) {
                    if (optItem.optInt("objId") != systemId) {
                        continue;
                    }
                } else if (checklistType == Const.ChecklistType.ValueAddedOptions) {
                    if (optItem.optInt("clid") != systemType) {
                        continue;
                    }
                }

                numOfCheckItems++;
            }
        }

        return numOfCheckItems;
    }

    /**
     * Resets both out-values, then takes the first entry whose CheckListItemId and ObjId both
     * match. Its checked state comes from assignedItems. Entries that lack a key are skipped.
     */
    private void getTcidAndIsChecked(int clItemId, int objId, JSONArray selectedItemsJsonArray) {
        JSONObject tempObject;
        clItemTcid = 0;
        clItemIsChecked = false;

        for (int i = 0; i < selectedItemsJsonArray.length(); i++) {
            try {
                tempObject = selectedItemsJsonArray.getJSONObject(i);

                if (tempObject.getInt("CheckListItemId") == clItemId && tempObject.getInt("ObjId") == objId) {
                    clItemTcid = tempObject.getInt("tcid");
                    clItemIsChecked = getCheckedStatus(clItemTcid);

                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the flag of the first assigned item with this tcid, or false if none matches. An entry
     * without a tcid reads as 0.
     */
    private Boolean getCheckedStatus(int tcid) {
        Boolean isChecked = false;
        JSONObject savedItem;

        for (int i = 0; i < assignedItems.length(); i++) {
            savedItem = assignedItems.optJSONObject(i);

            if (savedItem.optInt("tcid") == tcid) {
                isChecked = savedItem.optBoolean("checked");
                break;
            }
        }

        return isChecked;
    }
}
