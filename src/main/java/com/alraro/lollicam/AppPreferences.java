/*
 * Persists the app's settings, flags and small cached objects in one private SharedPreferences
 * file, behind a lazily created singleton. Most members pair a private key constant with a getter
 * and a setter. The getter supplies a default when the key is absent, and the setter opens an
 * editor, writes one value and calls apply(). Lists and objects are stored as JSON strings through
 * JsonUtils, Gson or JsonArrayBuilder, and an empty string stands for "nothing stored" when they
 * are read back. The SharedPreferences handle is a static field that only the constructor sets.
 * getInstance must therefore have run before any other method is called, including the static
 * ones.
 */
package com.alraro.lollicam;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alraro.lollicam.data.HideNoticeList;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.MediaClipData;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.json.JsonArrayBuilder;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.Notice;
import com.alraro.lollicam.models.VersionInfo;
import com.alraro.lollicam.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPreferences {

    /**
     * Static so that the static methods saveImageFilesVersion and getImageFilesVersion can reach
     * it. It stays null until the first getInstance call runs the constructor, and calling those
     * static methods before that throws NullPointerException.
     */
    private static volatile SharedPreferences prefs = null;

    /**
     * Holds the one instance built by getInstance. After it exists, the Context passed to later
     * getInstance calls is not used.
     */
    private static AppPreferences instance = null;

    /**
     * Opens the preference file named by a string resource, in MODE_PRIVATE so that only this app
     * can read it. Every key in this class lives in that single file.
     */
    private AppPreferences(Context context){
        prefs = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Double-checked creation. The outer null test skips the lock once the instance exists. The
     * second test inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(context);
                }
            }
        }
        return instance;
    }

    private static final String prefKeyLollicam2Install = "prefKeyLollicam2Installed";
    public boolean isLollicam2Installed() {
        return prefs.getBoolean(prefKeyLollicam2Install, false);
    }
    public void setLollicam2Installed(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKeyLollicam2Install, value);
        // apply() updates the in-memory values before returning and writes the file in the
        // background. A read right after a setter therefore sees the new value even if the disk
        // write has not finished.
        editor.apply();
    }

    private static final String APP_SAVED_VERSION_FOR_IMAGE_FILES= "APP_SAVED_VERSION_FOR_IMAGE_FILES";
    /**
     * Static, so it needs no instance, but prefs must already have been set through getInstance.
     * Storing the current version code here makes isVersionChanged return false until the version
     * code grows again.
     */
    public static void saveImageFilesVersion(int version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APP_SAVED_VERSION_FOR_IMAGE_FILES, version);
        editor.apply();
    }

    /**
     * For long time used option, preference file is used.
     */
    private static final String APP_EXECUTION_COUNT = "APP_EXECUTION_COUNT";
    private static final String APP_FIRST_EXECUTION_TUTORIAL = "APP_FIRST_EXECUTION_TUTORIAL";
    /**
     * Returns 0 when nothing was ever saved, so on a first install any positive version code
     * counts as changed in isVersionChanged.
     */
    private static int getImageFilesVersion() {
        return prefs.getInt(APP_SAVED_VERSION_FOR_IMAGE_FILES, 0);
    }
    /**
     * Reads the stored count and writes count + 1. On a first run the absent key reads as 0 and
     * becomes 1. Because apply() updates memory at once, a getExecutionCount call straight after
     * returns the new number.
     */
    public void incrementExecutionCount() {
        final int nowCount = getExecutionCount();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APP_EXECUTION_COUNT, nowCount + 1);
        editor.apply();
    }
    public int getExecutionCount() {
        return prefs.getInt(APP_EXECUTION_COUNT, 0);
    }
    /**
     * Inverted flag: the key defaults to true, meaning the tutorial should show, and this writes
     * false. shouldShowFirstExecutionTutorial returns true until this has been called once.
     */
    public void markFirstExecutionTutorialShown() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(APP_FIRST_EXECUTION_TUTORIAL, false);
        editor.apply();
    }
    public boolean shouldShowFirstExecutionTutorial() {
        return prefs.getBoolean(APP_FIRST_EXECUTION_TUTORIAL, true);
    }

    private static final String PREF_CURRENT_ITEM_ID_KEY = "curr_item_id";
    private static final String PREF_CURRENT_FILTER_ID_KEY = "curr_filter_id";
    private static final String PREF_CURRENT_SOUND_ID_KEY = "curr_sound_id";
    private static final String PREF_CURRENT_CATEGORY_NO_KEY = "curr_category_no";
    private static final String PREF_CURRENT_ITEM_NO_KEY = "curr_item_no";
    private static final String PREF_CURRENT_FILTER_NO_KEY = "curr_filter_no";
    private static final String PREF_IS_FILTER_ENABLED_KEY = "curr_filter_enabled";
    /**
     * Puts every current-selection key back to its starting value in a single editor: empty ids,
     * -1 for the category and item numbers, filter number 0 and the filter enabled. Unlike the
     * other writers it uses commit(). That writes to disk before returning and returns false if
     * the write failed, so callers can check the result.
     */
    public boolean resetCurrentItems() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CURRENT_ITEM_ID_KEY, "");
        editor.putString(PREF_CURRENT_FILTER_ID_KEY, "");
        editor.putString(PREF_CURRENT_SOUND_ID_KEY, "");
        editor.putInt(PREF_CURRENT_CATEGORY_NO_KEY, -1);
        editor.putInt(PREF_CURRENT_ITEM_NO_KEY, -1);
        editor.putInt(PREF_CURRENT_FILTER_NO_KEY, 0);
        editor.putBoolean(PREF_IS_FILTER_ENABLED_KEY, true);
        return editor.commit();
    }

    private static final String PREF_KEY_CLIP_DATA_LIST = "prefKeyClipDataList";
    private static final String PREF_KEY_CURRENT_ORIENTATION = "prefKeyOrientation";
    private static final String PREF_KEY_CURRENT_ASPECT_RATIO = "prefKeyAspect";
    private static final String PREF_KEY_RECORD_SOUND = "prefKeyRecordSound";
    private static final String PREF_KEY_HAS_CONTENTS = "prefKeyHasContents";
    /**
     * Builds a JSON array from each clip's MediaClipData.toJson form, in list order, and puts the
     * string on the caller's editor without applying it. This lets the clip list land in the same
     * apply() as the other video fields. A null list throws NullPointerException in the loop.
     */
    private void putClipDataList(SharedPreferences.Editor editor, final List<MediaClipData> clipDataList) {
        final JsonArrayBuilder builder = new JsonArrayBuilder();
        for (MediaClipData clipData : clipDataList) {
            builder.add(MediaClipData.toJson(clipData));
        }
        editor.putString(PREF_KEY_CLIP_DATA_LIST, builder.toString());
    }
    /**
     * Writes the clip list and all four video fields in one apply(), so a reader sees them updated
     * together rather than half old and half new.
     */
    public void saveVideoData(final LollicamVideoData videoData) {
        SharedPreferences.Editor editor = prefs.edit();
        putClipDataList(editor, videoData.getClips());
        editor.putInt(PREF_KEY_CURRENT_ORIENTATION, videoData.getOrientation());
        editor.putFloat(PREF_KEY_CURRENT_ASPECT_RATIO, videoData.getAspectRatio());
        // The record-sound key stores the negation of isFlipped(): a flipped video stores false
        // and an unflipped one stores true.
        editor.putBoolean(PREF_KEY_RECORD_SOUND, !videoData.isFlipped());
        // Set only when the video is finished and its total duration is above zero. For example, a
        // finished video with duration 0 stores false, and so does an unfinished video of any
        // length.
        editor.putBoolean(PREF_KEY_HAS_CONTENTS, videoData.isFinished() && videoData.getTotalDuration() > 0);
        editor.apply();
    }

    /* Audio Setting */
    private static final String PREF_KEYSHOW_AUDIO_TOAST = "prefKeyShowAudioToast";
    /**
     * Defaults to false, so the audio toast counts as not yet shown on a fresh install.
     */
    public boolean isAudioToastShown() {
        return prefs.getBoolean(PREF_KEYSHOW_AUDIO_TOAST, false);
    }
    public void setAudioToastShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEYSHOW_AUDIO_TOAST, value);
        editor.apply();
    }

    /* AutoSave Setting */
    private static final String PREF_KEY_AUTO_SAVE_SETTING = "prefKeyAutoSaveSetting";
    /**
     * Auto-save defaults to true and stays on until setAutoSaveEnabled(false) is written.
     */
    public boolean isAutoSaveEnabled() {
        return prefs.getBoolean(PREF_KEY_AUTO_SAVE_SETTING, true);
    }
    public void setAutoSaveEnabled(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_AUTO_SAVE_SETTING, value);
        editor.apply();
    }

    /* Face Beauty Filter Strength Setting */
    private static final String PREF_KEY_EYE_EFFECT = "prefKeyEyeEffect";
    /**
     * The eye, face and skin effect levels each read 2 when never set. Their setters store any int
     * without a range check.
     */
    public int getEyeEffect() {
        return prefs.getInt(PREF_KEY_EYE_EFFECT, 2);
    }
    /**
     * Reads a key declared further down. Java allows a method body to use a static constant
     * declared later in the class.
     */
    public boolean isPurikura() {
        return prefs.getBoolean(PREF_KEY_IS_PURIKURA, false);
    }
    public void setEyeEffect(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_EYE_EFFECT, value);
        editor.apply();
    }

    private static final String PREF_KEY_FACE_EFFECT = "prefKeyFaceEffect";
    public int getFaceEffect() {
        return prefs.getInt(PREF_KEY_FACE_EFFECT, 2);
    }
    public void setFaceEffect(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_FACE_EFFECT, value);
        editor.apply();
    }

    private static final String PREF_KEY_SKIN_EFFECT = "prefKeySkinEffect";
    public int getSkinEffect() {
        return prefs.getInt(PREF_KEY_SKIN_EFFECT, 2);
    }
    public void setSkinEffect(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_SKIN_EFFECT, value);
        editor.apply();
    }

    private static final String PREF_KEY_IS_PURIKURA = "prefIsPurikura";
    public void setPurikura(boolean value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_IS_PURIKURA, value);
        editor.apply();
    }

    private static final String PREF_KEY_FACE_EFFECT_TYPE = "prefKeyFaceEffectType";
    /**
     * The effect type defaults to 1, separate from the default level of 2 used by the three effect
     * strengths.
     */
    public int getFaceEffectType() {
        return prefs.getInt(PREF_KEY_FACE_EFFECT_TYPE, 1);
    }
    public void setFaceEffectType(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_FACE_EFFECT_TYPE, value);
        editor.apply();
    }

    private static final String PREF_KEY_FACE_BEAUTIFYING = "prefKeyFaceBeautifying";
    /**
     * Defaults to true, so face beautifying is on for a fresh install until it is set to false.
     */
    public boolean isFaceBeautifying() {
        return prefs.getBoolean(PREF_KEY_FACE_BEAUTIFYING, true);
    }
    public void setFaceBeautifying(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_FACE_BEAUTIFYING, value);
        editor.apply();
    }

    private static final String PREF_KEY_USE_LOCATION = "prefKeyUseLocation";
    /**
     * Location use and the location prompt both default to false, so neither is on until its
     * setter writes true.
     */
    public boolean isUseLocation() {
        return prefs.getBoolean(PREF_KEY_USE_LOCATION, false);
    }
    public void setUseLocation(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_USE_LOCATION, value);
        editor.apply();
    }

    private static final String PREF_KEY_ASK_LOCATION = "prefKeyAskLocation";
    public boolean isAskLocation() {
        return prefs.getBoolean(PREF_KEY_ASK_LOCATION, false);
    }
    public void setAskLocation(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_ASK_LOCATION, value);
        editor.apply();
    }

    private static final String PREF_KEY_CONTENTS_TEST_MODE = "prefKeyContentsTestMode";
    /**
     * The contents, album banner, front popup and push test-mode flags each read false until set,
     * so a fresh install runs with all four off.
     */
    public boolean isContentsTestMode() {
        return prefs.getBoolean(PREF_KEY_CONTENTS_TEST_MODE, false);
    }
    public void setContentsTestMode(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_CONTENTS_TEST_MODE, value);
        editor.apply();
    }

    private static final String PREF_KEY_SET_LOCALE_BY_DEVICE = "prefKeySetLocaleByDevice";
    /**
     * Defaults to false.
     */
    public boolean isSetLocaleByDevice() {
        return prefs.getBoolean(PREF_KEY_SET_LOCALE_BY_DEVICE, false);
    }
    public void setLocaleByDevice(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_SET_LOCALE_BY_DEVICE, value);
        editor.apply();
    }
    private static final String PREF_KEY_ALBUM_BANNER_TEST_MODE = "prefKeyAlbumBannerTestMode";
    public boolean isAlbumBannerTestMode() {
        return prefs.getBoolean(PREF_KEY_ALBUM_BANNER_TEST_MODE, false);
    }
    public void setAlbumBannerTestMode(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_ALBUM_BANNER_TEST_MODE, value);
        editor.apply();
    }

    private static final String PREF_KEY_FRONT_POPUP_TEST_MODE = "prefKeyFrontPopupTestMode";
    public boolean isFrontPopupTestMode() {
        return prefs.getBoolean(PREF_KEY_FRONT_POPUP_TEST_MODE, false);
    }
    public void setFrontPopupTestMode(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_FRONT_POPUP_TEST_MODE, value);
        editor.apply();
    }

    private static final String PREF_KEY_PUSH_TEST_MODE = "prefKeyPushTestMode";
    public boolean isPushTestMode() {
        return prefs.getBoolean(PREF_KEY_PUSH_TEST_MODE, false);
    }
    public void setPushTestMode(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_PUSH_TEST_MODE, value);
        editor.apply();
    }

    // if false, deny push
    private static final String PREF_KEY_NOTIFICATION_USE = "prefKeyNotificationUse";
    /**
     * Defaults to true, so push is allowed on a fresh install until setNotificationUse(false) is
     * written.
     */
    public boolean isNotificationUse() { return prefs.getBoolean(PREF_KEY_NOTIFICATION_USE, true); }
    public void setNotificationUse(boolean use) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_NOTIFICATION_USE, use);
        editor.apply();
    }

    private static final String PREF_KEY_AD_ENABLED = "prefKeyAdEnabled";
    /**
     * Ads read as off until setAdEnabled(true) has been stored.
     */
    public boolean isAdEnabled() {
        return prefs.getBoolean(PREF_KEY_AD_ENABLED, false);
    }
    public void setAdEnabled(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_AD_ENABLED, value);
        editor.apply();
    }

    private static final String PREF_KEY_IS_TESTER = "prefKeyIsTester";
    /**
     * Defaults to false.
     */
    public boolean isTester(){ return prefs.getBoolean(PREF_KEY_IS_TESTER, false); }
    public void setTester(boolean isTester){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_IS_TESTER, isTester);
        editor.apply();
    }

    private static final String PREF_KEY_ITEM_DT_LIST = "itemDTList";
    /**
     * Returns a new empty list when the key is absent or holds an empty string, so callers get a
     * non-null list in that case. Otherwise it returns whatever JsonUtils.fromJsonList parses from
     * the stored JSON.
     */
    public List<StickerInfo> getItemDtList() {
        List<StickerInfo> toDownload = new ArrayList<>();
        String jsonStr = prefs.getString(PREF_KEY_ITEM_DT_LIST, "");
        if (!TextUtils.isEmpty(jsonStr)) {
            toDownload = JsonUtils.fromJsonList(jsonStr, StickerInfo.class);
        }
        return toDownload;
    }
    /**
     * A null list is stored as the empty string, which getItemDtList turns back into an empty
     * list. An empty but non-null list is stored as its JSON form instead.
     */
    public void setItemDtList(final List<StickerInfo> items) {
        String jsonStr = "";
        if (items != null) {
            jsonStr = JsonUtils.toJson(items);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_ITEM_DT_LIST, jsonStr);
        editor.apply();
    }

    private static final String PREF_KEY_ITEM_HISTORY_LIST = "itemHistoryList";
    /**
     * Same contract as getItemDtList, on its own key: an absent or empty value gives a new empty
     * list.
     */
    public List<StickerInfo> getItemHistoryList() {
        List<StickerInfo> list = new ArrayList<>();
        String jsonStr = prefs.getString(PREF_KEY_ITEM_HISTORY_LIST, "");
        if (!TextUtils.isEmpty(jsonStr)) {
            list = JsonUtils.fromJsonList(jsonStr, StickerInfo.class);
        }
        return list;
    }
    /**
     * As in setItemDtList, a null list is stored as the empty string and reads back as an empty
     * list.
     */
    public void setItemHistoryList(final List<StickerInfo> items) {
        String jsonStr = "";
        if (items != null) {
            jsonStr = JsonUtils.toJson(items);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_ITEM_HISTORY_LIST, jsonStr);
        editor.apply();
    }

    private static final String PREF_KEY_DEVMODE_HOSTNAME_CONTENTS_ZIPFILE = "devModeHostnameContentsZipfile";
    /**
     * The dev-mode host overrides read as empty strings when unset, except getDevHostnameStatic,
     * which falls back to a non-empty built-in value.
     */
    public String getDevHostnameContentsZipfile() {
        return prefs.getString(PREF_KEY_DEVMODE_HOSTNAME_CONTENTS_ZIPFILE, "");
    }
    public void setDevHostnameContentsZipfile(String hostname) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_DEVMODE_HOSTNAME_CONTENTS_ZIPFILE, hostname);
        editor.apply();
    }

    private static final String PREF_KEY_DEVMODE_HOSTNAME_CONTENTS_THUMBNAIL = "devModeHostnameContentsThumbnail";
    public String getDevHostnameContentsThumbnail() {
        return prefs.getString(PREF_KEY_DEVMODE_HOSTNAME_CONTENTS_THUMBNAIL, "");
    }
    public void setDevHostnameContentsThumbnail(String hostname) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_DEVMODE_HOSTNAME_CONTENTS_THUMBNAIL, hostname);
        editor.apply();
    }

    private static final String PREF_KEY_DEVMODE_HOSTNAME_STATIC = "devModeHostnameStatic";
    public String getDevHostnameStatic() {
        return prefs.getString(PREF_KEY_DEVMODE_HOSTNAME_STATIC, "http://203.0.113.10/");
    }
    public void setDevHostnameStatic(String hostname) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_DEVMODE_HOSTNAME_STATIC, hostname);
        editor.apply();
    }

    private static final String PREF_KEY_DEVMODE_HOSTNAME_LOLLITV = "devModeHostnameLollitv";
    public String getDevHostnameLollitv() {
        return prefs.getString(PREF_KEY_DEVMODE_HOSTNAME_LOLLITV, "");
    }
    public void setDevHostnameLollitv(String hostname) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_DEVMODE_HOSTNAME_LOLLITV, hostname);
        editor.apply();
    }

    private static final String PREF_KEY_DEVMODE_HOSTNAME_DYNAMIC = "devModeHostnamesDynamic";
    /**
     * The value is kept as one string. This class neither splits nor validates it.
     */
    public String getDevHostnamesDynamic() {
        return prefs.getString(PREF_KEY_DEVMODE_HOSTNAME_DYNAMIC, "");
    }
    public void setDevHostnamesDynamic(String dynamicHosts) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_DEVMODE_HOSTNAME_DYNAMIC, dynamicHosts);
        editor.apply();
    }

    private static final String PREF_GCM_PUSH_TOKEN = "GCMPushToken";
    /**
     * Returns an empty string when no token is stored. This class writes no value under this key.
     */
    public String getGcmPushToken() {
        return prefs.getString(PREF_GCM_PUSH_TOKEN, "");
    }

    private static final String PREF_KEY_FB_MESSENGER_PICKING = "fbMessengerPicking";
    /**
     * Defaults to false.
     */
    public boolean isFbMessengerPicking() {
        return prefs.getBoolean(PREF_KEY_FB_MESSENGER_PICKING, false);
    }
    public void setFbMessengerPicking(boolean picking) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_FB_MESSENGER_PICKING, picking);
        editor.apply();
    }

    /**
     * True when the build's version code is strictly greater than the version last passed to
     * saveImageFilesVersion, or 0 if none was saved. For example, current 42 with saved 41 gives
     * true, and after saveImageFilesVersion(42) it gives false. A saved value above the current
     * code also gives false.
     */
    public boolean isVersionChanged() {
        int currentVersion = SLConfig.getVersionCode();
        int savedVersion = getImageFilesVersion();
        // Both version numbers are logged only in debug builds, under the "sdcard" tag.
        if(SLConfig.isDebug()) SLLog.d("sdcard", "--------currentVersion : " + currentVersion + " savedVersion : " + savedVersion);
        return currentVersion > savedVersion;
    }

    private static final String PREF_MULTI_STICKER_MODE = "multiStickerMode";
    public void setMultiStickerMode(boolean multiStickerMode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_MULTI_STICKER_MODE, multiStickerMode);
        editor.apply();
    }

    public boolean isMultiStickerMode() {
        return prefs.getBoolean(PREF_MULTI_STICKER_MODE, false);
    }

    private static final String PREF_FB_MESSENGER_THREAD_TOKEN = "fbMessengerThreadToken";
    public String getFbMessengerThreadToken() {
        return prefs.getString(PREF_FB_MESSENGER_THREAD_TOKEN, "");
    }
    public void setFbMessengerThreadToken(String threadToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_FB_MESSENGER_THREAD_TOKEN, threadToken);
        editor.apply();
    }

    private static final String PREF_HIDE_WEB_NOTICE = "hideWebNotice";
    /**
     * When the key is absent, the string is empty and Gson returns null rather than an object, so
     * callers must handle a null result.
     */
    public HideNoticeList getHideWebNotice() {
        HideNoticeList hideNoticeList;
        String jsonStr = prefs.getString(PREF_HIDE_WEB_NOTICE, "");

        try {
            // A new Gson is built per call with a pattern of milliseconds and a literal Z. It is
            // the same pattern used when writing, so Date fields round-trip.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
            hideNoticeList = gson.fromJson(jsonStr, HideNoticeList.class);
        } catch (Throwable throwable) {
            // Any parse failure, even one thrown as an Error, wipes the stored string and returns
            // a new empty list. One corrupt value therefore does not break every later read.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_HIDE_WEB_NOTICE, "");
            editor.apply();

            hideNoticeList = new HideNoticeList();
        }

        return hideNoticeList;
    }
    /**
     * Writes the whole list with the same date pattern the reader expects. Changing the pattern on
     * only one side would make getHideWebNotice fail to parse and reset the stored list.
     */
    public void setHideWebNotice(HideNoticeList hideWeb) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonStr = gson.toJson(hideWeb, HideNoticeList.class);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_HIDE_WEB_NOTICE, jsonStr);
        editor.apply();
    }
    /**
     * Stores the empty string, which getHideWebNotice reads back as null rather than as an empty
     * list.
     */
    public void clearHideWebNotice() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_HIDE_WEB_NOTICE, "");
        editor.apply();
    }
    /**
     * Marks a notice hidden by recording state 1 for its id through setWebNoticeState.
     */
    public void hideWebNoticeId(String id) {
        setWebNoticeState(id, 1);
    }
    /**
     * Read-modify-write: loads the current list, adds the id and state through
     * HideNoticeList.addNotice, then serializes and stores the whole list again.
     */
    public void setWebNoticeState(String id, int state) {
        HideNoticeList hideNoticeList = getHideWebNotice();

        // getHideWebNotice returns null when nothing is stored, so a new list is started here
        // before adding the first entry.
        if (hideNoticeList == null) {
            hideNoticeList = new HideNoticeList();
        }
        hideNoticeList.addNotice(id, state);

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        String jsonStr = gson.toJson(hideNoticeList, HideNoticeList.class);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_HIDE_WEB_NOTICE, jsonStr);
        editor.apply();
    }

    private static final String PREF_KEY_API_URL_CDN_ZIPFILE = "ApiUrlCdnZipFile";
    /**
     * Reads an empty string when unset. This class has no setter for either CDN URL key.
     */
    public String getApiUrlCdnZipFile() {
        return prefs.getString(PREF_KEY_API_URL_CDN_ZIPFILE, "");
    }

    private static final String PREF_KEY_API_URL_THUMBNAIL = "ApiUrlCdnThumbnail";
    public String getApiUrlCdnThumbnail() {
        return prefs.getString(PREF_KEY_API_URL_THUMBNAIL, "");
    }

    private static final String PREF_KEY_ENCRYPT_UPDATED = "prefKeyEncryptUpdated";
    /**
     * One-way flag: this stores true, and no method in this class writes false under this key.
     */
    public void markEncryptUpdated() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_ENCRYPT_UPDATED, true);
        editor.apply();
    }
    public boolean isEncryptUpdated() {
        return prefs.getBoolean(PREF_KEY_ENCRYPT_UPDATED, false);
    }

    private static final String PREF_KEY_GEO_LAST_SYNC_AT = "prefKeyGeoLastSyncAt";
    /**
     * Returns 0 when no sync time was ever stored. The value is kept exactly as the caller passed
     * it to setGeoLastSyncAt.
     */
    public long getGeoLastSyncAt() {
        return prefs.getLong(PREF_KEY_GEO_LAST_SYNC_AT, 0);
    }
    public void setGeoLastSyncAt(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_KEY_GEO_LAST_SYNC_AT, value);
        editor.apply();
    }

    private static final String PREF_KEY_GEO_LAST_LOCALE = "prefKeyGeoLastLocale";
    /**
     * Returns an empty string until a locale has been stored.
     */
    public String getGeoLastLocale() {
        return prefs.getString(PREF_KEY_GEO_LAST_LOCALE, "");
    }
    public void setGeoLastLocale(String locale) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_GEO_LAST_LOCALE, locale);
        editor.apply();
    }

    private static final String PREF_KEY_GEO_TEST_MODE = "prefKeyGeoTestMode";
    public void setGeoTestMode(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_GEO_TEST_MODE, value);
        editor.apply();
    }
    /**
     * Defaults to false.
     */
    public boolean isGeoTestMode() {
        return prefs.getBoolean(PREF_KEY_GEO_TEST_MODE, false);
    }

    private static final String PREF_KEY_GEO_MODE_POLICY = "prefKeyGeoModePolicy";
    public void setGeoModePolicy(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_GEO_MODE_POLICY, value);
        editor.apply();
    }
    public boolean isGeoModePolicy() {
        // Defaults to true, unlike the other geo flags in this class, which all default to false.
        return prefs.getBoolean(PREF_KEY_GEO_MODE_POLICY, true);
    }

    private static final String PREF_KEY_GEO_MODE_MOCK_LOCATION = "prefKeyGeoModeMockLocation";
    public void setGeoModeMockLocation(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_GEO_MODE_MOCK_LOCATION, value);
        editor.apply();
    }
    public boolean isGeoModeMockLocation() {
        // Defaults to false.
        return prefs.getBoolean(PREF_KEY_GEO_MODE_MOCK_LOCATION, false);
    }

    private static final String PREF_KEY_TUTORIAL_4_0_CAMERA_SHOWN = "tutorial4_0_camera_shown";
    /**
     * The camera, doodling, video, filter and photo tutorial flags each default to false, meaning
     * not yet shown. They are separate keys, so setting one does not affect the others.
     */
    public boolean isTutorial4CameraShown() {
        return prefs.getBoolean(PREF_KEY_TUTORIAL_4_0_CAMERA_SHOWN, false);
    }
    public void setTutorial4CameraShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_TUTORIAL_4_0_CAMERA_SHOWN, value);
        editor.apply();
    }

    private static final String PREF_KEY_TUTORIAL_4_0_DOODLE_SHOWN = "tutorial4_0_doodling_shown";
    public boolean isTutorial4DoodlingShown() {
        return prefs.getBoolean(PREF_KEY_TUTORIAL_4_0_DOODLE_SHOWN, false);
    }
    public void setTutorial4DoodlingShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_TUTORIAL_4_0_DOODLE_SHOWN, value);
        editor.apply();
    }

    private static final String PREF_KEY_TUTORIAL_4_0_VIDEO_SHOWN = "tutorial4_0_video_shown";
    public boolean isTutorial4VideoShown() {
        return prefs.getBoolean(PREF_KEY_TUTORIAL_4_0_VIDEO_SHOWN, false);
    }
    public void setTutorial4VideoShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_TUTORIAL_4_0_VIDEO_SHOWN, value);
        editor.apply();
    }

    private static final String PREF_KEY_TUTORIAL_3_0_FILTER_SHOWN = "tutorial3_0_filter_shown";
    public boolean isTutorial3FilterShown() {
        return prefs.getBoolean(PREF_KEY_TUTORIAL_3_0_FILTER_SHOWN, false);
    }
    public void setTutorial3FilterShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_TUTORIAL_3_0_FILTER_SHOWN, value);
        editor.apply();
    }

    private static final String PREF_KEY_TUTORIAL_4_0_PHOTO_SHOWN = "tutorial4_0_photo_shown";
    public boolean isTutorial4PhotoShown() {
        return prefs.getBoolean(PREF_KEY_TUTORIAL_4_0_PHOTO_SHOWN, false);
    }
    public void setTutorial4PhotoShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_TUTORIAL_4_0_PHOTO_SHOWN, value);
        editor.apply();
    }

    private static final String PREF_KEY_GEO_CONTENTS = "prefKeyGeoContents";
    /**
     * Serializes the list with JsonUtils.toJson and replaces the previous geo contents. Unlike
     * setItemDtList, there is no null branch, so a null list is handed to JsonUtils as it is.
     */
    public void setGeoContents(List<ContentItem> items) {
        String jsonStr = JsonUtils.toJson(items);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_GEO_CONTENTS, jsonStr);
        editor.apply();
    }

    private static final String PREF_KEY_GEO_CATEGOTY_OPENED = "prefKeyGeoCategoryOpened";
    /**
     * One-way flag: stores true, and this class has no method that clears it.
     */
    public void markGeoCategoryOpened() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_GEO_CATEGOTY_OPENED, true);
        editor.apply();
    }
    public boolean isGeoCategoryOpened() {
        return prefs.getBoolean(PREF_KEY_GEO_CATEGOTY_OPENED, false);
    }

    private static final String PREF_KEY_GEO_POPUP_SEEN = "prefKeyGeoPopupSeen";
    /**
     * Defaults to false, and this class has no setter for this key.
     */
    public boolean hasSeenGeoPopup() {
        return prefs.getBoolean(PREF_KEY_GEO_POPUP_SEEN, false);
    }

    private static final String PREF_KEY_GEO_WARNING_SHOWN = "prefKeyGeoWarningShown";
    /**
     * The geo sticker warning is shown once per install.
     */
    public void setGeoWarningShown() {
        // Takes no argument and always writes true, so through this class the warning flag can be
        // set but never cleared.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_GEO_WARNING_SHOWN, true);
        editor.apply();
    }
    public boolean isGeoWarningShown() {
        return prefs.getBoolean(PREF_KEY_GEO_WARNING_SHOWN, false);
    }

    private static final String PREF_KEY_UPDATE_VIEW_MODEL = "prefKeyUpdateViewModel";
    /**
     * Returns null when nothing is stored. Otherwise Gson parses a VersionInfo, applying the date
     * pattern to Date fields.
     */
    public VersionInfo getUpdateViewModel() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        VersionInfo versionInfo = null;
        String jsonStr = prefs.getString(PREF_KEY_UPDATE_VIEW_MODEL, "");

        // The getString default is "", so an absent key and a cleared key both fail this test and
        // lead to null.
        if (!jsonStr.equals("")) {
            versionInfo = gson.fromJson(jsonStr, VersionInfo.class);
        }
        return versionInfo;
    }
    /** Stores the server's version info for the next launch; null clears it. */
    public void setUpdateViewModel(VersionInfo versionInfo) {
        SharedPreferences.Editor editor = prefs.edit();
        // The empty string written for null is the same marker clearUpdateViewModel writes and
        // getUpdateViewModel checks for.
        editor.putString(PREF_KEY_UPDATE_VIEW_MODEL, versionInfo != null ? new Gson().toJson(versionInfo) : "");
        editor.apply();
    }
    public void clearUpdateViewModel() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_UPDATE_VIEW_MODEL, "");
        editor.apply();
    }

    private static final String PREF_KEY_NOTICE_VIEW_MODEL = "prefKeyNoticeViewModel";
    /** Stores the server's notice for the next launch; null clears it. */
    public void setNoticeViewModel(Notice notice) {
        SharedPreferences.Editor editor = prefs.edit();
        // As with the version info, the empty string is the marker getNoticeViewModel treats as
        // nothing stored.
        editor.putString(PREF_KEY_NOTICE_VIEW_MODEL, notice != null ? new Gson().toJson(notice) : "");
        editor.apply();
    }
    public void clearNoticeViewModel() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_NOTICE_VIEW_MODEL, "");
        editor.apply();
    }
    /**
     * Same read path as getUpdateViewModel: an empty stored string gives null, otherwise Gson
     * parses a Notice using the date pattern.
     */
    public Notice getNoticeViewModel() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        Notice notice = null;
        String jsonStr = prefs.getString(PREF_KEY_NOTICE_VIEW_MODEL, "");

        if (!jsonStr.equals("")) {
            notice = gson.fromJson(jsonStr, Notice.class);
        }
        return notice;
    }


    private static final String PREF_KEY_DEVMODE_URL_CUSTOM_ENABLE = "devModeUrlCustomEnable";
    public void setDevModeUrlCustomEnable(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_DEVMODE_URL_CUSTOM_ENABLE, value);
        editor.apply();
    }

    /**
     * Defaults to false, so the custom dev URLs stay off until this flag is set.
     */
    public boolean isDevModeUrlCustomEnable() {
        return prefs.getBoolean(PREF_KEY_DEVMODE_URL_CUSTOM_ENABLE, false);
    }

    private static final String PREF_KEY_DEVMODE_HOSTNAME_PUSH_TOKEN = "devModeHostnamesPushToken";
    public String getDevHostnamesPushToken() {
        return prefs.getString(PREF_KEY_DEVMODE_HOSTNAME_PUSH_TOKEN, "");
    }
    public void setDevHostnamesPushToken(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_DEVMODE_HOSTNAME_PUSH_TOKEN, token);
        editor.apply();
    }

    private static final String PREF_KEY_DEVMODE_HOSTNAME_AWS_UPLOAD = "devModeHostnamesAwsUpload";
    public String getDevHostnamesAwsUpload() {
        return prefs.getString(PREF_KEY_DEVMODE_HOSTNAME_AWS_UPLOAD, "");
    }
    public void setDevHostnamesAwsUpload(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_DEVMODE_HOSTNAME_AWS_UPLOAD, token);
        editor.apply();
    }

    private static final String PREF_KEY_THUMNAIL_PENDING_LIST = "prefKeyThumnailPendingList";
    /**
     * Returns a new empty HashSet when the key is absent. When present, the set comes from
     * SharedPreferences itself and must not be modified in place. Copy it before changing it and
     * passing it to setThumbnailPendingList.
     */
    public Set<String> getThumbnailPendingList() {
        return prefs.getStringSet(PREF_KEY_THUMNAIL_PENDING_LIST, new HashSet<String>());
    }
    /**
     * Pass a new set object rather than the instance obtained from getThumbnailPendingList and
     * edited in place. SharedPreferences may not treat a change to its own instance as a new
     * value.
     */
    public void setThumbnailPendingList(Set<String> pendingList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(PREF_KEY_THUMNAIL_PENDING_LIST, pendingList);
        editor.apply();
    }

    private static final String PREF_KEY_EMPTY_WATERMARK_DELETED = "prefKeyEmptyWatermarkDeleted";
    /**
     * One-way flag: stores true, and no method here writes false under this key.
     */
    public void markEmptyWatermarkDeleted() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_EMPTY_WATERMARK_DELETED, true);
        editor.apply();
    }
    public boolean isEmptyWatermarkDeleted() {
        return prefs.getBoolean(PREF_KEY_EMPTY_WATERMARK_DELETED, false);
    }

    private static final String PREF_KEY_FILTER_VIGNETTING = "prefKeyFilterVignettingSelected";
    /**
     * Vignetting and blur selection both default to false.
     */
    public void setFilterVignettingSelected(boolean selected) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_FILTER_VIGNETTING, selected);
        editor.apply();
    }
    public boolean isFilterVignettingSelected() {
        return prefs.getBoolean(PREF_KEY_FILTER_VIGNETTING, false);
    }

    private static final String PREF_KEY_FILTER_BLUR = "prefKeyFilterBlurSelected";
    public void setFilterBlurSelected(boolean selected) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_FILTER_BLUR, selected);
        editor.apply();
    }
    public boolean isFilterBlurSelected() {
        return prefs.getBoolean(PREF_KEY_FILTER_BLUR, false);
    }

    private static final String PREF_KEY_FILTER_STRENGTH = "prefKeyFilterStrength";
    /**
     * Each base name gets its own key, built by appending "_" and the base. For example, base
     * "warm" uses "prefKeyFilterStrength_warm". A null base becomes "_null" through string
     * concatenation.
     */
    public void setFilterStrength(String base, int strength) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_FILTER_STRENGTH + "_" + base, strength);
        editor.apply();
    }
    /**
     * Returns 100 for any base that has no stored strength.
     */
    public int getFilterStrength(String base) {
        return prefs.getInt(PREF_KEY_FILTER_STRENGTH + "_" + base, 100);
    }

    private static final String PREF_KEY_FLOATING_BUTTONS_VERSION = "prefKeyFloatingButtonsVersion";
    public void setFloatingButtonsVersion(int version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_FLOATING_BUTTONS_VERSION, version);
        editor.apply();
    }
    /**
     * Returns -1 when no version was ever stored, which is distinct from any non-negative version
     * a caller stores.
     */
    public int getFloatingButtonsVersion() {
        return prefs.getInt(PREF_KEY_FLOATING_BUTTONS_VERSION, -1);
    }

    private static final String PREF_KEY_MARKETING_MODE_ENABLE = "marketingModeEnable";
    public void setMarketingModeEnable(String enable) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_MARKETING_MODE_ENABLE, enable);
        editor.apply();
    }
    /**
     * Marketing mode is stored as a string, not a boolean, and reads as empty when unset.
     */
    public String getMarketingModeEnable() {
        return prefs.getString(PREF_KEY_MARKETING_MODE_ENABLE, "");
    }

    private static final String PREF_KEY_MARKETING_TEST_ENABLE = "marketingTestEnable";
    public void setMarketingTestEnable(boolean enable) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_MARKETING_TEST_ENABLE, enable);
        editor.apply();
    }
    public boolean isMarketingTestEnable() {
        // Defaults to false.
        return prefs.getBoolean(PREF_KEY_MARKETING_TEST_ENABLE, false);
    }

    private static final String PREF_KEY_TEST_SERVER_ZIPFILE = "testServerZipFile";
    public void setTestServerZipFile(boolean enable) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_TEST_SERVER_ZIPFILE, enable);
        editor.apply();
    }
    public boolean isTestServerZipFile() {
        // Defaults to false.
        return prefs.getBoolean(PREF_KEY_TEST_SERVER_ZIPFILE, false);
    }

    private static final String PREF_KEY_BANNER_AD_MESSAGE_ID = "album_banner_msgid";
    /**
     * Each album banner value is written under its own key with its own apply(). A banner set
     * through several of these calls is stored as separate writes.
     */
    public void setAlbumBannerMsgId(String msgId) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_BANNER_AD_MESSAGE_ID, msgId);
        editor.apply();
    }

    private static final String PREF_KEY_BANNER_AD_ON = "is_album_banner_on";
    public void setAlbumBannerOn(boolean isOn) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_BANNER_AD_ON, isOn);
        editor.apply();
    }

    private static final String PREF_KEY_BANNER_AD_LINK = "album_banner_link";
    public void setAlbumBannerLink(String link) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_BANNER_AD_LINK, link);
        editor.apply();
    }

    private static final String PREF_KEY_BANNER_AD_LINK_TYPE = "album_banner_link_type";
    public void setAlbumBannerLinkType(String linkType) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_BANNER_AD_LINK_TYPE, linkType);
        editor.apply();
    }

    private static final String PREF_KEY_BANNER_AD_MARKET_URL = "album_banner_market_url";
    public void setAlbumBannerMarketUrl(String marketUrl) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_BANNER_AD_MARKET_URL, marketUrl);
        editor.apply();
    }

    private static final String PREF_KEY_BANNER_AD_IMAGE_URL = "album_banner_image_url";
    public void setAlbumBannerImageUrl(String imageUrl) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_BANNER_AD_IMAGE_URL, imageUrl);
        editor.apply();
    }

    private static final String PREF_KEY_LAST_FILTER = "prefKeyLastFilter";
    /**
     * A null filter is stored as the empty string. Otherwise the StickerInfo is stored in the JSON
     * form produced by JsonUtils.
     */
    public void setLastFilter(final StickerInfo filterInfo) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (filterInfo == null) {
            editor.putString(PREF_KEY_LAST_FILTER, "");
        } else {
            editor.putString(PREF_KEY_LAST_FILTER, JsonUtils.toJson(filterInfo));
        }
        editor.apply();
    }
    /**
     * Returns null when nothing is stored or when parsing throws. The catch covers Throwable, so
     * even an Error raised inside JsonUtils yields null instead of propagating.
     */
    public StickerInfo getLastFilter() {
        final String jsonStr = prefs.getString(PREF_KEY_LAST_FILTER, "");
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                return JsonUtils.fromJson(jsonStr, StickerInfo.class);
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    private static final String PREF_KEY_HIGH_VIDEO_QUALITY = "prefKeyHighVideoQuality";
    /**
     * True only when AppConfig reports device support and the stored setting is on. The setting
     * defaults to true, so on a supported device high quality is used until it is turned off.
     */
    public boolean isHighVideoQualityRecordable() {
        return AppConfig.supportsHighVideoQuality() && isHighVideoQuality();
    }
    public void setHighVideoQuality(final boolean on) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_HIGH_VIDEO_QUALITY, on);
        editor.apply();
    }
    public boolean isHighVideoQuality() {
        return prefs.getBoolean(PREF_KEY_HIGH_VIDEO_QUALITY, true);
    }

    private static final String PREF_KEY_VIDEO_WATERMARK_AUTO = "prefKeyVideoWatermarkAuto";
    public void setVideoWatermarkAuto(final boolean on) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_VIDEO_WATERMARK_AUTO, on);
        editor.apply();
    }
    public boolean isVideoWatermarkAuto() {
        // Defaults to true, so the automatic video watermark is on until set to false.
        return prefs.getBoolean(PREF_KEY_VIDEO_WATERMARK_AUTO, true);
    }

    private static final String PREF_CAMERA_RATIO = "prefCameraRatio";
    /**
     * The ratio is stored as the enum ordinal and read back by indexing values(). Reordering or
     * removing CameraRatioType constants changes what saved numbers mean, and a stored number out
     * of range throws ArrayIndexOutOfBoundsException. When unset, the result is RATIO_FULL.
     */
    public CameraRatioType getCameraRatio() {
        return CameraRatioType.values()[prefs.getInt(PREF_CAMERA_RATIO, CameraRatioType.RATIO_FULL.ordinal())];
    }
    /**
     * ratioType must not be null, because calling ordinal() on null throws NullPointerException.
     */
    public void setCameraRatio(final CameraRatioType ratioType) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_CAMERA_RATIO, ratioType.ordinal());
        editor.apply();
    }

    private static final String PREF_KEY_INVITE_ID = "prefInviteId";
    public void setInviteId(final String id) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_INVITE_ID, id);
        editor.apply();
    }

    private static final String PREF_NOTIFICATION_CHANNEL_CREATED = "prefNotificationChannelCreated";
    public boolean isNotificationChannelCreated() {
        // Defaults to false, so a fresh install reads the notification channel as not yet created.
        return prefs.getBoolean(PREF_NOTIFICATION_CHANNEL_CREATED, false);
    }
    public void setNotificationChannelCreated(final boolean value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_NOTIFICATION_CHANNEL_CREATED, value);
        editor.apply();
    }

    private static final String PREF_MARKETING_AMWAY_REGISTERED = "prefMarketingAmwayRegistered";
    /**
     * The marketing registration flag defaults to false, and the marketing code below defaults to
     * an empty string.
     */
    public boolean isMarketingAmwayRegistered() {
        return prefs.getBoolean(PREF_MARKETING_AMWAY_REGISTERED, false);
    }
    public void setMarketingAmwayRegistered(final boolean registered) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_MARKETING_AMWAY_REGISTERED, registered);
        editor.apply();
    }

    private static final String PREF_MARKETING_AMWAY_CODE = "prefMarketingAmwayCode";
    public String getMarketingAmwayCode() {
        return prefs.getString(PREF_MARKETING_AMWAY_CODE, "");
    }
    public void setMarketingAmwayCode(final String code) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_MARKETING_AMWAY_CODE, code);
        editor.apply();
    }

    private static final String PREF_KEY_CATEGORY_LAST_UPDATED_AT = "prefKeyCategoryLastUpdatedAt";
    /**
     * Stored as given by the caller. getCategoryLastUpdatedAt returns 0 when no value was ever
     * saved.
     */
    public void setCategoryLastUpdatedAt(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_KEY_CATEGORY_LAST_UPDATED_AT, value);
        editor.apply();
    }
    public long getCategoryLastUpdatedAt() {
        return prefs.getLong(PREF_KEY_CATEGORY_LAST_UPDATED_AT, 0);
    }

}
