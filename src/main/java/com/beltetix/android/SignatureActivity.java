/*
 * Collects a customer signature for a trip and submits it. onCreate parses the "trip" intent
 * extra, creates a temp image file, asks for the signer's name and loads the trip's items into a
 * summary list. Sending stamps the name and current time onto the ink bitmap, writes it as a PNG
 * and uploads it to S3; onS3CallBack then calls the confirm endpoint and finishes. The fields
 * trip, tempFile and personName are shared across this chain, and sendFailed resets the loading
 * state when the upload or the confirmation fails.
 */
package com.beltetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.utils.AmazonUtils;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.Utils;
import com.simplify.ink.InkView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureActivity extends ToolbarActivity implements AmazonUtils.AsyncS3TaskListener<Uri, AmazonUtils.S3TaskResult> {


    /**
     * Parsed from the "trip" extra. Its "id" selects the items to load, "tripId" goes to the
     * confirm call and the file name, and "guid" also goes into the file name. It stays null if
     * the extra is missing or not valid JSON.
     */
    private JSONObject trip;

    /**
     * S3 key built in sendSignature from the trip's signatures suffix plus personName and ".png";
     * it is empty until the first send.
     */
    private String uploadPath = "";
    /**
     * Local PNG that is written before each upload and deleted after a successful one. It is null
     * when creating it threw, and sending then asks for write permission instead.
     */
    private File tempFile;
    /**
     * Eight localized labels in a fixed order, passed with each item to Const.getImgRes to pick
     * the row icon, so their order must not change.
     */
    private String[] opsChars;
    /**
     * Counts back presses so that leaving takes two presses.
     */
    private int backCount = 0;

    /**
     * Empty until the name dialog is confirmed. If the dialog is cancelled, an empty string is
     * drawn and the upload key ends in just ".png" after the suffix.
     */
    private String personName = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        setMenu(true);
        // The dialog is shown without blocking, so the rest of onCreate runs while it is open.
        getPersonName();
        opsChars = new String[8];
        opsChars[0] = getResources().getString(R.string.payables_parking);
        opsChars[1] = getResources().getString(R.string.payables_hotel);
        opsChars[2] = getResources().getString(R.string.payables_per_diem);
        opsChars[3] = getResources().getString(R.string.payables_parts);
        opsChars[4] = getResources().getString(R.string.payables_installation_materials);
        opsChars[5] = getResources().getString(R.string.payables_other);
        opsChars[6] = getResources().getString(R.string.payables_time);
        opsChars[7] = getResources().getString(R.string.distance_traveled);
        try{
            trip = new JSONObject(getIntent().getStringExtra("trip"));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        try {
            // Any exception here, including one from a null trip or missing storage access, leaves
            // tempFile null and requests permission.
            tempFile = Utils.getOutputMediaFile(Utils.MEDIA_TYPE_IMAGE, "signatures_" + trip.optString("tripId") + "_" + trip.optString("guid").toLowerCase(), this);
        }
        catch(Exception e){
            requireWritePermissions();
        }

        ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setColorSchemeResources(R.color.blue, R.color.red);

        ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh repeats the same items request.
                LoadData();
            }
        });
        findViewById(R.id.llExpenses).setPadding(0,0,0,0);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSignature();
            }
        });

        setTitle(getString(R.string.overview));

        // Both rows are hidden. handleResponse still fills the distance row's text.
        findViewById(R.id.llDriveTime).setVisibility(View.GONE);
        findViewById(R.id.llDistance).setVisibility(View.GONE);

        // Runs on every create, even when the file was created.
        requireWritePermissions();
        LoadData();
    }

    /**
     * Asks for the signer's name in a single-line dialog. OK stores the text in personName and
     * shows it in tvPersonName; Cancel only hides the keyboard and keeps the previous name. The
     * selection and keyboard are posted to the main looper so that they run after show() has
     * attached the input to the dialog.
     */
    private void getPersonName() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.signature_person_name);

        // Set up the input
        final EditText input = new EditText(builder.getContext());
        input.setGravity(Gravity.CENTER);
        input.setSingleLine();

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideKeyboard(input);
                personName = input.getText().toString();
                ((TextView)findViewById(R.id.tvPersonName)).setText(personName);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideKeyboard(input);
            }
        });


        builder.show();
        new Handler().post(new Runnable() {
            public void run() {
                input.setSelection(0, input.getText().length());
                Utils.showKeyboard(SignatureActivity.this, input);
            }
        });
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when no such resource id is found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.signature_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Clear wipes the ink only after a Yes in the confirmation dialog. Send takes the same
        // path as the send button.
        switch(item.getItemId()){
            case R.id.menuItemClear:
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);

                alert.setTitle(R.string.remove_signature);
                alert.setMessage(R.string.are_you_sure);
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((InkView)findViewById(R.id.inkSignature)).clear();
                    }
                }).setNegativeButton(R.string.no, null);
                alert.show();
                break;
            case R.id.menuItemSend:
                sendSignature();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){
        // Puts the toolbar background back to fully opaque (alpha 255) before the activity leaves
        // the foreground.
        mToolbar.getBackground().setAlpha(255);
        super.onPause();
    }

    /**
     * Turns the refresh spinner on; both the success and the error paths turn it off. The trip's
     * "id" is serialized into the URL and defaults to an empty string when absent.
     */
    private void LoadData(){
        ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setRefreshing(true);
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetRecurringTripItems", ApiUtils.serializeStringForParam(trip.optString("id", "")));
        Utils.l(url);

        JsonObjectRequest itemsRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }
        }, error -> {
            ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setRefreshing(false);
            Toast.makeText(this, R.string.error_loading_data, Toast.LENGTH_LONG).show();
        });

        // The request runs on the app-wide Volley queue, and its callbacks come back on the main
        // thread.
        Global.sInstance.addToRequestQueue(itemsRequest);
    }

    /**
     * Clears the list before refilling it, so repeated refreshes do not duplicate rows. Each item
     * is routed by its "itemtype": check-in and check-out fill fixed rows, distance fills its
     * hidden row, and time, expense and part items become list rows. Other types are ignored.
     */
    private void handleResponse(JSONObject response){
        findViewById(R.id.tvSignText).setVisibility(View.VISIBLE);
        ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setRefreshing(false);
        findViewById(R.id.tvNoData).setVisibility(View.GONE);
        ((ViewGroup)findViewById(R.id.llExpenses)).removeAllViews();
        JSONArray array = response.optJSONArray("result");

        // Parses server timestamps without a zone. A value ending in T14:05:00 is shown by the
        // "h:mm a" format as 2:05 PM.
        SimpleDateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        // One try wraps the whole loop, so an exception on any item stops processing of the items
        // after it, and the rows already added stay.
        try{
            for(int i = 0; i < array.length(); i++){
                JSONObject item = array.getJSONObject(i);
                switch(item.getInt("itemtype")){
                    case Const.TripItemType.CheckIn:
                        Date checkIn = requestFormat.parse(item.getString("value"));
                        ((TextView)((LinearLayout)findViewById(R.id.llCheckInItem)).getChildAt(1)).setText(Utils.formatDateTime(checkIn, "h:mm a"));
                        break;
                    case Const.TripItemType.CheckOut:
                        Date checkOut = requestFormat.parse(item.getString("value"));
                        ((TextView)((LinearLayout)findViewById(R.id.llCheckOutItem)).getChildAt(1)).setText(Utils.formatDateTime(checkOut, "h:mm a"));
                        break;
                    case Const.TripItemType.Distance:
                        ((TextView)((LinearLayout)findViewById(R.id.llDistance)).getChildAt(1)).setText(String.format("%s mi",item.getString("value")));
                        break;
                    case Const.TripItemType.Time:
                    case Const.TripItemType.Expense:
                    case Const.TripItemType.Part:
                        addExpenseItem(item);
                        break;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inflates a trip_item row against the list for its layout parameters without attaching it,
     * then adds it at the end. It throws JSONException before adding when "tiid" is missing, and
     * handleResponse's catch ends the loop.
     */
    private void addExpenseItem(final JSONObject item) throws JSONException {
        View v = getLayoutInflater().inflate(R.layout.trip_item, ((ViewGroup) findViewById(R.id.llExpenses)), false);

        ((TextView)v.findViewById(R.id.tvName)).setText(item.optString("name"));

        // With a description, a part shows it under the name. Other types replace the name with it
        // and hide both the value and the description.
        if(item.optString("description", "").length() > 0){
            if(item.optInt("itemtype", 0) == Const.TripItemType.Part){
                ((TextView)v.findViewById(R.id.tvDescription)).setText(item.optString("description"));
            }
            else {
                v.findViewById(R.id.tvValue).setVisibility(View.GONE);
                v.findViewById(R.id.tvDescription).setVisibility(View.GONE);
                ((TextView)v.findViewById(R.id.tvName)).setText(item.optString("description"));
            }

        }
        else
            v.findViewById(R.id.tvDescription).setVisibility(View.GONE);
        // Expense items never show a value, whatever their description.
        if(item.optInt("itemtype", 0) == Const.TripItemType.Expense)
            v.findViewById(R.id.tvValue).setVisibility(View.GONE);

        ((ImageView)v.findViewById(R.id.ivIcon)).setImageResource(Const.getImgRes(item, opsChars));
        ((TextView)v.findViewById(R.id.tvValue)).setText(Utils.getItemValue(item, getResources()));

        // The row is tagged with the item's integer "tiid".
        v.setTag(item.getInt("tiid"));

        ((LinearLayout)findViewById(R.id.llExpenses)).addView(v);
    }


    @Override
    public void onBackPressed(){
        // The first press only shows a toast and leaves backCount at 1. The 300 ms reset is
        // scheduled only on the exiting press, so after one press the next press exits however
        // much later it comes.
        if(++backCount >= 2){
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backCount = 0;
                }
            }, 300);
            super.onBackPressed();
        }
        else{
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the temp file exists, this draws the name top-left and the time bottom-left on a copy
     * of the ink bitmap, saves it to tempFile as a PNG and starts the upload. The result arrives
     * in onS3CallBack. The loading overlay stays up until that chain finishes or fails.
     */
    private void sendSignature(){
        ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setRefreshing(true);
        InkView ink = ((InkView)findViewById(R.id.inkSignature));
        if(tempFile == null) {
            Toast.makeText(this, R.string.read_write_permission_request, Toast.LENGTH_SHORT).show();
            ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setRefreshing(false);
            requireWritePermissions();
        }
        else {

            Date d = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("MM/dd/yyyy hh:mm a");
            findViewById(R.id.llLoading).setVisibility(View.VISIBLE);
            Bitmap bmp = drawTextToBitmap(this, ink.getBitmap(), personName);

            Bitmap b = Utils.drawTextToBitmapBottomLeft(this, bmp, simpleDateFormat.format(d));

            Utils.saveBitmapToPNG(tempFile.getPath(), b);
            uploadPath = AmazonUtils.getSignaturesSufix(trip) + personName +".png";
            uploadToS3(Uri.fromFile(tempFile), uploadPath);
        }
    }

    /**
     * Returns a mutable copy of bm with mText drawn in grey (120,120,120) at 18 dp. The baseline
     * sits 10 dp from the left and 30 dp from the top. At density 2.0 that is a 36 px size at
     * x=20, y=60. The copy keeps bm's config, or ARGB_8888 if it has none. Any exception is
     * swallowed, and whichever bitmap was current, the original or the copy, is returned as it is.
     */
    public Bitmap drawTextToBitmap(Context mContext, Bitmap bm, String mText) {

        Bitmap bitmap = bm;
        try {
            float scale = mContext.getResources().getDisplayMetrics().density;

            android.graphics.Bitmap.Config bitmapConfig =
                    bitmap.getConfig();
            // set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            bitmap = bitmap.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(bitmap);
            // new antialised Paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // text color - #787878
            paint.setColor(Color.rgb(120, 120, 120));
            // text size in pixels
            paint.setTextSize((int) (18 * scale));

            // draw text near the top left corner
            canvas.drawText(mText, 10*scale, 30*scale, paint);
        } catch (Exception e) {}
        return bitmap;
    }

    private void uploadToS3(Uri imgUri, String path){
        // This activity is the listener, so the upload's result is delivered to onS3CallBack.
        new AmazonUtils.S3UploadFile(SignatureActivity.this, path).execute(imgUri);
    }

    /**
     * A non-null error message ends the send through sendFailed. Otherwise the temp file is
     * removed and the confirm endpoint is called with "tripId", which defaults to "0". The
     * "Signature collected" toast appears before that call returns.
     */
    @Override
    public void onS3CallBack(AmazonUtils.S3TaskResult result) {
        if(result.getErrorMessage() != null) {
            sendFailed(result.getErrorMessage());
        }
        else {
            if(tempFile.exists())
                tempFile.delete();

            String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.ConfirmSignatureAndMakeInvoice", ApiUtils.serializeStringForParam(trip.optString("tripId", "0")));
            Utils.l(url);
            Toast.makeText(SignatureActivity.this, "Signature collected", Toast.LENGTH_SHORT).show();
            JsonObjectRequest confirmRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The server reports failure in the body: any "error" key counts as a failure
                    // and its "message" is shown.
                    if (response.has("error")) {
                        sendFailed(response.optString("message"));
                        return;
                    }
                    // Returns result code 500 to the caller before closing the screen.
                    setResult(500);
                    SignatureActivity.this.finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sendFailed(error.getMessage());
                }
            });

            Global.sInstance.addToRequestQueue(confirmRequest);
        }
    }

    /** A failed upload or confirmation: the message is shown and the screen is free for another send. */
    private void sendFailed(String message) {
        Toast.makeText(SignatureActivity.this, message, Toast.LENGTH_LONG).show();
        findViewById(R.id.llLoading).setVisibility(View.GONE);
        ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setRefreshing(false);
    }

}
