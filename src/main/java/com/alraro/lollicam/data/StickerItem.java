/*
 * Adds nothing to BaseItem; its constructor only calls BaseItem's no-argument constructor.
 */
package com.alraro.lollicam.data;

public class StickerItem extends BaseItem {

    public StickerItem() {
        super();
    }
}
