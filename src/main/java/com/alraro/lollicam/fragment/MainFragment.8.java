package com.alraro.lollicam.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.mobileads.MoPubView;
import com.alraro.lollicam.AppConfig;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.EventAnalytics;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.base.NamedRunnable;
import com.alraro.lollicam.camera.CameraController;
import com.alraro.lollicam.category.Analytics;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.ItemSlot;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.InteractionDialog;
import com.alraro.lollicam.dialog.OkDialogFragment;
import com.alraro.lollicam.dialog.YesNoDialogFragment;
import com.alraro.lollicam.floating.FloatingButtonStorage;
import com.alraro.lollicam.location.LocationProvider;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.FloatingButton;
import com.alraro.lollicam.models.FloatingButtonConfig;
import com.alraro.lollicam.models.FloatingButtonGroup;
import com.alraro.lollicam.models.Notice;
import com.alraro.lollicam.models.VersionInfo;
import com.alraro.lollicam.models.content.ContentsDownloader;
import com.alraro.lollicam.models.content.ContentsNetworkLoader;
import com.alraro.lollicam.models.content.ContentsRemover;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.utils.EventLogger;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.NetworkUtils;
import com.alraro.lollicam.view.CameraControlLayout;
import com.alraro.lollicam.view.CircleProgressBar;
import com.alraro.lollicam.view.GlView;
import com.alraro.lollicam.view.gesture.GestureHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

