/*
 * Shows one message with a single OK button. The message and the finish flag are stored in the
 * fragment arguments by newInstance, so they survive recreation without any saved-state code. When
 * finish is true, tapping OK also ends the host activity.
 */
package com.alraro.lollicam.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.alraro.lollicam.R;

/**
 * A warning (low memory, low battery, ...) with one OK button. Made with finish = true, OK also
 * closes the activity.
 */
public class LowMemoryDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_FINISH = "finish";

    public static LowMemoryDialog newInstance(String message, boolean finish) {
        LowMemoryDialog dialog = new LowMemoryDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_FINISH, finish);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Guards against an instance built without newInstance: an empty bundle gives a null
        // message and finish = false.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Declared final so the click listener below can capture it.
        final boolean finish = args.getBoolean(ARG_FINISH, false);
        return new AlertDialog.Builder(requireActivity())
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // By the time of the click the fragment may be detached, in which case
                        // getActivity() returns null and nothing is finished.
                        FragmentActivity activity = getActivity();
                        if (finish && activity != null) {
                            activity.finish();
                        }
                    }
                })
                .create();
    }
}
