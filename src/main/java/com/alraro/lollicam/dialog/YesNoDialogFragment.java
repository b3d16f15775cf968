package com.alraro.lollicam.dialog;

/**
 * A server notice with OK and Cancel, each running its own parsed link action.
 */
public class YesNoDialogFragment extends NoticeDialogFragment {

    /** Run when Cancel is tapped. */
    public void setNegativeAction(Runnable action) {
        setNegativeActionInternal(action);
    }

    @Override
    protected boolean hasNegativeButton() {
        return true;
    }
}
