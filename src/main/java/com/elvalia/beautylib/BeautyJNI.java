package com.elvalia.beautylib;

import android.graphics.Bitmap;

/**
 * Native face detection (dlib) and the pixel work of the skin tools, in libbeautyjni.
 */
public class BeautyJNI {
    static {
        // Loads the library when the class is first used. If it cannot be found,
        // UnsatisfiedLinkError is thrown then and none of the native methods can run. getFaceRects
        // and getLandmarks read the result of the last detectFaces call.
        System.loadLibrary("beautyjni");
    }

    /** Detects the faces in bitmap with the landmark model at modelPath; returns their count, 0 when none or the model can't be read. */
    public static native int detectFaces(Bitmap bitmap, String modelPath);

    /** Four ints a face of the last detection: left, top, right, bottom. */
    public static native int[] getFaceRects();

    /** The 68 landmarks of that face of the last detection as x, y pairs (136 ints). */
    public static native int[] getLandmarks(int face);

    /** Edge-preserving smoothing (a bilateral filter run iterations times); returns a new array. */
    public static native int[] smoothPixels(int[] pixels, int width, int height, int radius, int iterations);

    /** In place: layer = per channel max(0, layer - other), opaque. */
    public static native void mergePixels(int[] layer, int[] other);

    /** The iris centre inside the rect, as an offset {dx, dy} from its top left corner. */
    public static native int[] detectCenter(Bitmap bitmap, int x, int y, int width, int height);
}
