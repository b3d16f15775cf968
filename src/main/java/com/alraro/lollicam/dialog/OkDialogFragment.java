package com.alraro.lollicam.dialog;

/**
 * A server notice with a single OK button that runs its parsed link action.
 */
public class OkDialogFragment extends NoticeDialogFragment {

    @Override
    protected boolean hasNegativeButton() {
        return false;
    }
}
