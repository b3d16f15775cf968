/*
 * A four-step selector over child image views with ids progress0 to progress3. A tap maps the
 * tapped view's id to an index, repaints the steps and notifies the listener, while setProgress
 * applies an index from code without animation. pastResId chooses one of two painting modes. In
 * one, the old and new step swap between normal and selected images. In the other, every step is
 * painted as past, current or future relative to the index.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alraro.lollicam.R;

public class SpeedProgressBar extends RelativeLayout implements View.OnClickListener {

    /**
     * Filled on each layout pass and null before the first, which is why applyProgress checks
     * every slot.
     */
    private final ImageView[] progressButtons = new ImageView[4];
    private OnSpeedProgressBarChangedListener listener = null;
    private int currentIndex = 0;
    private int[] selectedResIds = null;
    private int[] normalResIds = null;
    private int futureResId = 0;
    private int pastResId = 0;

    public SpeedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSpeedProgressBarChangedListener(OnSpeedProgressBarChangedListener listener) {
        this.listener = listener;
    }

    public void setResources(int[] selectedResIds, int[] normalResIds) {
        this.selectedResIds = selectedResIds;
        this.normalResIds = normalResIds;
    }

    /**
     * A non-zero pastResId switches applyProgress to the past/current/future mode, where
     * normalResIds[0] is the current step's image.
     */
    public void setStateResources(int[] normalResIds, int futureResId, int pastResId) {
        this.normalResIds = normalResIds;
        this.futureResId = futureResId;
        this.pastResId = pastResId;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        progressButtons[0] = findViewById(R.id.progress0);
        progressButtons[1] = findViewById(R.id.progress1);
        progressButtons[2] = findViewById(R.id.progress2);
        progressButtons[3] = findViewById(R.id.progress3);
        for (int i = 0; i < 4; i++) {
            progressButtons[i].setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        int index = -1;
        switch (v.getId()) {
            case R.id.progress0:
                index = 0;
                break;
            case R.id.progress1:
                index = 1;
                break;
            case R.id.progress2:
                index = 2;
                break;
            case R.id.progress3:
                index = 3;
                break;
        }
        // Tapping the selected step again skips the repaint and onProgressChanged, but
        // onProgressClicked still fires.
        if (currentIndex != index) {
            applyProgress(index, true);
        }
        if (listener != null) {
            listener.onProgressClicked(currentIndex);
        }
    }

    public void setProgress(final int progress) {
        // Posting moves the change onto the view's message queue. If progressButtons is still
        // unfilled when it runs, applyProgress returns without storing the index.
        post(new Runnable() {
            @Override
            public void run() {
                applyProgress(progress, false);
            }
        });
    }

    public int getProgress() {
        return currentIndex;
    }

    private void applyProgress(int index, boolean animate) {
        if (this.progressButtons[0] == null || this.progressButtons[1] == null || this.progressButtons[2] == null || this.progressButtons[3] == null) {
            return;
        }

        // Zero means no past image was given, so only the old step is reset to its normal image
        // and the new one gets its selected image.
        if (pastResId == 0) {
            this.progressButtons[currentIndex].setImageResource(normalResIds[currentIndex]);
            if (normalResIds != null && normalResIds.length > 0 && index < normalResIds.length) {
                if (index < normalResIds.length) {
                    this.progressButtons[index].setImageResource(selectedResIds[index]);
                } else {
                    this.progressButtons[index].setImageResource(selectedResIds[0]);
                }
            }
        } else {
            // Example with index 2: steps 0 and 1 get pastResId, step 2 gets normalResIds[0] and
            // step 3 gets futureResId.
            for (int i = 0; i < 4; i++) {
                if (i < index) {
                    this.progressButtons[i].setImageResource(pastResId);
                } else if (i > index) {
                    this.progressButtons[i].setImageResource(futureResId);
                } else {
                    this.progressButtons[i].setImageResource(normalResIds[0]);
                }
            }
        }

        this.currentIndex = index;
        if (listener != null) {
            listener.onProgressChanged(this.currentIndex, animate);
        }
    }

    public interface OnSpeedProgressBarChangedListener {

        void onProgressChanged(int index, boolean animate);

        void onProgressClicked(int index);
    }

}
