package com.pelnebex.shelflens;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * An engine that has analysed three 240x80 frames of dark 20x50 px bottles on a light wall: slot k
 * of the pattern ('x' a bottle, '.' none) stands at x = 10 + 30k.
 */
final class Engines {

    static final int WIDTH = 240;

    private Engines() {
    }

    static long withBottles(String slots, MotionTrack motion) {
        long handle = Native.create("", 1, true, true);
        Native.begin(handle, WIDTH, 80);
        for (int frame = 0; frame < 3; frame++) {
            motion.add(frame, push(handle, frame, slots));
        }
        return handle;
    }

    static float[] push(long handle, int frame, String slots) {
        ByteBuffer luma = ByteBuffer.allocate(WIDTH * 80);
        for (int i = 0; i < WIDTH * 80; i++) {
            int x = i % WIDTH, y = i / WIDTH, slot = (x - 10) / 30;
            boolean glass = y >= 20 && y < 70 && x >= 10 && slot < slots.length()
                    && slots.charAt(slot) == 'x' && (x - 10) % 30 < 20;
            luma.put(i, (byte) (glass ? 30 : 230));
        }
        ByteBuffer chroma = ByteBuffer.allocate(WIDTH * 20);
        for (int i = 0; i < WIDTH * 20; i++) {
            chroma.put(i, (byte) 128);
        }
        return Native.pushFrame(handle, frame, luma, WIDTH, chroma, chroma, WIDTH / 2, 1, WIDTH / 2, 1, 0, false);
    }

    /** Sends the crops of the first bottles and answers them with the slugs, named alike. */
    static void answer(long handle, String... slugs) {
        Native.setRecognition(handle, true);
        for (int bottle = 1; bottle <= slugs.length; bottle++) {
            Native.takeCrop(handle);
            Native.answer(handle, bottle, 2, 50, slugs[bottle - 1], slugs[bottle - 1], 0);
        }
    }

    /** Waits up to five seconds for the condition. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
