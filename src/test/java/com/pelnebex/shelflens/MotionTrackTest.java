/*
 * Unit tests of MotionTrack. add records a frame's seven-float step: the affine terms a, b, tx, c,
 * d, ty, then a validity flag. between composes the steps after the first frame up to the second
 * into a six-double affine, and swapping the frames gives the inverse. A step that is flagged
 * invalid or has fewer than seven values counts as identity.
 */
package com.pelnebex.shelflens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MotionTrackTest {

    /**
     * Builds a pure translation step with the given validity flag in the seventh place.
     */
    private static float[] shift(float dx, float dy, float valid) {
        return new float[]{1, 0, dx, 0, 1, dy, valid};
    }

    @Test
    public void invalidAndShortStepsCountAsNoMotion() {
        MotionTrack motion = new MotionTrack();
        motion.add(0, shift(9, 9, 1));          // the first frame never moves
        motion.add(1, shift(-2, 1, 1));
        motion.add(2, shift(50, 50, 0));        // invalid
        motion.add(3, new float[]{1, 0, 50});   // short
        motion.add(4, shift(-3, 0, 1));
        // Only frames 1 and 4 contribute: (-2, 1) + (-3, 0) = (-5, 1), while frame 0's own step
        // and the invalid and short ones add nothing.
        assertArrayEquals(new double[]{1, 0, -5, 0, 1, 1}, motion.between(0, 4), 1e-9);
        assertArrayEquals(new double[]{1, 0, 5, 0, 1, -1}, motion.between(4, 0), 1e-9);
        assertArrayEquals(new double[]{1, 0, 0, 0, 1, 0}, motion.between(1, 3), 1e-9);
    }

    @Test
    public void framesNotKeptAreUntracked() {
        MotionTrack motion = new MotionTrack();
        motion.add(0, shift(0, 0, 1));
        motion.add(1024, shift(4, 0, 1));      // reuses frame 0's slot
        assertNull(motion.between(0, 1024));
        assertNull(motion.between(5, 1024));    // never added
        assertNull(motion.between(-1, 1024));
        assertArrayEquals(new double[]{1, 0, 0, 0, 1, 0}, motion.between(1024, 1024), 1e-9);
    }

    @Test
    public void composesScaleAndTranslation() {
        MotionTrack motion = new MotionTrack();
        motion.add(0, shift(0, 0, 1));
        motion.add(1, new float[]{2, 0, 1, 0, 2, 0, 1});
        motion.add(2, shift(3, 0, 1));
        // p -> 2p + 1, then + 3
        assertArrayEquals(new double[]{2, 0, 4, 0, 2, 0}, motion.between(0, 2), 1e-9);
        // Inverting p -> 2p + 4 gives p -> 0.5p - 2.
        assertArrayEquals(new double[]{0.5, 0, -2, 0, 0.5, 0}, motion.between(2, 0), 1e-9);
    }
}
