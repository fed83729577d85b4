/*
 * Shows one trip's details and its technician crew, lets the crew be edited, and replaces the
 * trip's location image. Creating the view parses the trip from the "trip" argument and schedules
 * LoadData, which fetches the crew. onCallBack fills techs and renderTechs draws it, with the
 * first entry marked as foreman. Each crew change (add from the searchable spinner, remove, set
 * foreman) edits techs, redraws, and sends the whole uid list to the server, whose reply triggers
 * a fresh load. Tapping the thumbnail runs the camera or gallery, then a square crop, then an S3
 * upload whose callback evicts the cached image and redraws.
 */
package com.beltetix.android.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.TripActivity;
import com.beltetix.android.adapters.TechAdapter;
import com.beltetix.android.utils.AmazonUtils;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Ui;
import com.beltetix.android.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the CallApi crew fetch started in LoadData; its reply arrives in
 * onCallBack.
 */
public class TripDetailsFragment extends Fragment implements AsyncTaskListener<Boolean, JSONObject> {
    /**
     * Parsed from the "trip" argument; its id, tripId, guid and flags feed every request and the
     * image storage key.
     */
    private JSONObject trip;
    private View view;
    private LayoutInflater mInflater;

    /**
     * Full technician list from the last GetTechnicians reply, before filtering against the crew.
     */
    JSONArray technicianJson = new JSONArray();
    /**
     * Current crew in display order; index 0 is the foreman, and this order is what gets sent to
     * the server.
     */
    ArrayList<JSONObject> techs = new ArrayList<>();
    /**
     * uids of techs in the same order, rebuilt on each renderTechs; it builds the update request
     * and hides already assigned technicians from the picker.
     */
    List<String> addedTechs = new ArrayList<String>();
    TechAdapter adapterTech;
    boolean requireRSVP = true;
    private final long startClickTime;

