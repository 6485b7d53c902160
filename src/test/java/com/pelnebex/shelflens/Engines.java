package com.pelnebex.shelflens;

import java.nio.ByteBuffer;

/** An engine that has analysed three 120x80 frames of dark bottles, 20x50 px, at x 10, 40, 70. */
final class Engines {

    private Engines() {
    }

    static long withBottles(int count, MotionTrack motion) {
        long handle = Native.create("", 1, true, true);
        Native.begin(handle, 120, 80);
        for (int frame = 0; frame < 3; frame++) {
            motion.add(frame, push(handle, frame, count));
        }
        return handle;
    }

    static float[] push(long handle, int frame, int count) {
        ByteBuffer luma = ByteBuffer.allocate(120 * 80);
        for (int i = 0; i < 120 * 80; i++) {
            int x = i % 120, y = i / 120;
            boolean glass = y >= 20 && y < 70 && x >= 10 && x < 10 + 30 * count && (x - 10) % 30 < 20;
            luma.put(i, (byte) (glass ? 30 : 230));
        }
        ByteBuffer chroma = ByteBuffer.allocate(60 * 40);
        for (int i = 0; i < 60 * 40; i++) {
            chroma.put(i, (byte) 128);
        }
        return Native.pushFrame(handle, frame, luma, 120, chroma, chroma, 60, 1, 60, 1, 0, false);
    }

    /** Waits up to five seconds for the condition. */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
