/*
 * Runs a drawing and caption overlay on top of the camera screen. In Doodling mode, touches on the
 * draw view become brush strokes. In the two text modes, text typed into an edit field is rendered
 * as a bitmap on an image view, and the user can drag, pinch and rotate that image. The mode field
 * drives applyMode, which switches the visible controls and reapplies the colour kept for that
 * mode, while a global layout listener watches the soft keyboard and animates the caption between
 * the edit field and its saved pose. While tracking is active, a handler loop runs about every 16
 * ms, reads the detector's face rectangle and eases the draw view and caption toward it, and the
 * OK button saves the result as a frame or face sticker on a background executor.
 */
package com.alraro.lollicam.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.data.DoodlingPreset;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.ProgressDialog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.facedetect.FaceDetector;
import com.alraro.lollicam.tutorial.DoodlingTextTutorialManager;
import com.alraro.lollicam.utils.JsonUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.GeometryUtils;
import com.alraro.lollicam.view.CircleIndicator;
import com.alraro.lollicam.view.DoodlingDrawView;
import com.alraro.lollicam.view.popup.FontPopup;
import com.alraro.lollicam.widget.AnimSwitch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for its buttons and as the touch listener for touchLayout. drawView
 * has its own listener, drawTouchListener, so brush strokes and caption gestures are handled on
 * separate views.
 */
