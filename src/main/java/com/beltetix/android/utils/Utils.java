/*
 * Static helpers used across the app: debug logging, number, date and duration formatting,
 * geocoding and great-circle distance, TLS setup, media file paths, bitmap scaling, rotation,
 * stamping and saving, view and keyboard helpers, device info, and small JSON array edits. The
 * class holds no instance state; the shared state is in LUser, where ReadLastLocation fills
 * lastLat and lastLong for isLocationUpdated, and units picks miles or kilometres in
 * CalculateDistance and getItemValue. Image work runs from saveScaledImage or addTypeAndTimeStamp
 * through lessResolution, which decodes in two passes via decodeFile, then fixOrientation where
 * used, then saveBitmapToFile. Google-provider content URIs are kept as URI strings so decodeFile
 * reads them through the content resolver instead of as file paths.
 */
package com.beltetix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.beltetix.android.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {


    /**
     * Type codes for the getOutputMediaFile overloads: IMAGE gives a .jpg name, VIDEO an .mp4
     * name, and any other value makes them return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * With this false, both l overloads log nothing, so their calls cost only the argument
     * evaluation.
     */
    private static final boolean debug = false;   // SET true FOR debug lines to show in log
    public final static String TAG = "bdp";

    /**
     * Logs at error level under the shared TAG when debug is on.
     */
    public static void l(String msg)
    {
    	  if (debug) Log.e(TAG, msg);
    }

    public static void l(String tag, String msg)
    {
    	if (debug) Log.e(tag, msg);
    }

    /**
     * The pattern caps the output at two decimals, and the two setters drop the forced trailing
     * zeros while keeping a leading zero, so 0.5 gives "0.5", 3.0 gives "3" and 2.456 gives
     * "2.46", using the default locale's separators.
     */
    public static String formatDecimal(Double nmbr)
    {
        DecimalFormat df = new DecimalFormat("#.00");
        //Show up to 2 decimals
        df.setMinimumFractionDigits(0);

        //Show at least 1 digit even if 0
        df.setMinimumIntegerDigits(1);

        return df.format(nmbr);
    }

    public static String formatDecimal(Double nmbr, String strFormat)
    {
        // The caller's pattern is used as is, so any pattern syntax error surfaces as
        // DecimalFormat's exception.
        DecimalFormat df = new DecimalFormat(strFormat);
        return df.format(nmbr);
    }

    // returns a date in the database format.
    //   eg "2014-03-27T14:29:15Z"

    public static String localDate(Date date){
        // The 'T' and 'Z' are quoted literals, and formatDateTime formats in the default time
        // zone.
        String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        return formatDateTime(date, DATEFORMAT);
    }


    public static String localToUtc(Date date) {

        String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

        SimpleDateFormat formatter = new SimpleDateFormat(DATEFORMAT, Locale.US);
        // Unlike localDate, the same pattern is formatted in GMT here, so the literal Z suffix
        // agrees with the clock time.
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));  // Greenwich mean time
        return  formatter.format(date);



    }


    public static String formatDate(Date date){
        String dateFormat = "MM/dd/yyyy";
        return  formatDateTime(date, dateFormat);
    }


    /**
     * DateUtils follows the device locale and settings, unlike the fixed Locale.US patterns used
     * by formatDateTime.
     */
    public static String formatDateShort(Date date, Context ctx) {
        return DateUtils.formatDateTime(ctx, date.getTime() ,DateUtils.FORMAT_NUMERIC_DATE |
                                                             DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatDateLong(Date date, Context ctx) {
        return DateUtils.formatDateTime(ctx, date.getTime() , DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_MONTH |
                                                            DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatDateTime(long millis){
        return formatDateTime(new Date(millis));
    }

    public static String formatDateTime(Date date){
        // Full month name, unpadded day, then 12-hour time with an AM/PM marker.
        String dateFormat = "MMMM d @ h:mm a";
        return  formatDateTime(date, dateFormat);
    }

    public static String formatDateTime(Date date, String dateFormat){
        // Locale.US keeps month names and AM/PM in English whatever the device locale; the default
        // time zone still applies.
        SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US);
        String dateString = df.format(date);
        return dateString;
    }

    public static String formatIntoHHMM(long secsIn) {

        // Whole hours, then the minutes left over; leftover seconds are dropped, so 3725 seconds
        // gives 1 hour and 2 minutes.
        long hours = secsIn / 3600,
                minutes = (secsIn % 3600) / 60;

        // A zero part is left out and units are not pluralised, so 3725 gives "1 hour 2 min " with
        // a trailing space, 7200 gives "2 hour " and anything under 60 gives "".
        String H = hours == 0 ? "" : hours + " hour ",
                M = minutes == 0 ? "" : minutes + " min ";

        return H + M;

    }


    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {

        // The unchecked cast requires the spinner's adapter to be an ArrayAdapter; items are
        // compared by their toString text.
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {

        // Selects the first exact match and stops; with no match the current selection is left
        // unchanged.
        if (adapter.getItem(position).toString().equals(value))
        {
            spnr.setSelection(position);
            return;
        }
            }
    }


    /**
     * Note the argument order: longitude before latitude for each point.
     */
    public static double CalculateDistance(double nLong1, double nLat1, double nLong2, double nLat2){

        double nDist = 0.0f;
        double srcLong, srcLat, dstLong, dstLat;

        // Identical points return zero at once, before any trigonometry.
        if(nLong1 == nLong2 && nLat1 == nLat2){
            return  0.0f;
        }
        else{
            // Degrees are converted to radians before the spherical law of cosines.
            srcLat = (nLat1 * Math.PI)/180.0f;
            srcLong = (nLong1 * Math.PI)/180.0f;
            dstLat =   (nLat2 * Math.PI)/180.0f;
            dstLong =  (nLong2 * Math.PI)/180.0f;

            // This is the cosine of the central angle between the two points, from 1 for the same
            // point down to -1 for opposite points.
            double distance =       (Math.sin(srcLat) * Math.sin(dstLat)) +
                    (Math.cos(srcLat) * Math.cos(dstLat) * Math.cos(dstLong-srcLong));
            // At exactly 1 the term 1-distance² below is zero, so this case returns zero directly.
            if(distance == 1.0f){
                return 0.0f;

            }
            else {
                // pi/2 minus atan(x/sqrt(1-x²)) equals the arc cosine of x, giving the central
                // angle in radians, which 3963.1676 then scales.
                nDist =     (Math.atan(distance/(Math.sqrt(1-distance*distance))) * -1.0f) + (Math.PI/2);
                nDist = nDist * 3963.1676;
            }

            // apply the units selected
            if(!LUser.units.equals("us")){
                // Any units value other than "us" multiplies the result by 1.60934.
                nDist = nDist * 1.60934;
            }
            return nDist;

        }
    }

    public static void ReadLastLocation(Activity act){

        // Missing keys read as -1, so a device with no saved location gives lastLat and lastLong
        // of -1 for isLocationUpdated to compare against.
        SharedPreferences pref = act.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE);

        LUser.lastLat = pref.getFloat("lat", -1);
        LUser.lastLong = pref.getFloat("long", -1);

        }



    public static Address getAddressFromString(Activity act, String adr){

        Geocoder coder = new Geocoder(act);
        Address location;

        try{
            // Up to five matches are requested, but only the first is returned.
            List<Address> address = coder.getFromLocationName(adr, 5);
            if(address == null){
                return  null;
            }
            // An empty result list throws here and the catch turns it into null, as does any
            // geocoder failure.
            location = address.get(0);
            location.getLatitude();
            location.getLongitude();
        }
        catch(Exception e){
            return  null;
        }
        return  location;
    }



    public static String getAddressFromLatLng(Activity act, double lat, double lng) {

        Geocoder geocoder = new Geocoder(act, Locale.getDefault());

        String address = "";

        try {
            // Asks for a single match; the result stays "" when there is none or the lookup throws
            // IOException.
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

            if (addresses.size() > 0) {
                address = formatAddress(addresses.get(0));

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }


    public static String formatAddress(Address addr) {


        String address1 = null;
        // getMaxAddressLineIndex is -1 when the address has no lines, so the first part becomes
        // "".
        if (addr.getMaxAddressLineIndex() >= 0) {
            address1 = addr.getAddressLine(0);
        }
        else{
            address1 = "";
        }

        String city = addr.getLocality();
        String country_state = addr.getCountryName();
        // Gives "street, locality, country"; a missing locality or country is printed by
        // String.format as the text "null".
        return String.format("%s, %s, %s", address1, city, country_state);

    }

public static void initializeSSLContext(Context mContext){
    try {
        SSLContext.getInstance("TLSv1.2");
    } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
    }catch (Exception e) {
        e.printStackTrace();
    }
    try {
        // Asks Google Play services to update the platform's security provider; every failure is
        // printed and swallowed, so the app carries on with the existing provider.
        ProviderInstaller.installIfNeeded(mContext.getApplicationContext());
    } catch (GooglePlayServicesRepairableException e) {
        e.printStackTrace();
        // GooglePlayServices failure
    } catch (GooglePlayServicesNotAvailableException e) {
        e.printStackTrace();
        // GooglePlayServices failure
    }
    catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Returns a TLS context built with default key managers and a fresh SecureRandom.
 */
public static SSLContext getSslContext(){
    SSLContext sC = null;
    try {
        sC = SSLContext.getInstance("TLS");
    } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
    }
    try {
        // null trust managers: use the platform's default certificate validation
        sC.init(null, null, new SecureRandom());
    } catch (KeyManagementException e) {
        e.printStackTrace();
    }

    return sC;
}



    public static Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    private static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BDPChem");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("BDPChem", "failed to create mediaStorage directory");
                return null;
            }
        }
        // A random UUID name makes each call produce a new file name in the shared BDPChem
        // pictures folder.
        UUID uuid = UUID.randomUUID();
        String uuidString = uuid.toString();

        // Create a media file name
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    uuidString + ".jpg");

        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    uuidString + ".mp4");
        } else {
            return null;
        }


        return mediaFile;
    }

    public static Uri getOutputMediaFileUri(int type, String imageName, Context ctx) {
        return Uri.fromFile(getOutputMediaFile(type, imageName, ctx));
    }

    /**
     * Builds a file path without creating the file; the caller's imageName is used as given, so
     * the same name maps to the same file.
     */
    public static File getOutputMediaFile(int type, String imageName, Context ctx){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "com.beltetix.android");

        // Short-circuit order means failure is reported only when the folder is missing and both
        // mkdirs and mkdir fail.
        boolean fileFailure = !mediaStorageDir.exists() && !mediaStorageDir.mkdirs() && !mediaStorageDir.mkdir();
        if (fileFailure){
            // fall back to the app's private directory
            mediaStorageDir = ctx.getDir("custom", Context.MODE_PRIVATE);
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs() && !mediaStorageDir.mkdir()){
                // Failure is shown to the user as a toast and the caller gets null.
                Toast.makeText(ctx, "Failed to create mediaStorage directory", Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        // Create a media file name
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    imageName + ".jpg");

        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    imageName + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }



    public static String getRealPathFromURI(Context ctx,
                                            Uri contentUri) {
        Cursor cursor = null;
        try {
            // Google-provider URIs are returned as their URI string; decodeFile later opens such
            // strings through the content resolver.
            if (contentUri.toString().contains("content://com.google.android")) {

                return  contentUri.toString();
            }
            String[] proj = { MediaStore.Images.Media.DATA };
            // Queries the single DATA column and returns it from the first row; the finally block
            // closes the cursor even when returning early.
            cursor = ctx.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getFilenameFromPath(Context ctx,
                                            Uri contentUri) {
        Cursor cursor = null;
        try {
            // Reads the provider's display name from the first row and replaces commas with
            // spaces, so "a,b.jpg" becomes "a b.jpg".
            cursor = ctx.getContentResolver().query(contentUri, null, null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            return  cursor.getString(nameIndex).replace(',', ' ');
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



    /**
     * Decodes a reduced copy of the image sized for width by height; the order of the two passes
     * matters.
     */
    private static Bitmap lessResolution (Context ctx, String filePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills only outWidth and outHeight, allocating no pixels, so
        // calculateInSampleSize can read the source size.
        options.inJustDecodeBounds = true;
        decodeFile(ctx, filePath, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // The flag must be cleared before the second pass, or it would again return no bitmap.
        options.inJustDecodeBounds = false;
        Bitmap bm = decodeFile(ctx, filePath, options);

        return bm;
    }

    /** A content URI's string is read through the content resolver, anything else as a file path. */
    private static Bitmap decodeFile(Context ctx, String filePath, BitmapFactory.Options options) {
        // Plain paths go straight to BitmapFactory; content strings are opened with
        // try-with-resources so the stream closes after decoding.
        if (!filePath.startsWith("content://")) {
            return BitmapFactory.decodeFile(filePath, options);
        }
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(filePath))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed open yields null, which lessResolution passes on to its caller.
            return null;
        }
    }


    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within both limits keep a sample size of 1, that is full resolution.
        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // The larger rounded ratio wins: 4000x3000 to 800x600 gives round(5.0) and round(5.0),
            // so 5; 1000x500 to 800x600 gives widthRatio round(1.25)=1, so 1.
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;

        }

        return inSampleSize;
    }

    public static Boolean saveBitmapToFile(String destDir, Bitmap bmp){
        try {
            FileOutputStream out = new FileOutputStream(destDir);
            // Writes JPEG at quality 75 to the given path; any exception, including a bad path,
            // returns false.
            bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static Boolean saveBitmapToPNG(String destDir, Bitmap bmp){
        try {
            FileOutputStream out = new FileOutputStream(destDir);
            // PNG is lossless, so the quality value 75 is ignored by compress.
            bmp.compress(Bitmap.CompressFormat.PNG, 75, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static Bitmap fixOrientation(Bitmap bitmap, String path) {

        int rotate = 0;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            // A missing orientation tag reads as NORMAL and leaves rotate at 0.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);


            // Only the three pure rotations are handled; flipped or transposed orientations also
            // leave rotate at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            // When the path cannot be read for EXIF data, the error is logged and the image is
            // returned unrotated.
            e.printStackTrace();
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        // Always returns a new bitmap; with rotate 0 it is an unrotated copy.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }




    /**
     * Scales the source into maxWidth by maxHeight, corrects EXIF rotation, and writes the JPEG to
     * dest, leaving the source untouched.
     */
    public static Boolean saveScaledImage(Context ctx, Uri uri,Uri dest,  int maxWidth, int maxHeight) {
        String srcPath = uri.getPath();
        if (uri.toString().contains("content://com.google.android")) {
            srcPath =  uri.toString();
        }
        Bitmap bmp = lessResolution(ctx, srcPath, maxWidth, maxHeight);

        bmp = fixOrientation(bmp, srcPath);

        return saveBitmapToFile(dest.getPath(), bmp);


    }

    /**
     * Same steps as the overload above, but the result is written back over the source path.
     */
    public static Boolean saveScaledImage(Context ctx, Uri uri, int maxWidth, int maxHeight) {
        String srcPath = uri.getPath();
        if (uri.toString().contains("content://com.google.android")) {
            srcPath =  uri.toString();
        }
        Bitmap bmp = lessResolution(ctx, srcPath, maxWidth, maxHeight);

        bmp = fixOrientation(bmp, srcPath);

        return saveBitmapToFile(srcPath,bmp);


    }

    /**
     * Scales the image and stamps a label at bottom left, then writes it back over the source
     * path; unlike saveScaledImage it does not apply EXIF rotation.
     */
    public static void addTypeAndTimeStamp(Activity act, Uri uri, int maxWidth, int maxHeight) {


        String srcPath = uri.getPath();

        if (uri.toString().contains("content://com.google.android")) {
            srcPath =  uri.toString();
        }

        Bitmap bmp = lessResolution(act, srcPath, maxWidth, maxHeight);

        Date date = Calendar.getInstance().getTime();
        // This formatter uses the default locale, unlike formatDateTime, so AM/PM follows the
        // device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");

        String prefix = "";
        // "live" is tested first, so a URI containing both words gets "Live - "; a URI with
        // neither gets the timestamp alone.
        if (uri.toString().toLowerCase().contains("live")) {
            prefix = "Live - ";
        } else if (uri.toString().toLowerCase().contains("gallery")) {
            prefix = "Gallery - ";
        }

        bmp = Utils.drawTextToBitmapBottomLeft(act, bmp, prefix + dateFormat.format(date));


        saveBitmapToFile( srcPath ,bmp);



    }


    public static int dpToPixel(final float dp, final Context context)
    {
        // 160 dpi is the baseline density; 10 dp at 480 dpi gives 10*3=30 px, and the cast
        // truncates, so 1.5 dp at 240 dpi gives 2.25 and then 2.
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }


    public static int dpToPixel(final float dp, final DisplayMetrics _DisplayMetrics)
    {
        return (int) (dp * (_DisplayMetrics.densityDpi / 160f));
    }

    /**
     * Null lists are skipped; the visible list is applied first, so an id listed in both ends up
     * GONE.
     */
    public static void SetVisibleGone(Activity act, List<Integer> lstSetVisible, List<Integer> lstSetGone){

        if(lstSetVisible != null){
            for (Integer i : lstSetVisible) {
                act.findViewById(i).setVisibility(View.VISIBLE);
            }
        }
        if(lstSetGone != null){
            for (Integer i : lstSetGone) {
                act.findViewById(i).setVisibility(View.GONE);
            }
        }
    }


    public static void hideKeyboard(Activity act){

        try {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // When no view has focus, getCurrentFocus returns null and the resulting exception is
            // caught and logged, so the call does nothing.
            imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    public static void hideKeyboard(View ctl){

        try {
            InputMethodManager imm = (InputMethodManager) ctl.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ctl.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void showKeyboard(Activity act, View v){

        try {
            // The keyboard is requested only if the view actually took focus; SHOW_IMPLICIT lets
            // the system decline.
            if(v.requestFocus()){
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network gives null, which counts as unavailable.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());

    }

    public static String GetAndroidId(Context ctx){

        String androidId = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return androidId;
    }


    public static String getAppVersion(Context ctx) {

        // Stays "" when the package lookup fails.
        String versionName = "";  // initialize String
        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch ( PackageManager.NameNotFoundException e) { e.printStackTrace();
        }

        return versionName;
    }


    public static boolean isLocationUpdated(Location loc)
    {

        // Builds a Location from the LUser fields that ReadLastLocation loaded; call that first,
        // or the comparison uses whatever those fields hold.
        Location lastLoc =new Location("GPS");

        lastLoc.setLatitude(LUser.lastLat);
        lastLoc.setLongitude(LUser.lastLong);

        //find distance
        Float distance = Math.abs(lastLoc.distanceTo(loc));
        l("distance",distance.toString());

        //if distance is greater than 10 meters, return true
        return (distance > 10.0f? true:false);

    }

    /**
     * Returns a new JSONArray and leaves joData unchanged; a position out of range, such as -1 or
     * the length, copies every element.
     */
    public static Object removeFromJsonArray(JSONArray joData, int posToRemove) {

        JSONArray finalJsonArray = new JSONArray();
        int len = joData.length();
        for (int i = 0; i < len; i++) {
            if(i != posToRemove) {
                try {
                    finalJsonArray.put(joData.get(i));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return finalJsonArray;
    }

    public static Vector<String> filterImages(Vector<String> lstImageUrls){
        // filter by images ending in .jpg or .png
        Vector<String> lstPngJpgUrls = new Vector<String>();

        for(int i=0; i<lstImageUrls.size(); i++){

            // The suffix test ignores case and keeps order, so "A.JPG" is kept while ".jpeg" and
            // ".gif" names are dropped.
            if(     (lstImageUrls.get(i).toLowerCase().endsWith(".jpg"))
                    || (lstImageUrls.get(i).toLowerCase().endsWith(".png"))
                    ){
                lstPngJpgUrls.add(lstImageUrls.get(i));
            }
        }

        return lstPngJpgUrls;
    }

    /**
     * Returns the first exact match; with no match it falls back to 0, the same value as a match
     * at the first entry.
     */
    public static int getFilteredPosition(Vector<String> lstImageUrls, String value){

        for(int i=0; i<lstImageUrls.size();i++){
            if (lstImageUrls.get(i).equals(value)){
                return i;
            }
        }
        return 0;
    }

    public static String getDeviceType(Activity act){
        // Builds a one-line description such as "android api=<level> model=<model>
        // manufacturer=<maker>" from Build fields.
        return "android api=" + Build.VERSION.SDK_INT  + " model=" + Build.MODEL + " manufacturer=" + Build.MANUFACTURER;

    }




    public static Drawable getTintedDrawable (Resources res, int drawableID, int colorID){
        // mutate gives this drawable its own state, so the color filter does not affect other
        // drawables loaded from the same resource.
        Drawable inIcon = res.getDrawable(drawableID).mutate();
        // SRC_IN keeps the icon's alpha shape and replaces its color with the given color
        // resource.
        inIcon.setColorFilter(res.getColor(colorID), PorterDuff.Mode.SRC_IN);
        return inIcon;
    }


    public static boolean isValidImage(Bitmap loadedImage){

        // invalid only when all sampled pixels have the placeholder color
        if ( (loadedImage.getPixel(0,0) == 0xFFE7E3DE)
                && (loadedImage.getPixel(0,8) == 0xFFE7E3DE)
                && (loadedImage.getPixel(9,0) == 0xFFE7E3DE)
                && (loadedImage.getPixel(12,15) == 0xFFE7E3DE)
                ){

            return false;
        }

        return true;
    }

    public static String formatMinutes (int mins)
    {
        // 135 gives rem 15 and "2h 15min", 120 gives "2h", and 45 gives "0h 45min"; a negative
        // remainder is not above zero, so -30 gives "0h".
        int rem = mins % 60;

        if (rem>0) {
            return String.format("%dh %dmin", mins / 60, rem);
        } else {
            return String.format("%dh", mins / 60);
        }

    }


    public static String getItemValue(JSONObject jObj, Resources r)
    {

        DecimalFormat formatPrice   =  new DecimalFormat("0.00");
        DecimalFormat formatHours   =  new DecimalFormat("0.##");



        // A missing itemtype reads as 0; every branch but Distance parses value with parseDouble,
        // which throws when value is missing or not numeric.
        if (jObj.optInt("itemtype",0) == Const.TripItemType.Time) {
            // Minutes are truncated to an int before formatting, so "90.7" gives 90 and "1h
            // 30min".
            return Utils.formatMinutes((int)Double.parseDouble(jObj.optString("value")));

        } else if (jObj.optInt("itemtype",0) == Const.TripItemType.Distance) {
            return String.format("%s %s", jObj.optString("value"), (LUser.units.equals("us") ? " mi" : " km" ) );

        } else if ((jObj.optInt("itemtype", 0) == Const.TripItemType.Part) ||
                ((jObj.optInt("itemtype",0) == Const.TripItemType.Expense) && (jObj.optString("name").equals(r.getString(R.string.payables_installation_materials)))) ) {


            // Quantities show up to two decimals without trailing zeros, so "2.50" gives "x 2.5".
            return  "x " + formatHours.format(Double.parseDouble(jObj.optString("value")));

        }
        else{

            // Prices always show two decimals; with currency "$" or no currency the symbol goes
            // first, as "$3.00", otherwise it follows the number, as "3.00 €".
            return String.format( (!LUser.userInfoObj.optString("currency", "$").equals("$")) ? "%s "+LUser.userInfoObj.optString("currency", "$"): "$%s",
                    formatPrice.format(
                            Double.parseDouble(jObj.optString("value"))));
        }
    }


    public static int getItemIndexInJArray(JSONArray jArray, Object oValue, String key){

        // A null key falls back to "id".
        if(key == null){
            key = "id";
        }

        for (int k = 0; k < jArray.length(); k++) {
            JSONObject o = jArray.optJSONObject(k);
            // Both sides are compared as strings, so an oValue of Integer 5 matches a stored 5 or
            // "5"; returns -1 when none match.
            if (o.optString(key, "").equals(oValue.toString())) {
                return k;

            }

        }
        return -1;
    }

    /**
     * Changes jArr in place and returns it; every element from nPos on must be a JSON object.
     */
    public static JSONArray addToPos(int nPos, JSONObject jObj, JSONArray jArr){

        // shift the elements from nPos one place right and insert jObj at nPos

        try{

            // Works from the end so nothing is overwritten before it is copied: [A,B,C] with nPos
            // 1 puts C at 3 and B at 2, then X at 1, giving [A,X,B,C]; nPos equal to the length
            // just appends.
            for (int i = jArr.length(); i > nPos; i--) {

                jArr.put(i, jArr.getJSONObject(i - 1));

            }
            jArr.put(nPos, jObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jArr;

}

    /**
     * Returns a mutable copy with mText drawn near the bottom-left corner; on any exception the
     * bitmap as it stood is returned, and a null input comes back null.
     */
    public static Bitmap drawTextToBitmapBottomLeft(Context mContext, Bitmap bitmap, String mText) {
        try {
            Resources resources = mContext.getResources();
            // Sizes and offsets are multiplied by the display density, so at density 2 the text is
            // 36 px, 20 px from the left edge.
            float scale = resources.getDisplayMetrics().density;

            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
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
            paint.setFakeBoldText(true);
            // draw text to the Canvas bottom left
            Rect bounds = new Rect();
            paint.getTextBounds(mText, 0, mText.length(), bounds);
            // The baseline sits the text's bound height plus 5*scale above the bottom edge,
            // keeping descenders inside the image.
            canvas.drawText(mText, (10 * scale), bitmap.getHeight() - bounds.height() - (int) (5 * scale), paint); // bottom on left


        } catch (Exception e) {
      }

        return bitmap;
    }

    public static String getSystemTypeName(int systemType){

        // Maps each known Const.SystemType code to its display label; any other code gives "".
        return systemType == Const.SystemType.AirCooled? "Air Cooled" : ( (systemType == Const.SystemType.Glycol) ? "Glycol" :  (systemType == Const.SystemType.DirectDraw) ? "Direct Draw" : (systemType == Const.SystemType.Juice) ? "Juice" : (systemType == Const.SystemType.PostMix ? "Post Mix" : ""));

    }
}
