/*
 * Lists the user's message threads from TechnicianAPIver2.GetMessages, loaded at start, on
 * pull-to-refresh and on a "reload" intent. Each load goes through CallApi with this activity as
 * the listener. onCallBack then stops the refresh spinner and either shows an error toast or
 * replaces the list adapter. A tapped row's JSON goes as a string to MessageDetailsActivity.
 */
package com.beltetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltetix.android.adapters.MessagesAdapter;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;

import org.json.JSONObject;

/**
 * The user's message threads. A tap opens the thread; the add button writes a new message, which
 * comes back here with "reload".
 */
public class MessagesActivity extends ToolbarActivity implements AsyncTaskListener<Boolean, JSONObject> {

    private ListView lvMessages;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        setTitle(R.string.messages);
        setMenu(true);

        lvMessages = (ListView) findViewById(R.id.lvMessages);
        lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are the thread JSON objects, so the whole thread travels as
                // text in the extra.
                JSONObject thread = (JSONObject) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getApplicationContext(), MessageDetailsActivity.class);
                intent.putExtra(MessageDetailsActivity.EXTRA_MESSAGE, thread.toString());
                startActivity(intent);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.red);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LoadData();
            }
        });

        LoadData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent delivered to this running instance.
        setIntent(intent);
        if (intent.getBooleanExtra("reload", false))
            LoadData();
    }

    private void LoadData() {
        swipeRefresh.setRefreshing(true);
        // No parameters are passed; the result arrives in onCallBack.
        new CallApi(MessagesActivity.this, "TechnicianAPIver2.GetMessages", MessagesActivity.this).execute();
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jResponse) {
        // The spinner is stopped first so that it also clears on errors.
        swipeRefresh.setRefreshing(false);
        if (isError) {
            // The server's own message is shown in preference to the generic text.
            if (jResponse != null && jResponse.has("message"))
                Toast.makeText(this, jResponse.optString("message"), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(MessagesActivity.this, R.string.error_loading_data, Toast.LENGTH_LONG).show();
            return;
        }

        // Each successful load builds a new adapter from the "result" array instead of updating
        // the old one.
        lvMessages.setAdapter(new MessagesAdapter(MessagesActivity.this, 1, jResponse.optJSONArray("result")));
    }

    /** The add button: a new message. */
    public void onActionAddClick(View btn) {
        startActivity(new Intent(getApplicationContext(), MessageCompose.class));
    }
}
