package com.pelnebex.shelflens;

import java.util.Arrays;

/**
 * Maps an older frame's coordinates onto a newer frame's, accumulated
 * from the per-frame affines the analyser produces. The renderer uses
 * it to move tracks from where they were analysed to the frame on
 * screen; the last 1024 frames are kept.
 */
final class MotionTrack {

    /**
     * This is a ring buffer: frame N lives in slot N mod 1024. A frame 1024 or more behind has
     * been overwritten, and between returns null for it.
     */
    private static final int SIZE = 1024;

    private final int[] frames = new int[SIZE];
    private final double[][] products = new double[SIZE][];
    private int last = -1;
    /**
     * The running product of all valid steps, starting from the identity.
     */
    private double[] product = {1, 0, 0, 0, 1, 0};

    MotionTrack() {
        Arrays.fill(frames, -1);
    }

    /** Append one analysed-frame step. {@code [m00, m01, tx, m10, m11, ty, valid]}. */
    synchronized void add(int frame, float[] step) {
        // The first frame and any invalid or short step leave the product unchanged, so that frame
        // counts as not having moved.
        if (last >= 0 && step.length >= 7 && step[6] > 0) {
            double[] affine = {step[0], step[1], step[2], step[3], step[4], step[5]};
            product = compose(affine, product);
        }
        last = frame;
        int slot = Math.floorMod(frame, SIZE);
        frames[slot] = frame;
        // A separate copy is stored, so each slot keeps its own product array.
        products[slot] = product.clone();
    }

    /** The affine moving points from {@code fromFrame} to {@code toFrame}, or null if untracked. */
    synchronized double[] between(int fromFrame, int toFrame) {
        if (fromFrame < 0 || toFrame < 0) {
            return null;
        }
        int a = Math.floorMod(fromFrame, SIZE);
        int b = Math.floorMod(toFrame, SIZE);
        // This rejects frames never added and slots since reused by a later frame.
        if (frames[a] != fromFrame || frames[b] != toFrame) {
            return null;
        }
        // Undoing the product up to fromFrame and then applying the product up to toFrame leaves
        // only the motion in between.
        return compose(products[b], invert(products[a]));
    }

    synchronized int lastFrame() {
        return last;
    }

    /** Affine composition: result[p] = f(g(p)). */
    static double[] compose(double[] f, double[] g) {
        return new double[]{
                f[0] * g[0] + f[1] * g[3],
                f[0] * g[1] + f[1] * g[4],
                f[0] * g[2] + f[1] * g[5] + f[2],
                f[3] * g[0] + f[4] * g[3],
                f[3] * g[1] + f[4] * g[4],
                f[3] * g[2] + f[4] * g[5] + f[5],
        };
    }

    static double[] invert(double[] m) {
        // A zero determinant gives infinite or NaN entries.
        double det = m[0] * m[4] - m[1] * m[3];
        double a = m[4] / det;
        double b = -m[1] / det;
        double c = -m[3] / det;
        double d = m[0] / det;
        return new double[]{
                a, b, -(a * m[2] + b * m[5]),
                c, d, -(c * m[2] + d * m[5]),
        };
    }
}
