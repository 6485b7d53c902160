/*
 * Robolectric test of OverlayView over an engine that Engines.withBottles has fed three frames of
 * a single bottle, sharing one MotionTrack. The overlay asks a supplier for the frame on screen,
 * and that supplier reads shown[0], so the test moves the displayed frame by writing into the
 * array. boxLeft renders the overlay into a bitmap and scans row 45 for the box's green.
 */
package com.pelnebex.shelflens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayViewTest {

    private final MotionTrack motion = new MotionTrack();
    /**
     * A one-element array, so the lambda passed to start sees every later write.
     */
    private final int[] shown = {0};
    private OverlayView overlay;

    /** Three analysed frames of one dark bottle at x 10..30 on a light wall. */
    @Before
    public void analyse() {
        long handle = Engines.withBottles("x", motion);
        overlay = new OverlayView(RuntimeEnvironment.getApplication());
        overlay.layout(0, 0, Engines.WIDTH, 80);
        overlay.start(handle, Engines.WIDTH, 80, false, motion, () -> shown[0], null, false);
    }

    /** The leftmost column with the box's green, or -1. */
    private int boxLeft() {
        Bitmap bitmap = Bitmap.createBitmap(Engines.WIDTH, 80, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        for (int x = 0; x < Engines.WIDTH; x++) {
            if (Fixtures.green(bitmap.getPixel(x, 45))) {
                return x;
            }
        }
        return -1;
    }

    @Test
    public void boxesFollowTheMotionUntilTooStaleOrMovedTooFar() {
        shown[0] = 2;
        int left = boxLeft();
        // The box drawn for frame 2 must sit within 3 px of the bottle's left edge at x 10.
        assertTrue(Math.abs(left - 10) <= 3);

        motion.add(3, new float[]{1, 0, 10, 0, 1, 0, 1});
        shown[0] = 3;
        // A +10 px step recorded for frame 3 must move the box by exactly 10 px.
        assertEquals(left + 10, boxLeft());

        shown[0] = 33;      // 31 frames behind the boxes
        assertEquals(-1, boxLeft());

        motion.add(4, new float[]{1, 0, 115, 0, 1, 0, 1});
        shown[0] = 4;       // 125 px, past half the frame width
        assertEquals(-1, boxLeft());
    }
}
