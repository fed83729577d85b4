/*
 * Shows one message thread passed in as JSON under EXTRA_MESSAGE: its "title" becomes the screen
 * title and its "id" selects the thread. LoadData asks the server for the thread. onCallBack adds
 * a display date, the parent id and a boolean received flag to each message, fills the list, then
 * calls SetMessageAsRed for the thread. Pull-to-refresh repeats the load, and onActionAddClick
 * opens MessageCompose as a reply.
 */
package com.beltetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltetix.android.adapters.ChatMessagesAdapter;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailsActivity extends ToolbarActivity implements AsyncTaskListener<Boolean, JSONObject> {

    private ListView lvData;
    private JSONArray messages;
    public static final String EXTRA_MESSAGE = "mainMessageThread";
    private JSONObject parent;
    private Date date;
    private int messageThreadId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        setMenu(true);
        try {
            // One padding dimension serves as both the gap between rows and the list's inner
            // padding.
            int p = getResources().getDimensionPixelSize(R.dimen.padding);
            // A missing title or id throws into the catch below, leaving the list unset and
            // nothing loaded.
            parent = new JSONObject(getIntent().getExtras().getString(EXTRA_MESSAGE));

            setTitle(parent.getString("title"));
            messageThreadId = parent.getInt("id");

            lvData = (ListView) findViewById(R.id.lvMessages);
            lvData.setBackgroundColor(getResources().getColor(R.color.light_gray));
            lvData.setDividerHeight(p);
            lvData.setPadding(p, p, p, p);

            ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setColorSchemeResources(R.color.blue, R.color.red);
            ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    LoadData(Integer.toString(messageThreadId));
                }
            });

            LoadData(Integer.toString(messageThreadId));
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void LoadData(String messageThreadId){
        ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setRefreshing(true);
        new CallApi(MessageDetailsActivity.this, "TechnicianAPIver2.GetMessageThread", MessageDetailsActivity.this).execute(messageThreadId);
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jResponse) {
        if (isError){
            ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setRefreshing(false);
            if (jResponse != null && jResponse.has("message"))
                Toast.makeText(this, jResponse.optString("message"), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(MessageDetailsActivity.this, R.string.error_loading_data, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            if ("TechnicianAPIver2.SendMessage".endsWith(jResponse.getString("method"))){
                LoadData(Integer.toString(messageThreadId));
                Toast.makeText(getApplicationContext(), R.string.msg_sent, Toast.LENGTH_LONG).show();
            }
            else if ("TechnicianAPIver2.GetMessageThread".endsWith(jResponse.getString("method"))) {
                // A missing "result" array throws JSONException, handled by the catch that stops
                // the spinner.
                JSONArray array = jResponse.getJSONArray("result");
                Log.d("array", array.toString());
                PrepareForAdapter(array);
                Log.d("messages", messages.toString());
                ChatMessagesAdapter messagesAdapter = new ChatMessagesAdapter(MessageDetailsActivity.this, messages);
                lvData.setAdapter(messagesAdapter);
                ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setRefreshing(false);
                // The thread is marked only after its messages are on screen.
                new CallApi(this, "TechnicianAPIver2.SetMessageAsRed" , MessageDetailsActivity.this).execute(Integer.toString(messageThreadId));
            }
            else if ("TechnicianAPIver2.SetMessageAsRed".endsWith(jResponse.getString("method"))){

            }
        } catch (JSONException e) {
            ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setRefreshing(false);
            Toast.makeText(MessageDetailsActivity.this, R.string.error_parsing_data, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void PrepareForAdapter(JSONArray array) {
        // The stored array is the same object the adapter receives, so the keys added below are
        // what it reads.
        this.messages = array;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd, HH:mm", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        formatter.setTimeZone(tz);
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject line = array.getJSONObject(i);
                // dateUtc is parsed in the device zone, then shifted by that zone's offset at that
                // instant, turning a UTC wall time into local time. For example, at UTC+2, 10:00
                // becomes 12:00.
                date = f.parse(line.getString("dateUtc"));
                int timeOffset = tz.getOffset(date.getTime());
                // Times up to two weeks old read as relative text in minute steps; older ones fall
                // back to an absolute date with the year.
                line.put("date", DateUtils.getRelativeDateTimeString(this, new Date(date.getTime() + timeOffset).getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS*2, DateUtils.FORMAT_SHOW_YEAR));
                line.put("parentid", parent.optInt("id", 0));
                // Only 1 counts as received; any other or absent value becomes false.
                line.put("isReceived", line.optInt("isReceived") == 1 ? true : false);
            }
            catch (Exception e){
                // A bad row keeps whatever keys were added before the failure, and the loop moves
                // on.
                e.printStackTrace();
            }
        }
    }

    public void onActionAddClick(View btn){
        // MessageCompose reads the sender name, uid, image URL and title from the passed JSON, and
        // a thread id of 0 or more makes it a reply. "attach" set to false keeps its attachment
        // chooser closed.
        Intent intent = new Intent(getApplicationContext(), MessageCompose.class);
        intent.putExtra("attach", false);
        intent.putExtra("msg", parent.toString());
        intent.putExtra("messageThreadId", messageThreadId);
        startActivity(intent);
    }
}
