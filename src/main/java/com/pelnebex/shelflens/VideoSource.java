/*
 * Reads the video's track format once to learn its display size, rotation and frame rate, then
 * runs on-screen playback and a separate decode thread. start creates the player on the given
 * surface and then the decoder thread. stop clears running, waits up to two seconds for that
 * thread, and releases the player. The two sides share playerMs, and only shownFrame refreshes it
 * from the player, so the decoder's wait ahead of playback moves forward only as shownFrame is
 * called. Each decoded frame goes to Native.pushFrame with its frame index, and the returned
 * values are added to motion under that index.
 */
package com.pelnebex.shelflens;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

// Plays one video: MediaPlayer renders to the on-screen surface while MediaCodec
// separately decodes frames to Y/U/V planes (Image API, stride-aware) that are handed
// to native code. Decoding is held to at most LEAD_MS ahead of the displayed position.
final class VideoSource {

    /**
     * Measured in milliseconds: a frame due at 1,300 ms waits while playerMs is below 1,050.
     */
    private static final long LEAD_MS = 250; // decode-ahead budget

    private static final String TAG = "VideoSource";

    private final File file;
    private final long handle;
    private final MotionTrack motion;

    int width;   // display dimensions (rotation applied)
    int height;
    private int storedWidth;  // coded dimensions as stored in the track
    private int storedHeight;
    private int rotation;
    /**
     * Used when the format has no KEY_FRAME_RATE; it converts times to frame indices in both
     * shownFrame and decode.
     */
    private double fps = 30;

    private MediaPlayer player;
    private Thread decoder;
    /**
     * running is cleared by stop to end the decode loop, and ended is set by the completion
     * listener; both are read on the decoder thread, hence volatile.
     */
    private volatile boolean running;
    private volatile boolean ended;
    /**
     * Written by whichever thread calls shownFrame and read by the decoder thread's lead wait.
     */
    private volatile long playerMs;

