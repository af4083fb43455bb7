/*
 * Shows the changelog text in a one-button dialog over the given activity; each show() builds a
 * new dialog, and its OK button only closes it.
 */
package com.velneza.panicbutton.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.velneza.panicbutton.R;

public class ChangeLogDialog {
    private final Activity activity;

    public ChangeLogDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
