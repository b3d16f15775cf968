package com.alraro.lollicam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alraro.lollicam.R;

/**
 * A modal busy dialog: a spinner over the dimmed screen, no frame. Callers usually make it not
 * cancelable and dismiss it when the work ends.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context, R.style.LollicamProgressDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        CharSequence message = getMessage();
        TextView messageView = findViewById(R.id.progress_message);
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /** Text under the spinner; none here. */
    protected CharSequence getMessage() {
        return null;
    }
}
