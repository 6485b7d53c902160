/*
 * Draws the engine's latest detection boxes over the camera preview, redrawn every animation frame
 * between start and stop. onDraw reads the boxes from Native.latest and gets from MotionTrack the
 * affine that carries them from their analysed frame to the frame shown. It scales them into view
 * space with place and decorates each by class: an hourglass badge for class 2, Recognizer rating
 * stars for class 1. Debug mode adds track ids, class 3 boxes and a stats panel; nothing draws
 * before start.
 */
package com.pelnebex.shelflens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;
import java.util.function.IntSupplier;

/** Draws detection boxes over the preview. */
final class OverlayView extends View {

    private final float dp;
    private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glassLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glassSand = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backdrop = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint panel = new Paint();
    private final Paint panelText = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stays zero until start supplies an engine handle, and onDraw draws nothing while it is zero.
     */
    private long handle;
    private int frameWidth;
    private int frameHeight;
    private boolean fill;
    private boolean debug;
    private MotionTrack motion;
    private IntSupplier shownFrame;
    private Recognizer recognizer;
    private int bottomInset;
    private boolean running;
    private String stats = "";
    private long statsAt;

    OverlayView(Context context) {
        super(context);
        dp = context.getResources().getDisplayMetrics().density;
        box.setStyle(Paint.Style.STROKE);
        box.setStrokeWidth(2.5f * dp);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeWidth(4.5f * dp);
        halo.setColor(0x55000000);
        badge.setColor(0xFFF2B632); // amber, same as wait boxes
        glassLine.setColor(0xFF2C2A28);
        glassLine.setStyle(Paint.Style.STROKE);
        glassLine.setStrokeWidth(2.2f);
        glassLine.setStrokeCap(Paint.Cap.ROUND);
        glassSand.setColor(0xFF2C2A28);
        backdrop.setColor(0x8C1D1B1A); // dark behind the stars
        label.setTextSize(13f * dp);
        label.setFakeBoldText(true);
        panel.setColor(0xB3000000);
        panelText.setColor(0xFFFFFFFF);
        panelText.setTextSize(11f * dp);
    }

    void start(long handle, int frameWidth, int frameHeight, boolean fill, MotionTrack motion,
               IntSupplier shownFrame, Recognizer recognizer, boolean debug) {
        this.handle = handle;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.fill = fill;
        this.motion = motion;
        this.shownFrame = shownFrame;
        this.recognizer = recognizer;
        this.debug = debug;
        running = true;
        // Starts the redraw loop: each onDraw posts the next one while running is true.
        postInvalidateOnAnimation();
    }

    void stop() {
        running = false;
        // The extra draw sees running false and returns at once, which leaves the overlay empty
        // and ends the loop.
        invalidate();
    }

    void insets(int top, int bottom) {
        // Only the bottom inset is kept; it lifts the debug panel.
        bottomInset = bottom;
    }

