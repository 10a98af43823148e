package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

/**
 * The pixel work of the make-up and skin tools: acne removal, foundation, blush and lip colour
 * blends, eye-bag smoothing and the composites of the skin layers.
 */
public class MakeUpHelper {

    /**
     * Acne removal on crop (the rect-sized crop of the photo, pixels its pixels): small dark spots
     * on the skin (what grey-level closings fill in) are replaced by the mean colour of the skin
     * around them. The eye outlines (image coordinates) stay untouched.
     */
    public static void applySkinMask(Bitmap crop, int[] pixels, Rect rect, List<FaceLandmark> leftEye, List<FaceLandmark> rightEye) {
        // The closing window is 2r+1 pixels, sized to the face: a 400x300 crop gives r = 7 and a
        // 15-pixel window. Small crops still get r = 2.
        int w = rect.width(), h = rect.height();
        int r = Math.max(2, Math.min(w, h) / 40);
        // Spots are judged on brightness alone, one luma value per pixel.
        int[] luma = new int[w * h];
        for (int i = 0; i < luma.length; i++) luma[i] = luma(pixels[i]);
        // A grey-level closing along the rows and one along the columns: a spot is filled by both,
        // a line (brow, lip line, lid) only across it.
        int[] across = extreme(extreme(luma, w, h, r, 1, true), w, h, r, 1, false);
        // extreme(max) then extreme(min) is a closing. It lifts any dip narrower than the window
        // to its surroundings and leaves wider dark areas as they are.
        int[] down = extreme(extreme(luma, w, h, r, w, true), w, h, r, w, false);
        // Eye landmarks are in image coordinates; eyeBounds shifts them into crop coordinates to
        // match x and y here.
        Rect[] eyes = {eyeBounds(leftEye, rect), eyeBounds(rightEye, rect)};
        float[] spot = new float[w * h];
        // Sums of the pixels that are not spots, to take the surrounding colour from.
        int[][] sums = new int[4][(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x, c = pixels[i];
                // Only skin pixels outside both padded eyes can be spots. Strength is 0 when the
                // closing lies 12 above the luma and rises to 1 at 24: closing 150 and luma 130
                // give (20 - 12) / 12 = 0.67.
                if (!eyes[0].contains(x, y) && !eyes[1].contains(x, y) && isSkin(c))
                    spot[i] = Math.max(0f, Math.min(1f, (Math.min(across[i], down[i]) - luma[i] - 12) / 12f));
                // Spot pixels add nothing, not even to the count in the fourth table, so a mean
                // holds only unspotted pixels.
                int[] values = spot[i] > 0 ? new int[4] : new int[]{Color.red(c), Color.green(c), Color.blue(c), 1};
                // Summed-area tables with a zero first row and column: entry (y+1, x+1) sums rows
                // 0..y and columns 0..x. Rows run top to bottom, so the three entries read here
                // are already filled. The sums fit an int up to about 8.4 million crop pixels.
                for (int k = 0; k < 4; k++)
                    sums[k][(y + 1) * (w + 1) + x + 1] = values[k] + sums[k][y * (w + 1) + x + 1]
                            + sums[k][(y + 1) * (w + 1) + x] - sums[k][y * (w + 1) + x];
            }
        // Writes go to a copy, so pixels stays as passed in and non-spot pixels carry over
        // unchanged.
        int[] out = pixels.clone();
        // The mean is taken over a square 2 * reach + 1 wide, cut at the crop edges: r = 7 gives
        // reach 15 and a 31-pixel square.
        int reach = 2 * r + 1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x, c = pixels[i];
                if (spot[i] == 0) continue;
                // x1 and y1 are exclusive, matching the table layout that is one larger each way.
                int x0 = Math.max(0, x - reach), y0 = Math.max(0, y - reach), x1 = Math.min(w, x + reach + 1), y1 = Math.min(h, y + reach + 1);
                int[] mean = new int[4];
                for (int k = 0; k < 4; k++)
                    mean[k] = sums[k][y1 * (w + 1) + x1] - sums[k][y0 * (w + 1) + x1] - sums[k][y1 * (w + 1) + x0] + sums[k][y0 * (w + 1) + x0];
                // A window made only of spots has no colour to take, so the pixel keeps its own.
                if (mean[3] == 0) continue;
                // Integer division truncates the mean. The pixel moves toward it by its spot
                // strength.
                out[i] = Color.rgb(mix(Color.red(c), mean[0] / mean[3], spot[i]), mix(Color.green(c), mean[1] / mean[3], spot[i]),
                        mix(Color.blue(c), mean[2] / mean[3], spot[i]));
            }
        // crop must be at least w x h; the result lands at its top left.
        crop.setPixels(out, 0, w, 0, 0, w, h);
    }

