/*
 * Runs the camera screen's overlay controls: the shutter button with its circular progress bar,
 * the normal/GIF mode switch, the last-video thumbnail, a floating tappable item, a three-slot
 * strip of selected stickers, item guide text, locked-item info and a geofence button.
 * onCreateView binds the views and wires clicks that call into MainActivity. MainActivity in turn
 * calls the public methods to reflect recording, stickers, camera ratio and the visible screen.
 * Shutter touches pass through onTouch into a GestureDetectorCompat, whose tap and long-press
 * callbacks act on shutterMode, shutterLocked and recording. Posted Runnables on several Handlers
 * drive delayed hides, flips and a repeating geo bounce.
 */
package com.alraro.lollicam.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.drawee.view.SimpleDraweeView;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.animation.AnimatorHelper;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.models.FloatingButton;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.LinkActions;
import com.alraro.lollicam.view.CircleProgressBar;

import de.hdodenhof.circleimageview.CircleImageView;

import image.glide.transform.util.ImageTransformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Registers itself both as the shutter button's touch listener and as the gesture listener that
 * onTouch feeds, so one instance holds all shutter state.
 */
public class CameraFragment extends BaseFragment implements GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Log tag passed to each SLLog call in this class.
     */
    public static final String TAG = "i";

    /**
     * Receives the new mode from setShutterModeUI and from toggleGifMode; setShutterMode changes
     * the mode without calling it.
     */
    public interface ShutterModeListener {
        void onShutterModeChanged(LollicamConstant.ShutterMode shutterMode);
    }

    /**
     * Created in onCreateView. It carries geoBounceRunnable, which bounceGeoButton re-posts a
     * minute ahead and which onPause and onHiddenChanged(true) remove.
     */
    private Handler geoBounceHandler;

    private View lockedItemInfoLayout;                    //* item lock information layout
    private ImageButton shutterButton;
    private ImageButton shutterButtonProfile;
    private ImageButton shutterChangeButton;
    private ImageView shutterIconYellow;
    private ImageButton albumButton;
    private CircleProgressBar shutterProgressBar;
    private RelativeLayout mainBtnLayout;
    private RelativeLayout shutterMainLayout;
    private RelativeLayout cameraTutorialView;
    private RelativeLayout doodlingPreparingView;
    /* item guide*/
    private TextView itemGuideText;
    /**
     * Text that showItemGuideRunnable puts into itemGuideText; when it is null the view keeps
     * whatever text it already had.
     */
    private String itemGuideMessage;
    /* video thumbnail*/
    private CircleImageView videoThumbnail;
    /**
     * Bitmap currently shown by videoThumbnail. setThumbnail recycles the previous one before
     * showing a new one, and resetVideoThumbnail recycles it when the thumbnail is hidden.
     */
    private Bitmap thumbnailBitmap;
    /* floating */
    private FloatingButton floatingItem;
    private View floatingView;
    private TextView floatingMessage;
    private ImageView floatingImage;
    private ShutterModeListener shutterModeListener;
    private ImageView textingButton;
    private ImageView faceIcon = null;
    private ImageView filterSlot;
    private ImageView itemSlot;
    private ImageView beautySlot;
    private ViewGroup selectedStickers;
    private RelativeLayout geoModeButton;
    private ImageView geoModeButtonCenter;
    private RelativeLayout menuContainer;
    /**
     * Slot 0 shows the newest selected sticker and slots 1 and 2 the next older ones. Each
     * SimpleDraweeView sits inside the container at the same index in stickerContainers.
     */
    private final SimpleDraweeView[] stickerViews = new SimpleDraweeView[3];
    private final View[] stickerContainers = new View[3];
    /**
     * Number of selected stickers last reported. It can exceed the three slots, so loops clamp it
     * to the array length, and index math turns it into slot numbers.
     */
    private int stickerCount = 0;

    /**
     * True while the progress bar is in delete mode; toggleDeleteMode flips it and setDeleting
     * mirrors it to the bar.
     */
    private boolean deleting = false;
    /**
     * A shutter tap fires only while both pointerCount and pendingCount are zero; otherwise
     * onSingleTapUp just logs them.
     */
    private int pointerCount = 0;
    private int pendingCount = 0;
    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;
    private GestureDetectorCompat gestureDetector;
    /**
     * These flags remember what should be visible on the camera screen. onMenuModeChanged uses
     * them to restore the floating view, the sticker bar, the geo button and the thumbnail after
     * the menu or album screen hid them.
     */
    private boolean floatingShown = false;
    private boolean stickerBarVisible = false;
    private boolean geoButtonVisible = false;
    private boolean hasThumbnail = false;
    /**
     * Set by showGeoButton and cleared by hideGeoButton; setGeoButtonVisibility can show the
     * button only while it is true.
     */
    private boolean onGeofence = false;

    /**
     * Runs bounceGeoButton, which posts this runnable again 60 seconds later. Once started, the
     * bounce repeats every minute until the callbacks are removed.
     */
    private final Runnable geoBounceRunnable = new Runnable() {
        @Override
        public void run() {
            bounceGeoButton();
        }
    };
    /**
     * When true, lifting the finger does not stop recording, long press does nothing and the pulse
     * is skipped; a tap starts recording if none is running. The value is also passed to
     * MainActivity.startRecording.
     */
    private boolean shutterLocked = false;

    /**
     * History of floating items. showFloating pushes each one it starts loading, and hideFloating
     * pops the current one and re-shows the one beneath it.
     */
    private Stack<FloatingButton> floatingStack = new Stack<>();

    private String[] stickerUrls;
    /**
     * Whether a recording is running, as far as this fragment knows. It takes
     * MainActivity.startRecording's result and is set by setRecordingFlag. It is cleared when the
     * shutter is released in normal mode or tapped to stop in movie mode.
     */
    private boolean recording = false;
    /**
     * Set after a GIF-mode tap takes a picture. While it or recording is true, the mode change
     * button ignores clicks, until setGifFlag(false) is called.
     */
    private boolean gifFlag = false;

    /**
     * Main-thread Handler used to retry startOrientationAnimation until filterSlot has been
     * measured.
     */
    private Handler uiHandler = new Handler();
    /**
     * Layout height of menuContainer, read once in onCreateView. setLockedItemInfoVisible uses it
     * as the animation's end distance, while setButtonScroll reads a dimension resource into its
     * own local of the same name.
     */
    private int menuHeight = 0;

    /**
     * Hides the guide text; it is posted 3 seconds after each show.
     */
    private Runnable hideItemGuideRunnable = new Runnable() {
        @Override
        public void run() {
            itemGuideText.setVisibility(View.GONE);
        }
    };

    private Runnable showItemGuideRunnable = new Runnable() {
        @Override
        public void run() {
            itemGuideText.setVisibility(View.VISIBLE);
            if (itemGuideMessage != null) {
                itemGuideText.setText(itemGuideMessage);
            }

            // Cancelling the pending hide first restarts the 3-second timer. A second show 2
            // seconds after the first therefore stays up a full 3 seconds instead of disappearing
            // after 1.
            itemGuideText.removeCallbacks(hideItemGuideRunnable);
            itemGuideText.postDelayed(hideItemGuideRunnable, 3000);
        }
    };

    private Runnable floatingFlipRunnable = new Runnable() {
        @Override
        public void run() {
            // The flip is posted 300 ms after the slide-in ends, and by then the item may have
            // been hidden. Without an item and a visible image nothing runs.
            if (floatingItem == null || floatingImage.getVisibility() != View.VISIBLE) {
                return;
            }

            // A new AnimatorSet is inflated on each run, so each flip starts from the resource's
            // initial values.
            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.floating_flip);
            set.setTarget(floatingImage);
            set.start();
        }
    };

    /**
     * Inflates the layout, binds views, wires clicks and applies the arguments: a
     * "KeyRecordingTime" long array and a "KeyIntentMode" boolean. Either a non-null array or
     * intent mode ends with disableShutterModeUI. The argument handling comes after the lookups of
     * shutterButton, textingButton and beautySlot, because logRecordingTimes and
     * clearSubMenuAnimations touch those views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SLLog.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        itemGuideText = view.findViewById(R.id.textViewItemGuide);
        videoThumbnail = view.findViewById(R.id.circleVideoThumbnail);
        // Tapping the thumbnail first ends the recording through MainActivity and then opens the
        // result.
        videoThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).finishRecording();
                ((MainActivity) activity).showResult();
            }
        });

        floatingView = view.findViewById(R.id.viewFloating);
        floatingImage = view.findViewById(R.id.imageViewFloating);
        floatingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link type goes through LinkActions.toInt with 0 as the fallback; the link,
                // message id and market URL are passed unchanged.
                if (floatingItem != null) {
                    LinkActions.runLinkAction(activity, "FloatingClicked", LinkActions.toInt(floatingItem.linkType, 0), floatingItem.link, floatingItem.msgId, floatingItem.marketUrl);
                }
            }
        });

        ImageButton floatingCloseButton = view.findViewById(R.id.imageButtonFloatingClose);
        floatingCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFloating();
            }
        });

        floatingMessage = view.findViewById(R.id.textViewFloatingMessage);
        // The message text runs the same link action as the image, so either part of the floating
        // view opens the link.
        floatingMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (floatingItem != null) {
                    LinkActions.runLinkAction(activity, "FloatingClicked", LinkActions.toInt(floatingItem.linkType, 0),
                            floatingItem.link, floatingItem.msgId, floatingItem.marketUrl);
                    
                }
            }
        });

        menuContainer = view.findViewById(R.id.menu_container);
        textingButton  = view.findViewById(R.id.btn_texting);
        filterSlot  = view.findViewById(R.id.btn_filter_slot);
        beautySlot  = view.findViewById(R.id.btn_beauty_slot);
        itemSlot = view.findViewById(R.id.btn_item_slot);
        shutterButton = view.findViewById(R.id.shutter_btn);
        shutterButtonProfile = view.findViewById(R.id.shutter_btn_profile);
        faceIcon = view.findViewById(R.id.face_icon);
        geoModeButton = view.findViewById(R.id.geo_mode_button);
        geoModeButtonCenter = view.findViewById(R.id.geo_mode_button_center);
        geoModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).onClickGeoButton(v);
            }
        });
        bindLockedItemInfo(view);
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // Height left below a 4:3 preview, raised to at least a sixth of the width. A 1080x1920
        // display gives 1920 - 1440 = 480, which is kept; a 1080x1500 display gives 60, which is
        // raised to 180.
        int diffHeight = size.y-(size.x*4/3);
        if (diffHeight < (size.x/6)) {
            diffHeight = size.x/6;
        }
        // Yields a pixel height only when the layout sets a fixed one; wrap_content or
        // match_parent come back as their negative constants.
        menuHeight = menuContainer.getLayoutParams().height;

        selectedStickers = view.findViewById(R.id.selected_stickers);

        stickerViews[0] = view.findViewById(R.id.multi_sticker0);
        stickerViews[1] = view.findViewById(R.id.multi_sticker1);
        stickerViews[2] = view.findViewById(R.id.multi_sticker2);

        stickerContainers[0] = view.findViewById(R.id.multi_sticker0_view);
        stickerContainers[1] = view.findViewById(R.id.multi_sticker1_view);
        stickerContainers[2] = view.findViewById(R.id.multi_sticker2_view);

        // Each container is tagged with its slot number, and a click turns the slot back into a
        // sticker index as stickerCount - slot - 1. With 4 stickers, slot 0 maps to index 3 (the
        // newest) and slot 2 maps to index 1.
        for (int i = 0; i < 3; i++) {
            final View child = stickerContainers[i];
            child.setTag(i);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = stickerCount - (Integer) v.getTag() - 1;
                    ((MainActivity) activity).deselectSticker(index);
                }
            });
        }
        Bundle bundle = getArguments();
        boolean hasRecordingTimes = false;
        boolean intentMode = false;
        // Without arguments neither flag is set, and logRecordingTimes is not called.
        if (bundle != null) {
            // Recorded times are copied into a list only for logRecordingTimes; a non-empty list
            // also clears the shutter animation.
            long[] recordedTime = bundle.getLongArray("KeyRecordingTime");
            if (recordedTime != null) {
                List<Long> timeList = new ArrayList<>();
                for (long time : recordedTime) {
                    timeList.add(time);
                }
                logRecordingTimes(timeList);
                // Stops the texting and beauty button animations when recording times exist.
                clearSubMenuAnimations(false);
                hasRecordingTimes = true;
            } else {
                logRecordingTimes(new ArrayList<Long>());
            }
            intentMode = bundle.getBoolean("KeyIntentMode", false);
        }

        // selected sticker
        setStickerBarVisibility(View.GONE);
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onCreateView " + shutterMode);
        }
        // Starts with an enabled shutter. setShutterModeUI then re-applies the current mode, which
        // is NORMAL on first creation, and notifies any listener already set.
        setShutterEnabled(true);
        gestureDetector = new GestureDetectorCompat(getActivity(), this);
        // Long press must stay enabled, because onLongPress is what starts recording in normal
        // mode.
        gestureDetector.setIsLongpressEnabled(true);
        setShutterModeUI(shutterMode);

        if (hasRecordingTimes || intentMode) {
            disableShutterModeUI();
        }

        geoBounceHandler = new Handler();

        // Copies MainActivity's filter and item selection state onto the slot buttons, so a
        // recreated view matches it.
        setFilterSelected(((MainActivity) getActivity()).isFilterSelected());
        setItemSelected(((MainActivity) getActivity()).isItemSelected());

        shutterButton.setOnTouchListener(this);
        shutterChangeButton = view.findViewById(R.id.shutter_change_btn);
        shutterChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode cannot change while recording or while a GIF capture is pending.
                if (recording || gifFlag) {
                    return;
                }
                toggleGifMode();
            }
        });
        shutterIconYellow = view.findViewById(R.id.shutter_icon_yellow);
        shutterProgressBar = view.findViewById(R.id.progressShutter);
        // Recording progress is measured against 15000; the bar's max-reached callback set in
        // onRecordingReady reports to MainActivity.
        shutterProgressBar.setMax(15000);
        mainBtnLayout = view.findViewById(R.id.main_btn_rl);
        shutterMainLayout = view.findViewById(R.id.shutter_main_rl);
        // Sets the mode icons now that shutterChangeButton and shutterIconYellow exist;
        // setShutterModeUI above does not touch them.
        setShutterMode(LollicamConstant.ShutterMode.NORMAL);

        albumButton = view.findViewById(R.id.album_btn);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).moveToScreen(MainActivity.SCREEN_ALBUM, true);
            }
        });
        cameraTutorialView = view.findViewById(R.id.camera_tutorial_view);

        // purikura
        if (BeautySlotFragment.isPurikuraNew(getContext())) {
            // The badge background depends on BeautySlotFragment.getCountryCode(): one drawable
            // for "JP", one for "TW" and a third for any other code.
            view.findViewById(R.id.beauty_purikura_new_dot).setVisibility(View.VISIBLE);
            if (BeautySlotFragment.getCountryCode().equals("JP")) {
                view.findViewById(R.id.beauty_purikura_new_dot).setBackgroundResource(R.drawable.lol_main_purikura_btn);
            } else if (BeautySlotFragment.getCountryCode().equals("TW")) {
                view.findViewById(R.id.beauty_purikura_new_dot).setBackgroundResource(R.drawable.lol_main_purikura_btn_tai);
            } else {
                view.findViewById(R.id.beauty_purikura_new_dot).setBackgroundResource(R.drawable.lol_main_purikura_btn_asia);
            }
        }

        doodlingPreparingView = view.findViewById(R.id.doodling_preparing_view);

        return view;
    }

    /**
     * item guide
     */
    public void hideItemGuide() {
        // Acts only while the text is visible. Both pending runnables are removed so a queued show
        // cannot bring the text back, and the hide is posted to the view's queue. When the text is
        // already hidden nothing is removed, so a show posted earlier still runs.
        if (itemGuideText.getVisibility() == View.VISIBLE) {
            itemGuideText.removeCallbacks(showItemGuideRunnable);
            itemGuideText.removeCallbacks(hideItemGuideRunnable);
            itemGuideText.post(new Runnable() {
                @Override
                public void run() {
                    itemGuideText.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Swaps the mode change button for the video thumbnail. It recycles the previous bitmap before
     * setting the new one, so the fragment holds the passed bitmap from then on.
     */
    public void setThumbnail(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (thumbnailBitmap != null) {
                    thumbnailBitmap.recycle();
                }

                videoThumbnail.setVisibility(View.VISIBLE);
                // The thumbnail takes the mode change button's place; hasThumbnail lets
                // onMenuModeChanged restore this swap.
                shutterChangeButton.setVisibility(View.GONE);
                hasThumbnail = true;
                videoThumbnail.setImageBitmap(bitmap);
                thumbnailBitmap = bitmap;

                // The tutorial flag is marked before the tutorial is shown, so later thumbnails do
                // not show it again.
                if (AppPreferences.getInstance(context).shouldShowFirstExecutionTutorial()) {
                    AppPreferences.getInstance(context).markFirstExecutionTutorialShown();
                    showTutorial();
                }
            }
        });
    }

    /**
     * Shows the tutorial overlay and hides it 4 seconds later through a new Handler.
     */
    private void showTutorial() {
        cameraTutorialView.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraTutorialView.setVisibility(View.GONE);
            }
        }, 4000);
    }

    public void resetVideoThumbnail() {
        videoThumbnail.setVisibility(View.GONE);
        // Passing false restores the untouched progress background colour for the current mode and
        // ratio.
        updateProgressBgColor(false);
        // The mode change button comes back only when MainActivity reports the camera screen. On
        // other screens, onMenuModeChanged restores it later from hasThumbnail.
        if (((MainActivity) activity).isCameraScreen()) {
            shutterChangeButton.setVisibility(View.VISIBLE);
        } else {
            shutterChangeButton.setVisibility(View.GONE);
        }
        if (thumbnailBitmap != null) {
            thumbnailBitmap.recycle();
        }

        hasThumbnail = false;
    }

    /**
     * Slides mainBtnLayout vertically as the screens scroll. With startY = menu height - button
     * row height, h = row height and endY = startY + h, the camera screen uses startY + h*offset,
     * the album screen uses startY + h*(offset-1) and any other screen uses startY + h*(1-offset).
     * For a 300 px menu and a 100 px row at offset 0.25, this gives 225 for camera, 125 for album
     * and 275 for the others.
     */
    public void setButtonScroll(int type, int curScreen, float positionOffset) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setButtonScroll " + type + " " + curScreen + " " + positionOffset);
        }
        // Returns without moving anything until onCreateView has bound both views.
        if (menuContainer == null || mainBtnLayout == null) {
            return;
        }

        int menuHeight = getResources().getDimensionPixelSize(R.dimen.menu_container_height);
        int mainBtnRlHeight = getResources().getDimensionPixelSize(R.dimen.menu_btn_rl_height);

        float startY = menuHeight - mainBtnRlHeight;
        float endY = startY + mainBtnRlHeight;
        float posY = startY + (endY - startY) * (1 - positionOffset);
        if (curScreen == MainActivity.SCREEN_CAMERA) {
            posY = (startY + (endY - startY) * positionOffset);
        } else if (curScreen == MainActivity.SCREEN_ALBUM) {
            posY = (startY + (endY - startY) * (positionOffset - 1));
        }

        mainBtnLayout.setY(posY);
    }

    /**
     * floating item
     */
    public void hideFloatingView() {
        // Hides the view without changing floatingShown, so showFloatingView can bring it back.
        if (floatingView != null) {
            floatingView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the view only if an item finished loading and is still marked as shown.
     */
    public void showFloatingView() {
        if (floatingShown && floatingView != null) {
            floatingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * show/hide floating and menu
     */

    public void onMenuModeChanged(int currentScreen) {
        // Changes are skipped unless the fragment is resumed; the visibility flags still hold the
        // intended state for the next call.
        if (!isResumed()) {
            return;
        }

        // Menu screen: shutter controls and overlays are hidden, but mainBtnLayout keeps its
        // visibility, unlike the album case.
        if (currentScreen == MainActivity.SCREEN_MENU) {
            if (shutterMainLayout != null) {
                shutterMainLayout.setVisibility(View.GONE);
            }
            if (faceIcon != null) {
                faceIcon.setVisibility(View.INVISIBLE);
                faceIcon.clearAnimation();
            }
            hideFloatingView();
            if (selectedStickers != null) {
                selectedStickers.setVisibility(View.GONE);
            }
            if (geoModeButton != null) {
                geoModeButton.clearAnimation();
                geoModeButton.setVisibility(View.GONE);
            }
            if (videoThumbnail != null) {
                videoThumbnail.setVisibility(View.GONE);
            }
            if (shutterChangeButton != null) {
                shutterChangeButton.setVisibility(View.GONE);
            }
            if (albumButton != null) {
                albumButton.setVisibility(View.GONE);
            }
        } else if (currentScreen == MainActivity.SCREEN_CAMERA) {
            // Camera screen: each overlay comes back only if its remembered flag says it should,
            // and the thumbnail and mode change button are shown as an either/or pair.
            if (shutterMainLayout != null) {
                shutterMainLayout.setVisibility(View.VISIBLE);
            }
            if (mainBtnLayout != null) {
                mainBtnLayout.setVisibility(View.VISIBLE);
            }
            showFloatingView();
            if (stickerBarVisible && selectedStickers != null) {
                selectedStickers.setVisibility(View.VISIBLE);
            }
            if (geoButtonVisible && geoModeButton != null) {
                geoModeButton.setVisibility(View.VISIBLE);
            }
            if (hasThumbnail) {
                videoThumbnail.setVisibility(View.VISIBLE);
                shutterChangeButton.setVisibility(View.GONE);
            } else {
                videoThumbnail.setVisibility(View.GONE);
                shutterChangeButton.setVisibility(View.VISIBLE);
            }
            if (albumButton != null) {
                albumButton.setVisibility(View.VISIBLE);
            }
        } else if (currentScreen == MainActivity.SCREEN_ALBUM) {
            // Album screen: same as the menu case, except that mainBtnLayout is hidden too. Any
            // other screen value leaves everything as it is.
            if (shutterMainLayout != null) {
                shutterMainLayout.setVisibility(View.GONE);
            }
            if (mainBtnLayout != null) {
                mainBtnLayout.setVisibility(View.GONE);
            }
            if (faceIcon != null) {
                faceIcon.setVisibility(View.INVISIBLE);
                faceIcon.clearAnimation();
            }
            hideFloatingView();
            if (selectedStickers != null) {
                selectedStickers.setVisibility(View.GONE);
            }
            if (geoModeButton != null) {
                geoModeButton.clearAnimation();
                geoModeButton.setVisibility(View.GONE);
            }
            if (videoThumbnail != null) {
                videoThumbnail.setVisibility(View.GONE);
            }
            if (shutterChangeButton != null) {
                shutterChangeButton.setVisibility(View.GONE);
            }
            if (albumButton != null) {
                albumButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The container is set to GONE only when the hide animation ends, so it stays on screen while
     * animating. Without an activity nothing happens.
     */
    public void hideMenu() {
        if (getActivity() != null) {
            // Refreshes the inherited activity field from getActivity before it is used to load
            // the animation.
            activity = getActivity();
            SLLog.d(TAG, "hidemenu MainActivity not null");
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.hide_effects);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            menuContainer.startAnimation(animation);
        } else {
            SLLog.d(TAG, "hidemenu MainActivity is null");
        }
    }

    public void showMenu() {
        // Visibility is set before the animation starts, so the show animation can be seen.
        menuContainer.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.show_effects);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        menuContainer.startAnimation(animation);
    }

    /**
     * Always returns false, after logging the event's Y position in debug builds.
     */
    public boolean handleTouchEvent(MotionEvent ev) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "dispatchTouchEvent " + ev.getY());
        }
        return false;
    }

    public boolean isFloatingShowing() {
        // True only when an item is bound, its view has been shown and the item has showAppStart
        // set.
        return floatingShown && floatingItem != null && floatingItem.showAppStart;
    }

    public void showFloating(FloatingButton button) {
        if (floatingView != null) {
            // A null button, or one with the same id as the current item, sets floatingShown to
            // false and returns without hiding the view or loading anything. Because && binds
            // tighter than ||, the id check runs only when an item is bound.
            if (button == null || floatingItem != null && TextUtils.equals(floatingItem.id, button.id)) {
                floatingShown = false;
                return;
            }

            if (floatingImage != null) {
                // The item is pushed and bound before its image loads; the floating view stays
                // hidden until Glide reports the image ready.
                floatingStack.push(button);
                floatingItem = button;
                Glide.with(context).load(button.btnImageUrl).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(final Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "floating onException");
                        }
                        // A failed load goes through hideFloating, which pops the stack only if
                        // the view is visible.
                        hideFloating();

                        // Returning false lets Glide go on with its default failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "floating onResourceReady " + resource);
                        }

                        // hideFloating may have cleared the item while the image loaded, in which
                        // case nothing is shown.
                        if (floatingView != null && floatingItem != null) {

                            // The view becomes visible only on the camera screen. floatingShown is
                            // set either way, so showFloatingView can reveal it later.
                            if (((MainActivity) activity).isCameraScreen()) {
                                floatingView.setVisibility(View.VISIBLE);
                            }

                            floatingShown = true;

                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.activity_slide_left_in);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The flip is scheduled only after the slide-in finishes.
                                    scheduleFloatingFlip();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            // Clearing first restarts the slide-in even if a previous one is still
                            // running.
                            floatingView.clearAnimation();
                            floatingView.startAnimation(animation);
                        }
                        // Returning false lets Glide place the drawable into floatingImage as
                        // usual.
                        return false;

                    }
                }).bitmapTransform(new ImageTransformation(context)).into(floatingImage);

                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "showFloating " + button.id + " " + button.btnImageUrl);
                }
            }

            // The text is set as soon as showFloating runs, independent of the image load.
            // setSelected(true) is what starts a marquee when the TextView ellipsizes as one.
            if (floatingMessage != null) {
                floatingMessage.setText(button.text);
                floatingMessage.setSelected(true);
            }
        }
    }

    /**
     * Posts floatingFlipRunnable 300 ms ahead through the floating view's Handler; onPause and
     * hideFloating remove it from there.
     */
    private void scheduleFloatingFlip() {
        if (floatingView != null) {
            floatingView.getHandler().postDelayed(floatingFlipRunnable, 300);
        }
    }

    /**
     * Clears the current item. When the floating view is visible, it hides the view, cancels the
     * pending flip and pops the current item; if an older item remains, that item is popped and
     * passed to showFloating, which pushes it again. With [A, B] showing B, hiding leaves [A] and
     * reloads A. When the view is not visible, for example while the image is still loading, the
     * stack is left as it is.
     */
    public void hideFloating() {
        if (floatingImage != null) {
            floatingImage.clearAnimation();
        }

        // Cleared before the pop, so showFloating's duplicate-id check cannot reject the previous
        // item.
        floatingItem = null;
        if (floatingView != null && floatingView.getVisibility() == View.VISIBLE) {
            floatingView.setVisibility(View.GONE);
            floatingShown = false;
            floatingView.getHandler().removeCallbacks(floatingFlipRunnable);
            floatingStack.pop();
            if (!floatingStack.empty()) {
                showFloating(floatingStack.pop());
            }
        }

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "hideFloatings");
        }
    }

    /**
     * lifecycles
     */

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Stops the repeating geo bounce while the fragment is hidden; showing it again does not
        // restart the bounce here.
        if (hidden) {
            geoBounceHandler.removeCallbacks(geoBounceRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the one-minute geo bounce loop; a later bounceGeoButton call starts it again.
        geoBounceHandler.removeCallbacks(geoBounceRunnable);
        // A pending flip would run after the activity is gone.
        floatingView.removeCallbacks(floatingFlipRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * item info
     */
    private void bindLockedItemInfo(View parentView) {
        // Only looks up the locked-item info layout; setLockedItemInfoVisible does the rest.
        lockedItemInfoLayout = parentView.findViewById(R.id.locked_item_info_layout);

    }

    /**
     * offset is in pixels, since it is added to a dpToPx value. The first show sets a bottom
     * margin of offset + 12 dp at once. While the layout is already visible, it is translated from
     * 0 to menuHeight - offset over 500 ms and the new margin is applied at the end: with
     * menuHeight 300 and offset 200, it moves down 100 px and then rests on a 200 px + 12 dp
     * margin. Hiding cancels any animation and sets GONE.
     */
    public void setLockedItemInfoVisible(boolean visible, final int offset) {
        if (visible) {
            if (lockedItemInfoLayout.getVisibility() == View.GONE) {
                lockedItemInfoLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) lockedItemInfoLayout.getLayoutParams();
                params.setMargins(0, 0, 0,
                        offset + DeviceUtils.dpToPx(getActivity().getApplicationContext(), 12.0f));
                lockedItemInfoLayout.setLayoutParams(params);
            } else {
                Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                        0.0f, Animation.ABSOLUTE,
                        0.0f, Animation.ABSOLUTE, menuHeight - offset);
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams) lockedItemInfoLayout.getLayoutParams();
                        params.setMargins(0, 0, 0,
                                offset + DeviceUtils.dpToPx(getActivity().getApplicationContext(), 12.0f));
                        lockedItemInfoLayout.setLayoutParams(params);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                animation.setFillEnabled(true);
                lockedItemInfoLayout.clearAnimation();
                lockedItemInfoLayout.startAnimation(animation);
            }
        } else {
            lockedItemInfoLayout.clearAnimation();
            lockedItemInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * shutter mode
     */
    public void setShutterModeListener(ShutterModeListener shutterModeChangedListener) {
        this.shutterModeListener = shutterModeChangedListener;
    }

    /**
     * multi stickers
     */
    @UiThread
    public void setStickers(final String[] stickers) {
        // Slot 0 takes the newest sticker and slots 1 and 2 the next older ones. Strings starting
        // with "http" are loaded as URIs, and anything else is treated as a file path. A null or
        // empty array clears the strip.
        stickerUrls = stickers;

        // Slot 0 is hidden first, so the newest sticker appears only after the older ones have
        // moved up.
        stickerContainers[0].setVisibility(View.INVISIBLE);

        if (stickers != null && stickers.length > 0) {
            final int count = stickers.length;
            stickerCount = stickers.length;
            // With one sticker there is nothing to move, so slot 0 is filled and shown at once.
            if (stickerCount == 1) {
                if (stickers[0].startsWith("http")) {
                    stickerViews[0].setImageURI(Uri.parse(stickers[0]));
                } else {
                    stickerViews[0].setImageURI(Uri.fromFile(new File(stickers[0])));
                }
                stickerContainers[0].setVisibility(View.VISIBLE);
            } else {
                // Fills slots from the highest used one down to 1, with idx = count - i - 1. With
                // 4 stickers, lastCount is 2: slot 2 gets stickers[1], slot 1 gets stickers[2],
                // and slot 0 gets stickers[3] when slot 1's move-up animation ends. With 2
                // stickers only slot 1 moves, taking stickers[0].
                int lastCount = Math.min(stickerCount - 1, 2);

                for (int i = lastCount; i >= 1; i--) {
                    int idx = count - i - 1;
                    if (stickers[idx].startsWith("http")) {
                        stickerViews[i].setImageURI(Uri.parse(stickers[idx]));
                    } else {
                        stickerViews[i].setImageURI(Uri.fromFile(new File(stickers[idx])));
                    }
                    stickerContainers[i].setVisibility(View.VISIBLE);

                    Animation moveUp = AnimationUtils.loadAnimation(activity, R.anim.move_up_multi_sticker);
                    // Only slot 1's animation carries the listener that shows the newest sticker
                    // in slot 0, so slot 0 is filled once per call.
                    if (i == 1) {
                        moveUp.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (stickers[count - 1].startsWith("http")) {
                                    stickerViews[0].setImageURI(Uri.parse(stickers[count - 1]));
                                } else {
                                    stickerViews[0].setImageURI(Uri.fromFile(new File(stickers[count - 1])));
                                }
                                stickerContainers[0].setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                    stickerContainers[i].startAnimation(moveUp);
                }
            }

        } else {
            clearStickers();
        }

        // Any selected sticker marks the item slot as selected; the empty case was already handled
        // by clearStickers.
        if (stickerCount != 0) {
            setItemSelected(true);
        }
    }

    /**
     * Turns the sticker index into a slot as stickerCount - stickerIndex - 1; with 3 stickers,
     * index 2 is slot 0. Each slot i from there up to the last used one receives
     * stickers[stickerCount - i - 2] and plays a shift animation. Then the last used container is
     * hidden and the count drops by one. Example: with 3 stickers, deselecting slot 0 gives slot 0
     * stickers[1] and slot 1 stickers[0], hides container 2 and leaves stickerCount at 2.
     */
    @UiThread
    public void deselectSticker(int stickerIndex, final String[] stickers) {
        int index = stickerCount - stickerIndex - 1;
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "deselectItem " + stickerIndex + " " + index + " " + stickerCount + " " + stickers.length);
        }

        // A slot outside 0..2 leaves the strip and the count unchanged.
        if (index >= 0 && index < stickerViews.length) {
            for (int i = index; i < Math.min(stickerCount - 1, stickerViews.length); i++) {
                if (stickers[stickerCount - i - 2].startsWith("http")) {
                    stickerViews[i].setImageURI(Uri.parse(stickers[stickerCount - i - 2]));
                } else {
                    stickerViews[i].setImageURI(Uri.fromFile(new File(stickers[stickerCount - i - 2])));
                }
                stickerContainers[i].startAnimation(AnimationUtils.loadAnimation(activity, R.anim.move_multi_sticker));
            }

            // With more than three stickers, every slot stays filled after the shift, so no
            // container is hidden.
            if (stickerCount <= stickerContainers.length) {
                stickerContainers[stickerCount - 1].setVisibility(View.INVISIBLE);
            }
            stickerCount--;
        }

        // The item slot is deselected once the last sticker is gone.
        if (stickerCount == 0) {
            setItemSelected(false);
        }
    }

    @UiThread
    public void clearStickers() {
        // Only the containers that were in use are hidden, at most three.
        for (int i = 0; i < Math.min(stickerCount, stickerContainers.length); i++) {
            stickerContainers[i].setVisibility(View.INVISIBLE);
        }
        stickerCount = 0;

        setItemSelected(false);
    }

    /* Shutter */
    /** The camera has flipped: the shutter MainFragment.switchCameraUI disabled for the flip works again. */
    public void onCameraStateChanged(boolean ready) {
        setShutterEnabled(true);
    }

    public void onShutterReset() {

    }

    /* Shutter Mode */
    private void setShutterModeUI(LollicamConstant.ShutterMode mode) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setShutterModeUI " + mode);
        }

        // Skipped when the fragment is not added or its activity is missing or finishing.
        // Otherwise it records the mode, re-enables the shutter and notifies the listener, leaving
        // the icons to setShutterMode.
        if (!isAdded() || activity == null || activity.isFinishing()) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "setShutterModeUI cancel");
            }
            return;
        }

        shutterMode = mode;

        shutterButton.setEnabled(true);

        if (shutterModeListener != null) {
            shutterModeListener.onShutterModeChanged(shutterMode);
        }
    }

    private void disableShutterModeUI() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "disableShutterModeUI");
        }

        clearShutterAnimation();
    }

    private void enableShutterModeUI() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "enableShutterModeUI");
        }

        onShutterReset();
    }

    /**
     * Turns the texting, filter, beauty, item and geo buttons on or off together;
     * setShutterEnabled handles the shutter button separately.
     */
    public void setEnableButtons(boolean enabled) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setEnableButtons " + enabled);
        }
        if (textingButton != null) {
            textingButton.setEnabled(enabled);
            textingButton.setClickable(enabled);
        }
        if (filterSlot != null) {
            filterSlot.setEnabled(enabled);
            filterSlot.setClickable(enabled);
        }
        if (beautySlot != null) {
            beautySlot.setEnabled(enabled);
            beautySlot.setClickable(enabled);
        }
        if (itemSlot != null) {
            itemSlot.setEnabled(enabled);
            itemSlot.setClickable(enabled);
        }
        if (geoModeButton != null) {
            geoModeButton.setEnabled(enabled);
            geoModeButton.setClickable(enabled);
        }
    }

    public void setFilterSelected(boolean selected) {
        if (filterSlot != null) {
            filterSlot.setSelected(selected);
        }
    }

    public void setItemSelected(boolean selected) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setItemButtonSelected " + selected);
        }
        if (itemSlot != null) {
            itemSlot.setSelected(selected);
            // Redraws the slot right after its selected state changes.
            itemSlot.invalidate();
        }
    }

    /**
     * Returns true when leaving delete mode, after the last progress segment is removed, and false
     * when entering it. Two calls from the normal state first enter delete mode, then delete one
     * segment and leave it.
     */
    public boolean toggleDeleteMode() {
        if (deleting) {
            resetShutterProgress();
            deleting = false;
            setDeleting(false);
            return true;
        }

        deleting = true;
        setDeleting(true);
        return false;
    }

    /**
     * The work is posted to the UI thread. On the camera screen the icon blinks in only when it
     * changes to visible, so repeated true calls do not restart the blink. Off the camera screen
     * the icon is always hidden.
     */
    @UiThread
    public void setFaceIconVisible(final boolean visible) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (faceIcon != null) {
                        if (((MainActivity) activity).isCameraScreen()) {
                            if (visible && faceIcon.getVisibility() != View.VISIBLE) {
                                faceIcon.setVisibility(View.VISIBLE);
                                faceIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink));
                            }

                            if (!visible && faceIcon.getVisibility() == View.VISIBLE) {
                                faceIcon.clearAnimation();
                                faceIcon.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            faceIcon.clearAnimation();
                            faceIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

        }
    }

    /**
     * Records whether the bar should be shown, so onMenuModeChanged and setStickerBarEnabled can
     * restore it; any value other than VISIBLE counts as hidden.
     */
    public void setStickerBarVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            stickerBarVisible = true;
        } else {
            stickerBarVisible = false;
        }
        selectedStickers.setVisibility(visibility);
    }

    /**
     * Rotates the menu buttons from startAngle to endAngle over 300 ms and keeps the end angle.
     * The pivot is filterSlot's measured centre and is used for all four buttons. If filterSlot
     * has no size yet, the call retries every 10 ms, and nothing happens unless the fragment is
     * resumed.
     */
    public void startOrientationAnimation(final int startAngle, final int endAngle) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "startChangeOrientationAnimation");
        }
        if (isResumed()) {
            if (filterSlot.getMeasuredWidth() == 0 || filterSlot.getMeasuredHeight() == 0) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startOrientationAnimation(startAngle, endAngle);
                    }
                }, 10);
                return;
            }

            Animation animation = new RotateAnimation(startAngle, endAngle, Animation.ABSOLUTE, (filterSlot.getMeasuredWidth() / 2), Animation.ABSOLUTE, (filterSlot.getMeasuredHeight() / 2));
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(300);
            animation.setFillAfter(true);

            // Hidden beauty and texting buttons get the end angle set directly instead of an
            // animation.
            if (beautySlot.getVisibility() != View.VISIBLE) {
                beautySlot.setRotation(endAngle);
                textingButton.setRotation(endAngle);
            } else {
                beautySlot.startAnimation(animation);
                textingButton.startAnimation(animation);
            }
            filterSlot.startAnimation(animation);
            itemSlot.startAnimation(animation);
        }
    }



    public int getMenuHeight() {
        return menuHeight;
    }

    /* Shutter Recording */
    private void logRecordingTimes(List<Long> timeList) {
        // Logs the recorded times; a non-empty list also clears the shutter button's animation.
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "loadClipTimes " + timeList);
        }
        if (timeList.size() > 0) {
            shutterButton.clearAnimation();
        }
    }

    /**
     * Sets enabled and clickable together, and does nothing before the button is bound.
     */
    public void setShutterEnabled(boolean enabled) {
        if (shutterButton != null) {
            shutterButton.setEnabled(enabled);
            shutterButton.setClickable(enabled);
        }
    }

    /**
     * Stops sub-menu animations, then starts the shutter pulse; needEffect is passed on to
     * clearSubMenuAnimations.
     */
    public void startRecordingUI(boolean needEffect) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "startRecordingUI");
        }

        clearSubMenuAnimations(needEffect);

        startShutterPulse();
    }

    public void onRecordingReady() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onRecordingReady");
        }
        // Only normal mode fills the progress bar. recording is checked when the posted runnable
        // runs, since the shutter may have been released in between. The bar's max-reached
        // callback calls MainActivity.onMaxRecordingReached.
        if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
            shutterProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    if (recording) {
                        shutterProgressBar.setProgressWithAnimation(new CircleProgressBar.OnMaxReachedListener() {
                            @Override
                            public void onMaxReached() {
                                if (SLConfig.isDebug()) {
                                    SLLog.d(TAG, "onMeetingMax");
                                }

                                ((MainActivity) activity).onMaxRecordingReached();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shrinks the shutter back and returns the bar's recorded progress segments, or null if the
     * bar was never bound.
     */
    public ArrayList<CircleProgressBar.Progress> stopRecording() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "stopRecording");
        }
        return stopShutterPulse();
    }

    /**
     * Removes the last recorded progress segment from the bar.
     */
    private void resetShutterProgress() {
        if (shutterProgressBar != null) {
            shutterProgressBar.deleteLastProgress();
        }
    }

    public void setDeleting(final boolean isDeleting) {
        // The field changes at once, and the bar is updated on the UI thread.
        deleting = isDeleting;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (shutterProgressBar != null) {
                    shutterProgressBar.setDeleting(isDeleting);
                }

            }
        });

    }

    public void cancelDeleting() {
        shutterProgressBar.setDeleting(false);
    }

    /**
     * Hides the thumbnail, empties the progress bar and shows the texting and beauty buttons
     * again. It then re-applies the current mode, including its listener notification.
     */
    public void resetUI() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "resetUI");
        }
        resetVideoThumbnail();
        if (shutterProgressBar != null) {
            shutterProgressBar.reset();
        }
        textingButton.setVisibility(View.VISIBLE);
        beautySlot.setVisibility(View.VISIBLE);

        setShutterModeUI(shutterMode);
        enableShutterModeUI();
    }

    private void clearShutterAnimation() {
    }

    /**
     * Plays the expand-shrink timer animation on the progress bar while an activity is attached.
     */
    public void animateShutterTimer() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "animateShutterTimer");
        }
        clearShutterAnimation();
        if (activity != null) {
            shutterProgressBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.expand_shrink_timer));
        }
    }

    /**
     * Clears the texting and beauty button animations before the shutter mode UI is disabled.
     */
    private void clearSubMenuAnimations(boolean showSubMenu) {
        textingButton.clearAnimation();
        beautySlot.clearAnimation();
        disableShutterModeUI();

    }

    public void setRecordingFlag(boolean flag) {
        recording = flag;
    }

    public void setGifFlag(boolean flag) {
        gifFlag = flag;
    }

    // Shutter Recording Pulse Animation

    private void startShutterPulse() {
        // Grows the progress bar to recordingScale (1.2) over 400 ms around its centre. The
        // condition reads NORMAL || (MOVIE && recording), since && binds tighter: normal mode
        // always pulses, and movie mode only while recording. Nothing happens while the shutter is
        // locked.
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "startAnimateShutterBtnRecording " + shutterLocked);
        }
        if (shutterLocked) {
            return;
        }

        if (activity != null) {
            if (shutterMode == LollicamConstant.ShutterMode.NORMAL || shutterMode == LollicamConstant.ShutterMode.MOVIE && recording) {
                shutterProgressBar.setPivotX(shutterProgressBar.getMeasuredWidth() / 2);
                shutterProgressBar.setPivotY(shutterProgressBar.getMeasuredHeight() / 2);
                shutterProgressBar.animate().scaleX(recordingScale).scaleY(recordingScale).setDuration(400).start();
            }
        }

    }

    /**
     * Animates the scale back to 1 over 300 ms and returns the progress segments; the result is
     * null only if the bar is not bound.
     */
    public ArrayList<CircleProgressBar.Progress> stopShutterPulse() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "stopAnimationShutterBtnRecording");
        }


        if (shutterProgressBar != null) {
            shutterProgressBar.clearAnimation();
            shutterProgressBar.setPivotX(shutterProgressBar.getMeasuredWidth() / 2);
            shutterProgressBar.setPivotY(shutterProgressBar.getMeasuredHeight() / 2);
            shutterProgressBar.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
            return shutterProgressBar.getProgresses();
        }
        return null;
    }

    // {@link OnTouchListener#onTouch(View, MotionEvent)

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On finger lift in normal mode, unless the shutter is locked or MainActivity is
        // processing, the recording started by a long press is stopped. This runs before the
        // gesture detector sees the event, so a long-press release ends recording first. For a
        // short tap, recording is false, and only onSingleTapUp's picture follows.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP: {
                if (!shutterLocked && !((MainActivity) activity).isProcessing()) {
                    if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                        clearRecordingFlag();
                    }
                }
            }
        }

        // Each event is also fed to the gesture detector, whose result becomes the listener's
        // return value.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Asks MainActivity to stop only if recording, then clears the flag in every case.
     */
    public void clearRecordingFlag() {
        if (recording) {
            ((MainActivity) activity).stopRecording(false);
        }
        recording = false;
    }

    /**
     * Tap Touch Event
     */
    private float pressScale = 1.0f;
    /**
     * Scale that startShutterPulse grows the progress bar to.
     */
    private float recordingScale = 1.2f;
    /**
     * True while bounceView's scale animation runs.
     */
    private boolean bouncing = false;

    @Override
    public boolean onDown(MotionEvent e) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onDown");
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onShowPress");
        }
    }

    /**
     * Fires only while pendingCount and pointerCount are zero. When locked, it starts recording if
     * none is running. In movie mode it stops and finishes a running recording unless MainActivity
     * is processing, or otherwise starts one. Other modes take a picture, and GIF mode also sets
     * gifFlag. An analytics event follows either way: "Main_Shutter" for normal mode and
     * "Main_Shutter_Gif" for any other mode.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onSingleTapUp");
        }

        if (pendingCount == 0 && pointerCount == 0) {
            if (shutterLocked) {
                if (!recording) {
                    startRecording();
                }
            } else if (shutterMode == LollicamConstant.ShutterMode.MOVIE) {
                if (recording) {
                    if (!((MainActivity) activity).isProcessing()) {
                        ((MainActivity) activity).stopRecording(false);
                        ((MainActivity) activity).finishRecording();
                        // Cleared only after both activity calls, so a tap while processing leaves
                        // the recording running.
                        recording = false;
                    }
                } else {
                    startRecording();
                }
            } else {
                ((MainActivity) activity).takePicture();
                if (shutterMode == LollicamConstant.ShutterMode.GIF) {
                    setGifFlag(true);
                }
            }

            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                Analytics.sendEvent("Main", "Main_Shutter", true);
            } else {
                Analytics.sendEvent("Main", "Main_Shutter_Gif");
            }
        } else {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onSingleTapUp cancel  " + pendingCount + " " + pointerCount);
            }
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onScroll " + distanceX + " " + distanceY + " " + e1 + " " + e2);
        }

        return false;
    }

    /**
     * Starts recording in normal mode when the shutter is not locked; the matching stop comes from
     * onTouch's ACTION_UP branch.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onLongPress");
        }

        if (shutterLocked) {
            return;
        }

        if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
            startRecording();
        } else {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "skipped long press");
            }
        }

    }



    /**
     * Sends the shutter analytics event, asks MainActivity to start recording with shutterLocked,
     * and keeps the returned value as recording. On success the progress background switches to
     * its touched colour, which differs from the untouched one only for non-full ratios outside
     * GIF mode.
     */
    public void startRecording() {

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onStartRecording");
        }

        if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
            Analytics.sendEvent("Main", "Main_Shutter", true);
        } else {
            Analytics.sendEvent("Main", "Main_Shutter_Gif");
        }

        recording = ((MainActivity) activity).startRecording(false, shutterLocked);

        if (recording) {
            updateProgressBgColor(true);
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onStartRecording: isRecording");
            }
        } else {

            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "onStartRecording: canceled");
            }
        }
    }

    public void setBeautySelected(boolean selected) {
        if (beautySlot != null) {
            beautySlot.setSelected(selected);
        }
    }

    public void showGeoButton() {
        // onGeofence is set before showing, so later setGeoButtonVisibility calls may show the
        // button too.
        onGeofence = true;
        geoModeButton.setVisibility(View.VISIBLE);
        geoButtonVisible = true;
        showGeoButtonAnimated();
    }

    public void hideGeoButton() {
        // The button is set to GONE only when the hide animation ends.
        onGeofence = false;
        hideGeoButtonAnimated();
    }

    public boolean isOnGeofence() {
        return onGeofence;
    }

    /**
     * Passes anim = false, which reaches startGeoButtonShowAnimation as noAnim = false when
     * showing.
     */
    public void setGeoButtonVisibleNoAnim(boolean visible) {
        setGeoButtonVisibility(visible, false);
    }

    /**
     * Shows the bar only if it is enabled and was last set visible; stickerBarVisible itself is
     * left unchanged.
     */
    public void setStickerBarEnabled(boolean enabled) {
        if (enabled && stickerBarVisible) {
            selectedStickers.setVisibility(View.VISIBLE);
        } else {
            selectedStickers.setVisibility(View.GONE);
        }
    }

    /**
     * Any running animation is cleared first. Outside a geofence this can only hide the button,
     * and only if it is VISIBLE. Inside one, visible shows the button with the show animation,
     * which restarts the bounce; otherwise the button becomes INVISIBLE.
     */
    public void setGeoButtonVisibility(boolean visible, boolean anim) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "setGeoButtonVisibility: onGeofence=" + onGeofence + ", show=" + visible);
        }
        geoModeButton.clearAnimation();
        if (onGeofence) {
            if (visible) {
                geoModeButton.setVisibility(View.VISIBLE);
                geoButtonVisible = true;
                startGeoButtonShowAnimation(anim);

            } else {
                geoModeButton.setVisibility(View.INVISIBLE);
                geoButtonVisible = false;
            }
        } else {
            if (geoModeButton.getVisibility() == View.VISIBLE) {
                geoModeButton.setVisibility(View.INVISIBLE);
                geoButtonVisible = false;
            }
        }
    }

    /**
     * Passes false, so the button first animates its translationY back to 0.
     */
    private void showGeoButtonAnimated() {
        startGeoButtonShowAnimation(false);
    }

    /**
     * With noAnim false, translationY animates to 0 before the show animation. With noAnim true,
     * once the show animation ends, the button animates up by its own height. Either way, the end
     * of the show animation starts the bounce loop, and setFillAfter keeps the shown state.
     */
    private void startGeoButtonShowAnimation(final boolean noAnim) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "startGeoButtonShowAnimation " + noAnim);
        }

        if (!noAnim) {
            geoModeButton.animate().translationY(0);
        }
        Animation showAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.show_geo_button);
        showAnimation.setFillAfter(true);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bounceGeoButton();

                if (noAnim) {
                    geoModeButton.animate().translationY(-geoModeButton.getHeight());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        geoModeButton.clearAnimation();
        geoModeButton.startAnimation(showAnimation);
    }

    /**
     * Removing before posting keeps a single pending bounce however often this runs; the next one
     * follows 60,000 ms later.
     */
    private void bounceGeoButton() {
        geoModeButtonCenter.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.bounce_geo_button));

        geoBounceHandler.removeCallbacks(geoBounceRunnable);
        geoBounceHandler.postDelayed(geoBounceRunnable, 1000 * 60);
    }

    private void hideGeoButtonAnimated() {
        // The button stays VISIBLE during the hide animation and turns GONE at its end, which also
        // clears geoButtonVisible.
        Animation hideAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.hide_geo_button);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                geoModeButton.setVisibility(View.GONE);
                geoButtonVisible = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        geoModeButton.startAnimation(hideAnimation);
    }

    /**
     * Records the mode and sets the change button image for it and the current ratio. GIF uses the
     * lit image and bounces the yellow icon; any other mode hides the icon at scale 0.1 and uses
     * the dim image. Without an activity only the assignment happens, and the listener is never
     * notified here.
     */
    private void setShutterMode(LollicamConstant.ShutterMode mode) {
        shutterMode = mode;
        if (activity != null) {
            CameraRatioType cameraRatio = ((MainActivity) activity).getCameraRatio();
            if (mode == LollicamConstant.ShutterMode.GIF) {
                if (cameraRatio == CameraRatioType.RATIO_FULL) {
                    shutterChangeButton.setImageResource(R.drawable.lol_camera_gif_thum);
                } else {
                    shutterChangeButton .setImageResource(R.drawable.lol_gif_btn_gray);
                }
                bounceView(shutterIconYellow);
            } else {
                shutterIconYellow.setScaleX(0.1f);
                shutterIconYellow.setScaleY(0.1f);
                shutterIconYellow.setVisibility(View.GONE);
                if (cameraRatio == CameraRatioType.RATIO_FULL) {
                    shutterChangeButton.setImageResource(R.drawable.lol_gif_btn_dim);
                } else {
                    shutterChangeButton.setImageResource(R.drawable.lol_gif_btn_gray_dim);
                }
            }
            updateProgressBgColor(false);
        }
    }

    private void toggleGifMode() {
        // Flips GIF to NORMAL and every other mode to GIF, updates the icons for the ratio,
        // refreshes the progress colour and notifies the listener.
        CameraRatioType cameraRatio = ((MainActivity) getActivity()).getCameraRatio();
        if (shutterMode == LollicamConstant.ShutterMode.GIF) {
            shutterMode = LollicamConstant.ShutterMode.NORMAL;
            shutterChangeButton.setImageResource(R.drawable.lol_camera_gif_thum_dim);
            // Parking the icon at scale 0.1 makes the next bounceView grow it from small to
            // pressScale.
            shutterIconYellow.setScaleX(0.1f);
            shutterIconYellow.setScaleY(0.1f);
            shutterIconYellow.setVisibility(View.GONE);
            if (cameraRatio == CameraRatioType.RATIO_FULL) {
                shutterChangeButton.setImageResource(R.drawable.lol_gif_btn_dim);
            } else {
                shutterChangeButton.setImageResource(R.drawable.lol_gif_btn_gray_dim);
            }
        } else {
            shutterMode = LollicamConstant.ShutterMode.GIF;
            shutterIconYellow.setVisibility(View.VISIBLE);
            if (cameraRatio == CameraRatioType.RATIO_FULL) {
                shutterChangeButton.setImageResource(R.drawable.lol_camera_gif_thum);
            } else {
                shutterChangeButton.setImageResource(R.drawable.lol_gif_btn_gray);
            }
            bounceView(shutterIconYellow);
        }

        updateProgressBgColor(false);
        if (shutterModeListener != null) {
            shutterModeListener.onShutterModeChanged(shutterMode);
        }
    }

    /**
     * Animates scaleX and scaleY from their current values to pressScale (1.0) in 150 ms; bouncing
     * stays true until the animation ends.
     */
    private void bounceView(View view) {
        bouncing = true;
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("scaleX", pressScale),
                PropertyValuesHolder.ofFloat("scaleY", pressScale));
        scaleAnimator.setDuration(150);
        scaleAnimator.addListener(new AnimatorHelper.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bouncing = false;
            }
        });
        scaleAnimator.start();
    }

    public void updateProgressBgColor(boolean isTouched) {
        SLLog.d(TAG, "setProgressShutterBgColor===" + isTouched);
        // Yellow in GIF mode regardless of touch. Otherwise white for the full ratio; for other
        // ratios, gray when touched and the key colour when not.
        if (shutterMode == LollicamConstant.ShutterMode.GIF) {
            shutterProgressBar.setBgColor(getResources().getColor(R.color.shutter_gif_mode_yellow));
        } else {
            if (((MainActivity) getActivity()).getCameraRatio() == CameraRatioType.RATIO_FULL) {
                shutterProgressBar.setBgColor(Color.WHITE);
            } else {
                if (isTouched) {
                    shutterProgressBar.setBgColor(getResources().getColor(R.color.shutter_progress_back_gray));
                } else {
                    shutterProgressBar.setBgColor(getResources().getColor(R.color.key_color));
                }
            }
        }
    }

    /**
     * Re-applying the current mode refreshes the mode icons for the new ratio.
     */
    public void onRatioChanged(CameraRatioType ratioType) {
        setShutterMode(shutterMode);
        // The full ratio gets the white icon set and a white thumbnail border. Other ratios get
        // the gray set and a gray border, or a transparent border without an activity.
        int borderColor = Color.TRANSPARENT;
        if (ratioType == CameraRatioType.RATIO_FULL) {
            filterSlot.setImageResource(R.drawable.lol_camera_filter);
            itemSlot.setImageResource(R.drawable.lol_camera_sticker);
            beautySlot.setImageResource(R.drawable.lol_camera_beauty);
            textingButton.setImageResource(R.drawable.lol_camera_text);
            borderColor = Color.WHITE;
        } else {
            filterSlot.setImageResource(R.drawable.lol_camera_filter_gray);
            itemSlot.setImageResource(R.drawable.lol_camera_sticker_gray);
            beautySlot.setImageResource(R.drawable.lol_camera_beauty_gray);
            textingButton.setImageResource(R.drawable.lol_camera_text_gray);
            borderColor = activity != null ? ContextCompat.getColor(activity, R.color.video_thum_border_gray) : Color.TRANSPARENT;
        }
        videoThumbnail.setBorderColor(borderColor);
    }
}