    private float[] place() {
        // With fill set, the frame is scaled to cover the view and the overflow is cropped;
        // otherwise it fits inside with margins. For a 480×640 frame in a 1080×1920 view, cover
        // gives scale 3 and x offset -180, and fit gives 2.25 and y offset 240.
        float scale = fill
                ? Math.max((float) getWidth() / frameWidth, (float) getHeight() / frameHeight)
                : Math.min((float) getWidth() / frameWidth, (float) getHeight() / frameHeight);
        return new float[]{
                scale,
                (getWidth() - frameWidth * scale) / 2f,
                (getHeight() - frameHeight * scale) / 2f,
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running || handle == 0 || frameWidth == 0) {
            return;
        }
        float[] latest = Native.latest(handle);
        // latest[0] is the frame the boxes were analysed on; the rest come in groups of six
        // values: two corners, the class and the track id.
        int boxesFrame = (int) latest[0];
        int shown = shownFrame.getAsInt();
        int analysed = motion.lastFrame();

        // Map the boxes' analysed frame to the frame on screen.
        double[] affine = motion.between(boxesFrame, Math.min(shown, analysed));
        boolean drawable = boxesFrame >= 0 && affine != null;
        double lagFrames = shown - boxesFrame;
        double moved = 0;
        if (drawable) {
            double cx = frameWidth / 2.0, cy = frameHeight / 2.0;
            // dx and dy are how far the affine moves the frame centre, so a pure 10 px shift gives
            // moved 10.
            double dx = affine[0] * cx + affine[1] * cy + affine[2] - cx;
            double dy = affine[3] * cx + affine[4] * cy + affine[5] - cy;
            moved = Math.hypot(dx, dy);
        }
        // Boxes are hidden when they lag too many frames behind or the
        // view has moved too far since their frame.
        boolean follow = drawable && lagFrames <= 30 && moved <= frameWidth * 0.5f;
        String lagNote = drawable
                ? String.format(Locale.ROOT, "boxes %d frames behind, moved %.0f px",
                (int) lagFrames, moved)
                : "no boxes yet";

        float[] view = place();
        float radius = 6 * dp;
        // The condition i + 5 < length drops a trailing partial group, and a false follow skips
        // the loop.
        for (int i = 1; follow && i + 5 < latest.length; i += 6) {
            int clazz = (int) latest[i + 4];
            int track = (int) latest[i + 5];
            if (clazz == 3 && !debug) {
                continue; // class 3 boxes are shown only in debug mode
            }
            double x0 = affine[0] * latest[i] + affine[1] * latest[i + 1] + affine[2];
            double y0 = affine[3] * latest[i] + affine[4] * latest[i + 1] + affine[5];
            double x1 = affine[0] * latest[i + 2] + affine[1] * latest[i + 3] + affine[2];
            double y1 = affine[3] * latest[i + 2] + affine[4] * latest[i + 3] + affine[5];
            // Min and max are needed because a rotating or mirroring affine can swap which corner
            // is top-left.
            RectF rect = new RectF(
                    (float) (view[1] + Math.min(x0, x1) * view[0]),
                    (float) (view[2] + Math.min(y0, y1) * view[0]),
                    (float) (view[1] + Math.max(x0, x1) * view[0]),
                    (float) (view[2] + Math.max(y0, y1) * view[0]));
            box.setColor(colour(clazz));
            box.setStrokeWidth((clazz == 3 ? 1f : 2.5f) * dp);
            canvas.drawRoundRect(rect, radius, radius, halo);
            canvas.drawRoundRect(rect, radius, radius, box);
            if (clazz == 2) {
                hourglass(canvas, rect);
            }
            if (clazz == 1 && recognizer != null) {
                Catalog.Wine wine = recognizer.info(track);
                if (wine != null && wine.rating != null) {
                    stars(canvas, rect, wine.rating);
                }
            }
            if (debug && track >= 0) {
                label.setColor(colour(clazz));
                canvas.drawText(String.valueOf(track),
                        rect.left + 5 * dp, rect.top + 16 * dp, label);
            }
        }

        if (debug) {
            long now = SystemClock.uptimeMillis();
            // Native.stats is read at most every 500 ms rather than on each frame.
            if (now - statsAt > 500) {
                stats = Native.stats(handle) + "\n" + (recognizer == null
                        ? "recognition off: no api_password.txt"
                        : recognizer.stats());
                statsAt = now;
            }
            String summary = "frame " + shown + " (analysed " + analysed
                    + ", boxes of " + boxesFrame + "), " + lagNote;
            String[] lines = (summary + "\n" + stats).split("\n");
            // The panel is 12 dp plus 15 dp per line tall and sits above the bottom inset, with
            // each baseline 15 dp below the one before it.
            float top = getHeight() - bottomInset - (12 + lines.length * 15) * dp;
            canvas.drawRect(0, top, getWidth(), getHeight() - bottomInset, panel);
            for (int k = 0; k < lines.length; k++) {
                canvas.drawText(lines[k], 8 * dp, top + (15 + k * 15) * dp, panelText);
            }
        }
        if (running) {
            postInvalidateOnAnimation();
        }
    }

    /** Amber hourglass badge on the box's top-right corner. */
    private void hourglass(Canvas canvas, RectF box) {
        // The diameter is 35% of the box width, clamped to 14..22 dp; at density 2, a 100 px box
        // gives 35 px, which lies inside 28..44.
        float badgeSize = Math.min(22 * dp, Math.max(14 * dp, box.width() * 0.35f));
        // The centre sits 15% of the badge in from the top-right corner, so the circle overhangs
        // the box.
        float cx = box.right - badgeSize * 0.15f;
        float cy = box.top + badgeSize * 0.15f;
        canvas.drawCircle(cx, cy, badgeSize / 2f, badge);
        canvas.save();
        // The hourglass spans 62% of the badge and is centred the same way as in Icon.draw.
        float scale = badgeSize * 0.62f / 24f;
        canvas.translate(cx - 12f * scale, cy - 12f * scale);
        canvas.scale(scale, scale);
        Icons.hourglass(canvas, glassSand, glassLine);
        canvas.restore();
    }

    /** Rating stars centred along the bottom edge of the box. */
    private void stars(Canvas canvas, RectF box, double rating) {
        float pad = 4 * dp;
        // starsWidth(1) is 5.32, the row width per unit of size; at density 2, a 120 px box gives
        // (120 − 16) / 5.32 ≈ 19.5 px, under the 30 px cap.
        float size = Math.min(15 * dp, (box.width() - 2 * pad) / Icons.starsWidth(1));
        if (size < 7 * dp) {
            return;
        }
        float width = Icons.starsWidth(size);
        float left = box.centerX() - width / 2f;
        float top = box.bottom - pad - size;
        // A corner radius equal to size makes a pill that reaches 3 dp beyond the stars on each
        // side.
        canvas.drawRoundRect(new RectF(left - 3 * dp, top - 3 * dp, left + width + 3 * dp, top + size + 3 * dp),
                size, size, backdrop);
        // An outline colour of 0 has zero alpha, so no outline is drawn.
        Icons.stars(canvas, left, top, size, rating, 0xFFF2B632, 0x66FFFFFF, 0);
    }

    private static int colour(int clazz) {
        return switch (clazz) {
            case 1 -> 0xFF4CAF50; // bottle
            case 2 -> 0xFFF2B632; // wait
            default -> 0xFFC7C3BF;
        };
    }
}
