/*
 * Shows a full-screen notice popup with an image loaded from a URL, a close button, an exit button
 * and a button that runs a link action. The constructor inflates the layout and wires every
 * control to dismiss the popup. The link button first hands pushId and campaign to LinkActions.
 * showPopup applies the window settings from configurePopup and then shows the popup centred over
 * the anchor's window.
 */
package com.alraro.lollicam.view.popup;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.facebook.drawee.view.SimpleDraweeView;
import com.alraro.lollicam.R;
import com.alraro.lollicam.utils.LinkActions;

public class NoticePopup {

    private Activity activity;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    private View contentView;
    private PopupWindow popupWindow;
    private ViewGroup rootView;
    private String noticeName;
    private String pushId;
    private String campaign;

    private ImageButton closeButton;
    private Button exitButton;
    private Button connectingButton;
    private SimpleDraweeView noticeImage;

    /**
     * imageUrl may be null, which leaves the image view empty; pushId and campaign are kept in
     * fields for the link button.
     */
    public NoticePopup(Activity activity, String noticeName, String pushId, String campaign, String imageUrl) {
        this.activity = activity;
        this.noticeName = noticeName;
        this.pushId = pushId;
        this.campaign = campaign;

        this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        this.popupWindow = new PopupWindow(activity);
        this.popupWindow.setAnimationStyle(R.style.popup_out_ani);

        setContentView(inflater.inflate(R.layout.popup_notice, null));
        rootView = contentView.findViewById(R.id.root);
        // Any touch that reaches the root view itself, such as one on the area around the
        // controls, dismisses the popup. Returning false leaves the event unconsumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        });

        closeButton = contentView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        exitButton = contentView.findViewById(R.id.exit_btn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        connectingButton = contentView.findViewById(R.id.connecting_btn);
        connectingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity passed in must be a FragmentActivity, or this cast throws when the
                // button is tapped. The link (held in campaign, its type in pushId) opens before
                // the popup closes.
                LinkActions.runLinkAction((FragmentActivity) activity, "PushClicked", LinkActions.toInt(pushId, 0), campaign, null, null);
                dismiss();
            }
        });

        noticeImage = contentView.findViewById(R.id.notice_img);
        if (imageUrl != null) {
            // Uri.parse does not validate, so a malformed URL only shows up as a failed image
            // load.
            noticeImage.setImageURI(Uri.parse(imageUrl));
        }
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        this.popupWindow.setContentView(contentView);
    }

    /**
     * Exceptions thrown while showing are printed and swallowed, so the dismiss listener is
     * attached even when the popup never appears.
     */
    public void showPopup(View anchorView, PopupWindow.OnDismissListener listener) {
        this.configurePopup();
        try {
            this.popupWindow.setOnDismissListener(listener);
            this.popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sized to fill the screen over a transparent background. Being focusable with a background
     * set lets the back key dismiss it.
     */
    public void configurePopup() {
        this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tw__transparent));
    }

    /**
     * Checks isShowing first, so the root touch listener and the buttons can all call it, even
     * twice within one tap.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }
}
