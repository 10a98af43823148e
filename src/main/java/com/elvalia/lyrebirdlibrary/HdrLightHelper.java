package com.elvalia.lyrebirdlibrary;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import vim.lab.beautycamera.R;

/**
 * Holds the filter presets and applies one to a bitmap in place, first a plasma overlay and then
 * colour adjustment, both native.
 */
public class HdrLightHelper {
    ArrayList<HdrPreset> presets;

    static {
        System.loadLibrary("hdrlight");
    }

    public HdrLightHelper(Context context) {
        this.presets = loadPresets(context);
    }

    /**
     * Loads every preset from a raw resource. The order of the adds sets the index that
     * applyPresetByIndex expects, so inserting or reordering shifts every later index. There are
     * 49 presets, indices 0 to 48.
     */
    public static ArrayList<HdrPreset> loadPresets(Context context) {
        ArrayList<HdrPreset> presets = new ArrayList<>();
        presets.add(HdrPreset.load(context, R.raw.autumn));//1
        presets.add(HdrPreset.load(context, R.raw.basic));//2
        presets.add(HdrPreset.load(context, R.raw.cp0));//3
        presets.add(HdrPreset.load(context, R.raw.basicgreen));//4
        presets.add(HdrPreset.load(context, R.raw.basicwarm));//5
        presets.add(HdrPreset.load(context, R.raw.bluehdr));//6
        presets.add(HdrPreset.load(context, R.raw.cporiginal));//7
        presets.add(HdrPreset.load(context, R.raw.pink));//8
        presets.add(HdrPreset.load(context, R.raw.retrox));//9
        presets.add(HdrPreset.load(context, R.raw.cfr));//10

        presets.add(HdrPreset.load(context, R.raw.darkhdr));//11
        presets.add(HdrPreset.load(context, R.raw.deneysel));//12
        presets.add(HdrPreset.load(context, R.raw.depblue));//13
        presets.add(HdrPreset.load(context, R.raw.dx));//14
        presets.add(HdrPreset.load(context, R.raw.bluehdr2));//15
        presets.add(HdrPreset.load(context, R.raw.cmylmz));//16
        presets.add(HdrPreset.load(context, R.raw.pink2));//17
        presets.add(HdrPreset.load(context, R.raw.elegant));//18
        presets.add(HdrPreset.load(context, R.raw.hdrsimple));//19
        presets.add(HdrPreset.load(context, R.raw.retro1));//20


        presets.add(HdrPreset.load(context, R.raw.greenx));//21
        presets.add(HdrPreset.load(context, R.raw.weirdo));//22
        presets.add(HdrPreset.load(context, R.raw.retrosepia));//23
        presets.add(HdrPreset.load(context, R.raw.gangam));//24
        presets.add(HdrPreset.load(context, R.raw.hhdrx));//25
        presets.add(HdrPreset.load(context, R.raw.interest));//26
        presets.add(HdrPreset.load(context, R.raw.nostalgic));//27
        presets.add(HdrPreset.load(context, R.raw.retro4));//28
        presets.add(HdrPreset.load(context, R.raw.vignette));//29
        presets.add(HdrPreset.load(context, R.raw.old1));//30


        presets.add(HdrPreset.load(context, R.raw.old2));//31
        presets.add(HdrPreset.load(context, R.raw.old3));//32
        presets.add(HdrPreset.load(context, R.raw.old4));//33
        presets.add(HdrPreset.load(context, R.raw.old5));//34
        presets.add(HdrPreset.load(context, R.raw.bw));//35
        presets.add(HdrPreset.load(context, R.raw.bw2));//36
        presets.add(HdrPreset.load(context, R.raw.bw3));//37
        presets.add(HdrPreset.load(context, R.raw.bw4));//38
        presets.add(HdrPreset.load(context, R.raw.bw5));//39
        presets.add(HdrPreset.load(context, R.raw.bw6));//40


        presets.add(HdrPreset.load(context, R.raw.bw8));//41
        presets.add(HdrPreset.load(context, R.raw.bw9));//42
        presets.add(HdrPreset.load(context, R.raw.bw10));//43
        presets.add(HdrPreset.load(context, R.raw.us1));//44
        presets.add(HdrPreset.load(context, R.raw.us2));//45
        presets.add(HdrPreset.load(context, R.raw.painty));//46
        presets.add(HdrPreset.load(context, R.raw.paint));//47
        presets.add(HdrPreset.load(context, R.raw.cartt));//48
        presets.add(HdrPreset.load(context, R.raw.acaip));//49

        return presets;
    }

