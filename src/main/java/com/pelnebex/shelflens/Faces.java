package com.pelnebex.shelflens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Label photos for wines, downloaded on first sight and cached on disk under {@code faces/} in the
 * base directory. The URL template is {@link #MEDIA} unless the base directory holds a file
 * {@code faces_url.txt} with a different one (with a {slug} placeholder); in that case an optional
 * {@code faces_auth.txt} next to it holds "user:pass" for Basic auth. If the template download fails,
 * the image URL stored in the catalogue is tried.
 * Downloads run on a 2-thread pool. Fallback is the glyph avatar.
 */
final class Faces {

    private static final String TAG = "Faces";

    // Default image URL template; {slug} is replaced by the wine key.
    private static final String MEDIA =
            "https://media.chtozavino.ru/img/wines/1600/{slug}.webp";

    /** Sentinel: "known to have no photo" &mdash; don't re-hit the network/disk every time. */
    private static final Bitmap NONE = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    private final File base;
    private final Catalog catalog;
    private final Map<String, Bitmap> memory = new ConcurrentHashMap<>();
    private final ExecutorService work = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    Faces(File base, Catalog catalog) { this.base = base; this.catalog = catalog; }

    /**
     * Bitmap for a gtin, or null if there is no face (caller shows the glyph). The face is cropped
     * by {@link #trim} and the trimmed bitmap is cached in memory. May hit the network, so call it
     * off the main thread.
     */
    Bitmap get(String gtin) {
        Bitmap hit = memory.get(gtin);
        // NONE stands in for a remembered miss because ConcurrentHashMap does not accept null
        // values.
        if (hit != null) return hit == NONE ? null : hit;
        Bitmap bmp = null;
        boolean failed = false;
        // Characters outside [A-Za-z0-9._-] become '_', which keeps the name a single path segment
        // under faces/.
        File file = new File(base, "faces/" + gtin.replaceAll("[^A-Za-z0-9._-]", "_"));
        try {
            if (!file.exists()) fetch(gtin, file);            // needs network -> background thread only
            if (file.exists()) bmp = trim(decode(file));
        } catch (Exception e) {
            Log.w(TAG, "no face for " + gtin, e);
            failed = e instanceof java.io.IOException;
        }
        // A miss is remembered only for wines that have a catalogue image URL, and not when a
        // download failed (offline, timeout), so the next call tries again.
        Catalog.Wine w = catalog.get(gtin);
        // Misses for wines without a catalogue image URL are not cached, so every later call
        // checks the disk and network again.
        if (bmp != null || (!failed && w != null && w.imageUrl != null)) memory.put(gtin, bmp != null ? bmp : NONE);
        return bmp;
    }

    /**
     * Fill {@code iv} for {@code gtin}, off the main thread. Runs fallback on the UI thread ONLY
     * when no face exists &mdash; so callers never blank the glyph underneath eagerly and never
     * leave a wine without visuals. Stale callbacks are dropped (view recycled to another wine).
     */
    void into(ImageView iv, final String gtin, final Runnable fallback) {
        // The tag is set before the cache check, so any older pending callback for this view sees
        // a different gtin and drops itself.
        iv.setTag(gtin);
        Bitmap cached = memory.get(gtin);
        if (cached != null) {
            if (cached == NONE) fallback.run(); else iv.setImageBitmap(cached);
            return;
        }
        work.submit(() -> {
            Bitmap bmp = get(gtin);
            main.post(() -> {
                // The gtin check runs on the main thread, so it compares against the view's latest
                // binding.
                if (!gtin.equals(iv.getTag())) return;        // view moved on
                if (bmp == null) fallback.run(); else iv.setImageBitmap(bmp);
            });
        });
    }

    /** Cancel everything still queued. */
    void stop() { work.shutdownNow(); }

    // ---- fetching ---------------------------------------------------------------

    private void fetch(String gtin, File dest) throws java.io.IOException {
        String template = MEDIA;
        String auth = null;
        File urlCfg = new File(base, "faces_url.txt");
        if (urlCfg.exists()) {
            // Trimming keeps a trailing newline out of the URL.
            template = new String(java.nio.file.Files.readAllBytes(urlCfg.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
            File authCfg = new File(base, "faces_auth.txt");
            if (authCfg.exists()) {
                String creds = new String(java.nio.file.Files.readAllBytes(authCfg.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8).trim();
                // NO_WRAP keeps the header value on a single line.
                auth = "Basic " + android.util.Base64.encodeToString(
                        creds.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
            }
        }
        // A false return or an IOException from the first download falls through to the catalogue
        // URL. The IOException goes to the caller only if that gives no file either.
        java.io.IOException failed = null;
        boolean got = false;
        try {
            got = download(template.replace("{slug}", gtin), auth, dest);
        } catch (java.io.IOException e) {
            failed = e;
        }
        if (!got) {
            // Fallback: the image URL stored in the catalogue.
            Catalog.Wine w = catalog.get(gtin);
            // The result is ignored, because get() checks whether the file now exists.
            if (w != null && w.imageUrl != null) download(w.imageUrl, null, dest);
            if (failed != null && !dest.exists()) throw failed;
        }
    }

    private static boolean download(String url, String basicAuth, File dest) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(10_000); c.setReadTimeout(20_000);
        if (basicAuth != null) c.setRequestProperty("Authorization", basicAuth);
        try {
            if (c.getResponseCode() != 200) {
                Log.w(TAG, "HTTP " + c.getResponseCode() + " for " + url);
                return false;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] tmp = new byte[16384]; int r;
                while ((r = in.read(tmp)) > 0) buf.write(tmp, 0, r);
            }
            // Verify it decodes before committing to the cache (guards against HTML error pages).
            if (BitmapFactory.decodeByteArray(buf.toByteArray(), 0, buf.size()) == null) return false;
            // faces/ may not exist yet on the first successful download.
            dest.getParentFile().mkdirs();
            // Written aside and renamed, so a concurrent get() of the same wine never decodes a
            // half-written file.
            // A part file left by a failed write or rename is deleted; after a rename it is gone.
            File part = File.createTempFile("face", ".part", dest.getParentFile());
            try {
                try (java.io.OutputStream out = new java.io.FileOutputStream(part)) { buf.writeTo(out); }
                return part.renameTo(dest);
            } finally { part.delete(); }
        } finally { c.disconnect(); }
    }

    private static Bitmap decode(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This pass reads only the dimensions into o, without allocating pixels.
        o.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), o);
        int target = 480;              // halve the sample size while the height stays at least this
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inPreferredConfig = Bitmap.Config.ARGB_8888;
        d.inSampleSize = 1;
        while (o.outHeight / (d.inSampleSize * 2) >= target) d.inSampleSize *= 2;
        return BitmapFactory.decodeFile(file.getPath(), d);
    }

    /**
     * Crop a face to its subject's bounds. If any of the four corners is translucent, ink = alpha
     * above 16; otherwise the background is taken as near-white and ink = luma below 235. Ink is
     * eroded by 4 px to drop specks, padded 4 px, and clamped to the source. No ink -> the photo is
     * used whole.
     */
    static Bitmap trim(Bitmap bmp) {
        if (bmp == null) return null;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // Any corner with alpha below 128 switches to alpha-based ink detection.
        boolean alphaBg = !(Color.alpha(px[0]) >= 128 && Color.alpha(px[w - 1]) >= 128
                && Color.alpha(px[(h - 1) * w]) >= 128 && Color.alpha(px[w * h - 1]) >= 128);
        boolean[] ink = new boolean[px.length];
        if (alphaBg) {
            for (int i = 0; i < px.length; i++) ink[i] = Color.alpha(px[i]) > 16;
        } else {
            for (int i = 0; i < px.length; i++) {
                double lum = Color.red(px[i]) * .299 + Color.green(px[i]) * .587 + Color.blue(px[i]) * .114;
                ink[i] = lum < 235.0;
            }
        }
        boolean[] sure = erode(ink, w, h, 4);
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (sure[y * w + x]) {
            if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y;
        }
        // With no ink left after erosion, the uncropped source is returned.
        if (x1 < 0) return bmp;                           // no surviving ink mass
        // The 4 px pad roughly restores the edge that erosion shaved off. Clamping keeps the box
        // inside the bitmap.
        x0 = Math.max(0, x0 - 4); y0 = Math.max(0, y0 - 4);
        x1 = Math.min(w - 1, x1 + 4); y1 = Math.min(h - 1, y1 + 4);
        // The bounds are inclusive, hence +1. For example, x0=10 and x1=19 give a width of 10.
        return Bitmap.createBitmap(bmp, x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    /** Binary erosion by radius r (separable prefix-sum window test). */
    private static boolean[] erode(boolean[] src, int w, int h, int r) {
        boolean[] tmp = new boolean[src.length], out = new boolean[src.length];
        // This one buffer is reused for rows and then columns, so it is sized for the longer side.
        // prefix[0] is never written and stays 0.
        int[] prefix = new int[Math.max(w, h) + 1];
        for (int y = 0; y < h; y++) {                      // horizontal
            for (int x = 0; x < w; x++) prefix[x + 1] = prefix[x] + (src[y * w + x] ? 1 : 0);
            // A pixel survives only if all 2r+1 pixels in its row window are ink (9 when r is 4).
            // The r pixels at each edge stay false.
            for (int x = r; x < w - r; x++)
                tmp[y * w + x] = prefix[x + r + 1] - prefix[x - r] == 2 * r + 1;
        }
        for (int x = 0; x < w; x++) {                      // vertical
            for (int y = 0; y < h; y++) prefix[y + 1] = prefix[y] + (tmp[y * w + x] ? 1 : 0);
            for (int y = r; y < h - r; y++)
                out[y * w + x] = prefix[y + r + 1] - prefix[y - r] == 2 * r + 1;
        }
        return out;
    }
}
