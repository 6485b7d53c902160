/*
 * Checks that generated resource ids resolve under Robolectric: the app name is not empty, and the
 * wine and gold colours have their exact ARGB values. The wine value is the one Ui uses.
 */
package com.pelnebex.shelflens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void resourcesResolveThroughTheCommittedIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(context.getString(R.string.app_name).isEmpty());
        assertEquals(0xFF8F3D42, context.getColor(R.color.wine));
        assertEquals(0xFFF2B632, context.getColor(R.color.gold));
    }
}
