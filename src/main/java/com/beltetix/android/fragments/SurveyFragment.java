/*
 * Shows a trip's attached scan images in a grid and lets a technician check in, check out and add
 * photos from the camera or gallery. The trip arrives as a JSON string argument, and onCreateView
 * starts loading its scans and its current check-in state. Every API reply, whether from CallApi
 * or the Volley request in LoadData, goes through onCallBack, which picks a branch by the reply's
 * "method" field. A photo goes from onTakePhoto or onSelectImage to onActivityResult, which scales
 * it and starts an S3 upload, then to onS3CallBack, which links the file to the trip and reloads
 * the grid. The tempOutputFileGuid field carries the file's id across these steps, so it is set
 * before the image activity is launched.
 */
package com.beltetix.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltetix.android.Global;
import com.beltetix.android.ImagePreviewActivity;
import com.beltetix.android.R;
import com.beltetix.android.ToolbarActivity;
import com.beltetix.android.TripActivity;
import com.beltetix.android.adapters.GridViewScansAdapter;
import com.beltetix.android.utils.AmazonUtils;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Ui;
import com.beltetix.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for both API replies (onCallBack) and S3 uploads (onS3CallBack), which is
 * why it is passed as this to CallApi and S3PutScanTask.
 */
public class SurveyFragment extends Fragment implements AsyncTaskListener<Boolean, JSONObject>, AmazonUtils.AsyncS3TaskListener<Uri, AmazonUtils.S3TaskResult> {

    /**
     * Set from the check-in status reply and from check-in and check-out results: true after a
     * successful CheckInVer2, false after either kind of checkout.
     */
    public boolean isCheckedIn = false;
    /**
     * Copied from the trip's "status" (0 when absent) and passed unchanged to Ui.setCheckStatus on
     * every check-state update.
     */
    public int eventStatus = 0;

    private View view;
    private GridView gvAttachedImages;
    private View tvLoading;
    private JSONObject trip;
    private Button btnAttachPhoto;
    private Button btnSave;

    /**
     * Local file target of the current photo; set in onTakePhoto, or replaced when a gallery image
     * is copied locally, and read back in onActivityResult.
     */
    private Uri outputFileUri = null;
    private final String objType = "";
    /**
     * Scan records from the last GetTripScans reply; empty until that reply arrives, so the grid
     * and the preview list start empty.
     */
    private JSONArray lstAttachedImages = new JSONArray();
    /**
     * Id of the image being captured or uploaded; it names the S3 object and is sent to
     * AssignFileToTrip. Each new photo action overwrites it, so onS3CallBack uses whichever id was
     * set last.
     */
    private String tempOutputFileGuid = "";

    public SurveyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Needs a "trip" argument holding the trip as JSON text; if it is missing or not valid
            // JSON the exception is caught below and null is returned, because view was never
            // inflated.
            trip = new JSONObject(getArguments().getString("trip"));
            eventStatus = trip.optInt("status", 0);
            view = inflater.inflate(R.layout.fragment_trip_survey, container, false);

            tvLoading = view.findViewById(R.id.llLoading);
            gvAttachedImages = view.findViewById(R.id.gvAttachedImages);
            gvAttachedImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Passes the path of every scan, not just the tapped one, and uses the grid
                    // position as the start index; tapping the third cell passes position 2, so
                    // the preview opens on the third image.
                    Intent i = new Intent(getActivity().getApplicationContext(), ImagePreviewActivity.class);

                    Vector<String> lstScans = new Vector<>();
                    for (int idx = 0; idx < lstAttachedImages.length(); idx++) {
                        JSONObject scan = lstAttachedImages.optJSONObject(idx);
                        lstScans.add(AmazonUtils.getScanPath(scan));
                    }

