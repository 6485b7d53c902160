package com.pelnebex.shelflens.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's video decoder and player, which Robolectric lacks: {@link #load}
 * registers an uncompressed YUV4MPEG2 (C420) file, placed where the app opens its video, with Robolectric's
 * media shadows (one frame a sample, a decoder that hands each frame on, the player's duration),
 * and the two shadows below add what those lack: the decoded frame as an {@link Image} and the
 * sample time.
 */
public final class VideoDevice {

    static final String MIME = MediaFormat.MIMETYPE_VIDEO_RAW;

    private VideoDevice() {
    }

    /** Registers the .y4m file under its own path; returns its duration in milliseconds. */
    public static long load(File y4m) throws IOException {
        byte[] file = Files.readAllBytes(y4m.toPath());
        int end = lineEnd(file, 0);
        String[] header = new String(file, 0, end, "US-ASCII").split(" ");
        if (!header[0].equals("YUV4MPEG2")) {
            throw new IOException("not a YUV4MPEG2 file: " + y4m);
        }
        int width = 0, height = 0;
        double fps = 25;
        for (String field : header) {
            switch (field.charAt(0)) {
                case 'W' -> width = Integer.parseInt(field.substring(1));
                case 'H' -> height = Integer.parseInt(field.substring(1));
                case 'F' -> {
                    String[] ratio = field.substring(1).split(":");
                    fps = Double.parseDouble(ratio[0]) / Double.parseDouble(ratio[1]);
                }
                case 'C' -> {
                    if (!field.startsWith("C420")) {
                        throw new IOException("only 4:2:0 video is read, not " + field);
                    }
                }
                default -> { }
            }
        }
        int frameSize = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        int count = 0;
        for (int at = end + 1; at < file.length; count++) {
            at = lineEnd(file, at) + 1;     // the FRAME line
            frames.write(file, at, Math.min(frameSize, file.length - at));
            at += frameSize;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, (float) fps);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameSize);
        DataSource source = DataSource.toDataSource(y4m.getPath());
        ShadowMediaExtractor.addTrack(source, format, frames.toByteArray());
        ShadowMediaCodec.addDecoder(MIME,
                new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        long duration = Math.round(count * 1000 / fps);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        return duration;
    }

    private static int lineEnd(byte[] data, int from) {
        int at = from;
        while (at < data.length && data[at] != '\n') {
            at++;
        }
        return at;
    }

    /** The decoder's output buffer as an I420 image of the configured size. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @Implementation
        protected Image getOutputImage(int index) {
            ByteBuffer data = getBuffer(false, index);
            MediaFormat format = getInputFormat();
            return data == null ? null : new Frame(data, format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT));
        }
    }

    /** Sample times from the sample count and the frame rate (one frame a sample). */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        protected long getSampleTime() {
            int track = getSampleTrackIndex();
            if (track < 0) {
                return -1;
            }
            MediaFormat format = getTrackFormat(track);
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            double fps = format.getNumber(MediaFormat.KEY_FRAME_RATE).doubleValue();
            return Math.round(positions[track] / format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    * 1e6 / fps);
        }
    }

    static final class Frame extends Image {
        private final int width, height;
        private final Plane[] planes;

        Frame(ByteBuffer data, int width, int height) {
            this.width = width;
            this.height = height;
            int chromaWidth = (width + 1) / 2;
            int chroma = chromaWidth * ((height + 1) / 2);
            planes = new Plane[]{
                    plane(data, 0, width * height, width),
                    plane(data, width * height, chroma, chromaWidth),
                    plane(data, width * height + chroma, chroma, chromaWidth)};
            mIsImageValid = true;
        }

        private static Plane plane(ByteBuffer data, int offset, int length, int rowStride) {
            ByteBuffer slice = data.duplicate();
            slice.limit(offset + length).position(offset);
            ByteBuffer buffer = slice.slice();
            // Rows are packed with no padding (row stride equals the plane width, pixel stride 1),
            // and each chroma plane is its own block; images from a real decoder need not be laid
            // out like this, since their planes may pad rows or interleave the chroma samples.
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * The timestamp is fixed at 0 here, whereas an image taken from a real MediaCodec output
         * buffer carries the time of its frame.
         */
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { mIsImageValid = false; }
    }
}
