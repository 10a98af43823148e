/*
 * Warps a cropped image after moving one segment of a LandmarkRegions set. It checks that the
 * stripe under that segment moves with it while the far side stays as it was.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandmarkRegionsTest {

    @Test
    public void warpMovesPixelsByTheMovedSegmentOnly() {
        // A black stripe at x = 30 in a crop taken the way the slimming task takes it.
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        // drawRect excludes its right edge, so the stripe covers x 38 to 42, which is x 28 to 32
        // in the crop.
        canvas.drawRect(38, 10, 43, 110, new Paint());
        // This second stripe lands at crop x 85 and 86, inside the area that must not change.
        canvas.drawRect(95, 10, 97, 110, new Paint());
        Bitmap crop = Bitmap.createBitmap(photo, 10, 10, 100, 100);
        int[] before = new int[100 * 100];
        crop.getPixels(before, 0, 100, 0, 0, 100, 100);

        LandmarkRegions regions = new LandmarkRegions();
        LandmarkRegions.Segment[] source = new LandmarkRegions.Segment[14];
        source[0] = new LandmarkRegions.Segment(30, 20, 30, 80);
        source[1] = new LandmarkRegions.Segment(70, 20, 70, 80);
        source[6] = new LandmarkRegions.Segment(0, 0, 0, 100);
        source[13] = new LandmarkRegions.Segment(100, 0, 100, 100);
        // Segments 0 and 1 sit at x 30 and x 70, while 6 and 13 run along the left and right edges
        // of the crop.
        regions.setOtherSegments(source);
        LandmarkRegions.Segment[] target = new LandmarkRegions.Segment[14];
        // Only segment 0 gets a target, 10 pixels to the right; the other targets stay null.
        target[0] = new LandmarkRegions.Segment(40, 20, 40, 80);
        regions.setSegments(target);
        regions.warp(crop, 100, 100);

        assertEquals(Color.BLACK, crop.getPixel(40, 50));
        // x 30 now shows the white that lay left of the stripe.
        assertEquals(Color.WHITE, crop.getPixel(30, 50));
        for (int y = 0; y < 100; y++)
            for (int x = 82; x < 100; x++) assertEquals(x + "," + y, before[y * 100 + x], crop.getPixel(x, y));
    }
}
