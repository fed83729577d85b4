/*
 * Exercises the trip screen's image flows: listing, previewing and adding survey scans from a
 * gallery pick or the camera, and replacing a location's photo through the camera or a gallery
 * followed by a crop step. Each test clicks a control, takes the activity it started for a result,
 * writes a JPEG where the other app would have left it, and answers with receiveResult. Uploads
 * are checked by decoding what the test server's S3 store holds under the expected key, so size
 * assertions look at the bytes the app actually sent. Order matters: a started activity must be
 * taken from the shadow before its result is delivered.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.beltetix.android.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotosTest extends AppTestBase {
    /**
     * Name of survey 998's one seeded scan; both the preview URL and the grid's single cell come
     * from it.
     */
    private static final String SCAN = "3b1f7c2e-9a55-4c1d-8e0a-5c9d7f1e0998";

    /** A JPEG of that size written where a camera or gallery app would leave it. */
    private static File photo(File file, int width, int height) throws Exception {
        // ImageIO.write does not create directories, so the parent is made first; the picture is
        // all black, since a new TYPE_INT_RGB buffer starts at zero.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Decodes the object stored under that key, so tests can check the dimensions the app uploaded
     * rather than what it was given.
     */
    private static BufferedImage stored(String key) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(server.s3.get(key).data));
    }

    /** Survey 998 (completed, one scan) opened on its photos page, as the previous-trips list opens it. */
    private static TripActivity survey() throws Exception {
        // A session is needed before the trip screen can load scans, so login comes before the
        // activity starts.
        login();
        // Status 2 and issurvey mark the trip as a completed survey, which is what puts scans on
        // the second page.
        JSONObject row = new JSONObject().put("id", "998").put("tripId", 998).put("issurvey", true).put("status", 2)
                .put("isFrontMan", true).put("locationName", "Harbor Lounge").put("address", "9 Pier Rd");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripActivity.class).putExtra("trip", row.toString());
        TripActivity trip = start(TripActivity.class, intent);
        // Page index 1 of the pager is the photos page.
        trip.mViewPager.setCurrentItem(1);
        return trip;
    }

    @Test
    public void surveyListsScansPreviewsAndUploadsAPickedImage() throws Exception {
        TripActivity trip = survey();
        GridView grid = trip.findViewById(R.id.gvAttachedImages);
        // Waits for the decoded drawable and not just the cell, because the image loads after the
        // grid lays out its row.
        waitFor("thumbnail", () -> grid.getChildCount() == 1 && ((ImageView) grid.getChildAt(0)).getDrawable() != null);

        // Tapping position 0 must launch ImagePreviewActivity with the scan's URL list as EXTRAS.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent preview = nextStarted(ImagePreviewActivity.class);
        String url = server.staticPrefix() + "images/tripscans/" + SCAN + ".jpg";
        assertEquals(List.of(url), preview.getSerializableExtra(ImagePreviewActivity.EXTRAS));
        // The preview is started for real so its pager loads the same URL and shows one page with
        // an image.
        ViewPager pager = start(ImagePreviewActivity.class, preview).findViewById(R.id.vpImgs);
        waitFor("preview", () -> pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);

        trip.findViewById(R.id.fabImage).performClick();
        // The IntentForResult is kept so receiveResult can answer this exact request.
        IntentForResult pick = shadowOf(trip).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // Google Photos hands a content Uri with no file behind it: the app copies its stream first
        Uri uri = Uri.parse("content://com.google.android.apps.photos.contentprovider/7");
        // 3200x2400 is twice 1600x1200 on each side, so the size check after upload shows the app
        // scaled the picture down.
        File picked = photo(new File(trip.getCacheDir(), "picked.jpg"), 3200, 2400);
        // Only a stream is registered, no file path, so the upload can succeed only if the app
        // copies from the stream.
        shadowOf(trip.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        shadowOf(trip).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        waitFor("new thumbnail", () -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1)).getDrawable() != null);
        // A second GetTripScans call shows the grid was fetched again after the upload.
        assertEquals(2, server.callsTo("GetTripScans").size());
        // The second parameter of AssignFileToTrip is the guid that names the uploaded object
        // under images/tripscans/.
        String guid = server.callsTo("AssignFileToTrip").get(0).params.getString(1);
        BufferedImage uploaded = stored("images/tripscans/" + guid + ".jpg");
        // A 3200x2400 source must end within 1600x1200; if it does not, the assertion message
        // shows the stored size.
        assertTrue(uploaded.getWidth() + "x" + uploaded.getHeight(), uploaded.getWidth() <= 1600 && uploaded.getHeight() <= 1200);

        // a pick whose file the gallery can't name is not announced as an upload
        trip.findViewById(R.id.fabImage).performClick();
        pick = shadowOf(trip).getNextStartedActivityForResult();
        Uri lost = Uri.parse("content://com.example.gallery/images/13");
        // Every column maps to index 0 and every string is null, so the DATA lookup for this Uri
        // gives no file path.
        shadowOf(trip.getContentResolver()).setCursor(lost, new BaseCursor() {
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return null; }
            @Override public void close() { }
        });
        shadowOf(trip).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(lost));
        // The failure shows only as the error toast; no upload follows.
        assertEquals(trip.getString(R.string.error_loading_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void surveyCameraAsksWritePermissionThenUploadsThePhoto() throws Exception {
        TripActivity trip = survey();
        GridView grid = trip.findViewById(R.id.gvAttachedImages);
        waitFor("scans", () -> grid.getChildCount() == 1);

        trip.findViewById(R.id.fabCamera).performClick();
        // the system's permission screen comes first, the camera only once it is granted
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(trip).getNextStartedActivityForResult().intent.getAction());
        PermissionsRequest asked = shadowOf(trip).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
        // Robolectric shows no permission screen, so the test grants the permission on the
        // application and then calls the callback itself with PERMISSION_GRANTED.
        shadowOf(trip.getApplication()).grantPermissions(asked.requestedPermissions);
        trip.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        IntentForResult camera = shadowOf(trip).getNextStartedActivityForResult();
        // The camera is told to write to EXTRA_OUTPUT, whose last segment is "<guid>.jpg";
        // stripping ".jpg" gives the guid the server later receives.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String guid = output.getLastPathSegment().replace(".jpg", "");
        // Writes to the file Utils.getOutputMediaFile(1, guid, trip) names, where the camera would
        // have saved; at 800x600 it is stored at its own width.
        photo(Utils.getOutputMediaFile(1, guid, trip), 800, 600);
        // The result carries no data, so the app has to read the photo from its own output file.
        shadowOf(trip).receiveResult(camera.intent, Activity.RESULT_OK, null);

        waitFor("new thumbnail", () -> grid.getChildCount() == 2);
        assertEquals(800, stored("images/tripscans/" + guid + ".jpg").getWidth());
        assertEquals(guid, server.callsTo("AssignFileToTrip").get(0).params.getString(1));
    }

    @Test
    public void locationPhotoFromCameraIsCroppedUploadedAndShown() throws Exception {
        TripActivity trip = openTrip(login(), "Weekly line cleaning");
        // The trip's guid names both the camera's output file and the stored location image.
        String guid = trip.trip.getString("guid");
        ImageView thumb = trip.findViewById(R.id.ivThumb);
        waitFor("location image", () -> thumb.getDrawable() != null);

        trip.findViewById(R.id.ivThumbAbove).performClick();
        // Item 0 of the chooser dialog is the camera; the gallery test below uses item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult camera = shadowOf(trip).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 1280x960 photo goes into the crop step that follows.
        photo(Utils.getOutputMediaFile(1, guid, trip), 1280, 960);
        shadowOf(trip).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the crop app writes its square into the output file and hands back no Uri
        IntentForResult crop = shadowOf(trip).getNextStartedActivityForResult();
        // The crop intent's "output" extra is the path the cropped square must be written to.
        Uri output = crop.intent.getParcelableExtra("output");
        photo(new File(output.getPath()), 640, 640);
        // An empty result Intent: the app must take the crop from the output path, not from a
        // returned Uri.
        shadowOf(trip).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        waitFor("upload", () -> "Image upload done".equals(ShadowToast.getTextOfLatestToast()));
        // 640 is the width of the cropped square, not of the 1280-wide camera photo, so this
        // proves the crop output was uploaded.
        assertEquals(640, stored("images/locations/" + guid + ".png").getWidth());
        // the replaced image is kept under the location
        assertEquals(1, server.s3.keys("images/locations/" + guid + "/").size());
        // the seeded image is 96 px wide
        waitFor("new image", () -> thumb.getDrawable() != null && thumb.getDrawable().getIntrinsicWidth() > 96);
    }

    @Test
    public void locationPhotoFromTheGalleryIsScaledIntoTheAppsFileThenCroppedAndUploaded() throws Exception {
        TripActivity trip = openTrip(login(), "Weekly line cleaning");
        String guid = trip.trip.getString("guid");
        trip.findViewById(R.id.ivThumbAbove).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(trip).getNextStartedActivityForResult();
        // a gallery's Uri, whose file its provider names in the DATA column
        Uri uri = Uri.parse("content://com.example.gallery/images/12");
        // 1600x1200 must shrink to fit 640 on each side before cropping.
        File picked = photo(new File(trip.getCacheDir(), "IMG_0012.jpg"), 1600, 1200);
        shadowOf(trip.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            // The DATA column returns the cache file's path, which is how the app locates the
            // picked image.
            @Override public String getString(int column) { return picked.getPath(); }
            @Override public void close() { }
        });
        shadowOf(trip).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        IntentForResult crop = shadowOf(trip).getNextStartedActivityForResult();
        // The crop's input is the app's own output media file for this guid, into which the scaled
        // copy was written.
        assertEquals(Utils.getOutputMediaFile(1, guid, trip).getPath(), crop.intent.getData().getPath());
        BufferedImage scaled = ImageIO.read(new File(crop.intent.getData().getPath()));
        // Reads the scaled copy straight from that file; both sides must be 640 or less.
        assertTrue(scaled.getWidth() + "x" + scaled.getHeight(), scaled.getWidth() <= 640 && scaled.getHeight() <= 640);
        // the crop keeps the scaled copy as it is
        shadowOf(trip).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitFor("upload", () -> "Image upload done".equals(ShadowToast.getTextOfLatestToast()));
        // The stored width equals the scaled copy's, since the crop was answered without changing
        // the file.
        assertEquals(scaled.getWidth(), stored("images/locations/" + guid + ".png").getWidth());
    }

    @Test
    public void locationPhotoFromGooglePhotosIsReadThroughItsContentUri() throws Exception {
        TripActivity trip = openTrip(login(), "Weekly line cleaning");
        trip.findViewById(R.id.ivThumbAbove).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(trip).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://com.google.android.apps.photos.contentprovider/8");
        // A solid red picture lets the test tell the real photo from a blank one after scaling.
        BufferedImage red = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = red.getGraphics();
        paint.setColor(java.awt.Color.RED);
        paint.fillRect(0, 0, 1600, 1200);
        File picked = new File(trip.getCacheDir(), "picked.jpg");
        ImageIO.write(red, "jpg", picked);
        // A supplier gives each open of the Uri a new stream, so the app can read it more than
        // once and still get the whole file.
        shadowOf(trip.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(picked);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        shadowOf(trip).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // The next started activity is the crop; its data path holds the scaled copy made from the
        // stream.
        BufferedImage scaled = ImageIO.read(new File(shadowOf(trip).getNextStartedActivityForResult().intent.getData().getPath()));
        assertTrue(scaled.getWidth() + "x" + scaled.getHeight(), scaled.getWidth() <= 640 && scaled.getHeight() <= 640);
        // the picked photo itself, not an empty picture
        assertTrue(Integer.toHexString(scaled.getRGB(10, 10)), (scaled.getRGB(10, 10) >> 16 & 0xff) > 200);
    }
}
