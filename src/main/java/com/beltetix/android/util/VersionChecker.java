/*
 * Compares the installed versionCode with a build number that the RPC host returns as plain text.
 * When the server's number is higher, it shows a dialog offering to open the app's store page. The
 * installed number is kept in a static field that the Volley response listener reads later.
 */
package com.beltetix.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.utils.Const;

public class VersionChecker {
    static String buildNumberUrl = Const.getRpcHost() + "app.build";
    static int buildNumber = 0;

    public static void check (final Context ctx) {

        try {

            // Read before the request is queued so the listener has a number to compare against;
            // if this lookup throws, no request is sent.
            buildNumber = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionCode;

            StringRequest request = new StringRequest(Request.Method.GET,
                    buildNumberUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // trim removes surrounding whitespace such as a trailing newline.
                                // For example, installed 41 and reply "42\n" give 42 > 41 and a
                                // dialog, while a reply of "41" or "abc" shows nothing.
                                int buildNum = Integer.parseInt(response.trim());
                                if (buildNumber < buildNum) {
                                   showDownloadDialog(ctx);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            // Volley delivers the reply on the main thread, so the dialog can be built there; ctx
            // must be able to host a dialog, such as an Activity.
            Global.sInstance.addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    private static void showDownloadDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.update_available);
        builder.setMessage(R.string.download_now);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getApkDownloadUrl()));
                        ctx.startActivity(i);
                    }
                }).setNegativeButton(R.string.no, null);
        builder.show();
    }

    public static String getApkDownloadUrl() {
        return "https://play.google.com/store/apps/details?id=com.beltetix.android";
    }
}
