package com.alraro.lollicam.data;

public class ItemSlot {

    private StickerInfo info;
    private int row;
    private int column;

    private boolean indexed;   // Normally false
    private boolean active = false;
    private int order = -1;

    /**
     * Grid slot: indexed is false and order stays -1.
     */
    public ItemSlot(StickerInfo info, int row, int column) {
        this.info = info;
        this.row = row;
        this.column = column;

        indexed = false;
    }

    /**
     * Indexed slot: row and column stay 0.
     */
    public ItemSlot(StickerInfo info, boolean active) {
        this.info = info;
        this.active = active;

        indexed = true;
    }

    /**
     * Ordered slot: indexed is false, and row and column stay 0.
     */
    public ItemSlot(StickerInfo info, boolean active, int order) {
        this.info = info;
        this.active = active;
        this.order = order;
    }

    /** Filter downloads use the two active constructors; grid (sticker) slots are never active. */
    public boolean isFilter() {
        return active;
    }

    /** The built-in default filter, or one the remote config names (marked premium when injected). */
    public boolean isDefaultFilter() {
        return info.premium || "89e3aaf0-5e4a-11e8-8b78-5153f06b5f41".equals(info.id);
    }

    public StickerInfo getInfo() {
        return info;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public boolean isActive() {
        return active;
    }

    public int getOrder() {
        return order;
    }

}
