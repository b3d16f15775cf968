/*
 * Scans three folders for media files by extension, sorts them newest first and hands the list to
 * a fresh AlbumAdapter, which turns it into rows with day headers and an optional ad row. The grid
 * and the one-column feed are the same RecyclerView: only the span count changes, set on both the
 * layout manager and the adapter so they agree. Selection state lives in the adapter; delete and
 * share turn its positions into indices into contents. load runs when the view is created and
 * again each time the pager selects the album page, replacing the adapter each time.
 */
package com.alraro.lollicam.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.ShareDialog;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeAdFactory;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * MainActivity's album page: the saved photos (save folder), GIFs (gif folder) and videos (save
 * and video folders), newest first with one header per day, through AlbumAdapter. A tap opens the
 * one-column feed at that item; a long press starts select mode, where the selection can be
 * deleted or shared. The list is read again each time the page is shown.
 */
public class AlbumFragment extends Fragment implements AlbumAdapter.OnAlbumItemListener {

    public static final String TAG = "AlbumFragment";
    private static final int GRID_SPAN = 3;
    static final String AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

    private RecyclerView list;
    private GridLayoutManager layoutManager;
    private AlbumAdapter adapter;
    /**
     * Rebuilt by each load; the content indices the adapter reports point into this list.
     */
    private List<MediaContentsModel> contents;
    private View selectBar;
    /**
     * Mirrors the adapter's select mode, which only has a toggle, so the two must change together.
     */
    private boolean selectMode = false;
    /**
     * Set by the ad listener and read right after the request in requestAd.
     */
    private boolean adLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.album_list);
        selectBar = view.findViewById(R.id.album_select_bar);
        layoutManager = new GridLayoutManager(getActivity(), GRID_SPAN);
        // Day headers and the ad row take the whole width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With GRID_SPAN 3 a header or ad row fills a row alone; in the feed the span
                // count is 1, so every row is full width anyway.
                return adapter.isHeaderAt(position) || adapter.isAdAt(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        list.setLayoutManager(layoutManager);
        view.findViewById(R.id.album_delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        view.findViewById(R.id.album_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelected();
            }
        });
        ((ViewPager) getActivity().findViewById(R.id.main_pager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == MainActivity.SCREEN_ALBUM) {
                    load();
                }
            }
        });
        load();
    }

    /** Reads the folders again and shows them as a grid, out of select mode. */
    private void load() {
        // A new list each time; the old adapter and its positions are dropped below.
        contents = new ArrayList<>();
        addFiles(FileUtils.getSaveDir());
        addFiles(FileUtils.getGifDir());
        addFiles(FileUtils.getVideoDir());
        // Descending by date: for a at time 3 and b at time 5, b.compareTo(a) is positive, so a
        // sorts after b.
        Collections.sort(contents, new Comparator<MediaContentsModel>() {
            @Override
            public int compare(MediaContentsModel a, MediaContentsModel b) {
                return b.getDate().compareTo(a.getDate());
            }
        });
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "load " + contents.size());
        }
        // Runs while the previous adapter is still set. On the first load selectMode is already
        // false, so the still-null adapter is not touched; later loads end select mode on the old
        // adapter and hide the bar.
        setSelectMode(false);
        boolean adsEnabled = AppPreferences.getInstance(getActivity()).isAdEnabled();
        adapter = new AlbumAdapter(getActivity(), contents, this, null, adsEnabled);
        adapter.setSpanCount(GRID_SPAN);
        // Resetting both spans means a reload always lands back on the grid, even from the feed.
        layoutManager.setSpanCount(GRID_SPAN);
        list.setAdapter(adapter);
        if (adsEnabled) {
            requestAd();
        }
    }

    private void addFiles(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles gives null for a missing or unreadable folder; that folder simply adds
        // nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            String mimeType = null;
            // endsWith is case-sensitive, so only lowercase extensions are listed; any other file
            // is skipped.
            if (name.endsWith(".jpg")) {
                mimeType = "image/jpeg";
            } else if (name.endsWith(".gif")) {
                mimeType = "image/gif";
            } else if (name.endsWith(".mp4") && !name.startsWith("encoded_video_")) {
                // encoded_video_N.mp4 are the recorded segments, not saved videos.
                mimeType = "video/mp4";
            }
            if (mimeType == null) {
                continue;
            }
            MediaContentsModel item = new MediaContentsModel();
            item.setMimeType(mimeType);
            item.setFilePath(file.getAbsolutePath());
            // Images use their own file as the thumbnail; for videos readVideo replaces it only
            // when a frame could be saved.
            item.setThumbnailUrl(file.getAbsolutePath());
            item.setFileSize(file.length());
            item.setDate(new Date(file.lastModified()));
            if (mimeType.equals("video/mp4")) {
                readVideo(item, file);
            }
            contents.add(item);
        }
    }

    /** A video's duration, and a still frame in the cache as its grid thumbnail when one can be made. */
    private void readVideo(MediaContentsModel item, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The metadata is a string of milliseconds; a non-numeric value throws
                // NumberFormatException, a RuntimeException caught below, and the duration stays
                // unset.
                item.setDuration(Long.parseLong(duration));
            }
            retriever.release();
        } catch (RuntimeException | IOException e) {
            SLLog.w(TAG, "no duration for " + file);
        }
        // The cache name follows the file name, e.g. clip.mp4 gives album_clip.mp4.jpg; an
        // existing file is reused, so each frame is extracted once per name.
        File thumb = new File(getActivity().getCacheDir(), "album_" + file.getName() + ".jpg");
        if (!thumb.exists()) {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            if (frame == null) {
                // No frame: the thumbnail stays the video's own path.
                return;
            }
            try (OutputStream out = new FileOutputStream(thumb)) {
                // JPEG at quality 90.
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                SLLog.w(TAG, "no thumbnail for " + file);
                return;
            }
        }
        item.setThumbnailUrl(thumb.getAbsolutePath());
    }

    /** The ad row keeps the adapter's placeholder until a native ad loads. */
    private void requestAd() {
        // Reset first so the check after the request reflects only this request's callback.
        adLoaded = false;
        View adView = NativeAdFactory.getNativeAdView(getActivity(), AD_UNIT_ID, list, new CustomEventNative.CustomEventNativeListener() {
            @Override
            public void onNativeAdLoaded(StaticNativeAd nativeAd) {
                adLoaded = true;
            }

            @Override
            public void onNativeAdFailed(NativeErrorCode errorCode) {
                SLLog.i(TAG, "no album ad: " + errorCode);
            }
        });
        // The view is attached only if onNativeAdLoaded has already run by the time
        // getNativeAdView returns; otherwise the placeholder stays.
        if (adLoaded) {
            adapter.setAdView(adView);
        }
    }

    private void setSelectMode(boolean on) {
        // Only a real change toggles the adapter, since toggling twice would undo itself; the bar
        // is set on every call.
        if (selectMode != on) {
            selectMode = on;
            adapter.toggleSelectMode();
        }
        selectBar.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void setFeed(boolean feed, int position) {
        int span = feed ? 1 : GRID_SPAN;
        layoutManager.setSpanCount(span);
        adapter.setSpanCount(span);
        // Offset 0 puts the given position at the top, so the tapped item opens the feed and the
        // first visible item reopens the grid.
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    /** Back on the album page: the feed goes back to the grid, select mode ends. False when neither is on. */
    public boolean handleBack() {
        if (selectMode) {
            setSelectMode(false);
            return true;
        }
        // Span 1 is the feed.
        if (layoutManager.getSpanCount() == 1) {
            setFeed(false, layoutManager.findFirstVisibleItemPosition());
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(int position) {
        // A tap inside the feed does nothing.
        if (layoutManager.getSpanCount() != 1) {
            setFeed(true, position);
        }
    }

    @Override
    public void onItemLongClick(int position) {
        // The long-pressed item becomes the first selection; further long presses in select mode
        // are ignored.
        if (!selectMode) {
            setSelectMode(true);
            adapter.selectItem(position);
        }
    }

    @Override
    public void onSelectionChanged(int position, boolean selected) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onSelectionChanged " + position + " " + selected);
        }
    }

    /** Content indices of the selected items, highest first, so removing one keeps the others valid. */
    private List<Integer> selectedContents() {
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Adapter positions include headers and the ad row, which are skipped; only item rows
            // map to content indices.
            if (!adapter.isHeaderAt(i) && !adapter.isAdAt(i) && adapter.isItemSelected(i)) {
                selected.add(adapter.getContentIndex(i));
            }
        }
        // E.g. indices 2, 7, 4 become 7, 4, 2: removing 7 first leaves 4 and 2 still pointing at
        // the same items.
        Collections.sort(selected, Collections.<Integer>reverseOrder());
        return selected;
    }

    private void deleteSelected() {
        for (int index : selectedContents()) {
            MediaContentsModel item = contents.get(index);
            FileUtils.deleteFile(item.getFilePath());
            // Only video thumbnails in the cache differ from the file path; images must not be
            // deleted twice.
            if (!item.getThumbnailUrl().equals(item.getFilePath())) {
                FileUtils.deleteFile(item.getThumbnailUrl());
            }
            // removeItem takes the content index, not the adapter position.
            adapter.removeItem(index);
        }
        // Ends select mode after the whole selection is gone.
        setSelectMode(false);
    }

    private void shareSelected() {
        ArrayList<Uri> uris = new ArrayList<>();
        String mimeType = null;
        for (int index : selectedContents()) {
            MediaContentsModel item = contents.get(index);
            // Inserting at the front reverses the descending indices, e.g. 7, 4, 2 becomes 2, 4,
            // 7, so the URIs come newest first.
            uris.add(0, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ShareDialog.FILE_PROVIDER_SUFFIX, new File(item.getFilePath())));
            mimeType = mimeType == null || mimeType.equals(item.getMimeType()) ? item.getMimeType() : "*/*";
        }
        // Nothing selected sends no intent.
        if (uris.isEmpty()) {
            return;
        }
        Intent intent;
        // One item goes as a single stream, several as a list.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        // Lets the chosen app read the FileProvider URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.album_share_title)));
    }
}
