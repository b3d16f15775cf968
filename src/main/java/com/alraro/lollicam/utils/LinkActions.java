package com.alraro.lollicam.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.fragment.WebFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs the links of notices, push messages and floating buttons.
 *
 * <p>A link is one of:
 * <ul>
 *   <li>{@value #ACTION_CLOSE}: does nothing more than close the dialog or popup that offered it;</li>
 *   <li>{@code action://category/<id>}: opens sticker category id in the app, through the activity,
 *   which must be a {@link CategoryOpener};</li>
 *   <li>an http or https page of a logged event (a push or a floating button): opened in the app's
 *   {@link WebFragment} over the content view, Back returning to the camera;</li>
 *   <li>any other URI with a scheme (http, https, market, another app's scheme): opened with
 *   ACTION_VIEW;</li>
 *   <li>with {@link #LINK_TYPE_APP}, also a bare package name: that app is launched.</li>
 * </ul>
 * The link type says what the link is for: {@link #LINK_TYPE_WEB} (0, the default) a page or an
 * in-app action; {@link #LINK_TYPE_APP} (1) another app, whose store page (marketUrl) opens when
 * the app is not installed.
 */
public final class LinkActions {

    private static final String TAG = "LinkActions";

    public static final int LINK_TYPE_WEB = 0;
    public static final int LINK_TYPE_APP = 1;

    public static final String ACTION_CLOSE = "action://close";
    private static final String CATEGORY_PREFIX = "action://category/";

    /** An activity that can open a sticker category, for action://category links. */
    public interface CategoryOpener {
        void openCategory(String categoryId);
    }

    private static final Set<String> shownPopups = new HashSet<>();

    private LinkActions() {
    }

    /** value as an int (surrounding blanks ignored); defaultValue when it is null or no number. */
    public static int toInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** True for an action://category/&lt;id&gt; link with a non-empty id. */
    public static boolean isCategoryScheme(String link) {
        return getCategoryId(link) != null;
    }

    /** True when the category of an action://category/&lt;id&gt; link is in the content catalogue. */
    public static boolean hasCategory(Context context, String link) {
        String id = getCategoryId(link);
        return id != null && ContentsDatabase.getInstance().getCategory(id) != null;
    }

    /** The id of an action://category/&lt;id&gt; link; null for any other link. */
    public static String getCategoryId(String link) {
        if (link == null || !link.startsWith(CATEGORY_PREFIX)) {
            return null;
        }
        String id = link.substring(CATEGORY_PREFIX.length());
        return id.isEmpty() || id.contains("/") ? null : id;
    }

    /**
     * The action of a dialog button whose link is link: running it opens the link as a
     * LINK_TYPE_WEB link. For no link or action://close the action does nothing.
     */
    public static Runnable parseAction(final Activity activity, final String link) {
        return new Runnable() {
            @Override
            public void run() {
                runLinkAction(activity, null, LINK_TYPE_WEB, link, null, null);
            }
        };
    }

    /**
     * Opens link (see the class comment) for the event (e.g. "PushClicked", "FloatingClicked").
     * Returns true when something was opened; false for no link, action://close, a category link
     * the activity cannot open, or a link nothing can open.
     */
    public static boolean runLinkAction(Activity activity, String event, int linkType, String link, String msgId,
                                        String marketUrl) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "runLinkAction: event=" + event + ", type=" + linkType + ", link=" + link + ", msgId=" + msgId);
        }
        if (TextUtils.isEmpty(link) || ACTION_CLOSE.equals(link)) {
            return false;
        }
        String categoryId = getCategoryId(link);
        if (categoryId != null) {
            if (activity instanceof CategoryOpener) {
                ((CategoryOpener) activity).openCategory(categoryId);
                return true;
            }
            return false;
        }
        if (linkType == LINK_TYPE_APP) {
            Intent launch = Uri.parse(link).getScheme() == null
                    ? activity.getPackageManager().getLaunchIntentForPackage(link)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if (launch != null && start(activity, launch)) {
                return true;
            }
            return !TextUtils.isEmpty(marketUrl) && start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        }
        String scheme = Uri.parse(link).getScheme();
        if (event != null && ("http".equals(scheme) || "https".equals(scheme)) && activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, WebFragment.newInstance(msgId, link))
                    .addToBackStack(WebFragment.TAG).commitAllowingStateLoss();
            return true;
        }
        return scheme != null && start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "nothing opens " + intent);
            }
            return false;
        }
    }

    /**
     * True the first time a popup id is asked about in this run of the app, false after that and
     * for no id: each popup shows at most once.
     */
    public static boolean shouldShowPopup(String popupId) {
        if (TextUtils.isEmpty(popupId)) {
            return false;
        }
        synchronized (shownPopups) {
            return shownPopups.add(popupId);
        }
    }
}
