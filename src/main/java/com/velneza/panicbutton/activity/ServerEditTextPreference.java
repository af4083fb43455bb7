package com.velneza.panicbutton.activity;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The server address and port: their dialog, change_settings_dialog, has an edit field of its own.
 * The preference's own field is kept in that dialog out of sight, since the dialog asks it for the
 * keyboard and the framework's container for it has no public id.
 */
public class ServerEditTextPreference extends EditTextPreference {
    public ServerEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        // The field is added to the dialog's root, which must be a ViewGroup, and hidden there;
        // the layout's own field is what the user edits.
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }
}