    /** The largest (max) or smallest value within r along the row (step 1) or the column (step w). */
    private static int[] extreme(int[] in, int w, int h, int r, int step, boolean max) {
        int[] out = new int[in.length];
        // Window positions run along the row (width w) or along the column (height h).
        int length = step == 1 ? w : h;
        for (int i = 0; i < in.length; i++) {
            int at = step == 1 ? i % w : i / w, v = in[i];
            // The window is clipped at the line's ends, and i + (j - at) * step stays inside the
            // same row or column. The cost grows with r for every pixel.
            for (int j = Math.max(0, at - r); j <= Math.min(length - 1, at + r); j++)
                v = max ? Math.max(v, in[i + (j - at) * step]) : Math.min(v, in[i + (j - at) * step]);
            out[i] = v;
        }
        return out;
    }

    /** The eye's bounds in crop coordinates, padded by the eye's height so the lashes stay too. */
    private static Rect eyeBounds(List<FaceLandmark> eye, Rect rect) {
        Rect bounds = new Rect();
        // An empty Rect contains no point, so a missing eye excludes nothing.
        if (eye == null || eye.isEmpty()) return bounds;
        PointF first = eye.get(0).getPoint();
        // Starts from a real point, because a union into the empty Rect would also take in 0, 0.
        bounds.set((int) first.x, (int) first.y, (int) first.x, (int) first.y);
        for (FaceLandmark landmark : eye) bounds.union((int) landmark.getPoint().x, (int) landmark.getPoint().y);
        bounds.offset(-rect.left, -rect.top);
        // A negative inset grows the rect by the eye's height on each side, at least 3 pixels: an
        // eye 10 pixels high grows by 10.
        bounds.inset(-Math.max(3, bounds.height()), -Math.max(3, bounds.height()));
        return bounds;
    }

