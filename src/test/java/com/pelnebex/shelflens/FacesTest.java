package com.pelnebex.shelflens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacesTest {

    /** A 100x100 picture on the background with a 40x40 square at 30..69 and a speck at 90. */
    private static Bitmap picture(int background) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background, android.graphics.PorterDuff.Mode.SRC);
        Paint paint = new Paint();
        paint.setColor(0xFFC0392B);
        canvas.drawRect(30, 30, 70, 70, paint);
        canvas.drawRect(90, 90, 92, 92, paint);
        return bitmap;
    }

    @Test
    public void trimCropsToTheSubjectOnWhiteAndOnTransparent() {
        for (int background : new int[]{0xFFFFFFFF, 0x00000000}) {
            Bitmap trimmed = Faces.trim(picture(background));
            assertEquals(40, trimmed.getWidth());
            assertEquals(40, trimmed.getHeight());
            assertEquals(0xFFC0392B, trimmed.getPixel(20, 20));
        }
    }

    @Test
    public void trimKeepsAPictureWithoutInkWhole() {
        Bitmap blank = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        assertSame(blank, Faces.trim(blank));
    }
}
