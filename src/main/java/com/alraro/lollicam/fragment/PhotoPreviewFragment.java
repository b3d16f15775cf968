/*
 * Shows a captured still from a fixed temp file and lets the user save or share it, or switch to a
 * video version. mimeType is the shared mode flag: "image/jpeg" for the still, "video/mp4" after
 * showGif. It decides whether a click runs saveImage or saveGif. Each save writes a new path into
 * videoData and runs SavingAsyncTask, which comes back through onSaved. onSaved then calls
 * handleShare, which uses shareType, the clicked button's tag. One progressDialog field serves
 * both video preparation and saving. onCreateView also orders the watermark names and picks a
 * label for the capture.
 */
package com.alraro.lollicam.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.analytics.PartnerAnalytics;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.LowMemoryDialog;
import com.alraro.lollicam.dialog.ProgressDialog;
import com.alraro.lollicam.dialog.ShareDialog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.KeyCategory;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.task.SavingAsyncTask;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SaveCallback lets SavingAsyncTask report the finished path back through onSaved.
 */
public class PhotoPreviewFragment extends FooterFragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        SavingAsyncTask.SaveCallback {

    private final String pendingActionKey = "com.alraro.lollicam:PendingAction";
    private RelativeLayout imageViewLayout;
    private ImageButton saveButton;
    private Switch gifSwitch = null;
    private SimpleDraweeView previewImageView = null;
    private ProgressDialog progressDialog = null;
    private ImageButton shareButton;
    private ImageView backButton;
    private View shutterLayout;
    /**
     * Once Fresco sets the final image, the view gets a black background and is laid out again.
     */
    private final ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            if (previewImageView != null) {
                previewImageView.setBackgroundColor(Color.BLACK);
                previewImageView.requestLayout();
            }
        }
    };

    /**
     * Holds the clicked button's tag: -1 for save, 4 for share. handleShare branches on it after a
     * save; it starts at -1.
     */
    private int shareType = -1;
    /**
     * Mirrors the GIF switch and is passed to closePreview when a video save finishes.
     */
    private boolean gifEnabled = false;
    private LollicamVideoData videoData;
    /**
     * Becomes true once a video preview has been requested from the activity. After that,
     * switching GIF on again calls showGif without preparing again. setupPreview resets it.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private boolean intentMode = false;
    private int watermarkCount;
    private int watermarkIndex = 1;
    /**
     * Shuffled positions into watermarkNames, built in onCreateView and never null after it.
     */
    private List<Integer> watermarkIndices = null;
    private Bitmap bitmap = null;
    /**
     * Downloaded names, if any, sit at the front, ahead of the bundled "watermark_N.png" names.
     */
    private final List<String> watermarkNames = new ArrayList<>();
    /**
     * Cleared from the arguments; when false, no watermark label is put on videoData.
     */
    private boolean itemSelected = true;
    private String[] pendingPaths = new String[2];

    @Override
    public String getName() {
        return "PhotoPreviewFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment starts in still mode; showGif and onCheckedChanged switch this value later.
        mimeType = "image/jpeg";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_preview, container, false);

        imageViewLayout = rootView.findViewById(R.id.layoutImageView);
        final RelativeLayout menuLayout = rootView.findViewById(R.id.preview_menu_container);
        previewImageView = rootView.findViewById(R.id.preview_img_view);
        saveButton = rootView.findViewById(R.id.preview_save_btn);
        gifSwitch = rootView.findViewById(R.id.preview_gif_switch);
        gifSwitch.setOnCheckedChangeListener(this);

        shutterLayout = rootView.findViewById(R.id.shutterLayout);
        backButton = rootView.findViewById(R.id.imageViewBack);
        backButton.setOnClickListener(this);

        shutterLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        previewImageView.setOnClickListener(this);

        // -1 becomes shareType on a save click, which handleShare treats as save only.
        saveButton.setTag(-1);

        initShareButton(rootView);

        Bundle args = getArguments();
        if (args != null) {
            // videoData comes only from these arguments; onResume and the click handlers read it
            // unguarded.
            videoData = args.getParcelable("KeyLollicamData");
            boolean itemSelectedArg = args.getBoolean("KeyItemSelected");
            boolean doodlingOnly = args.getBoolean("KeyDoodlingOnly");
            setupPreview(itemSelectedArg, doodlingOnly);

            // itemSelectedArg was already used above to hide the GIF switch; here it also stops the
            // watermark label from being applied.
            if (!itemSelectedArg) {
                itemSelected = false;
            }

            intentMode = args.getBoolean("KeyIntentMode");
            if (intentMode) {
                shareButton.setEnabled(false);
            }

            tutorialMode = args.getBoolean("KeyTutorial");

            // In either landscape orientation, the image area gets the activity's preview height
            // and the image is centred with FIT_CENTER. onResume returns early for these
            // orientations, so that scale type stays.
            int orientation = videoData.getOrientation();
            if (orientation == OrientationSensor.ScreenOrientation.LANDSCAPE.value || orientation == OrientationSensor.ScreenOrientation.REVERSED_LANDSCAPE.value) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageViewLayout.getLayoutParams();
                layoutParams.height = ((MainActivity) activity).getPreviewHeight();
                imageViewLayout.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) previewImageView.getLayoutParams();
                imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                previewImageView.setLayoutParams(imageLayoutParams);
                previewImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

            } else if (args.getFloat("KeyCameraRatio") == 1f) {
                if (SLConfig.isDebug()) {
                    SLLog.d("PhotoPreviewFragment", "change video view y " + ((MainActivity) activity).getPreviewTop());
                }
                previewImageView.setY(((MainActivity) activity).getPreviewTop());
            }
        }

        watermarkCount = FileUtils.getWatermarkCount(activity);
        // With a count of 3 this adds watermark_1.png, watermark_2.png and watermark_3.png at
        // positions 0 to 2.
        for (int i = 1; i <= watermarkCount; i++) {
            watermarkNames.add("watermark_" + i + ".png");
        }

        if (watermarkCount > 0) {
            watermarkIndex = 1;
            // The label is the name at the first shuffled position, e.g. watermark_2.png if the
            // shuffle starts with 1.
            watermarkIndices = pickIndices(watermarkCount);

            String labelPath = FileUtils.getWatermarkDir(activity) + watermarkNames.get(watermarkIndices.get(0));
            List<ContentItem> contentItems = ((MainActivity) getActivity()).getContentItems();
            if (contentItems != null && !contentItems.isEmpty()) {
                // Names of downloaded watermarks go before the bundled ones
                List<String> filteredList = new ArrayList<>();
                for (ContentItem item : contentItems) {
                    // Only items whose status is "normal" count as downloaded watermarks.
                    if (item.getStatus().equals("normal")) {
                        String thumbnailUrl = item.getThumbnailUrl();
                        // The cut starts at the last '/', so the name keeps its leading slash:
                        // ".../thumbs/a.png" gives "/a.png".
                        String name = thumbnailUrl.substring(thumbnailUrl.lastIndexOf('/'), thumbnailUrl.length());
                        filteredList.add(name);
                    }
                }

                if (!filteredList.isEmpty()) {
                    // Example with 3 bundled and 2 downloaded names: the list becomes [d1, d2, w1,
                    // w2, w3] and the count becomes 5. The indices put 0 and 1 first in random
                    // order, then 2 to 4. The label becomes the first downloaded name, position 0,
                    // not the first shuffled index.
                    watermarkNames.addAll(0, filteredList);
                    watermarkCount = watermarkNames.size();
                    watermarkIndices = pickIndices(filteredList.size(), watermarkCount);
                    labelPath = FileUtils.getWatermarkDir(activity) + watermarkNames.get(0);
                }
            }
            if (itemSelected) {
                videoData.setLabel(labelPath);
            }
        } else {
            // An empty list keeps watermarkIndices non-null when no watermarks exist.
            watermarkIndices = new ArrayList<>();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Landscape keeps the FIT_CENTER set in onCreateView. Otherwise the full-screen ratio
        // crops to fill the view, and any other ratio aligns the image to the top.
        int orientation = videoData.getOrientation();
        if (orientation == OrientationSensor.ScreenOrientation.LANDSCAPE.value || orientation == OrientationSensor.ScreenOrientation.REVERSED_LANDSCAPE.value) {
            return;
        }

        if (((MainActivity) activity).getCameraRatio() == CameraRatioType.RATIO_FULL) {
            previewImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        } else {
            previewImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
        }
    }

    @Override
    public void deliverTouchEvent(MotionEvent event) {
        // Only logs the switch's screen position in debug builds; the event is not otherwise
        // handled.
        int[] location = new int[2];
        gifSwitch.getLocationOnScreen(location);
        if (SLConfig.isDebug()) {
            SLLog.d("PreviewFragment", "deliverTouchEvent " + event.getY() + " " + location[0] + " " + location[1]);
        }
    }

    public void backToCamera() {
        ((MainActivity) activity).returnToCamera(true);
    }

    @Override
    public void onDetach() {
        // Dismisses a showing dialog so it does not outlive the fragment, then recycles and drops
        // the bitmap.
        super.onDetach();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    private void initShareButton(View rootView) {
        shareButton = rootView.findViewById(R.id.preview_share_etc);
        shareButton.setOnClickListener(this);
        // Tag 4 is the value handleShare turns into a ShareDialog.
        shareButton.setTag(4);
    }

    private void setupPreview(boolean itemSelected, boolean doodlingOnly) {
        loading.set(false);
        mimeType = "image/jpeg";
        // Every capture uses the same temp URI. The cache entry is evicted first, so an older
        // image at this URI is not shown again.
        Uri uri = Uri.fromFile(new File(FileUtils.getTempDir() + "/picFile0.jpg"));

        Fresco.getImagePipeline().evictFromCache(uri);
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener).setUri(uri).build();
        previewImageView.setController(controller);

        // The GIF switch is only offered when an item is selected and the capture is not doodling
        // only.
        if (doodlingOnly || !itemSelected) {
            // GONE removes the switch from the layout instead of only hiding it.
            gifSwitch.setVisibility(View.GONE);
        } else {
            gifSwitch.setVisibility(View.VISIBLE);
        }

        // An activated share button lets share clicks through; otherwise onClick shows the
        // encoding toast.
        shareButton.setActivated(true);
    }

    @Override
    public void onPreviewShown() {
        // Does nothing unless resumed. A showing dialog, such as the one opened by turning the GIF
        // switch on, is dismissed, and the screen enters video mode. The save button then appears,
        // and in intent mode the share button is left as it is.
        if (isResumed()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;

                showGif();
            }

            saveButton.setVisibility(View.VISIBLE);

            if (intentMode) {
                return;
            }
            shareButton.setActivated(true);
        }
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @UiThread
    private void showGif() {
        if (SLConfig.isDebug()) {
            SLLog.d("PreviewFragment", "showGif");
        }
        // From here on, save and share clicks take the video branches; INVISIBLE hides the still
        // but keeps its layout space.
        mimeType = "video/mp4";
        previewImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.preview_share_etc: {
                // When memory is low, the dialog appears only if canShowDialog allows it, and the
                // click ends without saving.
                if (!DeviceUtils.hasEnoughMemory(context)) {
                    if (canShowDialog()) {
                        DialogFragment lowMemoryDialog = LowMemoryDialog.newInstance(getString(R.string.msg_low_memory), false);
                        lowMemoryDialog.setCancelable(false);
                        lowMemoryDialog.show(activity.getSupportFragmentManager(), "FinishDialog");
                    }
                    break;
                }

                if (!shareButton.isActivated()) {
                    showToast(activity.getString(R.string.msg_encoding_now));
                    break;
                }

                // The tag was set as an int, so this gives 4 for the share button.
                shareType = (int) view.getTag();

                // Unless the save type is already this item's own (IMAGE for the still, GIF_VIDEO
                // for the video), the item is saved and onSaved arrives from the task. Otherwise
                // the existing path is passed straight to onSaved so the file is not saved twice.
                if (mimeType.equals("image/jpeg")) {
                    if (videoData.getSaveType() != LollicamVideoData.SaveType.IMAGE) {
                        saveImage();
                    } else {
                        onSaved(videoData.getThumbnailPath());
                    }
                } else if (mimeType.equals("video/mp4")) {
                    if (videoData.getSaveType() != LollicamVideoData.SaveType.GIF_VIDEO) {
                        saveGif();
                    } else {
                        onSaved(videoData.getVideoPath());
                    }
                }

                Analytics.sendEvent("Preview", "Preview_Share");
                break;
            }
            case R.id.preview_save_btn: {
                if (!DeviceUtils.hasEnoughMemory(context)) {
                    if (canShowDialog()) {
                        DialogFragment lowMemoryDialog = LowMemoryDialog.newInstance(getString(R.string.msg_low_memory), false);
                        lowMemoryDialog.setCancelable(false);
                        lowMemoryDialog.show(activity.getSupportFragmentManager(), "FinishDialog");
                    }
                    break;
                }

                shareType = (int) view.getTag();

                if (mimeType.equals("image/jpeg")) {
                    // Still and video saves play the same expand animation on the button.
                    saveButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));

                    if (videoData.getSaveType() != LollicamVideoData.SaveType.IMAGE) {
                        saveImage();
                    } else {
                        onSaved(videoData.getThumbnailPath());
                    }

                    // The media-type event differs only by whether videoData reports itself
                    // finished.
                    if (videoData.isFinished()) {
                        Analytics.sendEvent("MediaType", "image_Sticker", true);
                    } else {
                        Analytics.sendEvent("MediaType", "image", true);
                    }
                } else if (mimeType.equals("video/mp4")) {
                    saveButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));

                    if (videoData.getSaveType() != LollicamVideoData.SaveType.GIF_VIDEO) {
                        saveGif();
                    } else {
                        onSaved(videoData.getVideoPath());
                    }
                    Analytics.sendEvent("MediaType", "GifCinema");
                }
                Analytics.sendEvent("Preview", "Preview_Save");
                break;
            }

            // The shutter area and the back button both return to the camera.
            case R.id.shutterLayout:
            case R.id.imageViewBack:
                ((MainActivity) activity).returnToCamera(true);
                break;
        }
    }

    /**
     * The dialog cannot be cancelled; onSaved dismisses it when the task reports back.
     */
    private void startSaving() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The thread-pool executor lets the save run in parallel with other AsyncTasks instead of
        // on the serial default executor.
        new SavingAsyncTask(activity, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoData);
    }

    private void saveImage() {
        // Setting IMAGE first means a later click in still mode passes the thumbnail path straight
        // to onSaved, without saving again. Each save gets a new photo_<timestamp>.jpg in the save
        // directory.
        videoData.setSaveType(LollicamVideoData.SaveType.IMAGE);
        videoData.setThumbnailPath(FileUtils.getSaveDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg");

        startSaving();

        // The fixed key names the content category whose stickers get a partner log entry.
        recordSavedStickers("Amway");

        Analytics.sendEvent("Preview", "Preview_Save");

        List<SlotManager.SlotItemData> slots = ((MainActivity) activity).getSlotManager().getSlots();
        if (slots != null && !slots.isEmpty()) {
            for (SlotManager.SlotItemData slot : slots) {
                PartnerAnalytics.getInstance(context).logEventWithParam("STICKER_PREVIEW_SAVE", "STICKER_ID", slot.info.id);
            }
        }
    }

    private void saveGif() {
        // The video path was set when the GIF switch was turned on. Here the save type is set just
        // before the task starts, so a repeat video click reuses that path.
        List<SlotManager.SlotItemData> slots = ((MainActivity) activity).getSlotManager().getSlots();

        recordSavedStickers("Amway");

        if (slots != null && !slots.isEmpty()) {
            for (SlotManager.SlotItemData slot : slots) {
                Analytics.sendEvent("Contents_Save", "image/gif", slot.info.id);
                PartnerAnalytics.getInstance(context).logEventWithParam("STICKER_PREVIEW_SAVE", "STICKER_ID", slot.info.id);
            }
        } else {
            // With no slots, one save event is still sent with "null" as its label.
            Analytics.sendEvent("Contents_Save", "image/gif", "null");
        }

        String filterName = ((MainActivity) activity).getCurrentFilterId();
        if (filterName != null) {
            Analytics.sendEvent("Contents_Save", "image/gif", filterName);
            Analytics.sendEvent("Filter", "Filter_Item", filterName);
        }
        videoData.setSaveType(LollicamVideoData.SaveType.GIF_VIDEO);
        startSaving();
    }

    /**
     * For each slot whose sticker id is in the key's category, logs a save. The flag is true only
     * when marketing registration is on and the stored code is non-empty. A missing category or
     * empty slot list logs nothing.
     */
    private void recordSavedStickers(String key) {
        List<SlotManager.SlotItemData> slots = ((MainActivity) activity).getSlotManager().getSlots();
        KeyCategory category = ContentsDatabase.getInstance().getKeyCategory(key);
        boolean registered = AppPreferences.getInstance(context).isMarketingAmwayRegistered();
        String code = AppPreferences.getInstance(context).getMarketingAmwayCode();
        if (slots != null && !slots.isEmpty()) {
            for (SlotManager.SlotItemData slot : slots) {
                if (category != null && category.containsItem(slot.info.id)) {
                    if (registered && !code.isEmpty()) {
                        PartnerAnalytics.getInstance(context).logStickerPreviewSave(slot.info.id, true);
                    } else {
                        PartnerAnalytics.getInstance(context).logStickerPreviewSave(slot.info.id, false);
                    }
                }
            }
        }
    }

    @Override
    public void onSaved(@Nullable String path) {
        // Clears the dialog from startSaving, whether or not the save worked.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // A null path means the save failed, so camera controls are turned off. onMediaSaved below
        // runs in both cases.
        if (path == null) {
            ((MainActivity) activity).closePreview(false, false);
        } else {
            // When handleShare returns early, the share or close steps are skipped, but
            // onMediaSaved below still runs.
            handleShare(path);
        }

        ((MainActivity) activity).onMediaSaved(path);
    }

    private void handleShare(String path) {
        // Skips the follow-up when detached or not resumed, e.g. after leaving the screen while
        // the task ran.
        if (activity == null || !isResumed()) {
            return;
        }
        SLLog.d("devuser", "handleDependingOnShareType share type:" + shareType);
        if (shareType == -1) {
            // The check is a substring match on the whole path; still saves end in ".jpg", video
            // saves in ".mp4".
            if (path.contains("jpg")) {
                ((MainActivity) activity).setSharing(true);
            } else {
                ((MainActivity) activity).closePreview(true, gifEnabled);
                // In intent mode the saved video's file URI is returned as both data and
                // EXTRA_OUTPUT, and the activity finishes.
                if (intentMode) {
                    Intent intent = new Intent();
                    intent.setData(Uri.fromFile(new File(path)));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }
        } else if (shareType == 4) {
            ShareDialog shareDialog = new ShareDialog();
            shareDialog.setData(path, mimeType);
            shareDialog.show(getFragmentManager().beginTransaction(), "shareDialog");
        }
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (SLConfig.isDebug()) {
            SLLog.d("PreviewFragment", "onCheckedChanged " + isChecked);
        }
        // Switching on with loading false shows a dialog, picks a new video path
        // (<saveDir>/video_<timestamp>.mp4), asks the activity to prepare the video and sets
        // loading. onPreviewShown later dismisses the dialog and calls showGif.
        gifEnabled = isChecked;
        if (gifEnabled) {
            if (!loading.get()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.show();

                if (activity != null) {
                    videoData.setVideoPath(FileUtils.getSaveDir() + "/video_" + FileUtils.getTimestamp() + ".mp4");

                    ((MainActivity) activity).setCameraEnabled(false);
                    ((MainActivity) activity).prepareVideoPreview();
                    // loading is set only when an activity was present; otherwise the dialog is
                    // shown but loading stays false.
                    loading.set(true);
                }
            } else {
                showGif();
            }

            // The thumb icon is swapped for each switch state, so it shows the current mode.
            gifSwitch.setThumbResource(R.drawable.lol_preview_btn_photo);
        } else {
            // Turning off returns to still mode: later clicks save the still, which is visible
            // again.
            mimeType = "image/jpeg";
            previewImageView.setVisibility(View.VISIBLE);
            gifSwitch.setThumbResource(R.drawable.lol_preview_btn_photo_2);
        }
        // The event is sent on every toggle, on or off.
        Analytics.sendEvent("Preview", "Preview_GifCinema");
    }

    /** The watermark indices 0 to count - 1 in random order. */
    private List<Integer> pickIndices(int count) {
        return pickIndices(0, count);
    }

    /**
     * The indices 0 to count - 1 with the first {@code first} (downloaded names) kept ahead of the
     * rest (bundled names), each part in random order.
     */
    private List<Integer> pickIndices(int first, int count) {
        // Example: first 2, count 5 gives head [0, 1] and tail [2, 3, 4], returned e.g. as [1, 0,
        // 4, 2, 3]. With first 0 the whole range is shuffled, and with count 0 the list is empty.
        List<Integer> head = new ArrayList<>();
        List<Integer> tail = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            (i < first ? head : tail).add(i);
        }
        Collections.shuffle(head);
        Collections.shuffle(tail);
        head.addAll(tail);
        return head;
    }
}
