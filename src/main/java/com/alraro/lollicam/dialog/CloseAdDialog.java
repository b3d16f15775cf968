/*
 * Translucent, untitled dialog that shows an optional ad view on a dimmed background with a close
 * button. Builder collects the context, ad view and listener and hands them to the dialog before
 * it is shown. onCreate then inflates the layout and places the ad view in the content area. The
 * back key and the negative button both dismiss the dialog and notify the listener, while tapping
 * the root view dismisses it without notifying.
 */
package com.alraro.lollicam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class CloseAdDialog extends Dialog {
    private static final String TAG = "CloseAdDialog";

    private View rootView;
    private RelativeLayout contentLayout;
    private TextView negativeButton;

    private MoPubView adView;
    private DismissListener listener;

    /**
     * Called when the dialog is closed through the back key or the negative button.
     */
    public interface DismissListener {
        void onDismiss();
    }

    public CloseAdDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public static class Builder {
        private Context context;
        private MoPubView adView;
        private DismissListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdView(MoPubView adView) {
            this.adView = adView;
            return this;
        }

        public Builder setListener(DismissListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The setters run before onCreate, so the ad view is already in place when the layout is
         * inflated.
         */
        public CloseAdDialog build() {
            CloseAdDialog dialog = new CloseAdDialog(context);
            dialog.setAdView(adView);
            dialog.setListener(listener);
            return dialog;
        }
    }

    @Override
    public void onBackPressed() {
        if (SLConfig.isDebug()) SLLog.d(TAG, "onBackPressed");
        dismiss();
        // The listener is notified after dismiss, and only if one was set.
        if (listener != null) listener.onDismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh LayoutParams replaces the window's attributes, and everything behind the dialog
        // is dimmed by 0.8.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.8f;

        // Without a window, no layout is set, and neither the buttons nor the ad view are wired
        // up.
        if (null != getWindow()) {
            getWindow().setAttributes(params);
            setContentView(R.layout.close_ad_dialog_layout);
            rootView = findViewById(R.id.rootView);
            // Tapping the root area only dismisses the dialog; the listener is not called on this
            // path.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            contentLayout = findViewById(R.id.contentLayout);
            // A null ad view leaves the content area empty.
            if (adView != null) contentLayout.addView(adView);

            negativeButton = findViewById(R.id.negativeButton);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) listener.onDismiss();
                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    public void setAdView(MoPubView adView) {
        this.adView = adView;
    }

}
