/*
 * A single shared instance holds the buttons and groups in memory. They are read from the file
 * once, when the instance is created, and written to the file again on every save. Every public
 * method is synchronized on the instance, so a save and a read never overlap. Getters hand out new
 * lists, so callers cannot change the stored lists through them, though the button and group
 * objects inside are shared.
 */
package com.alraro.lollicam.floating;

import android.content.Context;

import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.FloatingButton;
import com.alraro.lollicam.models.FloatingButtonGroup;
import com.alraro.lollicam.utils.JsonUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating buttons and their groups from the server's last config, kept as JSON in
 * floating_buttons.json in the app's files folder.
 */
public class FloatingButtonStorage {
    private static final String TAG = "FloatingButtonStorage";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static FloatingButtonStorage instance;

    private final File file;
    /**
     * Never null once the constructor returns.
     */
    private Stored stored;

    private static class Stored {
        @SerializedName("buttons")
        ArrayList<FloatingButton> buttons = new ArrayList<>();
        @SerializedName("groups")
        ArrayList<FloatingButtonGroup> groups = new ArrayList<>();
    }

    private FloatingButtonStorage(Context context) {
        file = new File(context.getFilesDir(), "floating_buttons.json");
        // Any runtime failure while reading or parsing is logged, and the storage starts out
        // empty.
        try {
            stored = JsonUtils.fromJson(FileUtils.readFromFile(file), Stored.class);
        } catch (RuntimeException e) {
            SLLog.e(TAG, "floating buttons not readable: " + e);
        }
        // Covers both a null parse result and the failure above, so stored.buttons and
        // stored.groups start as empty lists.
        if (stored == null) {
            stored = new Stored();
        }
    }

    public static synchronized FloatingButtonStorage getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the long-lived singleton keeps no activity alive.
            instance = new FloatingButtonStorage(context.getApplicationContext());
        }
        return instance;
    }

    /** Replaces the stored buttons and groups; a null list stores an empty one. */
    public synchronized void save(List<FloatingButton> buttons, List<FloatingButtonGroup> groups) {
        // Copies the input, so later changes to the caller's lists do not reach the stored state.
        stored.buttons = buttons != null ? new ArrayList<>(buttons) : new ArrayList<FloatingButton>();
        stored.groups = groups != null ? new ArrayList<>(groups) : new ArrayList<FloatingButtonGroup>();
        // A failed write is only logged. Memory already holds the new lists, so they are served
        // until the process restarts, and after that the file's older contents come back.
        if (!FileUtils.writeToFile(JsonUtils.toJson(stored), file)) {
            SLLog.e(TAG, "floating buttons not saved");
        }
    }

    public synchronized ArrayList<FloatingButton> getFloatingButtons() {
        // Returns a copy, so a caller that adds or removes items does not change the stored list.
        return new ArrayList<>(stored.buttons);
    }

    public synchronized ArrayList<FloatingButtonGroup> getFloatingGroups() {
        return new ArrayList<>(stored.groups);
    }

    /** The buttons to show when the app starts (show_app_start), in stored order. */
    public synchronized ArrayList<FloatingButton> getActiveButtons() {
        ArrayList<FloatingButton> active = new ArrayList<>();
        for (FloatingButton button : stored.buttons) {
            // Only buttons whose showAppStart flag is set are kept; for example, three stored
            // buttons with the flag on the first and third give a list of those two.
            if (button.showAppStart) {
                active.add(button);
            }
        }
        return active;
    }
}
