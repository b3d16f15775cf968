package com.alraro.lollicam.dialog;

import android.content.Context;

import com.alraro.lollicam.R;

/**
 * The busy dialog shown while a photo, GIF or video is written: the spinner with "Saving…".
 */
public class SavingProgressDialog extends ProgressDialog {

    public SavingProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected CharSequence getMessage() {
        return getContext().getString(R.string.dialog_saving);
    }
}
