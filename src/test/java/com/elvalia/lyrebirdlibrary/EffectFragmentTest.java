/*
 * Adds EffectFragment to an activity and drives it through its filter buttons. The bitmap handed
 * to the listener is compared with applyFilter run on a fresh copy of the same picture. The
 * fragment filters the bitmap it was given in place and keeps the original pixels, so back can
 * restore them and a later tap starts from them again. picture and pixels come from
 * HdrLightHelperTest.
 */
package com.elvalia.lyrebirdlibrary;

import static android.os.Looper.getMainLooper;
import static com.elvalia.lyrebirdlibrary.HdrLightHelperTest.picture;
import static com.elvalia.lyrebirdlibrary.HdrLightHelperTest.pixels;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vim.lab.beautycamera.R;

@RunWith(RobolectricTestRunner.class)
public class EffectFragmentTest {
    final Bitmap[] received = new Bitmap[1];

    /**
     * The listener is reached through the main looper, so the looper is idled every 20 ms for up
     * to 5 seconds until the listener has run.
     */
    void tapAndWait(Button button) throws InterruptedException {
        received[0] = null;
        button.performClick();
        for (int i = 0; i < 250 && received[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void tapFiltersTheBitmapForTheListenerAndBackRestoresIt() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bitmap bitmap = picture();
        int[] original = pixels(bitmap);
        EffectFragment fragment = new EffectFragment();
        fragment.setHeaderVisible(false);
        fragment.setBitmap(bitmap);
        fragment.setBitmapReadyListener(b -> received[0] = b);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "MY_FRAGMENT").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.lib_effect_header).getVisibility());
        LinearLayout list = (LinearLayout) fragment.getView().findViewById(R.id.lib_effect_list);
        assertEquals(50, list.getChildCount());
        Button sepia = (Button) list.getChildAt(23);
        assertEquals("Retro Sepia", sepia.getText().toString());

        Bitmap untouched = picture();
        EffectFragment.applyFilter(0, untouched);
        // Filter 0 leaves the pixels unchanged.
        assertArrayEquals(original, pixels(untouched));
        // Back is not consumed while nothing has been applied.
        assertFalse(fragment.onBackPressed());

        tapAndWait(sepia);
        assertTrue(fragment.getParameter().isModified());
        // The listener gets the same bitmap object, filtered in place.
        assertSame(bitmap, received[0]);
        Bitmap expected = picture();
        EffectFragment.applyFilter(23, expected);
        assertArrayEquals(pixels(expected), pixels(bitmap));
        assertFalse(Arrays.equals(original, pixels(bitmap)));

        // A second tap filters the snapshot, not the sepia result.
        tapAndWait((Button) list.getChildAt(35));
        expected = picture();
        EffectFragment.applyFilter(35, expected);
        assertArrayEquals(pixels(expected), pixels(bitmap));

        // The copy carries the modified flag. Resetting the copy does not touch the fragment's own
        // parameter, which back still finds modified below.
        EffectFragment.Parameter saved = new EffectFragment.Parameter();
        EffectFragment.copyFilterParams(saved, fragment.getParameter());
        assertTrue(saved.isModified());
        saved.reset();
        assertFalse(saved.isModified());

        received[0] = null;
        // Back restores the original pixels into the same bitmap, notifies the listener and clears
        // the flag, so a second back is not consumed.
        assertTrue(fragment.onBackPressed());
        assertSame(bitmap, received[0]);
        assertArrayEquals(original, pixels(bitmap));
        assertFalse(fragment.getParameter().isModified());
        assertFalse(fragment.onBackPressed());

        // resetParameter keeps the filtered picture and hands it on.
        tapAndWait(sepia);
        received[0] = null;
        fragment.resetParameter();
        assertSame(bitmap, received[0]);
        assertFalse(fragment.getParameter().isModified());
        assertFalse(Arrays.equals(original, pixels(bitmap)));
        // After resetParameter there is nothing left for back to undo.
        assertFalse(fragment.onBackPressed());
    }
}
