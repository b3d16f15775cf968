package com.alraro.lollicam.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.alraro.lollicam.R;

/**
 * Shown when the camera was paused after a while without a touch. "Continue", or backing out of
 * the dialog, runs the confirm runnable (which resumes the camera) once per showing.
 */
public class InteractionDialog extends DialogFragment {

    private Runnable confirmRunnable;
    private boolean confirmed;

    public void setConfirmRunnable(Runnable runnable) {
        confirmRunnable = runnable;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        confirmed = false;
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_no_interaction_title)
                .setMessage(R.string.dialog_no_interaction_message)
                .setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirm();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        confirm();
    }

    private void confirm() {
        if (!confirmed) {
            confirmed = true;
            if (confirmRunnable != null) {
                confirmRunnable.run();
            }
        }
    }
}
