/*
 * Exercises LinkActions, which turns a link string into an action. Web addresses start an
 * ACTION_VIEW intent, while the close action and null do nothing. Category links are handed to an
 * activity that implements CategoryOpener. An app link that no activity handles falls back to a
 * store address. runLinkAction returns whether anything was opened. toInt parses link types with a
 * default, and shouldShowPopup answers true only the first time for an id.
 */
package com.alraro.lollicam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkActionsTest {

    /** An activity that opens categories, as the app's main activity does for category links. */
    public static class OpenerActivity extends Activity implements LinkActions.CategoryOpener {
        String opened;

        @Override
        public void openCategory(String categoryId) {
            opened = categoryId;
        }
    }

    @Test
    public void aUrlOpensWithActionView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // parseAction only builds the action; calling run is what starts the activity.
        LinkActions.parseAction(activity, "https://example.com/notice").run();

        // Robolectric records started intents instead of launching them, so the intent can be read
        // back here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/notice", started.getDataString());
    }

    @Test
    public void closeAndNoLinkOpenNothing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinkActions.parseAction(activity, LinkActions.ACTION_CLOSE).run();
        LinkActions.parseAction(activity, null).run();
        // An empty link with type 0 opens nothing and returns false.
        assertFalse(LinkActions.runLinkAction(activity, "PushClicked", 0, "", null, null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCategoryLinkGoesToTheActivity() {
        assertTrue(LinkActions.isCategoryScheme("action://category/C000082"));
        // A category link needs a non-empty id after the prefix, and the prefix must be the action
        // scheme, not a path inside a web address.
        assertFalse(LinkActions.isCategoryScheme("action://category/"));
        assertFalse(LinkActions.isCategoryScheme("https://example.com/category/C1"));

        OpenerActivity activity = Robolectric.setupActivity(OpenerActivity.class);
        // The activity implements CategoryOpener, so the id after the prefix is handed to
        // openCategory and no intent is started.
        assertTrue(LinkActions.runLinkAction(activity, "FloatingClicked", 0, "action://category/C000082", "m1", null));
        assertEquals("C000082", activity.opened);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aMissingAppFallsBackToItsStorePage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With checkActivities on, starting an intent that no activity resolves throws. Only the
        // registered store intent can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String market = "market://details?id=com.example.other";
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);

        // Link type 1 is parsed from text. The named package has no activity, so the store address
        // given last is opened instead.
        assertTrue(LinkActions.runLinkAction(activity, "PushClicked", LinkActions.toInt("1", 0), "com.example.other",
                null, market));
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());

        // With no store address to fall back on, the unresolvable app link returns false.
        assertFalse(LinkActions.runLinkAction(activity, "PushClicked", LinkActions.LINK_TYPE_APP, "other://open",
                null, null));
    }

    @Test
    public void linkTypesParseWithADefault() {
        assertEquals(1, LinkActions.toInt(" 1 ", 0));
        // Text that is not a number, and null, give the default; spaces around digits are trimmed.
        assertEquals(0, LinkActions.toInt("web", 0));
        assertEquals(0, LinkActions.toInt(null, 0));
    }

    @Test
    public void aPopupShowsOnce() {
        assertTrue(LinkActions.shouldShowPopup("popup-once"));
        // The second call with the same id returns false, so the answer depends on earlier calls.
        // An empty id never shows.
        assertFalse(LinkActions.shouldShowPopup("popup-once"));
        assertFalse(LinkActions.shouldShowPopup(""));
    }
}
