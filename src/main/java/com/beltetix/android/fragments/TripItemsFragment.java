/*
 * Shows and edits the items recorded for one trip: distance, time, expense and part entries, the
 * check-in and check-out times, and the signature image kept in S3. onCreateView takes the trip
 * JSON from the hosting TripActivity or from the "trip" argument, inflates the layout and wires
 * the fixed rows. onResume and swipe-to-refresh call LoadData, which starts the S3 signature
 * listing and fetches the item list; handleResponse then rebuilds the rows through addExpenseItem.
 * Every edit dialog ends in addOrUpdateItem, whose success reloads the list. The dialog openers
 * set currentTripItemId, edit_name and msgDialog, and the callbacks read them later, with
 * Integer.MIN_VALUE in currentTripItemId meaning a new item.
 */
package com.beltetix.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.TripActivity;
import com.beltetix.android.adapters.ArrayAdapterWithIcon;
import com.beltetix.android.adapters.AutocompletePartsAdapter;
import com.beltetix.android.utils.AmazonUtils;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the OnTimeSetListener for the duration picker, so chosen durations come back through
 * onTimeSet. It also acts as the S3 task listener, so signature listing and deletion results come
 * back through onS3CallBack.
 */
public class TripItemsFragment extends Fragment implements TimePickerDialog.OnTimeSetListener, AmazonUtils.AsyncS3TaskListener<Uri, AmazonUtils.S3TaskResult> {
    /**
     * Parses the "h:mm a" text shown in the check-in and check-out rows; TimePickerFragment uses
     * it to preset its picker. It is static and shared by every instance.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Id of the row whose time picker is open. TimePickerFragment reads it to find the row text
     * for the preset and to choose CheckIn or CheckOut as the item type.
     */
    private static int llCheckId = 0;
    /**
     * The layout inflated by the latest onCreateView. It is static so the static
     * TimePickerFragment can reach its rows, and each new onCreateView replaces it.
     */
    private static View view;
    /**
     * Trip start parsed from "dtstart". Its day is joined with the picked hour and minute to form
     * check-in and check-out values.
     */
    private static Date date;
    /**
     * Matches zone-less timestamps of the form yyyy-MM-ddTHH:mm:ss, the shape expected in the
     * trip's "dtstart".
     */
    private final SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    /**
     * Set by onCreateView's S3 callback chain. While true, tapping or long-tapping an item shows a
     * snackbar instead of opening the edit or remove dialog.
     */
    public boolean hasSignature = false;
    /**
     * True unless eventLogType equals CheckIn; a trip without that field reads as 0.
     */
    public boolean isCheckedOut = false;
    int oldScrollY = 0;
    /**
     * File name of the last listed signature, without ".png". removeSignature uses it to rebuild
     * the key to delete and evict.
     */
    String personName = "";
    /**
     * Name of the time item being edited. onTimeSet sends it as the item name, and
     * DurationPickerDialog uses it as its title; an empty value titles the dialog as drive time.
     */
    String edit_name = "";
    /**
     * Display labels kept at the same index as parts. The searchable spinner's position maps
     * straight back to the part object.
     */
    ArrayList<Spanned> partNames;
    /**
     * Product list built once, the first time a part dialog needs it. addOrUpdateItem lowers the
     * cached inventory after a part is saved.
     */
    LinkedList<JSONObject> parts;
    NestedScrollView scrollView;
    private FragmentActivity activity;
    private LinearLayout mLayTripTechnicians;
    private JSONObject trip;
    private AmazonUtils.GetObjectsTask getObjects;
    /**
     * Server id (tiid) of the item being edited. Integer.MIN_VALUE means no item yet, so the
     * server call adds one instead of updating.
     */
    private int currentTripItemId = Integer.MIN_VALUE;
    /**
     * Sum of the values of the rows on screen. It is reset on every response and added to per row.
     */
    private float total = 0;
    /**
     * The add/edit form. doneClicked, checkPartName, the focus listener and addOrUpdateItem's part
     * branch all read its fields, so it must be the form that produced the values being sent.
     */
    private AlertDialog msgDialog;
    /**
     * Eight labels whose index order must match Const.expenseIcons and the menu positions in
     * showExpenseDialog: 3 parts, 4 installation materials, 6 time, 7 distance.
     */
    private String[] opsChars;
    private FloatingActionButton fab;
    /**
     * Part picked in the spinner, or matched by part number when the quantity field loses focus.
     * Its "inventory" is the limit for the quantity check.
     */
    private JSONObject selectedPart = null;

