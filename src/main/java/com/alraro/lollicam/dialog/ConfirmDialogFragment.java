/*
 * Builds a confirmation dialog with a positive button and a Cancel button. Callers call setup and
 * setCallback before showing it. Title, message and type go into the saved-state bundle and are
 * read back in onCreate, so they survive the fragment being recreated. The Runnable lives only in
 * a field, so on a recreated instance the positive button runs nothing unless setCallback is
 * called on that new instance.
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
 * Asks before doing something: the positive button runs the runnable given to
 * {@link #setCallback(Runnable)}, Cancel does nothing. {@link #TYPE_CONFIRM} shows OK / Cancel,
 * {@link #TYPE_DELETE} Delete / Cancel.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public static final int TYPE_CONFIRM = 0;
    public static final int TYPE_DELETE = 1;

    private static final String STATE_TITLE = "title";
    private static final String STATE_MESSAGE = "message";
    private static final String STATE_TYPE = "type";

    private Runnable onConfirm;
    private String title;
    private String message;
    /**
     * Stays TYPE_CONFIRM when setup is never called, so the button reads OK by default.
     */
    private int type = TYPE_CONFIRM;

    public void setCallback(Runnable runnable) {
        onConfirm = runnable;
    }

    /** Title (null for none), message and {@link #TYPE_CONFIRM} or {@link #TYPE_DELETE}. */
    public void setup(String title, String message, int type) {
        this.title = title;
        this.message = message;
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, and the values from setup stand; on recreation the
        // saved values replace them.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(STATE_TITLE);
            message = savedInstanceState.getString(STATE_MESSAGE);
            type = savedInstanceState.getInt(STATE_TYPE, TYPE_CONFIRM);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TITLE, title);
        outState.putString(STATE_MESSAGE, message);
        outState.putInt(STATE_TYPE, type);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setMessage(message);
        // TextUtils.isEmpty treats null and "" alike, so either leaves the dialog with no title
        // area.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // Any type other than TYPE_DELETE gets the OK label; for example, a type of 2 shows OK,
        // not Delete.
        builder.setPositiveButton(type == TYPE_DELETE ? R.string.dialog_delete : R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no callback set, tapping the positive button only closes the
                        // dialog.
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                });
        // A null listener makes Cancel just close the dialog without running anything.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        return builder.create();
    }
}
