package com.elvalia.beautylib;

import android.graphics.Bitmap;

/**
 * The face-slimming warp (Beier-Neely field morphing) between two sets of 14 line segments in
 * the crop's coordinates: the source (original) lines and the target (moved) lines. A null target
 * means the same as its source.
 */
public class LandmarkRegions {

    public static class Segment {
        final int x1, y1, x2, y2;

        public Segment(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }

    /**
     * Null entries are allowed. A null source segment takes no part in the warp.
     */
    private Segment[] segments = new Segment[14];
    private Segment[] otherSegments = new Segment[14];

    public Segment[] getSegments() {
        return segments;
    }

    public void setSegments(Segment[] segments) {
        this.segments = segments;
    }

    public Segment[] getOtherSegments() {
        return otherSegments;
    }

    public void setOtherSegments(Segment[] otherSegments) {
        this.otherSegments = otherSegments;
    }

    /**
     * Warps bitmap (width x height) in place: every pixel is read from where the line pairs carry
     * it back to, weighted by its nearness to each target line, so pixels by a moved line follow
     * it and pixels by unmoved lines stay.
     */
    public void warp(Bitmap bitmap, int width, int height) {
        // Reads from a copy, so each output pixel samples the unwarped image, not pixels already
        // written.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                double sumX = 0, sumY = 0, sumWeight = 0;
                // Iterates over the source lines. Target entries past the end of otherSegments are
                // never used.
                for (int i = 0; i < otherSegments.length; i++) {
                    Segment source = otherSegments[i];
                    if (source == null) continue;
                    Segment target = i < segments.length && segments[i] != null ? segments[i] : source;
                    double tx = target.x2 - target.x1, ty = target.y2 - target.y1, targetLength = Math.hypot(tx, ty);
                    double sx = source.x2 - source.x1, sy = source.y2 - source.y1, sourceLength = Math.hypot(sx, sy);
                    // Zero-length lines are skipped to avoid dividing by zero.
                    if (targetLength < 1e-6 || sourceLength < 1e-6) continue;
                    // u is the fraction along the target line (0 at its start, 1 at its end), and
                    // v is the signed perpendicular distance in pixels.
                    double u = ((x - target.x1) * tx + (y - target.y1) * ty) / (targetLength * targetLength);
                    double v = ((x - target.x1) * -ty + (y - target.y1) * tx) / targetLength;
                    // The same u and v, applied to the source line, give the position to sample
                    // from.
                    double fromX = source.x1 + u * sx - v * sy / sourceLength;
                    double fromY = source.y1 + u * sy + v * sx / sourceLength;
                    // Beyond the ends of the line, the distance is measured to the nearest end
                    // point instead of the line.
                    double distance = u < 0 ? Math.hypot(x - target.x1, y - target.y1)
                            : u > 1 ? Math.hypot(x - target.x2, y - target.y2) : Math.abs(v);
                    // weight = length / (1 + distance)^2. For example, a 100 px line at 9 px gives
                    // weight 1, and gives 100 on the line itself.
                    double weight = Math.pow(Math.sqrt(targetLength) / (1 + distance), 2);
                    sumX += (fromX - x) * weight;
                    sumY += (fromY - y) * weight;
                    sumWeight += weight;
                }
                // With no usable line, the pixel samples itself.
                double fromX = sumWeight == 0 ? x : x + sumX / sumWeight;
                double fromY = sumWeight == 0 ? y : y + sumY / sumWeight;
                // Samples that fall outside the bitmap are clamped, so they repeat the edge
                // pixels.
                out[y * width + x] = pixels[clamp((int) Math.round(fromY), height) * width + clamp((int) Math.round(fromX), width)];
            }
        bitmap.setPixels(out, 0, width, 0, 0, width, height);
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }
}
