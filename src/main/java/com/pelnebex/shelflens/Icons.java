/*
 * Draws a fixed set of icons and a star rating straight onto a Canvas. Icons.of wraps a Kind in a
 * Drawable whose draw maps a 24-unit design square onto its bounds and then strokes or fills the
 * chosen shape in those units. Both of its paints share one colour. The bottle, hourglass and
 * stars helpers are static, so other drawing code can call them with its own canvas and paints,
 * and starsWidth gives the width that stars will cover.
 */
package com.pelnebex.shelflens;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Vector icons drawn on the canvas. Paths are written 0-24 and scaled
 * to the requested bounds.
 */
final class Icons {

    /**
     * The shapes Icon.draw renders; a constant without a matching case in its switch draws
     * nothing.
     */
    enum Kind {
        BOTTLE, MENU, BACK, CLOSE, HOURGLASS,
        PRINT, SHARE, LIST, PLANOGRAM, RESTART,
        CHEVRON, FILTER, BUG
    }

    private Icons() {
    }

    /**
     * Each call returns a new drawable with its own paints, so alpha or a colour filter set on one
     * leaves the others unchanged.
     */
    static Drawable of(Kind kind, int color) {
        return new Icon(kind, color);
    }

    private static final class Icon extends Drawable {

        private final Kind kind;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Kind kind, int color) {
            this.kind = kind;
            fill.setColor(color);
            line.setColor(color);
            line.setStyle(Paint.Style.STROKE);
            // Width 2 is in the 24-unit design space, so it scales with the bounds: at 48 px
            // square it becomes 4 px.
            line.setStrokeWidth(2f);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            RectF bounds = new RectF(getBounds());
            // The scale fits the 24-unit square into the shorter side, and the translate centres
            // it; for 48 by 32 bounds the scale is 32/24 ≈ 1.33, giving a 32 px square with 8 px
            // spare on each side.
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            // The save and the restore at the end keep the translate and scale out of the caller's
            // canvas state.
            canvas.save();
            canvas.translate(bounds.centerX() - 12f * scale, bounds.centerY() - 12f * scale);
            canvas.scale(scale, scale);
            // Only BACK, RESTART and CHEVRON add segments to this path.
            Path path = new Path();
            switch (kind) {
                case BOTTLE -> bottle(canvas, fill);
                case MENU -> {
                    canvas.drawLine(4, 7, 20, 7, line);
                    canvas.drawLine(4, 12, 20, 12, line);
                    canvas.drawLine(4, 17, 20, 17, line);
                }
                case BACK -> {
                    canvas.drawLine(5, 12, 19, 12, line);
                    path.moveTo(11, 6); path.lineTo(5, 12); path.lineTo(11, 18);
                    canvas.drawPath(path, line);
                }
                case CLOSE -> {
                    canvas.drawLine(6, 6, 18, 18, line);
                    canvas.drawLine(18, 6, 6, 18, line);
                }
                case HOURGLASS -> hourglass(canvas, fill, line);
                case PRINT -> {
                    canvas.drawRect(7, 3.5f, 17, 8, line);
                    canvas.drawRoundRect(new RectF(3.5f, 8, 20.5f, 16.5f), 2, 2, line);
                    canvas.drawRect(7, 13.5f, 17, 20.5f, line);
                    canvas.drawCircle(17.2f, 11, 0.9f, fill);
                }
                case SHARE -> {
                    canvas.drawCircle(18, 5.5f, 2.5f, line);
                    canvas.drawCircle(6, 12, 2.5f, line);
                    canvas.drawCircle(18, 18.5f, 2.5f, line);
                    canvas.drawLine(8.2f, 10.8f, 15.8f, 6.7f, line);
                    canvas.drawLine(8.2f, 13.2f, 15.8f, 17.3f, line);
                }
                case LIST -> {
                    for (int row = 0; row < 3; row++) {
                        // Rows start at y 4.5, 10 and 15.5, each a 4-unit box with a line level
                        // with its middle.
                        float y = 4.5f + row * 5.5f;
                        canvas.drawRoundRect(new RectF(3.5f, y, 7.5f, y + 4), 1, 1, line);
                        canvas.drawLine(10.5f, y + 2, 20.5f, y + 2, line);
                    }
                }
                case PLANOGRAM -> {
                    canvas.drawLine(3, 11, 21, 11, line);
                    canvas.drawLine(3, 20, 21, 20, line);
                    for (int front = 0; front < 4; front++) {
                        // Fronts start at x 4.5, 8.7, 12.9 and 17.1 and are 2.8 wide, so the last
                        // ends at 19.9, inside shelf lines that run to 21.
                        float x = 4.5f + front * 4.2f;
                        canvas.drawRoundRect(new RectF(x, 4.5f, x + 2.8f, 11), 1, 1, line);
                        canvas.drawRoundRect(new RectF(x, 13.5f, x + 2.8f, 20), 1, 1, line);
                    }
                }
                case RESTART -> {
                    // The arc starts at -60 degrees and sweeps 300 clockwise, leaving a gap at the
                    // top; its start point, about (15.75, 5.5), sits by the arrowhead corner at
                    // (16.3, 6.6).
                    canvas.drawArc(new RectF(4.5f, 4.5f, 19.5f, 19.5f), -60, 300, false, line);
                    path.moveTo(15.5f, 3.2f); path.lineTo(16.3f, 6.6f); path.lineTo(12.9f, 7.4f);
                    canvas.drawPath(path, line);
                }
                case CHEVRON -> {
                    path.moveTo(7, 10); path.lineTo(12, 15); path.lineTo(17, 10);
                    canvas.drawPath(path, line);
                }
                case FILTER -> {
                    canvas.drawLine(4, 7, 20, 7, line);
                    canvas.drawLine(7, 12, 17, 12, line);
                    canvas.drawLine(10, 17, 14, 17, line);
                }
                case BUG -> {
                    canvas.drawOval(new RectF(8, 7, 16, 20), line);
                    canvas.drawLine(12, 11, 12, 20, line);
                    canvas.drawLine(4, 11, 8, 12, line);
                    canvas.drawLine(20, 11, 16, 12, line);
                    canvas.drawLine(4, 18, 8, 16, line);
                    canvas.drawLine(20, 18, 16, 16, line);
                    canvas.drawLine(9.5f, 7.5f, 8, 4, line);
                    canvas.drawLine(14.5f, 7.5f, 16, 4, line);
                }
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            line.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            fill.setColorFilter(filter);
            line.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Antialiased edges and the empty area around the shape are not opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * The closed outline runs from a neck at y 2 to 7.5, curves out at the shoulders to x 7.5 and
     * 16.5, then goes down straight sides to rounded base corners at y 22; the paint decides
     * between fill and stroke.
     */
    static void bottle(Canvas canvas, Paint paint) {
        Path path = new Path();
        path.moveTo(10.4f, 2);
        path.lineTo(13.6f, 2);
        path.lineTo(13.6f, 7.5f);
        path.cubicTo(13.6f, 9.4f, 16.5f, 10.2f, 16.5f, 13.2f);
        path.lineTo(16.5f, 20.6f);
        path.cubicTo(16.5f, 21.4f, 15.9f, 22, 15.1f, 22);
        path.lineTo(8.9f, 22);
        path.cubicTo(8.1f, 22, 7.5f, 21.4f, 7.5f, 20.6f);
        path.lineTo(7.5f, 13.2f);
        path.cubicTo(7.5f, 10.2f, 10.4f, 9.4f, 10.4f, 7.5f);
        path.close();
        canvas.drawPath(path, paint);
    }

    /** Hourglass outline stroked with {@code line}, sand filled with {@code fill}. */
    static void hourglass(Canvas canvas, Paint fill, Paint line) {
        canvas.drawLine(6, 3, 18, 3, line);
        canvas.drawLine(6, 21, 18, 21, line);
        Path path = new Path();
        path.moveTo(7.5f, 3);
        path.cubicTo(7.5f, 8, 11, 10, 11, 12);
        path.cubicTo(11, 14, 7.5f, 16, 7.5f, 21);
        // A second moveTo starts a separate subpath, so the right side is not joined to the left;
        // the sides pinch to x 11 and 13 at y 12.
        path.moveTo(16.5f, 3);
        path.cubicTo(16.5f, 8, 13, 10, 13, 12);
        path.cubicTo(13, 14, 16.5f, 16, 16.5f, 21);
        canvas.drawPath(path, line);
        // The upper and lower sand are two closed triangles filled in one draw.
        Path sand = new Path();
        sand.moveTo(9.2f, 7.5f);
        sand.lineTo(14.8f, 7.5f);
        sand.lineTo(12, 10.6f);
        sand.close();
        sand.moveTo(12, 16);
        sand.lineTo(15.3f, 19.6f);
        sand.lineTo(8.7f, 19.6f);
        sand.close();
        canvas.drawPath(sand, fill);
    }

    /**
     * Five stars, each filled in proportion to how far the rating reaches
     * into it; the outline is drawn only when its colour is not transparent.
     */
    static void stars(Canvas canvas, float x, float y, float size, double rating, int filledColor, int emptyColor, int outlineColor) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        // The outline is 6% of the star size, but never thinner than 1 px.
        ring.setStrokeWidth(Math.max(1f, size * 0.06f));
        ring.setColor(outlineColor);
        for (int i = 0; i < 5; i++) {
            // Stars sit 1.08 sizes apart, so star i spans from x + 1.08·i·size to that point plus
            // size.
            Path star = star(x + i * size * 1.08f + size / 2f, y + size / 2f, size / 2f);
            fill.setColor(emptyColor);
            canvas.drawPath(star, fill);
            // The rating's reach into star i is clamped to 0..1; for 3.4, stars 0 to 2 get 1, star
            // 3 gets 0.4 and star 4 gets 0, and a rating of 0 or less leaves every star empty.
            double share = Math.max(0, Math.min(1, rating - i));
            if (share > 0) {
                canvas.save();
                // The clip keeps only the left share of the star's box, so the filled colour
                // covers that fraction of the empty star already drawn.
                canvas.clipRect(x + i * size * 1.08f, y, x + i * size * 1.08f + (float) (size * share), y + size);
                fill.setColor(filledColor);
                canvas.drawPath(star, fill);
                canvas.restore();
            }
            if (Color.alpha(outlineColor) > 0) {
                canvas.drawPath(star, ring);
            }
        }
    }

    private static Path star(float cx, float cy, float outer) {
        float inner = outer * 0.45f;
        Path path = new Path();
        for (int i = 0; i < 10; i++) {
            // Ten vertices 36 degrees apart alternate between outer and inner radius; they start
            // at -90 degrees, which points straight up because canvas y grows downward.
            double angle = -Math.PI / 2f + i * Math.PI / 5f;
            float radius = i % 2 == 0 ? outer : inner;
            float px = cx + (float) (Math.cos(angle) * radius);
            float py = cy + (float) (Math.sin(angle) * radius);
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.close();
        return path;
    }

    /** Total width from {@link #stars} for a given star size. */
    static float starsWidth(float size) {
        // Four gaps of 1.08 sizes plus the last star's own size: 4 × 1.08 + 1 = 5.32.
        return size * 5.32f;
    }
}
