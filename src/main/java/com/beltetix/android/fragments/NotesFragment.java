/*
 * Shows a trip's notes as a chat-style list fetched from the API, and lets the user attach photos
 * from the camera or gallery into a grid where long presses mark images for removal. LoadData
 * starts the request, and onCallBack turns the response into list rows; it runs on resume, on
 * swipe-to-refresh and after a successful upload. When a photo source is chosen, a GUID (and for
 * the camera, a target URI) is prepared. That state is only moved into the parallel attachment
 * lists when onActivityResult reports success. Both the lists and the pending camera state go
 * through onSaveInstanceState and restoreSavedState, so a result can land after the fragment is
 * recreated.
 */
package com.beltetix.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltetix.android.ImagePreviewActivity;
import com.beltetix.android.R;
import com.beltetix.android.adapters.ChatMessagesAdapter;
import com.beltetix.android.adapters.GridViewFileAdapter;
import com.beltetix.android.utils.AmazonUtils;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesFragment extends Fragment implements
        AsyncTaskListener<Boolean, JSONObject>, AmazonUtils.AsyncS3TaskListener<Uri, AmazonUtils.S3TaskResult>
{
    /**
     * Grid positions marked by long press, kept sorted ascending after every toggle; each position
     * appears at most once because it is only added when absent.
     */
    private final Vector<Integer> lstPositionOfImgsToRemove = new Vector<>();
    private JSONObject trip;
    private View view;
    private Uri outputFileUri = null;
    private JSONArray notes = null;
    /**
     * Parallel to lstAttachedImages: onActivityResult appends to both together, so index i in each
     * refers to the same attachment.
     */
    private Vector<String> lstOutputFileGuids = new Vector<>();
    private Vector<Uri> lstAttachedImages = new Vector<>();
    private ListView lvNotes;
    private GridView gvAttachedImages;
    private String objType = "";
    /**
     * Generated when a photo source is picked in the dialog; copied into lstOutputFileGuids only
     * if the matching activity result is RESULT_OK.
     */
    private String tempOutputFileGuid = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            Bundle arguments = getArguments();
            // The trip argument is parsed before inflation, so if it is missing or not valid JSON
            // the catch below only logs it and view is still null when returned.
            trip = new JSONObject(arguments.getString("trip"));

            view = inflater.inflate(R.layout.fragment_trip_notes, container, false);
            gvAttachedImages = view.findViewById(R.id.gvAttachedImages);
            gvAttachedImages.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // The preview receives the whole attachment list plus the tapped index so it
                    // can open at that image; optString yields an empty string for a missing title
                    // or address.
                    Intent i = new Intent(getActivity().getApplicationContext(), ImagePreviewActivity.class);
                    i.putExtra("title", trip.optString("title") + " - " + trip.optString("address"));
                    i.putExtra("extra_imgs_uri", lstAttachedImages);
                    i.putExtra("extra_start_position", position);
                    startActivity(i);
                }
            });
            gvAttachedImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    if (!lstPositionOfImgsToRemove.contains(position))
                    {
                        // First long press on a position selects it, shows the delete action and
                        // highlights the cell.
                        lstPositionOfImgsToRemove.add(position);
                        ShowHideDeleteAction(true);
                        view.setBackgroundColor(getResources().getColor(R.color.blue));
                    } else
                    {
                        // removeElement boxes the int and removes by value, not by index; for
                        // example, with selections [2, 5], a long press on 5 leaves [2].
                        lstPositionOfImgsToRemove.removeElement(position);
                        // The delete action is hidden only once the last selection is cleared.
                        if (lstPositionOfImgsToRemove.size() == 0)
                            ShowHideDeleteAction(false);
                        view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    Collections.sort(lstPositionOfImgsToRemove);
                    // Returning true consumes the long press so the click listener does not also
                    // open the preview.
                    return true;
                }
            });

            lvNotes = view.findViewById(R.id.lvNotes);
            ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setColorSchemeResources(R.color.blue, R.color.red);
            ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh))
                    .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
                    {
                        @Override
                        public void onRefresh()
                        {
                            LoadData();
                        }
                    });

            // Runs after the grid is looked up, because restoring attachments sets the grid's
            // adapter.
            restoreSavedState(savedInstanceState);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Notes reload on every resume, including returning from the camera, gallery or preview.
        LoadData();
    }

    public void openCameraIntent(String objType)
    {
        this.objType = objType;
        openCameraIntent();
    }

    private void openCameraIntent()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.attach_file);
        builder.setItems(new CharSequence[]{
                        getString(R.string.camera),
                        getString(R.string.choose_image)},
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Indexes follow the order of the items array above: 0 is camera, 1 is
                        // gallery.
                        if (which == 0) // camera
                        {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // A new GUID per capture is passed to Utils.getOutputMediaFileUri to
                            // build the target file URI; both are kept for onActivityResult.
                            tempOutputFileGuid = UUID.randomUUID().toString();
                            outputFileUri = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_IMAGE, tempOutputFileGuid, getActivity());
                            File newFile = new File(outputFileUri.getPath());
                            // fix StrictMode$VmPolicy$Builder android.os.FileUriExposedException for api>=24
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                // On API 24 and later the camera gets a content URI from the
                                // FileProvider authority, while outputFileUri itself stays the
                                // file URI that later goes into the attachment list.
                                Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.beltetix.android.provider", newFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            } else
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(intent, Const.RESULT_TAKE_PHOTO);
                        } else if (which == 1) // gallery
                        {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // A GUID is generated here as well, even though the gallery returns an
                            // existing image, so every attachment has a GUID paired with it.
                            tempOutputFileGuid = UUID.randomUUID().toString();
                            startActivityForResult(Intent.createChooser(intent, "Select photo"), Const.RESULT_SELECT_PHOTO_FORM_GALLERY);
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    @SuppressWarnings("UnusedAssignment")
    private void restoreSavedState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Each key may be absent because onSaveInstanceState writes the lists only when
            // non-empty; a missing array leaves the field's initial empty Vector.
            String[] arr = savedInstanceState.getStringArray("stringListOutputFileGuids");
            if (arr != null)
                lstOutputFileGuids = new Vector<>(Arrays.asList(arr));

            arr = savedInstanceState.getStringArray("stringLstAttachedImages");
            if (arr != null)
            {
                lstAttachedImages = new Vector<>();
                for (int i = 0; i < arr.length; i++)
                    lstAttachedImages.add(Uri.parse(arr[i]));
                // Rebuilds the grid from the restored URIs.
                LoadAttachedImages();
            }

            // The camera result can arrive after the fragment has been recreated, and the camera
            // branch reads outputFileUri and tempOutputFileGuid.
            String strUri = savedInstanceState.getString("stringOutputFileUri");
            if (strUri != null)
                outputFileUri = Uri.parse(strUri);
            // The default of an empty string matches the field's initial value when nothing was
            // saved.
            tempOutputFileGuid = savedInstanceState.getString("tempOutputFileGuid", "");
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Empty lists are not written; restoreSavedState treats the missing key as empty.
        if (lstOutputFileGuids.size() > 0)
        {
            String[] arr = new String[lstOutputFileGuids.size()];
            for (int i = 0; i < lstOutputFileGuids.size(); i++)
                arr[i] = lstOutputFileGuids.get(i);
            savedInstanceState.putStringArray("stringListOutputFileGuids", arr);
        }

        if (lstAttachedImages.size() > 0)
        {
            String[] arr = new String[lstAttachedImages.size()];
            for (int i = 0; i < lstAttachedImages.size(); i++)
                arr[i] = lstAttachedImages.get(i).toString();
            savedInstanceState.putStringArray("stringLstAttachedImages", arr);
        }

        if (outputFileUri != null)
            savedInstanceState.putString("stringOutputFileUri", outputFileUri.toString());
        // Written unconditionally, even when empty, so a restored fragment always has a non-null
        // GUID.
        savedInstanceState.putString("tempOutputFileGuid", tempOutputFileGuid);
    }

    private void LoadData()
    {
        try
        {
            SwipeRefreshLayout srl = view.findViewById(R.id.swipeRefresh);
            // The spinner is turned off in onCallBack on both the error path and the GetNotes
            // success path.
            srl.setRefreshing(true);
            // The trip id is serialized as the request parameter, and the response arrives
            // asynchronously in onCallBack with this fragment as listener.
            new CallApi(this, "TechnicianAPIver2.GetNotes", getContext()).execute(ApiUtils.serializeStringForParam(trip.getString("id")));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void LoadAttachedImages()
    {
        // With no attachments the grid is removed from layout rather than showing an empty
        // adapter.
        if (lstAttachedImages.size() > 0)
        {
            GridViewFileAdapter gridViewFileAdapter = new GridViewFileAdapter(getContext(), lstAttachedImages, gvAttachedImages);
            gvAttachedImages.setAdapter(gridViewFileAdapter);
            gvAttachedImages.setVisibility(View.VISIBLE);
        } else
            gvAttachedImages.setVisibility(View.GONE);
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jResponse)
    {
        // The request can finish after the fragment is detached; without this check getActivity()
        // and the views could be unusable.
        if (!this.isAdded())
            return;

        if (isError)
        {
            // The server's message is preferred; otherwise a generic loading error is shown.
            if (jResponse != null && jResponse.has("message"))
                Toast.makeText(getActivity(), jResponse.optString("message"), Toast.LENGTH_LONG).show();
            else //noinspection ConstantConditions
                Toast.makeText(getActivity(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
            ((SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh)).setRefreshing(false);
        } else
        {
            try
            {
                // Tests whether the full method name ends with the returned name, so a response
                // method of "GetNotes" or "TechnicianAPIver2.GetNotes" both match.
                if ("TechnicianAPIver2.GetNotes".endsWith(jResponse.getString("method")))
                {
                    // PrepareForAdapter stores the array in notes and rewrites its rows in place
                    // before the adapter reads them.
                    PrepareForAdapter(jResponse.getJSONArray("result"));
                    ChatMessagesAdapter customAdapter = new ChatMessagesAdapter(getActivity(), notes);
                    lvNotes.setAdapter(customAdapter);
                    // Scrolls to the newest note at the end; for an empty array this passes -1.
                    lvNotes.setSelection(notes.length() - 1);
                    SwipeRefreshLayout srl = view.findViewById(R.id.swipeRefresh);
                    srl.setRefreshing(false);
                    toggleNoDataView(lvNotes.getAdapter(), view);
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void toggleNoDataView(ListAdapter adapter, View view)
    {
        View tvNoData = view.findViewById(R.id.tvNoData);
        // The no-data view shows when there is no adapter or it has zero rows.
        tvNoData.setVisibility(adapter != null && adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
    }

    private void PrepareForAdapter(JSONArray response)
    {
        notes = response;
        // The date pattern has no zone, so sdf parses in the device zone; the offset added below
        // shifts that back. For example, in UTC+2, "10:00" parses as 08:00 UTC and plus two hours
        // gives 10:00 UTC, shown locally as 12:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("EEE MMM dd, HH:mm", Locale.getDefault());
        for (int i = 0; i < response.length(); i++)
        {
            try
            {
                JSONObject row = response.getJSONObject(i);
                Date dt = sdf.parse(row.getString("dateUtc"));
                TimeZone tz = Calendar.getInstance().getTimeZone();
                sdf2.setTimeZone(tz);
                int timeZoneOffset = tz.getOffset(dt.getTime());
                // Each row gets an id equal to its mid value.
                row.put("id", row.getString("mid"));
                // Within two weeks, the time is shown relative at minute resolution ("5 minutes
                // ago"); older notes get an absolute date including the year.
                row.put("date", DateUtils.getRelativeDateTimeString(getActivity(), (new Date(dt.getTime() + timeZoneOffset)).getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS * 2, DateUtils.FORMAT_SHOW_YEAR));
                // The integer flag is replaced by a boolean, true only when it is exactly 1
                // (optInt gives 0 when missing).
                boolean isReceived = row.optInt("isReceived") == 1;
                row.put("isReceived", isReceived);
            } catch (Exception ex)
            {
                // A bad row is logged and left partly converted, and the loop continues with the
                // next one.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored; the prepared GUID is overwritten at the next
        // dialog choice.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == Const.RESULT_TAKE_PHOTO) // camera
            {
                // outputFileUri was set when the camera was chosen, or restored if the fragment
                // was recreated meanwhile.
                Utils.l("images", outputFileUri.toString());
                lstAttachedImages.add(outputFileUri);
                lstOutputFileGuids.add(tempOutputFileGuid);
                LoadAttachedImages();
            } else if (requestCode == Const.RESULT_SELECT_PHOTO_FORM_GALLERY) // gallery
            {
                if (data != null && data.getData() != null)
                {
                    // The picked content URI is resolved to a file path, and that path is parsed
                    // back into a Uri for the list.
                    String realPath = Utils.getRealPathFromURI(getActivity(), data.getData());
                    Utils.l("images", data.getData().toString());
                    Utils.l("images", "path=" + realPath);

                    Uri uri = Uri.parse(realPath);
                    lstAttachedImages.add(uri); // uri of image
                    // This is the GUID generated when the gallery option was chosen.
                    lstOutputFileGuids.add(tempOutputFileGuid);
                    LoadAttachedImages();
                }
            }
        }
    }

    @Override
    public void onS3CallBack(AmazonUtils.S3TaskResult result)
    {
        // An upload can finish after the fragment is detached, when getActivity() would be null.
        if (!this.isAdded())
            return;

        // A non-null error message means the upload failed; on success the notes reload.
        if (result.getErrorMessage() != null)
        {
            Toast.makeText(getActivity(), result.getErrorMessage(), Toast.LENGTH_LONG).show();
        } else
        {
            Toast.makeText(getActivity(), R.string.upload_done, Toast.LENGTH_SHORT).show();
            LoadData();
        }
    }

    private void ShowHideDeleteAction(Boolean show)
    {
        // Asks the host activity to recreate its options menu.
        getActivity().invalidateOptionsMenu();
    }
}
