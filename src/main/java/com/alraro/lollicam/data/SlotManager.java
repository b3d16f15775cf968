/*
 * Manages the stickers currently applied, as an ordered list of slots capped at one or, in
 * multi-sticker mode, three. Adding past the cap evicts the oldest slot, except that a new 3D
 * sticker replaces an existing 3D one. Among slots with trackingLevel above zero, one is kept as
 * primary and updated on every add and removal. Most list access locks on the list itself.
 */
package com.alraro.lollicam.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLLog;

import java.util.ArrayList;
import java.util.List;

public class SlotManager {

    private final Context context;

    /**
     * A slot with trackingLevel above zero, or null when none is held; set by updatePrimarySlot
     * and reassigned by releaseIfPrimary.
     */
    private SlotItemData primarySlot = null;
    private final List<SlotItemData> slots;

    /**
     * Set by setLastInfo while a tracked slot is held; cleared when a tracked slot is added, when
     * removeSlot empties the list, or by clear.
     */
    private boolean refreshPending = false;
    private boolean multiSlot = false;
    private int maxSlots = 1;

    private StickerInfo lastInfo;
    private StickerInfo selectedInfo;

    /**
     * Set true when a sticky sticker is added; only setTracked clears it, not clear or removeSlot.
     */
    private boolean tracked = false;

    private boolean triggerHintEnabled = true;

    public SlotManager(Context context) {
        this.context = context;

        slots = new ArrayList<SlotItemData>();

        lastInfo = null;

        // The initial cap comes from the saved multi-sticker preference.
        multiSlot = AppPreferences.getInstance(context).isMultiStickerMode();

        if (multiSlot) {
            maxSlots = 3;
        } else {
            maxSlots = 1;
        }
    }

    /**
     * Turning multi mode on clears all slots if any is invalid. Turning it off lowers the cap
     * without removing slots already held, so a later add evicts one and keeps the count
     * unchanged.
     */
    public void setMultiSlot(boolean value) {
        multiSlot = value;
        if (multiSlot) {
            maxSlots = 3;
            clearIfInvalid();
        } else {
            maxSlots = 1;
        }
    }

    public void clearIfInvalid() {
        synchronized (slots) {

            boolean clear = false;
            // One invalid slot is enough to clear every slot, not just the invalid ones.
            for (SlotItemData slot : slots) {
                if (slot.isInvalid()) {
                    clear = true;
                    break;
                }
            }

            if (clear) {
                clear();
            }
        }
    }

    public boolean isMultiSlot() {
        return multiSlot;
    }

    public void setSelectedInfo(StickerInfo selectedInfo) {
        this.selectedInfo = selectedInfo;
    }

    public StickerInfo getSelectedInfo() {
        return  selectedInfo;
    }

    public boolean isEmptyAndSelected() {
        return slots.size() == 0 && selectedInfo != null;
    }

