/*
 * Shows one bitmap that can be pinch-zoomed around the fingers, dragged, and double-tapped between
 * its fitted size and a 1:1 view. Every touch goes to both a scale detector and a gesture
 * detector. Their handlers change scale or the tx/ty offset and then call settle, which centres or
 * clamps the offset and invalidates the view. onDraw maps the bitmap through scale and then
 * translation. fit is recomputed, and the zoom reset to it, whenever the view size changes.
 */
package com.pelnebex.shelflens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

// Pinch-zoom + pan canvas for a single bitmap.
final class ZoomView extends View {

    private final Bitmap picture;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaler;
    private final GestureDetector mover;

    /**
     * At scale 1, one bitmap pixel covers one view pixel; fit is the scale at which the whole
     * bitmap just fits the view.
     */
    private float scale = 1f;
    private float fit = 1f;
    private float tx; // top-left offset of the bitmap
    private float ty;

    ZoomView(Context context, Bitmap picture) {
        super(context);
        this.picture = picture;
        scaler = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        mover = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent first, MotionEvent current,
                                    float dx, float dy) {
                // Scroll distances are the previous position minus the current one, so subtracting
                // them moves the image with the finger.
                tx -= dx;
                ty -= dy;
                settle();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Example with fit 0.5: above 0.6 a double tap returns to fit, otherwise it zooms
                // to 1:1 around the tap.
                if (scale > fit * 1.2f) {
                    fitIn();
                } else {
                    zoom(1f, event.getX(), event.getY());
                }
                return true;
            }
        });
    }

    private void zoom(float next, float focusX, float focusY) {
        // Scale stays between 0.8×fit and 3, so with fit 0.5 a pinch can reach from 0.4 to 3.
        float clamped = Math.max(fit * 0.8f, Math.min(3f, next));
        float ratio = clamped / scale;
        // Keeps the bitmap point under the focus fixed. With focus 100, tx 0 and scale going from
        // 1 to 2, tx becomes 100 − 100×2 = −100, and bitmap x 100 is drawn at −100 + 100×2 = 100.
        tx = focusX - (focusX - tx) * ratio;
        ty = focusY - (focusY - ty) * ratio;
        scale = clamped;
        settle();
    }

    private void fitIn() {
        // Takes the smaller ratio so both sides fit: a 1000x500 view and a 2000x2000 bitmap give
        // min(0.5, 0.25) = 0.25.
        scale = fit = Math.min((float) getWidth() / picture.getWidth(),
                (float) getHeight() / picture.getHeight());
        settle();
    }

    // Centre the bitmap along each axis where it fits in the view; otherwise clamp the
    // offset so that no gap shows at that axis' edges.
    private void settle() {
        float drawnWidth = picture.getWidth() * scale;
        float drawnHeight = picture.getHeight() * scale;
        if (drawnWidth <= getWidth()) {
            // Example: a 1000-wide view with a 600-wide drawn bitmap gives tx = 200.
            tx = (getWidth() - drawnWidth) / 2f;
        } else {
            // Keeps tx between view width minus drawn width and 0, so a 1500-wide drawing in a
            // 1000-wide view allows tx from −500 to 0.
            tx = Math.max(getWidth() - drawnWidth, Math.min(0f, tx));
        }
        if (drawnHeight <= getHeight()) {
            ty = (getHeight() - drawnHeight) / 2f;
        } else {
            ty = Math.max(getHeight() - drawnHeight, Math.min(0f, ty));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Any size change discards the current zoom and pan and fits the bitmap again.
        fitIn();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        mover.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        matrix.setScale(scale, scale);
        // Scaling about the origin and then translating makes tx and ty the drawn top-left corner
        // that settle works with.
        matrix.postTranslate(tx, ty);
        canvas.drawBitmap(picture, matrix, paint);
    }
}
