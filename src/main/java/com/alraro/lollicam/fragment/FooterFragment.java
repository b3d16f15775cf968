package com.alraro.lollicam.fragment;

import android.view.MotionEvent;

import com.alraro.lollicam.base.BaseFragment;

/**
 * Base of the screens MainFragment lays over the camera after a capture (PhotoPreviewFragment,
 * VideoPreviewFragment). MainFragment keeps the current one as its preview fragment and talks to it
 * through these members: it hands over touches, tells it when the preview video is ready, asks
 * for the shown type and closes a popup on back.
 */
public abstract class FooterFragment extends BaseFragment {

    /** What the preview currently shows and would save: "image/jpeg", "image/gif" or "video/mp4". */
    protected String mimeType;

    /** Set from the "KeyTutorial" argument while the camera tutorial runs. */
    protected boolean tutorialMode = false;

    /** The name MainFragment tells the previews apart by. */
    public abstract String getName();

    public String getMimeType() {
        return mimeType;
    }

    /** A touch on the camera screen while this preview is up. */
    public void deliverTouchEvent(MotionEvent event) {
    }

    /** The host's preview video (or the GL loop of the capture) is ready to be shown. */
    public void onPreviewShown() {
    }

    /** The host's looping preview has played through once. */
    public void onLoopFinished() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public boolean isFullscreen() {
        return false;
    }

    /** Whether the activity's pager may be swiped while this preview is up. */
    public boolean isSwipeEnabled() {
        return true;
    }

    /** A preview has no popup of its own; the back key then closes the preview itself. */
    public boolean hasPopup() {
        return false;
    }

    public void hidePopup() {
    }

    /** Asked by the host when the footer should redraw; the previews keep nothing to redraw. */
    public void refresh() {
    }

    /** True while a dialog may still be shown: added and the host's state not yet saved. */
    protected boolean canShowDialog() {
        return isAdded() && !isStateSaved();
    }
}
