package com.elvalia.beautylib;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * A face landmark: its live point (callers move it by writing x and y) and its index in the
 * 68-point model; points made by interpolation have index -1.
 */
public class FaceLandmark {
    private final PointF point;
    private final int index;

    public FaceLandmark(float x, float y, int index) {
        // getPoint returns this PointF itself, so writes through it move this landmark.
        this.point = new PointF(x, y);
        this.index = index;
    }

    public PointF getPoint() {
        return point;
    }

    public int getIndex() {
        return index;
    }

    public static List<FaceLandmark> interpolate(List<FaceLandmark> points, int subdivisions, int maxPoints) {
        return interpolate(points, subdivisions, maxPoints, true);
    }

    /**
     * Densifies the outline: each pass puts a Catmull-Rom point (the four-point scheme) between
     * every two neighbours. A pass that would give more than maxPoints points is not made.
     */
    public static List<FaceLandmark> interpolate(List<FaceLandmark> points, int subdivisions, int maxPoints, boolean closed) {
        // Works on copies, so the caller's landmarks are neither moved nor shared with the result.
        List<FaceLandmark> result = copy(points);
        for (int pass = 0; pass < subdivisions && result.size() > 1; pass++) {
            int n = result.size();
            int segments = closed ? n : n - 1;
            // Example: 17 open points become 17 + 16 = 33, then 65. With maxPoints 60, the second
            // pass is not made.
            if (n + segments > maxPoints) break;
            List<FaceLandmark> next = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                next.add(result.get(i));
                if (i >= segments) continue;
                PointF p1 = result.get(i).point, p2 = result.get((i + 1) % n).point;
                // At the open ends, the missing neighbour is replaced by the end point itself.
                PointF p0 = closed || i > 0 ? result.get((i - 1 + n) % n).point : p1;
                PointF p3 = closed || i + 2 < n ? result.get((i + 2) % n).point : p2;
                // The weights are 9/16 for the near pair and -1/16 for the outer pair. On points x
                // = 0, 1, 2, 3 the new point between 1 and 2 is (27 - 0 - 3) / 16 = 1.5.
                next.add(new FaceLandmark((9 * (p1.x + p2.x) - p0.x - p3.x) / 16, (9 * (p1.y + p2.y) - p0.y - p3.y) / 16, -1));
            }
            result = next;
        }
        return result;
    }

    /**
     * Chaikin corner cutting of a closed outline: each pass replaces every edge by the points at
     * a quarter and three quarters of it. A pass that would give more than maxPoints is not made.
     */
    public static List<FaceLandmark> smooth(List<FaceLandmark> points, int iterations, int maxPoints) {
        List<FaceLandmark> result = copy(points);
        // Needs at least 3 points. Each pass doubles the count, for example 20 to 40 to 80, and
        // stops before exceeding maxPoints.
        for (int pass = 0; pass < iterations && result.size() > 2 && result.size() * 2 <= maxPoints; pass++) {
            List<FaceLandmark> next = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                PointF a = result.get(i).point, b = result.get((i + 1) % result.size()).point;
                next.add(new FaceLandmark(0.75f * a.x + 0.25f * b.x, 0.75f * a.y + 0.25f * b.y, -1));
                next.add(new FaceLandmark(0.25f * a.x + 0.75f * b.x, 0.25f * a.y + 0.75f * b.y, -1));
            }
            result = next;
        }
        return result;
    }

    private static List<FaceLandmark> copy(List<FaceLandmark> points) {
        List<FaceLandmark> result = new ArrayList<>();
        // The copy keeps each point's index, so model landmarks keep their index.
        for (FaceLandmark p : points) result.add(new FaceLandmark(p.point.x, p.point.y, p.index));
        return result;
    }
}
