package com.alraro.lollicam.data;

/**
 * The base of the items a slot holds (StickerItem).
 */
public class BaseItem {

    public BaseItem() {
    }
}
