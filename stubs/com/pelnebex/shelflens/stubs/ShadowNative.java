package com.pelnebex.shelflens.stubs;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native engine (libshelflens_jni: the bottle detector, tracker and shelf
 * mapper), which is not part of this project: a Robolectric shadow of Native in plain Java.
 *
 * <p>It finds dark bottles on a light wall (connected regions of dark pixels, taller than wide),
 * follows them from frame to frame, measures the pan from how they moved, keeps each bottle's
 * place in the panned scene and its sharpest sighting, and serves crops, answers, the
 * recognition table and the planogram from that. Every answer comes from the frames given; they
 * are taken as they come (a video file here is neither rotated nor mirrored).
 */
@Implements(className = "com.pelnebex.shelflens.Native", isInAndroidSdk = false)
public class ShadowNative {

    /** Below this luma a pixel is glass. */
    private static final int DARK = 70;
    /** A bottle this many frames old becomes a track. */
    private static final int CONFIRM = 3;
    /** Sightings of a whole bottle before its sharpest one goes out. */
    private static final int SIGHTINGS = 3;
    /** Asks for one bottle before it is given up. */
    private static final int ASKS = 3;
    /** A bottle under this share of the frame height is too small to recognise. */
    private static final double SMALL = 0.2;

    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong(1);

    @Resetter
    public static void reset() {
        engines.clear();
    }

    @Implementation
    protected static long create(String model, int threads, boolean quantized, boolean interleave) {
        long handle = handles.getAndIncrement();
        engines.put(handle, new Engine());
        return handle;
    }

