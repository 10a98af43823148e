package com.elvalia.beautylib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * Exercises the native face and pixel routines on a real photo and on synthetic images. Face
 * detection needs the landmark model file at MODEL and a face.jpg test resource. getFaceRects and
 * getLandmarks read the results of the latest detectFaces call, so they are called after it. The
 * pixel routines are checked by statistics and per-channel arithmetic instead of exact outputs.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyJNITest {
    static final String MODEL = "/usr/share/dlib/shape_predictor_68_face_landmarks.dat";

    @Test
    public void findsTheFaceAndItsLandmarks() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap photo = BitmapFactory.decodeStream(getClass().getResourceAsStream("/face.jpg"), null, options);
        assertEquals(1, BeautyJNI.detectFaces(photo, MODEL));
        int[] box = BeautyJNI.getFaceRects();
        int[] points = BeautyJNI.getLandmarks(0);
        assertEquals(4, box.length);
        // 68 landmarks, each an x and a y, make 136 ints.
        assertEquals(136, points.length);
        float eyes = 0, mouth = 0;
        for (int i = 0; i < 68; i++) {
            // Every landmark must lie inside the face box, with 3 pixels of slack. The box gives
            // left and top at indices 0 and 1 and right and bottom at 2 and 3.
            assertTrue("x of " + i, points[2 * i] >= box[0] - 3 && points[2 * i] <= box[2] + 3);
            assertTrue("y of " + i, points[2 * i + 1] >= box[1] - 3 && points[2 * i + 1] <= box[3] + 3);
            // Points 36 to 47 are averaged as the eyes and 48 to 67 as the mouth. The eye line
            // must have the smaller y, which places it higher in the image than the mouth.
            if (i >= 36 && i < 48) eyes += points[2 * i + 1] / 12f;
            if (i >= 48) mouth += points[2 * i + 1] / 20f;
        }
        assertTrue(eyes < mouth);
    }

    @Test
    public void noFaceOrNoModelGivesZero() {
        Bitmap plain = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        new Canvas(plain).drawColor(Color.rgb(200, 180, 160));
        new Canvas(plain).drawCircle(100, 100, 50, new Paint());
        assertEquals(0, BeautyJNI.detectFaces(plain, MODEL));
        assertEquals(0, BeautyJNI.getFaceRects().length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap photo = BitmapFactory.decodeStream(getClass().getResourceAsStream("/face.jpg"), null, options);
        assertEquals(0, BeautyJNI.detectFaces(photo, "/nonexistent/sp1.dat"));
    }

    @Test
    public void smoothingEvensANoisyPatchAndKeepsItsMean() {
        Random random = new Random(1);
        int[] patch = new int[40 * 40];
        for (int i = 0; i < patch.length; i++) {
            // Grey values run from 108 to 148, with a fixed seed so the result is repeatable.
            int v = 128 + random.nextInt(41) - 20;
            patch[i] = Color.rgb(v, v, v);
        }
        int[] smooth = BeautyJNI.smoothPixels(patch, 40, 40, 3, 4);
        // The mean red level may move by at most 2, while the standard deviation must drop below a
        // third of its value.
        assertEquals(mean(patch), mean(smooth), 2);
        assertTrue(spread(smooth) < spread(patch) / 3);
    }

    @Test
    public void mergingGivesBackTheOriginalWhereNothingWasSmoothed() {
        int[] flat = new int[20 * 20];
        java.util.Arrays.fill(flat, 0xFF8C6450);
        int[] smooth = BeautyJNI.smoothPixels(flat, 20, 20, 3, 4);
        int[] detail = flat.clone();
        BeautyJNI.mergePixels(detail, smooth);
        // Smoothing a flat colour gives the same colour back. The merged detail is therefore zero
        // in every colour channel and adds nothing.
        for (int i = 0; i < flat.length; i++) assertEquals(flat[i], smooth[i] + (detail[i] & 0xFFFFFF));
        // Only what the layer has above the other is kept, per channel.
        int[] layer = {0xFF807060};
        BeautyJNI.mergePixels(layer, new int[]{0x00709060});
        // Red 0x80 minus 0x70 leaves 0x10. Green 0x70 minus 0x90 is negative and gives 0, blue
        // cancels to 0, and the layer keeps its own alpha.
        assertEquals(0xFF100000, layer[0]);
    }

    @Test
    public void findsTheIrisCentre() {
        Bitmap eye = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(eye);
        canvas.drawColor(Color.WHITE);
        canvas.drawCircle(40, 30, 6, new Paint());
        int[] center = BeautyJNI.detectCenter(eye, 10, 10, 50, 40);
        // The dark disc is centred at (40, 30). The centre comes back relative to the search
        // area's corner at (10, 10), so it is (30, 20) within a pixel.
        assertEquals(30, center[0], 1);
        assertEquals(20, center[1], 1);
    }

    private static float mean(int[] pixels) {
        float sum = 0;
        // Only the red channel is read, because the noisy patch is grey.
        for (int c : pixels) sum += Color.red(c);
        return sum / pixels.length;
    }

    private static float spread(int[] pixels) {
        float mean = mean(pixels), sum = 0;
        for (int c : pixels) sum += (Color.red(c) - mean) * (Color.red(c) - mean);
        return (float) Math.sqrt(sum / pixels.length);
    }
}
