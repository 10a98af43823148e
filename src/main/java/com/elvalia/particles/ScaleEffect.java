package com.elvalia.particles;

/**
 * Scales the particles from one size to another over a time range of their life (ms).
 */
public class ScaleEffect {
    private final float from, to;
    private final long start, end;

    public ScaleEffect(float from, float to, long start, long end) {
        this.from = from;
        this.to = to;
        this.start = start;
        this.end = end;
    }

    float scaleAt(long time) {
        if (time <= start) return from;
        if (time >= end) return to;
        // Linear in between. For example, 1 to 0 over 0..500 gives 0.5 at 250. When start == end
        // the checks above catch every time, so this never divides by zero.
        return from + (to - from) * (time - start) / (end - start);
    }
}
