/*
 * Builds the trip details tab: title, description, SO, start and end times, and searchable pickers
 * for account, location, technicians and customer. Choices flow down a chain. Picking an account
 * fetches its locations, and picking a location fetches the technician list and, for a new trip, a
 * default technician; customers load on their own. Each choice is written into fields of the
 * hosting TripEditActivity (cid, locid, techIds, customerId, dtFrom, dtTo). For an existing trip
 * passed as JSON in the "trip" argument, stored ids are matched as each list arrives, and the
 * trip's technicians are loaded separately. Times are edited with a time dialog followed by a date
 * dialog, which hand values to each other through static fields.
 */
package com.beltetix.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.TripEditActivity;
import com.beltetix.android.adapters.TechAdapter;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Ui;
import com.beltetix.android.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a TripEditActivity: onCreateView casts getActivity() to it, and both nested
 * picker dialogs cast their own activity the same way.
 */
public class TripEditDetailsFragment extends Fragment
{

    private final long startClickTime;
    private LayoutInflater mInflater;

    private View view;
    /**
     * Raw server lists, kept in the same order as the rows added to the matching adapter, so
     * spinner position i refers to entry i. Each one becomes null when a reply has no "result".
     */
    JSONArray accountsJson = new JSONArray();
    JSONArray locationsJson = new JSONArray();
    JSONArray technicianJson = new JSONArray();
    JSONArray customersJson = new JSONArray();
    /**
     * Technicians on the trip in display order. Position 0 is the foreman (see foremanIndex).
     * Entries are copies made by reparsing JSON text, so changing them leaves technicianJson
     * untouched.
     */
    ArrayList<JSONObject> techs = new ArrayList<>();

    ArrayAdapter adapterAcc, adapterLoc, adapterCust;
    TechAdapter adapterTech;

    private LinearLayout mLayTripTechnicians;
    /**
     * Parses the trip's dtstart and dtend in the device's default time zone. Being static, it is
     * shared by every instance.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    private SearchableSpinner edtAccount, edtLocation, edtTech, edtCust;
    /**
     * The trip being edited, or null for a new one. getTechnicians uses null to decide whether to
     * look up a default technician.
     */
    private JSONObject trip;

