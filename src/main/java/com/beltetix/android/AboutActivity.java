package com.beltetix.android;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;

import java.util.Calendar;

import org.json.JSONArray;

public class AboutActivity extends ToolbarActivity {

    Spinner spinner;
    private JSONArray languages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        this.setTheme(R.style.BDPTheme);

        setContentView(R.layout.activity_about);

        Calendar now = Calendar.getInstance();
        TextView tvCopyRight = (TextView) findViewById(R.id.tvCopyright);
        tvCopyRight.setText(getString(R.string.copyright, now.get(Calendar.YEAR)));

        setTitle(R.string.about);

        setMenu(true);

        TextView lastLocation = (TextView) findViewById(R.id.tvLastKnownLocation);
        final TextView appVersion = (TextView) findViewById(R.id.tvAppVersion);

        try {

            appVersion.setText(Utils.getAppVersion(this));

            // The address is rendered as HTML; when a location time is recorded (above 0) it is
            // appended on a new line via a br tag, otherwise only the address shows.
            lastLocation.setText(Html.fromHtml(LUser.lastAddress + (LUser.lastLocationTime > 0 ? "<br/>" + Utils.formatDateTime(LUser.lastLocationTime) : "")));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void clearCachedImages(View view) {
        Global.imageLoader.clearDiskCache();
        Global.imageLoader.clearMemoryCache();
    }
}
