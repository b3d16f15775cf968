/*
 * Builds a dialog with no title, holding a grid of the apps that accept ACTION_SEND for the file's
 * MIME type. The app itself is left out of the grid. The grid is filled by querying with an intent
 * that has no URI; the real intent, carrying the file's URI from fileUri, is built only when a
 * grid entry or "More…" is tapped. That intent is then handed to start, which shows a toast if it
 * fails and closes the dialog in either case. setData must be called before showing; path and MIME
 * type are kept in saved state so a recreated dialog still works. onStart widens the window to the
 * screen's width.
 */
package com.alraro.lollicam.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Offers a saved photo, GIF or video to the other apps: a grid of the apps that take an
 * ACTION_SEND of the file's MIME type, and "More…" for the system chooser. The file goes out as a
 * content URI of the app's FileProvider with read permission granted.
 */
public class ShareDialog extends DialogFragment {

    private static final String TAG = "ShareDialog";
    /** Authority of the FileProvider declared in the manifest. */
    public static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    private static final String STATE_PATH = "path";
    private static final String STATE_MIME = "mimeType";

    /**
     * Must be set before any target is tapped, because fileUri passes it to new File, which throws
     * NullPointerException on null.
     */
    private String path;
    private String mimeType;

    /** The saved file and its MIME type ("image/jpeg", "image/gif", "video/mp4"). */
    public void setData(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            path = savedInstanceState.getString(STATE_PATH);
            mimeType = savedInstanceState.getString(STATE_MIME);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PATH, path);
        outState.putString(STATE_MIME, mimeType);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with a custom layout. requestWindowFeature has to come before
        // setContentView, or Android throws.
        Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_share, null);
        dialog.setContentView(content);

        // The activity context is captured by the click listeners and by the adapter for inflating
        // the grid items and launching intents.
        final Context context = requireActivity();
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> targets = new ArrayList<>();
        // Matching uses only the action and the MIME type, so no file URI is needed at this point.
        // Flags of 0 mean no extra filtering.
        for (ResolveInfo info : pm.queryIntentActivities(buildSendIntent(null), 0)) {
            // The app itself is not offered.
            if (info.activityInfo != null && !context.getPackageName().equals(info.activityInfo.packageName)) {
                targets.add(info);
            }
        }

        GridView grid = content.findViewById(R.id.share_grid);
        grid.setAdapter(new TargetAdapter(context, targets));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter displays, so the grid and this
                // lookup always agree.
                ResolveInfo info = targets.get(position);
                Intent intent = buildSendIntent(fileUri(context));
                // An explicit component sends the intent straight to the chosen activity, with no
                // system chooser.
                intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                start(context, intent);
            }
        });
        // With no targets, the share_empty view replaces the grid, but "More…" still opens the
        // system chooser.
        content.findViewById(R.id.share_empty).setVisibility(targets.isEmpty() ? View.VISIBLE : View.GONE);
        grid.setVisibility(targets.isEmpty() ? View.GONE : View.VISIBLE);
        content.findViewById(R.id.share_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser gets the same send intent as a grid tap, with its URI and read
                // grant.
                start(context, Intent.createChooser(buildSendIntent(fileUri(context)),
                        context.getString(R.string.dialog_share_title)));
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The grid takes the screen's width, not the dialog's narrow default.
        Dialog dialog = getDialog();
        // getWindow() can be null before the dialog is attached, so the layout is only changed
        // when a window exists.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private Intent buildSendIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType != null ? mimeType : "*/*");
        // The URI is null only for the query in onCreateDialog. Intents that are actually sent
        // always carry the stream and the read grant.
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app open the content URI without holding a permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /** The file as a content URI of the app's FileProvider, or a file URI if it cannot serve it. */
    private Uri fileUri(Context context) {
        File file = new File(path);
        try {
            // The authority is the package name plus ".fileprovider"; for package a.b it is
            // "a.b.fileprovider". getUriForFile throws IllegalArgumentException for a file outside
            // the provider's configured paths.
            return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
        } catch (IllegalArgumentException e) {
            SLLog.w(TAG, "not served by the FileProvider: " + path);
            // Falls back to a plain file URI for files the provider does not cover.
            return Uri.fromFile(file);
        }
    }

    private void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(context, R.string.dialog_share_none, Toast.LENGTH_SHORT).show();
        }
        // Runs whether or not the launch succeeded. The allowing-state-loss variant does not throw
        // if the host has already saved its state.
        dismissAllowingStateLoss();
    }

    /**
     * Binds each ResolveInfo to an icon and a label. Both are loaded through the PackageManager
     * every time a cell is bound.
     */
    private static class TargetAdapter extends BaseAdapter {
        private final Context context;
        private final List<ResolveInfo> targets;
        private final PackageManager pm;

        TargetAdapter(Context context, List<ResolveInfo> targets) {
            this.context = context;
            this.targets = targets;
            this.pm = context.getPackageManager();
        }

        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public Object getItem(int position) {
            return targets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; ids are not stable.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and only new cells are inflated from item_share_target.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.item_share_target, parent, false);
            ResolveInfo info = targets.get(position);
            ((ImageView) view.findViewById(R.id.share_target_icon)).setImageDrawable(info.loadIcon(pm));
            ((TextView) view.findViewById(R.id.share_target_label)).setText(info.loadLabel(pm));
            return view;
        }
    }
}