                    i.putExtra("title", trip.optString("locationName") + " - " + trip.optString("address"));
                    i.putExtra("extra_imgs_uri", lstScans);
                    i.putExtra("extra_start_position", position);
                    startActivity(i);
                }
            });
            // Starts the asynchronous scan fetch; its reply lands in onCallBack, which hides the
            // loading view and fills the grid.
            LoadData();

            // loading AmazonS3 keys
            AmazonUtils.getS3Keys(getActivity());

            //check if already checked in
            CallApi ca = new CallApi(this, "TechnicianAPIver2.GetTripCheckInOutStatus", getContext());
            // The reply is handled in onCallBack's GetTripCheckInOutStatus branch, which sets
            // isCheckedIn and the buttons' state.
            ca.execute(ApiUtils.serializeStringForParam(trip.optString("id")));

            // The check-in and check-out buttons live in the host activity's layout, not in this
            // fragment's view, so they are looked up through getActivity().
            this.getActivity().findViewById(R.id.btnCheckOut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Front-man trips must pick a survey outcome before checking out; other trips
                    // check out directly with the last known coordinates.
                    if (trip.optBoolean("isFrontMan")) {
                        String status_Completed = getResources().getString(R.string.survey_status_completed);
                        String status_NotFeasible = getResources().getString(R.string.survey_status_notfeasible);
                        String status_Declined = getResources().getString(R.string.survey_status_declined);

                        final String[] status = new String[]{status_Completed, status_NotFeasible, status_Declined};

                        AlertDialog.Builder builder = new AlertDialog.Builder(SurveyFragment.this.getActivity());
                        builder.setTitle(R.string.set_status);
                        builder.setItems(status, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // The dialog item index follows the order of the status array: 0
                                // is completed, 1 not feasible, 2 declined; any other index would
                                // send 0.
                                int status = 0;

                                if (item == 0) {
                                    status = Const.EventStatus.Survey_Completed;
                                } else if (item == 1) {
                                    status = Const.EventStatus.Survey_Not_Feasible;
                                } else if (item == 2) {
                                    status = Const.EventStatus.Survey_Declined;
                                }

                                CallApi ca = new CallApi(SurveyFragment.this, "TechnicianAPIver2.CheckOutAndUpdateSurveyStatus", getContext());
                                ca.execute(trip.optString("id"), Integer.toString(status), Double.toString(LUser.lastLat), Double.toString(LUser.lastLong));

                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        CallApi ca = new CallApi(SurveyFragment.this, "TechnicianAPIver2.CheckOutVer2", getContext());
                        ca.execute(ApiUtils.serializeStringForParam(trip.optString("id")), Double.toString(LUser.lastLat), Double.toString(LUser.lastLong));
                    }
                }
            });

            this.getActivity().findViewById(R.id.btnCheckIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallApi ca = new CallApi(SurveyFragment.this, "TechnicianAPIver2.CheckInVer2", getContext());
                    ca.execute(ApiUtils.serializeStringForParam(trip.optString("id")), Double.toString(LUser.lastLat), Double.toString(LUser.lastLong));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void setCompletedStatus() {

    }

    public void onTakePhoto(View v) {
        // Launches the camera only when the activity reports write permission; otherwise the tap
        // does nothing here.
        if (((ToolbarActivity) getActivity()).requireWritePermissions()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            tempOutputFileGuid = UUID.randomUUID().toString();
            outputFileUri = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_IMAGE, tempOutputFileGuid, getActivity());
            File f = new File(outputFileUri.getPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.beltetix.android.provider", f));
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, Const.RESULT_TAKE_PHOTO);
        }
    }

    public void onSelectImage(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // A fresh id is drawn before the picker opens so onActivityResult can name the upload; a
        // gallery pick that has to be copied locally draws another id there.
        tempOutputFileGuid = UUID.randomUUID().toString();
        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.choose_image)), Const.RESULT_SELECT_PHOTO_FORM_GALLERY);
    }

    private void LoadData() {
        try {
            tvLoading.setVisibility(View.VISIBLE);

            // getString throws if the trip has no "id"; that case is only printed, and the loading
            // view stays visible because no reply will come.
            String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetTripScans", trip.getString("id"));
            Utils.l(url);

            JsonObjectRequest jsonMethodRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            onCallBack(false, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network errors are wrapped as a JSON object with a "message" key so
                            // onCallBack's error branch can show the text.
                            Map<String, String> errorMessage = new ArrayMap<>();
                            errorMessage.put("message", error.getMessage());
                            onCallBack(true, new JSONObject(errorMessage));
                        }
                    });
            Global.sInstance.addToRequestQueue(jsonMethodRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void LoadAttachedImages() {
        // Three columns by default; two only when all images fit one page of eight and the screen
        // is portrait. For example, 6 images in portrait gives 2 columns, and 9 images gives 3.
        int col = 3;
        int perPage = 8;

        if (lstAttachedImages.length() <= perPage) { // if one page
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                col = 2;
            }
        }
        gvAttachedImages.setNumColumns(col);
        GridViewScansAdapter adapter = new GridViewScansAdapter(this.getActivity(), lstAttachedImages);
        gvAttachedImages.setAdapter(adapter);
    }

    @Override
    public void onCallBack(Boolean error, JSONObject response) {
        // Replies can arrive after the fragment is detached, when getActivity() would be null, so
        // they are dropped.
        if (!isAdded())
            return;

        tvLoading.setVisibility(View.GONE);
        if (error) {
            if (response != null && response.has("message")) {
                Toast.makeText(getActivity(), response.optString("message"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
            }
            return;
        }

        try {
            // A branch matches when the reply's method is a suffix of the full name, so
            // "GetTripScans" and "TechnicianAPIver2.GetTripScans" both select this branch. A reply
            // without "method" throws here, and the exception is only printed.
            if ("TechnicianAPIver2.GetTripScans".endsWith(response.getString("method"))) {
                lstAttachedImages = response.getJSONArray("result");
                LoadAttachedImages();
            } else if ("TechnicianAPIver2.GetTripCheckInOutStatus".endsWith(response.optString("method"))) {
                int status = response.getInt("result");

                // Statuses 0 and 2 mean not checked in; any other value is treated as checked in.
                if (status == 0 || status == 2) {
                    isCheckedIn = false;
                    Ui.setCheckStatus(false, getActivity(), ((TripActivity) getActivity()).mViewPager.getCurrentItem(), true, eventStatus);
                } else {
                    isCheckedIn = true;
                    Ui.setCheckStatus(true, getActivity(), ((TripActivity) getActivity()).mViewPager.getCurrentItem(), true, eventStatus);
                }
            } else if ("TechnicianAPIver2.CheckInVer2".endsWith(response.optString("method"))) {
                isCheckedIn = true;
                Ui.setCheckStatus(true, getActivity(), ((TripActivity) getActivity()).mViewPager.getCurrentItem(), true, eventStatus);
                trip.put("eventLogType", Const.EventLogType.CheckIn);
            } else if ("TechnicianAPIver2.CheckOutAndUpdateSurveyStatus".endsWith(response.optString("method"))) {
                isCheckedIn = false;
                // Checking out closes the trip screen; the trip JSON update and the toast still
                // run after finish() is requested, while the activity object exists.
                getActivity().finish();
                trip.put("eventLogType", Const.EventLogType.CheckOut);
                Toast.makeText(getActivity(), R.string.checked_out_with_status, Toast.LENGTH_SHORT).show();
            } else if ("TechnicianAPIver2.CheckOutVer2".endsWith(response.optString("method"))) {
                isCheckedIn = false;
                getActivity().finish();
                trip.put("eventLogType", Const.EventLogType.CheckOut);
                Toast.makeText(getActivity(), R.string.checked_out, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Const.RESULT_TAKE_PHOTO) {
                Utils.l("images", outputFileUri.toString());

                // The captured file is scaled down to fit within 1600x1200 before upload, then
                // sent to S3 under tempOutputFileGuid; onS3CallBack receives the result.
                Utils.saveScaledImage(getActivity(), outputFileUri, 1600, 1200);
                new AmazonUtils.S3PutScanTask(this, tempOutputFileGuid).execute(outputFileUri);
            } else if (requestCode == Const.RESULT_SELECT_PHOTO_FORM_GALLERY && data != null && data.getData() != null) {
                try {
                    String picturePath = Utils.getRealPathFromURI(getActivity(), data.getData());

                    Utils.l("images", data.getData().toString());
                    Utils.l("images", "path=" + picturePath);

                    // Paths that still point at a remote content provider are copied into a local
                    // JPEG under a new id, and the upload then uses that local file's URI instead.
                    if (picturePath.toLowerCase().contains("content://com.google.android")) {
                        tempOutputFileGuid = UUID.randomUUID().toString();
                        outputFileUri = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_IMAGE, tempOutputFileGuid, getActivity());
                        InputStream imageStream = getActivity().getContentResolver().openInputStream(
                                Uri.parse(picturePath));
                        if (imageStream != null) {
                            File mediaStorageDir = new File(
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                    "DraftlineSmartSystems");
                            // Create the storage directory if it does not exist
                            if (!mediaStorageDir.exists()) {
                                // If mkdirs fails, a single mkdir is tried; if that also fails,
                                // the failure is only logged and the copy still goes ahead.
                                if (!mediaStorageDir.mkdirs()) {
                                    if (!mediaStorageDir.mkdir()) {
                                        Utils.l("failed to create mediaStorage directory");
                                    }
                                }
                            }

                            // Create a media file name
                            File mediaFile = new File(outputFileUri.getPath());
                            if (!mediaFile.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                mediaFile.createNewFile();
                            }

                            Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream);
                            FileOutputStream fos = new FileOutputStream(mediaFile);
                            // Re-encodes the decoded image as JPEG at quality 85, so the local
                            // copy is JPEG whatever the source format was.
                            yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            yourSelectedImage.recycle();
                            fos.close();
                            imageStream.close();

                            picturePath = outputFileUri.toString();
                        }
                    }

                    // picturePath is either the resolved path or the local copy's URI text; either
                    // one is scaled and uploaded the same way as a camera photo.
                    Uri pictureUri = Uri.parse(picturePath);
                    Utils.saveScaledImage(getActivity(), pictureUri, 1600, 1200);
                    new AmazonUtils.S3PutScanTask(this, tempOutputFileGuid).execute(pictureUri);
                } catch (Exception ex) {
                    // A pick whose file can't be found or read is not uploaded.
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Shown for every OK result that starts an upload, and for a pick that returned no
            // data.
            Toast.makeText(getActivity(), R.string.uploading, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onS3CallBack(AmazonUtils.S3TaskResult result) {
        // On success the uploaded file is linked to the trip by its id and a "jpg" extension. Once
        // the server answers, LoadData fetches the scans again so the new image appears in the
        // grid.
        if (result.getErrorMessage() != null) {
            Toast.makeText(getActivity(), result.getErrorMessage(), Toast.LENGTH_LONG).show();
        } else {
            String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.AssignFileToTrip", trip.optString("id"), ApiUtils.serializeStringForParam(tempOutputFileGuid), ApiUtils.serializeStringForParam("jpg"));
            StringRequest jsonMethodRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Toast.makeText(getActivity(), "Image upload done", Toast.LENGTH_SHORT).show();
                    LoadData();
                }
            }, null);
            Global.sInstance.addToRequestQueue(jsonMethodRequest);
        }
    }
}