    /**
     * Any tracked slot marks a refresh as pending; this loop never resets the flag to false.
     */
    public void setLastInfo(StickerInfo info) {

        lastInfo = info;

        synchronized (slots) {
            for (SlotItemData item : slots) {
                if (item.info.trackingLevel > 0) {
                    refreshPending = true;
                }
            }
        }
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * Returns the slot this add displaced, or null. With cap 3 and [A, 3D C], adding 3D D puts D
     * at C's index and returns C; with cap 3 and three 2D slots, adding E evicts and returns index
     * 0.
     */
    public SlotItemData addSlot(@NonNull SlotItemData slot) {

        // Adding a tracked sticker satisfies a pending refresh; the refresh and sticky flags
        // change before the lock is taken.
        if (slot.info.trackingLevel > 0) {
            refreshPending = false;
        }

        if (slot.info.sticky) {
            tracked = true;
        }

        synchronized (slots) {

            SlotItemData replaced = null;

            int target = 0;

            // ONLY 1 slot for 3D item
            if (TextUtils.equals(slot.info.type, "3D")) {
                for (int i = 0; i < slots.size(); i++) {
                    SlotItemData item = slots.get(i);
                    if (TextUtils.equals(item.info.type, "3D")) {
                        replaced = item;
                        target = i;
                        break;
                    }
                }
            }

            if (slots.size() < maxSlots) {
                // With a cap of 1 and room left, the list is empty, so replaced is null here and
                // the slot is appended.
                if (maxSlots > 1 && replaced != null) {
                    // Replace the existing 3D slot
                    slots.set(target, slot);
                    // Release runs after the list changes so its search sees the new contents;
                    // updatePrimarySlot then overrides that choice when the new slot is tracked.
                    releaseIfPrimary(replaced);
                    updatePrimarySlot(slot);
                } else {
                    slots.add(slot);
                    updatePrimarySlot(slot);
                }
            } else {
                if (replaced != null) {
                    slots.set(target, slot);
                    releaseIfPrimary(replaced);
                    updatePrimarySlot(slot);
                } else {
                    // Full and nothing to replace: the oldest slot, at index 0, is evicted.
                    replaced = slots.remove(0);
                    releaseIfPrimary(replaced);
                    slots.add(slot);
                    updatePrimarySlot(slot);
                }
            }

            return replaced;

        }
    }

    /**
     * Returns null when idx is at or past the end.
     */
    public SlotItemData removeSlot(int idx) {

        synchronized (slots) {
            if (slots.size() > idx) {
                SlotItemData removed = slots.remove(idx);
                releaseIfPrimary(removed);
                if (slots.size() == 0) {
                    refreshPending = false;
                }

                return removed;
            } else {
                return null;
            }
        }
    }

    public void clear() {

        synchronized (slots) {
            primarySlot = null;
            refreshPending = false;
            slots.clear();
        }
    }

    /**
     * Called inside the lock held by addSlot and removeSlot; Java monitors are reentrant, so
     * locking again doesn't block. The downward loop has no break, so the last match, the
     * lowest-index tracked slot, becomes primary: with tracked slots at 0 and 2, slot 0 wins.
     */
    private void releaseIfPrimary(SlotItemData slot) {
        synchronized (slots) {
            if (primarySlot != null && primarySlot.equals(slot)) {
                primarySlot = null;
                for (int i = slots.size() - 1; i >= 0; i--) {
                    if (slots.get(i).info.trackingLevel > 0) {
                        primarySlot = slots.get(i);
                    }
                }
            }
        }
    }

    /**
     * Both branches do the same thing: a tracked slot becomes primary, and an untracked one leaves
     * the current primary in place.
     */
    private void updatePrimarySlot(@NonNull SlotItemData slot) {

        if (slot.info == null) {
            return;
        }

        if (slots.size() == 1) {
            if (slot.info.trackingLevel > 0) {
                primarySlot = slot;
            }
        } else {
            if (slot.info.trackingLevel > 0) {
                primarySlot = slot;
            }
        }
    }

    public SlotItemData getPrimarySlot() {
        return primarySlot;
    }

    /**
     * Returns the first slot at that grid cell, or -1.
     */
    public int indexOfSlot(int row, int column) {

        synchronized (slots) {
            for (int i = 0; i < slots.size(); i++) {
                SlotItemData slot = slots.get(i);
                if (slot.row == row && slot.column == column) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * True when any slot's info id starts with "ID_"; null ids are skipped.
     */
    public boolean hasIdSlot() {

        synchronized (slots) {
            if (slots.size() > 0) {
                for (SlotItemData slot : slots) {
                    final String id = slot.info.id;
                    if (id != null) {
                        if (id.startsWith("ID_")) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public int getSlotCount() {
        synchronized (slots) {
            return slots.size();
        }
    }

    /**
     * Returns the live list; the lock covers only the return, not the caller's later iteration or
     * changes.
     */
    public List<SlotItemData> getSlots() {

        synchronized (slots) {
            return slots;
        }
    }

    /**
     * Fills each entry from info.thumbnail, in list order.
     */
    public String[] getSlotNames() {

        synchronized (slots) {
            String[] names = new String[slots.size()];

            for (int i = 0; i < names.length; i++) {
                names[i] = slots.get(i).info.thumbnail;
            }

            return names;
        }
    }

    public SlotItemData getSlot(int idx) {

        synchronized (slots) {
            if (idx < slots.size() && idx >= 0) {
                return slots.get(idx);
            }

            return null;
        }
    }

    public boolean hasActiveItem() {

        synchronized (slots) {
            for (SlotItemData slot : slots) {
                if (slot.info.trackingLevel > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasSpecialItem() {

        synchronized (slots) {
            for (SlotItemData slot : slots) {
                if (slot.info.columnCount > 0 || slot.info.rowCount > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /** Trigger hints (open mouth, raise head) apply to face-tracked stickers until one was shown. */
    public boolean hasTriggerEvent() {
        // Stays true while any tracked slot is held, until setTriggerHintEnabled(false) is called.
        return triggerHintEnabled && hasActiveItem();
    }

    public void setTriggerHintEnabled(boolean enabled) {
        triggerHintEnabled = enabled;
    }

    /** Sprite stickers (frames in rows and columns) are drawn as stills, so they restrict video. */
    public boolean isVideoRestricted() {
        return hasSpecialItem();
    }

    public boolean isTracked() {
        return tracked;
    }

    public void setTracked(boolean value) {
        this.tracked = value;
    }

    public StickerInfo getLastInfo() {
        return lastInfo;
    }

    /**
     * Only builds the slot; it joins the list through addSlot. SlotItemData is an inner class, so
     * it needs this manager to create it.
     */
    public SlotItemData createSlot(@NonNull StickerInfo info, int row, int column) {
        return new SlotItemData(info, row, column);
    }

    public class SlotItemData {

        @NonNull public final StickerInfo info;
        /**
         * Null until a caller assigns it.
         */
        public StickerItem model = null;
        public int row = -1;
        public int column = -1;

        public SlotItemData(@NonNull StickerInfo info, int row, int column) {
            this.info = info;
            this.row = row;
            this.column = column;

            SLLog.d("SlotItemData", "create " + row + " " + column);
        }

        /**
         * The | evaluates both sides; a slot is invalid when row is exactly -3 or column is
         * negative, e.g. row 2, column -1 is invalid but row -1, column 0 is not.
         */
        public boolean isInvalid() {
            return row == -3 | column < 0;
        }
    }
}