    /**
     * Pads to two digits for minute text: 5 gives "05" and 12 gives "12".
     */
    private static String formatNumber(int number) {
        return (number < 10 ? "0" : "") + number;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A failure in any of these steps is only printed, and the later steps are skipped. For
        // example, an unparsable dtstart leaves the static date at its earlier value.
        try {
            // Inside TripActivity the activity's own trip object is used; otherwise the trip comes
            // as a JSON string in the arguments.
            if (getActivity() instanceof TripActivity)
                trip = ((TripActivity) getActivity()).trip;
            else
                trip = new JSONObject(getArguments().getString("trip"));
            activity = getActivity();

            // A missing eventLogType reads as 0 through optInt.
            isCheckedOut = trip.optInt("eventLogType", 0) != Const.EventLogType.CheckIn;

            view = inflater.inflate(R.layout.fragment_trip_items, container, false);
            // The order here must stay in step with Const.expenseIcons, because Const.getImgRes
            // and the menu in showExpenseDialog index both by position.
            opsChars = new String[8];
            opsChars[0] = getResources().getString(R.string.payables_parking);
            opsChars[1] = getResources().getString(R.string.payables_hotel);
            opsChars[2] = getResources().getString(R.string.payables_per_diem);
            opsChars[3] = getResources().getString(R.string.payables_parts);
            opsChars[4] = getResources().getString(R.string.payables_installation_materials);
            opsChars[5] = getResources().getString(R.string.payables_other);
            opsChars[6] = getResources().getString(R.string.payables_time);
            opsChars[7] = getResources().getString(R.string.distance_traveled);
            fab = getActivity().findViewById(R.id.fabAddExpense);
            // Throws ParseException if dtstart does not match df2, and the catch below swallows
            // it.
            date = df2.parse(trip.getString("dtstart"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setColorSchemeResources(R.color.blue, R.color.red);
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // LoadData also restarts the signature listing, and the refresh spinner is stopped
                // in onS3CallBack when that result arrives.
                LoadData();
            }
        });

        // The fixed rows start tagged with the "no item" id. Their click handlers copy the tag
        // into currentTripItemId, so a tap adds a new item.
        view.findViewById(R.id.llCheckInItem).setTag(Integer.MIN_VALUE);
        view.findViewById(R.id.llCheckOutItem).setTag(Integer.MIN_VALUE);
        view.findViewById(R.id.llDriveTime).setTag(Integer.MIN_VALUE);
        view.findViewById(R.id.llDistance).setTag(Integer.MIN_VALUE);

        // Removing the signature needs a confirmation; removeSignature then deletes the S3 object.
        view.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.remove_signature);
                builder.setMessage(R.string.are_you_sure);
                builder
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        removeSignature();
                                    }
                                })
                        .setNegativeButton(R.string.no, null);
                builder.show();

            }
        });
        // Stores the row's item id first, because the picker's callback in TimePickerFragment
        // reads owner.currentTripItemId.
        view.findViewById(R.id.llCheckInItem).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentTripItemId = (int) v.getTag();
                showTimePickerDialog(R.id.llCheckInItem);
            }
        });
        view.findViewById(R.id.llCheckOutItem).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentTripItemId = (int) v.getTag();
                showTimePickerDialog(R.id.llCheckOutItem);
            }
        });
        view.findViewById(R.id.llDistance).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentTripItemId = (int) v.getTag();
                // showDistanceDialog resets currentTripItemId to its first argument. As a result,
                // this row always sends Integer.MIN_VALUE as the item id, whatever its tag holds.
                showDistanceDialog(Integer.MIN_VALUE, "0");
            }
        });
        view.findViewById(R.id.llDriveTime).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentTripItemId = (int) v.getTag();
                // The drive time has no name: a name left from an edited time item is cleared.
                edit_name = "";
                // Defaults to 1 hour. Row text such as "2h 30min" splits on the space into "2h"
                // and "30min", which gives 2 and 30.
                int h = 1, m = 0;
                LinearLayout llDuration = view.findViewById(R.id.llDriveTime);
                TextView tvDuration = (TextView) llDuration.getChildAt(1);
                // A token that is not a number is printed and skipped. Any value parsed before it
                // is kept, so "2h xmin" gives 2 hours and 0 minutes.
                try {
                    h = Integer.parseInt(tvDuration.getText().toString().split(" ")[0].replace("h", ""));
                    m = Integer.parseInt(tvDuration.getText().toString().split(" ")[1].replace("min", ""));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The picker reports back to this fragment's onTimeSet, which rounds the minutes
                // and sends a Time item.
                DurationPickerDialog durationPicker = new DurationPickerDialog(getActivity(), TripItemsFragment.this, h, m);
                durationPicker.show();
            }
        });
        LUser.GetUserInfo(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        // The S3 keys are requested before LoadData starts the signature listing.
        super.onResume();
        AmazonUtils.getS3Keys(getActivity());
        LoadData();
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(true);
    }

    /**
     * Prefills a number-only field from val. A value that is not a whole number, such as "12.5",
     * falls back to 0. OK parses the entry, updates the distance row text and sends a Distance
     * item with an empty name and description.
     */
    private void showDistanceDialog(final int tiid, final String val) {
        currentTripItemId = tiid;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.distance_traveled);
        final EditText input = new EditText(builder.getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        int number = 0;
        try {
            number = Integer.parseInt(val);
        } catch (NumberFormatException e) {
        }
        input.setText(String.format("%d", number));
        input.setGravity(Gravity.CENTER);

        builder.setView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.hideKeyboard(input);
                int distance;
                try {
                    distance = Integer.parseInt(input.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty entry, or one with a keypad symbol, is not a distance: nothing is saved.
                    return;
                }
                TextView tvDistance = ((TextView) ((LinearLayout) view.findViewById(R.id.llDistance)).getChildAt(1));
                // The unit suffix follows the user's unit setting: "us" shows miles, anything else
                // kilometres.
                tvDistance.setText(String.format("%s %s", input.getText(), ((LUser.units.equals("us")) ? " mi" : " km")));
                addOrUpdateItem(currentTripItemId, Const.TripItemType.Distance, trip.optString("id"), "", "", Integer.toString(distance));
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideKeyboard(input);
            }
        });
        builder.show();
        // Posted to the queue so the selection and keyboard are applied after the dialog is on
        // screen. Selecting all the text lets the first key press replace the prefilled number.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                input.setSelection(0, input.getText().length());
                Utils.showKeyboard(activity, input);
            }
        });
    }

    /**
     * Builds the GetRecurringTripItems URL from the trip id and starts the signature listing
     * alongside it. The request has no error listener, so a failed fetch leaves the current rows
     * in place.
     */
    private void LoadData() {
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetRecurringTripItems", ApiUtils.serializeStringForParam(trip.optString("id", "")));
        Utils.l(url);

        getSignature();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }
                }, null);

        Global.sInstance.addToRequestQueue(jsObjRequest);
    }

    /**
     * Clears the rows and the total, then adds every item whose itemtype is one of the four known
     * types; other types are skipped. An item without "itemtype", or a missing "result" array,
     * stops the loop in the catch, and rows added before it remain.
     */
    private void handleResponse(JSONObject response) {
        view.findViewById(R.id.tvNoData).setVisibility(View.GONE);
        ((ViewGroup) view.findViewById(R.id.llExpenses)).removeAllViews();
        total = 0;
        JSONArray tripItems = response.optJSONArray("result");
        try {
            for (int i = 0; i < tripItems.length(); i++) {
                JSONObject item = tripItems.getJSONObject(i);
                int itemType = item.getInt("itemtype");
                switch (itemType) {
                    case Const.TripItemType.Distance:
                        addExpenseItem(item);
                        break;
                    case Const.TripItemType.Time:
                        addExpenseItem(item);
                        break;
                    case Const.TripItemType.Expense:
                        addExpenseItem(item);
                        break;
                    case Const.TripItemType.Part:
                        addExpenseItem(item);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates a row without attaching it, so the parent's layout params apply, and fills it in.
     * It adds the row last and then adds the item's value to total. Rows with itemtype -1 get no
     * icon, tag or listeners; their value is left-aligned and prefixed with ": ".
     */
    private void addExpenseItem(final JSONObject item) throws JSONException {
        final View v = getActivity().getLayoutInflater().inflate(R.layout.trip_item, view.findViewById(R.id.llExpenses), false);
        ((TextView) v.findViewById(R.id.tvName)).setText(item.optString("name"));
        if (item.optString("description", "").length() > 0)
            ((TextView) v.findViewById(R.id.tvDescription)).setText(item.optString("description"));
        else {
            v.findViewById(R.id.tvDescription).setVisibility(View.GONE);
        }
        ((TextView) v.findViewById(R.id.tvValue)).setText(Utils.getItemValue(item, getResources()));

        if (item.optInt("itemtype", 0) != -1) {
            ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(Const.getImgRes(item, opsChars));
            // The row tag carries the server id that the tap and long-tap handlers pass on.
            v.setTag(item.getInt("tiid"));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit dialog is chosen by type: Distance opens the number dialog, Time
                    // opens the duration picker, and anything else opens the add/edit form.
                    if (!hasSignature) {
                        if (item.optInt("itemtype", 0) == Const.TripItemType.Distance)
                            showDistanceDialog((int) v.getTag(), item.optString("value"));
                        else if (item.optInt("itemtype", 0) == Const.TripItemType.Time)
                            showDurationDialog((int) v.getTag(), Const.getImgRes(item, opsChars), item.optString("name"), item.optString("description"), item.optString("value"));
                        else
                            showAddDialog((int) v.getTag(), item.optInt("itemtype", 0), Const.getImgRes(item, opsChars), item.optString("name"), item.optString("description"), item.optString("value"));
                    } else
                        Snackbar.make(view, R.string.signed_text, Snackbar.LENGTH_SHORT).show();


                }
            });
            // A long tap asks for confirmation, sends RemoveTripItem with the row's tiid and
            // reloads the list on success.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    if (!hasSignature) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.remove_item);
                        builder.setMessage(R.string.are_you_sure);
                        builder
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.RemoveTripItem", Integer.toString((int) v.getTag()));
                                                Utils.l(url);
                                                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                                                        new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject response) {
                                                                LoadData();
                                                            }
                                                        }, null);
                                                Global.sInstance.addToRequestQueue(jsObjRequest);

                                            }
                                        })
                                .setNegativeButton(R.string.no, null);
                        builder.show();
                    } else
                        Snackbar.make(view, R.string.signed_text, Snackbar.LENGTH_SHORT).show();
                    // Consumed, so the tap's edit dialog does not open as well.
                    return true;
                }
            });
        } else {
            ((TextView) v.findViewById(R.id.tvValue)).setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ((TextView) v.findViewById(R.id.tvValue)).setText(": " + ((TextView) v.findViewById(R.id.tvValue)).getText());
        }
        ((LinearLayout) view.findViewById(R.id.llExpenses)).addView(v);
        // The row is already on screen before this parse. A non-numeric value throws here, which
        // ends handleResponse's loop.
        total += Double.parseDouble(item.optString("value"));
    }


    /**
     * The row id goes into the static llCheckId and the fragment into owner. The picker is shown
     * through the platform fragment manager because TimePickerFragment is a platform
     * DialogFragment.
     */
    private void showTimePickerDialog(int id) {
        llCheckId = id;
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.owner = this;
        newFragment.show(getActivity().getFragmentManager(), "timePicker");
    }

    /**
     * Lists five time types and passes the chosen label to the duration picker as the item name.
     * Only value is carried on, and showDurationDialog resets currentTripItemId to
     * Integer.MIN_VALUE, so a choice here always adds a new time item.
     */
    private void showTimeDialog(final int tiid, final int tripItemType, int icon, String name, final String descr, final String value) {
        currentTripItemId = tiid;

        // dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add) + " " + getString(R.string.time));

        // list of items
        String[] items = new String[5];
        items[0] = getResources().getString(R.string.time_types_item1);
        items[1] = getResources().getString(R.string.time_types_item2);
        items[2] = getResources().getString(R.string.time_types_item3);
        items[3] = getResources().getString(R.string.time_types_item4);
        items[4] = getResources().getString(R.string.time_types_item5);

        // adapter

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, items);

        // set adapter
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                showDurationDialog(Integer.MIN_VALUE, Const.expenseIcons[6], adapter.getItem(item), "", value);
                dialog.dismiss();
            }
        });


        builder.show();
    }

    /**
     * value is either plain minutes or "Nh Mmin" text. "150" gives 2 h 30 min; "150.7" is cast to
     * 150 before dividing and also gives 2 h 30 min; "2h 30min" gives 2 and 30. An empty or null
     * value keeps 1 h 0 min.
     */
    private void showDurationDialog(int tiid, int icon, String name, String desc, String value) {
        currentTripItemId = tiid;
        edit_name = name;
        int h = 1, m = 0;
        if (value != null && value.length() > 0) {
            if (!value.contains(" ")) {
                h = (int) Double.parseDouble(value) / 60;
                m = (int) Double.parseDouble(value) % 60;
            } else {
                try {
                    h = Integer.parseInt(value.split(" ")[0].replace("h", ""));
                    m = Integer.parseInt(value.split(" ")[1].replace("min", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        DurationPickerDialog durationPicker = new DurationPickerDialog(getActivity(), this, h, m);
        durationPicker.show();
    }

    /**
     * Callbacks from a picker that is no longer shown are ignored. Minutes are rounded up to the
     * next quarter hour: 2:07 gives 120 + 15 = 135 minutes, and 2:50 gives 120 + 60 = 180.
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        if (!timePicker.isShown()) {
            return;
        }
        addOrUpdateItem(currentTripItemId, Const.TripItemType.Time, trip.optString("id"), edit_name, "", Integer.toString(hourOfDay * 60 + (int) Math.ceil(minute / 15.0) * 15));
    }

    /**
     * Offers the eight payable kinds with icons. Position 7 opens the distance dialog, 6 the time
     * types, 3 a part form and the rest an expense form named by the label; only the part form
     * keeps the passed name.
     */
    public void showExpenseDialog(final int tiid, final int tripItemType, final String name, final String descr, final String value) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add) + " " + getString(R.string.payable));


        builder.setAdapter(new ArrayAdapterWithIcon(getActivity(), opsChars, Const.expenseIcons), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 7) {
                    showDistanceDialog(Integer.MIN_VALUE, "0");
                } else if (item == 6)
                    showTimeDialog(tiid, Const.TripItemType.Time, Const.expenseIcons[item], opsChars[item], descr, value);
                else {
                    if (item != 3) {
                        showAddDialog(tiid, Const.TripItemType.Expense, Const.expenseIcons[item], opsChars[item], descr, value);
                    } else
                        showAddDialog(tiid, Const.TripItemType.Part, Const.expenseIcons[item], name, descr, value);
                }
                dialog.dismiss();

            }
        });


        builder.show();
    }

    /**
     * Closes any open form and builds a new one from trip_item_dialog. The title says Add or Edit
     * by currentTripItemId. Parts and installation materials ask for a quantity; other kinds ask
     * for a price in the user's currency, which defaults to "$".
     */
    private void showAddDialog(final int tiid, final int tripItemType, int iconRes, String name, String descr, String value) {
        currentTripItemId = tiid;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (msgDialog != null && msgDialog.isShowing())
            msgDialog.dismiss();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.trip_item_dialog, null));
        builder.setTitle((currentTripItemId == Integer.MIN_VALUE ? getString(R.string.add) : getString(R.string.edit)) + " " + ((tripItemType == Const.TripItemType.Part) ? getString(R.string.part) : name)).setIcon(iconRes).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doneClicked();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideKeyboard(msgDialog.findViewById(R.id.edtValue));
            }
        });
        msgDialog = builder.create();
        msgDialog.show();
        msgDialog.findViewById(R.id.edtName).setVisibility(View.VISIBLE);
        msgDialog.findViewById(R.id.edtDescr).setVisibility(View.VISIBLE);
        msgDialog.findViewById(R.id.spiName).setVisibility(View.GONE);

        if ((tripItemType == Const.TripItemType.Expense && name.equals(opsChars[4])) || tripItemType == Const.TripItemType.Part)
            ((TextInputLayout) msgDialog.findViewById(R.id.edtValue).getParent().getParent()).setHint(getResources().getString(R.string.quantity));
        else
            ((TextInputLayout) msgDialog.findViewById(R.id.edtValue).getParent().getParent()).setHint(getString(R.string.price) + " (" + LUser.userInfoObj.optString("currency", "$") + ")");

        // Shadows the field with the same eight labels. The hidden spiType spinner holds the
        // chosen label, and doneClicked reads it to decide between Part and Expense.
        final String[] opsChars = {
                getResources().getString(R.string.payables_parking),
                getResources().getString(R.string.payables_hotel),
                getResources().getString(R.string.payables_per_diem),
                getResources().getString(R.string.payables_parts),
                getResources().getString(R.string.payables_installation_materials),
                getResources().getString(R.string.payables_other),
                getResources().getString(R.string.payables_time),
                getResources().getString(R.string.distance_traveled)
        };
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, opsChars);
        ((Spinner) msgDialog.findViewById(R.id.spiType)).setAdapter(adapter);
        ((View) msgDialog.findViewById(R.id.spiType)).setVisibility(View.GONE);

        ((EditText) msgDialog.findViewById(R.id.edtDescr)).setText(((tripItemType == Const.TripItemType.Part) || (name.equals(opsChars[4]))) ? "" : name);
        // The part-number field shows only for parts. For parts, setupPartDialog later hides it
        // again in favour of the searchable spinner.
        msgDialog.findViewById(R.id.edtName).setVisibility((tripItemType == Const.TripItemType.Part) ? View.VISIBLE : View.GONE);
        if (name != null)
            ((Spinner) msgDialog.findViewById(R.id.spiType)).setSelection(adapter.getPosition(name));
        if (tripItemType == Const.TripItemType.Part) {
            ((Spinner) msgDialog.findViewById(R.id.spiType)).setSelection(adapter.getPosition(name));
            setupPartDialog(name, descr, adapter);
        }
        // A non-null description replaces the text set above.
        if (descr != null)
            ((TextView) msgDialog.findViewById(R.id.edtDescr)).setText(descr);
        // Runs after setupPartDialog, so an existing value replaces its default quantity of "1".
        // "#.#" keeps one decimal: "3.0" shows "3" and "12.34" shows "12.3".
        if (value != null) {
            DecimalFormat df = new DecimalFormat("#.#");
            ((TextView) msgDialog.findViewById(R.id.edtValue)).setText(df.format(Double.parseDouble(value)));
        }
        // Posted so the cursor is placed and the keyboard raised once the dialog is laid out.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                ((EditText) msgDialog.findViewById(R.id.edtValue)).setSelection(((EditText) msgDialog.findViewById(R.id.edtValue)).getText().length());
                Utils.showKeyboard(activity, msgDialog.findViewById(R.id.edtValue));
            }
        });


    }

    /**
     * Builds the part list from the user's product list the first time it is needed, and gives the
     * part-number field an autocomplete over a copy of it. It replaces the text fields with a
     * searchable spinner of partNames. The part whose part_no equals name is preselected, and a
     * focus listener checks the quantity against that part's inventory.
     */
    private void setupPartDialog(String name, String descr, final ArrayAdapter<String> adapter) {
        ((Spinner) msgDialog.findViewById(R.id.spiType)).setSelection(adapter.getPosition(getString(R.string.part)));
        ((EditText) msgDialog.findViewById(R.id.edtName)).setText(name);
        if (parts == null)
            generateParts(LUser.getProductList(getActivity()));
        ((AppCompatAutoCompleteTextView) msgDialog.findViewById(R.id.edtName)).setAdapter(new AutocompletePartsAdapter(getActivity(), msgDialog.findViewById(R.id.edtDescr), new LinkedList<>(parts)));
        msgDialog.findViewById(R.id.edtName).setVisibility(View.GONE);
        msgDialog.findViewById(R.id.edtDescr).setVisibility(View.GONE);
        (msgDialog.findViewById(R.id.spiName)).setVisibility(View.VISIBLE);
        final ArrayAdapter<Spanned> adapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<Spanned>());
        ((SearchableSpinner) msgDialog.findViewById(R.id.spiName)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes parts directly, because partNames and the spinner adapter
                // are filled in the same order.
                checkPartName(parts.get(position), msgDialog.findViewById(R.id.edtDescr), msgDialog.findViewById(R.id.edtName), msgDialog.findViewById(R.id.edtValue));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no part chosen, OK is disabled and selectedPart is cleared.
                checkPartName(null, null, null, null);
            }
        });
        ((SearchableSpinner) msgDialog.findViewById(R.id.spiName)).setAdapter(adapter1, android.R.layout.simple_list_item_1);
        adapter1.clear();
        for (int i = 0; i < parts.size(); i++) {
            adapter1.add(partNames.get(i));
            if (parts.get(i).optString("part_no").equals(name))
                ((SearchableSpinner) msgDialog.findViewById(R.id.spiName)).onSearchableItemClicked(partNames.get(i), i);
        }
        ((EditText) msgDialog.findViewById(R.id.edtValue)).setText("1");
        // When the quantity field loses focus, the part is matched by the number in edtName. An
        // error is set if the quantity exceeds inventory, and the error is cleared when no part
        // matches.
        msgDialog.findViewById(R.id.edtValue).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    boolean has = false;
                    for (JSONObject item : ((AutocompletePartsAdapter) ((AppCompatAutoCompleteTextView) msgDialog.findViewById(R.id.edtName)).getAdapter()).allItems
                            ) {
                        String old_part = ((EditText) msgDialog.findViewById(R.id.edtName)).getText().toString();
                        if (item.optString("part_no").equals(old_part)) {
                            has = true;
                            selectedPart = item;
                        }
                    }
                    if (has) {
                        if (Float.parseFloat(((TextView) v).getText().toString()) > selectedPart.optDouble("inventory", 0)) {
                            ((EditText) v).setError("Current inventory is " + selectedPart.optInt("inventory", 0));
                        }

                    } else {
                        ((EditText) v).setError(null);
                    }
                }
            }
        });
    }

    /**
     * A quantity error blocks saving, shows a toast and refocuses the field. Otherwise the spinner
     * label decides the kind: the part label sends a Part named by its part number, and any other
     * label is sent as the expense name with the description and value fields.
     */
    private void doneClicked() {
        String type = ((Spinner) msgDialog.findViewById(R.id.spiType)).getSelectedItem().toString();
        if (((EditText) msgDialog.findViewById(R.id.edtValue)).getError() != null) {
            Toast.makeText(activity, "Quantity greater than inventory count", Toast.LENGTH_LONG).show();
            msgDialog.findViewById(R.id.edtValue).requestFocus();
        } else {
            Utils.hideKeyboard(msgDialog.findViewById(R.id.edtValue));
            addOrUpdateItem(currentTripItemId, type.equals(getString(R.string.part)) ? Const.TripItemType.Part : Const.TripItemType.Expense, trip.optString("id"), (type.equals(getString(R.string.part))) ? ((EditText) msgDialog.findViewById(R.id.edtName)).getText().toString() : type, ((EditText) msgDialog.findViewById(R.id.edtDescr)).getText().toString(), ((EditText) msgDialog.findViewById(R.id.edtValue)).getText().toString());
        }
    }

    /**
     * Enables OK only when a part is given, copies its part number and name into the form, and
     * checks the quantity. For example, quantity "3" against inventory 2 shows "Current inventory
     * is 2".
     */
    private void checkPartName(JSONObject item, View part, View name, View quant) {
        msgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(item != null);
        selectedPart = item;
        if (item == null)
            return;
        ((AppCompatAutoCompleteTextView) name).setText(item.optString("part_no"));
        ((AppCompatAutoCompleteTextView) part).setText(item.optString("name"));
        if (Float.parseFloat(((TextView) quant).getText().toString()) > selectedPart.optDouble("inventory", 0)) {
            ((TextView) quant).setError("Current inventory is " + selectedPart.optInt("inventory", 0));
        }
    }

    /**
     * Fills parts and partNames together, so an index means the same part in both. Each label is
     * the part number with the name below it in small text; a JSONException stops the loop with
     * the lists still aligned.
     */
    private void generateParts(JSONArray jsPartsList) {
        parts = new LinkedList<>();
        partNames = new ArrayList<>();
        int i;
        try {
            for (i = 0; i < jsPartsList.length(); i++) {
                parts.add(jsPartsList.getJSONObject(i));
                partNames.add(Html.fromHtml(jsPartsList.getJSONObject(i).optString("part_no") + "<br/><small>" + jsPartsList.getJSONObject(i).optString("name") + "</small>"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends AddOrUpdateRecurringTripItem with the id, type, trip id, name, description and value;
     * the value is not serialized here. On success a saved part lowers the cached inventory, using
     * the quantity still shown in msgDialog: 5 in stock minus 2 leaves 3.0. The list is then
     * reloaded.
     */
    private void addOrUpdateItem(int tiid, final int itemType, String tid, String name, String descr, String value) {
        Utils.hideKeyboard(getActivity());
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.AddOrUpdateRecurringTripItem", Integer.toString(tiid), Integer.toString(itemType), ApiUtils.serializeStringForParam(tid), ApiUtils.serializeStringForParam(name), ApiUtils.serializeStringForParam(descr), (value));
        Utils.l(url);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (itemType == Const.TripItemType.Part) {
                            float quantity = Float.parseFloat(((TextView) msgDialog.findViewById(R.id.edtValue)).getText().toString());
                            String partNumber = ((AppCompatAutoCompleteTextView) msgDialog.findViewById(R.id.edtName)).getText().toString();
                            for (JSONObject item : parts
                                    ) {
                                if (item.optString("part_no").equals(partNumber)) {
                                    double inv = item.optDouble("inventory", 0);
                                    double v = inv - quantity;
                                    try {
                                        item.put("inventory", v);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        LoadData();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The change did not reach the server, so the user is told.
                        if (isAdded())
                            Toast.makeText(activity, R.string.request_sent_error, Toast.LENGTH_LONG).show();
                    }
                });
        Global.sInstance.addToRequestQueue(jsObjRequest);
    }

    /**
     * Handles results from both the listing and the delete task. A null getObjects marks the
     * result of removeSignature, so a fresh listing is started. Otherwise the signature area is
     * shown only if objects exist, and the last object's image and name are kept.
     */
    @Override
    public void onS3CallBack(AmazonUtils.S3TaskResult response) {
        if (!isAdded())
            return;
        ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(false);
        if (response.getErrorMessage() != null) {
            Snackbar.make(view, response.getErrorMessage(), Snackbar.LENGTH_SHORT).show();
        } else {
            if (getObjects == null) {
                getSignature();
            } else {
                hasSignature = false;
                ((View) view.findViewById(R.id.ivSignature).getParent()).setVisibility(View.GONE);
                try {
                    for (S3ObjectSummary objectSummary : getObjects.objectListing.getObjectSummaries()) {

                        ((View) view.findViewById(R.id.ivSignature).getParent()).setVisibility(View.VISIBLE);
                        // Takes the last path segment without ".png": a key ending
                        // "x/y/signer.png" gives "signer".
                        personName = objectSummary.getKey()
                                .split("/")[
                                objectSummary.getKey().split("/").length - 1].replace(".png", "");

                        Global.imageLoader.displayImage(Const.getStaticPrefix() + objectSummary.getKey(), ((ImageView) view.findViewById(R.id.ivSignature)));
                        Utils.l(String.format("key=%s size=%d", objectSummary.getKey(), objectSummary.getSize()));
                        hasSignature = true;
                    }
                    // The write button is toggled only while this page is the one the user sees.
                    if (getUserVisibleHint()) {
                        if (hasSignature) {
                            ((FloatingActionButton) getActivity().findViewById(R.id.fabWrite)).hide();
                        } else {
                            ((FloatingActionButton) getActivity().findViewById(R.id.fabWrite)).show();
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lists the objects under the trip's signature prefix; the result arrives in onS3CallBack.
     */
    private void getSignature() {
        getObjects = (AmazonUtils.GetObjectsTask) new AmazonUtils.GetObjectsTask(TripItemsFragment.this, AmazonUtils.getSignaturesSufix(trip)).execute();
    }

    /**
     * Evicts the cached image from memory and disk under a URL built from the signature prefix and
     * personName. Clearing getObjects makes the delete result trigger a new listing in
     * onS3CallBack.
     */
    private void removeSignature() {
        MemoryCacheUtils.removeFromCache(Const.getStaticPrefix() + AmazonUtils.getSignaturesSufix(trip) + personName + ".png", Global.imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(Const.getStaticPrefix() + AmazonUtils.getSignaturesSufix(trip) + personName + ".png", Global.imageLoader.getDiskCache());
        getObjects = null;
        new AmazonUtils.DeleteObjectsTask(TripItemsFragment.this, AmazonUtils.getSignaturesSufix(trip) + personName + ".png").execute();
    }

    /**
     * A picker for check-in and check-out times. It reads the static view, llCheckId, df and date,
     * and sends its result through owner.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        TripItemsFragment owner;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            // Use the time shown in the selected row as the default values for the picker
            final Calendar c = Calendar.getInstance();
            try {
                LinearLayout ll = view.findViewById(llCheckId);
                String str = ((TextView) ll.getChildAt(1)).getText().toString();
                c.setTime(df.parse(str));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Sends the trip day plus the picked time, with the hour unpadded and the minute padded:
         * 9:05 gives "9:05". The value is serialized here because addOrUpdateItem sends the value
         * as given.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (!view.isShown()) {
                return;
            }
            Utils.l(hourOfDay + ":" + minute);
            // A picker that the system restored, after the screen was recreated, has no owner: the
            // items page now shown takes the time.
            if (owner == null)
                for (Fragment f : ((FragmentActivity) getActivity()).getSupportFragmentManager().getFragments())
                    if (f instanceof TripItemsFragment)
                        owner = (TripItemsFragment) f;
            owner.addOrUpdateItem(owner.currentTripItemId, (llCheckId == R.id.llCheckInItem) ? Const.TripItemType.CheckIn : Const.TripItemType.CheckOut, owner.trip.optString("id"), "", "", ApiUtils.serializeStringForParam(Utils.formatDate(date) + " " + String.format("%d:%s", hourOfDay, formatNumber(minute))));
        }
    }

    /**
     * An inner class, so it can read edit_name. A 24-hour time picker serves as an
     * hours-and-minutes duration picker, and its title is reset on every change.
     */
    public class DurationPickerDialog extends TimePickerDialog {

        public DurationPickerDialog(Context context, int theme,
                                    OnTimeSetListener callBack, int hour, int minute) {
            super(context, theme, callBack, hour, minute, true);
            updateTitle(hour, minute);
        }

        public DurationPickerDialog(Context context,
                                    OnTimeSetListener callBack, int hour, int minute) {
            super(context, callBack, hour, minute, true);
            updateTitle(hour, minute);
        }


        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute) {
            super.onTimeChanged(view, hour, minute);

            updateTitle(hour, minute);
        }


        public void updateTitle(int hour, int minute) {

            // Replaces the time text the picker would show as title with the item name, or with
            // "drive time" when editing the drive time.
            setTitle((edit_name.length() > 0) ? edit_name : getString(R.string.drive_time));
            setIcon(Const.expenseIcons[6]);
        }

    }
}
