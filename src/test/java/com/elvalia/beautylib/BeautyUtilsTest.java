package com.elvalia.beautylib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Checks small image helpers: the bounds of a landmark path, with padding clipped to the bitmap,
 * and two pixel blends used for make-up layers. The 100 by 100 bitmap only supplies the limits for
 * clipping.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyUtilsTest {
    final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

    @Test
    public void pathBoundsArePaddedAndClipped() {
        Path inside = BeautyUtils.pathFromPoints(Arrays.asList(new FaceLandmark(10, 20, 0), new FaceLandmark(30, 20, 1), new FaceLandmark(30, 40, 2)));
        assertEquals(new Rect(10, 20, 30, 40), BeautyUtils.getBounds(inside, bitmap));
        // The tight box, 10 to 30 across and 20 to 40 down, grows by 5 on each side.
        assertEquals(new Rect(5, 15, 35, 45), BeautyUtils.getPaddedBounds(inside, bitmap, 5));
        Path over = BeautyUtils.pathFromPoints(Arrays.asList(new FaceLandmark(90, 90, 0), new FaceLandmark(120, 95, 1), new FaceLandmark(95, 130, 2)));
        // Padding gives 85 to 125 across and 85 to 135 down, which is clipped to the bitmap's edge
        // at 100.
        assertEquals(new Rect(85, 85, 100, 100), BeautyUtils.getPaddedBounds(over, bitmap, 5));
    }

    @Test
    public void foundationKeepsTheBaseUnderExcludedPixels() {
        int skin = Color.rgb(180, 140, 120);
        int[] base = {skin, skin, skin};
        // A white layer pixel is one to keep as it is, and a 0 pixel is one outside the layer.
        int[] layer = {Color.WHITE, ColorType.baseColors[5], 0};
        MakeUpHelper.blend(base, layer, 3, 1, 1);
        // The white, excluded pixel gets the base colour back.
        assertEquals(skin, layer[0]);
        assertNotEquals(skin, layer[1]);
        // A zero pixel stays zero and does not take the base colour.
        assertEquals(0, layer[2]);
    }

    @Test
    public void acneLayerAddsInProportionToTheLevel() {
        Bitmap base = Bitmap.createBitmap(new int[]{Color.rgb(100, 100, 100), Color.rgb(250, 0, 0)}, 2, 1, Bitmap.Config.ARGB_8888);
        Bitmap layer = Bitmap.createBitmap(new int[]{Color.rgb(50, 0, 25), Color.rgb(50, 0, 0)}, 2, 1, Bitmap.Config.ARGB_8888);
        Bitmap out = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        MakeUpHelper.blendLayer(new Canvas(out), base, layer, new Rect(0, 0, 2, 1), 0, null);
        assertEquals(Color.rgb(100, 100, 100), out.getPixel(0, 0));
        MakeUpHelper.blendLayer(new Canvas(out), base, layer, new Rect(0, 0, 2, 1), 25, null);
        // At level 25 the whole layer is added: 100 + 50 = 150 and 100 + 25 = 125.
        assertEquals(Color.rgb(150, 100, 125), out.getPixel(0, 0));
        // 250 + 50 is clamped to 255.
        assertEquals(Color.rgb(255, 0, 0), out.getPixel(1, 0));
    }
}