public class DoodlingTextFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    public static final String TAG = "DoodlingTextFragment";

    /**
     * Doodling sends touches to the brush. Text_Nomal shows the rendered caption image, which can
     * be moved. Text_Edit shows the edit field and the keyboard. applyMode is the only method that
     * stores a new value here.
     */
    private enum Mode {
        Doodling, Text_Nomal, Text_Edit
    }

    /**
     * SINGLE and DOUBLE are set by caption gestures in onTouch and DRAWING by a brush stroke.
     * updateFaceTracking only moves views while this is NONE, so nothing is pulled away from under
     * the user's finger.
     */
    public enum TouchMode {
        NONE, SINGLE, DOUBLE, DRAWING
    }

    private RelativeLayout rootLayout;
    /**
     * Shows the bitmap snapshot of sampleText. This view is the caption that is positioned, scaled
     * and rotated by the user and that face tracking moves.
     */
    private ImageView textImageView;
    /**
     * Receives caption gestures and is rotated toward the face angle, which turns the drawing and
     * the caption together. Both save paths take their snapshot from this layout.
     */
    private FrameLayout touchLayout;
    private ImageButton editButton;
    private ImageButton deleteButton;
    private ImageButton trackingButton;
    private ImageButton okButton;
    private RelativeLayout editLayout;
    private RelativeLayout topMenuLayout;
    private RelativeLayout closeEditLayout;
    /**
     * Holds the typed text. Its TextWatcher copies every change into sampleText, and applyColor
     * paints both views with the same colour or shader.
     */
    private EditText textEdit;
    /**
     * Off-screen copy of the text that animateSampleTextToFace renders into the caption bitmap.
     * updateOkButton and saveFaceSticker test this view, not textEdit, for emptiness.
     */
    private TextView sampleText;
    /**
     * Gets the focus and the forced keyboard when setEditMode enters Text_Edit.
     */
    private EditText sampleEdit;
    private Button fontButton;
    /**
     * Its listener calls setEditMode, and applyMode sets its checked state back, so the switch and
     * the mode stay in step.
     */
    private AnimSwitch modeSwitch;

    private RelativeLayout colorPagerLayout;
    private ViewPager colorPager;
    private ColorPagerAdapter colorPagerAdapter;
    /**
     * Holds 42 entries whose ids equal their list positions. The pager splits them into six pages
     * of seven.
     */
    private ArrayList<ColorItem> colorItems;

    //face follow views
    private DisplayMetrics displayMetrics;
    /**
     * Marker moved to the face centre on each tracking tick. The caption keeps a fixed offset from
     * it.
     */
    private View facePointView;

    //orientation listener
    private OrientationListener orientationListener;

    private InputMethodManager inputMethodManager;

    //doodling views
    private DoodlingDrawView drawView;
    private LinearLayout brushTypeLayout;
    private ImageButton brushStrokeButton;
    private ImageButton brushGlowButton;
    private ImageButton brushBlurButton;
    private ImageButton brushWidthButton;
    private ImageButton doodlingBackButton;

    /**
     * Used by the long press on the back button: each ClearStrokeTask undoes one stroke and
     * schedules the next until it reaches maxClearCount.
     */
    private Timer clearTimer;
    private int clearCount;
    private ProgressDialog progressDialog;
    private DoodlingTextTutorialManager tutorialManager;
    private FaceDetector faceDetector;
    private FontPopup fontPopup;
    /**
     * Last face rectangle that was not all zero, or null until a face has been seen.
     * saveFaceSticker falls back to saveFrameSticker while it is null.
     */
    private int[] lastFaceRect;

    /**
     * Indices into pointerDown. setPointerDown marks flags from 0 up to an index, and
     * clearPointers clears flags from an index to the end.
     */
    final int singleTouchIndex = 0;
    final int doubleTouchIndex = 1;
    final int noneTouchIndex = 0;
    final int singleRedrawIndex = 1;

    final int zeroIndex = 0;
    final int oneIndex = 1;
    final int twoIndex = 2;

    /**
     * A long press undoes at most five strokes one by one, then clears whatever is left in one
     * step.
     */
    private final int maxClearCount = 5;

    /**
     * One flag per finger on the caption: the first finger and the second finger.
     */
    protected boolean[] pointerDown = { false, false };

    /**
     * Position at the previous caption event. On each ACTION_MOVE, the difference from the current
     * position is the drag delta.
     */
    int lastTouchX = 0;
    int currentTouchX = 0;

    int lastTouchY = 0;
    int currentTouchY = 0;

    int lastSecondX = 0;
    int currentSecondX = 0;

    int lastSecondY = 0;
    int currentSecondY = 0;

    /**
     * Finger distance at the last applied pinch. It is reset from the event when a second pointer
     * goes down, and the scale step is the current distance divided by this one.
     */
    float lastPinchDistance = 1f;
    float pinchDistance = 1f;

    /**
     * Angle between the two pointers in degrees, as returned by getPinchAngle. The caption turns
     * by the change since the last move.
     */
    float lastRotation = 0f;
    float rotation = 0f;

    /**
     * Set by the global layout listener when the visible frame loses more than 100 px at the
     * bottom. setEditMode, applyMode and finishEditing hide the keyboard only while this is true.
     */
    boolean keyboardOpen = false;

    /**
     * Caption centre, scale and rotation saved before it animates to the edit field in
     * animateBackToEdit. animateSampleTextToFace animates it back to this pose.
     */
    float centerX = 0f;
    float centerY = 0f;
    float savedScale = 1f;
    float savedRotation = 1f;

    long lastFrameTime = 0;

    private TouchMode touchMode = TouchMode.NONE;

    /**
     * Return value for handled caption events. Because it is true, touchLayout keeps receiving the
     * rest of a gesture that began on the caption.
     */
    private boolean touchConsumed = true;

    private Mode mode = Mode.Doodling;
    /**
     * Set only by updateOkButton: true when there is caption text or at least one stroke. It
     * decides whether OK saves or simply closes the screen.
     */
    private boolean hasContent = false;

    /**
     * Takes the values 0, 1 or 2 and is cycled by the width button, giving a brush size of 7, 14
     * or 21 dp.
     */
    private int brushWidthIndex = 1;

    private int doodlingColorIndex = 0;
    private int textColorIndex = 28;

    /**
     * Texture slot returned by drawView.loadTexture for each mode's current textured colour, or -1
     * when a solid colour is in use. applyColor releases the old slot when the slot changes.
     */
    private int doodlingShaderIndex = -1;
    private int textShaderIndex = -1;

    /**
     * Turns touches on drawView into strokes, but only in Doodling mode. In other modes it returns
     * false and leaves the event unconsumed.
     */
    private View.OnTouchListener drawTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            if (mode == Mode.Doodling) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // DRAWING also stops face tracking from moving views until the finger
                        // lifts. The menus are hidden so they do not cover the stroke.
                        touchMode = TouchMode.DRAWING;
                        drawView.startPath(x, y);
                        topMenuLayout.setVisibility(View.GONE);
                        editLayout.setVisibility(View.GONE);
                        break;
                    }
                    // ACTION_UP falls through into ACTION_CANCEL, so both end the stroke at the
                    // last point and refresh the OK button. Only UP also calls setIsUndo(true).
                    case MotionEvent.ACTION_UP: {
                        drawView.setIsUndo(true);
                        touchMode = TouchMode.NONE;
                        topMenuLayout.setVisibility(View.VISIBLE);
                        editLayout.setVisibility(View.VISIBLE);
                        // falls through
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        drawView.endStroke(x, y);
                        touchMode = TouchMode.NONE;
                        updateOkButton();
                        topMenuLayout.setVisibility(View.VISIBLE);
                        editLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        drawView.addPoints(event, x, y);
                        break;
                    default:
                        break;
                }
                // Consuming every event in Doodling mode keeps the MOVE and UP events of the
                // stroke coming to this view.
                return true;
            }
            return false;
        }
    };

    /**
     * Built on the thread that creates the fragment, and runnables posted to it run on that
     * thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * One tracking tick. updateFaceTracking posts it again 16 ms later for as long as
     * faceCheckRunning is set.
     */
    private final Runnable faceCheckRunnable = new Runnable() {
        @Override
        public void run() {
            updateFaceTracking();
        }
    };

    /**
     * Reads the face rectangle. On the first tick of a run it captures the view offsets and the
     * reference face width, then sets faceScale to the current face width over that reference and
     * eases the views toward the face. Example: a face 200 px wide at capture and 300 px wide now
     * gives a faceScale of 1.5.
     */
    private void updateFaceTracking() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        lastFrameTime = now;

        // While detection is off or a touch is in progress, the update is skipped but the loop
        // still reposts itself.
        if (((MainActivity) activity).isFaceDetectionRunning() && touchMode == TouchMode.NONE) {
            int[] faceRect = faceDetector.getFaceRect(); // {left, top, right, bot}
            // An all-zero rectangle means no face was found in this frame. The last seen rectangle
            // is reused so the views hold their place.
            if (faceRect[0] == 0 && faceRect[1] == 0 && faceRect[2] == 0 && faceRect[3] == 0) {
                faceRect = lastFaceRect;
            } else {
                lastFaceRect = faceRect;
            }

            // lastFaceRect is null until a face has been seen once. The tick then only posts the
            // next one, so tracking begins when a face appears.
            if (faceRect == null) {
                handler.postAtTime(faceCheckRunnable, SystemClock.uptimeMillis() + 16);
                return;
            }

            float rotation = faceDetector.getFaceRotation(); // degrees

            // The integer sum is halved before the conversion to float. Example: left 100 and
            // right 301 give cx 200, not 200.5.
            float cx = (faceRect[2] + faceRect[0]) / 2; // center x
            float cy = (faceRect[3] + faceRect[1]) / 2; // center y

            float detectedWidth = faceRect[2] - faceRect[0];
            float detectedHeight = faceRect[3] - faceRect[1];

            // Offsets and the reference width are captured once per tracking run. The flags are
            // cleared by startFaceCheck, stopFaceCheck and finishEditing, and the text flag also
            // on a text touch-down, forcing a recapture of the text offset alone.
            if (!drawViewOffsetCaptured) {
                drawViewOffsetX = drawView.getX() + drawView.getWidth() / 2 - facePointView.getX();
                drawViewOffsetY = drawView.getY() + drawView.getHeight() / 2 - facePointView.getY();
                // The face width at this moment becomes the reference that faceScale is measured
                // against for the rest of the run.
                initialFaceWidth = detectedWidth;
                drawViewOffsetCaptured = true;
            }

            if (!textOffsetCaptured) {
                // The marker still has its position from the previous tick, because
                // applyFaceTransform moves it afterwards. Example: caption centre at 500 and
                // marker at 400 give a textOffsetX of 100, so the caption follows the face from
                // where the user left it.
                textOffsetX = textImageView.getX() + textImageView.getWidth() / 2 - facePointView.getX();
                textOffsetY = textImageView.getY() + textImageView.getHeight() / 2 - facePointView.getY();
                textOffsetCaptured = true;
            }

            // Example: a width of 200 at capture and 250 now gives 1.25. applyFaceTransform eases
            // the draw view toward this scale and multiplies it into the caption's scale.
            faceScale = detectedWidth / initialFaceWidth;

            applyFaceTransform(rotation, cx, cy, true);
        }
        // The loop goes on only while faceCheckRunning is set. stopFaceCheck and finishEditing
        // clear the flag and remove any queued tick.
        if ( faceCheckRunning && handler!=null ){
            handler.postAtTime(faceCheckRunnable, SystemClock.uptimeMillis() + 16);
        } else {
            // Reaching this branch ends the loop: no tick is posted, and the draw view's capture
            // flag, the reference width and the scale are reset for the next run.
            faceCheckRunning = false;
            //Tracking is off. Reset offset.
            drawViewOffsetCaptured = false;
            initialFaceWidth = 0;
            faceScale = 1f;
        }
    }

    // Moves the draw view and the text image toward the face position; without smoothing resets them
    private void applyFaceTransform(float faceRotation, float faceX, float faceY, boolean smooth) {
        // Face coordinates are on the screen. Subtracting the touch layout's position gives the
        // marker's position inside the layout.
        facePointView.setX(faceX - touchLayout.getX());
        facePointView.setY(faceY - touchLayout.getY());

        // Each smoothed call moves a view by 1/smoothingFactor of its remaining distance. With
        // factor 3, a 90 px gap closes by 30, then 20, then about 13 px. Without smoothing the
        // divisor is 1, so the views jump to their targets at scale 1 with no rotation.
        float divisor = 1f;
        if (smooth) {
            divisor = smoothingFactor;
            float scaleStep = (faceScale - drawView.getScaleX()) / smoothingFactor;
            drawView.setScaleX(drawView.getScaleX() + scaleStep);
            drawView.setScaleY(drawView.getScaleY() + scaleStep);
            // Rotation is eased on the whole touch layout, so the drawing and the caption turn
            // together toward the face angle.
            float rotationStep = (faceRotation - touchLayout.getRotation()) / smoothingFactor;
            touchLayout.setRotation(touchLayout.getRotation() + rotationStep);
        } else {
            drawView.setScaleX(1f);
            drawView.setScaleY(1f);
            touchLayout.setRotation(0f);
        }

        // The draw view's target puts its centre on the face centre.
        float drawTargetX = faceX - touchLayout.getX() - drawView.getWidth() / 2;
        float drawTargetY = faceY - touchLayout.getY() - drawView.getHeight() / 2;
        float drawStepX = (drawTargetX - drawView.getX()) / divisor;
        float drawStepY = (drawTargetY - drawView.getY()) / divisor;
        drawView.setX(drawView.getX() + drawStepX);
        drawView.setY(drawView.getY() + drawStepY);

        // The caption's scale is not eased: it is set at once to the user's pinch scale times the
        // face scale. Example: a textScale of 2 and a faceScale of 1.5 give 3.
        textImageView.setScaleX(textScale * faceScale);
        textImageView.setScaleY(textScale * faceScale);

        // The caption's target is the marker plus the offset captured at the start of the run,
        // minus half the caption's size, so the caption's centre lands on that point.
        float textTargetX = facePointView.getX() + textOffsetX - textImageView.getWidth() / 2;
        float textTargetY = facePointView.getY() + textOffsetY - textImageView.getHeight() / 2;
        float textStepX = (textTargetX - textImageView.getX()) / divisor;
        float textStepY = (textTargetY - textImageView.getY()) / divisor;
        textImageView.setX(textImageView.getX() + textStepX);
        textImageView.setY(textImageView.getY() + textStepY);
    }

    /**
     * True while the tracking loop should repost itself. startFaceCheck posts a first tick only
     * when this was false, so a second loop cannot start alongside the first.
     */
    private boolean faceCheckRunning = false;
    /**
     * Receives only touches that land on the caption. A single tap there while in Text_Nomal
     * reopens the editor.
     */
    GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
                                                     {
                                                         @Override
                                                         public boolean onSingleTapUp(MotionEvent e)
                                                         {
                                                             if ( mode==Mode.Text_Nomal )
                                                                setEditMode(Mode.Text_Edit);
                                                             return super.onSingleTapUp(e);
                                                         }
                                                     }
    );

    /**
     * Holds the name reported by the font popup. This value is passed to each FontPopup that is
     * constructed.
     */
    private String fontPath = "";

    /**
     * Cleared by startFaceCheck, stopFaceCheck and finishEditing. textOffsetCaptured is also
     * cleared when a drag on the caption begins.
     */
    private boolean drawViewOffsetCaptured = false;
    private boolean textOffsetCaptured = false;
    private float initialFaceWidth = 0;
    private float faceScale = 1;   // current face magnification, updated every frame
    private float textScale = 1; // magnification set by pinching the text

    private float baseScale = 0;

    private float drawViewOffsetX = 0;
    private float drawViewOffsetY = 0;

    private float textOffsetX = 0;
    private float textOffsetY = 0;

    /**
     * Each tick closes one third of the remaining gap between a view and its face target.
     */
    private float smoothingFactor = 3.0f;

    /**
     * Finds and wires every view, builds the colour list and pager, selects colour 0, resets the
     * caption, applies the current mode and shows the tutorial. applyColor and applyMode use
     * drawView, the pager and the buttons, so they run only after all of those are set up.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(SLConfig.isDebug())SLLog.d(TAG, "onCreateView");

        // Keeps the keyboard hidden when the screen opens. The keyboard is shown only when editing
        // starts.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View view = inflater.inflate(R.layout.fragment_doodling_text, container, false);

        facePointView = view.findViewById(R.id.face_point_view);

        textImageView = view.findViewById(R.id.myview);
        touchLayout = view.findViewById(R.id.touch_rl);
        touchLayout.setOnTouchListener(this);

        editLayout = view.findViewById(R.id.edit_rl);
        topMenuLayout = view.findViewById(R.id.top_menu_rl);

        closeEditLayout = view.findViewById(R.id.close_edit_rl);
        closeEditLayout.setOnClickListener(this);

        textEdit = view.findViewById(R.id.text_edit);

        editButton = view.findViewById(R.id.edit_btn);
        editButton.requestFocus();
        editButton.setOnClickListener(this);
        deleteButton = view.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);

        sampleText = view.findViewById(R.id.sample_txt);
        sampleEdit = view.findViewById(R.id.sample_edit);

        drawView = view.findViewById(R.id.draw_view);
        // Strokes use their own listener, while touchLayout's listener handles caption gestures.
        drawView.setOnTouchListener(drawTouchListener);

        brushTypeLayout = view.findViewById(R.id.brush_type_ll);
        brushStrokeButton = view.findViewById(R.id.brush_type_stroke);
        brushStrokeButton.setOnClickListener(this);
        brushGlowButton = view.findViewById(R.id.brush_type_glow);
        brushGlowButton.setOnClickListener(this);
        brushBlurButton = view.findViewById(R.id.brush_type_blur);
        brushBlurButton.setOnClickListener(this);
        brushWidthButton = view.findViewById(R.id.brush_stroke_width);
        brushWidthButton.setOnClickListener(this);

        doodlingBackButton = view.findViewById(R.id.doodling_back_btn);
        doodlingBackButton.setOnClickListener(this);
        // A long press clears everything. Outside Doodling it first resets the caption, then it
        // starts the ClearStrokeTask chain, which undoes strokes one at a time.
        doodlingBackButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ( mode != Mode.Doodling ) {
                    resetTextState();
                }
                clearCount = 0;
                clearTimer = new Timer();
                // A delay of 0 runs the first undo at once on the timer thread, which passes the
                // work to the UI thread.
                clearTimer.schedule(new ClearStrokeTask(), 0);
                return true;
            }
        });

        fontButton = view.findViewById(R.id.font_btn);
        fontButton.setOnClickListener(this);
        fontButton.setText("Aa");

        trackingButton = view.findViewById(R.id.tracking_btn);
        trackingButton.setOnClickListener(this);

        okButton = view.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(this);


        modeSwitch = view.findViewById(R.id.mode_switch);
        modeSwitch.setOnCheckedChangeListener(new AnimSwitch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(AnimSwitch switchView, boolean checked) {
                if ( checked ) {
                    setEditMode(Mode.Text_Edit);
                    Analytics.sendEvent("lollipen", "lollipen_TextButton");
                }
                else {
                    setEditMode(Mode.Doodling);
                    Analytics.sendEvent("lollipen", "lollipen_DoodlingButton");
                }
            }
        });

        rootLayout = view.findViewById(R.id.root);
        // Runs on every layout pass. It detects the soft keyboard from the window's visible frame
        // and keeps editLayout pinned to the bottom of the visible area.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes are ignored while the fragment is not visible.
                if(!isVisible()) return;

                Rect visibleFrame = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(visibleFrame);
                final int height = visibleFrame.bottom - visibleFrame.top;

                Point realSize = new Point();
                activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);

                int heightDiff = 0;

                // A gap equal to the navigation bar's height alone is not counted. Example: real
                // height 2400, visible bottom 1500 and a 130 px bar give a heightDiff of 900.
                if(visibleFrame.bottom != realSize.y && visibleFrame.bottom + ((MainActivity) activity).getNavigationBarHeight() != realSize.y) {
                    heightDiff = realSize.y - visibleFrame.bottom;
                }

                SLLog.d("ccc", "heightDiff:" + heightDiff);
                SLLog.d("ccc", "isKeyOpened:" + keyboardOpen);
                SLLog.d("ccc", "isResumed:" + isResumed());

                if (heightDiff > 100) {
                // if more than 100 pixels, its probably a keyboard...
                    if ( keyboardOpen == false ) {
                        if ( editLayout.getHeight() > height ) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    height);
                            editLayout.setLayoutParams(params);
                        }
                        // Posted so that editLayout has its new height before setY reads it.
                        editLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                editLayout.setY(height - editLayout.getHeight());
                                animateBackToEdit();
                            }
                        });
                    }
                    keyboardOpen = true;
                } else {
                    // Acts when the keyboard closes. In Text_Edit, the text flies back to its
                    // saved pose as the caption image and the mode drops to Text_Nomal; in
                    // Doodling, nothing more is done.
                    if ( keyboardOpen == true ) {
                        SLLog.d("aaa", "global mode:" + mode);
                        editLayout.setY(height - editLayout.getHeight());
                        keyboardOpen = false;

                        if ( mode == Mode.Doodling ) {
                            return;
                        }
                        else if ( mode == Mode.Text_Edit ) {
                            animateSampleTextToFace();
                            applyMode(Mode.Text_Nomal);
                        }
                    } else {
                        // The keyboard stayed closed, so editLayout is simply kept at the bottom
                        // of the visible frame.
                        editLayout.setY(height - editLayout.getHeight());
                    }
                }
            }
        });


        // Each item is built from id, swatch drawable, type, colour or texture resource, and check
        // style. Type 0 items use a colour resource; applyColor passes the resource of any other
        // type to drawView.loadTexture. The ids must match list positions.
        colorItems = new ArrayList<>();
        colorItems.add(new ColorItem(0, R.drawable.lol_td_color_twinkle_01, 1, R.drawable.color_twinkle_01, 0));
        colorItems.add(new ColorItem(1, R.drawable.lol_td_color_rainbow_01, 1, R.drawable.color_rainbow_01, 0));
        colorItems.add(new ColorItem(2, R.drawable.lol_td_color_twinkle_violet, 1, R.drawable.lol_td_pen_twinkle_violet, 0));
        colorItems.add(new ColorItem(3, R.drawable.lol_td_color_twinkle_volet_2, 1, R.drawable.lol_td_pen_twinkle_violet_2, 0));
        colorItems.add(new ColorItem(4, R.drawable.lol_td_color_twinkle_pink, 1, R.drawable.lol_td_pen_twinkle_pink, 0));
        colorItems.add(new ColorItem(5, R.drawable.lol_td_color_twinkle_coral, 1, R.drawable.lol_td_pen_twinkle_coral, 0));
        colorItems.add(new ColorItem(6, R.drawable.lol_td_color_twinkle_red, 1, R.drawable.lol_td_pen_twinkle_red, 0));
        colorItems.add(new ColorItem(7, R.drawable.lol_td_color_twinkle_green, 1, R.drawable.lol_td_pen_twinkle_green, 0));
        colorItems.add(new ColorItem(8, R.drawable.lol_td_color_twinkle_yellowgreen, 1, R.drawable.lol_td_pen_twinkle_yellowgreen, 0));
        colorItems.add(new ColorItem(9, R.drawable.lol_td_color_twinkle_blue, 1, R.drawable.lol_td_pen_twinkle_blue, 0));
        colorItems.add(new ColorItem(10, R.drawable.lol_td_color_twinkle_sky, 1, R.drawable.lol_td_pen_twinkle_skyblue, 0));
        colorItems.add(new ColorItem(11, R.drawable.lol_td_color_twinkle_orange, 1, R.drawable.lol_td_pen_twinkle_orange, 0));
        colorItems.add(new ColorItem(12, R.drawable.lol_td_color_twinkle_gold, 1, R.drawable.lol_td_pen_twinkle_gold, 0));
        colorItems.add(new ColorItem(13, R.drawable.lol_td_color_twinkle_sv, 1, R.drawable.lol_td_pen_twinkle_sv, 0));

        colorItems.add(new ColorItem(14, R.drawable.lol_td_color_crayon_01, 1, R.drawable.lol_td_pen_crayon_01, 0));
        colorItems.add(new ColorItem(15, R.drawable.lol_td_color_crayon_02, 1, R.drawable.lol_td_pen_crayon_02, 0));
        colorItems.add(new ColorItem(16, R.drawable.lol_td_color_crayon_03, 1, R.drawable.lol_td_pen_crayon_03, 0));
        colorItems.add(new ColorItem(17, R.drawable.lol_td_color_crayon_04, 1, R.drawable.lol_td_pen_crayon_04, 0));
        colorItems.add(new ColorItem(18, R.drawable.lol_td_color_crayon_05, 1, R.drawable.lol_td_pen_crayon_05, 0));
        colorItems.add(new ColorItem(19, R.drawable.lol_td_color_crayon_06, 1, R.drawable.lol_td_pen_crayon_06, 0));
        colorItems.add(new ColorItem(20, R.drawable.lol_td_color_crayon_07, 1, R.drawable.lol_td_pen_crayon_07, 0));

        colorItems.add(new ColorItem(21, R.drawable.lol_td_color_pastel_red, 0, R.color.lol_td_color_pastel_red, 0));
        colorItems.add(new ColorItem(22, R.drawable.lol_td_color_pastel_orange, 0, R.color.lol_td_color_pastel_orange, 0));
        colorItems.add(new ColorItem(23, R.drawable.lol_td_color_pastel_pink, 0, R.color.lol_td_color_pastel_pink, 0));
        colorItems.add(new ColorItem(24, R.drawable.lol_td_color_pastel_yellow, 0, R.color.lol_td_color_pastel_yellow, 0));
        colorItems.add(new ColorItem(25, R.drawable.lol_td_color_pastel_blue, 0, R.color.lol_td_color_pastel_blue, 0));
        colorItems.add(new ColorItem(26, R.drawable.lol_td_color_pastel_green, 0, R.color.lol_td_color_pastel_green, 0));
        colorItems.add(new ColorItem(27, R.drawable.lol_td_color_pastel_purple, 0, R.color.lol_td_color_pastel_purple, 0));

        colorItems.add(new ColorItem(28, R.drawable.lol_td_color_white, 0, R.color.lol_td_color_white, 1));
        colorItems.add(new ColorItem(29, R.drawable.lol_td_color_black, 0, R.color.lol_td_color_black, 0));
        colorItems.add(new ColorItem(30, R.drawable.lol_td_color_red, 0, R.color.lol_td_color_red, 0));
        colorItems.add(new ColorItem(31, R.drawable.lol_td_color_yellow, 0, R.color.lol_td_color_yellow, 0));
        colorItems.add(new ColorItem(32, R.drawable.lol_td_color_blue, 0, R.color.lol_td_color_blue, 0));
        colorItems.add(new ColorItem(33, R.drawable.lol_td_color_green, 0, R.color.lol_td_color_green, 0));
        colorItems.add(new ColorItem(34, R.drawable.lol_td_color_purple, 0, R.color.lol_td_color_purple, 0));
        colorItems.add(new ColorItem(35, R.drawable.lol_td_color_brown, 0, R.color.lol_td_color_brown, 0));
        colorItems.add(new ColorItem(36, R.drawable.lol_td_color_burgundy, 0, R.color.lol_td_color_burgundy, 0));
        colorItems.add(new ColorItem(37, R.drawable.lol_td_color_orange, 0, R.color.lol_td_color_orange, 0));
        colorItems.add(new ColorItem(38, R.drawable.lol_td_color_hot, 0, R.color.lol_td_color_hot, 0));
        colorItems.add(new ColorItem(39, R.drawable.lol_td_color_sky, 0, R.color.lol_td_color_sky, 0));
        colorItems.add(new ColorItem(40, R.drawable.lol_td_color_green_2, 0, R.color.lol_td_color_green_2, 0));
        colorItems.add(new ColorItem(41, R.drawable.lol_td_color_grey, 0, R.color.lol_td_color_grey, 0));

        colorPagerLayout = view.findViewById(R.id.color_pager_rl);
        colorPager = view.findViewById(R.id.colorPager);
        CircleIndicator indicator = view.findViewById(R.id.indicator);
        colorPagerAdapter = new ColorPagerAdapter(colorItems);
        colorPager.setAdapter(colorPagerAdapter);
        indicator.setViewPager(colorPager);

        // This must run after the adapter exists, because applyColor notifies the adapter and
        // turns the pager.
        applyColor(0);

        faceDetector = new FaceDetector(0);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        displayMetrics = getResources().getDisplayMetrics();

        // resetTextState posts its work to the caption view, so the reset runs after layout, when
        // the widths are known.
        resetTextState();

        applyMode(mode);

        tutorialManager = new DoodlingTextTutorialManager(activity, view);
        tutorialManager.show();

        // Built eagerly here, and the font button builds another only if this one is null. On
        // selection, the same typeface is applied to the edit field, the sample text and the
        // button label.
        fontPopup = new FontPopup(getActivity(), fontPath, new FontPopup.OnFontSelectedListener() {
            @Override
            public void onFontSelected(String name, String fontFilePath) {
                fontPath = name;
                Typeface typeface = Typeface.createFromFile(fontFilePath);
                textEdit.setTypeface(typeface);
                sampleText.setTypeface(typeface);
                fontButton.setTypeface(typeface);
            }
        });

        // Enabled in onResume and disabled in onPause. Its bucket index sets the rotation applied
        // to saved bitmaps.
        orientationListener = new OrientationListener(context);

        // Tracking starts marked active, so setUserVisibleHint starts the face loop when it runs.
        trackingButton.setActivated(true);

        // Mirrors each edit into sampleText, which is what gets rendered and what updateOkButton
        // checks.
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sampleText.setText(s.toString());
                updateOkButton();
                SLLog.d(TAG, "sample_txt text===" + s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    /**
     * The dialog cannot be cancelled by the user. Every exit of both save paths hides it on the UI
     * thread.
     */
    private void showProgressDialog() {
        if(SLConfig.isDebug())SLLog.d(TAG, "startProgressDialog");
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is showing. The reference is cleared only after a dialog that
     * was showing is dismissed.
     */
    private void hideProgressDialog() {
        if(SLConfig.isDebug())SLLog.d(TAG, "stopProgressDialog " + progressDialog);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Clears the text and the caption image, then puts the caption back at scale 1 with no
     * rotation. It is centred horizontally and placed a fixed dimension above the touch layout's
     * centre, and that pose is saved as the one the animations return to. The work is posted, so
     * callers see the reset only later.
     */
    public void resetTextState() {
        textImageView.post(new Runnable() {
            @Override
            public void run() {
                textEdit.setText("");
                sampleText.setText("");
                textImageView.setImageBitmap(null);
                textScale = 1f;
                textImageView.setScaleX(1f);
                textImageView.setScaleY(1f);
                textImageView.setRotation(0f);
                // Example: a touch layout 1080 px wide and a caption 400 px wide give x = 340.
                float x = touchLayout.getWidth() / 2 - textImageView.getWidth() / 2;
                float y = (touchLayout.getHeight() / 2) - getResources().getDimensionPixelSize(R.dimen.doodling_basic_text_y);
                textImageView.setX(x);
                textImageView.setY(y);
                centerX = textImageView.getX() + textImageView.getWidth() / 2;
                centerY = textImageView.getY() + textImageView.getHeight() / 2;
                savedScale = textImageView.getScaleX();
                savedRotation = textImageView.getRotation();
                updateOkButton();
            }
        });
    }

    /**
     * Removes every stroke and refreshes the OK button, which turns into a close button if no
     * caption text remains.
     */
    public void clearDoodle() {
        drawView.clear();
        updateOkButton();
    }

    /**
     * The caption reset is posted while the strokes are cleared at once, and then Doodling is
     * applied. clearCount is zeroed so the next long press starts counting again.
     */
    public void resetAll() {
        resetTextState();
        clearDoodle();
        setEditMode(Mode.Doodling);
        clearCount = 0;
    }

    /**
     * For the text modes this works through the keyboard rather than applying the mode directly.
     * Text_Nomal with the keyboard open hides it and animates the caption, which applies the mode.
     * Text_Edit only focuses the hidden field and shows the keyboard; the layout listener then
     * calls animateBackToEdit, which applies Text_Edit when it ends. Doodling is applied at once.
     */
    public void setEditMode(Mode newMode) {
        SLLog.d("aaa", "changeKeyBoardStatus:" + newMode);
        if ( newMode==Mode.Text_Nomal ) {
            if ( keyboardOpen ) {
                inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
                animateSampleTextToFace();
            } else {
                applyMode(newMode);
            }
        }
        else if ( newMode==Mode.Text_Edit ) {

            sampleEdit.requestFocus();
            // Posted so the keyboard request runs after the focus change has been handled.
            sampleEdit.post(new Runnable() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(sampleEdit, InputMethodManager.SHOW_FORCED);
                }
            });
        }
        else if ( newMode==Mode.Doodling ) {
            applyMode(newMode);
        }

    }

    /**
     * Stores the mode and sets each control's visibility for it, then syncs the switch and
     * reapplies that mode's colour. While the font popup is showing it returns without doing
     * anything, so mode changes requested during that time are dropped.
     */
    private void applyMode( Mode newMode) {
        if ( fontPopup!=null && fontPopup.isShowing() )
            return;

        mode = newMode;

        if ( newMode== Mode.Text_Nomal ) {
            brushTypeLayout.setVisibility(View.GONE);
            brushWidthButton.setVisibility(View.GONE);
            doodlingBackButton.setVisibility(View.GONE);
            closeEditLayout.setVisibility(View.GONE);

            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);

            // This overrides the GONE set just above, so Text_Nomal shows the back button.
            doodlingBackButton.setVisibility(View.VISIBLE);
            fontButton.setVisibility(View.GONE);
            textEdit.setVisibility(View.GONE);

            colorPagerLayout.setVisibility(View.GONE);
        }
        else if ( newMode==Mode.Text_Edit ) {
            brushTypeLayout.setVisibility(View.GONE);
            brushWidthButton.setVisibility(View.GONE);
            doodlingBackButton.setVisibility(View.GONE);
            closeEditLayout.setVisibility(View.VISIBLE);
            textEdit.setVisibility(View.VISIBLE);
            // The caption image hides while its text is shown in the edit field.
            // animateSampleTextToFace makes it visible again.
            textImageView.setVisibility(View.INVISIBLE);

            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            doodlingBackButton.setVisibility(View.GONE);
            fontButton.setVisibility(View.VISIBLE);

            colorPagerLayout.setVisibility(View.VISIBLE);

            textEdit.requestFocus();

            // An empty edit field also resets the caption pose, so new text starts from the
            // default position.
            if ( textEdit.getText().toString().equals("") ) {
                resetTextState();
            }

        }
        else if ( newMode==Mode.Doodling ) {
            closeEditLayout.setVisibility(View.GONE);
            textEdit.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            fontButton.setVisibility(View.GONE);

            drawView.setVisibility(View.VISIBLE);
            brushTypeLayout.setVisibility(View.VISIBLE);
            brushWidthButton.setVisibility(View.VISIBLE);

            deleteButton.setVisibility(View.GONE);
            doodlingBackButton.setVisibility(View.VISIBLE);

            colorPagerLayout.setVisibility(View.VISIBLE);

            sampleEdit.clearFocus();
            if ( keyboardOpen ) {
                inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
            }
        }

        // The colour is reapplied after mode is stored, because applyColor picks its doodling or
        // text branch from mode.
        if ( newMode==Mode.Doodling ) {
            modeSwitch.setChecked(false);
            applyColor(doodlingColorIndex);

        }
        else {
            modeSwitch.setChecked(true);
            applyColor(textColorIndex);
        }

        colorPagerAdapter.notifyDataSetChanged();

    }

    /**
     * index must be a position in colorItems. Ids equal positions, so get(index) here and the
     * adapter's check by id refer to the same item.
     */
    private void applyColor(int index) {
        // For a solid item, a plain stroke is started and any held texture slot is released. For
        // any other item, its texture is loaded, the slot is kept on the ColorItem, and the
        // previous slot is released only if it differs.
        if(mode == Mode.Doodling) {
            doodlingColorIndex = index;
            ColorItem item = colorItems.get(index);
            if(item.getType() == ColorItem.SOLID_COLOR) {
                drawView.startStroke(0, item.getColorRes(), -1);
                if(doodlingShaderIndex != -1)
                    drawView.releaseTexture(doodlingShaderIndex);
                doodlingShaderIndex = -1;
            } else {
                item.setShaderIndex(drawView.loadTexture(item.getId(), item.getColorRes()));
                drawView.startStroke(1, item.getColorRes(), item.getShaderIndex());
                // Skipping the release when the slot is unchanged keeps the texture that the new
                // stroke uses.
                if (doodlingShaderIndex != -1 && doodlingShaderIndex != item.getShaderIndex())
                    drawView.releaseTexture(doodlingShaderIndex);
                doodlingShaderIndex = item.getShaderIndex();
            }

            Analytics.sendEvent("lollipen", "lollipen_ColorType_Doodling", String.valueOf(index));

        } else {
            // The text colour is applied to both the edit field and the sample text, because the
            // sample text becomes the rendered caption.
            textColorIndex = index;
            ColorItem item = colorItems.get(index);
            if(item.getType() == ColorItem.SOLID_COLOR) {
                textEdit.getPaint().setShader(null);
                sampleText.getPaint().setShader(null);
                if (textShaderIndex != -1) {
                    // A text slot is marked as not in use before it is released. The close-edit
                    // button marks the slot as in use when the text is kept.
                    drawView.textures[textShaderIndex].setInUse(false);
                    drawView.releaseTexture(textShaderIndex);
                }
                textShaderIndex = -1;
                textEdit.setTextColor(getResources().getColor(item.getColorRes()));
                sampleText.setTextColor(getResources().getColor(item.getColorRes()));
                sampleText.invalidate();
            } else {
                item.setShaderIndex(drawView.loadTexture(item.getId(), item.getColorRes()));
                textEdit.getPaint().setShader(drawView.textures[item.getShaderIndex()].getShader());
                sampleText.getPaint().setShader(drawView.textures[item.getShaderIndex()].getShader());
                if (textShaderIndex != -1 && textShaderIndex != item.getShaderIndex()) {
                    drawView.textures[textShaderIndex].setInUse(false);
                    drawView.releaseTexture(textShaderIndex);
                }
                textShaderIndex = item.getShaderIndex();
                // The same text is set again and the cursor is put back at the end, so the new
                // shader shows in the field and the cursor stays after the last character.
                String text = textEdit.getText().toString();
                textEdit.setText(text);
                textEdit.setSelection(text.length());
                textEdit.invalidate();
                sampleText.invalidate();
            }
            Analytics.sendEvent("lollipen", "lollipen_ColorType_Text", String.valueOf(index));
        }

        colorPagerAdapter.notifyDataSetChanged();
        // Turns to the page holding the item, with seven items per page. Example: index 30 falls
        // in 28 to 34 and goes to page 4, and any index from 35 up goes to the last page.
        if (index < 7) {
            colorPager.setCurrentItem(0);
        } else if (6 < index && index < 14) {
            colorPager.setCurrentItem(1);
        } else if (13 < index  && index < 21) {
            colorPager.setCurrentItem(2);
        } else if (20 < index  && index < 28) {
            colorPager.setCurrentItem(3);
        } else if (27 < index  && index < 35) {
            colorPager.setCurrentItem(4);
        } else {
            colorPager.setCurrentItem(5);
        }
    }

    /**
     * Always reports the back press as handled. Outside Text_Edit it closes the screen; in
     * Text_Edit it does nothing here.
     */
    public boolean handleBackPressed() {
        SLLog.d("aaa", "onBackPressed;;;" + mode);
        if ( mode!=Mode.Text_Edit ) {
            finishEditing();
        }
        return true;
    }

    /**
     * Stops the tracking loop, clears both capture flags, asks the activity to close the screen
     * and frees all textures in drawView. The keyboard is hidden first only when keyboardOpen is
     * set.
     */
    public void finishEditing() {
        if ( keyboardOpen ) {
            inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
        }
        drawViewOffsetCaptured = false;
        textOffsetCaptured = false;
        faceCheckRunning = false;

        if ( handler!=null )
            handler.removeCallbacks(faceCheckRunnable);
        ((MainActivity) activity).closeDoodling();
        drawView.releaseAllTextures();
    }

    /**
     * Removes any queued tick and makes the next tick capture the offsets again. The loop is
     * started only if it was not already running, so a second call cannot double the tick rate.
     */
    private void startFaceCheck() {
        if(handler != null) {
            handler.removeCallbacks(faceCheckRunnable);
            drawViewOffsetCaptured = false;
            textOffsetCaptured = false;

            trackingButton.setActivated(true);

            if ( faceCheckRunning==false ) {
                faceCheckRunning = true;
                handler.postAtTime(faceCheckRunnable, SystemClock.uptimeMillis() + 16);
            }
        }
    }

    /**
     * Ends the loop and snaps the views back with an unsmoothed transform centred on the display:
     * scale 1, no rotation, and the draw view centred there. Example: a 1080 x 2400 display gives
     * a centre at 540, 1200.
     */
    private void stopFaceCheck() {
        trackingButton.setActivated(false);
        if(handler != null) {
            drawViewOffsetCaptured = false;
            textOffsetCaptured = false;

            handler.removeCallbacks(faceCheckRunnable);
            faceCheckRunning = false;
            Point realSize = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);
            applyFaceTransform(0, realSize.x / 2.0f, realSize.y / 2.0f, false);

            SLLog.d("aaa", "stopFaceCheck=========mRunning false");
        }
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            // Cycles through 0, 1, 2 and back to 0. The size is 7 dp per step plus 7, so 7, 14 or
            // 21 dp converted to pixels; at density 3, index 1 gives 42 px.
            case R.id.brush_stroke_width:
            {
                brushWidthIndex++;
                if ( brushWidthIndex>=3 ) brushWidthIndex=0;
                int sizePix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, brushWidthIndex * 7 + 7, displayMetrics);
                drawView.setBrushSize(sizePix);
                switch (brushWidthIndex) {
                    case 0:
                        brushWidthButton.setImageResource(R.drawable.lol_doodle_size_ic_s);
                        break;
                    case 1:
                        brushWidthButton.setImageResource(R.drawable.lol_doodle_size_ic_m);
                        break;
                    case 2:
                        brushWidthButton.setImageResource(R.drawable.lol_doodle_size_ic_l);
                        break;
                }
            }
            break;

            case R.id.brush_type_blur:
                drawView.setBrushType(2);
                break;
            case R.id.brush_type_glow:
                drawView.setBrushType(1);
                break;
            case R.id.brush_type_stroke:
                drawView.setBrushType(0);
                break;
            case R.id.close_edit_rl:
            {
                // When the editor closes, an empty caption gives back its texture slot, while
                // non-empty text keeps the slot marked in use.
                if(textShaderIndex != -1) {
                    if(textEdit.getText().toString().equals("")) {
                        drawView.textures[textShaderIndex].setInUse(false);
                        drawView.releaseTexture(textShaderIndex);
                    } else {
                        drawView.textures[textShaderIndex].setInUse(true);
                    }
                }
                setEditMode(Mode.Text_Nomal);
            }
                break;
            case R.id.delete_btn:
                textEdit.setText("");
                updateOkButton();
                break;
            case R.id.doodling_back_btn:
                undoLastStroke();
                break;
            case R.id.edit_btn:
            {
                SLLog.d("aaa", "edit btn click");
                setEditMode(Mode.Text_Edit);
            }
            break;
            // Text_Nomal is applied first, which hides the keyboard. Then the popup is shown, and
            // the editor reopens when the popup is dismissed.
            case R.id.font_btn:
                setEditMode(Mode.Text_Nomal);
                if ( fontPopup==null ) {
                    fontPopup = new FontPopup(getActivity(), fontPath, new FontPopup.OnFontSelectedListener() {
                        @Override
                        public void onFontSelected(String name, String fontFilePath) {
                            fontPath = name;
                            Typeface typeface = Typeface.createFromFile(fontFilePath);
                            textEdit.setTypeface(typeface);
                            sampleText.setTypeface(typeface);
                            fontButton.setTypeface(typeface);
                        }
                    });
                }
                fontPopup.showPopup(v, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setEditMode(Mode.Text_Edit);
                    }
                });
                break;
            case R.id.ok_btn:
                // With content: in Text_Edit, OK only commits the text; otherwise it saves a face
                // sticker when tracking is active and a frame sticker when it is not. Without
                // content, the screen just closes.
                if ( hasContent ) {
                    if ( this.mode==Mode.Text_Edit ) {
                        setEditMode(Mode.Text_Nomal);
                    }
                    else {
                        if ( trackingButton.isActivated() )
                            saveFaceSticker();
                        else
                            saveFrameSticker();
                    }
                }
                else {
                    finishEditing();
                }
                break;
            case R.id.tracking_btn: {
                SLLog.d("aaa", "activated:" + trackingButton.isActivated());
                // The button's activated state is the tracking flag, so it both chooses the action
                // and is changed by it.
                if ( trackingButton.isActivated() ) {
                    stopFaceCheck();
                }
                else {
                    startFaceCheck();
                }
                break;
            }
        }
    }

    /**
     * In Doodling, undoes the last stroke, or resets the caption when no strokes remain. In the
     * text modes, undo acts on strokes only when the caption text is empty; otherwise the text is
     * cleared. Every path ends with an OK button refresh.
     */
    private void undoLastStroke() {
        if(mode == Mode.Doodling){
            if(drawView.getBrushStroke().size() <= 0) {
                resetTextState();
            } else {
                drawView.undo();
            }
        } else {
            if(textEdit.getText().toString().equals("")) {
                drawView.undo();
            } else {
                resetTextState();
            }
        }

        updateOkButton();
    }

    // Shifts the face rect horizontally by the preview offset
    private int[] adjustFaceRect(int[] faceRect){
        // Changes the array it is given and returns that same array. saveFaceSticker passes either
        // what getFaceRect returned or a clone of lastFaceRect. The compound assignment truncates
        // the float sum back to int: 100 plus an offset of 12.7 gives 112.
        float offsetX = ((MainActivity)getContext()).getPreviewOffsetX();

        faceRect[0] += offsetX;
        faceRect[2] += offsetX;

        return faceRect;
    }

    /**
     * Saves the whole visible frame as a square sticker. The background task snapshots
     * touchLayout, cuts out the preview area, centres it on a square canvas, scales it to 720 x
     * 720 and rotates it for the device orientation. It then writes the frame, a 200 x 200 icon
     * and a manifest, and adds the sticker and closes on the UI thread.
     */
    private void saveFrameSticker() {
        showProgressDialog();
        BackgroundExecutor.execute(new Runnable(){
            public void run(){

                Bitmap touchLayoutBitmap = getViewBitmap(touchLayout);
                // A null snapshot ends the save with only the dialog hidden.
                if(touchLayoutBitmap == null) {
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                    return;
                }

                Point realSize = new Point();
                activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);
                CameraRatioType ratio = ((MainActivity)getContext()).getCameraRatio();
                int frameWidth = 0, frameHeight = 0;

                Rect visibleFrame = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(visibleFrame);

                int height = visibleFrame.bottom - visibleFrame.top;

                // The full ratio uses the whole display. Other ratios use a 3:4 frame across the
                // display width; a display 1080 px wide gives 1080 x 1440.
                if(ratio == CameraRatioType.RATIO_FULL) {
                    frameWidth = realSize.x;
                    frameHeight = realSize.y;
                } else {
                    frameWidth = realSize.x;
                    frameHeight = (int) (realSize.x * 4f / 3f);
                }

                int width = touchLayout.getWidth();
                int layoutHeight = touchLayout.getHeight();

                // The square's side is the longer frame side, and the shorter side is centred by
                // padding. For 1080 x 1440, the canvas is 1440 with paddingX 180 and paddingY 0.
                int canvasSize = Math.max(frameWidth, frameHeight);

                int paddingX = (canvasSize - frameWidth) / 2;
                int paddingY = (canvasSize - frameHeight) / 2;

                Bitmap output = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
                // The cut starts at half the difference between the layout and display widths and
                // half the difference between the layout and visible heights, so the frame is
                // taken from the middle of the layout.
                Bitmap source = Bitmap.createBitmap(touchLayoutBitmap, (width - realSize.x) / 2, (layoutHeight - height) / 2, frameWidth, frameHeight);

                Canvas canvas = new Canvas(output);

                canvas.drawARGB(0, 0, 0, 0);
                canvas.drawBitmap(source, paddingX, paddingY, null);

                int rotation = 0;
                // Bucket 1 becomes -90 degrees and bucket 3 becomes 90, so the saved image is
                // turned to match how the device is held.
                switch (orientationListener.getOrientationIndex()) {
                    case 0:
                        rotation = 0;
                        break;
                    case 1:
                        rotation = -90;
                        break;
                    case 2:
                        rotation = 180;
                        break;
                    case 3:
                        rotation = 90;
                        break;
                }

                Matrix transform = new Matrix();
                transform.postRotate(rotation);

                // The image is scaled to a 720 square before it is rotated, and a square keeps its
                // 720 x 720 size under any quarter turn.
                Bitmap scaled = Bitmap.createScaledBitmap(output, 720, 720, true);
                Bitmap finalBitmap = Bitmap.createBitmap(scaled, 0, 0, 720, 720, transform, true);
                Bitmap iconBitmap = Bitmap.createScaledBitmap(finalBitmap, 200, 200, true);

                // Ten random lower-case letters or digits name everything. The folder ID_<r> goes
                // under the doodling directory and holds SD_<r>/000000.png, <r>_ICO.png and
                // manifest.json.
                String randomId = generateRandomId(10);
                final String stickerId = "ID_" + randomId;
                final String pathId = FileUtils.getDoodlingDir() + stickerId + "/";
                final String framePathId = "SD_" + randomId;
                final String description = pathId + "manifest.json";
                final String thumbnailPath = randomId + "_ICO.png";

                FileUtils.makeDirs(pathId);
                FileUtils.makeDirs(pathId + framePathId);

                FileUtils.saveBitmap(finalBitmap, pathId + framePathId + "/000000.png");
                FileUtils.saveBitmap(iconBitmap, pathId + thumbnailPath);

                final StickerInfo sticker = new StickerInfo();
                sticker.id = stickerId;
                sticker.name = "Doodling_" + randomId;
                sticker.thumbnail = pathId + thumbnailPath;
                sticker.rowCount = 1;
                List<String> keywords = new ArrayList<>();
                keywords.add(sticker.id);
                sticker.keywords = keywords;

                DoodlingPreset preset = DoodlingPreset.createPreset(false, sticker.id, framePathId, null, 0, 0, 720, 720);
                String content = JsonUtils.toJson(preset);
                FileUtils.writeToFile(content, new File(description));

                output.recycle();
                finalBitmap.recycle();
                touchLayoutBitmap.recycle();
                source.recycle();
                iconBitmap.recycle();

                // The sticker is handed over and the screen closed back on the UI thread.
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        ((MainActivity) activity).addSticker(sticker);
                        finishEditing();
                    }
                });
            }
        });
    }

    /**
     * Saves the caption and strokes as a sticker anchored to the face. On the UI thread it
     * measures the caption bounds and the stroke bounds, turns the stroke bounds by the draw
     * view's rotation and scale about its centre, merges and clamps them, and snapshots the
     * layout. The background task cuts a crop centred on the face that reaches the farthest merged
     * edge, makes an icon, and writes the files and a manifest.
     */
    private void saveFaceSticker() {
        // Without any face seen so far there is nothing to anchor to, so a plain frame sticker is
        // saved instead.
        if ( lastFaceRect==null ) {
            saveFrameSticker();
            return;
        }

        showProgressDialog();
        // View bounds are read and the views drawn here on the UI thread. Only the resulting
        // numbers and bitmaps are handed to the background task.
        float[] textRegion = GeometryUtils.getViewBounds(textImageView);
        float centerX = drawView.getX() + (float)drawView.getWidth()/2;
        float centerY = drawView.getY() + (float)drawView.getHeight()/2;

        float[] doodleRegion = drawView.getDrawDoodleRegion();
        // The region comes in draw view coordinates. Adding the view's position moves it into
        // touch layout coordinates.
        doodleRegion[0] += drawView.getX();
        doodleRegion[1] += drawView.getY();
        doodleRegion[2] += drawView.getX();
        doodleRegion[3] += drawView.getY();

        float[] doodleRegionRotated = GeometryUtils.transformBounds(doodleRegion,
                centerX, centerY, drawView.getRotation(), drawView.getScaleX());

        // With no text and no strokes there is nothing to save, so a short message is shown and
        // the save stops before any snapshot is taken.
        if (sampleText.getText().toString().equals("") && drawView.getBrushStroke().size() <= 0) {
            Toast.makeText(getActivity(), "...", Toast.LENGTH_SHORT).show();
            hideProgressDialog();
            return;
        }

        // When one layer is empty, its bounds are replaced by the other layer's bounds, so the
        // empty region does not widen the merge.
        if ( sampleText.getText().toString().equals("") ) {
            textRegion = doodleRegionRotated;
        }
        else if ( drawView.getBrushStroke().size() <= 0 ) {
            doodleRegionRotated = textRegion;
        }
        final float[] mergedRegion = GeometryUtils.mergeBounds(textRegion, doodleRegionRotated);

        // The merged region is clamped to the layout so the icon crop stays inside the snapshot.
        if(mergedRegion[0] < 0) mergedRegion[0] = 0;
        if(mergedRegion[2] >= touchLayout.getWidth()) mergedRegion[2] = touchLayout.getWidth();

        if(mergedRegion[1] < 0) mergedRegion[1] = 0;
        if(mergedRegion[3] >= touchLayout.getHeight()) mergedRegion[3] = touchLayout.getHeight();

        final Bitmap touchLayoutBitmap = getViewBitmap(touchLayout);
        // Both bitmaps are drawn from touchLayout. The first is cut around the face for the
        // sticker frame, and the second is cut to the merged region for the icon.
        final Bitmap drawViewBitmap = drawViewToBitmap(touchLayout);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if ( touchLayoutBitmap==null || drawViewBitmap==null ) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                    return;
                }

                // The face rect is read again on the background thread and shifted by the preview
                // offset before use; an all-zero one (no face) is replaced by a copy of the last.
                int[] faceRect = faceDetector.getFaceRect();

                if (faceRect[0] == 0 && faceRect[1] == 0 && faceRect[2] == 0 && faceRect[3] == 0) {
                    // The clone keeps adjustFaceRect from shifting lastFaceRect itself.
                    faceRect = lastFaceRect.clone();
                }
                faceRect = adjustFaceRect(faceRect);

                float faceRectWidth = faceRect[2] - faceRect[0];
                float faceRectHeight = faceRect[3] - faceRect[1];
                // Face centre in touch layout coordinates, found with the same integer halving
                // used by the tracking loop.
                float faceX = (faceRect[2] + faceRect[0]) / 2 - touchLayout.getX();
                float faceY = (faceRect[3] + faceRect[1]) / 2 - touchLayout.getY();
                // The horizontal distance from the face centre to the farther horizontal edge of
                // the merged region. Example: faceX 500 with edges at 300 and 800 gives 300.
                float padding = Math.abs((Math.abs(mergedRegion[0] - faceX) > Math.abs(mergedRegion[2] - faceX) ?
                        mergedRegion[0] : mergedRegion[2]) - faceX);

                float extraPadding = Math.abs((Math.abs(mergedRegion[1] - faceY) > Math.abs(mergedRegion[3] - faceY) ? mergedRegion[1] : mergedRegion[3]) - faceY);

                // Use the larger distance from the face center to the region edge
                if(!(padding > extraPadding)) {
                    // Example: 300 horizontally and 400 vertically give 400 for both halves, so
                    // the crop starts out square.
                    padding = extraPadding;
                }

                // Clamp the crop around the face center to the layout bounds
                float horizontalPadding;
                // Each half is then cut separately at the layout's edges. Example: faceX 200 with
                // a padding of 400 gives a horizontal half of 200, so the crop is no longer
                // square.
                if(faceX - padding < 0) {
                    horizontalPadding = faceX;
                } else {
                    horizontalPadding = padding;
                }

                if(faceX + horizontalPadding > touchLayout.getWidth()) {
                    horizontalPadding = touchLayout.getWidth() - faceX;
                }

                if(faceY - padding < 0) {
                    padding = faceY;
                }

                if(faceY + padding > touchLayout.getHeight()) {
                    padding = touchLayout.getHeight() - faceY;
                }
                // The crop is symmetric about the face centre in each direction.
                final float saveWidth = horizontalPadding*2;
                final float saveHeight = padding*2;

                int left = (int) (faceX - horizontalPadding);
                int top = (int) (faceY - padding);

                int width = (int) saveWidth;
                int height = (int) saveHeight;

                Bitmap stickerCropped = Bitmap.createBitmap(touchLayoutBitmap, left, top, width, height);

                int rotation = 0;
                // Uses the same bucket-to-angle mapping as the frame save.
                switch ( orientationListener.getOrientationIndex() ) {
                    case 0:
                        rotation = 0;
                        break;
                    case 1:
                        rotation = -90;
                        break;
                    case 2:
                        rotation = 180;
                        break;
                    case 3:
                        rotation = 90;
                        break;
                }

                Matrix transform = new Matrix();
                transform.postRotate(rotation);
                stickerCropped = Bitmap.createBitmap(stickerCropped, 0, 0, stickerCropped.getWidth(), stickerCropped.getHeight(), transform, true);

                // The icon is cut at the merged region, not at the face crop. A width over 200 is
                // scaled down to 200 with the aspect kept, so 400 x 300 becomes 200 x 150.
                Bitmap doodleCropped = Bitmap.createBitmap(drawViewBitmap, (int)mergedRegion[0], (int)mergedRegion[1],
                        (int)(mergedRegion[2]-mergedRegion[0]), (int)(mergedRegion[3]-mergedRegion[1]));

                int doodleCroppedWidth = (int)(mergedRegion[2] - mergedRegion[0]);
                int doodleCroppedHeight = (int)(mergedRegion[3] - mergedRegion[1]);

                Bitmap iconBitmap = doodleCropped;
                if ( doodleCroppedWidth>200 ) {
                    iconBitmap = Bitmap.createScaledBitmap(doodleCropped, 200, (int) (doodleCroppedHeight * (200f / doodleCroppedWidth)), true);
                    doodleCropped.recycle();
                }

                // The icon gets the same rotation as the sticker frame.
                iconBitmap = Bitmap.createBitmap(iconBitmap, 0,0, iconBitmap.getWidth(), iconBitmap.getHeight(), transform, true);

                touchLayoutBitmap.recycle();
                drawViewBitmap.recycle();

                String randomId = generateRandomId(10);
                final String stickerId = "ID_" + randomId;
                final String pathId = FileUtils.getDoodlingDir() + stickerId + "/";
                final String framePathId = "SD_" + randomId;
                final String description = pathId + "manifest.json";
                final String thumbnailPath = randomId + "_ICO.png";

                FileUtils.makeDirs(pathId);
                FileUtils.makeDirs(pathId + framePathId);

                FileUtils.saveBitmap(stickerCropped, pathId + framePathId + "/000000.png");
                FileUtils.saveBitmap(iconBitmap, pathId + thumbnailPath);

                final StickerInfo sticker = new StickerInfo();
                sticker.id = stickerId;
                sticker.name = "Doodling_" + randomId;
                sticker.thumbnail = pathId + thumbnailPath;
                sticker.columnCount = 1;
                List<String> keywords = new ArrayList<>();
                keywords.add(sticker.id);
                sticker.keywords = keywords;

                // The manifest stores the crop size relative to the face rectangle; a crop 600 px
                // high on a face 300 px high gives 2. The height ratio is passed before the width
                // ratio.
                DoodlingPreset preset = DoodlingPreset.createPreset(true, sticker.id, framePathId, "000000.png", saveHeight/faceRectHeight, saveWidth/faceRectWidth, 0, 0);
                String content = JsonUtils.toJson(preset);
                FileUtils.writeToFile(content, new File(description));

                stickerCropped.recycle();
                iconBitmap.recycle();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        ((MainActivity) activity).addSticker(sticker);
                        finishEditing();
                    }
                });
            }
        });
    }

    /**
     * Outside Doodling, one finger drags the caption, while two fingers pinch and rotate it. A
     * gesture that does not start on the caption returns false. In every mode, touches inside the
     * caption are also passed to the tap detector.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();

        if ( isPointInView(textImageView, x, y) ) {
            gestureDetector.onTouchEvent(e);
        }

        if ( mode!= Mode.Doodling ) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // primary point is down
                    // set touch mode single

                    if (!isPointInView(textImageView, x, y)) {
                        Log.d("zoom", "ACTION_DOWN OUT===)");
                        touchMode = TouchMode.NONE;
                        return false;
                    }

                    Log.d("zoom", "ACTION_DOWN 첫번째 손가락 터치(드래그 용도)");

                    lastTouchX = x;
                    lastTouchY = y;
                    touchMode = TouchMode.SINGLE;
                    // Makes the tracking loop capture the caption's offset from the face again, so
                    // tracking keeps the position the user drags to.
                    textOffsetCaptured = false;

                    setPointerDown(singleTouchIndex);

                    // Returning true on DOWN keeps the rest of the gesture coming to this
                    // listener.
                    return touchConsumed;
                }

                case MotionEvent.ACTION_UP: {
                    // touched point is raised
                    // set touch mode none

                    Log.d("zoom", "ACTION_UP 첫번째 손가락을 떼었을 경우");

                    touchMode = TouchMode.NONE;
                    clearPointers(singleTouchIndex);

                    return touchConsumed;
                }

                case MotionEvent.ACTION_MOVE: {
                    // mouse or fingers are moving
                    // if touchMode is single then drag
                    // if touchMode is double then zooming and rotating

                    currentTouchX = (int) e.getX();
                    currentTouchY = (int) e.getY();

                    // Delta since the previous event. In SINGLE mode the caption moves by exactly
                    // this amount.
                    int transX = currentTouchX - lastTouchX;
                    int transY = currentTouchY - lastTouchY;

                    if (touchMode == TouchMode.SINGLE) {
                        // drag single point

                        textImageView.setX(textImageView.getX() + transX);
                        textImageView.setY(textImageView.getY() + transY);

                    } else if (touchMode == TouchMode.DOUBLE) {
                        // 2 points are dragged
                        // zooming or rotating

                        currentSecondX = (int) e.getX(1);
                        currentSecondY = (int) e.getY(1);

                        pinchDistance = getPinchDistance(e);

                        // The scale is multiplied by the ratio of finger distances. Fingers moving
                        // from 200 px to 300 px apart turn a textScale of 1 into 1.5, and the
                        // result is clamped to the range 0.5 to 6.
                        float ratio = pinchDistance / lastPinchDistance;
                        if(Math.abs(pinchDistance-lastPinchDistance) > 0) {

                            this.textScale = this.textScale * ratio;

                            // Max magnification: 6x
                            if (this.textScale > 6) {
                                this.textScale = 6;
                            }

                            // Min magnification: 0.5x
                            if (this.textScale < 0.5) {
                                this.textScale = 0.5f;
                            }

                            textImageView.setScaleX(this.textScale);
                            textImageView.setScaleY(this.textScale);
                            lastPinchDistance = pinchDistance;
                        }

                        rotation = getPinchAngle(e);

                        // Rotate by the change in angle between the two pointers
                        if(Math.abs(rotation-lastRotation) > 0) {
                            // getPinchAngle decreases as the fingers turn clockwise on screen,
                            // while view rotation grows clockwise, so the change applied is
                            // lastRotation minus rotation.
                            textImageView.setRotation(textImageView.getRotation() + lastRotation - rotation);
                            lastRotation = rotation;
                        }

                        lastSecondX = currentSecondX;
                        lastSecondY = currentSecondY;
                    }

                    lastTouchX = currentTouchX;
                    lastTouchY = currentTouchY;

                    return touchConsumed;
                }

                case MotionEvent.ACTION_CANCEL: {
                    touchMode = TouchMode.NONE;
                    return false;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    // many points are down but only two pointers are used
                    // set touch mode double

                    if (!isPointInView(textImageView, x, y)) {
                        Log.d("zoom", "ACTION_POINTER_DOWN OUT===)");
                        return false;
                    }

                    setPointerDown(doubleTouchIndex);

                    touchMode = TouchMode.DOUBLE;

                    // The current and last values start out equal, so the first move applies only
                    // the change made after this point.
                    pinchDistance = getPinchDistance(e);
                    lastPinchDistance = getPinchDistance(e);

                    rotation = getPinchAngle(e);
                    lastRotation = getPinchAngle(e);

                    return touchConsumed;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // one of touch points is raised
                    // continue dragging with the remaining pointer
                    touchMode = TouchMode.SINGLE;

                    int remainingIndex;
                    // The lifted pointer's index is read from the action bits. If pointer 0
                    // lifted, pointer 1 is the one still down, and the reverse also holds.
                    // Reseeding lastTouch from it stops the caption from jumping on the next move.
                    if (((e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0) {
                        remainingIndex = 1;
                    } else {
                        remainingIndex = 0;
                    }
                    lastTouchX = (int) e.getX(remainingIndex);
                    lastTouchY = (int) e.getY(remainingIndex);

                    clearPointers(doubleTouchIndex);
                    return false;
                }

                default:
                    break;
            }
        }
        return false;
    }


    private float getPinchDistance(MotionEvent e) {
        // Distance between the first two pointers

        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);

        // Example: pointers 30 px apart across and 40 px apart down give 50.
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns the angle in degrees, between -180 and 180, of the vector from pointer 0 to pointer
     * 1. It is measured from the downward y axis toward x, so pointer 1 straight below gives 0 and
     * straight to the right gives 90.
     */
    private float getPinchAngle(MotionEvent e) {
        double deltaX = e.getX(1) - e.getX(0);
        double deltaY = e.getY(1) - e.getY(0);
        float radians = (float) Math.atan2(deltaX, deltaY);

        return (float) (radians * 180f / Math.PI);
    }

    /**
     * Marks the flags from 0 up to and including toIndex, so passing 1 sets both.
     */
    private void setPointerDown(int toIndex) {
        for (int i = 0; i <= toIndex; i++) {
            pointerDown[i] = true;
        }
    }

    /**
     * Clears the flags from fromIndex to the end, so 0 clears both and 1 clears only the second.
     */
    private void clearPointers(int fromIndex) {
        for (int i = fromIndex; i < pointerDown.length; i++) {
            pointerDown[i] = false;
        }
    }

    /**
     * Bounds come from GeometryUtils.getViewBounds as left, top, right and bottom. The edges are
     * inclusive, so a point lying exactly on a bound counts as inside.
     */
    public boolean isPointInView(View view, int x, int y){
        float[] bounds = GeometryUtils.getViewBounds(view);
        float left = bounds[0];
        float top = bounds[1];
        float right = bounds[2];
        float bottom = bounds[3];

        if(x < left || x > right || y < top || y > bottom )
            return false;

        return true;
    }

    /**
     * Saves the caption's centre, scale and rotation, then animates it over 200 ms to scale 1 and
     * no rotation, centred horizontally at the edit field's screen height. Text_Edit is applied
     * when the animation ends. The saved pose is the one animateSampleTextToFace returns to.
     */
    private void animateBackToEdit() {
        SLLog.d("aaa", "backToEditAnimation");
        centerX = textImageView.getX() + textImageView.getWidth()/2;
        centerY = textImageView.getY() + textImageView.getHeight()/2;
        savedScale = textImageView.getScaleX();
        savedRotation = textImageView.getRotation();

        int editTextLoc[] = new int[2];
        textEdit.getLocationOnScreen(editTextLoc);

        SLLog.d("aaa", "touchrl y:" + touchLayout.getY());
        SLLog.d("aaa", "r[1]:" + editTextLoc[1]);

        float toX = touchLayout.getWidth()/2 - textImageView.getWidth()/2;
        // The edit field's screen y minus the touch layout's y gives a position inside the layout.
        float toY = editTextLoc[1] - touchLayout.getY();
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f);
        PropertyValuesHolder px = PropertyValuesHolder.ofFloat("x", toX);
        PropertyValuesHolder py = PropertyValuesHolder.ofFloat("y", toY);
        PropertyValuesHolder angle = PropertyValuesHolder.ofFloat("rotation", 0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(textImageView, scaleX, scaleY, px, py, angle);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                applyMode(Mode.Text_Edit);
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Copies the edited text into sampleText, then, through nested posts, renders it to a bitmap,
     * places the caption image at the edit field and animates it over 200 ms back to the saved
     * centre, scale and rotation. The posts let the new text, and then the new image, be laid out
     * before their sizes are read.
     */
    private void animateSampleTextToFace () {
        SLLog.d("aaa", "startSampleTextAnimation");

        sampleText.setText(textEdit.getText().toString());
        updateOkButton();

        // render the sample text and copy it to the text image view
        sampleText.post(new Runnable() {
            @Override
            public void run() {
                Bitmap sampleTextBitmap = getViewBitmap(sampleText);
                textImageView.setImageBitmap(sampleTextBitmap);
                textImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        textImageView.setX(textEdit.getX() - touchLayout.getX());
                        textImageView.setY(textEdit.getY() - touchLayout.getY());
                        // The target keeps the saved centre, so a wider new image stays centred on
                        // the same point. Example: a centre of 540 and a width of 300 give x =
                        // 390.
                        float toX = centerX - textImageView.getWidth()/2;
                        float toY = centerY - textImageView.getHeight()/2;
                        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", savedScale);
                        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", savedScale);
                        PropertyValuesHolder px = PropertyValuesHolder.ofFloat("x", toX);
                        PropertyValuesHolder py = PropertyValuesHolder.ofFloat("y", toY);
                        PropertyValuesHolder angle = PropertyValuesHolder.ofFloat("rotation", savedRotation);
                        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(textImageView, scaleX, scaleY, px, py, angle);
                        animator.setDuration(200);
                        textImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The caption is shown and Text_Nomal applied just before the
                                // animation starts, so the normal controls appear while the
                                // caption flies back.
                                textImageView.setVisibility(View.VISIBLE);
                                applyMode(Mode.Text_Nomal);
                                animator.start();
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Draws the view's background and then the view itself into a new ARGB bitmap of the view's
     * current size. A view with no size yet gives a 1 x 1 bitmap, because createBitmap rejects
     * zero dimensions.
     */
    public Bitmap getViewBitmap(View view)
    {
        SLLog.d("aaa", "getViewBitmap===========================");
        SLLog.d("aaa", "width:" + view.getWidth());
        SLLog.d("aaa", "height:" + view.getHeight());

        SLLog.d("aaa", "width:" + view.getMeasuredWidth());
        SLLog.d("aaa", "height:" + view.getMeasuredHeight());
        SLLog.d("aaa", "getViewBitmap===========================");

        int targetWidth = view.getWidth();
        int targetHeight = view.getHeight();

        //Safe
        if(targetWidth <= 0 || targetHeight <= 0) {
            targetWidth = 1;
            targetHeight = 1;
        }

        Bitmap returnedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.TRANSPARENT);
        view.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Draws the view without its background. It needs a laid-out view with a non-zero size,
     * because createBitmap rejects zero dimensions.
     */
    public Bitmap drawViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Runs on each visibility change. It restores both texture slots in drawView, then restarts
     * tracking when the tracking button is active. Otherwise it reopens the keyboard editor when
     * visible and resumed in Text_Edit, or reapplies the Text_Nomal controls, and it always
     * refreshes the OK button.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        drawView.ensureTextures(textShaderIndex, doodlingShaderIndex);
        SLLog.d("aaa", "setUserVisibleHint:" + mode);
        if(trackingButton.isActivated()) {
            startFaceCheck();
        } else if ( isVisibleToUser && isResumed() && mode==Mode.Text_Edit) {
             setEditMode(Mode.Text_Edit);
        }
        else if ( mode==Mode.Text_Nomal ) {
            applyMode( mode );
        }

        updateOkButton();
    }

    /**
     * Each character is, with equal chance, a lower-case letter (97 is 'a', plus 0 to 25) or a
     * digit from 0 to 9.
     */
    String generateRandomId(int length) {
        Random random = new Random();

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < length; i++) {
            if (random.nextBoolean()) {
                buffer.append((char) (random.nextInt(26) + 97));
            } else {
                buffer.append(random.nextInt(10));
            }
        }
        return buffer.toString();
    }

    /**
     * Keeps the latest quarter-turn bucket for both save paths, which read it from their
     * background task.
     */
    private class OrientationListener extends OrientationEventListener {

        private int orientation = 0;

        public OrientationListener(Context context) {
            super(context);
        }

        public int getOrientationIndex() {
            return orientation;
        }

        @Override
        public void onOrientationChanged(int degrees) {
            // buckets the device angle into four quarter turns, 0 being upright
            if (((degrees >= 35) && (degrees <= 325))) {
                // Angles in the gaps between buckets, such as 40 or 130, keep the previous bucket.
                // Example: 90 gives 3, 180 gives 2, 270 gives 1, and 20 or 340 gives 0; an unknown
                // orientation, reported as -1, also gives 0.
                if (degrees > 145 && degrees < 215) {
                    orientation = 2;
                } else if (degrees > 55 && degrees < 125) {
                    orientation = 3;
                } else if (degrees > 235 && degrees < 305) {
                    orientation = 1;
                }
            } else orientation = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SLLog.d("aaa", "doodlingfragment onResume");
        // Orientation updates arrive only while the fragment is resumed. onPause hides the
        // keyboard and turns them off.
        orientationListener.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        SLLog.d("aaa", "doodlingfragment onPause");
        inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
        orientationListener.disable();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SLLog.d("aaa", "doodlingfragment onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SLLog.d("aaa", "doodlingfragment onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SLLog.d("aaa", "doodlingfragment onSaveInstanceState");
    }

    /**
     * Each run moves to the UI thread and undoes one stroke, then schedules the next run at once.
     * When the strokes run out it stops and resets the caption; after five undos it clears the
     * remaining strokes in one step. Example: with 8 strokes, five are undone one by one and the
     * last three are cleared together.
     */
    public class ClearStrokeTask extends TimerTask {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (clearCount < maxClearCount) {
                        if (drawView.getBrushStroke().size() > 0) {
                            drawView.undo();
                            clearCount++;
                            clearTimer.schedule(new ClearStrokeTask(), 0);
                        } else {
                            // Cancelling ends the timer's thread. The field is nulled so the next
                            // long press creates a fresh timer.
                            clearTimer.cancel();
                            clearTimer = null;
                            clearCount = 0;
                            resetTextState();
                        }
                    } else {
                        drawView.clear();
                        clearTimer.cancel();
                        clearTimer = null;
                        clearCount = 0;
                        resetTextState();
                    }

                    updateOkButton();
                }
            });
        }
    }

    /**
     * One colour swatch: an id equal to its list position, a swatch drawable, a type (0 is
     * SOLID_COLOR), a colour or texture resource, a check style, and the texture slot set by
     * applyColor.
     */
    class ColorItem {
        private int id = 0;
        private int drawableRes = 0;
        private int type = 0;
        private int colorRes = R.color.black;
        private int checkStyle = 0;
        /**
         * Stays -1 until applyColor loads a texture for this item.
         */
        private int shaderIndex = -1;

        public ColorItem(int id, int drawableRes, int type, int colorRes, int checkStyle) {
            this.id = id;
            this.drawableRes = drawableRes;
            this.type = type;
            this.colorRes = colorRes;
            this.checkStyle = checkStyle;
        }

        public int getId() {
            return id;
        }

        public int getDrawableRes() {
            return drawableRes;
        }

        public int getType() {
            return type;
        }

        public int getColorRes() {
            return colorRes;
        }

        public int getCheckStyle() { return checkStyle; }

        public int getShaderIndex() { return shaderIndex; }
        public void setShaderIndex(int index) { shaderIndex = index; }

        public static final int SOLID_COLOR = 0;

    }

    /**
     * Splits the colour list into six pages by position and builds each page as a row of
     * equal-width swatches. Each page marks the current mode's colour with a check, and a tap
     * calls applyColor with that item's id.
     */
    public class ColorPagerAdapter extends PagerAdapter {
        private final SparseArray<LinearLayout> views;
        private int pageCount;
        private ArrayList<ArrayList<ColorItem>> pages = new ArrayList<>();

        public ColorPagerAdapter(ArrayList<ColorItem> colorItems) {
            views = new SparseArray<>();

            if (pages == null) {
                pages = new ArrayList<>();
            }

            ArrayList<ColorItem> page1 = new ArrayList<>();
            ArrayList<ColorItem> page2 = new ArrayList<>();
            ArrayList<ColorItem> page3 = new ArrayList<>();
            ArrayList<ColorItem> page4 = new ArrayList<>();
            ArrayList<ColorItem> page5 = new ArrayList<>();
            ArrayList<ColorItem> page6 = new ArrayList<>();

            // Uses the same bands as applyColor: 0-6, 7-13, 14-20, 21-27, 28-34, then the rest.
            // With 42 items, each page holds seven.
            for (int i = 0; i < colorItems.size(); i++) {
                if (i < 7) {
                    page1.add(colorItems.get(i));
                } else if (6 < i  && i < 14) {
                    page2.add(colorItems.get(i));
                } else if (13 < i  && i < 21) {
                    page3.add(colorItems.get(i));
                } else if (20 < i  && i < 28) {
                    page4.add(colorItems.get(i));
                } else if (27 < i  && i < 35) {
                    page5.add(colorItems.get(i));
                } else {
                    page6.add(colorItems.get(i));
                }
            }

            pages.add(page1);
            pages.add(page2);
            pages.add(page3);
            pages.add(page4);
            pages.add(page5);
            pages.add(page6);

            pageCount = pages.size();
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(final ViewGroup collection, final int position) {
            // inflate
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout page = new LinearLayout(getContext());
            page.setOrientation(LinearLayout.HORIZONTAL);

            ArrayList<ColorItem> colorItems = pages.get(position);
            for (final ColorItem item : colorItems) {

                RelativeLayout rowLayout = (RelativeLayout) inflater.inflate(R.layout.doodling_color_pager_row, null);
                ImageButton colorButton = rowLayout.findViewById(R.id.color_Btn);
                ImageView checkImage = rowLayout.findViewById(R.id.check_btn);

                colorButton.setImageResource(item.getDrawableRes());

                // The check follows the current mode's colour and is matched by id.
                int curColorIndex = doodlingColorIndex;
                if ( mode != Mode.Doodling )
                    curColorIndex = textColorIndex;

                if ( curColorIndex==item.getId() ) {
                    if ( item.getCheckStyle()==0 )
                        checkImage.setImageResource(R.drawable.lol_td_color_check_w);
                    else
                        checkImage.setImageResource(R.drawable.lol_td_color_check_b);

                    checkImage.setVisibility(View.VISIBLE);
                }
                else {
                    checkImage.setVisibility(View.GONE);
                }

                colorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyColor(item.getId());
                    }
                });
                page.addView(rowLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
            collection.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            views.put(position, page);
            return page;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * The only place hasContent is set: it is true when sampleText has text or any stroke exists.
     * The button then shows the OK image, or the close image when there is no content, and onClick
     * chooses between saving and closing from the same flag.
     */
    void updateOkButton() {

        if ( sampleText.getText().toString().equals("") && drawView.getBrushStroke().size() <= 0) {
            okButton.setImageResource(R.drawable.lol_profile_close);
            hasContent = false;
        }
        else {
            okButton.setImageResource(R.drawable.lol_td_icon_ok);
            hasContent = true;
        }
    }
}
