/*
 * Builds and shows an alert titled with the change-log label and the app's version, with the
 * change-log text as its message and an OK button that only dismisses it.
 */
package com.beltetix.android.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.beltetix.android.R;
import com.beltetix.android.utils.Utils;

/**
 * Shows what changed in this version of the app.
 */
public class ChangeLogDialog {
    private final Context context;

    public ChangeLogDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.change_log) + " " + Utils.getAppVersion(context))
                .setMessage(R.string.changelog_text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
