/*
 * Runs S3 operations as AsyncTasks: each task gets the shared client on a background thread, does
 * one upload, copy, delete or listing in the bucket from Const, and passes the result to its
 * listener on the main thread. Every doInBackground catches Exception and stores the message in
 * the S3TaskResult instead of throwing, so listeners check getErrorMessage. The client depends on
 * the access keys that getS3Keys loads into Const from the RPC server. The static helpers build
 * key paths that match what the tasks upload.
 */
package com.beltetix.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class AmazonUtils {

    /**
     * Only the second type parameter reaches the callback; every task here uses S3TaskResult for
     * it.
     */
    public static interface AsyncS3TaskListener<T, U> {
        public void onS3CallBack(U result);
    }

    /**
     * errorMessage stays null on success; no task in this class calls setUri, so uri stays null as
     * the tasks return it.
     */
    public static class S3TaskResult {
        String errorMessage = null;
        Uri uri = null;

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * Uploads one local file to images/notes/<fileGuid> with public-read access.
     */
    public static class S3PutObjectTask extends AsyncTask<Uri, Void, S3TaskResult> {
        ProgressDialog dialog;

        private final AsyncS3TaskListener<Uri, S3TaskResult> callback;
        private final String fileGuid;

        public S3PutObjectTask(AsyncS3TaskListener<Uri, S3TaskResult> cb, String fileGuid) {

            this.callback = cb;
            this.fileGuid = fileGuid;
        }

        @Override
        protected void onPreExecute() {
        }

        protected S3TaskResult doInBackground(Uri... uris) {

            // execute must be given exactly one Uri; otherwise this returns null and the listener
            // receives null instead of a result.
            if (uris == null || uris.length != 1) {
                return null;
            }
            Uri resultUri = uris[0];
            S3TaskResult result = new S3TaskResult();
            try {

                AmazonS3Client s3Client = createS3Client();

                // The Uri's path is used directly as a local file path, so it must name a readable
                // file; if it does not, putObject throws and the message lands in the result.
                File file = new File(resultUri.getPath());

                Log.d("S3ImgFile", file.toString());

                PutObjectRequest por = new PutObjectRequest(Const.getS3Bucket(), "images/notes/" + fileGuid, file);
                // PublicRead lets the object be fetched by plain URL without credentials, as
                // getScanPath's URLs are.
                por.setCannedAcl(CannedAccessControlList.PublicRead);
                s3Client.putObject(por);
            } catch (Exception exception) {

                result.setErrorMessage(errorText(exception));
                Log.d("s3 error", String.valueOf(exception));
                Log.d("s3 error", exception.getStackTrace().toString());

            }
            return result;
        }

        @Override
        protected void onPostExecute(S3TaskResult result) {
            // There is no null check here, so a listener must be passed to the constructor.
            callback.onS3CallBack(result);
        }
    }


    /**
     * Uploads one local file under a message folder; for example, messageId 7 and fileGuid "f1"
     * give the key messages/7/f1.
     */
    public static class S3PutFileTask extends AsyncTask<Uri, Void, S3TaskResult> {
        ProgressDialog dialog;

        int messageId = -1;

        private final AsyncS3TaskListener<Uri, S3TaskResult> callback;
        private final String fileGuid;

        public S3PutFileTask(AsyncS3TaskListener<Uri, S3TaskResult> cb, int messageId, String fileGuid) {

            this.callback = cb;
            this.fileGuid = fileGuid;
            this.messageId = messageId;
        }

        @Override
        protected void onPreExecute() {
        }

        protected S3TaskResult doInBackground(Uri... uris) {

            if (uris == null || uris.length != 1) {
                return null;
            }
            Uri resultUri = uris[0];
            S3TaskResult result = new S3TaskResult();
            try {

                AmazonS3Client s3Client = createS3Client();

                File file = new File(resultUri.getPath());

                Log.d("S3ImgFile", file.toString());

                PutObjectRequest por = new PutObjectRequest(Const.getS3Bucket(), "messages/" + messageId + "/" + fileGuid, file);
                por.setCannedAcl(CannedAccessControlList.PublicRead);
                s3Client.putObject(por);
            } catch (Exception exception) {

                result.setErrorMessage(errorText(exception));
                Log.d("s3 error", String.valueOf(exception));

            }
            return result;
        }

        protected void onPostExecute(S3TaskResult result) {
            callback.onS3CallBack(result);
        }
    }

    /**
     * Encodes a Bitmap as PNG in memory and uploads it to images/locations/<guid>.png, where guid
     * is the first execute argument.
     */
    public static class S3PutLocationImageTask extends AsyncTask<String, Void, S3TaskResult> {
        ProgressDialog dialog;

        private final AsyncS3TaskListener<Uri, S3TaskResult> callback;

        private final Bitmap bm;

        public S3PutLocationImageTask(AsyncS3TaskListener<Uri, S3TaskResult> cb, Bitmap bm) {

            this.callback = cb;
            this.bm = bm;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected S3TaskResult doInBackground(String... guid) {

            // If execute is given no argument, guid[0] throws inside the try and the listener gets
            // an error message, not null.
            S3TaskResult result = new S3TaskResult();
            try {

                AmazonS3Client s3Client = createS3Client();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 0 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 0, baos);
                byte[] bitmapdata = baos.toByteArray();

                ByteArrayInputStream stream = new ByteArrayInputStream(bitmapdata);

                ObjectMetadata metadata = new ObjectMetadata();
                // Setting the length up front lets the SDK send the in-memory stream without
                // reading it all first to find its size.
                metadata.setContentLength(baos.size());


                // For example, execute("ab") gives the key images/locations/ab.png.
                PutObjectRequest por = new PutObjectRequest(Const.getS3Bucket(), "images/locations/" + guid[0] +".png", stream, metadata);
                por.setCannedAcl(CannedAccessControlList.PublicRead);
                s3Client.putObject(por);
            } catch (Exception exception) {

                result.setErrorMessage(errorText(exception));
                Log.d("s3 error", String.valueOf(exception));
                Log.d("s3 error", exception.getStackTrace().toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(S3TaskResult result) {

            // A null listener is allowed here; the upload still runs and its result is dropped.
            if (callback != null)
                callback.onS3CallBack(result);
        }
    }


    /**
     * Uploads a scan as images/tripscans/<fileGuid>.jpg, always with the .jpg suffix whatever the
     * file is; getScanPath builds the same key only when the scan's filetype is "jpg".
     */
    public static class S3PutScanTask extends AsyncTask<Uri, Void, S3TaskResult> {
        ProgressDialog dialog;

        private final AsyncS3TaskListener<Uri, S3TaskResult> callback;
        private final String fileGuid;

        public S3PutScanTask(AsyncS3TaskListener<Uri, S3TaskResult> cb, String fileGuid) {

            this.callback = cb;
            this.fileGuid = fileGuid;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected S3TaskResult doInBackground(Uri... uris) {

            if (uris == null || uris.length != 1) {
                return null;
            }
            Uri resultUri = uris[0];
            S3TaskResult result = new S3TaskResult();
            try {

                AmazonS3Client s3Client = createS3Client();

                File file = new File(resultUri.getPath());

                Log.d("S3ImgFile", file.toString());

                PutObjectRequest por = new PutObjectRequest(Const.getS3Bucket(), "images/tripscans/" + fileGuid +".jpg", file);
                por.setCannedAcl(CannedAccessControlList.PublicRead);
                s3Client.putObject(por);
            } catch (Exception exception) {

                result.setErrorMessage(errorText(exception));
                Log.d("s3 error", String.valueOf(exception));
                Log.d("s3 error", exception.getStackTrace().toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(S3TaskResult result) {
            callback.onS3CallBack(result);
        }
    }

    /**
     * The caller gives the full object key, for example a name appended to getSignaturesSufix, and
     * the local file is uploaded there with public read.
     */
    public static class S3UploadFile extends AsyncTask<Uri, Void, S3TaskResult> {
        ProgressDialog dialog;

        private final AsyncS3TaskListener<Uri, S3TaskResult> callback;
        private final String relativePath;

        public S3UploadFile(AsyncS3TaskListener<Uri, S3TaskResult> cb, String relativePath) {

            this.callback = cb;
            this.relativePath = relativePath;
        }

        @Override
        protected void onPreExecute() {
        }

        protected S3TaskResult doInBackground(Uri... uris) {

            if (uris == null || uris.length != 1) {
                return null;
            }
            Uri resultUri = uris[0];
            S3TaskResult result = new S3TaskResult();
            try {

                AmazonS3Client s3Client = createS3Client();

                File file = new File(resultUri.getPath());

                Log.d("S3ImgFile", file.toString());

                PutObjectRequest por = new PutObjectRequest(Const.getS3Bucket(), relativePath, file);
                por.setCannedAcl(CannedAccessControlList.PublicRead);
                s3Client.putObject(por);
            } catch (Exception exception) {

                result.setErrorMessage(errorText(exception));
                Log.d("s3 error", String.valueOf(exception));
                Log.d("s3 error", exception.getStackTrace().toString());

            }
            return result;
        }

        @Override
        protected void onPostExecute(S3TaskResult result) {
            callback.onS3CallBack(result);
        }
    }


    /**
     * Deletes the single object whose key is path, not every key under it as a prefix.
     */
    public static class DeleteObjectsTask extends AsyncTask<Void, Void, S3TaskResult> {

        public ObjectListing objectListing = null;
        private final AsyncS3TaskListener<Uri, S3TaskResult> callback;
        private final String path;

        public DeleteObjectsTask(AsyncS3TaskListener<Uri, S3TaskResult> cb, String path) {
            this.callback = cb;
            this.path = path;
        }

        @Override
        protected S3TaskResult doInBackground(Void... params) {

            S3TaskResult result = new S3TaskResult();
            try {

                AmazonS3Client s3Client = createS3Client();
                // S3 answers a delete of a missing key with success, so a wrong path is not
                // reported as an error.
                s3Client.deleteObject(new DeleteObjectRequest(Const.getS3Bucket(), path));
            } catch (Exception exception) {
                Log.d("s3 error", String.valueOf(exception));
                result.setErrorMessage(errorText(exception));

                Log.d("s3 error", Arrays.toString(exception.getStackTrace()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(S3TaskResult result) {
            callback.onS3CallBack(result);
        }
    }

    /**
     * Copies one object to another key in the same bucket.
     */
    public static class S3CopyFile extends AsyncTask<Uri, Void, S3TaskResult> {

        private final AsyncS3TaskListener<Uri, S3TaskResult> callback;
        private final String srcPath;
        private final String destPath;

        public S3CopyFile(AsyncS3TaskListener<Uri, S3TaskResult> cb, String srcPath, String destPath) {

            this.callback = cb;
            this.srcPath = srcPath;
            this.destPath = destPath;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * The Uri does not choose the source, yet execute must still get exactly one, or the
         * listener receives null.
         */
        protected S3TaskResult doInBackground(Uri... uris) {

            if (uris == null || uris.length != 1) {
                return null;
            }
            Uri resultUri = uris[0];
            S3TaskResult result = new S3TaskResult();
            try {

                AmazonS3Client s3Client = createS3Client();

                File file = new File(resultUri.getPath());

                Log.d("S3ImgFile", file.toString());

                CopyObjectRequest cor = new CopyObjectRequest(Const.getS3Bucket(), srcPath, Const.getS3Bucket(), destPath);
                // S3 does not carry the source's ACL over to a copy, so public read is set again
                // on the destination.
                cor.setCannedAccessControlList(CannedAccessControlList.PublicRead);
                s3Client.copyObject(cor);
            } catch (Exception exception) {

                result.setErrorMessage(errorText(exception));
            }
            return result;
        }

        @Override
        protected void onPostExecute(S3TaskResult result) {
            if (callback != null)
                callback.onS3CallBack(result);
        }
    }

    /**
     * Keeps the current object at relativePath as a copy under the location's folder, then
     * replaces relativePath with the local file.
     */
    public static class S3UploadLocationImage extends AsyncTask<Uri, Void, S3TaskResult> {
        private final AsyncS3TaskListener<Uri, S3TaskResult> callback;
        private final String relativePath;
        private final String guid;

        public S3UploadLocationImage(AsyncS3TaskListener<Uri, S3TaskResult> cb, String relativePath, String locationIdGuid) {

            this.callback = cb;
            this.relativePath = relativePath;
            this.guid = locationIdGuid;
        }

        @Override
        protected void onPreExecute() {
        }

        protected S3TaskResult doInBackground(Uri... uris) {

            if (uris == null || uris.length != 1) {
                return null;
            }
            Uri resultUri = uris[0];
            S3TaskResult result = new S3TaskResult();
            try {

                AmazonS3Client s3Client = createS3Client();
                File file = new File(resultUri.getPath());

                Log.d("S3ImgFile", file.toString());

                // For example, guid "loc1" gives images/locations/loc1/<random UUID>.png; the
                // random part keeps each earlier copy from being overwritten.
                String fileKey = "images/locations/" + guid + "/" + UUID.randomUUID().toString() + ".png";
                // copy the existing object to a new key under the location
                CopyObjectRequest cor = new CopyObjectRequest(Const.getS3Bucket(), relativePath, Const.getS3Bucket(), fileKey);
                cor.setCannedAccessControlList(CannedAccessControlList.PublicRead);
                // If the copy throws, for example because relativePath does not exist yet, the
                // upload below is skipped and the original object stays unchanged.
                s3Client.copyObject(cor);

                // overwrite the original key with the local file
                PutObjectRequest por = new PutObjectRequest(Const.getS3Bucket(), relativePath, file);
                por.setCannedAcl(CannedAccessControlList.PublicRead);
                s3Client.putObject(por);

            } catch (Exception exception) {

                result.setErrorMessage(errorText(exception));
                Log.d("s3 error", String.valueOf(exception));
                Log.d("s3 error", exception.getStackTrace().toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(S3TaskResult result) {
            callback.onS3CallBack(result);
        }
    }

    /**
     * Lists objects under a prefix; the listing goes into the public objectListing field, which
     * callers read inside the callback after doInBackground has set it.
     */
    public static class GetObjectsTask extends AsyncTask<Void, Void, S3TaskResult> {

        public ObjectListing objectListing = null;
        private final AsyncS3TaskListener<Uri, S3TaskResult> callback;
        private final String path;

        public GetObjectsTask(AsyncS3TaskListener<Uri, S3TaskResult> cb, String path) {

            this.callback = cb;
            this.path = path;
        }

        @Override
        protected S3TaskResult doInBackground(Void... params) {

            S3TaskResult result = new S3TaskResult();

            try {

                AmazonS3Client s3Client = createS3Client();
                // Arguments are prefix path, empty marker to start from the first key, delimiter
                // "/" and at most 20 keys. Only keys directly under the prefix come back, and
                // deeper ones are grouped as common prefixes; for example, path
                // images/signatures/42/ab/ lists that folder's files but not its subfolders'
                // contents.
                objectListing = s3Client.listObjects(new ListObjectsRequest(Const.getS3Bucket(), path, "", "/", 20));
            } catch (Exception exception) {
                Log.d("s3 error", String.valueOf(exception));
                result.setErrorMessage(errorText(exception));
                Log.d("s3 error", Arrays.toString(exception.getStackTrace()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(S3TaskResult result) {
            callback.onS3CallBack(result);
        }
    }


    /** The failure's message, or its class and no message when it has none, so a failure is never read as success. */
    private static String errorText(Exception exception) {
        return exception.getMessage() != null ? exception.getMessage() : exception.toString();
    }

    /**
     * One client shared by every task in the process, filled only by createS3Client.
     */
    static AmazonS3Client cachedS3Client;

    /**
     * Returns the cached client, or builds one from the keys in Const, optionally with a different
     * endpoint and path-style access.
     */
    private static AmazonS3Client createS3Client() {
        AmazonS3Client client = cachedS3Client;
        if (client == null) {
            String accessKey = Const.getS3AccessKey();
            client = new AmazonS3Client(new BasicAWSCredentials(accessKey, Const.getS3SecretKey()));
            // The setting bdp.s3Endpoint points the client at another S3 store, such as the stub server.
            String endpoint = System.getProperty("bdp.s3Endpoint");
            if (endpoint != null) {
                client.setEndpoint(endpoint);
                client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
            // A client built before the keys' reply serves this one call and is not kept.
            if (accessKey.length() > 0) {
                cachedS3Client = client;
            }
        }
        return client;

    }
    /**
     * Builds a public URL for a scan; for example, fileguid "abc" and filetype "jpg" give the
     * static prefix followed by images/tripscans/abc.jpg. optString returns "" for a missing
     * field, so no exception is thrown.
     */
    public static String getScanPath(JSONObject scan)
    {
        return Const.getStaticPrefix() + "images/tripscans/" + scan.optString("fileguid") + "." + scan.optString("filetype");
    }

    /**
     * Gives a folder key ending in "/"; for example, id 42 and guid "AB-CD" give
     * images/signatures/42/ab-cd/.
     */
    public static String getSignaturesSufix(JSONObject trip) {
        return "images/signatures/"  + trip.optString("id")+ "/" + trip.optString("guid").toLowerCase() + "/";
    }

    /**
     * Asks the RPC server once for the S3 keys and stores them in Const, where createS3Client
     * reads them; it returns at once when an access key is already loaded.
     */
    public static void getS3Keys(final Context context) {
        if (Const.s3AccessKey.length() > 0) {
            return;
        }
        // No extra parameters, so the request carries only the user token.
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetAmazonAwsSettings");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Both keys come from the "result" object; if that object is missing, a toast is
                // shown and Const keeps its current values.
                if (response.optJSONObject("result") != null) {
                    Const.s3AccessKey = response.optJSONObject("result").optString("S3AccessKey");
                    Const.s3SecretKey = response.optJSONObject("result").optString("S3SecretKey");
                } else {
                    Toast.makeText(context, "Error loading user data...", Toast.LENGTH_SHORT).show();
                }
            }
        }, null);
        // The call returns before the reply arrives, so S3 tasks started in the meantime see the
        // keys Const held before this call.
        Global.sInstance.addToRequestQueue(request);
    }
}