    /**
     * presetIndex is zero-based into the loaded list. A value outside 0..48 makes the list throw
     * IndexOutOfBoundsException.
     */
    public void applyPresetByIndex(Bitmap bitmap, int presetIndex) {
        applyPreset(bitmap, presets.get(presetIndex));
    }

    /**
     * The plasma pass runs before the adjustment pass, so curves, contrast, grain and the other
     * adjustments also act on the overlay. Swapping the two calls changes the result.
     */
    public static void applyPreset(Bitmap bitmap, HdrPreset preset) {
        renderPlasma2(bitmap, preset.plasmaMode, preset.plasmaSize, preset.plasmaScale, preset.plasmaOpacity, preset.plasmaBlendMode, preset.plasmaHue, preset.plasmaSaturation, preset.plasmaColor);

        // The last two region arguments are end coordinates, offset plus bitmap size, not a width
        // and height. With offset 10,0 on a 100x50 bitmap the region is 10..110 by 0..50.
        applyAdjustment(bitmap, preset.curveR, preset.curveG, preset.curveB, preset.curveRGB, preset.contrast, preset.brightness, preset.shadows, preset.highlights, preset.exposure, preset.vibrance, preset.warmth, preset.tint, preset.sharpness, preset.saturation, preset.fade, preset.grain,
                preset.offsetX, preset.offsetY, preset.offsetX + bitmap.getWidth(), preset.offsetY + bitmap.getHeight(), preset.getIntensity());
    }



    /**
     * The method to construct LUT out of the final curves.
     *
     * @param curve   - an array of CurvePoint
     *                class objects
     * @param lut - the destination LUT
     *                array
     */
    public static void buildCurveLut(CurvePoint[] curve, int[] lut) {
        int i;
        //calculating the second derivatives
        final double[] secondDerivatives = computeSecondDerivatives(curve);
        int len;
        // A curve with n points has n-1 segments. With fewer than two points the loop body never
        // runs and lut is left as it was.
        len = curve.length - 1;
        //filling the LUT
        for (i = 0; i < len; i++) {

            CurvePoint cur = curve[i];
            CurvePoint next = curve[i + 1];
            int level;
            //filling all the holes of x:x axis
            for (level = cur.x; level < next.x; level++) {
                /*
                the following code translates parameters from (x,y) space to (t,x) space
                 */
                //0..1
                final double t = (double) (level - cur.x) / (next.x - cur.x);
               final double a = 1.0 - t;
                //stepX
                final double h = next.x - cur.x;
                //calculating the interpolation polynomial coefficients
                double y = a * cur.y + t * next.y + (h * h / 6.0) * ((a * a * a - a) * secondDerivatives[i] + (t * t * t - t) * secondDerivatives[i + 1]);

                // x values past 255 are skipped so that a point beyond the table cannot write
                // outside a 256-entry LUT.
                if (level < 256) {
                    lut[level] = (int) Math.round(y);
                    // The spline can overshoot between points, so each value is clamped to the
                    // 0..255 channel range.
                    if (lut[level] < 0) {
                        lut[level] = 0;
                    }
                    if (lut[level] > 255) {
                        lut[level] = 255;
                    }
                }
            }
            //after the last segment the rest of the LUT takes the last point's value
            if (i == curve.length - 2) {
                int tailLevel;
                for (tailLevel = next.x; tailLevel < 256; tailLevel++) {
                    if (tailLevel < 256) {
                        lut[tailLevel] = Math.round(next.y);
                        if (lut[tailLevel] < 0) {
                            lut[tailLevel] = 0;
                        }
                        if (lut[tailLevel] > 255) {
                            lut[tailLevel] = 255;
                        }
                    }
                }
            }

        }
    }

