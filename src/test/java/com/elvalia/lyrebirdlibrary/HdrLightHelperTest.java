/*
 * Tests HdrLightHelper's curve table and its preset filtering on a small synthetic picture. lut
 * turns x,y pairs into CurvePoints and lets buildCurveLut fill a 256-entry table. The preset tests
 * filter fresh copies of the picture and compare raw ARGB pixel arrays against the unfiltered one.
 */
package com.elvalia.lyrebirdlibrary;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vim.lab.beautycamera.R;

@RunWith(RobolectricTestRunner.class)
public class HdrLightHelperTest {
    /**
     * Builds a 48 by 48 gradient: red is 5x, green is 5y and blue is 255 - 2(x + y). The corner
     * (47, 47) is therefore (235, 235, 67), and no two pixels share a colour.
     */
    static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                bitmap.setPixel(x, y, Color.rgb(x * 5, y * 5, 255 - (x + y) * 2));
            }
        }
        return bitmap;
    }

    /**
     * Reads every pixel in row order, so pixel (x, y) lands at index y * width + x.
     */
    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * Expects an even count of values; an odd trailing value is dropped by the integer division.
     */
    static int[] lut(int... xy) {
        CurvePoint[] curve = new CurvePoint[xy.length / 2];
        for (int i = 0; i < curve.length; i++) {
            curve[i] = new CurvePoint(xy[2 * i], xy[2 * i + 1]);
        }
        int[] lut = new int[256];
        HdrLightHelper.buildCurveLut(curve, lut);
        return lut;
    }

    @Test
    public void curveTable() {
        int[] identity = lut(0, 0, 255, 255);
        for (int i = 0; i < 256; i++) {
            assertEquals(i, identity[i]);
        }
        // The spline through these points swings below 0 and above 255; the table is clamped.
        int[] steep = lut(0, 0, 100, 10, 140, 250, 255, 255);
        for (int v : steep) {
            assertTrue(v >= 0 && v <= 255);
        }
        // Control points are hit exactly, even where the table is clamped elsewhere.
        assertEquals(10, steep[100]);
        assertEquals(250, steep[140]);
        // Past the last point the table holds its value up to 255.
        int[] early = lut(0, 0, 128, 200, 200, 230);
        for (int i = 200; i < 256; i++) {
            assertEquals(230, early[i]);
        }
    }

    @Test
    public void everyPresetChangesThePictureItsOwnWay() {
        HdrLightHelper helper = new HdrLightHelper(RuntimeEnvironment.getApplication());
        // The helper loads 49 presets. Each one must change the picture, and the set of printed
        // results must hold 49 entries, so no two presets give the same output.
        assertEquals(49, helper.presets.size());
        int[] original = pixels(picture());
        Set<String> results = new HashSet<>();
        for (int i = 0; i < 49; i++) {
            // Uses a fresh picture per preset, since applyPresetByIndex writes into the bitmap it
            // is given.
            Bitmap bitmap = picture();
            helper.applyPresetByIndex(bitmap, i);
            int[] filtered = pixels(bitmap);
            assertFalse("preset " + i, Arrays.equals(original, filtered));
            results.add(Arrays.toString(filtered));
        }
        assertEquals(49, results.size());
    }

    @Test
    public void intensityAndRegionLimitTheChange() {
        HdrPreset preset = HdrPreset.load(RuntimeEnvironment.getApplication(), R.raw.bw);
        int[] original = pixels(picture());
        Bitmap full = picture();
        HdrLightHelper.applyPreset(full, preset);
        // The same preset object is reused, so intensity and, later, offsetX stay set for the
        // following calls.
        preset.intensity = 0.5f;
        Bitmap half = picture();
        HdrLightHelper.applyPreset(half, preset);
        int[] fullPixels = pixels(full), halfPixels = pixels(half);
        int changed = 0;
        for (int i = 0; i < original.length; i++) {
            // Shifts 0, 8 and 16 pick the blue, green and red bytes; alpha is not checked. Half
            // intensity must land within 1 of the midpoint: original 100 and full 60 expect 80.
            for (int shift = 0; shift < 24; shift += 8) {
                int o = original[i] >> shift & 0xff, f = fullPixels[i] >> shift & 0xff;
                assertEquals(o + (f - o) / 2.0, halfPixels[i] >> shift & 0xff, 1.0);
                changed += Math.abs(f - o) > 4 ? 1 : 0;
            }
        }
        // More than 2304 channels, one per pixel on average, must change by over 4, so the
        // midpoint check is not met just because pixels stay unchanged.
        assertTrue(changed > original.length);

        // The region starts at the offset: the first ten columns keep their pixels.
        preset.intensity = 1f;
        preset.offsetX = 10;
        Bitmap shifted = picture();
        HdrLightHelper.applyPreset(shifted, preset);
        for (int y = 0; y < 48; y++) {
            // Column 9 is the last column before the offset and must be untouched, while column 47
            // must match the unshifted full result.
            assertEquals(original[y * 48 + 9], shifted.getPixel(9, y));
            assertEquals(fullPixels[y * 48 + 47], shifted.getPixel(47, y));
        }
    }
}
