/*
 * Builds and wires Android views for technicians and trips from JSON objects. AddTechnicianView
 * inflates a row with name ("you" when the guid matches LUser.Guid), RSVP badge, foreman icon and
 * photo, and attaches either the caller's listener or a call/message chooser. setTripDetailsView
 * fills a trip details layout, writes derived date and time text back into the trip object, and
 * wires phone, email, directions and image listeners. setCheckStatus switches the check-in and
 * check-out buttons for tab 1, while showCancelTripDialog sends a cancel request through CallApi
 * whose reply onTripCancelled handles.
 */
package com.beltetix.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.customviews.CircleImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Ui {
    /**
     * Passes a null listener, so tapping another technician's row opens the call/message chooser.
     */
    public static View AddTechnicianView(LinearLayout mLayTripTechnicians, final JSONObject item, LayoutInflater mInflater, final Activity activity) {
        return AddTechnicianView(mLayTripTechnicians, item, mInflater, activity, null);
    }

    public static View AddTechnicianView(LinearLayout mLayTripTechnicians, final JSONObject item, LayoutInflater mInflater, final Activity activity, View.OnClickListener cb) {
        View vItem = mInflater.inflate(R.layout.list_item_trip_technician, mLayTripTechnicians, false);
        // The uid tag lets callers find a row by technician.
        vItem.setTag(item.optString("uid"));
        ((TextView) vItem.findViewById(R.id.tvName)).setText(item.optString("guid").toLowerCase().equals(LUser.Guid.toLowerCase()) ? activity.getString(R.string.you) : item.optString("technicianName"));

        // A missing or JSON-null status both read as "null" and leave the badge hidden.
        String rsvp_status = item.optString("rsvp_status","null");
        if(!rsvp_status.equals("null")){
            vItem.findViewById(R.id.imgRSVP).setVisibility(View.VISIBLE);
            // optBoolean reads true only for a boolean true or the string "true"; anything else
            // shows the red "no" icon, for example a status of "maybe".
            Drawable d = activity.getResources().getDrawable(item.optBoolean("rsvp_status",false)?R.drawable.ic_action_yes:R.drawable.ic_action_no);
            ((ImageView)vItem.findViewById(R.id.imgRSVP)).setImageDrawable(d);
            vItem.findViewById(R.id.imgRSVP).setBackgroundColor(activity.getResources().getColor(item.optBoolean("rsvp_status",false)?R.color.green:R.color.red));
            ((CircleImageView)vItem.findViewById(R.id.imgTechnician)).setBorderColor(activity.getResources().getColor(item.optBoolean("rsvp_status",false)?R.color.green:R.color.red));

        }
        // Foreman icon shows only when isFrontMan is true, otherwise it takes no space.
        vItem.findViewById(R.id.imgForeman).setVisibility(item.optBoolean("isFrontMan") ? View.VISIBLE: View.GONE);
        Global.imageLoader.displayImage(item.optString("userImg"), (ImageView) vItem.findViewById(R.id.imgTechnician));

        // For the user's own row the given listener is attached even when null, so the row gets no
        // click action.
        if(item.optString("guid").toLowerCase().equals(LUser.Guid.toLowerCase()) || cb != null){
            vItem.setOnClickListener(cb);
        }
        else{
            vItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(item.optString("technicianName"));
                    // The chosen index matches the array position: 0 dials, 1 opens messaging.
                    builder.setItems(new CharSequence[]
                                    {"Call", "Message"},
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String uri = "";
                                    switch (which) {
                                        case 0://call
                                            uri = "tel:"+item.optString("phone");
                                            break;
                                        case 1://message
                                            uri = "sms:"+item.optString("phone");
                                            break;
                                    }
                                    // ACTION_VIEW with a tel: URI opens the dialer with the number
                                    // filled in rather than placing the call.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                    activity.startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            });
        }
        // The row is both added to the container and returned to the caller.
        mLayTripTechnicians.addView(vItem);
        return vItem;
    }

    /**
     * Fills a trip details view; the trip object gets "date" and "timerange" keys added when it
     * has dtstart and lacks them.
     */
    public static void setTripDetailsView(final View view, final JSONObject trip, Context ctx) {

        ((TextView)view.findViewById(R.id.tvTripTitle)).setText(trip.optString("name"));
        ((TextView)view.findViewById(R.id.tvSubTitle)).setText(String.format("%s%s",trip.optString("address").trim(),trip.has("citystatezip") ? ", "+trip.optString("citystatezip") : ""));
        // Description is only made visible here, never hidden, so a reused view keeps its earlier
        // state.
        if(trip.optString("description").length()>0){
            view.findViewById(R.id.tvDescription).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.tvDescription)).setText(trip.optString("description"));
        }
        if(trip.optString("email").length()>0) {
            view.findViewById(R.id.tvEmail).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tvEmail)).setText(trip.optString("email"));
            ((FloatingActionButton) view.findViewById(R.id.fabEmail)).show();
        }
        // A phone of "null" or "" leaves the phone text and button as they were.
        if(trip.has("phone") && !trip.optString("phone").equals("null") && trip.optString("phone").length()>0){
            view.findViewById(R.id.tvPhone).setVisibility(View.VISIBLE);
            ((FloatingActionButton) view.findViewById(R.id.fabPhone)).show();
            ((TextView) view.findViewById(R.id.tvPhone)).setText(trip.optString("phone"));
        }
        // A contact replaces the phone text shown, but the phone button still dials trip.phone.
        if(trip.has("contact") && !trip.optString("contact").equals("null") && trip.optString("contact").length()>0){
            view.findViewById(R.id.tvPhone).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tvPhone)).setText(trip.optString("contact"));
        }
        // Parses timestamps without a zone in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        String dateTime = trip.optString("date");
        // A ready-made timerange is used as is after the date.
        if(trip.has("timerange")){
            dateTime = dateTime + " "+trip.optString("timerange");
        }else {
            try {
                // Otherwise date and times are derived from dtstart and dtend and stored in the
                // trip, so a later call takes the timerange branch; for example starts at 09:00
                // and ends at 11:30 give "9:00 AM - 11:30 AM" on a 12-hour device.
                if (trip.has("dtstart") && !trip.optString("dtstart", "null").equals("null")) {
                    Date start = formatter.parse(trip.optString("dtstart"));
                    Date end = formatter.parse(trip.optString("dtend"));
                    if(!trip.has("date"))
                        trip.put("date",DateUtils.formatDateTime(ctx, start.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

                    ((TextView) view.findViewById(R.id.tvDate)).setText(trip.optString("date"));

                    if (!trip.has("timerange"))
                        trip.put("timerange",DateUtils.formatDateTime(ctx, start.getTime(), DateUtils.FORMAT_SHOW_TIME) + " - " + DateUtils.formatDateTime(ctx, end.getTime(), DateUtils.FORMAT_SHOW_TIME));

                    dateTime = trip.optString("date") + " " + trip.optString("timerange");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((TextView)view.findViewById(R.id.tvDate)).setText(dateTime);

        view.findViewById(R.id.fabPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Call the trip's phone number
                String uri = "tel:"+trip.optString("phone");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                view.getContext().startActivity(intent);
            }
        });

        view.findViewById(R.id.fabEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mail the trip's email address
                openEmailIntent(view.findViewById(R.id.tvEmail));
            }
        });

        view.findViewById(R.id.tvEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mail the trip's email address
                openEmailIntent(v);
            }
        });

        view.findViewById(R.id.fabDirections).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Directions to Trip Location
                try {

                    // optDouble yields NaN for a missing coordinate, which ends up in the URI
                    // text.
                    String uri = "google.navigation:q="+trip.optDouble("lat") + "," + trip.optDouble("long");

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uri));
                    // Pinning the Maps activity makes startActivity throw when it is absent, which
                    // drops to the browser URL using the last saved position as origin, or -1,-1
                    // if none.
                    intent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    view.getContext().startActivity(intent);
                } catch (Exception e) {

                    try {
                        String uri = "http://maps.google.com/maps?saddr=" + LUser.lastLat + "," + LUser.lastLong + "&daddr=" + trip.optDouble("lat") + "," + trip.optDouble("long");

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));view.getContext().startActivity(intent);
                    }
                    catch (Exception e1) {
                        // The toast appears only when the browser intent fails too.
                        Toast.makeText(view.getContext(), "Google Maps app not installed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The "change image" hint is shown when the thumbnail fails to load or Utils.isValidImage
        // rejects it.
        String imageURL = Const.getLocationImageUrl(trip);
        Global.imageLoader.displayImage(imageURL, (ImageView)view.findViewById(R.id.ivThumb), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                if (!Utils.isValidImage(loadedImage)) {
                    view.findViewById(R.id.tvChangeImage).setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                view.findViewById(R.id.tvChangeImage).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Both callers pass the email TextView, and its text becomes the mailto address.
     */
    private static void openEmailIntent(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("mailto:" + ((TextView) v).getText().toString()));
        v.getContext().startActivity(intent);
    }

    /**
     * Acts only on tab 1; other tabs leave the views untouched.
     */
    public static void setCheckStatus(boolean is_checked_in, Activity mContext, int mTab, boolean isSurvey, int eventStatus){
        if(mTab==1){
            mContext.findViewById(R.id.tvCheckHelp).setVisibility(View.VISIBLE);
            if(is_checked_in){
                ((TextView)mContext.findViewById(R.id.tvCheckHelp)).setText(R.string.check_out);
                ((FloatingActionButton) mContext.findViewById(R.id.btnCheckIn)).hide();
                ((FloatingActionButton) mContext.findViewById(R.id.btnCheckOut)).show();
                // When checked in but not a survey, the image and camera buttons keep their
                // earlier visibility.
                if(isSurvey){
                    ((FloatingActionButton) mContext.findViewById(R.id.fabImage)).show();
                    ((FloatingActionButton) mContext.findViewById(R.id.fabCamera)).show();
                }
            }else{
                int resID = isSurvey ? R.string.check_in_to_upload_images : R.string.check_in;
                ((TextView) mContext.findViewById(R.id.tvCheckHelp)).setText(resID);
                // Any status at or above Survey_Completed hides both check buttons and keeps the
                // image buttons available.
                if (isSurvey && eventStatus >= Const.EventStatus.Survey_Completed) {
                    ((TextView) mContext.findViewById(R.id.tvCheckHelp)).setText(R.string.survey_completed);
                    ((FloatingActionButton) mContext.findViewById(R.id.btnCheckIn)).hide();
                    ((FloatingActionButton) mContext.findViewById(R.id.btnCheckOut)).hide();
                    ((FloatingActionButton) mContext.findViewById(R.id.fabImage)).show();
                    ((FloatingActionButton) mContext.findViewById(R.id.fabCamera)).show();
                }else {
                    ((FloatingActionButton) mContext.findViewById(R.id.btnCheckIn)).show();
                    ((FloatingActionButton) mContext.findViewById(R.id.btnCheckOut)).hide();
                    ((FloatingActionButton) mContext.findViewById(R.id.fabImage)).hide();
                    ((FloatingActionButton) mContext.findViewById(R.id.fabCamera)).hide();
                }
            }
        }
    }

    /**
     * Appends the value in smaller text when present; "Plant A" with value "3" renders "Plant A
     * (3)" with the suffix reduced.
     */
    public static Spanned getTripTitle(JSONObject trip){
        return Html.fromHtml(trip.optString("locationName") + (trip.has("value") ? " <small>(" + trip.optString("value") + ")</small>" : ""));
    }

    /**
     * Same name without the value suffix or HTML.
     */
    public static String getTripTitleNew(JSONObject trip){
        return trip.optString("locationName");
    }

    /** The menu's trip cancel, shared by the trip and checklist screens: asks for a reason and sends it. */
    public static void showCancelTripDialog(final Activity activity, final JSONObject trip, final AsyncTaskListener<Boolean, JSONObject> listener) {
        LayoutInflater factory = LayoutInflater.from(activity);
        // Inflated without a parent because the dialog supplies its container.
        final View textEntryView = factory.inflate(R.layout.popup_trip_cancel, null);
        final EditText edtCancelReason = (EditText) textEntryView.findViewById(R.id.edtCancelReason);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The typed reason is sent with the trip id. The outcome arrives in the listener's onCallBack.
        builder.setTitle("Cancel this trip?")
                .setView(textEntryView)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // getString throws when the trip has no id, so no request is sent;
                            // both values are serialized for the request parameters.
                            new CallApi(listener, "TechnicianAPIver2.CancelTrip", activity).execute(ApiUtils.serializeStringForParam(trip.getString("id")), ApiUtils.serializeStringForParam(edtCancelReason.getEditableText().toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // The builder dismisses the dialog on Cancel; nothing else happens.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        builder.show();
    }

    /** The CancelTrip reply: a true result closes the screen. False keeps it open and shows an error. */
    public static void onTripCancelled(Activity activity, JSONObject jResponse) throws JSONException {
        // getBoolean throws to the caller when "result" is missing or not a boolean or
        // "true"/"false" string.
        Boolean cancelTripResult = jResponse.getBoolean("result");
        if (cancelTripResult) {
            activity.finish();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.error_canceling_trip, Toast.LENGTH_SHORT).show();
        }
    }
}