public class MainFragment extends BaseFragment implements CameraController.CameraListener,
        FilterSlotFragment.FilterSlotListener,
        ItemSlotFragment.ItemSlotListener,
        CameraFragment.ShutterModeListener,
        LocationService.LocationCallback,
        LocationService.LocationStateListener,
        LocationService.LocationErrorListener,
        LocationProvider.LocationCallback,
        ContentsDownloader.DownloadListener,
        ContentsRemover.RemoveCallback,
        OrientationSensor.OrientationListener,
        CameraControlLayout.ControlLayoutListener,
        GlView.GlListener,
        GestureHandler.OnGestureActionListener {

    /**
     * Log tag shared by this fragment and its inner classes.
     */
    public static final String TAG = MainFragment.class.getSimpleName();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * reloadItemLists posts UI updates here from a background thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Guards reads of the stored update and notice models.
     */
    private Object noticeLock = new Object();
    /**
     * Guards floatingEffectModels and effectCache, which are rebuilt from the background init
     * task.
     */
    private Object floatingLock = new Object();

    /**
     * Only what == 6 is acted on, and only while recordStartTime is positive; other messages are
     * logged in debug builds and dropped.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "handleMessage " + msg.what);
            }
            if (msg.what == 6 && recordStartTime > 0L) {
                stopVideoRecording(true);
                onMeetingRecordMaxState(false);
                ((MainActivity) activity).setRecording(false);
            }
        }
    }

    public interface Callback {
        void onAction();
    }

    /**
     * Shows a shrinking number on every tick, then fires the shutter when the timer ends.
     */
    public class ShutterCountdownTimer extends CountDownTimer {
        private int remaining;

        /**
         * remaining counts down once per tick, not from ms, so countdown should match the ticks
         * millisInFuture yields. For example, 3000 ms with countdown 3 ticks near 0, 950 and 1900
         * ms showing 3, 2, 1.
         */
        public ShutterCountdownTimer(long millisInFuture, int countdown) {
            super(millisInFuture, 950);
            remaining = countdown;
        }

        @Override
        public void onTick(long ms) {
            // Post-decrement: the current value is shown before it drops.
            showText(String.valueOf(remaining--), 1);
            controlFragment.animateShutterTimer();
            if (SLConfig.isDebug()) {
                SLLog.v(TAG, "Countdown onTick: millisUntilFinished=" + ms);
            }
        }

        @Override
        public void onFinish() {
            // NORMAL takes a still image; every other shutter mode takes a video shot. The shutter
            // UI is reset in both cases.
            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
                captureImage();
            } else {
                captureVideoShot();
            }
            controlFragment.onShutterReset();
        }
    }

    /**
     * Names each created thread "MainWork" so it can be told apart in thread dumps.
     */
    private class MainWorkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "MainWork");
        }
    }

    private String pendingPath = null;

    private MoPubView adView;
    private CameraController cameraController;
    private final LollicamVideoData videoData = new LollicamVideoData();

    private ImageButton shutterButton;
    private ImageButton galleryButton;
    private com.facebook.imagepipeline.c.g imageLoader;

    private ItemSlotFragment itemSlot;
    private FilterSlotFragment filterSlot;
    private BeautySlotFragment beautySlot;
    private CameraFragment controlFragment;
    private ContentsNetworkLoader contentsLoader;
    private SlotManager cameraInfo;
    private ContentsDownloader cameraModel;

    private FrameLayout overlayContainer;
    private GlView glView = null;
    private CameraControlLayout cameraControlLayout = null;

    private ArrayList<CircleProgressBar.Progress> progressList;
    private final MessageHandler messageHandler = new MessageHandler();
    private List<ItemData> items = new ArrayList<>();
    /**
     * Set by init to the inverse of loadCategories(), so it is true only when no category refresh
     * was needed.
     */
    private boolean isCameraReady = false;
    private boolean recordingStarted = false;

    /**
     * Zero means no recording is running; MessageHandler ignores its stop message in that case.
     */
    private long recordStartTime = 0L;
    private boolean isBusy = false;
    private InteractionDialog clipManager = new InteractionDialog();

    /**
     * Either flag, or having no saved last filter, triggers default-filter injection and the
     * initial filter download. isPhotoMode then stays true, so later reloads keep the user's
     * selection.
     */
    private boolean isCapturing3 = false;
    private boolean isPhotoMode = false;
    private int barHeight = 0;
    private int bottomRatioHeight = 0;
    private float bottomBarY = 0.0f;

    /**
     * Set when a geofence notification arrives before categories load; consumed once by the posted
     * UI update in reloadItemLists.
     */
    private boolean geofenceOpened = false;
    private String currentAddress = null;
    /**
     * Both maps are keyed by id and touched only under floatingLock.
     */
    private Map<String, FloatingButton> floatingEffectModels = new HashMap<>();
    private Map<String, FloatingButtonGroup> effectCache = new HashMap<>();

    /**
     * A negative category is ignored. Items whose locale is "normal" or "downloading" are skipped.
     * Analytics and the slot's download state are updated only when cameraModel.download() accepts
     * the item.
     */
    private void downloadCategoryItems(int category) {
        if (category < 0) {
            return;
        }
        boolean isItem = itemSlot.isMarketingCategory(category);
        for (StickerInfo content : items.get(category).items) {
            if (!TextUtils.equals(content.locale, "normal") &&
                    !TextUtils.equals(content.locale, "downloading")) {
                int slot = itemSlot.getSlotIndex(category, content.position);
                ItemSlot slotItem = new ItemSlot(content, category, slot);
                if (cameraModel.download(slotItem)) {
                    if (isItem) {
                        // The flag passed to logStickerDownload is true only when registered and
                        // the marketing code is non-empty. The code must be non-null here.
                        boolean isRegistered = AppPreferences.getInstance(context).isMarketingRegistered();
                        String marketingCode = AppPreferences.getInstance(context).getMarketingCode();
                        if (isRegistered && !marketingCode.isEmpty()) {
                            EventAnalytics.getInstance(context).logStickerDownload(content.id, true);
                        } else {
                            EventAnalytics.getInstance(context).logStickerDownload(content.id, false);
                        }
                    }

                    EventAnalytics.getInstance(context).logEventWithParam("STICKER_DOWNLOAD",
                            "STICKER_ID", content.id);

                    SLLog.d(TAG, "onSlotDownloadAll: Download item category=" + category + ", slot=" + content.position + " " + slot);
                    itemSlot.downloadSlot(category, slot);
                }
            }
        }
    }

    /**
     * With a non-empty marketing category, returns a new list holding at most that one category,
     * or an empty list if it is not found. Otherwise returns the full list, including test content
     * in contents test mode. reloadItemLists inserts at index 0, so the result must be mutable.
     */
    private List<ItemData> getCategories(String marketingCategory) {
        if (marketingCategory != null && marketingCategory.length() > 0) {
            List<ItemData> categories = new ArrayList<>();
            ItemData item = ContentsDatabase.getInstance().getCategory(marketingCategory);
            if (item != null) {
                SLLog.d(TAG, "getCategories (marketing) " + item.name + " " + marketingCategory);
                categories.add(item);
            } else {
                SLLog.d(TAG, "getCategories (marketing) none");
            }
            return categories;
        } else {
            boolean isTestMode = AppPreferences.getInstance(context).isContentsTestMode();
            return ContentsDatabase.getInstance().getCategories(isTestMode);
        }
    }

    /**
     * A null floats list leaves both maps unchanged; groups must be non-null whenever floats is.
     * Duplicate ids keep the last entry.
     */
    private void updateFloatingModels(List<FloatingButton> floats, List<FloatingButtonGroup> groups) {
        if (floats != null) {
            synchronized (floatingLock) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "update floating models " + floats.size());
                }
                floatingEffectModels.clear();
                for (FloatingButton model : floats) {
                    floatingEffectModels.put(model.id, model);
                }
                effectCache.clear();
                for (FloatingButtonGroup group : groups) {
                    effectCache.put(group.id, group);
                }
            }
        }
    }

    /**
     * Passes each thumbnail URI to imageLoader only when downloadImage is set.
     */
    private void prefetchItemImages(List<StickerInfo> items, boolean downloadImage) {
        for (StickerInfo item : items) {
            if (downloadImage) {
                imageLoader.b(Uri.parse(item.thumbnail));
            }
        }
    }

    /**
     * Uses TextUtils.equals, so a null id matches an item whose id is null.
     */
    private boolean containsItemId(List<StickerInfo> items, String id) {
        for (StickerInfo item : items) {
            if (TextUtils.equals(item.id, id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on a background thread and mutates the filter lists it reads. The slot fragments are
     * touched only inside the runnable posted to uiHandler.
     */
    private void reloadItemLists(String marketingCategory, final boolean downloadImage) {
        final List<ItemData> categories = getCategories(marketingCategory);
        List<StickerInfo> filterItems = ContentsDatabase.getInstance().getAvailableFilters();
        List<StickerInfo> defaultItems = ContentsDatabase.getInstance().getEnabledFilters();
        ArrayList<FloatingButton> floating = FloatingButtonStorage.getInstance(context).getFloatingButtons();
        ArrayList<FloatingButtonGroup> floatings = FloatingButtonStorage.getInstance(context).getFloatingGroups();
        // Final aliases so the posted runnable can reach the lists after they are edited below.
        final List<StickerInfo> itemRef = filterItems;
        final List<StickerInfo> defaultItemRef = defaultItems;

        if (filterItems != null && !filterItems.isEmpty()) {

            // "new_filter" is a comma-separated id list; for example "a,b" marks filters a and b
            // as selected.
            String filters = FirebaseRemoteConfig.getInstance().getString("new_filter");
            String defaultFilter = FirebaseRemoteConfig.getInstance().getString("default_filter");

            Set<String> filterHashSet = new HashSet<>();
            if (filters != null) {
                try {
                    String[] separated = filters.split(",");
                    SLLog.d(TAG, "new filter " + filters + " " + separated.length);
                    if (separated != null && separated.length > 0) {
                        for (int i = 0; i < separated.length; i++) {
                            filterHashSet.add(separated[i]);
                        }
                    }
                } catch (Throwable t) {
                    if (AppConfig.isCrashReportEnabled()) {
                        Crashlytics.getInstance().core.log("new filter parsing failed!");
                        Crashlytics.logException(t);
                    }
                }
            }

            List<StickerInfo> injectedList = new ArrayList<>();

            // 이미지 프리페치
            prefetchItemImages(filterItems, downloadImage);
            // Default filters are marked as new before the default-filter injection below.
            prefetchItemImages(defaultItems, downloadImage);

            // 새 필터 표시
            for (StickerInfo content : defaultItems) {
                if (filterHashSet.contains(content.id)) {
                    content.selected = true;
                }
            }

            // A null last filter means none was saved. That case gets the same first-run handling
            // as isCapturing3.
            StickerInfo lastFilter = AppPreferences.getInstance(context).getLastFilter();

            for (StickerInfo content : filterItems) {
                // 기본 필터를 사용 목록 맨 앞으로 옮김
                if ((isCapturing3 || lastFilter == null) && (defaultFilter != null && !TextUtils.equals(defaultFilter, "89e3aaf0-5e4a-11e8-8b78-5153f06b5f41"))) {
                    if (TextUtils.equals(defaultFilter, content.id)) {
                        if (!containsItemId(defaultItems, content.id)) {
                            defaultItems.add(0, content);
                            ContentsDatabase.getInstance().setFilterEnabled(content.id, true);
                            content.premium = true;
                            injectedList.add(content);
                        }
                    }
                }

                if (filterHashSet.contains(content.id)) {
                    content.selected = true;
                }
            }

            // Injected filters are removed only after the loop. Removing inside the for-each over
            // filterItems would throw ConcurrentModificationException.
            if (injectedList.size() > 0) {
                for (StickerInfo content : injectedList) {
                    filterItems.remove(content);
                }
                injectedList.clear();
            }
        }


        if (categories != null && !categories.isEmpty()) {
            // The default category always occupies index 0, but only when at least one real
            // category exists.
            categories.add(0, Analytics.getInstance(context).getDefaultCategory());

            if (downloadImage) {
                for (ItemData item : categories) {
                    for (StickerInfo content : item.items) {
                        imageLoader.b(Uri.parse(content.thumbnail));
                    }
                }
            }
        }

        // Floating models come from local storage first; init may replace them later with network
        // data.
        updateFloatingModels(floating, floatings);

        // Runs on the UI thread; items and the slot fragments are only written from here.
        uiHandler.post(new NamedRunnable("updateCurrentItems") {
            @Override
            protected void execute() {
                SLLog.d(TAG, "updateCurrentItems " + downloadImage + " " + categories.size() + " " + itemRef.size());

                StickerInfo lastFilter = AppPreferences.getInstance(context).getLastFilter();

                if (itemRef != null && !itemRef.isEmpty()) {
                    List<StickerInfo> itemList = new ArrayList<>();
                    // Moves the first available filter to the head of the in-use list. For
                    // example, available [A,B,C] with defaults [D] gives the slot [B,C] and [A,D].
                    itemList.add(0, itemRef.remove(0));
                    itemList.addAll(defaultItemRef);
                    filterSlot.setFilters(itemRef, itemList);

                    if (isCapturing3 || lastFilter == null) {
                        // Downloads the first two in-use filters, or only the first when there is
                        // one. The flags are then cleared, so this happens once.
                        if (itemList.size() > 1) {
                            cameraModel.download(new ItemSlot(itemList.get(0), true, -1));
                            cameraModel.download(new ItemSlot(itemList.get(1), true));
                        } else {
                            cameraModel.download(new ItemSlot(itemList.get(0), true));
                        }
                        isCapturing3 = false;
                        isPhotoMode = true;
                    } else {
                        // Restores the saved filter, or the first one, only the first time. Later
                        // reloads leave the selection alone.
                        if (!isPhotoMode) {
                            if (lastFilter != null) {
                                filterSlot.selectFilter(lastFilter.id);
                                filterSlot.scrollToPosition(filterSlot.getSelectedPosition());
                            } else {
                                filterSlot.selectFilterAt(0);
                            }
                            isPhotoMode = true;
                        }
                    }
                }

                if (categories != null && !categories.isEmpty()) {
                    // items is replaced whole. downloadCategoryItems indexes into it, so category
                    // indices refer to this list.
                    items = categories;

                    shouldShowGeoSticker();

                    itemSlot.setCategories(items);

                    // The pending geofence sticker opens only after categories exist; clearing the
                    // flag stops it from firing again.
                    if (geofenceOpened) {
                        onClickNotification(currentAddress);
                        geofenceOpened = false;
                    }
                }
            }
        });
    }

    /**
     * updateToDisplayItem runs on the caller's thread. Face-tracker setup and content loading are
     * submitted as separate background tasks.
     */
    private void initialize(final boolean resetting) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "init" + resetting);
        }

        updateToDisplayItem(true);

        BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "initFaceTracker start");
                }
                cameraController.initFaceTracker(FileUtils.getDataPath());
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "initFaceTracker end");
                }
            }
        });

        BackgroundExecutor.submit(new NamedRunnable("init") {
            @Override
            protected void execute() {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "init: start " + resetting);
                }
                // Landing-page launches open the sticker slot with a progress dialog on the UI
                // thread before content loads.
                boolean isFromLandingPage = ((MainActivity) activity).getLandingParams() != null;
                if (isFromLandingPage == true) {
                    runOnUiThread(new NamedRunnable() {
                        @Override
                        protected void execute() {
                            onClickItemSlotButton(null);
                            showProgressDialog();
                        }
                    });
                }

                // Counted on every initialize, including calls from resetSlots.
                AppPreferences.getInstance(context).incrementExecutionCount();
                boolean isResetting = resetting;
                String marketingCategory = AppPreferences.getInstance(context).getMarketingModeEnable();
                // Non-testers get every test and dev switch forced off on each init. Testers
                // instead get the category last-updated time reset to 0.
                if (!AppPreferences.getInstance(context).isTester()) {
                    AppPreferences.getInstance(context).setDevModeUrlCustomEnable(false);
                    AppPreferences.getInstance(context).setContentsTestMode(false);
                    AppPreferences.getInstance(context).setPushTestMode(false);
                    AppPreferences.getInstance(context).setGeoTestMode(false);
                } else {
                    AppPreferences.getInstance(context).setCategoryLastUpdatedAt(0L);
                }

                boolean isPurikura = AppPreferences.getInstance(context).isPurikura();
                cameraController.setPurikuraMode(isPurikura);

                // Must run before reloadItemLists, which reads categories and filters from this
                // database.
                ContentsDatabase.getInstance().init(context);

                // The first pass uses local data; resetting doubles as the thumbnail prefetch
                // flag.
                reloadItemLists(marketingCategory, isResetting);

                if (NetworkUtils.isNetworkAvailable(context)) {
                    // True means categories changed. The lists are then reloaded without prefetch,
                    // and the landing sticker slot is shown only after that reload.
                    final boolean refresh = contentsLoader.loadCategories();
                    isCameraReady = !refresh;

                    FloatingButtonConfig fc = contentsLoader.loadFloatingButtons();
                    if (fc != null) {
                        updateFloatingModels(fc.floatingButtons, fc.items);
                    }

                    if (refresh) {
                        reloadItemLists(marketingCategory, false);

                        if (isFromLandingPage == true) {
                            runOnUiThread(new NamedRunnable() {
                                @Override
                                protected void execute() {
                                    showLandStickerSlot();
                                }
                            });
                        }
                    }
                } else {
                    // Slots may not exist yet, hence the null checks. Landing-page launches also
                    // get a network error dialog.
                    if (itemSlot != null) {
                        itemSlot.onNetworkUnavailable();
                    }
                    if (filterSlot != null) {
                        filterSlot.onNetworkUnavailable();
                    }

                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "init: no available network");
                    }
                    if (isFromLandingPage == true) {
                        runOnUiThread(new NamedRunnable() {
                            @Override
                            protected void execute() {
                                String msg = getString(R.string.dial_network_error);
                                String button = getString(R.string.dial_ok);

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialogBuilder.setMessage(msg);
                                alertDialogBuilder.show();
                            }
                        });
                    }
                }

                // Runs after either branch; only the first active button is shown.
                final ArrayList buttons = FloatingButtonStorage.getInstance(context).getActiveButtons();
                if (buttons.size() > 0) {
                    runOnUiThread(new NamedRunnable() {
                        @Override
                        protected void execute() {
                            if (controlFragment != null) {
                                controlFragment.showFloating((FloatingButton) buttons.get(0));
                            }
                        }
                    });
                }

                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, "init: finish");
                }
            }
        });
    }

    // reset slots
    public void resetSlots() {
        if (itemSlot != null) {
            itemSlot.reset();
        }

        if (filterSlot != null) {
            filterSlot.reset();
        }

        initialize(false);
    }

    /**
     * itemSlot must be non-null. commitAllowingStateLoss lets the show commit even after state has
     * been saved. The landing category is selected whether or not the slot was already visible.
     */
    public void showLandStickerSlot() {
        SLLog.d(TAG, "setLandingSticker:" + itemSlot.isVisible());

        if (!itemSlot.isVisible()) {
            controlFragment.hideFloatingView();
            getChildFragmentManager().beginTransaction()
                    .show(itemSlot).commitAllowingStateLoss();
            itemSlot.onShown();
        }

        itemSlot.selectLandingCategory();
    }

    /**
     * Notice types other than the three handled are ignored.
     */
    private void showNotice(Notice model) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "showNotice " + model);
        }
        switch (model.getType()) {
            case "WebView":
                showWebViewNotice(model.getUrl(), model.getId(), model.isBomb());
                break;
            case "Dialog1":
                showYesNoDialog(model.getId(), model.getMessage(), model.getOkButton(), model.getNoButton(), true, model.isBomb());
                break;
            case "Dialog2":
                showOkDialog(model.getId(), model.getMessage(), model.getOkButton(), true, model.isBomb());
                break;
            default:
                break;
        }
    }

    private VersionInfo getUpdateInfo() {
        synchronized (noticeLock) {
            return AppPreferences.getInstance(context).getUpdateViewModel();
        }
    }

    private Notice getNoticeInfo() {
        synchronized (noticeLock) {
            return AppPreferences.getInstance(context).getNoticeViewModel();
        }
    }

    private void showUpdateNotice(VersionInfo model) {
        if (model.isUiLock()) {
            showOkDialog("Update", model.getMessage(), model.getUrl(), false, false);
        } else {
            showYesNoDialog("Update", model.getMessage(), model.getUrl(), "action://close", true, false);
        }
    }

    /**
     * Replaces the whole content view and adds a back stack entry, so Back returns to the camera.
     * The bomb state is recorded only after a commit that did not throw.
     */
    private void showWebViewNotice(String link, String id, boolean bomb) {
        Fragment fragment = new NoticeWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KeyWebLink", link);
        bundle.putString("KeyNoticeId", id);

        fragment.setArguments(bundle);
        if (isAvailable()) {
            try {
                FragmentTransaction transaction = activity.getSupportFragmentManager()
                        .beginTransaction();
                transaction.replace(android.R.id.content, fragment, "NoticeWebViewFragment");
                transaction.addToBackStack("NoticeWebViewFragment");
                transaction.commitAllowingStateLoss();

                if (bomb) {
                    AppPreferences.getInstance(context).setWebNoticeState(id, 365);
                }
            } catch (IllegalStateException e) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Both links are parsed into actions before showing. Notice state is written only when show()
     * does not throw IllegalStateException.
     */
    private void showYesNoDialog(String id, String message, String yesLink, String noLink, boolean cancelable, boolean bomb) {
        YesNoDialogFragment fragment = new YesNoDialogFragment();
        fragment.setNoticeId(id);
        fragment.setPositiveAction(EventLogger.parseAction(activity, yesLink));
        fragment.setNegativeAction(EventLogger.parseAction(activity, noLink));
        fragment.setMessage(message);
        fragment.setCancelable(cancelable);

        if (isAvailable()) {
            try {
                fragment.show(activity.getSupportFragmentManager(), "NoticeYNDialogFragment");
                fragment.setCancelable(false);

                if (bomb) {
                    AppPreferences.getInstance(context).setWebNoticeState(id, 365);
                } else {
                    AppPreferences.getInstance(context).hideWebNoticeId(id);
                }
            } catch (IllegalStateException e) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Same flow as showYesNoDialog, with a single action.
     */
    private void showOkDialog(String id, String message, String okLink, boolean cancelable, boolean bomb) {
        OkDialogFragment fragment = new OkDialogFragment();
        fragment.setNoticeId(id);
        fragment.setPositiveAction(EventLogger.parseAction(activity, okLink));
        fragment.setMessage(message);
        fragment.setCancelable(cancelable);

        if (isAvailable()) {
            try {
                fragment.show(activity.getSupportFragmentManager(), "NoticeOKDialogFragment");
                fragment.setCancelable(false);

                if (bomb) {
                    AppPreferences.getInstance(context).setWebNoticeState(id, 365);
                } else {
                    AppPreferences.getInstance(context).hideWebNoticeId(id);
                }
            } catch (IllegalStateException e) {
                if (SLConfig.isDebug()) {
                    SLLog.d(TAG, e.getMessage());
                }
            }
        }
    }
}
