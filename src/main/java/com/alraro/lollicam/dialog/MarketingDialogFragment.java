/*
 * Shows a fixed message, with a member-code line added when the arguments carry a code. The code
 * travels in the fragment arguments set by newInstance, so it survives recreation. The dismiss
 * listener is only a field and is not kept across recreation. The listener is called from
 * onDismiss, which covers both the OK button and cancelling.
 */
package com.alraro.lollicam.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.alraro.lollicam.R;

/**
 * Shown when a partner (marketing) sticker is picked: says the stickers are for registered
 * partner members and shows the member code when there is one. The dismiss listener is told
 * however the dialog closes.
 */
public class MarketingDialogFragment extends DialogFragment {

    private static final String ARG_CODE = "code";

    /**
     * Not saved with the fragment, so a recreated instance has no listener until
     * setDismissListener is called again.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public static MarketingDialogFragment newInstance(String code) {
        MarketingDialogFragment fragment = new MarketingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments the code is null and the code line is skipped.
        String code = getArguments() != null ? getArguments().getString(ARG_CODE) : null;
        String message = getString(R.string.dialog_marketing_message);
        // A null or empty code adds nothing. For code "A1", the message gets a blank line and then
        // the dialog_marketing_code string with "A1" filled in.
        if (!TextUtils.isEmpty(code)) {
            message += "\n\n" + getString(R.string.dialog_marketing_code, code);
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_marketing_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismiss handling runs first, then the listener gets the same dialog.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