    VideoSource(File file, long handle, MotionTrack motion) throws IOException {
        this.file = file;
        this.handle = handle;
        this.motion = motion;
        MediaExtractor probe = new MediaExtractor();
        // Released in finally, also when the file has no video track or no size.
        try {
            probe.setDataSource(file.getPath());
            // videoTrack throws IOException when no track is video, so construction fails for such
            // files.
            MediaFormat format = probe.getTrackFormat(videoTrack(probe));
            rotation = format.containsKey(MediaFormat.KEY_ROTATION)
                    ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                fps = format.getNumber(MediaFormat.KEY_FRAME_RATE).doubleValue();
            }
            storedWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            storedHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Example: stored 1920x1080 with rotation 90 gives width 1080 and height 1920, while
            // rotation 180 keeps 1920x1080.
            boolean swapped = rotation % 180 != 0;
            width = swapped ? storedHeight : storedWidth;
            height = swapped ? storedWidth : storedHeight;
        } finally {
            probe.release();
        }
    }

    /**
     * Returns the first track whose MIME starts with "video/"; a track without a MIME entry is
     * skipped.
     */
    private static int videoTrack(MediaExtractor extractor) throws IOException {
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            String mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return index;
            }
        }
        throw new IOException("no video track");
    }

    void start(Surface surface, Runnable onEnded) throws IOException {
        running = true;
        player = new MediaPlayer();
        player.setDataSource(file.getPath());
        player.setSurface(surface);
        // Completion marks ended, which releases the decoder from its lead wait and turns hold
        // into a no-op, and then runs onEnded.
        player.setOnCompletionListener(mp -> { ended = true; onEnded.run(); });
        // prepare blocks until the player is ready; start is only valid after it.
        player.prepare();        // synchronous
        player.start();
        decoder = new Thread(this::decode, "decoder");
        decoder.start();
    }

    /** Frame index the player is currently showing; -1 if there is no usable player. */
    int shownFrame() {
        // The field is read once so the null check and the calls below use the same player even if
        // stop clears it meanwhile.
        MediaPlayer player = this.player;
        if (player == null) {
            return -1;
        }
        try {
            // This is also the only place playerMs is refreshed for the decoder's lead wait.
            playerMs = player.getCurrentPosition();
        } catch (IllegalStateException ignored) {
            return -1;
        }
        // Example: 1,500 ms at 30 fps gives round(45.0) = 45; at 29.97 fps it gives round(44.955)
        // = 45.
        return (int) Math.round(playerMs / 1000.0 * fps);
    }

    /** Pauses or resumes playback; the decoder follows the player's position. */
    void hold(boolean hold) {
        // After completion, hold does nothing, so a finished video is not restarted.
        if (player == null || ended) {
            return;
        }
        try {
            // The isPlaying checks make repeated holds or resumes harmless; an
            // IllegalStateException from the player is swallowed.
            if (hold && player.isPlaying()) {
                player.pause();
            } else if (!hold && !player.isPlaying()) {
                player.start();
            }
        } catch (IllegalStateException ignored) {
        }
    }

    void stop() {
        running = false;
        Thread decoder = this.decoder;
        if (decoder != null) {
            try {
                // The wait is bounded at 2,000 ms. The decoder rechecks running after each 5,000
                // µs dequeue and each 2 ms sleep, and the player is released only after this join.
                decoder.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        MediaPlayer player = this.player;
        if (player != null) {
            player.release();
            this.player = null;
        }
    }

    private void decode() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getPath());
            int track = videoTrack(extractor);
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            // Flexible YUV420 makes getOutputImage return Y, U and V planes whatever layout the
            // codec uses internally.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // With no surface, output stays in codec buffers where it can be read as Images.
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (running) {
                if (!inputDone) {
                    // The timeout is 5,000 µs. With no free slot, the loop goes on to drain output
                    // rather than blocking on input.
                    int slot = codec.dequeueInputBuffer(5000);
                    if (slot >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(slot), 0);
                        // A negative size marks the end of the track; one empty end-of-stream
                        // buffer is queued and no further input is read.
                        if (size < 0) {
                            codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(slot, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 5000);
                // Negative results include the try-again timeout and format or buffer change
                // notices, and all of them are skipped.
                if (out < 0) {
                    continue;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    codec.releaseOutputBuffer(out, false);
                    break;
                }
                // Hold decode to LEAD_MS ahead of what is on screen (ends immediately on completion/stop).
                long ptsMs = info.presentationTimeUs / 1000;
                // Because playerMs changes only when shownFrame runs, this wait holds until
                // something calls shownFrame, completion occurs or stop is called.
                while (running && !ended && ptsMs > playerMs + LEAD_MS) {
                    Thread.sleep(2);
                }
                Image image = codec.getOutputImage(out);
                if (image != null) {
                    // Uses the same rounding as shownFrame so indices line up with the player's:
                    // 2,000,000 µs at 30 fps gives 60.
                    int index = (int) Math.round(info.presentationTimeUs / 1e6 * fps);
                    push(image, index);
                    // The Image is read and closed while its output buffer is still held, and only
                    // then is the buffer returned to the codec.
                    image.close();
                }
                codec.releaseOutputBuffer(out, false);
            }
        } catch (Exception exception) {
            // Any failure ends decoding and is only logged; playback on the player carries on.
            Log.e(TAG, "decoding failed", exception);
        } finally {
            if (codec != null) {
                try {
                    // stop throws IllegalStateException if the codec never started, for instance
                    // when configure failed; that exception is ignored so release still runs.
                    codec.stop();
                } catch (IllegalStateException ignored) {
                }
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Each plane's buffer goes to native code with its row stride, and the chroma planes with
     * their pixel stride too, so planar and interleaved chroma layouts both work.
     */
    private void push(Image image, int frameIndex) {
        Image.Plane[] planes = image.getPlanes(); // Y, U, V
        // Example: stored width 1920 with rotation 90 passes rotation 90 when the crop is 1920
        // wide, and 0 when it is 1080 wide.
        Rect crop = image.getCropRect();
        // Rotation applies only when the decoded image has the stored (unrotated) width.
        int rot = crop.width() == storedWidth ? rotation : 0;
        // A video file is never mirrored.
        float[] measured = Native.pushFrame(handle, frameIndex,
                planes[0].getBuffer(), planes[0].getRowStride(),
                planes[1].getBuffer(), planes[2].getBuffer(),
                planes[1].getRowStride(), planes[1].getPixelStride(),
                planes[2].getRowStride(), planes[2].getPixelStride(), rot, false);
        // The values returned by native code are recorded under the same frame index the frame was
        // pushed with.
        motion.add(frameIndex, measured);
    }
}
