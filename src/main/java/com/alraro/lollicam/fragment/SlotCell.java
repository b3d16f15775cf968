/*
 * Holds the views of one filter or sticker panel cell and fills them either from a sticker's info
 * or from a category. Both bind methods go through show for the thumbnail, title and selection
 * mark, then set the download, progress and favorite marks. Recycled holders are bound again, so
 * every bind sets each mark's visibility; a previous item's state then never lingers.
 */
package com.alraro.lollicam.fragment;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.data.ItemData;
import com.alraro.lollicam.data.StickerInfo;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * One cell of the filter and sticker panels (layout cell_slot_item). The item's download status
 * is kept in StickerInfo.locale: "need_download" (or "failed") shows the download mark,
 * "downloading" the spinner, "normal" neither.
 */
class SlotCell extends RecyclerView.ViewHolder {

    final SimpleDraweeView thumb;
    final TextView name;
    final View download;
    final View progress;
    final View selected;
    final View favorite;

    SlotCell(ViewGroup parent) {
        // The view is inflated with attach set to false because the RecyclerView attaches the
        // holder's view itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_slot_item, parent, false));
        thumb = itemView.findViewById(R.id.slot_item_thumb);
        name = itemView.findViewById(R.id.slot_item_name);
        download = itemView.findViewById(R.id.slot_item_download);
        progress = itemView.findViewById(R.id.slot_item_progress);
        selected = itemView.findViewById(R.id.slot_item_selected);
        favorite = itemView.findViewById(R.id.slot_item_favorite);
    }

    void bind(StickerInfo info, boolean isSelected, boolean isFavorite) {
        show(info.thumbnail, info.name, isSelected);
        // Any status other than "downloading" and "normal", including null or "failed", shows the
        // download mark; e.g. "failed" makes download visible and progress gone. TextUtils.equals
        // tolerates a null locale.
        boolean downloading = TextUtils.equals(info.locale, "downloading");
        boolean ready = TextUtils.equals(info.locale, "normal");
        download.setVisibility(!ready && !downloading ? View.VISIBLE : View.GONE);
        progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        favorite.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
    }

    /** A category tab: its thumbnail and title, no download state. */
    void bind(ItemData category, boolean isSelected) {
        show(category.thumbnail, category.title, isSelected);
        download.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        favorite.setVisibility(View.GONE);
    }

    private void show(String thumbnail, String title, boolean isSelected) {
        if (thumbnail != null) {
            // A thumbnail starting with "/" is an absolute local path and becomes a file Uri;
            // anything else, such as an http URL, is parsed as it stands.
            thumb.setImageURI(thumbnail.startsWith("/") ? Uri.fromFile(new File(thumbnail)) : Uri.parse(thumbnail));
        } else {
            // Clearing the image keeps a recycled cell from showing the previous item's thumbnail;
            // the cast picks the Uri overload.
            thumb.setImageURI((Uri) null);
        }
        name.setText(title);
        selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }
}
