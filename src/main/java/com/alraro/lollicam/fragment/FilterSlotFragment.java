package com.alraro.lollicam.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.enums.CameraRatioType;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter panel of the camera screen (MainFragment's R.id.frag_filter). It lists the filters in
 * use followed by the ones still to download. A tap on a downloaded filter applies it, a second tap
 * on the applied one opens the strength bar with the vignette switches, a tap on one that is not
 * downloaded asks for the download, and a long press marks or unmarks a favourite. The host
 * (MainFragment, or the activity) hears all of it through FilterSlotListener.
 */
public class FilterSlotFragment extends BaseFragment {

    public interface FilterSlotListener {
        /** A filter that is not downloaded yet was tapped: start its download. */
        void onFilterSelected(StickerInfo info, int position);

        /** A downloaded filter was tapped: apply it. */
        void onFilterApplyRequested(StickerInfo info, int position);

        void onFilterFavoriteChanged(StickerInfo info, boolean isFavorite);

        void onStrengthChanged(int strength);

        void onVignetteChanged(boolean isVignette);

        void onBlurVignetteChanged(boolean isBlurVignette);
    }

    private FilterSlotListener listener;
    private final List<StickerInfo> filters = new ArrayList<>();
    private int currentIndex = 0;
    private boolean animating = false;

    private View rootView;
    private View strengthBar;
    private SeekBar strengthSeekBar;
    private View messageView;
    private RecyclerView listView;
    private final RecyclerView.Adapter<SlotCell> adapter = new RecyclerView.Adapter<SlotCell>() {
        @Override
        public SlotCell onCreateViewHolder(ViewGroup parent, int viewType) {
            final SlotCell cell = new SlotCell(parent);
            cell.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFilterClick(cell.getAdapterPosition());
                }
            });
            cell.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleFavorite(cell.getAdapterPosition());
                    return true;
                }
            });
            return cell;
        }

        @Override
        public void onBindViewHolder(SlotCell cell, int position) {
            StickerInfo info = filters.get(position);
            cell.bind(info, position == currentIndex, ContentsDatabase.getInstance().isFavorite(info.id));
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof FilterSlotListener) {
            listener = (FilterSlotListener) getParentFragment();
        } else if (context instanceof FilterSlotListener) {
            listener = (FilterSlotListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filter_slot, container, false);
        strengthBar = rootView.findViewById(R.id.filter_strength_bar);
        messageView = rootView.findViewById(R.id.slot_message);
        listView = rootView.findViewById(R.id.filter_list);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        listView.setAdapter(adapter);

        strengthSeekBar = rootView.findViewById(R.id.filter_strength_seekbar);
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Each filter keeps its own strength; the host restores it when the filter is chosen again.
                StickerInfo info = getItem(currentIndex);
                if (info != null) {
                    AppPreferences.getInstance(context).setFilterStrength(info.id, progress);
                }
                if (listener != null) {
                    listener.onStrengthChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        CheckBox vignette = rootView.findViewById(R.id.filter_vignette);
        vignette.setChecked(AppPreferences.getInstance(context).isFilterVignettingSelected());
        vignette.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(context).setFilterVignettingSelected(isChecked);
                if (listener != null) {
                    listener.onVignetteChanged(isChecked);
                }
            }
        });
        CheckBox blur = rootView.findViewById(R.id.filter_blur_vignette);
        blur.setChecked(AppPreferences.getInstance(context).isFilterBlurSelected());
        blur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(context).setFilterBlurSelected(isChecked);
                if (listener != null) {
                    listener.onBlurVignetteChanged(isChecked);
                }
            }
        });
        return rootView;
    }

    /** The list shown: the filters in use, then the ones available to download. */
    public void setFilters(List<StickerInfo> available, List<StickerInfo> inUse) {
        filters.clear();
        filters.addAll(inUse);
        filters.addAll(available);
        if (currentIndex >= filters.size()) {
            currentIndex = 0;
        }
        if (messageView != null && !filters.isEmpty()) {
            messageView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    public int getCount() {
        return filters.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** The filter at index, or null past either end. */
    public StickerInfo getItem(int index) {
        if (index < 0 || index >= filters.size()) {
            return null;
        }
        return filters.get(index);
    }

    /**
     * The first index from {@code from} on (towards the end when forward, else towards the start)
     * whose download status is {@code status}; -1 when there is none before the end.
     */
    public int findIndex(int from, String status, boolean forward) {
        for (int i = from; i >= 0 && i < filters.size(); i += forward ? 1 : -1) {
            if (TextUtils.equals(filters.get(i).locale, status)) {
                return i;
            }
        }
        return -1;
    }

    /** Marks the filter at index as the applied one; the host applies it. */
    public void selectIndex(int index) {
        int old = currentIndex;
        currentIndex = index;
        adapter.notifyItemChanged(old);
        adapter.notifyItemChanged(index);
    }

    /** Marks the filter with this id as the applied one, when it is in the list. */
    public void selectFilter(String id) {
        for (int i = 0; i < filters.size(); i++) {
            if (TextUtils.equals(filters.get(i).id, id)) {
                selectIndex(i);
                return;
            }
        }
    }

    public void scrollTo(int index) {
        if (listView != null && index >= 0 && index < filters.size()) {
            listView.scrollToPosition(index);
        }
    }

    public void setStrength(int strength) {
        if (strengthSeekBar != null) {
            strengthSeekBar.setProgress(strength);
        }
    }

    public boolean isStrengthBarShown() {
        return strengthBar != null && strengthBar.getVisibility() == View.VISIBLE;
    }

    public void hideStrengthBar() {
        if (strengthBar != null) {
            strengthBar.setVisibility(View.GONE);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    /** The host has shown the panel: it slides up into place. */
    public void prepareShow() {
        if (rootView == null) {
            return;
        }
        animating = true;
        rootView.setTranslationY(rootView.getHeight());
        rootView.animate().translationY(0).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating = false;
            }
        });
        scrollTo(currentIndex);
    }

    /** Slides the panel down and hides it. */
    public void prepareHide() {
        if (rootView == null) {
            return;
        }
        animating = true;
        hideStrengthBar();
        rootView.animate().translationY(rootView.getHeight()).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating = false;
                if (isAlive()) {
                    getFragmentManager().beginTransaction().hide(FilterSlotFragment.this).commitAllowingStateLoss();
                }
                rootView.setTranslationY(0);
            }
        });
    }

    /** The filter at index changed (its download started or ended). */
    public void refreshSlot(int index) {
        if (index >= 0 && index < filters.size()) {
            adapter.notifyItemChanged(index);
        }
    }

    /** Empties the panel; the host loads the filters again. */
    public void reset() {
        filters.clear();
        currentIndex = 0;
        hideStrengthBar();
        adapter.notifyDataSetChanged();
    }

    /** No filters could be loaded for want of a network: the panel says so while it is empty. */
    public void onNetworkUnavailable() {
        if (messageView != null && filters.isEmpty()) {
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /** Over the full-screen preview the panel is see-through; below a 3:4 or 1:1 preview it is solid. */
    public void setCameraRatio(CameraRatioType ratio) {
        if (rootView != null) {
            rootView.setBackgroundColor(ratio == CameraRatioType.RATIO_FULL ? 0x99000000 : Color.BLACK);
        }
    }

    private void onFilterClick(int position) {
        StickerInfo info = getItem(position);
        if (info == null || listener == null) {
            return;
        }
        if (TextUtils.equals(info.locale, "normal")) {
            // slot 0 is marked before any filter is applied (first run): only the applied one opens the bar
            StickerInfo applied = AppPreferences.getInstance(context).getLastFilter();
            if (position == currentIndex && applied != null && TextUtils.equals(applied.id, info.id)) {
                strengthBar.setVisibility(isStrengthBarShown() ? View.GONE : View.VISIBLE);
                return;
            }
            selectIndex(position);
            hideStrengthBar();
            setStrength(AppPreferences.getInstance(context).getFilterStrength(info.id));
            listener.onFilterApplyRequested(info, position);
        } else if (!TextUtils.equals(info.locale, "downloading")) {
            listener.onFilterSelected(info, position);
        }
    }

    private void toggleFavorite(int position) {
        StickerInfo info = getItem(position);
        if (info == null) {
            return;
        }
        boolean favorite = !ContentsDatabase.getInstance().isFavorite(info.id);
        if (listener != null) {
            listener.onFilterFavoriteChanged(info, favorite);
        }
        adapter.notifyItemChanged(position);
    }
}
