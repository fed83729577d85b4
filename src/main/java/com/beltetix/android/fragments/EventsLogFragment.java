/*
 * Shows the user's event log as a paged list grouped under sticky day headers, with
 * pull-to-refresh and loading on scroll. Pull-to-refresh, reaching the end of the list and
 * choosing a location all lead to loadData, which builds a URL from type, selectedLocationId, page
 * and pageSize and queues a Volley GET. A successful response goes through PrepareForAdapter,
 * which adds display fields and a section number to each entry and appends it to trips; bindData
 * then hands trips to the adapter. The header fields headerDate, sectionText and section are kept
 * across pages, so a page can continue the previous day's section. After each successful load the
 * location list is requested until one arrives, and showLocationsDialog uses that list.
 */
package com.beltetix.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import com.beltetix.android.utils.AmazonUtils;
import com.beltetix.android.utils.ApiUtils;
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

public class EventsLogFragment extends Fragment {

    /**
     * One shared Calendar that PrepareForAdapter uses to work out today, tomorrow and yesterday;
     * each use starts with setTime, so no earlier value carries over.
     */
    private final Calendar c = Calendar.getInstance();
    /**
     * Entries asked for per request; page is a zero-based page index sent with it.
     */
    private final int pageSize = 20;
    /**
     * Stays null until a getServicedLocations response sets it; while it is null,
     * showLocationsDialog does nothing and each successful load asks for it again.
     */
    JSONArray locations;
    private RecyclerView lvTrips;
    private EventLogAdapter adapter;
    private ViewGroup view;
    private StickyRecyclerHeadersDecoration headersDecor;
    /**
     * Every entry loaded so far across pages, in server order; refresh and location choice replace
     * it with an empty array before reloading page 0.
     */
    public JSONArray trips;
    /**
     * String resource id from the fragment arguments; it picks the endpoint in loadData and, as a
     * string, tags the request for cancellation.
     */
    private int type;
    /**
     * Parses the server's datestamp, dtstart and dtend values; the pattern has no zone, so they
     * are read in the device's default zone.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat displayTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    public int page = 0;
    /**
     * -1 means no location filter; only values above 0 switch loadData to the per-location
     * endpoint.
     */
    public int selectedLocationId = -1;
    public String selectedLocationName = "";
    /**
     * Day of the last entry that had a datestamp; when an entry falls on a different day, a new
     * section starts. Neither it nor section is reset on reload, so section numbers keep rising.
     */
    private String headerDate = "";
    private String sectionText = "";
    private String headerDateShort = "";
    private String headerDateLong = "";
    private LinearLayoutManager layoutManager;
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    /**
     * Header id shared by consecutive entries on the same day; getHeaderId returns it, so rows
     * with equal numbers sit under one sticky header.
     */
    private int section;
    /**
     * True from queuing a page request until its response or error; the scroll listener ignores
     * the end of the list while it is set, so one page is not asked for twice.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because loadData, bindData and the error callback look up swipeRefresh
        // and tvNoData through it later.
        view = (ViewGroup) inflater.inflate(R.layout.fragment_trips, container, false);
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setColorSchemeResources(R.color.blue, R.color.red);
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh drops the rows already loaded and starts again from the first page.
                trips = new JSONArray();
                page = 0;
                loadData();
            }
        });
        // The arguments must hold "type"; without an arguments Bundle, getArguments() returns null
        // and this line throws.
        type = getArguments().getInt("type");
        lvTrips = (RecyclerView) view.findViewById(R.id.lvTripsSticky);
        // The adapter has to exist before setLayout, which returns early without one and builds
        // the header decoration from it; bindData attaches it to the list later.
        adapter = new EventLogAdapter();
        setLayout();
        trips = new JSONArray();
        section = 0;
        lvTrips.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Worked case: 20 items, first visible position 14 and 6 children on screen gives
                // 14 + 6 = 20 >= 20, so the next page is requested.
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                if (loading)
                    return;
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    loadMore();
                }
            }
        });

        // Asks AmazonUtils for S3 keys with the host activity each time the view is created.
        AmazonUtils.getS3Keys(getActivity());

        return view;
    }

    /**
     * Runs loadData after 10 ms through a Handler bound to the calling thread's Looper, so it must
     * be called on a thread that has one, such as the main thread.
     */
    public void loadDataPost() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 10);

    }

    /**
     * Loads the next page once the list has been scrolled to its end.
     */
    private void loadMore() {
        // The page moves forward before the request; the error callback moves it back, so the next
        // scroll asks for the same page again.
        page++;
        loadData();
    }

    /**
     * Each call adds another pair of decorations to the list, which is why bindData calls this
     * only when the list has no layout manager.
     */
    private void setLayout() {
        if (adapter == null)
            return;
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        lvTrips.setLayoutManager(layoutManager);
        headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        lvTrips.addItemDecoration(headersDecor);
        lvTrips.addItemDecoration(new DividerDecoration(getActivity()));
    }

    public void loadData() {
        try {
            // loadData is public and can run before onCreateView, so the spinner is shown only
            // once the view exists.
            if (view != null && view.findViewById(R.id.swipeRefresh) != null) {
                toggleLoading(true);
            }

            // The URL stays empty unless type is R.string.event_log; the request is queued in
            // either case.
            String url = "";
            if (type == R.string.event_log) {

                // Positional parameters: location id, page and page size for one location, or just
                // page and page size for all locations.
                if (selectedLocationId > 0)
                    url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.getEventLogByUserAndLocation", Integer.toString(selectedLocationId), Integer.toString(page), Integer.toString(pageSize));
                else
                    url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.getEventLogByUser", Integer.toString(page), Integer.toString(pageSize));
            }

            Utils.l(url);
            // Set before queuing and cleared in both callbacks, so the scroll listener stays idle
            // while the request is in flight.
            loading = true;
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // A response without "result" gives null, which PrepareForAdapter
                            // ignores; bindData still runs, hides the spinner and updates the
                            // empty-state text.
                            JSONArray array = response.optJSONArray("result");
                            PrepareForAdapter(array);
                            bindData();
                            loading = false;
                            // Each successful page asks for the location list again until a
                            // response has stored it.
                            getServicedLocations();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The Toast and view updates run only while the fragment is attached
                            // to an activity.
                            if (EventsLogFragment.this.isAdded() && getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.error_loading_data, Toast.LENGTH_SHORT).show();
                                // The empty-state text appears only when no rows were loaded
                                // before, so a failed next page keeps the rows already shown.
                                view.findViewById(R.id.tvNoData).setVisibility(adapter != null && adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
                                toggleLoading(false);
                                loading = false;
                                // A failed next page is asked for again on the next scroll.
                                if (page > 0)
                                    page--;
                            }
                        }
                    });
            // A page still in flight belongs to the list this load replaces (a refresh or a new
            // location), so it is dropped.
            Global.sInstance.cancelPendingRequests(getString(type));
            // The tag is the type's string, matching the cancelPendingRequests call just above.
            Global.sInstance.addToRequestQueue(jsObjRequest, getString(type));
        } catch (Exception e) {
            // Failures while building or queuing the request are only printed; no callback then
            // runs.
            e.printStackTrace();
        }
    }

    /**
     * Needs view and its swipeRefresh child; unlike the top of loadData, this does not check for
     * null.
     */
    private void toggleLoading(boolean show) {
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(show);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Takes the loaded entries and puts them in the list, attaching the adapter to the list the
     * first time.
     */
    private void bindData() {
        try {
            toggleLoading(false);
            // Builds a fresh adapter when none exists and attaches it, adding the layout only if
            // the list has none.
            if (adapter == null) {
                adapter = new EventLogAdapter();
                adapter.replace(trips);
                headersDecor.invalidateHeaders();
                if (lvTrips.getLayoutManager() == null)
                    setLayout();
                lvTrips.setAdapter(adapter);
            } else {
                // Clears the cached header views so the headers bind again with the new section
                // texts.
                headersDecor.invalidateHeaders();
                adapter.replace(trips);
                if (lvTrips.getAdapter() == null) {
                    if (lvTrips.getLayoutManager() == null)
                        setLayout();
                    lvTrips.setAdapter(adapter);
                } else {
                    // replace swaps the whole array, so after the first bind the full list is
                    // refreshed at once.
                    adapter.notifyDataSetChanged();
                }
            }

            // tvNoData shows only when the adapter holds no items.
            view.findViewById(R.id.tvNoData).setVisibility(adapter != null && adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For each server entry, adds time, header, title, icon and distance fields, then appends it
     * to trips. An entry that throws (a bad date, or missing eid, eventName, locName or dtend) is
     * skipped and the rest still load. An entry without datestamp skips the time and header step
     * but takes the current section, sectionText and short date, so it joins the last header.
     */
    private void PrepareForAdapter(JSONArray array) {

        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject j = array.getJSONObject(i);

                // optString gives "null" both for a missing key (the fallback) and for a JSON null
                // value, so one test covers both.
                if (!j.optString("datestamp", "null").equals("null")) {
                    Date dt = df.parse(j.optString("datestamp", "null"));

                    // Relative phrase measured from now, such as "3 hours ago".
                    j.put("relativeTime", (DateUtils.getRelativeTimeSpanString(dt.getTime())));
                    j.put("timestamp", Utils.formatDateTime(dt, "h:mm a").toLowerCase());

                    // A missing dtstart gives "", which df cannot parse; a missing dtend makes
                    // getString throw. Either way the entry is skipped.
                    Date tripstart = df.parse(j.optString("dtstart"));
                    Date tripend = df.parse(j.getString("dtend"));

                    // Sections follow server order: entries dated Mon, Mon, Sun get sections n+1,
                    // n+1, n+2. If the same day shows up again later, it gets a new section.
                    if (!Utils.formatDate(dt).equals(headerDate)) {
                        // Today, tomorrow and yesterday are worked out from now and compared by
                        // their formatted day, so the time of day does not matter.
                        c.setTime(new Date());
                        Date today = c.getTime();
                        c.add(Calendar.DATE, 1);
                        Date tomorrow = c.getTime();

                        c.setTime(new Date());
                        c.add(Calendar.DATE, -1);
                        Date yesterday = c.getTime();

                        headerDate = Utils.formatDate(dt);
                        headerDateShort = Utils.formatDateShort(dt, getActivity());
                        headerDateLong = Utils.formatDateLong(dt, getActivity());


                        // For the three nearby days, the relative date-time string is cut at its
                        // first comma to keep only the day word, for example "Yesterday, 3:15 PM"
                        // becomes "Yesterday"; other days show the date alone.
                        if (headerDate.equals(Utils.formatDate(today)))
                            sectionText = DateUtils.getRelativeDateTimeString(getActivity(), dt.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_SHOW_WEEKDAY).toString().split(",")[0];
                        else if (headerDate.equals(Utils.formatDate(tomorrow)))
                            sectionText = DateUtils.getRelativeDateTimeString(getActivity(), dt.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_SHOW_WEEKDAY).toString().split(",")[0];
                        else if (headerDate.equals(Utils.formatDate(yesterday)))
                            sectionText = DateUtils.getRelativeDateTimeString(getActivity(), dt.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_SHOW_WEEKDAY).toString().split(",")[0];
                        else
                            sectionText = DateUtils.formatDateTime(getActivity(), dt.getTime(), DateUtils.FORMAT_SHOW_DATE);
                        // Bumped once for each new day, giving that day's rows a header id no
                        // earlier section used.
                        section = section + 1;

                    }
                    // Start time in lower case, such as "9:30 am"; timerange joins start and end,
                    // as in "9:30 am - 11:00 am".
                    j.put("valueleft", displayTimeFormat.format(tripstart).toLowerCase(Locale.getDefault()));
                    j.put("timerange", displayTimeFormat.format(tripstart).toLowerCase(Locale.getDefault()) + " - " + displayTimeFormat.format(tripend).toLowerCase(Locale.getDefault()));

                }

                j.put("section", section);
                j.put("sectionText", sectionText);

                // Copies server keys to the generic keys the detail screens read; getString throws
                // when a key is missing, which drops the entry.
                j.put("id", j.getString("eid"));
                j.put("name", j.getString("eventName"));
                j.put("locationName", j.getString("locName"));
                // Stored as a boolean: 1 becomes true, and any other value or a missing key
                // becomes false.
                j.put("issurvey", j.optInt("issurvey", 0) == 1);
                // Short form of the latest header day, also set on entries without their own
                // datestamp.
                j.put("date", headerDateShort);

                Utils.l("date:" + headerDateShort);
                addEventLogResID(j, getActivity());


                // -1 means the coordinate is missing; distance is added only when both are
                // present, for example 12.6 rounds to "13 mi". lat and long are stored even when
                // they are -1.
                double lat = j.optDouble("latitude1", -1);
                double lon = j.optDouble("longitude1", -1);
                if (lat != -1 && lon != -1) {
                    // CalculateDistance takes longitude before latitude for both points: the
                    // user's last known position, then the entry's.
                    double mi = Utils.CalculateDistance(LUser.lastLong, LUser.lastLat, lon, lat);
                    j.put("value", Math.round(mi) + " mi");
                }
                j.put("long", lon);
                j.put("lat", lat);
                trips.put(j);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Surveys, and entries that require an RSVP, whose rsvp_status is not "true" open
     * TripDetailsActivity; all others open TripActivity. Both receive the entry's JSON as text.
     */
    private void handleItemClick(View v, int position) {
        JSONObject forPass = adapter.getItem(position);

        if ((forPass.optBoolean("issurvey") && !forPass.optString("rsvp_status", "false").equals("true"))
                || (forPass.optBoolean("require_rsvp", false) && !forPass.optString("rsvp_status", "false").equals("true"))
                ) {
            Intent i = new Intent(getActivity(), TripDetailsActivity.class);
            i.putExtra("trip", forPass.toString());
            startActivity(i);
        }
        else {
            Intent i = new Intent(getActivity(), TripActivity.class);

            i.putExtra("trip", forPass.toString());

            // check-in / check-out events and started trips open on the second tab
            if (forPass.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckIn)) || forPass.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckOut)) || forPass.optInt("status") > Const.EventStatus.Open)
                i.putExtra("view_pager_index", 1);

            v.findViewById(R.id.ivThumb);
            // Centre of the tapped row in its parent's coordinates; a row with left 0 and width
            // 1080 gives x = 540.
            i.putExtra("x", v.getLeft() + v.getWidth() / 2);
            i.putExtra("y", v.getTop() + v.getHeight() / 2);

            getActivity().startActivity(i);
        }
    }

    /**
     * Called after every successful page load and returns at once once locations is set. There is
     * no error listener, so a failure leaves locations null and a later load tries again.
     */
    private void getServicedLocations() {
        if (locations != null)
            return;

        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.getServicedLocations", Integer.toString(60));
        Utils.l(url);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A response without "result" leaves locations null, so the dialog stays
                        // disabled and the next load asks again.
                        locations = response.optJSONArray("result");
                    }
                }, null);


        Global.sInstance.addToRequestQueue(jsObjRequest);
    }

    /**
     * Does nothing until locations has arrived. Items are added in array order, so the clicked
     * index maps straight back into locations.
     */
    public void showLocationsDialog() {

        if (locations == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.select_location));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        for (int i = 0; i < locations.length(); i++) {
            JSONObject j = locations.optJSONObject(i);
            arrayAdapter.add(j.optString("name"));
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Choosing a location clears the rows, restarts at page 0 with the filter, and
                // asks the activity to rebuild its options menu.
                selectedLocationId = locations.optJSONObject(which).optInt("locid");
                selectedLocationName = locations.optJSONObject(which).optString("name");

                trips = new JSONArray();
                page = 0;
                loadData();
                getActivity().invalidateOptionsMenu();
            }
        });
        builder.show();
    }

    /**
     * Matches eventLogType, compared as the text of each Const value, to a status icon, an
     * optional gray tint and the "action" title that setEventLogItem shows. Unknown types get icon
     * id 0 and a title showing the raw type. A missing "note" makes getString throw; the exception
     * is caught here, so the entry keeps the fields already set and is still added.
     */
    public void addEventLogResID(JSONObject j, Context c) {
        try {
            if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckIn))) {
                j.put("imageSecondResId", R.drawable.ic_checkin_blue_24px);
                j.put("action", c.getString(R.string.check_in));
            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.TripCanceled))) {
                j.put("imageSecondResId", R.drawable.ic_remove_circle_red_24dp);
                j.put("action", c.getString(R.string.cancelled));
            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.TripCompleted))) {
                j.put("imageSecondResId", R.drawable.ic_check_circle_green_24dp);
                j.put("action", c.getString(R.string.completed));
            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.TripDeclined))) {
                j.put("imageSecondResId", R.drawable.ic_remove_circle_gray_24dp);
                j.put("action", c.getString(R.string.declined));
            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.TripPartialyCompleted))) {
                j.put("imageSecondResId", R.drawable.ic_circle_more_orange_24px);
                j.put("action", c.getString(R.string.partially));
            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.TripNoWorkPerformed))) {
                j.put("imageSecondResId", R.drawable.ic_radio_button_off_gray_24dp);
                j.put("action", c.getString(R.string.no_work));
            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.CheckOut))) {
                j.put("imageSecondResId", R.drawable.ic_checkout_gray_24px);
                j.put("action", c.getString(R.string.check_out));
            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.Note))) {
                j.put("imageSecondResId", R.drawable.ic_forum_24dp);
                j.put("tintColor", R.color.dark_gray);
                // A Note with empty text gets no action, so its title row is hidden; Photos and
                // Files fall back to a fixed word instead.
                if (j.getString("note").length() > 0)
                    j.put("action", c.getString(R.string.message) + ": " + j.getString("note"));

            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.Photos))) {
                j.put("imageSecondResId", R.drawable.ic_photo_camera_24dp);
                j.put("tintColor", R.color.dark_gray);
                if (j.getString("note").length() > 0)
                    j.put("action", c.getString(R.string.message) + ": " + j.getString("note"));
                else
                    j.put("action", c.getString(R.string.photo));

            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.Files))) {
                j.put("imageSecondResId", R.drawable.ic_attach_file_24dp);
                j.put("tintColor", R.color.dark_gray);
                if (j.getString("note").length() > 0)
                    j.put("action", c.getString(R.string.message) + ": " + j.getString("note"));
                else
                    j.put("action", c.getString(R.string.file));

            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.EventAccepted))) {
                j.put("imageSecondResId", R.drawable.ic_check_circle_24dp);
                j.put("tintColor", R.color.dark_gray);
                j.put("action", c.getString(R.string.no_work));
            } else if (j.optString("eventLogType").equals(Integer.toString(Const.EventLogType.EventDeclined))) {
                j.put("imageSecondResId", R.drawable.ic_remove_circle_gray_24dp);
                j.put("action", c.getString(R.string.no_work));
            } else {
                j.put("imageSecondResId", 0);
                j.put("action", "eventLogType: " + j.optString("eventLogType"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds one entry to a row. Each view's visibility and content is set on every bind because
     * rows are recycled and would otherwise keep the last entry's values.
     */
    public void setEventLogItem(final EventLogAdapter.ViewHolder holder, final JSONObject json) throws JSONException {
        if (json.has("action")) {
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(json.getString("action"));
        } else
            holder.tvTitle.setVisibility(View.GONE);

        if (json.has("locName")) {
            holder.tvSubtitle.setText(json.optString("locName"));
            holder.tvSubtitle.setVisibility(View.VISIBLE);
        } else
            holder.tvSubtitle.setVisibility(View.GONE);


        if (json.has("address")) {
            // Address, plus ", citystatezip" when that key exists, for example "12 Main St,
            // Springfield IL 62701".
            holder.tvDescr.setText(String.format("%s%s", json.optString("address"), json.has("citystatezip") ? ", " + json.getString("citystatezip") : ""));
            holder.tvDescr.setVisibility(View.VISIBLE);
        } else {
            holder.tvDescr.setText("");
            holder.tvDescr.setVisibility(View.GONE);
        }

        // Puts the event name on its own line above the address text set just before, skipping the
        // literal "null".
        if ((json.has("eventName") && !json.optString("eventName", "").equals("null"))) {
            holder.tvDescr.setText(String.format("%s\r\n%s", json.getString("eventName"), holder.tvDescr.getText()));
            holder.tvDescr.setVisibility(View.VISIBLE);
        }

        // tvDistance shows the event's clock time, and tvTime the trip start time.
        if (!json.optString("timestamp", "").equals("")){
            holder.tvDistance.setText(json.getString("timestamp"));
            holder.tvDistance.setVisibility(View.VISIBLE);
        } else
            holder.tvDistance.setVisibility(View.GONE);

        if (!json.optString("valueleft", "").equals("")){
            holder.tvTime.setText(json.getString("valueleft"));
            holder.tvTime.setVisibility(View.VISIBLE);
        } else
            holder.tvTime.setVisibility(View.GONE);



        if (json.has("imageSecondResId")) {
            holder.imgSecond.setImageResource(json.getInt("imageSecondResId"));
            holder.imgSecond.setVisibility(View.VISIBLE);
        } else
            holder.imgSecond.setVisibility(View.GONE);

        // The tint is cleared when absent so a recycled row does not keep a previous entry's
        // color.
        if (json.has("tintColor"))
            holder.imgSecond.setColorFilter(holder.imgSecond.getResources().getColor(json.getInt("tintColor")));
        else
            holder.imgSecond.clearColorFilter();

        if (json.optBoolean("issurvey", false))
            holder.imgFirst.setImageResource(R.drawable.ic_event_available_24dp);
        else
            holder.imgFirst.setImageResource(R.drawable.ic_directions_car_24dp);

        // The URL is stored as the view's tag so late image callbacks can check that the row still
        // shows this location.
        final String thumb = Const.getLocationImageUrl(json.optString("guid"));
        holder.imgThumb.setTag(thumb);
        Global.imageLoader.displayImage(thumb, holder.imgThumb, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                // fall back to a Google Street View image of the location
                String s = "https://maps.googleapis.com/maps/api/streetview?size=640x640&location=" + json.optString("latitude1") + "," + json.optString("longitude1") + "&fov=90&pitch=10&key=YOUR_GOOGLE_API_KEY";
                Utils.l(s);

                Global.imageLoader.loadImage(s, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap bmp) {
                        // Fallback bitmaps over 51200 bytes in memory (getByteCount; 640x640
                        // ARGB_8888 is 1,638,400) are uploaded as the location image under guid;
                        // smaller ones are only shown.
                        if (bmp != null && bmp.getByteCount() > 51200) {
                            Utils.l("bytes2:" + bmp.getByteCount());
                            // upload to S3 as the location image
                            AmazonUtils.S3PutLocationImageTask task = new AmazonUtils.S3PutLocationImageTask(null, bmp);
                            task.execute(new String[]{json.optString("guid")});
                        }
                        // Only a row still showing this location takes the image.
                        if (bmp != null && thumb.equals(holder.imgThumb.getTag()))
                            holder.imgThumb.setImageBitmap(bmp);

                        super.onLoadingComplete(imageUri, view, bmp);
                    }
                });
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A loaded image that Utils.isValidImage rejects is replaced with the stub
                // drawable.
                if (!Utils.isValidImage(loadedImage))
                    holder.imgThumb.setImageResource(R.drawable.stub);


                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });

    }

    /**
     * Adapter over the entry JSON objects with sticky headers; header grouping comes from the
     * section field and header text from sectionText, both set in PrepareForAdapter.
     */
    public class EventLogAdapter extends RecyclerJSONArrayAdapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.separated_list_generic_header, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder rvholder, int position) {
            // The header layout's root view must be a LinearLayout for this cast.
            LinearLayout holder = (LinearLayout) rvholder.itemView;
            ((TextView) holder.findViewById(R.id.liHeaderTitle)).setText(getItem(position).optString("sectionText"));
            ((TextView) holder.findViewById(R.id.liHeaderTitle)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            holder.findViewById(R.id.liHeaderValue).setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_trip, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rvholder, final int position) {
            final ViewHolder holder = (ViewHolder) rvholder;
            try {
                // The click listener is set again on each bind so it carries the position this row
                // now shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleItemClick(v, position);
                    }
                });
                setEventLogItem(holder, getItem(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public long getHeaderId(int position) {
            // Entries without a section fall back to 0; equal ids share one header.
            return getItem(position).optLong("section", 0);
        }


        /**
         * Holds the views of one item_trip row so binding does not look them up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvSubtitle;
            TextView tvDescr;
            TextView tvDistance;
            TextView tvTime;
            ImageView imgThumb;
            ImageView imgFirst;
            ImageView imgSecond;

            ViewHolder(View rowView) {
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