    /**
     * The method to calculate cubic spline coefficients based on given list of
     * control points.
     *
     * @param points - an array of CurvePoint
     *                class objects
     * @return cubic spline coefficients
     */

    private static double solverRow[];
    private static double solverFactor;

    /**
     * Solves the tridiagonal system for the spline's second derivatives at each point. The points
     * must be sorted by strictly increasing x, otherwise the divisions by x differences are zero
     * or negative.
     */
    public static double[] computeSecondDerivatives(final CurvePoint... points) {
        int len;
        int i;
        len = points.length;
        //tridiagonal matrix, one row per point
       final double[][] matrix = new double[len][3];
        //initializing the results array
       final double results[] = new double[len];

        //the first row of the equation
        matrix[0][1] = 1;

        //Filling out the matrix
        for (i = 1; i < len - 1; i++) {
            CurvePoint prev = points[i - 1];
            CurvePoint cur = points[i];
            CurvePoint next = points[i + 1];
            //deltaX
            matrix[i][0] = (cur.x - prev.x) / 6.0;
            //stepX
            matrix[i][1] = (next.x - prev.x) / 3.0;
            //deltaX
            matrix[i][2] = (next.x - cur.x) / 6.0;
            // The right-hand side is the change in slope across point i.
            results[i] = (double) (next.y - cur.y) / (next.x - cur.x) - (double) (cur.y - prev.y) / (cur.x - prev.x);
        }
        //the last equation
        matrix[len - 1][1] = 1;
        //solving the equation system using the naive Gauss elimination
        //исключение гаусом
       double factor;
        // Forward sweep. It removes the sub-diagonal, and each row uses the already reduced
        // diagonal of the row above.
        for (i = 1; i < len; i++) {
            factor = matrix[i][0] / matrix[i - 1][1];
            matrix[i][1] -= factor * matrix[i - 1][2];
            matrix[i][0] = 0;
            results[i] = results[i] - factor * results[i - 1];
        }
        int row;
        row = len - 2;
        // Backward sweep. It removes the super-diagonal from the bottom up, leaving a diagonal
        // system. The static fields used here are shared, so concurrent calls can interfere with
        // each other.
        while (true) {
            if (row < 0) {
                break;
            }
            solverFactor = matrix[row][2] / matrix[row + 1][1];
            solverRow = matrix[row];
            solverRow[1] -= matrix[row + 1][0] * solverFactor;
            matrix[row][2] = 0;
            results[row] = results[row] - solverFactor * results[row + 1];

            row--;
        }
        //initializing the array which represents the cubic spline coefficients
       final double secondDerivatives[] = new double[len];
        //calculating the cubic spline coefficients
        for (i = 0; i < len; i++) {
            // After both sweeps each row has a single diagonal term, so the second derivative is
            // the result divided by it.
            secondDerivatives[i] = results[i] / matrix[i][1];
        }
        return secondDerivatives;
    }

    //native colour adjustment using the curve LUTs and the preset's values
    native static void applyAdjustment(Bitmap bitmap, int[] curveR, int[] curveG, int[] curveB, int[] curveRGB, int contrast, int brightness, int shadows, float highlights, float exposure, float vibrance, float warmth, float tint, int sharpness, float saturation, float fade, float grain, int offsetX, int offsetY, int width, int height, float intensity);

    //native plasma overlay rendering
    native static void renderPlasma2(Bitmap bitmap, int plasmaMode, int plasmaSize, float plasmaScale, float plasmaOpacity, int plasmaBlendMode, float plasmaHue, float plasmaSaturation, int plasmaColor);
}
