/*
 * Lets the user write a message to a picked service manager, reply in an existing thread, or write
 * a note, then attach photos and files and send it. Attachments go into two parallel vectors, one
 * of URIs and one of upload names, which onActivityResult fills when the camera, gallery or file
 * picker returns. sendMessage posts the text and the joined names through CallApi. onCallBack then
 * starts one upload task per attachment, and onS3CallBack counts successful uploads so the last
 * one deletes local copies and closes the screen. The loading view also serves as a guard against
 * a second send while a request is running.
 */
package com.beltetix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.beltetix.android.adapters.AutocompleteAdapter;
import com.beltetix.android.adapters.GridViewFileAdapter;
import com.beltetix.android.utils.AmazonUtils;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCompose extends ToolbarActivity implements AsyncTaskListener<Boolean, JSONObject>, AmazonUtils.AsyncS3TaskListener<Uri, AmazonUtils.S3TaskResult> {

    private AutoCompleteTextView ddlServiceManagers;
    private EditText edtSubject;
    private EditText edtBody;
    private View layLoading;
    /**
     * file: URI of the camera shot or copied gallery image being written. It must survive until
     * onActivityResult reads it back, and it is what the later cleanup deletes.
     */
    private Uri outputFileUri = null;
    /**
     * toProcess is set to the attachment count once a send succeeds; processed counts successful
     * uploads, and reaching toProcess triggers cleanup.
     */
    private int toProcess = 0;
    private int processed = 0;
    private AutocompleteAdapter adapter;
    private LinkedList<JSONObject> serviceManagers;
    /**
     * Chosen addressee as JSON with uid, title and imageUrl; for a note it is the whole incoming
     * message JSON, which supplies tripId and type. Null means nothing has been chosen yet, and it
     * blocks sending.
     */
    private JSONObject recipient = null;
    /**
     * -1 when not replying; sent as the last SendMessage argument and used to pick the reply
     * title.
     */
    private int messageThreadId = -1;
    /**
     * Parallel to lstOutputFilenames: entry i of each describes the same attachment, so the two
     * are always appended together.
     */
    private Vector<Uri> lstAttachedFiles = new Vector<Uri>();
    /**
     * Name base for the next attachment, set just before a picker starts and read when its result
     * arrives.
     */
    private String tempOutputFileGuid = "";
    private Vector<String> lstOutputFilenames = new Vector<String>();
    /**
     * Set from the incoming message; it switches the send call, the upload task type and where
     * finishing leads.
     */
    private boolean isNote = false;
    private GridView gvAttachedImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_compose);
        setTitle(R.string.new_message);
        setMenu(true);

        layLoading = findViewById(R.id.progressBar);

        gvAttachedImages = (GridView)findViewById(R.id.gvAttachedImages);
        edtSubject = (EditText)findViewById(R.id.edtSubject);
        edtBody = (EditText)findViewById(R.id.edtBody);
        ddlServiceManagers = (AutoCompleteTextView)findViewById(R.id.ddlServiceManagers);

        ddlServiceManagers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion stores that list entry's JSON; typing text alone leaves
                // recipient null.
                recipient = (JSONObject) parent.getAdapter().getItem(position);
            }
        });

        ddlServiceManagers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field opens the full list without any typed text.
                ddlServiceManagers.showDropDown();
            }
        });

        findViewById(R.id.fabImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImage();
            }
        });

        findViewById(R.id.fabFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFile();
            }
        });

        findViewById(R.id.fabCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // The caller may ask to open the attachment chooser straight away.
        if (getIntent().getBooleanExtra("attach", false))
            openCameraIntent();

        // An incoming message locks the screen to one addressee: either a note on the given object
        // or a reply to its sender.
        if (getIntent().hasExtra("msg")){
            try{
                JSONObject msg = new JSONObject(getIntent().getStringExtra("msg"));
                isNote = msg.optBoolean("isNote", false);
                if (isNote){
                    // The message itself becomes the recipient so sendMessage can read tripId and
                    // type from it.
                    recipient = msg;
                    setTitle(R.string.write_note);
                    // Notes offer only camera and gallery, so the generic file button is hidden.
                    findViewById(R.id.fabFile).setVisibility(View.GONE);
                    edtSubject.setText(R.string.note);
                }
                else{
                    ddlServiceManagers.setText(msg.optString("fromName", ""));
                    // Builds the same uid/title/imageUrl shape that PrepareForAdapter gives list
                    // entries, so a reply is handled like a picked manager.
                    recipient = new JSONObject();
                    recipient.put("uid", msg.optInt("fromUid", 0));
                    recipient.put("imageUrl", msg.optString("imageUrl", ""));
                    recipient.put("title", msg.optString("fromName", ""));
                    // Only a real thread id, 0 or more, switches the title to the reply form.
                    messageThreadId = getIntent().getIntExtra("messageThreadId", -1);
                    if (messageThreadId > -1)
                        setTitle(String.format(getString(R.string.reply_to), msg.optString("fromName", "")));
                    findViewById(R.id.edtSubject).setEnabled(false);
                    ddlServiceManagers.setEnabled(false);
                    edtSubject.setText(msg.optString("title"));
                }
                // Both fields are hidden, but the subject still holds the text set above, because
                // sendMessage refuses an empty subject.
                ddlServiceManagers.setVisibility(View.GONE);
                edtSubject.setVisibility(View.GONE);

            }
            catch (Exception e){
                // A bad JSON extra leaves new-message mode, keeping whatever fields were set
                // before the exception.
                e.printStackTrace();
            }
        }

        // Fetches the recipient list, loads the S3 keys before any upload can start, and asks for
        // write permission.
        LoadData();
        AmazonUtils.getS3Keys(this);
        requireWritePermissions();
    }

    private void sendMessage(){
        // A visible loading view means a send is in flight; returning here keeps a double tap or
        // the menu item from sending twice.
        if (layLoading.getVisibility() == View.VISIBLE)
            return;

        // Checks run in order: recipient, subject, then body. An empty body is allowed when at
        // least one attachment is present.
        if (recipient == null) {
            Toast.makeText(getApplicationContext(), R.string.select_recipient, Toast.LENGTH_LONG).show();
            return;
        } else if (edtSubject.getEditableText().toString().length() == 0) {
            Toast.makeText(getApplicationContext(), R.string.enter_subject, Toast.LENGTH_LONG).show();
            return;
        } else if (edtBody.getEditableText().toString().length() == 0 && lstOutputFilenames.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.enter_message, Toast.LENGTH_LONG).show();
            return;
        }

        Utils.hideKeyboard(edtBody);
        String filenames = "";
        // Each upload name gets a trailing comma, so a.jpg and b.pdf give "a.jpg,b.pdf,". For
        // notes every ".jpg" is removed, giving "a,b.pdf,".
        for (int i = 0; i < lstOutputFilenames.size(); i++) {
            if (isNote)
                filenames += lstOutputFilenames.get(i).replace(".jpg", "") + ",";
            else
                filenames += lstOutputFilenames.get(i) + ",";
        }

        String serializedFilenames = ApiUtils.serializeStringForParam(filenames);
        // Shown before the call so the guard above holds until onCallBack clears it on error; on
        // success it stays visible while uploads run.
        layLoading.setVisibility(View.VISIBLE);
        if (isNote){
            // Notes go to SendNote with a fixed first argument, the trip id and type from the note
            // JSON (each "0" when absent), the body and the names.
            String tripId = recipient.optString("tripId", "0");
            new CallApi(MessageCompose.this, "TechnicianAPIver2.SendNote" , MessageCompose.this)
                    .execute("0",
                            ApiUtils.serializeStringForParam(tripId),
                            ApiUtils.serializeStringForParam(edtBody.getEditableText().toString()),
                            serializedFilenames,
                            ApiUtils.serializeStringForParam(recipient.optString("type", "0")));
        }
        else{
            // Arguments in order: recipient uid, subject, body, joined names and thread id.
            new CallApi(MessageCompose.this, "TechnicianAPIver2.SendMessage" , MessageCompose.this)
                    .execute(recipient.optString("uid"), ApiUtils.serializeStringForParam(edtSubject.getEditableText().toString()), ApiUtils.serializeStringForParam(edtBody.getEditableText().toString()), serializedFilenames, Integer.toString(messageThreadId));
        }
    }

    private void LoadData(){
        // Hiding the loading view also releases the send guard. Notes need no recipient list, so
        // the manager fetch is skipped for them.
        layLoading.setVisibility(View.GONE);

        if (!isNote)
            new CallApi(MessageCompose.this, "TechnicianAPIver2.GetServiceManagers" , MessageCompose.this).execute();
    }

    private void openCameraIntent(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attach_file);
        // Item index maps to camera (0), gallery (1) and file (2); for notes the list is cut to
        // two, so index 2 cannot be chosen.
        CharSequence[] options = new CharSequence[] {getString(R.string.camera), getString(R.string.choose_image), getString(R.string.file)};
        if (isNote)
            options = new CharSequence[] {getString(R.string.camera), getString(R.string.choose_image)};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    takePhoto();
                } else if (which == 1){
                    chooseImage();
                } else if (which == 2){
                    chooseFile();
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void takePhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera writes into a new file named from a random UUID plus "live". outputFileUri
        // keeps its file: form for onActivityResult and the later cleanup.
        tempOutputFileGuid = UUID.randomUUID().toString()+"live";
        outputFileUri = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_IMAGE, tempOutputFileGuid, this);
        File mediaFile = new File(outputFileUri.getPath());

        // From Android N a file: URI may not be handed to another app, so the camera gets a
        // FileProvider content URI for the same file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.beltetix.android.provider", mediaFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, Const.RESULT_TAKE_PHOTO);
    }

    private void chooseImage(){
        Intent takeGalleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // A fresh base name per pick; the gallery branch may replace it when it has to copy the
        // image.
        tempOutputFileGuid = UUID.randomUUID().toString();
        startActivityForResult(Intent.createChooser(takeGalleryIntent, getString(R.string.choose_image)), Const.RESULT_SELECT_PHOTO_FORM_GALLERY);
    }

    private void chooseFile(){
        tempOutputFileGuid = UUID.randomUUID().toString();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, Const.RESULT_SELECT_FILE);
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jResponse) {
        if (isError){
            // A failed send frees the send guard for another try.
            layLoading.setVisibility(View.GONE);
            // The server's own text is shown when the error response carries one.
            if (jResponse != null && jResponse.has("message"))
                Toast.makeText(this, jResponse.optString("message"), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(MessageCompose.this, R.string.error_loading_data, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Responses are told apart by their "method" field. The test passes when that value is
            // the full method name or a tail of it, such as "GetServiceManagers".
            if ("TechnicianAPIver2.GetServiceManagers".endsWith(jResponse.optString("method"))) {
                layLoading.setVisibility(View.GONE);
                JSONArray array = jResponse.getJSONArray("result");
                PrepareForAdapter(array);
                Log.d("sm", array.toString());

                adapter = new AutocompleteAdapter(MessageCompose.this, serviceManagers);
                ddlServiceManagers.setAdapter(adapter);
            }
            else if ("TechnicianAPIver2.SendMessage".endsWith(jResponse.optString("method"))){
                Toast.makeText(getApplicationContext(), R.string.message_sent, Toast.LENGTH_SHORT).show();
                // With attachments, the screen stays open until the uploads report back; without
                // them it closes now.
                if (lstOutputFilenames.size() > 0 && lstAttachedFiles != null) {
                    // The count comes from the names vector. It equals the URI vector's size
                    // because both are appended together.
                    toProcess = lstOutputFilenames.size();
                    processed = 0;
                    for (int i = 0; i < lstAttachedFiles.size(); i++) {
                        // Only .jpg and .png names are scaled to 1600 by 1200 and stamped in place
                        // before upload; other files go up unchanged.
                        if (lstOutputFilenames.get(i).endsWith(".jpg") || lstOutputFilenames.get(i).endsWith(".png")) {
                            Utils.saveScaledImage(this, lstAttachedFiles.get(i), 1600, 1200);
                            Utils.addTypeAndTimeStamp(this, lstAttachedFiles.get(i), 1600, 1200);
                        }

                        // The server's "result" (0 if absent) goes to each upload together with
                        // that attachment's name.
                        AmazonUtils.S3PutFileTask s3Task = new AmazonUtils.S3PutFileTask(this, jResponse.optInt("result", 0), lstOutputFilenames.get(i));
                        s3Task.execute(new Uri[]{lstAttachedFiles.get(i)});
                    }
                }
                else
                    finishActivity();
            }
            else if("TechnicianAPIver2.SendNote".endsWith(jResponse.getString("method"))){
                // Note uploads use the object task, which gets no id from the response. Images are
                // also matched by a name holding the content-provider prefix, not only by
                // extension.
                Toast.makeText(MessageCompose.this, R.string.note_sent, Toast.LENGTH_SHORT).show();
                if (lstOutputFilenames.size()>0 && lstAttachedFiles!=null) {
                    toProcess = lstOutputFilenames.size();
                    processed = 0;
                    for (int i = 0; i < lstAttachedFiles.size(); i++) {
                        if (lstOutputFilenames.get(i).contains("content://com.google.android") || lstOutputFilenames.get(i).endsWith(".jpg") || lstOutputFilenames.get(i).endsWith(".png")) {
                            Utils.saveScaledImage(MessageCompose.this, lstAttachedFiles.get(i), 1600, 1200);
                            Utils.addTypeAndTimeStamp(MessageCompose.this, lstAttachedFiles.get(i), 1600, 1200);
                        }
                        AmazonUtils.S3PutObjectTask putObjectTask = new AmazonUtils.S3PutObjectTask(MessageCompose.this, lstOutputFilenames.get(i));
                        putObjectTask.execute(new Uri[]{lstAttachedFiles.get(i)});
                    }
                }
                else
                    finishActivity();
            }

        } catch (Exception e) {
            // Any parse failure, such as a missing "result" array, ends in this toast.
            Toast.makeText(MessageCompose.this, R.string.error_parsing_data, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list from scratch, renaming the server keys name and img to title and imageUrl.
     * A row missing uid, name or img is skipped, but the rest of the list is kept.
     */
    private void PrepareForAdapter(JSONArray array) {
        serviceManagers = new LinkedList<JSONObject>();

        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject line = array.getJSONObject(i);
                JSONObject newLine = new JSONObject();
                newLine.put("uid", line.getString("uid"));
                newLine.put("title", line.getString("name"));
                newLine.put("imageUrl", line.getString("img"));
                serviceManagers.add(newLine);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void LoadAttachedImages() {
        // A new adapter is built over the whole vector on every change, so the grid matches it;
        // the grid is hidden while the vector is empty.
        if (lstAttachedFiles.size() > 0) {
            GridViewFileAdapter gva = new GridViewFileAdapter(this, lstAttachedFiles, gvAttachedImages);
            gvAttachedImages.setAdapter(gva);
            gvAttachedImages.setVisibility(View.VISIBLE);
        } else
            gvAttachedImages.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored and leave both vectors untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == Const.RESULT_TAKE_PHOTO) {
                // Uses the URI and base name prepared in takePhoto; the camera's data intent is
                // not read.
                lstAttachedFiles.add(outputFileUri);
                lstOutputFilenames.add(tempOutputFileGuid + ".jpg");
                LoadAttachedImages();
            } else if (requestCode == Const.RESULT_SELECT_PHOTO_FORM_GALLERY) {
                //
                //  If google drive, downloadFile input stream, and run the save task with it
                //
                if (data != null && data.getData() != null) {
                    try {
                        // path and fn start as the resolved path and display name; both are
                        // replaced below when the image is copied.
                        String path = Utils.getRealPathFromURI(this, data.getData());
                        String fn = Utils.getFilenameFromPath(this, data.getData());
                        // When the resolved path is still a content: URI with the matched prefix,
                        // the image is copied into a local JPEG at quality 85. The attachment then
                        // points at that file: URI with the name UUID plus "gallery.jpg".
                        if (path.toLowerCase().contains("content://com.google.android")) {
                            tempOutputFileGuid = UUID.randomUUID().toString()+"gallery";
                            outputFileUri = Utils.getOutputMediaFileUri(Utils.MEDIA_TYPE_IMAGE, tempOutputFileGuid, this);
                            InputStream stream = getContentResolver().openInputStream(Uri.parse(path));
                            // A null stream leaves path and fn unchanged, so the content string
                            // itself is attached.
                            if (stream != null) {
                                File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES), "DraftlineSmartSystems");

                                // A failure to create the directory is only logged.
                                if (!mediaStorageDir.exists()) {
                                    if (!mediaStorageDir.mkdirs()) {
                                        if (!mediaStorageDir.mkdir()) {
                                            Utils.l("failed to create mediaStorage directory");
                                        }
                                    }
                                }

                                File mediaFile = new File(outputFileUri.getPath());
                                if (!mediaFile.exists())
                                    mediaFile.createNewFile();

                                // If the stream is not a decodable image, decodeStream returns
                                // null and compress throws. The catch then drops this pick without
                                // adding anything.
                                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                stream.close();

                                FileOutputStream fileOutputStream = new FileOutputStream(mediaFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                                fileOutputStream.close();

                                // The bitmap is freed at once because only the written file is
                                // used from here.
                                bitmap.recycle();
                                path = outputFileUri.toString();
                                fn = tempOutputFileGuid+".jpg";
                            }
                        }
                        Uri fileUri = Uri.parse(path);
                        lstAttachedFiles.add(fileUri);
                        // Names are lowercased so the .jpg/.png checks in onCallBack also match
                        // upper-case extensions.
                        lstOutputFilenames.add(fn.toLowerCase());
                        LoadAttachedImages();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (requestCode == Const.RESULT_SELECT_FILE) {
                if (data != null && data.getData() != null) {
                    // Files are attached as resolved, without copying.
                    String path = Utils.getRealPathFromURI(this, data.getData());
                    String fn = Utils.getFilenameFromPath(this, data.getData());
                    Uri fileUri = Uri.parse(path);
                    lstAttachedFiles.add(fileUri);
                    lstOutputFilenames.add(fn.toLowerCase());
                    LoadAttachedImages();
                }
            }
        }
    }

    @Override
    public void onS3CallBack(AmazonUtils.S3TaskResult result) {
        // A failed upload is only reported, and processed does not grow. For example, 3
        // attachments with one failure stop at 2 of 3, so the screen stays open.
        if (result.getErrorMessage()!=null)
            Toast.makeText(MessageCompose.this, result.getErrorMessage(), Toast.LENGTH_LONG).show();
        else{
            Toast.makeText(MessageCompose.this, R.string.upload_done, Toast.LENGTH_SHORT).show();
            processed++;
            if (processed>=toProcess) // if all files are processed, delete the photos from the phone
                deletePhotosAndFinish();
        }
    }

    /**
     * Runs only after every upload succeeded. It deletes each file the app made itself (camera
     * shots and copies of cloud images, the file: URIs; a picked photo or file is the user's and
     * stays), then everything in the Pictures subfolder. If that folder is missing, listFiles
     * returns null and the loop throws into the catch. The lists are still reset and the screen
     * still finishes.
     */
    private void deletePhotosAndFinish(){
        try {
            for (int i = 0; i < lstAttachedFiles.size(); i++)
                if ("file".equals(lstAttachedFiles.get(i).getScheme()))
                    deleteFileFromPhone(new File(lstAttachedFiles.get(i).getPath()));

            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.beltetix.android");
            File[] files = f.listFiles();
            for (File file : files)
                deleteFileFromPhone(file);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        lstAttachedFiles = new Vector<Uri>();
        lstOutputFilenames = new Vector<String>();
        finishActivity();
    }

    /**
     * The outcome is only logged; a missing or undeletable file does not stop the caller's loop.
     */
    private void deleteFileFromPhone(File fdelete) {
        if (fdelete.exists()) {
            if (fdelete.delete())
                Utils.l("file Deleted :" + fdelete.getPath());
            else
                Utils.l("file not Deleted :" + fdelete.getPath());
        } else {
            Utils.l("file not found :" + fdelete.getPath());
        }
    }

    private void finishActivity(){
        // Messages and replies return to the message list with "reload". CLEAR_TOP closes
        // activities above an existing list instance. Notes just close back to the caller.
        if (!isNote){
            Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("reload", true);
            startActivity(intent);
        }
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_compose_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar send item takes the same path as the button, including the in-flight guard.
        if (id == R.id.menuItemSend) {
            sendMessage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
