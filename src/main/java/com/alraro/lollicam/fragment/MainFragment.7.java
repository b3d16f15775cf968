package com.alraro.lollicam.fragment;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.analytics.MarketingAnalytics;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.contents.ContentsManager;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.ItemSlot;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.ConfirmDialogFragment;
import com.alraro.lollicam.dialog.LowMemoryDialog;
import com.alraro.lollicam.dialog.MarketingDialogFragment;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.content.ContentsDownloader;
import com.alraro.lollicam.models.content.ContentsRemover;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.task.PhotoSaveTask;
import com.alraro.lollicam.task.SavingAsyncTask;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.NetworkUtils;
import com.alraro.lollicam.view.CameraControlLayout;
import com.alraro.lollicam.view.GlView;
import com.alraro.lollicam.view.gesture.GestureHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MainFragment extends BaseFragment implements CameraController.CameraListener, FilterSlotFragment.FilterSlotListener, ItemSlotFragment.ItemSlotListener, CameraFragment.ShutterModeListener, LocationService.LocationCallback, LocationService.LocationStateListener, LocationService.LocationErrorListener, LocationProvider.LocationCallback, ContentsDownloader.DownloadListener, ContentsRemover.RemoveCallback, OrientationSensor.OrientationListener, CameraControlLayout.ControlLayoutListener, GlView.GlListener, GestureHandler.OnGestureActionListener {
    public static final String TAG;
    private final LollicamVideoData videoData = new LollicamVideoData();
    private GlView glView = null;
    private CameraFragment controlFragment;
    private ImageView previewImage;
    private GalleryListLayout previewFragment;
    private CameraControlLayout cameraControlLayout = null;
    private ItemSlotFragment itemSlot;
    private FilterSlotFragment filterSlot;
    private CameraController cameraController;
    private SlotManager cameraInfo;
    private OrientationSensor orientationSensor = null;
    private final Handler uiHandler = new Handler();
    private ShutterCountdownTimer countdownTimer = null;
    private ContentsDownloader cameraModel;
    private ContentsRemover beautyModel;
    private List<ItemData> items = new ArrayList<>();
    private boolean isCapturing2 = false;
    private long recordStartTime = 0;
    private String pendingPath = null;
    private boolean pendingFlag = false;
    private float aspectRatio = CameraController.FULL_RATIO;
    private View bottomBar;
    private TextView animText;
    private String intentAction = Intent.ACTION_MAIN;
    private Uri outputUri = null;
    private RelativeLayout buttonLayout;
    private ImageButton galleryButton;
    private ImageButton shutterButton;
    private ImageButton captureButton;
    private ImageButton flashButton;
    private View flipButton;
    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;

    private float bottomBarY = 0;
    private int countdownSeconds = 0;
    /**
     * A single thread, named MainWork, so background work from this fragment runs one task at a
     * time in order.
     */
    private Executor workExecutor = Executors.newSingleThreadExecutor(new MainWorkThreadFactory());
    private ArrayList<Bitmap> bitmapCache = new ArrayList<>();

    @Override
    public void onSavedPicture(final String path, final boolean isLast) {

        final CameraRatioType cameraRatio = ((MainActivity) activity).cameraRatio;
        orientationSensor.getOrientation();
        // These are read once when the callback starts, so both branches below see the same slot
        // state.
        final boolean hasIdSlot = cameraInfo.hasIdSlot();
        final boolean isEmptyAndSelected = cameraInfo.isEmptyAndSelected();

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onSavedPicture " + path + " " + isLast);
        }

        // A capture requested by another app copies the file, returns RESULT_OK with an empty
        // Intent and finishes. clearData is posted first so it still runs on the handler after
        // finish.
        if (intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            FileUtils.ensureDirectories();

            String outputPath = FileUtils.getSaveDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg";
            if (outputUri != null) {
                String requestedPath = outputUri.getPath();
                // A caller-supplied output path is used only when it resolves outside this app's
                // data directory. Otherwise the photo goes to the timestamped file in the save
                // directory.
                if (requestedPath != null && isOutsideAppData(requestedPath)) {
                    outputPath = requestedPath;
                }
            }

            FileUtils.copyFile(path, outputPath, true);

            Intent intent = new Intent();
            activity.setResult(Activity.RESULT_OK, intent);

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearData();
                }
            });

            activity.finish();
        } else if (!AppPreferences.getInstance(context).isAutoSaveEnabled() || (!isEmptyAndSelected && !hasIdSlot && isLast) || shutterMode == LollicamConstant.ShutterMode.GIF) {

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    videoData.setFinished(isLast);
                    videoData.setShutterMode(shutterMode);
                    videoData.setOrientation(orientationSensor.getOrientation());
                    showCameraPreview(isLast);
                }
            });

            cameraController.resumePreview();
        } else {
            // Saving is skipped when memory is low. The dialog is shown only while the fragment is
            // active. Either way the camera state is reset and the shutter re-enabled so capture
            // can be retried.
            if (!DeviceUtils.hasEnoughMemory(context)) {
                if (isFragmentActive()) {
                    final DialogFragment dialog = LowMemoryDialog.newInstance(getString(R.string.msg_low_memory), false);
                    dialog.setCancelable(false);
                    dialog.show(activity.getSupportFragmentManager(), "FinishDialog");
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            applyCameraState(false, false);
                            controlFragment.setShutterEnabled(true);
                        }
                    });
                }
            } else {
                Analytics.sendEvent("Contents_Save", "image/jpeg", "null");
                if (cameraInfo != null && cameraInfo.getSelectedInfo() != null) {
                    Analytics.sendEvent("Contents_Save", "image/jpeg", cameraInfo.getSelectedInfo().info);
                    Analytics.sendEvent("Filter", "Filter_Item", cameraInfo.getSelectedInfo().info);
                }

                FileUtils.ensureDirectories();

                final double[] coords = videoData.getCoordinates();

                // With nothing selected and no id slot, the raw photo is copied and saved along
                // with its coordinates. Any other case goes through SavingAsyncTask, which gets a
                // thumbnail path and a random watermark.
                if (!isEmptyAndSelected && !hasIdSlot) {
                    final String outputPath = FileUtils.getSaveDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg";
                    FileUtils.copyFile(path, outputPath, true);
                    PhotoSaveTask task = new PhotoSaveTask(outputPath, coords);
                    task.execute();

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            clearData();
                        }
                    });
                } else {
                    videoData.setSaveType(LollicamVideoData.SaveType.IMAGE);
                    videoData.setThumbnailPath(FileUtils.getSaveDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg");

                    int max = FileUtils.getWatermarkCount(activity);
                    int min = 1;
                    // Picks a watermark index from 1 to max inclusive; for max = 3 that is 1, 2 or
                    // 3. Random.nextInt throws IllegalArgumentException if max is below 1.
                    int watermarkId = new Random().nextInt(max - min + 1) + min;

                    String watermarkPath = FileUtils.getWatermarkDir(activity) + "watermark_" + watermarkId + ".png";
                    videoData.setLabel(watermarkPath);

                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "onSavedPicture " + videoData.getSaveType());
                    }

                    // Runs on THREAD_POOL_EXECUTOR so this save is not queued behind other
                    // AsyncTasks on the default serial executor.
                    new SavingAsyncTask(activity, new SavingAsyncTask.SaveCallback() {
                        @Override
                        public void onSaved(@Nullable String filepath) {
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoData);
                }

                applyCameraState(true, true);

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        showCapturePreview(path, new Callback() {
                            @Override
                            public void onAction() {
                            }
                        });
                    }
                });

                showMessage((String) null);

                Analytics.sendEvent("MediaType", "image", true);
            }
        }
    }

    @Override
    public void setVideoSize(int width, int height) {
        videoData.setSize(width, height);
    }

    /**
     * Resolves both paths canonically, which follows symlinks and ".." segments, before comparing.
     * Checking for "dataDir + separator" keeps a sibling such as "<dataDir>2" from counting as
     * inside. Any IOException answers false, so the caller falls back to its own file.
     */
    private boolean isOutsideAppData(String path) {
        try {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return !target.equals(dataDir) && !target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recycles and empties the cache while holding the list's own lock, so other threads that lock
     * it never see a recycled bitmap still listed.
     */
    private void recycleBitmaps() {
        synchronized (bitmapCache) {
            for (Bitmap bitmap : bitmapCache) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    public CameraRatioType getCameraRatio() {
        if (cameraController != null) {
            // Exact float equality works here only because aspectRatio is assigned from these same
            // constants. 0.75 means 3:4 and any other value means 1:1. With no controller the
            // answer is always full.
            if (aspectRatio == CameraController.FULL_RATIO) {
                return CameraRatioType.RATIO_FULL;
            }
            if (aspectRatio == 0.75F) {
                return CameraRatioType.RATIO_3_TO_4;
            }
            return CameraRatioType.RATIO_1_TO_1;
        }
        return CameraRatioType.RATIO_FULL;
    }

    private void showCapturePreview(final String path, final Callback callback) {
        recycleBitmaps();

        // Decoding happens on the single MainWork thread, off the UI thread and in submission
        // order with other work posted there. If the file does not exist, nothing further runs.
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SLConfig.isDebug()) SLLog.d(TAG, "MSG_SHOW_PHOTO " + path);

                File image = new File(path);
                if (image.exists()) {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "start capture animation " + image.getPath());
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of the width and height, which is 1/16 of the pixels. A
                    // 4000x3000 file becomes 1000x750. That is enough for the shrinking preview
                    // animation.
                    options.inSampleSize = 4;
                    final Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), options);

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // A null result means the decode failed. The animation is skipped, but
                            // the camera state and shutter are still restored below.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                previewImage.setVisibility(View.VISIBLE);
                                previewImage.setImageBitmap(bitmap);
                                previewImage.clearAnimation();

                                Display display = getActivity().getWindowManager().getDefaultDisplay();
                                final int height = display.getHeight();

                                // Over 300 ms the preview slides down by the full display height
                                // while shrinking to nothing toward its bottom centre.
                                // setFillAfter keeps it in that final state.
                                AnimationSet set = new AnimationSet(true);
                                set.setFillAfter(true);
                                set.setDuration(300);
                                set.addAnimation(new TranslateAnimation(0, 0, 0, height));
                                set.addAnimation(new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f));
                                set.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        callback.onAction();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                previewImage.setAnimation(set);
                            }

                            applyCameraState(false, false);
                            controlFragment.setShutterEnabled(true);
                        }
                    });
                }
            }
        });

    }

    @Override
    public void refreshFooter() {
        if (previewFragment != null) {
            previewFragment.refresh();
        }
    }

    private void rotateView(int fromAngle, int toAngle, View view) {
        final float centerX = 0.5f;
        final float centerY = 0.5f;
        long durationMillis = 300;

        // Pivots on the view's own centre. setFillAfter keeps the rotated pose after the animation
        // ends.
        RotateAnimation rotateAnimation = new RotateAnimation(fromAngle, toAngle, Animation.RELATIVE_TO_SELF, centerX, Animation.RELATIVE_TO_SELF, centerY);
        rotateAnimation.setDuration(durationMillis);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        view.startAnimation(rotateAnimation);
    }

    @Override
    public void onOrientationChanged(final OrientationSensor.ScreenOrientation previous, final OrientationSensor.ScreenOrientation current) {
        if (cameraController != null) {
            cameraController.setOrientation(current.index);
        }

        Runnable animation = new Runnable() {
            @Override
            public void run() {
                int current2 = current.index;
                int prev2 = previous.index;

                // Maps orientation index to a start angle: 0→90, 1→180, 2→270, 3→0. The two wrap
                // cases below make a 3↔0 change turn one quarter, not three. For 3→0, current2
                // becomes 4, so toAngle = (4-3)*90 + 0 = 90. For 0→3, prev2 becomes 4, so toAngle
                // = (3-4)*90 + 90 = 0.
                int fromAngle = (90 + (prev2) * 90) % 360;
                if(prev2 == 3 && current2 == 0){
                    current2 = 4;
                }
                else if(prev2 == 0 && current2 == 3){
                    prev2 = 4;
                }
                int toAngle = (current2 - prev2) * 90 + fromAngle;

                if (flipButton.getVisibility() == View.VISIBLE) {
                    rotateView(fromAngle, toAngle, flipButton); //flip
                }
                rotateView(fromAngle, toAngle, flashButton); //flash
                rotateView(fromAngle, toAngle, galleryButton); //gallery
                rotateView(fromAngle, toAngle, shutterButton); //shutter
                rotateView(fromAngle, toAngle, captureButton); //capture

                // The text is turned straight to the final angle, with no animation.
                animText.setRotation(toAngle);

                if (controlFragment != null) {
                    controlFragment.startOrientationAnimation(fromAngle, toAngle);
                }
            }
        };

        // A zero size means the buttons have not been laid out yet. Posting to the view's queue
        // delays the rotation until after layout. Otherwise it runs at once.
        int w = captureButton.getWidth();
        int h = captureButton.getHeight();
        if (w == 0 || h == 0) {
            captureButton.post(animation);
        } else {
            animation.run();
        }
    }

    public void stopRecordingIfStarted() {
        // A positive start time is the only marker that recording is in progress.
        if (recordStartTime > 0) {
            stopVideoRecording(true);
            onMeetingRecordMaxState(false);
            ((MainActivity) activity).setPreviewVisible(false);
        }
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "handleMessage " + msg.what);
            }
            // Message 6 is acted on only while recording. Otherwise it is just logged.
            if (msg.what == 6 && recordStartTime > 0) {
                stopVideoRecording(true);
                onMeetingRecordMaxState(false);
                ((MainActivity) activity).setPreviewVisible(false);
            }
        }
    }

    public interface Callback {
        void onAction();
    }

    public class ShutterCountdownTimer extends CountDownTimer {

        private int remaining;

        public ShutterCountdownTimer(long millisInFuture, int count) {
            // Ticks come every 950 ms. The digit shown comes from remaining, not
            // millisUntilFinished, so it drops by one per tick whatever the timing.
            super(millisInFuture, 950L);
            remaining = count;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Post-decrement shows the current value first, so a count of 3 shows 3, 2, 1.
            showText(String.valueOf(remaining--), 1);
            controlFragment.animateShutterTimer();
            if (SLConfig.isDebug()) {
                SLLog.v(TAG, "Countdown onTick: millisUntilFinished=" + millisUntilFinished);
            }
        }

        @Override
        public void onFinish() {
            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                captureImage();
            } else {
                captureVideoShot();
            }
            controlFragment.onShutterReset();
        }
    }

    @Override
    public void onSlotItemClick(final StickerInfo info, final int index, final int pos) {
        // 3D stickers are refused only while an existing GlView is not ready. A null glView lets
        // them through.
        if (glView != null && !glView.isReady() && TextUtils.equals(info.type, "3D")) {
            Toast.makeText(getActivity(), R.string.sticker_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The locale field carries slot state here. "normal" means ready to apply.
                // "downloading" is ignored. Any other value starts a download.
                if (TextUtils.equals(info.locale, "normal")) {
                    unselectAll();
                    ((MainActivity) activity).applyExtras((Map) null);

                    SLLog.i(TAG, "onSlotItemClick " + index + " " + pos + " " + info.position);

                    if (cameraInfo != null) {
                        final int position;
                        // Category 0 is addressed by slot position. Other categories use the
                        // sticker's own position.
                        if (index == 0) {
                            position = pos;
                        } else {
                            position = info.position;
                        }
                        final SlotManager.SlotItem itemData = cameraInfo.createSlot(info, index, position);

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // Clicking an item already in a slot removes it. Otherwise it is
                                // added.
                                if (cameraInfo.indexOfSlot(index, position) >= 0) {
                                    removeItem(index, position);

                                    if (controlFragment != null && !controlFragment.isFloatingShowing()) {
                                        controlFragment.hideFloating();
                                    }
                                } else {
                                    if (controlFragment != null && !controlFragment.isFloatingShowing()) {
                                        controlFragment.hideFloating();
                                    }
                                    // A single slot holds one item, so everything is cleared
                                    // first. Multi-slot keeps the others and only drops invalid
                                    // entries.
                                    if (!cameraInfo.isMultiSlot()) {
                                        clearAllItems();
                                        controlFragment.clearStickers();
                                        selectItem(itemData);
                                    } else {
                                        if (index > -1 && pos > -1) {
                                            controlFragment.setStickerBarVisibility(View.VISIBLE);
                                        }
                                        SLLog.v("ItemSlot", "index=" + index + ", pos=" + pos + ", id=" + info.id);
                                        cameraInfo.clearIfInvalid();
                                        selectItem(itemData);
                                    }
                                }
                            }
                        });
                    }
                } else if (!TextUtils.equals(info.locale, "downloading")) {
                    // handle Download
                    Analytics.sendEvent("Sticker", "Sticker_Download");

                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.msg_check_network_connection, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // Logging and the download start happen only when the downloader
                                // accepts the item.
                                if (cameraModel.enqueue(new ItemSlot(info, index, pos))) {
                                    if (itemSlot.hasSlot(index)) {
                                        boolean isMarketing = AppPreferences.getInstance(context).isMarketingRegistered();
                                        String code = AppPreferences.getInstance(context).getMarketingCode();
                                        if (isMarketing && !code.isEmpty()) {
                                            MarketingAnalytics.getInstance(context).logStickerDownload(info.id, true);
                                        } else {
                                            MarketingAnalytics.getInstance(context).logStickerDownload(info.id, false);
                                        }
                                    }
                                    MarketingAnalytics.getInstance(context).logEventWithParam("STICKER_DOWNLOAD", "STICKER_ID", info.id);

                                    SLLog.d(TAG, "onSlotItemClick: Download item category=" + index + ", slot=" + pos);
                                    itemSlot.startDownload(index, pos);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onSlotItemRemove(final StickerInfo info, final int index, final int pos) {
        // Remove Slot Item
        if (index == 0) {
            // In category 0, only items whose id starts with "ID_" can be removed. Removal waits
            // for the confirm dialog.
            if (info.id != null && info.id.startsWith("ID_")) {
                Runnable removeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (SLConfig.isDebug()) {
                            SLLog.d(TAG, "remove doodling contents");
                        }
                        if (cameraInfo != null) {
                            int select = cameraInfo.indexOfSlot(index, pos);
                            if (select >= 0) {
                                onItemSelected(select);
                            }

                            if (ContentsManager.getInstance(context).deleteItem(info)) {
                                Snackbar s = Snackbar.make(activity.findViewById(android.R.id.content), R.string.msg_remove_one_item, Snackbar.LENGTH_SHORT);
                                TextView text = (TextView) s.getView().findViewById(R.id.snackbar_text);
                                Drawable thumb = Drawable.createFromPath(info.thumbnail);
                                if (thumb != null) {
                                    // The thumbnail is scaled to a square one text line high, then
                                    // placed on a single-space placeholder in front of the
                                    // message.
                                    thumb.setBounds(0, 0, text.getLineHeight(), text.getLineHeight());
                                    SpannableStringBuilder sb = new SpannableStringBuilder();
                                    sb.append(" ");
                                    ImageSpan span = new ImageSpan(thumb);
                                    sb.setSpan(span, sb.length() - 1, sb.length(), 0);
                                    sb.append(getString(R.string.msg_remove_one_item));
                                    s.setText(sb);
                                }
                                s.show();

                                itemSlot.clearSelection();

                                BackgroundExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The item's content directory is deleted off the UI
                                        // thread, and only after the manager reports the item
                                        // deleted.
                                        FileUtils.deleteDir(FileUtils.getContentsDir() + info.id + "/", true);
                                    }
                                });
                            }
                        }
                    }
                };

                String msgId = getString(R.string.dial_remove_file);
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                confirmDialog.setCallback(removeRunnable);
                confirmDialog.setup(msgId, null, 1);
                confirmDialog.show(getFragmentManager().beginTransaction(), "deleteContentsDialog");
            }
        } else {
            // Outside category 0, only ready ("normal") items can be removed. Their slot is marked
            // "need_download" and removal is queued with the remover.
            if (info.locale.equals("normal")) {
                Runnable removeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (cameraInfo != null) {
                            itemSlot.setSlotState(index, pos, "need_download");
                            beautyModel.enqueueRemoval(index, info);

                            int removePosition = index == 0 ? pos : info.position;
                            int select = cameraInfo.indexOfSlot(index, removePosition);
                            if (select >= 0) {
                                onItemSelected(select);
                            }
                        }
                    }
                };

                String msgId = getString(R.string.dial_remove_file);
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                confirmDialog.setCallback(removeRunnable);
                confirmDialog.setup(msgId, null, 1);
                confirmDialog.show(getFragmentManager().beginTransaction(), "deleteContentsDialog");
            }
        }
    }

    /**
     * Shows a marketing dialog that cannot be cancelled. Slots are restored whenever it is
     * dismissed.
     */
    @Override
    public void selectItem(final ItemData itemData) {
        String marketingCode = AppPreferences.getInstance(context).getMarketingCode();
        MarketingDialogFragment dialogFragment = MarketingDialogFragment.newInstance(marketingCode);
        dialogFragment.setCancelable(false);
        dialogFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                itemSlot.restoreSlots();
            }
        });
        dialogFragment.show(getFragmentManager(), "MarketingDialogFragment");


    }

    @Override
    public void onDownloadAllClick(View btnLoadAll, int index) {
        Analytics.sendEvent("Sticker", "Sticker_Download_All");

        // Without a network connection the button's selected state is undone, so it does not look
        // like a download started.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(activity, R.string.msg_check_network_connection, Toast.LENGTH_SHORT).show();
            btnLoadAll.setSelected(false);
            return;
        }
        downloadCategoryItems(index);
    }

    private class MainWorkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "MainWork");
        }
    }
}
