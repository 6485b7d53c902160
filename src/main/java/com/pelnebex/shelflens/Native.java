/*
 * Declares the native engine's entry points and loads their library; create returns a long handle,
 * and every other method takes a handle as its first argument.
 */
package com.pelnebex.shelflens;

import java.nio.ByteBuffer;

/**
 * JNI bridge to the native engine.
 */
final class Native {

    private Native() {
    }

    static {
        // This runs when the class is first initialised, so the first call to any method here
        // loads the library; if the library is missing the load throws UnsatisfiedLinkError.
        System.loadLibrary("shelflens_jni");
    }

    static native long create(String model, int threads, boolean quantized, boolean interleaveAnalysis);

    static native void begin(long handle, int width, int height);

    static native void end(long handle);

    static native void interrupt(long handle);

    static native float[] pushFrame(long handle, int frame, ByteBuffer y, int yRowStride,
                                    ByteBuffer u, ByteBuffer v, int uRowStride, int uPixelStride,
                                    int vRowStride, int vPixelStride, int sensorRotation,
                                    boolean mirror);

    static native String planogram(long handle);

    static native float[] latest(long handle);

    static native String stats(long handle);

    static native int[] summary(long handle);

    static native void setRecognition(long handle, boolean enabled);

    static native String answer(long handle, int bottle, int frame, int boxHeight, String slug, String name, int outcome);

    static native String recognitionTable(long handle);

    static native byte[] thumbnail(long handle, int trackId);

    static native byte[] takeCrop(long handle);

    static native void destroy(long handle);
}
