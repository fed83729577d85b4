/*
 * Robolectric tests of messaging run against the test server. They cover the thread list, a
 * thread's messages and its read state, replies, new messages with a camera photo or a picked
 * file, and failures caused by an expired token. The helpers share the common steps: loaded waits
 * until a screen's message list holds an exact number of rows, openThread starts the details
 * screen for a thread given as JSON, newMessage opens the compose screen from a list screen and
 * waits for its recipients, and pickRecipient chooses one by position. Results are checked in the
 * adapters, in the recorded SendMessage and SetMessageAsRed calls, and in the server's message
 * state and file store. Docs acts as the document provider for the file-picker test.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTestBase {
    /**
     * Thread 1 in the JSON form the details screen takes: id 1, from user 201, with an empty image
     * URL.
     */
    private static final String THREAD_1 = "{\"id\":1,\"title\":\"Coupler washers\",\"fromName\":\"Sam Manager\",\"fromUid\":201,\"imageUrl\":\"\"}";

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListView loaded(Activity screen, int rows) {
        ListView list = screen.findViewById(R.id.lvMessages);
        // Waits for an exact count, so a list that is still loading, or that holds extra rows,
        // keeps the wait going; the description reads, for example, "2 rows".
        waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static MessageDetailsActivity openThread(String thread) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailsActivity.class);
        // The thread goes in as a JSON string, the same form the list passes on when a row is
        // clicked.
        intent.putExtra(MessageDetailsActivity.EXTRA_MESSAGE, thread);
        return start(MessageDetailsActivity.class, intent);
    }

    private static MessageCompose newMessage(MessagesActivity list) {
        list.findViewById(R.id.fabAdd).performClick();
        // The started intent is replayed to build the compose screen, which then loads its
        // recipients.
        MessageCompose compose = start(MessageCompose.class, nextStarted(MessageCompose.class));
        AutoCompleteTextView to = compose.findViewById(R.id.ddlServiceManagers);
        // Recipients load after start, and until then the field has no adapter.
        waitFor("service managers", () -> to.getAdapter() != null);
        return compose;
    }

    private static void pickRecipient(MessageCompose compose, int index) {
        AutoCompleteTextView to = compose.findViewById(R.id.ddlServiceManagers);
        // The click opens the dropdown; the wait makes sure its rows exist before one is selected.
        to.performClick();
        waitFor("recipient list", to::isPopupShowing);
        to.setListSelection(index);
        // performCompletion commits the selected row into the field, as a tap on that row would.
        to.performCompletion();
    }

    @Test
    public void threadListOpensAThreadAndMarksItRead() throws Exception {
        MainActivity main = login();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        MessagesActivity screen = start(MessagesActivity.class, nextStarted(MessagesActivity.class));
        // The seed gives this user one thread.
        ListView list = loaded(screen, 1);
        // Builds the row view from the adapter without a recycled view, so its texts can be read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sam Manager", text(row, R.id.tvFrom));
        assertEquals("Coupler washers", text(row, R.id.tvSubject));
        assertEquals("Ordered 50, they arrive on Friday.", text(row, R.id.tvBody));
        assertFalse(text(row, R.id.tvTime).isEmpty());

        // The click passes the thread to the details screen as JSON under mainMessageThread.
        list.performItemClick(row, 0, 0);
        Intent open = nextStarted(MessageDetailsActivity.class);
        JSONObject thread = new JSONObject(open.getStringExtra("mainMessageThread"));
        assertEquals(1, thread.getInt("id"));
        assertEquals(201, thread.getInt("fromUid"));
        MessageDetailsActivity details = start(MessageDetailsActivity.class, open);
        assertEquals("Coupler washers", details.getTitle().toString());
        // Thread 1 holds two messages: item 0 sent by this user and item 1 received.
        ListView messages = loaded(details, 2);
        View mine = messages.getAdapter().getView(0, null, messages);
        View theirs = messages.getAdapter().getView(1, null, messages);
        assertFalse(((JSONObject) messages.getAdapter().getItem(0)).getBoolean("isReceived"));
        assertTrue(((JSONObject) messages.getAdapter().getItem(1)).getBoolean("isReceived"));
        assertEquals("We are low on coupler washers, can you order more?", text(mine, R.id.tvMessageText));
        assertEquals("Sam Manager", text(theirs, R.id.tvMessageFrom));
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.tvMessageTime).getVisibility());
        assertFalse(text(theirs, R.id.tvMessageTime).isEmpty());

        // Waits until every message addressed to user 101 is marked read on the server, not only
        // the messages of this thread.
        waitFor("read state", () -> server.state.messages.stream().allMatch(m -> m.optInt("toUid") != 101 || m.optBoolean("read")));
        // The first param of the first SetMessageAsRed call is the thread id.
        assertEquals(1, server.callsTo("SetMessageAsRed").get(0).params.getInt(0));
    }

    @Test
    public void replyFromAThreadShowsInTheThread() throws Exception {
        login();
        MessageDetailsActivity details = openThread(THREAD_1);
        loaded(details, 2);
        // On this screen the add button starts a reply, not a new thread.
        details.findViewById(R.id.fabAdd).performClick();
        Intent reply = nextStarted(MessageCompose.class);
        // The default is -1, so getting 1 shows the thread id was passed.
        assertEquals(1, reply.getIntExtra("messageThreadId", -1));
        MessageCompose compose = start(MessageCompose.class, reply);
        assertEquals("Reply to Sam Manager", compose.getTitle().toString());
        // A reply keeps the thread's subject, so the subject field is hidden.
        assertEquals(View.GONE, compose.findViewById(R.id.edtSubject).getVisibility());
        ((EditText) compose.findViewById(R.id.edtBody)).setText("Thanks, I will pick them up.");
        compose.findViewById(R.id.btnSend).performClick();

        // Sending goes back to the list with reload set.
        assertTrue(nextStarted(MessagesActivity.class).getBooleanExtra("reload", false));
        JSONArray sent = server.callsTo("SendMessage").get(0).params;
        // In the SendMessage params, index 0 is the recipient's uid, here 201 (the sender of
        // thread 1), and index 4 is the thread id, 1 for this reply.
        assertEquals(201, sent.getInt(0));
        assertEquals(1, sent.getInt(4));
        // Reopening the thread loads it again from the server, now with three messages; the reply
        // is last and marked as not received.
        ListView messages = loaded(openThread(THREAD_1), 3);
        JSONObject last = (JSONObject) messages.getAdapter().getItem(2);
        assertEquals("Thanks, I will pick them up.", last.getString("body"));
        assertFalse(last.getBoolean("isReceived"));
    }

    @Test
    public void newMessageWithAPhotoIsSentUploadedAndListed() throws Exception {
        login();
        // The controller is kept so that a later intent can be delivered to this same screen.
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class).setup();
        MessagesActivity screen = controller.get();
        loaded(screen, 1);
        MessageCompose compose = newMessage(screen);
        // Row 1 is Dana Dispatch, and the send below goes to uid 202.
        pickRecipient(compose, 1);
        assertEquals("Dana Dispatch", ((TextView) compose.findViewById(R.id.ddlServiceManagers)).getText().toString());
        ((EditText) compose.findViewById(R.id.edtSubject)).setText("Keg coupler");
        ((EditText) compose.findViewById(R.id.edtBody)).setText("The coupler at the bar leaks.");

        compose.findViewById(R.id.fabCamera).performClick();
        // The camera is started for a result; nothing runs it under Robolectric, so the test plays
        // its part.
        ShadowActivity.IntentForResult camera = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app picks the photo's file name and passes it as the output URI, whose last segment
        // is that name.
        String photo = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // Writes a real JPEG where the app will look for it: the name without .jpg is the base
        // that getOutputMediaFile takes, so a.jpg gives a.
        try (OutputStream out = new FileOutputStream(Utils.getOutputMediaFile(Utils.MEDIA_TYPE_IMAGE, photo.replace(".jpg", ""), compose))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app has to take the photo from the file it
        // named.
        shadowOf(compose).receiveResult(camera.intent, Activity.RESULT_OK, null);
        GridView attached = compose.findViewById(R.id.gvAttachedImages);
        assertEquals(View.VISIBLE, attached.getVisibility());
        // The photo shows as a single attached image.
        assertEquals(1, attached.getAdapter().getCount());

        compose.findViewById(R.id.btnSend).performClick();
        Intent back = nextStarted(MessagesActivity.class);
        assertTrue(back.getBooleanExtra("reload", false));
        JSONArray sent = server.callsTo("SendMessage").get(0).params;
        assertEquals(202, sent.getInt(0));
        // -1 at index 4 marks a new thread rather than a reply. Index 3 lists attachment names,
        // each followed by a comma, so one photo p.jpg becomes "p.jpg,".
        assertEquals(-1, sent.getInt(4));
        assertEquals(photo + ",", sent.getString(3));
        // the seed holds threads 1 and 2: the new one is 3
        assertEquals(List.of("messages/3/" + photo), server.s3.keys("messages/3/"));
        // The uploaded object is not empty.
        assertTrue(server.s3.get("messages/3/" + photo).data.length > 0);

        // Delivers the reload intent to the open list screen, which must fetch again and show the
        // new thread first of two.
        controller.newIntent(back);
        ListView list = loaded(screen, 2);
        JSONObject top = (JSONObject) list.getAdapter().getItem(0);
        assertEquals("Keg coupler", top.getString("title"));
        assertEquals("Dana Dispatch", top.getString("fromName"));
    }

    /** The device's documents: content://docs/<path> is the file at that path. */
    public static class Docs extends ContentProvider {
        /**
         * Returning true reports the provider as ready.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getPath(), uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * The other operations do nothing, since the picker test only queries.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPickedFileIsSentAfterAFailedTryAndStaysOnTheDevice() throws Exception {
        login();
        MessageCompose compose = newMessage(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        pickRecipient(compose, 0);
        ((EditText) compose.findViewById(R.id.edtSubject)).setText("Invoice");
        // A small PDF file in the temp directory, deleted when the JVM exits, is the document to
        // attach.
        File doc = File.createTempFile("invoice", ".pdf");
        doc.deleteOnExit();
        Files.write(doc.toPath(), "%PDF-1.4".getBytes());
        // Registers Docs under the authority docs, so the URI below resolves through it.
        Robolectric.setupContentProvider(Docs.class, "docs");
        compose.findViewById(R.id.fabFile).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        // The picker asks for any type.
        assertEquals("*/*", picker.intent.getType());
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs" + doc.getPath())));

        // the server refuses the first try: the screen is free for the next one
        String token = LUser.Token;
        // The real token is kept and restored after the refusal, so only the first send fails.
        LUser.Token = "expired";
        compose.findViewById(R.id.btnSend).performClick();
        waitFor("refusal", () -> "Invalid or expired token".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the progress bar is hidden, which leaves the user free to send again.
        assertEquals(View.GONE, compose.findViewById(R.id.progressBar).getVisibility());
        LUser.Token = token;
        compose.findViewById(R.id.btnSend).performClick();
        nextStarted(MessagesActivity.class);
        // The retry created thread 3, whose folder holds just the picked file under its own name.
        assertEquals(List.of("messages/3/" + doc.getName()), server.s3.keys("messages/3/"));
        // Sending must not delete the picked file.
        assertTrue(doc.exists());
    }

    @Test
    public void aThreadThatFailsToLoadStopsTheSpinner() {
        login();
        // Set before the screen opens, so its first load is refused.
        LUser.Token = "expired";
        MessageDetailsActivity details = openThread(THREAD_1);
        waitFor("refusal", () -> "Invalid or expired token".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal must end the pull-to-refresh spinner.
        assertFalse(((SwipeRefreshLayout) details.findViewById(R.id.swipeRefresh)).isRefreshing());
    }

    @Test
    public void newMessageNeedsRecipientSubjectAndBody() {
        login();
        MessageCompose compose = newMessage(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        View send = compose.findViewById(R.id.btnSend);
        // Each click stops at the first missing field, in the order recipient, subject, body, and
        // says which one in a toast.
        send.performClick();
        assertEquals(compose.getString(R.string.select_recipient), ShadowToast.getTextOfLatestToast());
        pickRecipient(compose, 0);
        send.performClick();
        assertEquals(compose.getString(R.string.enter_subject), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.edtSubject)).setText("Keg coupler");
        send.performClick();
        assertEquals(compose.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast());
        // None of the refused clicks sent anything, and the screen stays open.
        assertTrue(server.callsTo("SendMessage").isEmpty());
        assertFalse(compose.isFinishing());
    }
}
