/*
 * Robolectric test of ZoomView's fit and its double-tap zoom on a 2000 x 1000 picture of four
 * colour stripes in a 1000 x 1000 view. at renders the view onto a fresh white canvas and reads
 * one pixel, so any area the picture does not cover reads white. doubleTap feeds two quick taps at
 * the view's centre.
 */
package com.pelnebex.shelflens;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoomViewTest {

    private static final int[] STRIPES = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00};

    private static int at(ZoomView view, int x, int y) {
        Bitmap screen = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        screen.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    private static void doubleTap(ZoomView view, long at) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        long[] times = {0, 50, 150, 200};
        for (int i = 0; i < actions.length; i++) {
            // i / 2 * 2 gives each tap's press time, so both events of a tap share the down time
            // of 0 or 150 while their event times are 0, 50, 150 and 200.
            view.onTouchEvent(MotionEvent.obtain(at + times[i / 2 * 2], at + times[i], actions[i], 500, 500, 0));
        }
    }

    @Test
    public void fitsCentredAndDoubleTapTogglesOneToOne() {
        // Four 500 px stripes, 2000 x 1000, in a 1000 x 1000 view: fit is half size.
        Bitmap picture = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 2000; x++) {
            for (int y = 0; y < 1000; y++) {
                picture.setPixel(x, y, STRIPES[x / 500]);
            }
        }
        ZoomView view = new ZoomView(RuntimeEnvironment.getApplication(), picture);
        view.layout(0, 0, 1000, 1000);
        // At half size the picture is 1000 x 500, centred from y 250 to 750, so (100, 100) is
        // white. Each stripe is 250 px wide, which puts x 100 in the first and x 900 in the last.
        assertEquals(0xFFFFFFFF, at(view, 100, 100));
        assertEquals(STRIPES[0], at(view, 100, 500));
        assertEquals(STRIPES[3], at(view, 900, 500));

        doubleTap(view, 1000);      // 1:1 around the centre
        // At 1:1 around the centre, the view shows picture x 500 to 1500, so x 100 is picture x
        // 600 (stripe 1) and x 900 is 1400 (stripe 2).
        assertEquals(STRIPES[1], at(view, 100, 100));
        assertEquals(STRIPES[2], at(view, 900, 900));

        // Starting at 5000 keeps these taps well apart from the earlier pair, so they count as a
        // new double tap.
        doubleTap(view, 5000);      // back to fit
        assertEquals(0xFFFFFFFF, at(view, 100, 100));
    }
}
