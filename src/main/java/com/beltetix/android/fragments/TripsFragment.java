/*
 * Shows one tab of trips in a RecyclerView with sticky day headers; the tab's kind comes from a
 * string resource id passed in the arguments. onResume schedules loadData, which first binds any
 * list cached in SharedPreferences and then fetches a fresh list with Volley, tagged with the
 * tab's string so that a later load or onPause can cancel it. Each response is cached raw,
 * annotated in place by PrepareForAdapter with section numbers, display times, distance and a
 * status icon id, and handed to the adapter in bindData. The adapter reads those added fields to
 * draw rows and headers, and a row tap opens either the details or the trip screen.
 */
package com.beltetix.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.TripActivity;
import com.beltetix.android.TripDetailsActivity;
import com.beltetix.android.adapters.DividerDecoration;
import com.beltetix.android.adapters.RecyclerJSONArrayAdapter;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripsFragment extends Fragment {
    /**
     * Last array passed to PrepareForAdapter; its objects already carry the added display fields,
     * and bindData hands it to the adapter.
     */
    private JSONArray trips;
    /**
     * A string resource id such as R.string.next. It picks the service in loadData and the delays
     * in loadDataDelayed, and its string is both the Volley request tag and the suffix of the
     * cache key.
     */
    private int type;
    private ViewGroup view;
    /**
     * Shared scratch calendar that PrepareForAdapter resets to the current time before each use,
     * so no state carries between calls.
     */
    private final Calendar c = Calendar.getInstance();
    /**
     * Parses the server's dtstart and dtend values, which have no zone part and so are read in the
     * device's default time zone.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat displayTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    public boolean loadOnInit = false;
    /**
     * Becomes true after the first network response; once it is true and the list has rows,
     * loadData(false) does nothing.
     */
    boolean isRefreshed = false;
    private RecyclerView lvTrips;
    private TripAdapterRV adapter;
    /**
     * Created lazily in loadDataDelayed; onPause clears whatever it still has queued, so no load
     * fires after the fragment is paused.
     */
    Handler loadDataHandler = null;
    private StickyRecyclerHeadersDecoration headersDecor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field because toggleLoading, loadData and bindData look up the
        // refresh layout and empty-state view through it.
        view = (ViewGroup) inflater.inflate(
                R.layout.fragment_trips, container, false);
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setColorSchemeResources(R.color.blue, R.color.red);
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh))
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull forces a reload, which passes the guards in loadData even while
                        // the spinner is showing.
                        loadData(true);
                    }
                });

        // Throws if the fragment was created without arguments, so whoever creates it must supply
        // "type".
        type = getArguments().getInt("type");
        lvTrips = view.findViewById(R.id.lvTripsSticky);
        // The adapter exists from here on but is only attached to the RecyclerView on the first
        // bindData, and setLayout needs it to build the header decoration.
        adapter = new TripAdapterRV();
        setLayout();
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each call adds one header decoration and one divider decoration, so it runs once from
     * onCreateView; bindData calls it again only if the list has no layout manager.
     */
    private void setLayout() {
        if (adapter == null)
            return;

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        lvTrips.setLayoutManager(llm);
        // Header ids and texts come from the adapter's getHeaderId and onBindHeaderViewHolder,
        // which read the section fields set in PrepareForAdapter.
        headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        lvTrips.addItemDecoration(headersDecor);
        lvTrips.addItemDecoration(new DividerDecoration(getActivity()));
    }

    /**
     * With reload false the call is skipped when a refresh is already showing, or when data has
     * already arrived and the list is not empty. Any exception, such as a detached fragment in
     * getResources, is caught and printed.
     */
    public void loadData(boolean reload) {
        try {
            if (view == null)
                return;
            if (view.findViewById(R.id.swipeRefresh) == null)
                return;
            if (((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).isRefreshing() && !reload)
                return;
            if (adapter != null && adapter.getItemCount() > 0 && !reload && isRefreshed)
                return;
            // Only one request per tab is kept in flight. Requests are tagged with the type's
            // string (see the tag set below), so a new load drops the older one; a skipped load
            // leaves it running.
            Global.sInstance.cancelPendingRequests(getResources().getString(type));
            // The spinner stays on until the response or the error listener turns it off, or until
            // bindData of cached data turns it off early.
            if (view != null && view.findViewById(R.id.swipeRefresh) != null)
                toggleLoading(true);
            String serviceName = "", requestURL = "";
            // The dated calls send a serialized date and the limit "12": next and previous use the
            // current time, while by_date and open_trips use LUser.currentDate.
            if (type == R.string.next) {
                serviceName = "TechnicianAPIver2.GetNextTripsWithLimit";
                requestURL = ApiUtils.prepareRequestURLWithParams(
                        serviceName,
                        ApiUtils.serializeUTCDateForParam(Utils.localDate(new Date())), "12"
                );
            } else if (type == R.string.previous) {
                serviceName = "TechnicianAPIver2.GetPastTrips";
                requestURL = ApiUtils.prepareRequestURLWithParams(serviceName, ApiUtils.serializeUTCDateForParam(Utils.localDate(new Date())), "12");
            } else if (type == R.string.by_date) {
                Utils.l(Utils.localDate(LUser.currentDate));
                serviceName = "TechnicianAPIver2.GetDailyTrips";
                requestURL = ApiUtils.prepareRequestURLWithParams(serviceName, ApiUtils.serializeUTCDateForParam(Utils.localDate(LUser.currentDate)), "12");
            } else if (type == R.string.open_trips) {
                Utils.l(Utils.localDate(LUser.currentDate));
                serviceName = "TechnicianAPIver2.GetDailyOpenTrips";
                requestURL = ApiUtils.prepareRequestURLWithParams(serviceName, ApiUtils.serializeUTCDateForParam(Utils.localDate(LUser.currentDate)), "12");
            } else if (type == R.string.pending) {
                serviceName = "TechnicianAPIver2.GetPendingTrips";
                // Pending trips take no parameters.
                requestURL = ApiUtils.prepareRequestURLWithParams(serviceName);
            }

            // Cached data is shown at once so the list is filled before the network answers; an
            // empty string means nothing has been cached for this tab yet.
            String cachedJSON = getActivity().getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE)
                    .getString("cached_trips_" + getResources().getString(type), "");
            if (cachedJSON.length() > 0) {
                // The cache holds the raw server array, so it is annotated again here with today's
                // relative labels and the current location.
                PrepareForAdapter(new JSONArray(cachedJSON));
                bindData();
            }
            Utils.l(getResources().getString(type));
            Utils.l(requestURL);
            final long start = System.currentTimeMillis();
            // The start time is only used for the load-time log line in the response handler.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, requestURL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                toggleLoading(false);
                                isRefreshed = true;
                                Utils.l(getResources().getString(type) + " load time: " + (System.currentTimeMillis() - start));
                                SharedPreferences.Editor editor = getActivity().getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).edit();
                                // The raw array is turned into a string before PrepareForAdapter
                                // adds fields to it, so the cache never holds display values.
                                editor.putString("cached_trips_" + getResources().getString(type), response.optJSONArray("result").toString());
                                editor.apply();
                                JSONArray jArray = response.optJSONArray("result");
                                PrepareForAdapter(jArray);
                                bindData();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }


                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error can arrive after the fragment has left its activity; without this
                    // check the Toast would get a null context.
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                        toggleLoading(false);
                    }
                }

            });
            Global.sInstance.addToRequestQueue(jsonRequest, getResources().getString(type));

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This request has no tag, so neither loadData nor onPause cancels it. The callback always
     * gets false together with the response; the spinner stops on the response or the error.
     */
    public void loadPending(Activity a, final AsyncTaskListener<Boolean, JSONObject> jsonHttpResponseHandler) {
        // Reuses this fragment's spinner but does not touch trips or the adapter; the caller gets
        // the whole response object.
        try {
            if (view != null && view.findViewById(R.id.swipeRefresh) != null)
                toggleLoading(true);
            String requestURL = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetPendingTrips");
            Utils.l(requestURL);
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, requestURL, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    toggleLoading(false);
                    if (jsonHttpResponseHandler != null)
                        jsonHttpResponseHandler.onCallBack(false, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    toggleLoading(false);
                }
            });
            Global.sInstance.addToRequestQueue(jsonRequest);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs view to be set; before onCreateView it throws a NullPointerException, which callers
     * inside loadData catch.
     */
    private void toggleLoading(boolean loading) {
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(loading);
    }

    @Override
    public void onPause() {
        // Null means no delayed load was ever posted.
        if (loadDataHandler != null)
            loadDataHandler.removeCallbacksAndMessages(null);
        // Cancels only requests tagged with this tab's string, so the untagged request from
        // loadPending keeps running.
        Global.sInstance.cancelPendingRequests(getResources().getString(type));
        toggleLoading(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Utils.l("destroy:type:" + getString(type));
        super.onDestroyView();
    }

    /**
     * Shows trips in the list, attaching the adapter the first time and refreshing it afterwards,
     * then shows the empty-state view when there are no rows.
     */
    @SuppressWarnings("ConstantConditions")
    private void bindData() {
        try {
            toggleLoading(false);
            // The adapter is normally created in onCreateView, so this branch only runs if it was
            // never made.
            if (adapter == null) {
                adapter = new TripAdapterRV();
                adapter.replace(trips);
                headersDecor.invalidateHeaders();
                if (lvTrips.getLayoutManager() == null)
                    setLayout();
                lvTrips.setAdapter(adapter);
            } else {
                // Headers are cached by the decoration, so they are cleared before the new data
                // changes which section each position belongs to.
                headersDecor.invalidateHeaders();
                adapter.replace(trips);
                // The first bind attaches the adapter, which also lays out its rows; later binds
                // only notify it of the change.
                if (lvTrips.getAdapter() == null) {
                    if (lvTrips.getLayoutManager() == null)
                        setLayout();
                    lvTrips.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();

                }
            }

            // For example, a response with an empty result array leaves zero rows, so the no-data
            // text becomes visible.
            View tvNoData = view.findViewById(R.id.tvNoData);
            tvNoData.setVisibility(adapter != null && adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        Utils.l("resume:type:" + getString(type));
        super.onResume();
        // Covers a resume where the field has not been set but the fragment already has a view.
        if (view == null)
            view = (ViewGroup) getView();
        // Every resume reloads with reload true, so returning to the tab always asks the server
        // again.
        loadDataDelayed();
    }

    private void loadDataDelayed() {
        // The delay is multiplied by 1 only when there is no adapter. Because onCreateView always
        // creates one before onResume, the factor is normally 0 and the load is posted with no
        // delay. Without an adapter, previous waits 1500 times 1 ms, that is 1500 ms, next 10 ms
        // and the rest 500 ms.
        int multiplier = (adapter == null) ? 1 : 0;
        if (loadDataHandler == null)
            loadDataHandler = new Handler();
        // The Runnable re-checks that the fragment is attached, since the activity may have gone
        // away between posting and running.
        loadDataHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && getActivity() != null)
                    loadData(true);
            }
        }, type == R.string.next ? 10 * multiplier : (type == R.string.previous || type == R.string.pending) ? 1500 * multiplier : 500 * multiplier);
    }

    /**
     * Adds display fields to each trip object in place and keeps the array in trips. A null array
     * returns at once and leaves the old list. Each item has its own try, so a bad item is left
     * partly annotated while the rest are still processed.
     */
    private void PrepareForAdapter(JSONArray jArray) {
        if (jArray == null)
            return;
        String dateKey = "";
        String sectionText = "";
        int section = 0;
        String sDate = "";
        // Sections are numbered in array order: a new number starts each time an item's start day
        // differs from the previous dated item's day. If the server's order mixes days, one day
        // can therefore get several headers.
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject j = jArray.getJSONObject(i);
                // Both a missing key and a JSON null give the text "null". Such items keep the
                // section, sectionText and date of the last dated item, or section 0 with empty
                // text if none came before.
                String sDtStart = j.optString("dtstart", "null");
                if (!sDtStart.equals("null")) {
                    Date dtStart = df.parse(sDtStart);
                    Date dtEnd = df.parse(j.getString("dtend"));
                    // A new dtstart day opens a new section; dateKey holds the day of the current
                    // section, formatted by Utils.formatDate.
                    if (!Utils.formatDate(dtStart).equals(dateKey)) {
                        // today, tomorrow and yesterday are worked out again for each new section
                        // from the current time, using the shared calendar.
                        c.setTime(new Date());
                        Date today = c.getTime();
                        c.add(Calendar.DATE, 1);
                        Date tomorrow = c.getTime();
                        c.setTime(new Date());
                        c.add(Calendar.DATE, -1);
                        Date yesterday = c.getTime();
                        dateKey = Utils.formatDate(dtStart);
                        // sDate is the short weekday and day text stored as each item's "date"
                        // field.
                        sDate = DateUtils.formatDateTime(getActivity(), dtStart.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        DateUtils.formatDateTime(getActivity(), dtStart.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
                        // today, tomorrow and yesterday get a relative label, other days their date
                        sectionText = dateKey.equals(Utils.formatDate(today)) ? DateUtils.getRelativeDateTimeString(getActivity(), dtStart.getTime(), DateUtils.DAY_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY).toString().split(",")[0]
                                : dateKey.equals(Utils.formatDate(tomorrow)) ? DateUtils.getRelativeDateTimeString(getActivity(), dtStart.getTime(), DateUtils.DAY_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY).toString().split(",")[0]
                                : dateKey.equals(Utils.formatDate(yesterday)) ? DateUtils.getRelativeDateTimeString(getActivity(), dtStart.getTime(), DateUtils.DAY_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY).toString().split(",")[0]
                                : DateUtils.formatDateTime(getActivity(), dtStart.getTime(), DateUtils.FORMAT_SHOW_DATE);
                        // The first dated item moves section from 0 to 1, so undated items before
                        // it stay in section 0.
                        section++;
                    }
                    // valueleft is the start time shown in the row's time view, and timerange is
                    // the start and end times joined by " - ".
                    j.put("valueleft", DateUtils.formatDateTime(getActivity(), dtStart.getTime(), DateUtils.FORMAT_SHOW_TIME));
                    j.put("timerange", DateUtils.formatDateTime(getActivity(), dtStart.getTime(), DateUtils.FORMAT_SHOW_TIME) + " - " + DateUtils.formatDateTime(getActivity(), dtEnd.getTime(), DateUtils.FORMAT_SHOW_TIME));
                }

                // The adapter reads section as the sticky header id and sectionText as the header
                // title.
                j.put("section", section);
                j.put("sectionText", sectionText);
                // getString throws when tripId is missing, and the catch then skips the remaining
                // fields and the status icon for that item.
                j.put("id", j.getString("tripId"));
                // A server value of 1 becomes true and anything else false, so later code reads
                // this key with optBoolean.
                j.put("issurvey", j.optInt("issurvey", 0) == 1);
                j.put("date", sDate);
                addTripStatusResID(j);

                // -1 means there is no coordinate; a distance is only added when both latitude1
                // and longitude1 are present.
                double dlat = j.optDouble("latitude1", -1l);
                double dlong = j.optDouble("longitude1", -1l);
                if (dlat != -1 && dlong != -1) {
                    // The distance is rounded to a whole number and the unit depends on
                    // LUser.units. A result of 12.6 with units "us" becomes "13 mi", and with any
                    // other unit "13 km".
                    long distance = Math.round(Utils.CalculateDistance(LUser.lastLong, LUser.lastLat, dlong, dlat));
                    String units = LUser.units.equals("us") ? " mi" : " km";
                    j.put("value", distance + units);
                }
                j.put("long", dlong);
                j.put("lat", dlat);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // The same array with its annotated objects becomes the adapter's data through bindData.
        trips = jArray;
    }


    /**
     * Opens the screen for the tapped row. position is the one captured when the row was bound,
     * and it is passed to the adapter's getItem.
     */
    @SuppressWarnings("ConstantConditions")
    private void handleItemClick(View v, int position) {
        JSONObject item = adapter.getItem(position);
        // && binds tighter than ||, so the details screen opens for a survey not yet answered with
        // rsvp_status "true", for a trip that requires an RSVP not yet "true", or for any row on
        // the pending tab.
        if (item.optBoolean("issurvey") && !(item.optString("rsvp_status", "false").equals("true")) ||
                ((item.optBoolean("require_rsvp", false) && !(item.optString("rsvp_status", "false").equals("true")))) ||
                (type == R.string.pending)) {
            Intent i = new Intent(getActivity(), TripDetailsActivity.class);
            i.putExtra("trip", item.toString());
            // The row's center, in its parent's coordinates, is passed to the started activity as
            // x and y.
            int xCenter = v.getLeft() + v.getWidth() / 2;
            int yCenter = v.getTop() + v.getHeight() / 2;
            i.putExtra("x", xCenter);
            i.putExtra("y", yCenter);

            startActivity(i);
        } else {
            Intent i = new Intent(getActivity(), TripActivity.class);
            i.putExtra("trip", item
                    .toString());

            // Trips already checked in or out, or with a status above Open, open on view pager
            // page 1; the rest open on the default page.
            if (item.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckIn))
                    || item.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckOut))
                    || item.optInt("status") > Const.EventStatus.Open)

                i.putExtra("view_pager_index", 1);
            v.findViewById(R.id.ivThumb);
            int xCenter = v.getLeft() + v.getWidth() / 2;
            // Unlike the details branch, y here is the row's top edge, not its center.
            int yCenter = v.getTop();
            i.putExtra("x", xCenter);
            i.putExtra("y", yCenter);
            startActivity(i);
        }
    }

    /**
     * Fills one row from an annotated trip. Rows are recycled, so every branch sets its view's
     * visibility both ways and no state is left over from an earlier item.
     */
    public void setTripItem(final TripAdapterRV.ViewHolder holder, final JSONObject obj, final Activity activity) throws JSONException {
        // The title is hidden both when name is missing and when it holds the text "null".
        if (!obj.has("name") || obj.optString("name", "").equals("null")) {
            holder.tvTitle.setVisibility(View.GONE);
        } else {
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(obj.getString("name"));
        }
        if (obj.has("locationName")) {
            holder.tvSubtitle.setText(obj.optString("locationName"));
            holder.tvSubtitle.setVisibility(View.VISIBLE);
        } else
            holder.tvSubtitle.setVisibility(View.GONE);

        // The city, state and zip line is added under the address only when that key exists.
        if (obj.has("address")) {
            holder.tvDescr.setText(String.format("%s%s", obj.optString("address"),
                    obj.has("citystatezip") ? "\n" + obj.getString("citystatezip") : ""));
            holder.tvDescr.setVisibility(View.VISIBLE);
        } else
            holder.tvDescr.setVisibility(View.GONE);

        if (!obj.optString("value", "").equals("")) {
            holder.tvDistance.setText(obj.getString("value"));
            holder.tvDistance.setVisibility(View.VISIBLE);
        } else
            holder.tvDistance.setVisibility(View.GONE);

        if (!obj.optString("valueleft", "").equals("")) {
            holder.tvTime.setText(obj.getString("valueleft"));
            holder.tvTime.setVisibility(View.VISIBLE);
        } else
            holder.tvTime.setVisibility(View.GONE);

        // The status icon id comes from addTripStatusResID; when no rule matched the key is
        // missing and the icon is hidden.
        if (obj.has("imageSecondResId")) {
            holder.imgSecond.setImageResource(obj.getInt("imageSecondResId"));
            holder.imgSecond.setVisibility(View.VISIBLE);
        } else
            holder.imgSecond.setVisibility(View.GONE);

        // The leading icon tells surveys from ordinary trips by the boolean that PrepareForAdapter
        // stored.
        if (obj.optBoolean("issurvey", false)) {
            holder.imgFirst.setImageResource(R.drawable.ic_event_available_24dp);
        } else {
            holder.imgFirst.setImageResource(R.drawable.ic_directions_car_24dp);
        }

        // The image loader loads the location image into the thumbnail view asynchronously, so
        // these callbacks may run after the holder has been bound again.
        String finalImageUrl = Const.getLocationImageUrl(obj);
        Global.imageLoader.displayImage(finalImageUrl, holder.imgThumb, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                // A failed load clears the thumbnail so it does not keep an image from a recycled
                // row.
                holder.imgThumb.setImageBitmap(null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                // An image that Utils.isValidImage rejects is replaced by the stub drawable.
                if (!Utils.isValidImage(loadedImage))
                    holder.imgThumb.setImageResource(R.drawable.stub);
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });


    }

    /**
     * Sets imageSecondResId to a drawable that shows the trip's state, leaving the key unset when
     * no rule matches. Codes are compared as strings, so a numeric status of 3 is tested as "3".
     */
    public void addTripStatusResID(JSONObject obj) {
        try {
            // For trips, the clock for a required but unanswered RSVP is set first and is
            // overwritten by any later match. The checked-in icon takes priority over every
            // status, and checked-out is tested last.
            if (!obj.optBoolean("issurvey", false)) {
                // Trips
                if (!obj.optString("rsvp_status", "false").equals("true")) {
                    if (obj.optBoolean("require_rsvp", false)) {
                        obj.put("imageSecondResId", R.drawable.ic_clock_dark_blue_24dp);
                    }
                }
                if (obj.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckIn))) {
                    obj.put("imageSecondResId", R.drawable.ic_checkin_blue_24px);
                } else if (obj.optString("status").equals(Integer.toString(Const.EventStatus.Canceled))) {
                    obj.put("imageSecondResId", R.drawable.ic_remove_circle_red_24dp);
                } else if (obj.optString("status").equals(Integer.toString(Const.EventStatus.Completed))) {
                    obj.put("imageSecondResId", R.drawable.ic_check_circle_green_24dp);
                } else if (obj.optString("status").equals(Integer.toString(Const.EventStatus.Declined))) {
                    obj.put("imageSecondResId", R.drawable.ic_remove_circle_gray_24dp);
                } else if (obj.optString("status").equals(Integer.toString(Const.EventStatus.PartialyCompleted))) {
                    obj.put("imageSecondResId", R.drawable.ic_circle_more_orange_24px);
                } else if (obj.optString("status").equals(Integer.toString(Const.EventStatus.NoWorkPerformed))) {
                    obj.put("imageSecondResId", R.drawable.ic_radio_button_off_gray_24dp);
                } else if (obj.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckOut))) {
                    obj.put("imageSecondResId", R.drawable.ic_checkout_gray_24px);
                }
            } else {//Survey
                // For surveys, a missing rsvp_status gives "" in the first test and "false" in the
                // second, so it shows the clock as well, and no other rule is tested.
                if (obj.optString("rsvp_status").equals("null") || obj.optString("rsvp_status", "false").equals("false")) {
                    obj.put("imageSecondResId", R.drawable.ic_clock_dark_blue_24dp);
                } else {
                    if (obj.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckIn))) {
                        obj.put("imageSecondResId", R.drawable.ic_checkin_blue_24px);
                    } else if (obj.optString("status").equals(Integer.toString(Const.EventStatus.Survey_Declined))
                            || obj.optString("status").equals("32")) {
                        obj.put("imageSecondResId", R.drawable.ic_remove_circle_red_24dp);
                    } else if (obj.optString("status").equals(Integer.toString(Const.EventStatus.Survey_Completed))
                            || obj.optString("status").equals("3")) {
                        obj.put("imageSecondResId", R.drawable.ic_check_circle_green_24dp);
                    } else if (obj.optString("status").equals(Integer.toString(Const.EventStatus.Survey_Not_Feasible)) || obj.optString("status").equals("31")) {
                        obj.put("imageSecondResId", R.drawable.ic_circle_more_orange_24px);
                    } else if (obj.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckOut))) {
                        obj.put("imageSecondResId", R.drawable.ic_checkout_gray_24px);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleNoDataView(RecyclerView.Adapter adapter, final View noDataView) {
        //not implemented
    }

    /**
     * Shows the trips array from the JSON adapter base class as rows and gives each row the sticky
     * header of its section.
     */
    public class TripAdapterRV extends RecyclerJSONArrayAdapter<RecyclerView.ViewHolder>
            implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // The header ViewHolder is an anonymous subclass because RecyclerView.ViewHolder is
            // abstract.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.separated_list_generic_header, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            // position is an item position, and the header shows that item's sectionText; the
            // second header text is always hidden.
            LinearLayout view = (LinearLayout) holder.itemView;
            ((TextView) view.findViewById(R.id.liHeaderTitle)).setText(getItem(position).optString("sectionText"));
            ((TextView) view.findViewById(R.id.liHeaderTitle)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            view.findViewById(R.id.liHeaderValue).setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_trip, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            TripAdapterRV.ViewHolder viewHolder = ((ViewHolder) holder);

            try {
                // A new listener is set on each bind, so the click handler gets the position of
                // the item now shown in the row.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleItemClick(v, position);
                    }
                });
                JSONObject item = getItem(position);
                setTripItem(viewHolder, item, getActivity());

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Consecutive rows with the same section share one header; rows added without a section
         * fall back to 0.
         */
        @Override
        public long getHeaderId(int position) {
            return getItem(position).optLong("section", 0);
        }


        /**
         * Looks up the row's views once, so binding does no findViewById calls.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView tvTitle, tvSubtitle, tvDescr, tvDistance, tvTime;
            public final ImageView imgThumb, imgFirst, imgSecond;


            public ViewHolder(View rowView) {
                super(rowView);
                tvTitle = (TextView) rowView.findViewById(R.id.tvTripTitle);
                tvSubtitle = (TextView) rowView.findViewById(R.id.tvLocationName);
                tvDescr = (TextView) rowView.findViewById(R.id.tvAddress);
                tvDistance = (TextView) rowView.findViewById(R.id.tvDistance);
                tvTime = (TextView) rowView.findViewById(R.id.tvTime);
                imgThumb = (ImageView) rowView.findViewById(R.id.ivThumb);
                imgFirst = (ImageView) rowView.findViewById(R.id.imgGenericFirst);
                imgSecond = (ImageView) rowView.findViewById(R.id.ivStatus);
            }
        }
    }
}
