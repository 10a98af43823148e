package com.elvalia.lyrebirdlibrary;

/**
 * A control point of a tone curve: input level x maps to output level y, both 0..255.
 */
public class CurvePoint {
    /**
     * Not range-checked here; preset text sets both values as written.
     */
    public int x;
    public int y;

    public CurvePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