    public TripDetailsFragment() {
        startClickTime = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure, such as a missing or malformed "trip" argument, is only logged; if it
        // happens before inflation, the returned view is null.
        try {
            mInflater = inflater;
            trip = new JSONObject(getArguments().getString("trip"));
            view = inflater.inflate(R.layout.fragment_trip_details, container, false);
            mLayTripTechnicians = (LinearLayout) view.findViewById(R.id.layTripTechnicians);

            LoadData();
            view.findViewById(R.id.ivThumbAbove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleImageClick();
                }
            });
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE);
            // The hint stays until the thumbnail has been tapped five times, as counted by
            // handleImageClick: a stored count of 4 still shows it, and 5 hides it.
            int cntImgClicked =   (sharedpreferences.contains("changeImageClicked")) ? sharedpreferences.getInt("changeImageClicked",  0) :  0;

            if(cntImgClicked < 5)
                view.findViewById(R.id.tvChangeImage).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Opens the source dialog and bumps the persisted tap counter read in onCreateView; the count
     * rises on every tap, whether or not an image is then chosen.
     */
    private void handleImageClick(){
        openCameraIntent();
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE);
        int cntImgClicked =   (sharedpreferences.contains("changeImageClicked")) ? sharedpreferences.getInt("changeImageClicked",  0) :  0;
        cntImgClicked++;

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("changeImageClicked", cntImgClicked);
        editor.apply();
    }

    /**
     * Created lazily in LoadData and reused; onDestroyView drops its pending runnable so a delayed
     * load does not run after the view is gone.
     */
    Handler loadDataHandler = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadDataHandler != null) {
            loadDataHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Waits 1500 ms when the pager is not on its first page, otherwise posts with no delay; the
     * host activity must be a TripActivity for the cast. The runnable starts the crew fetch, which
     * is answered in onCallBack, and refreshes the trip details view.
     */
    private void LoadData() {
        int miliTime = 0;
        if (getActivity() != null) {
            if ((((TripActivity) getActivity()).mViewPager.getCurrentItem() != 0)) {
                miliTime = 1500;
            }
        }
        if (loadDataHandler == null) {
            loadDataHandler = new Handler();
        }
        loadDataHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay.
                if (!isAdded() || getActivity() == null) return;

                try {
                    new CallApi(TripDetailsFragment.this, "TechnicianAPIver2.GetTripTechicians", getContext()).execute(ApiUtils.serializeStringForParam(trip.optString("id")));
                    Ui.setTripDetailsView(view, trip, getActivity());

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, miliTime);
    }



    @Override
    public void onCallBack(Boolean result, JSONObject response) {
        if (!isAdded() || getActivity() == null) return;
        try {
            // Acts only when result is false and the reply's method is a suffix of the crew call
            // name, such as "TechnicianAPIver2.GetTripTechicians" or "GetTripTechicians"; other
            // replies are ignored.
            if (!result) {
                if ("TechnicianAPIver2.GetTripTechicians".endsWith(response
                        .optString("method"))) {

                    // The list is replaced rather than appended to, so each reload shows exactly
                    // the server's crew.
                    techs = new ArrayList<>();

                    JSONArray json = response.optJSONArray("result");

                    for (int i = 0; i < json.length(); i++)
                        techs.add(json.optJSONObject(i));
                    renderTechs();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private LinearLayout mLayTripTechnicians;

    /**
     * Rebuilds the crew rows from techs and refills addedTechs to match, so the two stay parallel
     * by index. It ends with getTechnicians, so every redraw also re-attaches the picker and
     * refetches the filtered technician list.
     */
    private void renderTechs() {
        mLayTripTechnicians.removeAllViews();
        addedTechs.clear();
        for (int i = 0; i < techs.size(); i++) {
            final JSONObject item = techs.get(i);
            addedTechs.add(item.optString("uid"));

            // Rows are tappable only when LUser.allowTechEdit is set.
            View viewTech = Ui.AddTechnicianView(mLayTripTechnicians, item, mInflater, getActivity(), LUser.allowTechEdit ? new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(item.optString("technicianName"));

                    CharSequence[] sequences = {"Set as Foreman", "Call", "Message"};

                    // For the signed-in user's own row (guids compared case-insensitively), a
                    // single foreman entry is offered, so which can only be 0.
                    final CharSequence[] items = item.optString("guid").toLowerCase().equals(LUser.Guid.toLowerCase()) ? new CharSequence[]{getResources().getString(R.string.set_as_frontman)} : sequences;

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String link = "";
                            Intent i = null;
                            // which 1 dials and 2 opens SMS to the tech's phone through
                            // ACTION_VIEW; 0 returns early after setAsForeman, before any Intent
                            // is built.
                            if (which == 1) {
                                link = "tel:" + item.optString("phone");
                            } else if (which == 2) {
                                link = "sms:" + item.optString("phone");
                            } else if (which == 0) {
                                setAsForeman(item.optString("uid"));
                                dialog.dismiss();
                                return;

                            }
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            getActivity().startActivity(i);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            } : null);

            // The tag holds the row index, so the remove handler knows which techs entry to drop.
            viewTech.findViewById(R.id.imgRemove).setTag(i);

            // Visibility is only set when there are at least two techs; with one tech, the icon
            // keeps whatever the layout gives it.
            if (techs.size() > 1) {
                viewTech.findViewById(R.id.imgRemove).setVisibility(LUser.allowTechEdit ? View.VISIBLE : View.GONE);
            }


            viewTech.findViewById(R.id.imgRemove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Indices are rebuilt on each render, so the tag stays in step with techs.
                    techs.remove(((Integer) v.getTag()).intValue());
                    renderTechs();
                    updateTechnicians();
                }
            });

            // The first row gets the foreman badge, matching the order that setAsForeman creates.
            if (i == 0) {
                viewTech.findViewById(R.id.imgForeman).setVisibility(View.VISIBLE);
            }
        }

        if (techs.size() > 1)
            ((TextView) view.findViewById(R.id.tvTripTechniciansTitle)).setText(getString(R.string.technicians_tap_to_call));
        getTechnicians();
    }

    /**
     * Moves the tech with this uid to index 0 and pushes the new order; for example, techs A,B,C
     * with C's uid become C,A,B. The uid comes from a rendered row, so a match is expected, and
     * the last match wins when uids repeat. The entry is copied through a JSON string before being
     * reinserted.
     */
    private void setAsForeman(final String uid) {
        int index = -1;
        for (int i = 0; i < addedTechs.size(); i++) {
            if (techs.get(i).optString("uid").equals(uid))
                index = i;
        }
        try {
            JSONObject oj = new JSONObject(techs.get(index).toString());
            techs.remove(index);
            techs.add(0, oj);
            // renderTechs refills this before updateTechnicians reads it.
            addedTechs.clear();
            renderTechs();
            updateTechnicians();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends the full crew in one GET: the trip's "tripId", a fixed 1, the comma-joined uids in
     * display order ("u7,u3" puts u7 first as foreman), and the sendemail and require_rsvp flags,
     * each false when absent. It must run after renderTechs so addedTechs reflects techs. No error
     * listener is passed, so a failed request shows nothing.
     */
    private void updateTechnicians() {

        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.updateTripTechnicians",
                ApiUtils.serializeStringForParam(trip.optString("tripId")),
                Integer.toString(1),
                ApiUtils.serializeStringForParam(TextUtils.join(",", addedTechs)),
                Boolean.toString(trip.optBoolean("sendemail", false)),
                Boolean.toString(trip.optBoolean("require_rsvp", false))
        );

        Utils.l(url);

        JsonObjectRequest movReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.l(response.toString());
                Snackbar.make(view, R.string.technicians_updated, Snackbar.LENGTH_SHORT).show();
                // Reloads from the server so the shown crew is the one it stored.
                LoadData();
            }
        }, null);

        Global.sInstance.addToRequestQueue(movReq);

    }

    /**
     * Wires the add picker and, for a trip where this user is foreman and LUser.allowTripEdit
     * holds, fetches all technicians minus those already on the crew.
     */
    private void getTechnicians() {

        final SearchableSpinner spinner = (SearchableSpinner) view.findViewById(R.id.edtTechnician);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The picked entry is copied and appended, so a newly added tech is never the
                    // foreman.
                    techs.add(new JSONObject(adapterTech.getJsonObject(position).toString()));
                    ((SearchableSpinner) TripDetailsFragment.this.view.findViewById(R.id.edtTechnician)).clearSelection();
                    renderTechs();
                    updateTechnicians();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetTechnicians");
        Utils.l(url);

        // The listener is attached and the URL built even when returning here; only the fetch and
        // showing flAddTech depend on these two checks.
        if (!trip.optBoolean("isFrontMan", false) || !LUser.allowTripEdit) {
            return;
        }

        view.findViewById(R.id.flAddTech).setVisibility(
                View.VISIBLE);

        JsonObjectRequest movReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                technicianJson = response.optJSONArray("result");
                adapterTech = new TechAdapter(getActivity(), resId);
                // Filtering uses addedTechs as it is when the reply arrives.
                adapterTech.addJsonArray(filterTechnicians(technicianJson));
                SearchableSpinner spnrTech = view.findViewById(R.id.edtTechnician);

                spnrTech.setAdapter(adapterTech, resId);

            }
        }, null);

        Global.sInstance.addToRequestQueue(movReq);
    }

    /**
     * Request codes route results in onActivityResult: camera, gallery, then crop.
     */
    private static final int CAMERA_PIC_REQUEST = 2;
    private static final int SELECT_PIC_REQUEST = 3;
    private static final int CROP_PIC_REQUEST = 5;
    /**
     * Target file for the photo and for the scaled and cropped image, rebuilt from the trip guid
     * in onTakePhoto and onActivityResult.
     */
    private Uri outputFileUri;

    /**
     * Row layout for both the technician adapter and the spinner.
     */
    int resId = android.R.layout.simple_list_item_1;

    /**
     * Dialog entry 0 takes a photo and entry 1 picks from the gallery.
     */
    public void openCameraIntent() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_location_image);

        final CharSequence[] items = {getString(R.string.camera),
                getString(R.string.choose_image)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {

                if (which == 0)
                    onTakePhoto(null);
                else if (which == 1)
                    onSelectImage(null);

                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void onTakePhoto(View view) {
        outputFileUri = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_IMAGE, trip.optString("guid"), getActivity());

        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        File newfile = new File(outputFileUri.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.beltetix.android.provider", newfile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        }
        else
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);



        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, CAMERA_PIC_REQUEST);
    }

    /**
     * The result comes back as SELECT_PIC_REQUEST, with the picked image's Uri in data.
     */
    private void onSelectImage(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(
                Intent.createChooser(intent, getString(R.string.choose_image)),
                SELECT_PIC_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Rebuilt from the trip guid before the result check, so each branch below has a
            // target Uri even if this instance never ran onTakePhoto.
            outputFileUri = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_IMAGE, trip.optString("guid"), getActivity());

            if (resultCode != getActivity().RESULT_OK) {
                return;
            }
        } catch (Exception ex) {
            return;
        }

        // Storage key shared by the upload and by the cache eviction in S3CallBack.
        String locationImage = "images/locations/" + trip.optString("guid") + ".png";

        if (requestCode == CAMERA_PIC_REQUEST) {
            Utils.l("images",outputFileUri.toString());
            // The photo is scaled with 640 by 640 bounds in place, then sent to crop.
            Utils.saveScaledImage(getActivity(), outputFileUri, 640, 640);
            performCrop(outputFileUri, locationImage);


        } else if (requestCode == SELECT_PIC_REQUEST && data != null && data.getData() != null) {
            Uri selectedImageUri = data.getData();
            // The picked Uri is turned into a file path and scaled into outputFileUri, and that
            // copy is what gets cropped.
            String realPath = Utils.getRealPathFromURI(getActivity(), selectedImageUri);
            Utils.l("images",data.getData().toString());
            Utils.l("images","path="+realPath);
            Uri imgUri = Uri.parse(realPath);
            Utils.saveScaledImage(getActivity(), imgUri, outputFileUri, 640, 640);
            performCrop(outputFileUri, locationImage);
        } else if (requestCode == CROP_PIC_REQUEST) {
            // The crop wrote to the output file (its result carries no Uri), so that file is uploaded.
            uploadToS3(outputFileUri, locationImage);
        }

    }

    /**
     * Starts the async upload under the given key; the result arrives at S3CallBack through
     * s3CallbackCB.
     */
    private void uploadToS3(Uri uri, String locationImage) {
        AmazonUtils.S3UploadLocationImage taskLoadImages = new AmazonUtils.S3UploadLocationImage(new s3CallbackCB(), locationImage,
                trip.optString("guid"));
        taskLoadImages.execute(uri);
    }

    /**
     * Asks for a 1:1 crop at 640 by 640 written back over picUri, so the CROP_PIC_REQUEST branch
     * uploads that same file.
     */
    private void performCrop(Uri picUri, String locationImage) {
        try {

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 640);
            cropIntent.putExtra("outputY", 640);
            cropIntent.putExtra("output", picUri);
            cropIntent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());

            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, CROP_PIC_REQUEST);
        } // devices without a crop action upload the image uncropped
        catch (ActivityNotFoundException anfe) {
            uploadToS3(picUri, locationImage);
        } catch (Exception ex) {
            // Any other failure to start the crop also falls back to uploading.
            uploadToS3(picUri, locationImage);
        }
    }

    /**
     * Forwards the upload result to the fragment's S3CallBack.
     */
    class s3CallbackCB implements AmazonUtils.AsyncS3TaskListener<Uri, AmazonUtils.S3TaskResult> {

        @Override
        public void onS3CallBack(AmazonUtils.S3TaskResult result) {
            S3CallBack(result);
        }
    }


    /**
     * Shows the error text, or on success evicts this image's URL from both image loader caches
     * and clears the thumbnail, so setTripDetailsView loads the new upload instead of a cached
     * copy.
     */
    private void S3CallBack(AmazonUtils.S3TaskResult result) {
        // The upload may finish after the fragment is detached.
        if (!isAdded() || getActivity() == null) return;

        if (result.getErrorMessage() != null) {
            Toast.makeText(getActivity(), result.getErrorMessage(),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "Image upload done",
                    Toast.LENGTH_SHORT).show();

            //clear image cache
            String url = Const.getStaticPrefix()
                    + "images/locations/" + trip.optString("guid")
                    + ".png";

            MemoryCacheUtils.removeFromCache(url, Global.imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(url, Global.imageLoader.getDiskCache());
            ((ImageView) view.findViewById(R.id.ivThumb)).setImageResource(0);
            Ui.setTripDetailsView(view, trip, getActivity());
        }

    }


    /**
     * Keeps technicians whose uid is not in addedTechs; for example, crew u1,u2 and list u1,u3
     * give u3. An entry without a uid is read as "-1" and is kept unless "-1" is on the crew.
     */
    private JSONArray filterTechnicians(JSONArray technicians) {

        JSONArray filteredTechnicians = new JSONArray();
        for (int i = 0; i < technicians.length(); i++) {
            final  JSONObject technician = technicians.optJSONObject(i);
            String uid = technician.optString("uid", "-1");

            if (!addedTechs.contains(uid))
                filteredTechnicians.put(technicians.optJSONObject(i));
        }
        return filteredTechnicians;
    }
}
