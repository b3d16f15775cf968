/*
 * Base for server notice dialogs. Callers set the notice id, the message and the actions before
 * showing. Subclasses only decide through hasNegativeButton whether a Cancel button appears. The
 * id and the message are written to the saved-state bundle and restored in onCreate. The two
 * Runnables are kept only in fields, so a recreated dialog's buttons run nothing until the actions
 * are set again. Each button runs its action from its click listener through the null-safe run
 * helper.
 */
package com.alraro.lollicam.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.alraro.lollicam.R;

/**
 * A server notice with a message and its buttons; each button runs its action (a parsed link:
 * open a page, the store, close the app...) after the dialog closes. Subclasses choose the
 * buttons.
 */
public abstract class NoticeDialogFragment extends DialogFragment {

    private static final String STATE_NOTICE_ID = "noticeId";
    private static final String STATE_MESSAGE = "message";

    private String noticeId;
    private String message;
    private Runnable positiveAction;
    private Runnable negativeAction;

    /** The notice this dialog shows (kept with the dialog's state). */
    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Run when OK is tapped. */
    public void setPositiveAction(Runnable action) {
        positiveAction = action;
    }

    /**
     * Protected so that only subclasses can set it: YesNoDialogFragment exposes it, while
     * OkDialogFragment never sets it and shows no Cancel.
     */
    protected void setNegativeActionInternal(Runnable action) {
        negativeAction = action;
    }

    /**
     * Read each time onCreateDialog builds the dialog; true adds the Cancel button wired to the
     * negative action.
     */
    protected abstract boolean hasNegativeButton();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            noticeId = savedInstanceState.getString(STATE_NOTICE_ID);
            message = savedInstanceState.getString(STATE_MESSAGE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_NOTICE_ID, noticeId);
        outState.putString(STATE_MESSAGE, message);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(positiveAction);
                    }
                });
        // Without a negative button, negativeAction is never reached even if it was set.
        if (hasNegativeButton()) {
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    run(negativeAction);
                }
            });
        }
        return builder.create();
    }

    /**
     * A null action leaves the button with only its default job of closing the dialog.
     */
    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