    @Implementation
    protected static void begin(long handle, int width, int height) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            engine.width = width;
            engine.height = height;
        }
    }

    @Implementation
    protected static void end(long handle) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            engine.ended = true;
        }
    }

    @Implementation
    protected static void interrupt(long handle) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            engine.interrupted = true;
        }
    }

    @Implementation
    protected static void destroy(long handle) {
        engines.remove(handle);
    }

    @Implementation
    protected static float[] pushFrame(long handle, int frame, ByteBuffer y, int yRowStride,
                                       ByteBuffer u, ByteBuffer v, int uRowStride,
                                       int uPixelStride, int vRowStride, int vPixelStride,
                                       int sensorRotation, boolean mirror) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            if (engine.interrupted || engine.width == 0) {
                return new float[]{1, 0, 0, 0, 1, 0, 0};
            }
            Picture picture = new Picture(engine.width, engine.height, y, yRowStride, u, v,
                    uRowStride, uPixelStride, vRowStride, vPixelStride);
            return engine.push(frame, picture);
        }
    }

    @Implementation
    protected static float[] latest(long handle) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            return engine.latest.clone();
        }
    }

    @Implementation
    protected static String stats(long handle) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            long confirmed = engine.tracks.values().stream().filter(t -> t.hits >= CONFIRM).count();
            return String.format(Locale.ROOT, "engine: frame %d, %d analysed%s%n"
                            + "bottles %d (%d tracks), %d in frame%n"
                            + "pan %.1f px/frame, %.0f px in all",
                    engine.lastFrame, engine.analysed, engine.ended ? ", ended" : "",
                    confirmed, engine.tracks.size(), engine.inFrame.size(),
                    engine.stepX, engine.panX);
        }
    }

    @Implementation
    protected static int[] summary(long handle) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            int total = 0, recognised = 0, waiting = 0;
            for (Track track : engine.tracks.values()) {
                if (track.hits < CONFIRM) {
                    continue;
                }
                total++;
                if (!track.slug.isEmpty()) {
                    recognised++;
                }
                if (track.state.equals("waiting") || track.state.equals("asking")) {
                    waiting++;
                }
            }
            return new int[]{total, recognised, waiting};
        }
    }

    @Implementation
    protected static void setRecognition(long handle, boolean enabled) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            engine.recognition = enabled;
            engine.tracks.values().forEach(engine::settle);
        }
    }

    /** Records the server's outcome (0 ok, 1 retry, 2 failed); "slug\tname\tsure" once decided. */
    @Implementation
    protected static String answer(long handle, int bottle, int frame, int boxHeight, String slug,
                                   String name, int outcome) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            Track track = engine.tracks.get(bottle);
            if (track == null) {
                return null;
            }
            if (outcome == 0) {
                track.state = "answered";
                if (slug == null || slug.isEmpty()) {
                    return null;
                }
                track.slug = slug;
                track.name = name == null ? "" : name;
                // A label from a bottle of a third of the frame or more is read for sure.
                boolean sure = track.crop.height * 3 >= engine.height;
                return slug + "\t" + track.name + "\t" + (sure ? "sure" : "unsure");
            }
            track.state = outcome == 1 && track.asks < ASKS ? "waiting" : "done asking";
            engine.settle(track);
            return null;
        }
    }

    @Implementation
    protected static String recognitionTable(long handle) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            JSONArray table = new JSONArray();
            for (Track track : engine.tracks.values()) {
                if (track.hits >= CONFIRM) {
                    table.put(object("id", track.id, "state", track.state,
                            "suitable", track.big));
                }
            }
            return table.toString();
        }
    }

    @Implementation
    protected static byte[] thumbnail(long handle, int trackId) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            Track track = engine.tracks.get(trackId);
            return track == null || track.crop == null ? null : track.crop.png();
        }
    }

    /** The sharpest sighting of a waiting bottle: a 20-byte little-endian header, then a PNG. */
    @Implementation
    protected static byte[] takeCrop(long handle) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            if (!engine.recognition) {
                return null;
            }
            for (Track track : engine.tracks.values()) {
                if (track.state.equals("waiting") && track.crop != null
                        && track.sightings >= SIGHTINGS) {
                    track.state = "asking";
                    track.asks++;
                    byte[] png = track.crop.png();
                    ByteBuffer out = ByteBuffer.allocate(20 + png.length).order(ByteOrder.LITTLE_ENDIAN);
                    out.putInt(track.id).putInt(track.crop.frame).putInt(track.crop.height)
                            .putInt((int) Math.round(track.crop.sharpness * 10)).putInt(track.sightings);
                    return out.put(png).array();
                }
            }
            return null;
        }
    }

    /** Shelves bottom first, facings left to right, in units of the median facing width. */
    @Implementation
    protected static String planogram(long handle) {
        Engine engine = engines.get(handle);
        synchronized (engine) {
            List<Track> bottles = new ArrayList<>();
            for (Track track : engine.tracks.values()) {
                if (track.hits >= CONFIRM) {
                    bottles.add(track);
                }
            }
            JSONArray shelves = new JSONArray();
            if (bottles.isEmpty()) {
                return object("shelves", shelves).toString();
            }
            double[] heights = bottles.stream().mapToDouble(t -> t.y1 - t.y0).sorted().toArray();
            // Bottles whose bottoms lie within half a bottle of each other stand on one shelf.
            bottles.sort(Comparator.comparingDouble((Track t) -> -t.y1));
            List<List<Track>> rows = new ArrayList<>();
            for (Track track : bottles) {
                List<Track> row = rows.isEmpty() ? null : rows.get(rows.size() - 1);
                if (row == null || row.get(0).y1 - track.y1 > heights[heights.length / 2] / 2) {
                    row = new ArrayList<>();
                    rows.add(row);
                }
                row.add(track);
            }
            // A facing is its bottle and its share of the space beside it: half the gap to each
            // neighbour, at most half a bottle (at a shelf's end, as much as on the other side).
            Map<Track, double[]> spans = new HashMap<>();
            for (List<Track> row : rows) {
                row.sort(Comparator.comparingDouble((Track t) -> t.x0));
                for (int i = 0; i < row.size(); i++) {
                    Track track = row.get(i);
                    double half = (track.x1 - track.x0) / 2;
                    double before = i == 0 ? -1 : Math.min(half, Math.max(0, track.x0 - row.get(i - 1).x1) / 2);
                    double after = i == row.size() - 1 ? -1
                            : Math.min(half, Math.max(0, row.get(i + 1).x0 - track.x1) / 2);
                    before = before < 0 ? Math.max(after, 0) : before;
                    after = after < 0 ? before : after;
                    spans.put(track, new double[]{track.x0 - before, track.x1 + after});
                }
            }
            double[] widths = spans.values().stream().mapToDouble(span -> span[1] - span[0]).sorted().toArray();
            double unit = Math.max(1, widths[widths.length / 2]);
            double left = spans.values().stream().mapToDouble(span -> span[0]).min().getAsDouble();
            for (List<Track> row : rows) {
                JSONArray facings = new JSONArray();
                double width = 0;
                for (Track track : row) {
                    double[] span = spans.get(track);
                    double x = (span[0] - left) / unit, w = (span[1] - span[0]) / unit;
                    width = Math.max(width, x + w);
                    facings.put(object("x", x, "width", w, "height", (track.y1 - track.y0) / unit,
                            "bottle", track.id, "slug", track.slug, "name", track.name));
                }
                shelves.put(object("width", width, "facings", facings));
            }
            return object("shelves", shelves).toString();
        }
    }

    private static JSONObject object(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** One frame's planes, read through their strides. */
    static final class Picture {
        final int width, height;
        final int[] luma, blue, red;

        Picture(int width, int height, ByteBuffer y, int yRowStride, ByteBuffer u, ByteBuffer v,
                int uRowStride, int uPixelStride, int vRowStride, int vPixelStride) {
            this.width = width;
            this.height = height;
            luma = new int[width * height];
            int cw = (width + 1) / 2, ch = (height + 1) / 2;
            blue = new int[cw * ch];
            red = new int[cw * ch];
            for (int row = 0; row < height; row++) {
                for (int x = 0; x < width; x++) {
                    luma[row * width + x] = y.get(row * yRowStride + x) & 0xFF;
                }
            }
            for (int row = 0; row < ch; row++) {
                for (int x = 0; x < cw; x++) {
                    blue[row * cw + x] = u.get(row * uRowStride + x * uPixelStride) & 0xFF;
                    red[row * cw + x] = v.get(row * vRowStride + x * vPixelStride) & 0xFF;
                }
            }
        }

        int argb(int x, int y) {
            int c = (y / 2) * ((width + 1) / 2) + x / 2;
            double l = luma[y * width + x], cb = blue[c] - 128, cr = red[c] - 128;
            return 0xFF000000 | clamp(l + 1.402 * cr) << 16
                    | clamp(l - 0.344136 * cb - 0.714136 * cr) << 8 | clamp(l + 1.772 * cb);
        }

        private static int clamp(double value) {
            return (int) Math.max(0, Math.min(255, Math.round(value)));
        }

        /** Boxes [x0, y0, x1, y1] (x1, y1 exclusive) of the dark regions taller than wide. */
        List<int[]> bottles() {
            List<int[]> found = new ArrayList<>();
            boolean[] seen = new boolean[luma.length];
            int[] stack = new int[luma.length];
            for (int start = 0; start < luma.length; start++) {
                if (seen[start] || luma[start] >= DARK) {
                    continue;
                }
                int[] box = {width, height, 0, 0};
                int top = 0;
                stack[top++] = start;
                seen[start] = true;
                while (top > 0) {
                    int at = stack[--top], x = at % width, y = at / width;
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x + 1);
                    box[3] = Math.max(box[3], y + 1);
                    int[] next = {x > 0 ? at - 1 : -1, x + 1 < width ? at + 1 : -1,
                            y > 0 ? at - width : -1, y + 1 < height ? at + width : -1};
                    for (int n : next) {
                        if (n >= 0 && !seen[n] && luma[n] < DARK) {
                            seen[n] = true;
                            stack[top++] = n;
                        }
                    }
                }
                int w = box[2] - box[0], h = box[3] - box[1];
                if (h >= Math.max(8, height / 12) && h > w) {
                    found.add(box);
                }
            }
            return found;
        }

        /** Mean horizontal luma difference inside the box. */
        double sharpness(int[] box) {
            double sum = 0;
            int count = 0;
            for (int y = box[1]; y < box[3]; y++) {
                for (int x = box[0] + 1; x < box[2]; x++) {
                    sum += Math.abs(luma[y * width + x] - luma[y * width + x - 1]);
                    count++;
                }
            }
            return count == 0 ? 0 : sum / count;
        }
    }

    /** The best sighting of a bottle, as pixels, so that a PNG is made only when asked for. */
    static final class Crop {
        final int frame, height;
        final double sharpness;
        final Bitmap bitmap;

        Crop(Picture picture, int[] box, int frame, double sharpness) {
            this.frame = frame;
            this.height = box[3] - box[1];
            this.sharpness = sharpness;
            int w = box[2] - box[0];
            int[] pixels = new int[w * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = picture.argb(box[0] + x, box[1] + y);
                }
            }
            bitmap = Bitmap.createBitmap(pixels, w, height, Bitmap.Config.ARGB_8888);
        }

        byte[] png() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }
    }

    static final class Track {
        final int id;
        /** Box in scene coordinates (the first frame's). */
        double x0, y0, x1, y1;
        /** Box in the frame it was last seen in. */
        int[] box;
        int hits, sightings, asks;
        /** Ever seen whole; ever seen big enough to recognise (suitable). */
        boolean whole, big;
        String state = "small", slug = "", name = "";
        Crop crop;

        Track(int id) {
            this.id = id;
        }
    }

    static final class Engine {
        int width, height, lastFrame = -1, analysed, nextId = 1;
        boolean recognition, interrupted, ended;
        /** Translation of the last step, and the sum of all steps: frame = scene + pan. */
        double stepX, stepY, panX, panY;
        final Map<Integer, Track> tracks = new TreeMap<>();
        List<Track> inFrame = new ArrayList<>();
        float[] latest = {-1};

        float[] push(int frame, Picture picture) {
            List<int[]> boxes = picture.bottles();
            int gap = lastFrame < 0 ? 1 : Math.max(1, frame - lastFrame);
            // The pan: the median shift of the bottles of the last frame to their nearest
            // counterparts here, each looked for where the last step would have put it.
            List<Double> dxs = new ArrayList<>(), dys = new ArrayList<>();
            for (Track track : inFrame) {
                int[] near = nearest(boxes, cx(track.box) + stepX * gap, cy(track.box) + stepY * gap,
                        (track.box[2] - track.box[0]) / 2.0 + 2);
                if (near != null) {
                    dxs.add(cx(near) - cx(track.box));
                    dys.add(cy(near) - cy(track.box));
                }
            }
            boolean valid = lastFrame >= 0 && !dxs.isEmpty();
            double dx = valid ? median(dxs) : 0, dy = valid ? median(dys) : 0;
            if (valid) {
                stepX = dx / gap;
                stepY = dy / gap;
                panX += dx;
                panY += dy;
            }
            // Each box joins the track whose place in the scene it takes, or starts one.
            List<Track> now = new ArrayList<>();
            List<Float> boxesOut = new ArrayList<>();
            for (int[] box : boxes) {
                Track track = null;
                double best = Double.MAX_VALUE;
                for (Track candidate : tracks.values()) {
                    double d = distance(box, candidate);
                    if (d < best && d < (candidate.x1 - candidate.x0) / 2 && !now.contains(candidate)) {
                        best = d;
                        track = candidate;
                    }
                }
                if (track == null) {
                    track = new Track(nextId++);
                    tracks.put(track.id, track);
                }
                see(track, box, frame, picture);
                now.add(track);
                boxesOut.addAll(List.of((float) box[0], (float) box[1], (float) box[2], (float) box[3],
                        (float) (track.hits < CONFIRM ? 3 : track.state.equals("waiting")
                                || track.state.equals("asking") ? 2 : 1), (float) track.id));
            }
            inFrame = now;
            lastFrame = frame;
            analysed++;
            latest = new float[1 + boxesOut.size()];
            latest[0] = frame;
            for (int i = 0; i < boxesOut.size(); i++) {
                latest[i + 1] = boxesOut.get(i);
            }
            return new float[]{1, 0, (float) dx, 0, 1, (float) dy, valid ? 1 : 0};
        }

        private void see(Track track, int[] box, int frame, Picture picture) {
            boolean whole = box[0] > 0 && box[1] > 0 && box[2] < width && box[3] < height;
            // The scene box follows whole sightings; a bottle seen only cut keeps its latest.
            if (whole || !track.whole) {
                track.x0 = box[0] - panX;
                track.y0 = box[1] - panY;
                track.x1 = box[2] - panX;
                track.y1 = box[3] - panY;
            }
            track.box = box;
            track.hits++;
            track.whole |= whole;
            track.big |= box[3] - box[1] >= SMALL * height;
            if (whole && track.big) {
                track.sightings++;
                double sharpness = picture.sharpness(box);
                if (track.crop == null || sharpness > track.crop.sharpness) {
                    track.crop = new Crop(picture, box, frame, sharpness);
                }
            }
            settle(track);
        }

        /** The state of a bottle that is not out at or done with the server. */
        void settle(Track track) {
            if (track.state.equals("asking") || track.state.equals("answered")
                    || track.state.equals("done asking")) {
                return;
            }
            track.state = !track.big ? "small" : !track.whole ? "cut"
                    : recognition ? "waiting" : "eligible";
        }

        /** How far the box lies from the track's place, by the edges that the frame shows. */
        private double distance(int[] box, Track track) {
            double left = Math.abs(box[0] - panX - track.x0), right = Math.abs(box[2] - panX - track.x1);
            double across = box[0] == 0 ? right : box[2] == width ? left : (left + right) / 2;
            return Math.hypot(across, box[3] - panY - track.y1);
        }

        private static int[] nearest(List<int[]> boxes, double x, double y, double within) {
            int[] best = null;
            for (int[] box : boxes) {
                double d = Math.hypot(cx(box) - x, cy(box) - y);
                if (d < within) {
                    within = d;
                    best = box;
                }
            }
            return best;
        }

        private static double cx(int[] box) {
            return (box[0] + box[2]) / 2.0;
        }

        private static double cy(int[] box) {
            return (box[1] + box[3]) / 2.0;
        }

        private static double median(List<Double> values) {
            double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            return sorted[sorted.length / 2];
        }
    }
}