    public TripEditDetailsFragment()
    {
        startClickTime = 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        try
        {
            mInflater = inflater;
            // Assigned before setDefaults and setAutoComplete, because both write to the activity
            // or build adapters with it.
            activity = (TripEditActivity) getActivity();
            view = inflater.inflate(R.layout.fragment_trip_details_full, container, false);

            mLayTripTechnicians = (LinearLayout) view.findViewById(R.id.layTripTechnicians);

            // Default times come first, so a loaded trip replaces them only when its dates parse.
            setDefaults();

            // The account and customer requests sent here are answered later through their
            // listeners. Those listeners match entries against activity.cid and customerId as they
            // stand when each reply arrives, which is after the trip's cid is set below.
            setAutoComplete();

            if (getArguments() != null && getArguments().containsKey("trip"))
            {
                trip = new JSONObject(getArguments().getString("trip"));
                // parentId falls back to Integer.MIN_VALUE when the trip has no recur_parent_id.
                activity.tripId = trip.optString("tripId", "");
                activity.parentId = trip.optInt("recur_parent_id",  Integer.MIN_VALUE);
                LoadData();
            }
        } catch (Exception ex)
        {
            // A failure while inflating or parsing the trip is only printed; the method still goes
            // on to wire the button.
            ex.printStackTrace();
        }
        view.findViewById(R.id.btnNextTab).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moves the host to its second tab (index 1).
                activity.selectTab(1);
            }
        });
        return view;
    }

    /**
     * Sets the default start to the next half-hour mark and the end half an hour later. Both are
     * written to the activity and shown in the two time fields.
     */
    private void setDefaults()
    {
        Calendar temp = Calendar.getInstance();

        if (getArguments() != null && getArguments().containsKey("date"))
        {
            Date tempDate = new Date(getArguments().getLong("date"));
            // Only the day moves to the passed date; the current time of day is kept. Date.getYear
            // counts years from 1900.
            temp.set(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate());
        }

        temp.add(Calendar.MINUTE, 30);

        // Rounds down to a whole half hour of epoch time, which also zeroes seconds and
        // milliseconds. With the 30 minutes added above, 10:17 becomes 10:47 and then 10:30, and
        // 10:45 becomes 11:15 and then 11:00. The result is always after now and at most 30
        // minutes ahead. It lines up with local half hours in zones whose offset is a multiple of
        // 30 minutes.
        temp.setTimeInMillis((temp.getTimeInMillis() / (30 * 60000)) * (30 * 60000)); // setting temp such that mins are multiples of 30

        activity.dtFrom = temp.getTime();
        String startTime = DateUtils.formatDateTime(getActivity(), temp.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_TIME);

        ((EditText) view.findViewById(R.id.edtStart)).setText(startTime);

        // The default end is half an hour after the start, for example 10:30 to 11:00.
        temp.add(Calendar.MINUTE, 30);

        activity.dtTo = temp.getTime();
        String endTime = DateUtils.formatDateTime(getActivity(), temp.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_TIME);

        ((EditText) view.findViewById(R.id.edtEnd)).setText(endTime);
    }

    /**
     * Row layout used by all four adapters and passed again to each spinner.
     */
    int resId = R.layout.select_dialog_image_item;

    /**
     * Position in techs that gets the foreman icon. setAsForeman moves the chosen technician to
     * this slot.
     */
    int foremanIndex = 0;

    /**
     * Wires the two time fields to the picker dialogs, builds the four adapters and spinners with
     * their selection rules, and sends the first account and customer requests.
     */
    private void setAutoComplete()
    {

        view.findViewById(R.id.edtStart).setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Acting only on focus gain means the picker opens when the field is entered, not
                // again when it is left.
                if (!hasFocus) return;
                onChangeTimeClick(v);
            }
        });

        view.findViewById(R.id.edtEnd).setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) return;
                onChangeTimeClick(v);
            }
        });

        adapterAcc = new ArrayAdapter(activity, resId);
        adapterLoc = new ArrayAdapter(activity, resId);
        adapterTech = new TechAdapter(activity, resId);
        adapterCust = new ArrayAdapter(activity, resId);

        edtAccount = (SearchableSpinner) view.findViewById(R.id.edtAccount);
        edtLocation = (SearchableSpinner) view.findViewById(R.id.edtLocation);
        edtTech = (SearchableSpinner) view.findViewById(R.id.edtTechnician);
        edtCust = (SearchableSpinner) view.findViewById(R.id.edtCustomer);

        edtAccount.setAdapter(adapterAcc, resId);
        edtLocation.setAdapter(adapterLoc, resId);
        edtTech.setAdapter(adapterTech, resId);
        edtCust.setAdapter(adapterCust, resId);

        edtAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Position i maps to accountsJson entry i because the adapter was filled in that
                // order.
                if (accountsJson == null) return;
                activity.cid = accountsJson.optJSONObject(i).optString("id", null);
                // Technicians depend on a location, so their section stays hidden until a location
                // of the new account is chosen.
                TripEditDetailsFragment.this.view.findViewById(R.id.llTechnicians).setVisibility(View.GONE);
                getLocations(activity.cid);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                // Clearing the account also clears the location and technician ids that depended
                // on it, and hides the location picker.
                if (accountsJson == null || accountsJson.length() == 0)
                    return;
                ((View) edtLocation.getParent()).setVisibility(View.GONE);
                activity.cid = null;
                activity.locid = null;
                activity.techIds = "";
            }
        });

        edtLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                if (locationsJson == null || locationsJson.length() == 0)
                    return;
                // optString gives null only when the entry has no id; such a selection is ignored.
                activity.locid = locationsJson.optJSONObject(i).optString("id", null);

                if (activity.locid == null) return;
                TripEditDetailsFragment.this.view.findViewById(R.id.llTechnicians).setVisibility(View.VISIBLE);
                // Shows the location's picture, then fetches the technician list, which also
                // rerenders the current rows.
                loadLocationImage(locationsJson.optJSONObject(i).optString("guid", null));
                getTechnicians();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                if (locationsJson == null || locationsJson.length() == 0)
                    return;

                activity.locid = null;

                TripEditDetailsFragment.this.view.findViewById(R.id.llTechnicians).setVisibility(View.GONE);
            }
        });

        edtTech.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    // The picked technician is appended as a copy, and the spinner selection is
                    // cleared. renderItems then gives the technician a row and refreshes the
                    // picker so it no longer offers them.
                    techs.add(new JSONObject(adapterTech.getJsonObject(i).toString()));
                    edtTech.clearSelection();
                    renderItems(true);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        edtCust.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // An entry without an id gives "-1", the same value used when nothing is selected.
                activity.customerId = customersJson.optJSONObject(i).optString("id", "-1");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                if (customersJson == null || customersJson.length() == 0)
                    return;

                activity.customerId = "-1";
            }
        });

        getAccountData();

        getCustomers();

    }

    /**
     * Host activity, set in onCreateView. It holds the trip's ids and times that every listener
     * here writes.
     */
    private TripEditActivity activity;

    /**
     * Shows the location thumbnail by guid. The image's parent container is revealed only when
     * loading succeeds and hidden when it fails.
     */
    private void loadLocationImage(String guid)
    {
        String locationUrl = Const.getLocationImageUrl(guid);

        Global.imageLoader.displayImage(locationUrl, (ImageView) view.findViewById(R.id.ivThumb), new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                ((View) view.getParent()).setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                ((View) view.getParent()).setVisibility(View.VISIBLE);
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });
    }

    /**
     * Asks the server for a location's default technician and makes that technician, or else the
     * signed-in user, the trip's only technician. The existing rows and addedTechs are cleared
     * first, so the new pick replaces any earlier selection.
     */
    private void getDefaultTechnician(String locId)
    {
        techs.clear();
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetDefaultLocationTechnician", locId);
        Utils.l(url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject res)
            {
                // The reply's result is a technician uid, or -1 when it is missing.
                int techId = res.optInt("result", -1);
                mLayTripTechnicians.removeAllViews();
                techs.clear();
                addedTechs.clear();
                int selectedTech = -1;
                // A match on the default uid always wins; the user's own uid is only a fallback
                // while nothing has matched. With techId 7 and uids [3 (the user), 5, 7], index 0
                // is picked first, then index 2 replaces it. Missing uids read as -2, so they
                // never equal the -1 defaults.
                for (int i = 0; i < technicianJson.length(); i++)
                {
                    if (technicianJson.optJSONObject(i).optInt("uid", -2) == techId)
                        selectedTech = i;
                    else if (selectedTech == -1)
                    {
                        if (technicianJson.optJSONObject(i).optInt("uid", -2) == LUser.userInfoObj.optInt("uid", -1))
                            selectedTech = i;
                    }

                }

                try
                {
                    // With no match for either the default or the user, the trip starts with no
                    // technician, but renderItems still refreshes the picker list.
                    if (selectedTech >= 0)
                        techs.add(new JSONObject(technicianJson.optJSONObject(selectedTech).toString()));
                    renderItems(false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, null);
        Global.sInstance.addToRequestQueue(req);
    }

    /**
     * Returns a new array holding only technicians whose uid is not in addedTechs. Uids are
     * compared as strings, and an entry with no uid counts as "-1".
     */
    private JSONArray filterTechnicians(JSONArray array)
    {
        JSONArray filtered = new JSONArray();

        for (int i = 0; i < array.length(); i++)
        {
            if (addedTechs.contains(array.optJSONObject(i).optString("uid", "-1")))
                continue;

            filtered.put(array.optJSONObject(i));
        }
        return filtered;
    }

    /**
     * Uids, as strings, of technicians that currently have a row in mLayTripTechnicians; each row
     * is found by a tag equal to its uid. renderItems keeps this list in step with techs, and
     * clearing it forces every row to be rebuilt.
     */
    List<String> addedTechs = new ArrayList<>();

    /**
     * Brings the row layout, activity.techIds and the technician picker into line with techs. Rows
     * already present are reused, and only technicians missing from addedTechs get new rows.
     */
    private void renderItems(boolean addFirstItem)
    {
        // Walks backwards so that removing a child doesn't shift the ones still to be checked.
        // Rows whose tag has left addedTechs are removed: a removed technician's row, or every row
        // after addedTechs is cleared.
        for (int i = mLayTripTechnicians.getChildCount() - 1; i >= 0; i--)
        {
            View child = mLayTripTechnicians.getChildAt(i);

            if (!addedTechs.contains(child.getTag()))
                mLayTripTechnicians.removeView(child);
        }
        // Rebuilt from scratch in techs order as a comma list: uids 4 then 9 give "4,9".
        activity.techIds = "";

        for (int i = 0; i < techs.size(); i++)
        {
            final JSONObject item = techs.get(i);

            activity.techIds += (activity.techIds.length() > 0 ? "," : "") + item.optString("uid");

            // Technicians that already have a view keep it, with its remove icon shown for the
            // count now; only new ones get a view and an entry in addedTechs.
            if (addedTechs.contains(item.optString("uid")))
            {
                mLayTripTechnicians.findViewWithTag(item.optString("uid")).findViewById(R.id.imgRemove).setVisibility(techs.size() > 1 && LUser.allowTechEdit ? View.VISIBLE : View.GONE);
                continue;
            }

            // Recorded before the row is built, so a later pass reuses this row instead of adding
            // a second one.
            addedTechs.add(item.optString("uid"));


            // Tapping a row opens a menu for that technician; long-pressing makes them foreman
            // directly.
            View v = Ui.AddTechnicianView(mLayTripTechnicians, item, activity.getLayoutInflater(), activity, new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(item.optString("technicianName"));
                    CharSequence[] items = new CharSequence[]{"Set as Foreman", "Call", "Message"};
                    // For the signed-in user's own row, with guids compared case-insensitively,
                    // only a single foreman entry from resources is offered, so which can only be
                    // 0.
                    builder.setItems(item.optString("guid").toLowerCase().equals(LUser.Guid.toLowerCase()) ?
                                    new CharSequence[]{getResources().getString(R.string.set_as_frontman)} :
                                    items,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String phone = "";
                                    // Entries 1 and 2 build tel: and sms: URIs from the
                                    // technician's phone and open them with ACTION_VIEW.
                                    if (which == 1)
                                        phone = "tel:" + item.optString("phone");
                                    else if (which == 2)
                                        phone = "sms:" + item.optString("phone");
                                    else if (which == 0)
                                    {
                                        setAsForeman(item.optString("uid"));
                                        dialog.dismiss();
                                        return;
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(phone));
                                    activity.startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // The row's tag holds the technician's uid, the same key setAsForeman searches
                    // for.
                    setAsForeman(view.getTag().toString());

                    return true;
                }
            });

            // The remove icon is shown only when there is more than one technician and
            // LUser.allowTechEdit is set. Its tag carries the uid so the click handler knows whom
            // to drop.
            if (techs.size() > 1)
                v.findViewById(R.id.imgRemove).setVisibility(LUser.allowTechEdit ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.imgRemove).setTag(item.optString("uid"));
            v.findViewById(R.id.imgRemove).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Finds the position in techs whose uid matches the icon's tag; techs and
                    // addedTechs hold the same technicians, so addedTechs.size() bounds techs.
                    // Removing the technician from both lists before renderItems makes that pass
                    // drop the row.
                    int idx = -1;

                    for (int i = 0; i < addedTechs.size(); i++)
                    {
                        if (techs.get(i).optString("uid").equals(view.getTag().toString()))
                            idx = i;
                    }

                    techs.remove(idx);

                    addedTechs.remove(view.getTag().toString());

                    renderItems(false);
                }
            });
            // Only rows created in this pass are marked. setAsForeman therefore clears addedTechs,
            // so every row is rebuilt and the icon follows position 0.
            if (i == foremanIndex)
                v.findViewById(R.id.imgForeman).setVisibility(View.VISIBLE);
        }

        // Hands the technician adapter only the technicians not already on the trip.
        adapterTech.addJsonArray(filterTechnicians(technicianJson));
    }

    /**
     * Moves the technician with this uid to the front of techs and rebuilds every row. With techs
     * A, B, C, choosing C gives C, A, B: C gets the foreman icon and techIds lists C first.
     */
    private void setAsForeman(String id)
    {
        int idx = -1;

        for (int i = 0; i < addedTechs.size(); i++)
        {
            if (techs.get(i).optString("uid").equals(id))
                idx = i;
        }


        try
        {
            // A copy is reinserted at index 0, and the other entries shift down one place.
            JSONObject tech = new JSONObject(techs.get(idx).toString());
            techs.remove(idx);
            techs.add(0, tech);
            // Clearing addedTechs makes renderItems remove all rows and recreate them in the new
            // order.
            addedTechs.clear();
            renderItems(false);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Fetches the account's locations, refills the location picker and reselects activity.locid if
     * it is present. A null account id sends nothing.
     */
    private void getLocations(String id)
    {
        // The location picker's container is hidden while loading and shown again only after a
        // reply with a result; an error reply leaves it hidden.
        if (id == null) return;
        ((View) edtLocation.getParent()).setVisibility(View.GONE);
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.getLocations", id);
        Utils.l(url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject res)
            {
                adapterLoc.clear();
                locationsJson = res.optJSONArray("result");
                // An error reply has no result: no locations are listed.
                if (locationsJson == null) return;
                for (int i = 0; i < locationsJson.length(); i++)
                {
                    adapterLoc.add(locationsJson.optJSONObject(i).optString("name", ""));

                    // Restores a saved location: the entry matching activity.locid is selected,
                    // the technician section and picture are shown, and the technician list is
                    // fetched.
                    if (locationsJson.optJSONObject(i).optString("id").equals(activity.locid))
                    {
                        edtLocation.onSearchableItemClicked(locationsJson.optJSONObject(i).optString("name", ""), i);
                        view.findViewById(R.id.llTechnicians).setVisibility(View.VISIBLE);
                        loadLocationImage(locationsJson.optJSONObject(i).optString("guid", ""));
                        getTechnicians();
                    }
                }
                // The container is revealed only once the rows and any restored selection are in
                // place.
                adapterLoc.notifyDataSetChanged();
                ((View) edtLocation.getParent()).setVisibility(View.VISIBLE);
            }
        }, null);
        Global.sInstance.addToRequestQueue(req);

    }

    /**
     * Replaces technicianJson with the server's full technician list and rerenders, which
     * refreshes what the picker offers.
     */
    private void getTechnicians()
    {
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetTechnicians");
        Utils.l(url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject res)
            {
                // An error reply has no result: the technicians already listed stay.
                if (res.optJSONArray("result") == null) return;
                // The new list is stored before renderItems, because renderItems filters it for
                // the picker.
                technicianJson = res.optJSONArray("result");

                renderItems(false);
                // Only a new trip gets a default technician; an existing trip's technicians come
                // from LoadData.
                if(trip == null)
                getDefaultTechnician(activity.locid);
            }
        }, null);
        Global.sInstance.addToRequestQueue(req);
    }

    /**
     * Fetches customers, fills the customer picker and reselects the entry whose id equals
     * activity.customerId.
     */
    private void getCustomers()
    {
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetCustomers");
        Utils.l(url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject res)
            {
                adapterCust.clear();
                customersJson = res.optJSONArray("result");
                // An error reply has no result: no customers are listed.
                if (customersJson == null) return;
                for (int i = 0; i < customersJson.length(); i++)
                {
                    adapterCust.add(customersJson.optJSONObject(i).optString("name", ""));
                    if (customersJson.optJSONObject(i).optString("id").equals(activity.customerId))
                        edtCust.onSearchableItemClicked(customersJson.optJSONObject(i).optString("name", ""), i);
                }

                adapterCust.notifyDataSetChanged();
            }
        }, null);
        Global.sInstance.addToRequestQueue(req);
    }

    /**
     * Fills the form from the trip, then fetches the trip's own technicians as the starting techs.
     */
    private void LoadData()
    {

        setValues(trip);

        // The trip id is serialized for the query. This reply may arrive before or after
        // getTechnicians; each one rerenders with whatever both lists hold at that moment.
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetTripTechicians", ApiUtils.serializeStringForParam(trip.optString("id")));
        Utils.l(url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject res)
            {
                JSONArray arr = res.optJSONArray("result");
                // An error reply has no result: no technicians are listed.
                if (arr == null) return;
                if (arr.length() > 0)
                    view.findViewById(R.id.llTechnicians).setVisibility(View.VISIBLE);
                for (int i = 0; i < arr.length(); i++)
                {
                    try
                    {
                        techs.add(new JSONObject(arr.optJSONObject(i).toString()));
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                renderItems(false);
            }
        }, null);
        Global.sInstance.addToRequestQueue(req);
    }

    /**
     * Copies the trip's text fields, ids and times into the form and the activity.
     */
    private void setValues(JSONObject trip)
    {
        ((EditText) view.findViewById(R.id.edtTitle)).setText(trip.optString("name"));
        ((EditText) view.findViewById(R.id.edtDescription)).setText(trip.optString("description"));
        ((EditText) view.findViewById(R.id.edtSO)).setText(trip.optString("SO"));

        activity.cid = trip.optString("cid", "");
        // accountsJson holds only what has arrived so far at this point. The account reply later
        // selects the entry matching activity.cid regardless.
        edtAccount.setSelection(Utils.getItemIndexInJArray(accountsJson, activity.cid, "cid"));

        // This is null when the trip has no locid, so no location entry can match it in
        // getLocations.
        activity.locid = trip.optString("locid", null);
        edtLocation.setSelection(Utils.getItemIndexInJArray(locationsJson, activity.locid, "locid"));

        Date start, end;

        try
        {
            // Both dates must parse before either is stored. If either fails, the defaults from
            // setDefaults stay for both.
            start = df.parse(trip.optString("dtstart"));
            end = df.parse(trip.optString("dtend"));
            activity.dtFrom = start;
            activity.dtTo = end;
            ((EditText) view.findViewById(R.id.edtStart)).setText(DateUtils.formatDateTime(getActivity(), start.getTime(),
                    DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_TIME));
            ((EditText) view.findViewById(R.id.edtEnd)).setText(DateUtils.formatDateTime(getActivity(), end.getTime(),
                    DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_TIME));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Fetches accounts and fills the account picker. A match on activity.cid selects that account
     * and fetches its locations.
     */
    public void getAccountData()
    {
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.getAccounts");
        Utils.l(url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject res)
            {
                adapterAcc.clear();
                accountsJson = res.optJSONArray("result");
                // An error reply has no result: no accounts are listed.
                if (accountsJson == null) return;
                for (int i = 0; i < accountsJson.length(); i++)
                {
                    adapterAcc.add(accountsJson.optJSONObject(i).optString("name", ""));
                    // When restoring a trip, this match starts the account to location to
                    // technician chain without any user input.
                    if (accountsJson.optJSONObject(i).optString("id").equals(activity.cid))
                    {
                        edtAccount.onSearchableItemClicked(accountsJson.optJSONObject(i).optString("name", ""), i);
                        ((View) edtAccount.getParent()).setVisibility(View.VISIBLE);
                        getLocations(activity.cid);
                    }
                }
                adapterAcc.notifyDataSetChanged();
            }
        }, null);
        Global.sInstance.addToRequestQueue(req);
    }

    /**
     * State handed from one picker dialog to the next. Being static, it is shared by every
     * instance and is set just before the dialogs open.
     */
    private static int hour = 0;
    private static int mins = 0;
    /**
     * time holds hour:minute without zero padding (9:05 is stored as "9:5"), and date holds
     * year-month-day.
     */
    private static String time = "";
    private static String date = "";
    /**
     * isStart is true when the start field opened the pickers. edtDate is the field that opened
     * them.
     */
    static boolean isStart = true;
    static EditText edtDate;

    /**
     * First of the two dialogs. It picks the hour and minute, stores them in the static fields,
     * and then opens the date dialog.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the trip's current start or end time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // Starts from the trip's current start or end, chosen by isStart. The 24-hour display
            // follows the system setting.
            c.setTime(isStart ? ((TripEditActivity) getActivity()).dtFrom :
                    ((TripEditActivity) getActivity()).dtTo);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * The chosen time is only stored here; it takes effect when onDateSet combines it with a
         * date.
         */
        public void onTimeSet(TimePicker view, int hour, int minute)
        {

            // A callback while the picker isn't on screen is ignored, so nothing is stored and no
            // date dialog opens.
            if (!view.isShown())
                return;

            TripEditDetailsFragment.hour = hour;
            TripEditDetailsFragment.mins = minute;
            // The time string is not zero-padded: 9:05 becomes "9:5".
            TripEditDetailsFragment.time = hour + ":" + minute;
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(getFragmentManager(), "datePicker");
        }
    }

    /**
     * Records which field asked, start or end, in the static fields before showing the time
     * dialog; the dialogs read isStart and edtDate rather than arguments. The framework fragment
     * manager is used because both dialogs are android.app.DialogFragment.
     */
    private void onChangeTimeClick(View v)
    {
        isStart = v.getId() == R.id.edtStart;
        edtDate = (EditText) v;

        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(activity.getFragmentManager(), "timePicker");
    }


    /**
     * Second dialog. It joins the picked date with the stored hour and minutes, checks the result
     * and writes it to the activity and the fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener
    {
        Activity attachedActivity;

        @Override
        public void onAttach(Activity activity)
        {
            // Kept for the Toast shown when a time is rejected.
            attachedActivity = activity;
            super.onAttach(activity);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the trip's current start or end date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // Starts from the trip's current start or end date, chosen by isStart.
            c.setTime(isStart ? ((TripEditActivity) getActivity()).dtFrom :
                    ((TripEditActivity) getActivity()).dtTo);

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Ignores callbacks while the picker isn't shown, as onTimeSet does.
         */
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            if (!view.isShown())
                return;
            // The month is zero-based, so 5 March is stored with month 2.
            date = year + "-" + month + "-" + day;


            Calendar temp = Calendar.getInstance();
            Calendar compare = Calendar.getInstance();
            // Combines the picked date with the hour and minutes from the time dialog. Seconds are
            // zeroed, and milliseconds keep those of the current moment.
            temp.set(year, month, day, hour, mins, 0);
            // A moment earlier than now, or an end earlier than the start, is rejected. The trip
            // times and both fields are left unchanged, and only date and time are reset.
            if (temp.compareTo(compare) < 0 || (!isStart && temp.getTime().before(((TripEditActivity) getActivity()).dtFrom)))
            {
                date = "";
                time = "";
                Toast.makeText(attachedActivity, R.string.invalid_time, Toast.LENGTH_LONG).show();
            } else
            {
                String dateText = DateUtils.formatDateTime(getActivity(), temp.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL
                                | DateUtils.FORMAT_SHOW_TIME);

                // A new start is written to dtFrom and to the start field, which is looked up
                // through the activity.
                if (isStart)
                {
                    ((TripEditActivity) getActivity()).dtFrom = temp.getTime();
                    ((EditText) getActivity().findViewById(R.id.edtStart)).setText(dateText);

                    try
                    {
                        Calendar tmp = Calendar.getInstance();
                        tmp.setTime(((TripEditActivity) getActivity()).dtTo);
                        // If the current end is before the new start, the end moves to the start
                        // plus 30 minutes: with an end of 11:00 and a new start of 12:15, the end
                        // becomes 12:45. An end equal to the start is left as is.
                        if (tmp.compareTo(temp) < 0)
                        {
                            tmp.setTime(temp.getTime());

                            tmp.add(Calendar.MINUTE, 30);

                            String text = DateUtils.formatDateTime(getActivity(), tmp.getTimeInMillis(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_TIME);

                            ((EditText) getActivity().findViewById(R.id.edtEnd)).setText(text);

                            ((TripEditActivity) getActivity()).dtTo = tmp.getTime();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    ((TripEditActivity) getActivity()).dtTo = temp.getTime();
                    // edtDate is the end field here, since only focusing edtEnd sets isStart to
                    // false.
                    edtDate.setText(dateText);

                }
            }
        }
    }
}
