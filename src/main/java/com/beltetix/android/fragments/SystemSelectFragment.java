/*
 * Lists the systems or value-added templates of one checklist section, shows the completion status
 * on each row, and opens CheckListActivity for the tapped row. The section and the trip arrive as
 * JSON strings in the arguments. Each onResume draws rows at once from the current section and
 * also requests the trip's checklists. The reply in onCallBack replaces the section with the one
 * of the same checklist type and redraws. Only the first draw opens a lone row automatically, and
 * launching from a lone row also finishes the host activity.
 */
package com.beltetix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.beltetix.android.CheckListActivity;
import com.beltetix.android.R;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the trip checklist request started in onResume.
 */
public class SystemSelectFragment extends Fragment implements AsyncTaskListener<Boolean, JSONObject> {
    private JSONObject trip, checklistSection;
    private CallApi call;
    private View view;
    private LayoutInflater inflater;
    private LinearLayout llSystems;
    /**
     * Holds the ObjIds that already have a row in the current LoadSystem pass, and LoadData resets
     * it.
     */
    private List<Integer> uniqueSystems;
    /**
     * Read from the section's ChecklistType, it picks where rows come from, which id
     * setCompletionInfo matches, and which section getSection takes from a refreshed reply.
     */
    private int checklistType;

    /**
     * Returns an empty string for any type without a case below.
     */
    public String getSubtitleText() {
        String subtitle = "";

        // checklist types: 1 = line cleaning, 2 = system, 5 = value added options
        switch (checklistType) {
            case Const.ChecklistType.LineCleaning:
                subtitle = "Line cleaning checklist";
                break;
            case Const.ChecklistType.System:
                subtitle = "System checklist";
                break;
            case Const.ChecklistType.ValueAddedOptions:
                subtitle = "Value added opts";
                break;
        }

        return subtitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            this.inflater = inflater;

            view = inflater.inflate(R.layout.fragment_system_select, container, false);
            llSystems = view.findViewById(R.id.llSystems);

            //getting checklist section
            checklistSection = new JSONObject(this.getArguments().getString("checklistSection"));
            // If ChecklistType or either JSON string fails to parse, the error is only printed and
            // the view is still returned.
            checklistType = checklistSection.getInt("ChecklistType");

            //getting trip
            trip = new JSONObject(this.getArguments().getString("trip"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request is made on every resume, so each return to this screen refetches the
        // trip's checklists, and the reply lands in onCallBack.
        call = new CallApi(this, "CheckListAPIver2.GetTripChecklistsVer2", getContext());
        call.execute(ApiUtils.serializeStringForParam(trip.optString("id")));

        // Draws from the section already held without waiting for the reply, passing false so a
        // lone row can auto-open.
        LoadData(false);
    }

    private void LoadData(boolean afterThat) {
        // Skips drawing once the fragment is detached, since the reply can arrive late.
        if (!isAdded()) return;
        // Rows and the seen-id list are rebuilt from scratch on each pass, so a redraw does not
        // duplicate rows.
        llSystems.removeAllViews();
        uniqueSystems = new ArrayList<>();

        if (checklistType == Const.ChecklistType.ValueAddedOptions)
            LoadValueAddedOptions(afterThat);
        else
            LoadSystem(afterThat);

        // Only the first draw auto-clicks a lone row; the redraw after the reply passes true so
        // the checklist is not opened twice. The click handler then finishes the activity because
        // there is one child.
        if (!afterThat && llSystems.getChildCount() == 1)
            llSystems.getChildAt(0).callOnClick();
    }

    private void LoadValueAddedOptions(boolean afterThat) {
        try {
            JSONArray templates = checklistSection.getJSONArray("ChecklistTemplates");

            LinearLayout llSystemItem;
            TextView tvText, tvInfo;
            View vIndicator;
            JSONObject checklistTemplate;

            // Makes one row per template in ChecklistTemplates, with no de-duplication.
            for (int i = 0; i < templates.length(); i++) {
                checklistTemplate = templates.getJSONObject(i);
                final JSONObject checklist = checklistTemplate.getJSONObject("Checklist");
                final int systemType = checklistTemplate.getInt("SystemTypeId");

                llSystemItem = (LinearLayout) this.inflater.inflate(R.layout.system_select_item, llSystems, false);
                vIndicator = llSystemItem.findViewById(R.id.vIndicator);
                // The indicator is white here, while LoadSystem sets dark gray only for line
                // cleaning.
                vIndicator.setBackgroundColor(getResources().getColor(android.R.color.white));

                tvText = llSystemItem.findViewById(R.id.tvText);
                String stSystemType = Utils.getSystemTypeName(systemType).toLowerCase();
                // Shows the name, then the lowercased system type name in small text on a second
                // line; an empty type name adds nothing.
                tvText.setText(Html.fromHtml(String.format("%s%s", checklist.getString("Name"), stSystemType.length() > 0 ? "<br/><small>" + stSystemType + "</small>" : "")));
                tvInfo = llSystemItem.findViewById(R.id.tvInfo);

                //getting info for system
                setCompletionInfo(tvInfo, checklistSection, checklist.optInt("ID"));

                llSystemItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), CheckListActivity.class);
                        intent.putExtra("trip", trip.toString());
                        // For these rows the checklist ID is passed under systemType, and no
                        // systemId is set.
                        intent.putExtra("systemType", checklist.optInt("ID"));
                        intent.putExtra("systemName", checklist.optString("Name"));
                        intent.putExtra("checklistSection", checklistSection.toString());
                        startActivity(intent);

                        // With a single row the host activity is finished after launch, so Back
                        // from the checklist does not return here.
                        if (llSystems.getChildCount() == 1) {
                            getActivity().finish();
                        }
                    }

                });

