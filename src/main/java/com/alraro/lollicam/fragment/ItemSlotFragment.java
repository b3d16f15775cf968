package com.alraro.lollicam.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.StickerInfo;
import com.alraro.lollicam.enums.CameraRatioType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The sticker panel of the camera screen (MainFragment's R.id.frag_effect): a row of categories and
 * the stickers of the chosen one. A category is addressed by its index (row) and a sticker by its
 * position in the category (column), as MainFragment's slots keep them. A tap on a sticker, a long
 * press (remove) and "download all" go to the host through ItemSlotListener; the host reports
 * downloads back (startDownload, onItemDownloaded, setSlotState) and marks the stickers in use
 * (setItemSelected, unselectItem, clearSelection). The marketing partner's category opens only for
 * a registered member: for others the host is asked (onMarketingCategorySelected) and
 * restoreSlots follows.
 */
public class ItemSlotFragment extends BaseFragment {

    public interface ItemSlotListener {
        void onSlotItemClick(StickerInfo info, int index, int pos);

        void onSlotItemRemove(StickerInfo info, int index, int pos);

        /** The marketing category was chosen by a user who is not registered. */
        void onMarketingCategorySelected(ItemData itemData);

        void onDownloadAllClick(View btnLoadAll, int index);
    }

    private ItemSlotListener listener;
    private final List<ItemData> categories = new ArrayList<>();
    private final List<ItemData> geoItems = new ArrayList<>();
    /** Stickers in use, as "row:index". */
    private final Set<String> selected = new HashSet<>();
    private int currentCategory = 0;
    private int pendingCategory = -1;
    private boolean animating = false;

    private View rootView;
    private View messageView;
    private View downloadAllButton;
    private RecyclerView categoryView;

    private final RecyclerView.Adapter<SlotCell> categoryAdapter = new RecyclerView.Adapter<SlotCell>() {
        @Override
        public SlotCell onCreateViewHolder(ViewGroup parent, int viewType) {
            final SlotCell cell = new SlotCell(parent);
            cell.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCategoryClick(cell.getAdapterPosition());
                }
            });
            return cell;
        }

        @Override
        public void onBindViewHolder(SlotCell cell, int position) {
            cell.bind(getCategory(position), position == currentCategory);
        }

        @Override
        public int getItemCount() {
            return categories.size() + geoItems.size();
        }
    };

    private final RecyclerView.Adapter<SlotCell> itemAdapter = new RecyclerView.Adapter<SlotCell>() {
        @Override
        public SlotCell onCreateViewHolder(ViewGroup parent, int viewType) {
            final SlotCell cell = new SlotCell(parent);
            cell.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = cell.getAdapterPosition();
                    if (listener != null && pos >= 0) {
                        listener.onSlotItemClick(currentItems().get(pos), currentCategory, pos);
                    }
                }
            });
            cell.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = cell.getAdapterPosition();
                    if (listener != null && pos >= 0) {
                        listener.onSlotItemRemove(currentItems().get(pos), currentCategory, pos);
                    }
                    return true;
                }
            });
            return cell;
        }

        @Override
        public void onBindViewHolder(SlotCell cell, int position) {
            cell.bind(currentItems().get(position), selected.contains(currentCategory + ":" + position), false);
        }

        @Override
        public int getItemCount() {
            return currentItems().size();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof ItemSlotListener) {
            listener = (ItemSlotListener) getParentFragment();
        } else if (context instanceof ItemSlotListener) {
            listener = (ItemSlotListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_slot, container, false);
        messageView = rootView.findViewById(R.id.slot_message);
        categoryView = rootView.findViewById(R.id.item_category_list);
        categoryView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        categoryView.setAdapter(categoryAdapter);
        RecyclerView itemView = rootView.findViewById(R.id.item_grid);
        itemView.setLayoutManager(new GridLayoutManager(context, 5));
        itemView.setAdapter(itemAdapter);
        downloadAllButton = rootView.findViewById(R.id.item_download_all);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && hasCategory(currentCategory)) {
                    v.setSelected(true);
                    listener.onDownloadAllClick(v, currentCategory);
                }
            }
        });
        return rootView;
    }

    public void setCategories(List<ItemData> items) {
        categories.clear();
        categories.addAll(items);
        onCategoriesChanged();
    }

    /** Location categories, shown after the others while the user is in a geofence. */
    public void setGeoItems(List<ItemData> items) {
        geoItems.clear();
        geoItems.addAll(items);
        onCategoriesChanged();
    }

    public void clearGeoItems() {
        geoItems.clear();
        onCategoriesChanged();
    }

    /** The sticker at this row and column, or null. */
    public StickerInfo getItem(int row, int column) {
        int index = getItemIndex(row, column);
        return index >= 0 ? getCategory(row).items.get(index) : null;
    }

    /** Index in category row of the sticker whose position is column; -1 when there is none. */
    public int getItemIndex(int row, int column) {
        if (!hasCategory(row)) {
            return -1;
        }
        List<StickerInfo> items = getCategory(row).items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).position == column) {
                return i;
            }
        }
        return -1;
    }

    public void setItemSelected(int row, int index) {
        selected.add(row + ":" + index);
        refreshItem(row, index);
    }

    public void unselectItem(int row, int column) {
        int index = getItemIndex(row, column);
        selected.remove(row + ":" + index);
        refreshItem(row, index);
    }

    public void clearSelection() {
        selected.clear();
        itemAdapter.notifyDataSetChanged();
    }

    public int getSlotHeight() {
        if (rootView != null && rootView.getHeight() > 0) {
            return rootView.getHeight();
        }
        return (int) getResources().getDimension(R.dimen.item_fragment_height);
    }

    /** The category whose uuid or title is key (e.g. "History"); -1 when there is none. */
    public int indexOfCategory(String key) {
        for (int i = 0; i < categories.size() + geoItems.size(); i++) {
            ItemData category = getCategory(i);
            if (TextUtils.equals(category.uuid, key) || TextUtils.equals(category.title, key)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfItem(int category, String id) {
        if (!hasCategory(category)) {
            return -1;
        }
        List<StickerInfo> items = getCategory(category).items;
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).id, id)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the category is the marketing partner's (the one stored as the marketing mode). */
    public boolean isMarketingCategory(int category) {
        String key = AppPreferences.getInstance(context).getMarketingModeEnable();
        if (TextUtils.isEmpty(key) || !hasCategory(category)) {
            return false;
        }
        return TextUtils.equals(getCategory(category).uuid, key) || TextUtils.equals(getCategory(category).title, key);
    }

    public boolean isAnimating() {
        return animating;
    }

    /** The host has shown the panel: it slides up into place. */
    public void onShown() {
        if (rootView == null) {
            return;
        }
        animating = true;
        rootView.setTranslationY(getSlotHeight());
        rootView.animate().translationY(0).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating = false;
            }
        });
        refresh();
    }

    public void refresh() {
        categoryAdapter.notifyDataSetChanged();
        itemAdapter.notifyDataSetChanged();
    }

    public void refreshItem(int category, int index) {
        if (category == currentCategory && index >= 0 && index < currentItems().size()) {
            itemAdapter.notifyItemChanged(index);
        }
    }

    /** Empties the panel; the host loads the categories again. */
    public void reset() {
        categories.clear();
        geoItems.clear();
        selected.clear();
        currentCategory = 0;
        pendingCategory = -1;
        refresh();
    }

    /**
     * After the marketing dialog: the category that asked for it opens when the user is now
     * registered; otherwise the panel stays where it was.
     */
    public void restoreSlots() {
        if (pendingCategory >= 0 && AppPreferences.getInstance(context).isMarketingAmwayRegistered()) {
            showCategory(pendingCategory);
        }
        pendingCategory = -1;
        refresh();
    }

    /** Opens the category whose uuid or title is key, scrolling its tab into view. */
    public void selectCategory(String key, boolean smoothScroll) {
        int index = indexOfCategory(key);
        if (index < 0) {
            return;
        }
        showCategory(index);
        if (categoryView != null) {
            if (smoothScroll) {
                categoryView.smoothScrollToPosition(index);
            } else {
                categoryView.scrollToPosition(index);
            }
        }
    }

    /** A launch from the landing page opens the marketing category. */
    public void selectLandingCategory() {
        String key = AppPreferences.getInstance(context).getMarketingModeEnable();
        if (!TextUtils.isEmpty(key)) {
            selectCategory(key, false);
        }
    }

    /** Sets the download status ("need_download", "downloading", "normal") of one sticker. */
    public void setSlotState(int category, int index, String state) {
        if (!hasCategory(category) || index < 0 || index >= getCategory(category).items.size()) {
            return;
        }
        getCategory(category).items.get(index).locale = state;
        refreshItem(category, index);
    }

    public void startDownload(int category, int index) {
        setSlotState(category, index, "downloading");
    }

    public void onItemDownloaded(int category, int index) {
        setSlotState(category, index, "normal");
        if (downloadAllButton != null) {
            downloadAllButton.setSelected(false);
        }
    }

    /** No categories could be loaded for want of a network: the panel says so while it is empty. */
    public void onNetworkUnavailable() {
        if (messageView != null && categories.isEmpty()) {
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /** Over the full-screen preview the panel is see-through; below a 3:4 or 1:1 preview it is solid. */
    public void onRatioChanged(CameraRatioType ratio) {
        if (rootView != null) {
            rootView.setBackgroundColor(ratio == CameraRatioType.RATIO_FULL ? 0x99000000 : Color.BLACK);
        }
    }

    private void onCategoryClick(int index) {
        if (!hasCategory(index)) {
            return;
        }
        if (isMarketingCategory(index) && !AppPreferences.getInstance(context).isMarketingAmwayRegistered()) {
            pendingCategory = index;
            if (listener != null) {
                listener.onMarketingCategorySelected(getCategory(index));
            }
            return;
        }
        showCategory(index);
    }

    private void showCategory(int index) {
        currentCategory = index;
        refresh();
    }

    private void onCategoriesChanged() {
        if (currentCategory >= categories.size() + geoItems.size()) {
            currentCategory = 0;
        }
        if (messageView != null && !categories.isEmpty()) {
            messageView.setVisibility(View.GONE);
        }
        refresh();
    }

    private boolean hasCategory(int index) {
        return index >= 0 && index < categories.size() + geoItems.size();
    }

    private ItemData getCategory(int index) {
        return index < categories.size() ? categories.get(index) : geoItems.get(index - categories.size());
    }

    private List<StickerInfo> currentItems() {
        if (!hasCategory(currentCategory) || getCategory(currentCategory).items == null) {
            return new ArrayList<>();
        }
        return getCategory(currentCategory).items;
    }
}
