/*
 * Runs the app's first screen on the host under Robolectric for a person to inspect. It installs
 * the device, builds MainActivity, lets the main looper run for a second of simulated time, then
 * prints the view tree. It can also click views named in the app.click property, reprinting the
 * tree afterwards, and saves screenshots of the activity and of any dialog still showing. main
 * runs the class through JUnit and exits with 0 only when it passed.
 */
package com.alraro.lollicam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alraro.lollicam.activity.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (the host's part): launches MainActivity under Robolectric, prints its view tree
 * and writes a screenshot to target/screenshots/run_app.png. With -Dapp.click=id1,id2 it clicks those
 * views (by id name) in order first, then prints the tree again. A wrong id name fails the run.
 *   mvn -q test-compile exec:java [-Dapp.click=album_btn]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Installed before the activity is built so its camera and location binding find them.
        Device.installCameras();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the paused main looper one second ahead, so posted and delayed work up to then
        // runs before the tree is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        View root = activity.getWindow().getDecorView();
        dump(root, "");
        String clicks = System.getProperty("app.click", "");
        // An empty property splits into one empty string, skipped below; "a, b" gives a and b
        // after trimming.
        for (String click : clicks.split(",")) {
            if (click.trim().isEmpty()) {
                continue;
            }
            // getIdentifier gives 0 for an unknown name, which fails the run just below.
            int id = activity.getResources().getIdentifier(click.trim(), "id", activity.getPackageName());
            View view = id == 0 ? null : root.findViewById(id);
            if (view == null) {
                throw new IllegalArgumentException("no view @id/" + click.trim() + " on the screen");
            }
            System.out.println("clicking @id/" + click.trim());
            // performClick calls the click listener directly, without touch events, unlike
            // Device.tap.
            view.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // The tree is printed a second time only when something was clicked.
        if (!clicks.trim().isEmpty()) {
            dump(root, "");
        }
        save(root, "run_app.png");
        // Only the latest dialog is checked; a dialog has its own window outside the activity's
        // decor view, so it is dumped and saved separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dump(dialog.getWindow().getDecorView(), "dialog: ");
            save(dialog.getWindow().getDecorView(), "run_app_dialog.png");
        }
    }

    private static void save(View v, String name) throws Exception {
        Screenshots.save(v, name);
        // Same property and default as Screenshots.save, so the printed path is where the file
        // went.
        System.out.println("screenshot: " + new File(System.getProperty("screenshot.dir", "target/screenshots"), name).getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " @" + idName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String shown = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        // One line per view: class, id, quoted text for TextViews, visibility when not visible,
        // then x,y relative to the parent (truncated) and size.
        System.out.println(indent + v.getClass().getSimpleName() + id + text + shown
                + " [" + (int) v.getX() + "," + (int) v.getY() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Each level of children is indented two more spaces.
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View v) {
        try {
            // Ids made at runtime have no resource entry and the lookup throws; those are printed
            // in hex.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Failures' traces go to stderr; the exit code tells the caller whether the run passed.
        Result result = JUnitCore.runClasses(RunApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