    /**
     * Reddish pixels count as skin: red above 60, above both other channels, and more than 10
     * above the lower of them.
     */
    private static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r > 60 && r > g && r > b && r - Math.min(g, b) > 10;
    }

    /**
     * Foundation: layerPixels hold an oval of the foundation colour, white (blurred) where eyes,
     * mouth and corners are excluded, transparent outside. Writes into layerPixels the base pixel
     * tinted by the colour (mode 1 soft light, mode 2 lighter for whitening), keeping the layer
     * alpha; the whiter a layer pixel is, the more it keeps the base.
     */
    public static void blend(int[] basePixels, int[] layerPixels, int w, int h, int mode) {
        // The foundation colour is the darkest layer pixel; lighter ones are it mixed with white.
        int color = Color.WHITE;
        // Transparent pixels are skipped. If all of them are, the colour stays white.
        for (int i = 0; i < w * h; i++)
            if (Color.alpha(layerPixels[i]) != 0 && sum(layerPixels[i]) < sum(color)) color = layerPixels[i];
        int channel = 0;
        // The colour's smallest channel is the one that white mixing raises most, so it measures
        // the white share best.
        for (int k = 1; k < 3; k++) if (channel(color, k) < channel(color, channel)) channel = k;
        // This is the room to 255 in that channel. It is 0 when the colour is white, and then no
        // pixel counts as whitened.
        int gap = 255 - channel(color, channel);
        for (int i = 0; i < w * h; i++) {
            int alpha = Color.alpha(layerPixels[i]);
            if (alpha == 0) continue;
            // Share of white, clamped to 0..1: colour channel 100 and pixel channel 178 give 78 /
            // 155 = 0.5.
            float white = gap == 0 ? 0 : Math.max(0f, Math.min(1f, (channel(layerPixels[i], channel) - channel(color, channel)) / (float) gap));
            int base = basePixels[i];
            int[] out = new int[3];
            for (int k = 0; k < 3; k++) {
                int b = channel(base, k), c = channel(color, k);
                // Mode 2 averages the base with its screen against the colour (b 100 and c 200
                // give 161). Any other mode uses soft light.
                int tinted = mode == 2 ? (b + 255 - (255 - b) * (255 - c) / 255) / 2 : softLight(b, c);
                // White 1 keeps the base channel; white 0 takes the full tint.
                out[k] = mix(tinted, b, white);
            }
            layerPixels[i] = Color.argb(alpha, out[0], out[1], out[2]);
        }
    }

    /** Blush: the base soft-lit with the layer's colour, keeping the layer alpha. */
    public static void blendBlush(int[] basePixels, int[] layerPixels) {
        for (int i = 0; i < layerPixels.length; i++) {
            int alpha = Color.alpha(layerPixels[i]);
            int b = basePixels[i], c = layerPixels[i];
            // Transparent layer pixels become 0. basePixels must be at least as long as
            // layerPixels.
            layerPixels[i] = alpha == 0 ? 0 : Color.argb(alpha, softLight(Color.red(b), Color.red(c)),
                    softLight(Color.green(b), Color.green(c)), softLight(Color.blue(b), Color.blue(c)));
        }
    }

    /** Lips: the layer's colour laid over the base luminance (overlay) so the texture stays, keeping the layer alpha. */
    public static void blendLip(int[] basePixels, int[] layerPixels) {
        for (int i = 0; i < layerPixels.length; i++) {
            int alpha = Color.alpha(layerPixels[i]);
            int l = luma(basePixels[i]), c = layerPixels[i];
            // Overlay with the base luma: below 128 it darkens the colour (l 64 and c 200 give
            // 100), and above it lightens.
            layerPixels[i] = alpha == 0 ? 0 : Color.argb(alpha, overlay(Color.red(c), l), overlay(Color.green(c), l), overlay(Color.blue(c), l));
        }
    }

    /**
     * Eye-bag smoothing: a strongly blurred copy of src's rect, masked to path (rect coordinates;
     * fillPaint fills it, srcInPaint has SRC_IN), drawn onto target at rect with alpha
     * min(255, level * 10) through paint.
     */
    public static void blendRegion(Canvas target, Canvas scratch, Bitmap src, Path path, Rect rect, Paint fillPaint,
                                   Paint srcInPaint, Paint paint, int level) {
        int w = rect.width(), h = rect.height();
        if (w <= 0 || h <= 0) return;
        int[] pixels = new int[w * h];
        // rect must lie inside src, or getPixels throws.
        src.getPixels(pixels, 0, w, rect.left, rect.top, w, h);
        // A 120x60 rect gives radius 10.
        int radius = Math.max(2, Math.min(w, h) / 6);
        // Three box passes approach a Gaussian blur.
        for (int pass = 0; pass < 3; pass++) {
            int[] rows = new int[w * h];
            boxBlur(pixels, rows, w, h, 1, w, radius);
            boxBlur(rows, pixels, h, w, w, 1, radius);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        Bitmap masked = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        scratch.setBitmap(masked);
        scratch.drawPath(path, fillPaint);
        // The path is filled first, because SRC_IN keeps the blur only where the path left pixels.
        scratch.drawBitmap(blurred, 0, 0, srcInPaint);
        // Detached so that scratch holds no recycled bitmap.
        scratch.setBitmap(null);
        // This sets the caller's paint alpha, and it stays set. Level 26 and above is opaque.
        paint.setAlpha(Math.min(255, level * 10));
        target.drawBitmap(masked, rect.left, rect.top, paint);
        blurred.recycle();
        masked.recycle();
    }

    /** One box blur pass along lines of len pixels (step apart), lines lineStep apart. */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++)
            for (int i = 0; i < len; i++) {
                int r = 0, g = 0, b = 0, n = 0;
                // Near the line ends the window is cut, and n counts only the pixels inside it.
                for (int j = Math.max(0, i - radius); j <= Math.min(len - 1, i + radius); j++, n++) {
                    int c = in[line * lineStep + j * step];
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                }
                // The output is opaque; alpha is dropped.
                out[line * lineStep + i * step] = Color.rgb(r / n, g / n, b / n);
            }
    }

    /** Acne: draws base + layer * level / 25 (clamped) at rect; layer is the rect-sized difference layer. */
    public static void blendLayer(Canvas canvas, Bitmap base, Bitmap layer, Rect rect, int level, Paint paint) {
        int w = rect.width(), h = rect.height();
        if (w <= 0 || h <= 0) return;
        int[] pixels = new int[w * h], added = new int[w * h];
        base.getPixels(pixels, 0, w, rect.left, rect.top, w, h);
        // layer is read from its own origin and must be at least w x h.
        layer.getPixels(added, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int[] out = new int[3];
            // Each channel plus the layer channel times level / 25, in integers: added 50 at level
            // 10 gives 20, and level 25 adds the full layer. Only the top needs clamping, since
            // both are 0..255.
            for (int k = 0; k < 3; k++) out[k] = Math.min(255, channel(pixels[i], k) + channel(added[i], k) * level / 25);
            pixels[i] = Color.rgb(out[0], out[1], out[2]);
        }
        canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), rect.left, rect.top, paint);
    }

    /**
     * Skin smoothing and auto beauty over the photo already on canvas: the smooth layer at rect
     * with alpha min(255, level * 10), then the detail layer added (addPaint's xfermode is ADD) at
     * half that alpha so the fine bright detail comes back. Level 0 draws nothing.
     */
    public static void blendSmoothLayers(Canvas canvas, Bitmap smooth, Bitmap detail, Rect rect, int level, Paint addPaint) {
        if (level <= 0) return;
        int alpha = Math.min(255, level * 10);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(alpha);
        canvas.drawBitmap(smooth, rect.left, rect.top, paint);
        // Level 10 gives the smooth layer alpha 100 and the detail 50. addPaint keeps the alpha
        // set here.
        addPaint.setAlpha(alpha / 2);
        canvas.drawBitmap(detail, rect.left, rect.top, addPaint);
    }

    /**
     * c 128 leaves b about as it is, lower c darkens and higher c lightens: b 100 with c 255 gives
     * 160. Intermediates stay well inside int.
     */
    private static int softLight(int b, int c) {
        return ((255 - 2 * c) * b * b / 255 + 2 * c * b) / 255;
    }

    private static int overlay(int c, int l) {
        return l < 128 ? 2 * c * l / 255 : 255 - 2 * (255 - c) * (255 - l) / 255;
    }

    /**
     * t 0 gives from and t 1 gives to, rounded.
     */
    private static int mix(int from, int to, float t) {
        return Math.round(from + (to - from) * t);
    }

    /**
     * Weights 0.299, 0.587 and 0.114 in thousandths; the result is 0..255.
     */
    static int luma(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /**
     * k 0 is red, 1 green, 2 blue; alpha is never read.
     */
    private static int channel(int c, int k) {
        return (c >> (16 - 8 * k)) & 0xff;
    }

    private static int sum(int c) {
        return channel(c, 0) + channel(c, 1) + channel(c, 2);
    }
}
