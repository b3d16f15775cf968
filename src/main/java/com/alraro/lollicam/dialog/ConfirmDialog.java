package com.alraro.lollicam.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.alraro.lollicam.R;

/**
 * Tells that a newly marked filter is being downloaded; OK closes it. The download itself goes
 * on whatever the user does.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context) {
        super(context);
        setTitle(R.string.dialog_new_filter_title);
        setMessage(context.getString(R.string.dialog_new_filter_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_ok), (DialogInterface.OnClickListener) null);
    }
}
