/*
 * Exercises the app's dialogs inside a live MainActivity under Robolectric with native graphics,
 * so each dialog can be laid out, clicked and saved as a screenshot. setUp builds the activity
 * before every test and keeps its support FragmentManager, which the DialogFragment tests show
 * through and later query by tag. Each show and click is followed by idle, which runs the main
 * looper so dialogs appear and dismissals complete before the assertions read their state. Plain
 * Dialog subclasses are shown directly, while fragment dialogs are reached through getDialog and
 * cast to AlertDialog for their buttons.
 */
package com.alraro.lollicam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraro.lollicam.Device;
import com.alraro.lollicam.R;
import com.alraro.lollicam.Screenshots;
import com.alraro.lollicam.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each dialog shows over the app's activity; its buttons do what they say. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {

    private MainActivity activity;
    private FragmentManager fm;

    @Before
    public void setUp() {
        // Runs before the activity is built, so whatever it installs is already in place during
        // MainActivity's setup.
        Device.installCameras();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
        // Lets work posted during activity setup finish before any test shows a dialog.
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by 500 ms of simulated time and runs every task due in
        // that span, so delayed posts run as well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static AlertDialog alert(DialogFragment fragment) {
        // Valid only after the fragment has been shown and idled, because getDialog is null until
        // the dialog is created; the cast assumes the fragment builds an AlertDialog.
        return (AlertDialog) fragment.getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(DialogFragment fragment, int which) {
        // Clicks the real button so the dialog's own listener runs, then idles so any dismissal or
        // fragment removal it triggers takes effect.
        alert(fragment).getButton(which).performClick();
        idle();
    }

    private static void shot(Dialog dialog, String name) throws Exception {
        // Captures the whole window decor view, so the screenshot holds the dialog frame and
        // dimmed backdrop, not just its content.
        Screenshots.save(dialog.getWindow().getDecorView(), name);
    }

    @Test
    public void busyDialogsShowASpinnerAndSavingSaysSo() throws Exception {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setCancelable(false);
        progress.show();
        idle();
        assertTrue(progress.isShowing());
        // The plain progress dialog shows only its spinner; the message view stays GONE.
        assertEquals(View.VISIBLE, progress.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, progress.findViewById(R.id.progress_message).getVisibility());
        progress.dismiss();
        assertFalse(progress.isShowing());

        SavingProgressDialog saving = new SavingProgressDialog(activity);
        saving.show();
        idle();
        // The expected text ends in the single ellipsis character, not three dots.
        assertEquals("Saving…", text(saving, R.id.progress_message));
        shot(saving, "dialog_saving.png");
        saving.dismiss();
    }

    @Test
    public void lowMemoryDialogFinishesTheActivityOnlyWhenAsked() throws Exception {
        // The boolean decides whether confirming finishes the activity; false here leaves it
        // running and only removes the fragment.
        DialogFragment keep = LowMemoryDialog.newInstance("Low on memory", false);
        keep.show(fm, "FinishDialog");
        idle();
        assertEquals("Low on memory", text(keep.getDialog(), android.R.id.message));
        shot(keep.getDialog(), "dialog_low_memory.png");
        click(keep, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        // The lookup gives null because the positive click dismissed the fragment and idle
        // committed its removal.
        assertNull(fm.findFragmentByTag("FinishDialog"));

        // The same tag can be reused because the first instance is already gone.
        DialogFragment finish = LowMemoryDialog.newInstance("Battery low", true);
        finish.show(fm, "FinishDialog");
        idle();
        click(finish, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interactionDialogResumesOnContinueOrBack() throws Exception {
        // A one-element array lets the lambda count its calls, since a captured local must be
        // effectively final.
        int[] resumed = new int[1];
        InteractionDialog dialog = new InteractionDialog();
        dialog.setConfirmRunnable(() -> resumed[0]++);

        dialog.show(fm.beginTransaction(), "noInteractionDialog");
        idle();
        shot(dialog.getDialog(), "dialog_interaction.png");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, resumed[0]);

        // The same instance is shown again later; backing out also resumes.
        dialog.show(fm.beginTransaction(), "noInteractionDialog");
        idle();
        // Cancelling stands in for the back key and must run the same confirm runnable, so the
        // count goes from 1 to 2.
        dialog.getDialog().cancel();
        idle();
        assertEquals(2, resumed[0]);
    }

    @Test
    public void confirmDialogsRunTheirActionOnlyOnTheConfirmButton() throws Exception {
        ConfirmDialog notice = new ConfirmDialog(activity);
        notice.show();
        idle();
        assertTrue(notice.isShowing());
        shot(notice, "dialog_confirm.png");
        // ConfirmDialog is itself an AlertDialog-style Dialog, so getButton is called on it
        // directly instead of through alert.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(notice.isShowing());

        int[] runs = new int[1];
        ConfirmDialogFragment delete = new ConfirmDialogFragment();
        delete.setCallback(() -> runs[0]++);
        delete.setup("Remove this sticker?", null, ConfirmDialogFragment.TYPE_DELETE);
        delete.show(fm.beginTransaction(), "deleteContentsDialog");
        idle();
        // TYPE_DELETE is expected to label the positive button Delete.
        assertEquals("Delete", alert(delete).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        shot(delete.getDialog(), "dialog_confirm_delete.png");
        // The negative button must not run the callback, so runs stays 0; the same counter is then
        // reused for the next fragment.
        click(delete, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, runs[0]);

        ConfirmDialogFragment update = new ConfirmDialogFragment();
        update.setCallback(() -> runs[0]++);
        update.setup("Update", "Please update Google Play services.", ConfirmDialogFragment.TYPE_CONFIRM);
        // This fragment is shown through the FragmentManager overload, while the delete dialog
        // above used a transaction.
        update.show(fm, "updateDialog");
        idle();
        assertEquals("OK", alert(update).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(update, DialogInterface.BUTTON_POSITIVE);
        // With TYPE_CONFIRM the positive button reads OK and runs the callback once, so the shared
        // counter ends at 1.
        assertEquals(1, runs[0]);
    }

    @Test
    public void noticeDialogsRunTheLinkActionOfTheTappedButton() throws Exception {
        // Each action appends its own marker, so the final string records both which actions ran
        // and in what order.
        StringBuilder ran = new StringBuilder();
        YesNoDialogFragment yesNo = new YesNoDialogFragment();
        yesNo.setNoticeId("n1");
        yesNo.setPositiveAction(() -> ran.append("yes;"));
        yesNo.setNegativeAction(() -> ran.append("no;"));
        yesNo.setMessage("A new version is out.");
        yesNo.show(fm, "NoticeYNDialogFragment");
        idle();
        assertEquals("A new version is out.", text(yesNo.getDialog(), android.R.id.message));
        shot(yesNo.getDialog(), "dialog_yes_no.png");
        click(yesNo, DialogInterface.BUTTON_NEGATIVE);
        // Only the negative action ran; the positive one was not invoked.
        assertEquals("no;", ran.toString());

        OkDialogFragment ok = new OkDialogFragment();
        ok.setNoticeId("n2");
        ok.setPositiveAction(() -> ran.append("ok;"));
        ok.setMessage("Welcome");
        ok.show(fm, "NoticeOKDialogFragment");
        idle();
        // OkDialogFragment offers no negative choice, so that button exists but is hidden.
        assertEquals(View.GONE, alert(ok).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(ok, DialogInterface.BUTTON_POSITIVE);
        // The builder accumulates across both fragments: no; from the first, then ok; from this
        // one.
        assertEquals("no;ok;", ran.toString());
    }

    @Test
    public void marketingDialogShowsTheCodeAndReportsItsDismissal() throws Exception {
        int[] dismissed = new int[1];
        MarketingDialogFragment dialog = MarketingDialogFragment.newInstance("AB-1234");
        // Not cancelable, so the button is the only way out, and the listener must fire exactly
        // once for it.
        dialog.setCancelable(false);
        dialog.setDismissListener(d -> dismissed[0]++);
        dialog.show(fm, "MarketingDialogFragment");
        idle();
        // Checked with contains because the message carries the code inside other text.
        assertTrue(text(dialog.getDialog(), android.R.id.message).contains("AB-1234"));
        shot(dialog.getDialog(), "dialog_marketing.png");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, dismissed[0]);
    }

    @Test
    public void shareDialogSendsTheFileToTheChosenApp() throws Exception {
        File photo = new File(activity.getCacheDir(), "photo_1.jpg");
        // A small real file is written because the share flow turns its path into a content URI;
        // the byte values do not matter.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        Intent query = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.ShareActivity";
        chat.nonLocalizedLabel = "Chat";
        // Registers one app that answers ACTION_SEND for image/jpeg, so the dialog's
        // package-manager query finds exactly that one target.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, chat);

        ShareDialog dialog = new ShareDialog();
        dialog.setData(photo.getAbsolutePath(), "image/jpeg");
        dialog.show(fm.beginTransaction(), "shareDialog");
        idle();
        GridView grid = (GridView) dialog.getDialog().findViewById(R.id.share_grid);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.share_empty).getVisibility());
        // getChildAt only works because idle has laid out the grid; before layout the grid has no
        // children.
        View cell = grid.getChildAt(0);
        assertNotNull(cell);
        assertEquals("Chat", ((TextView) cell.findViewById(R.id.share_target_label)).getText().toString());
        shot(dialog.getDialog(), "dialog_share.png");

        // Picking the cell builds the send intent for that activity; the shadow records it instead
        // of launching anything.
        grid.performItemClick(cell, 0, 0);
        idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        assertEquals("com.example.chat.ShareActivity", sent.getComponent().getClassName());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out through the app's FileProvider authority as a content URI with a read
        // grant, not as a file path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.alraro.lollicam.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("photo_1.jpg"));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Choosing a target also closes the dialog.
        assertNull(fm.findFragmentByTag("shareDialog"));
    }

    @Test
    public void shareDialogFallsBackToTheSystemChooser() {
        ShareDialog dialog = new ShareDialog();
        // The video file is never created and no app is registered for video/mp4 in this test, so
        // the grid is empty and the empty view shows.
        dialog.setData(new File(activity.getCacheDir(), "video_1.mp4").getAbsolutePath(), "video/mp4");
        dialog.show(fm.beginTransaction(), "shareDialog");
        idle();
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.share_empty).getVisibility());
        // The more button falls back to the system chooser, which wraps the ACTION_SEND intent in
        // EXTRA_INTENT.
        dialog.getDialog().findViewById(R.id.share_more).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals("video/mp4", inner.getType());
    }

    @Test
    public void closeAdDialogLayoutHasItsThreeParts() throws Exception {
        // CloseAdDialog itself needs the MoPub ad view; its layout is checked here.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.close_ad_dialog_layout);
        dialog.show();
        idle();
        assertNotNull(dialog.findViewById(R.id.rootView));
        RelativeLayout content = (RelativeLayout) dialog.findViewById(R.id.contentLayout);
        // A positive size proves the content area was measured and laid out, not just inflated.
        assertTrue(content.getWidth() > 0 && content.getHeight() > 0);
        assertEquals("Exit", text(dialog, R.id.negativeButton));
        shot(dialog, "dialog_close_ad_layout.png");
    }
}
