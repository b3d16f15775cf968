/*
 * Checks how SlotManager treats 3D stickers built by threeD: each new one replaces the last as the
 * only slot and as the primary one, and one with tracking level 0 leaves no primary slot.
 */
package com.alraro.lollicam.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlotManagerTest {

    private static StickerInfo threeD(int trackingLevel) {
        StickerInfo info = new StickerInfo();
        info.type = "3D";
        info.trackingLevel = trackingLevel;
        return info;
    }

    /** A 3D sticker takes the place of the one before it, also as the primary (tracked) slot. */
    @Test
    public void aThreeDStickerReplacesThePreviousOneAsPrimary() {
        // Runs the same checks in single-slot and multi-slot mode, with a fresh manager each
        // round.
        for (boolean multi : new boolean[]{false, true}) {
            SlotManager manager = new SlotManager(RuntimeEnvironment.getApplication());
            manager.setMultiSlot(multi);
            SlotManager.SlotItemData first = manager.createSlot(threeD(1), 0, 0);
            SlotManager.SlotItemData second = manager.createSlot(threeD(1), 0, 1);
            manager.addSlot(first);
            // addSlot returns the slot it displaced, so adding the second 3D sticker hands back
            // the first and the count stays at 1.
            assertSame(first, manager.addSlot(second));
            assertEquals(1, manager.getSlotCount());
            assertSame(second, manager.getPrimarySlot());

            // A sticker with tracking level 0 still replaces the tracked one, so the primary slot
            // becomes null.
            manager.addSlot(manager.createSlot(threeD(0), 0, 2));
            assertNull(manager.getPrimarySlot());
        }
    }
}
