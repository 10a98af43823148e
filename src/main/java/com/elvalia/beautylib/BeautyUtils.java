package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

/**
 * Paths through landmarks, their bounds on a bitmap, and cropping and blending face regions.
 */
public class BeautyUtils {

    /** The closed polygon through the points. */
    public static Path pathFromPoints(List<FaceLandmark> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i).getPoint();
            // An empty list gives an empty path, and close is then skipped.
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        if (!points.isEmpty()) path.close();
        return path;
    }

    /** A closed smooth curve through the points (Catmull-Rom segments as cubic Beziers). */
    public static Path createSmoothPath(List<FaceLandmark> points) {
        Path path = new Path();
        int n = points.size();
        // Indices wrap around, so each segment from p1 to p2 takes its tangents from the
        // neighbours on both sides.
        if (n == 0) return path;
        path.moveTo(points.get(0).getPoint().x, points.get(0).getPoint().y);
        for (int i = 0; i < n; i++) {
            PointF p0 = points.get((i - 1 + n) % n).getPoint(), p1 = points.get(i).getPoint();
            PointF p2 = points.get((i + 1) % n).getPoint(), p3 = points.get((i + 2) % n).getPoint();
            // Control points are p1 + (p2 - p0) / 6 and p2 - (p3 - p1) / 6. Example with the
            // square (0,0), (6,0), (6,6), (0,6): the first segment gets controls (1,-1) and
            // (5,-1).
            path.cubicTo(p1.x + (p2.x - p0.x) / 6, p1.y + (p2.y - p0.y) / 6,
                    p2.x - (p3.x - p1.x) / 6, p2.y - (p3.y - p1.y) / 6, p2.x, p2.y);
        }
        path.close();
        return path;
    }

    public static Rect getBounds(Path path, Bitmap bitmap) {
        return getPaddedBounds(path, bitmap, 0);
    }

    /** The path's bounds rounded out, padded by pad on every side and clipped to the bitmap. */
    public static Rect getPaddedBounds(Path path, Bitmap bitmap, int pad) {
        RectF bounds = new RectF();
        // The box can include curve control points, so for a smooth path it may be a little larger
        // than the drawn curve.
        path.computeBounds(bounds, true);
        Rect rect = new Rect();
        // Floors left and top and ceils right and bottom. For example, 10.2..20.1 becomes 10..21.
        bounds.roundOut(rect);
        rect.inset(-pad, -pad);
        return clip(rect, bitmap);
    }

    /**
     * The bounds of points, padded on every side by the distance from their centroid to the
     * nearest of refPoints, clipped to the bitmap.
     */
    public static Rect getRegionBounds(List<FaceLandmark> points, List<FaceLandmark> refPoints, Bitmap bitmap) {
        if (points.isEmpty()) return new Rect();
        float cx = 0, cy = 0;
        RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (FaceLandmark landmark : points) {
            PointF p = landmark.getPoint();
            cx += p.x / points.size();
            cy += p.y / points.size();
            bounds.union(p.x, p.y);
        }
        // With no reference points there is no padding. Otherwise the padding is the smallest
        // centroid distance.
        double pad = refPoints.isEmpty() ? 0 : Double.MAX_VALUE;
        for (FaceLandmark landmark : refPoints)
            pad = Math.min(pad, Math.hypot(landmark.getPoint().x - cx, landmark.getPoint().y - cy));
        bounds.inset((float) -pad, (float) -pad);
        Rect rect = new Rect();
        bounds.roundOut(rect);
        return clip(rect, bitmap);
    }

    /**
     * Left and top are clamped to 0..size, and right and bottom are never less than them, so the
     * result is never inverted. With width 100, left 150 and right 200 become an empty rect at
     * 100.
     */
    private static Rect clip(Rect rect, Bitmap bitmap) {
        rect.left = Math.max(0, Math.min(rect.left, bitmap.getWidth()));
        rect.top = Math.max(0, Math.min(rect.top, bitmap.getHeight()));
        rect.right = Math.max(rect.left, Math.min(rect.right, bitmap.getWidth()));
        rect.bottom = Math.max(rect.top, Math.min(rect.bottom, bitmap.getHeight()));
        return rect;
    }

    /** The average colour of the rect of bitmap, opaque. */
    public static int averageColor(Bitmap bitmap, Rect rect) {
        int n = rect.width() * rect.height();
        // An empty rect returns opaque black and avoids a division by zero. rect must lie inside
        // the bitmap for getPixels.
        if (n <= 0) return Color.BLACK;
        int[] pixels = new int[n];
        bitmap.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
        // Longs are used because int sums of a channel would overflow past about 8.4 million
        // pixels.
        long r = 0, g = 0, b = 0;
        for (int c : pixels) {
            r += Color.red(c);
            g += Color.green(c);
            b += Color.blue(c);
        }
        // Integer division truncates each channel toward zero.
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /**
     * Fills dst (the size of rect) with paint's colour and copies into it the part of src's rect
     * that lies inside path (given in src coordinates).
     */
    public static void drawRegion(Canvas canvas, Path path, Rect rect, Bitmap src, Bitmap dst, Paint paint) {
        // The canvas is bound only for this call and unbound at the end, so it keeps no bitmap
        // between calls.
        canvas.setBitmap(dst);
        canvas.drawColor(paint.getColor());
        canvas.save();
        // After this shift, src coordinates map onto dst, so the path given in src coordinates
        // clips the right pixels.
        canvas.translate(-rect.left, -rect.top);
        canvas.clipPath(path);
        canvas.drawBitmap(src, 0, 0, null);
        canvas.restore();
        canvas.setBitmap(null);
    }

    /**
     * Returns a new bitmap: region inside mask (in region coordinates), the mask's edge feathered
     * by a blur of iterations px, transparent outside. srcInPaint has a SRC_IN xfermode.
     */
    public static Bitmap blendRegion(Canvas canvas, Bitmap region, Path mask, Paint edgePaint, Paint srcInPaint, int iterations) {
        Bitmap result = Bitmap.createBitmap(region.getWidth(), region.getHeight(), Bitmap.Config.ARGB_8888);
        // Copied so that the caller's edgePaint is not changed.
        Paint maskPaint = new Paint(edgePaint);
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);
        // The mask is drawn fully opaque with no xfermode, so SRC_IN keeps the region at full
        // strength inside it.
        maskPaint.setAlpha(255);
        maskPaint.setXfermode(null);
        // Guarded because BlurMaskFilter needs a radius above 0.
        if (iterations > 0) maskPaint.setMaskFilter(new BlurMaskFilter(iterations, BlurMaskFilter.Blur.NORMAL));
        canvas.setBitmap(result);
        canvas.drawPath(mask, maskPaint);
        // SRC_IN keeps region pixels only where the mask was drawn, scaled by its alpha, which is
        // what feathers the edge.
        canvas.drawBitmap(region, 0, 0, srcInPaint);
        canvas.setBitmap(null);
        return result;
    }

    /**
     * Teeth whitening: writes into maskPixels each src pixel whitened (desaturated and lightened)
     * with the mask pixel's alpha; alpha 0 where the mask is empty.
     */
    public static void applyMaskPixels(int[] srcPixels, int[] maskPixels) {
        // srcPixels must be at least as long as maskPixels.
        for (int i = 0; i < maskPixels.length; i++) {
            int alpha = Color.alpha(maskPixels[i]);
            if (alpha == 0) {
                maskPixels[i] = 0;
                continue;
            }
            int c = srcPixels[i];
            int gray = MakeUpHelper.luma(c);
            maskPixels[i] = Color.argb(alpha, whiten(Color.red(c), gray), whiten(Color.green(c), gray), whiten(Color.blue(c), gray));
        }
    }

    private static int whiten(int value, int gray) {
        // Example: value 200 with gray 150 gives 200 - 35 = 165, then 165 + 90 / 4 = 187.
        int desaturated = value + (gray - value) * 7 / 10;
        return desaturated + (255 - desaturated) / 4;
    }
}
