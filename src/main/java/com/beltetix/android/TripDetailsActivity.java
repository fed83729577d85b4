/*
 * Shows a trip parsed from the "trip" extra, with accept and decline buttons that each send a
 * CallApi request with this activity as the listener. Decline always asks for confirmation first.
 * onCallBack either shows the error and leaves the screen open, or confirms the answer with a
 * toast and finishes.
 */
package com.beltetix.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Ui;

import org.json.JSONObject;

/**
 * A trip that waits for the technician's answer: its details with accept and decline. With the
 * "decline" extra (the notification's decline action) the decline question opens at once.
 */
public class TripDetailsActivity extends ToolbarActivity implements AsyncTaskListener<Boolean, JSONObject> {
    private JSONObject trip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);
        setMenu(true);

        try {
            trip = new JSONObject(getIntent().getStringExtra("trip"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTitle(Ui.getTripTitle(trip));
        Ui.setTripDetailsView(findViewById(R.id.layTripDetails), trip, this);
        // The shared details layout's technicians heading is hidden on this screen.
        findViewById(R.id.tvTripTechniciansTitle).setVisibility(View.GONE);

        // Accept sends the trip's "trtid" (0 if missing) and "true" to UpdateRSVPTripStatus, with
        // no confirmation.
        findViewById(R.id.btnAccept).setOnClickListener(v -> new CallApi(this, "TechnicianAPIver2.UpdateRSVPTripStatus", this)
                .execute(Integer.toString(trip.optInt("trtid", 0)), Boolean.toString(true)));
        findViewById(R.id.btnDecline).setOnClickListener(v -> decline());
        if (getIntent().getBooleanExtra("decline", false)) {
            decline();
        }
    }

    private void decline() {
        // DeclineTrip is called with the serialized "tripId" only after the positive button; the
        // cancel button just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.are_you_sure)
                .setPositiveButton(R.string.decline, (dialog, which) -> new CallApi(this, "TechnicianAPIver2.DeclineTrip", this)
                        .execute(ApiUtils.serializeStringForParam(trip.optString("tripId"))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jResponse) {
        if (isError) {
            // On error the screen stays open, so the user can answer again.
            Toast.makeText(this, jResponse != null && jResponse.has("message") ? jResponse.optString("message") : getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
            return;
        }
        // The reply's method picks the toast: an UpdateRSVPTripStatus reply reads as accepted, and
        // any other reply reads as declined.
        Toast.makeText(this, "TechnicianAPIver2.UpdateRSVPTripStatus".endsWith(jResponse.optString("method")) ? R.string.accepted : R.string.declined, Toast.LENGTH_SHORT).show();
        finish();
    }
}
