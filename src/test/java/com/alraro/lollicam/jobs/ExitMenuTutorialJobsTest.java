/*
 * Robolectric tests that drive MainActivity through its main looper. Each helper acts on the
 * activity and then idles the looper, so posted work has run before any assertion. They check that
 * Back closes open panels first and then needs a second press inside a short window to finish, and
 * that with ads enabled a close dialog takes that role instead. Further tests cover the swipe to
 * the menu page and its links, tutorials that show once, the inactivity dialog with its re-armed
 * timeout, and the low-battery warning. AppPreferences keeps its values across start() calls
 * within a test, so a second activity sees the flags the first one stored.
 */
package com.alraro.lollicam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.alraro.lollicam.AppConfig;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.dialog.CloseAdDialog;
import com.alraro.lollicam.dialog.InteractionDialog;
import com.alraro.lollicam.dialog.LowMemoryDialog;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Back and exit, the menu page, the tutorials, the idle and low-memory dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ExitMenuTutorialJobsTest {

    /**
     * Runs only tasks already due and leaves the looper clock where it is; delayed posts and
     * animations need idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops the controller and keeps only the activity; the test that has to pause and resume the
     * activity calls host() itself.
     */
    private static MainActivity start() {
        return host().get();
    }

    /**
     * Installs the cameras before the activity is built, because setup() carries it through
     * create, start and resume at once; idle() then runs what those callbacks posted.
     */
    private static ActivityController<MainActivity> host() {
        Device.installCameras();
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return host;
    }

    /**
     * performClick runs the listener synchronously, and the idle() after it lets the fragment
     * transactions and posts it queued take effect.
     */
    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void back(MainActivity activity) {
        activity.onBackPressed();
        idle();
    }

    /**
     * isShown is true only if this view and every ancestor is VISIBLE and attached, so a panel
     * whose container is hidden counts as not shown.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void backClosesPanelsThenExits() {
        MainActivity activity = start();
        // Each pair is a bottom-bar button and the panel it opens, checked in turn from a freshly
        // closed state.
        int[][] panels = {{R.id.btn_beauty_slot, R.id.fragment_beauty}, {R.id.btn_texting, R.id.fragment_doodling_text},
                {R.id.btn_filter_slot, R.id.frag_filter}, {R.id.btn_item_slot, R.id.frag_effect}};
        for (int[] panel : panels) {
            click(activity, panel[0]);
            // One second of looper time lets the panel's opening animation and delayed posts
            // finish before its visibility is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(shown(activity, panel[1]));
            back(activity);
            assertFalse(shown(activity, panel[1]));
        }

        // With nothing left open, the first Back only shows the close-app toast and the activity
        // stays.
        back(activity);
        assertEquals(activity.getString(R.string.msg_close_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Three seconds let the double-press window lapse, so the next Back counts as a first
        // press again: it does not finish, and only the press right after it does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        back(activity);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());

        // With ads on, the close-ad dialog holds the ad view: a tap outside stays, "close" leaves.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setAdEnabled(true);
        // A new activity picks up the ad flag just stored, so its Back goes to the close-ad dialog
        // instead of the toast.
        activity = start();
        back(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CloseAdDialog && dialog.isShowing());
        // The ad view is placed as the first child of the dialog's content layout.
        assertTrue(((ViewGroup) dialog.findViewById(R.id.contentLayout)).getChildAt(0) instanceof MoPubView);
        // A tap on the dialog's outer root view dismisses the dialog but leaves the activity
        // running.
        dialog.findViewById(R.id.rootView).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        back(activity);
        dialog.findViewById(R.id.negativeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuPageOpensCompanyLinksAndOverlayReturns() {
        MainActivity activity = start();
        // A drag to the right across the camera screen switches to the menu page, which hides the
        // shutter.
        swipeRight(activity);
        assertEquals(MainActivity.SCREEN_MENU, activity.getCurrentScreen());
        assertFalse(shown(activity, R.id.shutter_btn));
        int[] buttons = {R.id.settings_company_homepage, R.id.settings_company_facebook, R.id.settings_company_instagram};
        int[] links = {R.string.web_link_homepage, R.string.web_link_facebook, R.string.web_link_instagram};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            // getNextStartedActivity removes the intent it returns from the queue, so each pass
            // reads the view intent of its own click; links[i] pairs with buttons[i] by index.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(links[i]), intent.getDataString());
        }
        // On the menu page, Back returns to the camera screen and does not start the exit
        // sequence.
        back(activity);
        assertEquals(MainActivity.SCREEN_CAMERA, activity.getCurrentScreen());
        assertTrue(shown(activity, R.id.shutter_btn));
    }

    /**
     * All events share down time t. The drag goes down at x = 10, makes ten moves 20 ms apart that
     * each step w/12, and lifts at 220 ms at 10 + 10w/12. For w = 1200 the moves step 100 px and
     * the lift lands at x = 1010, so the drag spans about five sixths of the width at a fixed y of
     * 400.
     */
    private static void swipeRight(MainActivity activity) {
        int w = activity.getWindow().getDecorView().getWidth();
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * w / 12, 400, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 10 + 10 * w / 12, 400, 0));
        // Lets the page-change animation finish before the screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tutorialsShowOnceAndTapsDismissThem() {
        MainActivity activity = start();
        // The camera tutorial stays shown while any of its steps remains. Each pass clicks only
        // the first step that is shown and then breaks, so four passes dismiss at most four steps,
        // after which the overlay must be gone.
        for (int i = 0; i < 4; i++) {
            assertTrue(shown(activity, R.id.tutorial_camera));
            for (int id : new int[]{R.id.tutorial_filter_swipe, R.id.tutorial_album_swipe, R.id.tutorial_camera_gif,
                    R.id.tutorial_camera_sticker}) {
                if (shown(activity, id)) {
                    click(activity, id);
                    break;
                }
            }
        }
        assertFalse(shown(activity, R.id.tutorial_camera));
        // The filter tutorial first appears when the filter panel is opened, and tapping its view
        // dismisses it.
        click(activity, R.id.btn_filter_slot);
        assertTrue(shown(activity, R.id.tutorial_filter));
        click(activity, R.id.viewTutorialFilter);
        assertFalse(shown(activity, R.id.tutorial_filter));
        // Back closes the filter panel so that the texting button can be reached next.
        back(activity);
        click(activity, R.id.btn_texting);
        assertTrue(shown(activity, R.id.tutorial_doodlingtext));
        click(activity, R.id.tutorial_doodlingtext);
        assertFalse(shown(activity, R.id.tutorial_doodlingtext));

        // All three shown-flags are stored, so the activity started next shows neither the camera
        // tutorial nor the filter tutorial.
        AppPreferences prefs = AppPreferences.getInstance(activity);
        assertTrue(prefs.isTutorial4CameraShown() && prefs.isTutorial3FilterShown() && prefs.isTutorial4DoodlingShown());
        activity = start();
        assertFalse(shown(activity, R.id.tutorial_camera));
        click(activity, R.id.btn_filter_slot);
        assertFalse(shown(activity, R.id.tutorial_filter));
    }

    @Test
    public void idleCameraPausesUntilConfirmedAndLowBatteryWarns() {
        ActivityController<MainActivity> host = host();
        MainActivity activity = host.get();
        // The inactivity dialog lives in MainFragment's child fragment manager, not in the
        // activity's.
        Fragment main = activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        // Two rounds prove that confirming the dialog arms the timeout again, since the second
        // dialog can only come from a new timeout.
        for (int i = 0; i < 2; i++) {
            // Confirming resumes the camera and arms the timeout again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.getInteractionTimeout() + 100));
            DialogFragment dialog = (DialogFragment) main.getChildFragmentManager().findFragmentByTag("noInteractionDialog");
            assertTrue(dialog instanceof InteractionDialog && dialog.getDialog().isShowing());
            ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            // isAdded is false once the positive button has dismissed the dialog and removed its
            // fragment.
            assertFalse(dialog.isAdded());
        }
        // Leaving while it asks drops the question; back again, the timeout is armed anew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.getInteractionTimeout() + 100));
        // The activity goes through pause, stop, start and resume while the dialog is up.
        host.pause().stop().start().resume();
        // One more full timeout after resuming shows the dialog again, because resuming armed the
        // timeout anew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.getInteractionTimeout() + 100));
        assertTrue(((DialogFragment) main.getChildFragmentManager().findFragmentByTag("noInteractionDialog")).getDialog().isShowing());

        // Level 5 on a scale of 100 is 5 percent.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // The broadcast is sticky, so a receiver registered later, by the activity started next,
        // still gets it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        activity = start();
        // The low-battery warning is found under the tag "FinishDialog" and is a LowMemoryDialog.
        Fragment warning = activity.getSupportFragmentManager().findFragmentByTag("FinishDialog");
        assertTrue(warning instanceof LowMemoryDialog);
    }
}