                llSystems.addView(llSystemItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void LoadSystem(boolean afterThat) {
        try {
            // There is one item per checklist entry, so several can share an ObjId. uniqueSystems
            // keeps one row per system in first-seen order; for example, ObjIds 7, 7, 9 give rows
            // for 7 and 9.
            JSONArray checklistItems = checklistSection.getJSONArray("SectionChecklistItems");
            for(int i = 0; i < checklistItems.length(); i++) {
                final JSONObject item = checklistItems.getJSONObject(i);
                final int systemId = item.getInt("ObjId");
                final int systemType = item.getInt("SystemTypeId");

                if (!uniqueSystems.contains(systemId)) {
                    LinearLayout llSystemItem = (LinearLayout) this.inflater.inflate(R.layout.system_select_item, llSystems, false);

                    if (checklistType == Const.ChecklistType.LineCleaning) {
                        View vIndicator = llSystemItem.findViewById(R.id.vIndicator);
                        // Only line cleaning rows get a dark gray indicator, and system rows keep
                        // the layout's default.
                        vIndicator.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                    }

                    TextView tvText = llSystemItem.findViewById(R.id.tvText);
                    final String systemName = item.optString("SystemName");
                    String stSystemType = Utils.getSystemTypeName(systemType).toLowerCase();
                    // getString throws when SystemName is absent, which ends the loop through the
                    // catch below; rows already added stay.
                    tvText.setText(Html.fromHtml(String.format("%s%s", item.getString("SystemName"), stSystemType.length() > 0 ? "<br/><small>" + stSystemType + "</small>" : "")));
                    TextView tvInfo = llSystemItem.findViewById(R.id.tvInfo);

                    //getting info for system
                    setCompletionInfo(tvInfo, checklistSection, systemId);

                    llSystemItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), CheckListActivity.class);
                            intent.putExtra("trip", trip.toString());
                            // Passes both the system id and its type, along with the section as
                            // JSON.
                            intent.putExtra("systemId", systemId);
                            intent.putExtra("systemType", systemType);
                            intent.putExtra("systemName", systemName);
                            intent.putExtra("checklistSection", checklistSection.toString());
                            startActivity(intent);

                            if (llSystems.getChildCount() == 1) {
                                getActivity().finish();
                            }
                        }
                    });

                    llSystems.addView(llSystemItem);

                    uniqueSystems.add(systemId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the section items that belong to id, and how many of them are checked. Value-added
     * templates match on CheckListItemId and systems on ObjId, so the same section serves both.
     */
    private void setCompletionInfo(TextView tv, JSONObject sectionChecklist, int id) throws JSONException {
        int iId, total = 0, completed = 0, icon = 0;
        String status = getString(R.string.partially);
        boolean iIsChecked;
        JSONArray checklistItems = sectionChecklist.getJSONArray("SectionChecklistItems");

        JSONObject item;
        for(int i = 0; i < checklistItems.length(); i++) {
            item = checklistItems.getJSONObject(i);

            if (checklistType == Const.ChecklistType.ValueAddedOptions) {
                iId = item.optInt("CheckListItemId");
                if (iId != id) continue;

                total++;
            } else {
                iId = item.optInt("ObjId");
                if (iId != id) continue;

                total++;
            }

            iIsChecked = item.optBoolean("IsChecked");
            if (iIsChecked) completed++;
        }

        // No checked item, including no items at all, gives no work with a gray icon; all checked
        // gives completed with a green icon; anything else keeps partially with an orange icon.
        // For example, 3 items with 2 checked give partially.
        if (completed == 0) {
            status = getString(R.string.no_work);
            icon = R.drawable.ic_circle_gray_24dp;
        }
        else if (total > 0 && completed == total) {
            status = getString(R.string.completed);
            icon = R.drawable.ic_check_circle_green_24dp;
        } else {
            icon = R.drawable.ic_circle_more_orange_24px;
        }

        // Puts the icon to the right of the text.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        tv.setText(status);
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jResponse) {
        // Drops replies that arrive after the fragment is detached.
        if (!isAdded() || getContext() == null) return;

        if (isError) {
            if (jResponse != null && jResponse.has("message"))
                Toast.makeText(getContext(), jResponse.optString("message"), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getContext(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
        } else {
            try {
                // endsWith is called on the constant, so the reply's method can be the full name
                // or a trailing part of it.
                if ("CheckListAPIver2.GetTripChecklistsVer2".endsWith(jResponse.optString("method"))) {
                    // A trip that no longer has this screen's section keeps the current one.
                    JSONObject section = getSection(jResponse.getJSONArray("result"));
                    if (section != null)
                        checklistSection = section;

                    // Passes true so the redraw does not auto-open a lone row a second time.
                    LoadData(true);
                }

            } catch (JSONException e) {
                Toast.makeText(getContext(), R.string.error_parsing_data, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (Exception e) {
                // Other failures, such as a null reply, show the exception's message.
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the first section with this screen's checklist type, or null when none matches or
     * the array is empty.
     */
    private JSONObject getSection(JSONArray checklistSections) throws JSONException {
        JSONObject section = null;
        for(int i = 0; i < checklistSections.length(); i++) {
            section = checklistSections.getJSONObject(i);

            if (section.optInt("ChecklistType") == checklistType)
                return section;
        }

        return null;
    }
}
