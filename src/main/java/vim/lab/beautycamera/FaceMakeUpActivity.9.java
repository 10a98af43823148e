package vim.lab.beautycamera;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hosts the face make-up editor: it shows the photo in MakeUpView, routes clicks and touches to
 * the selected tool, and is told when an ad closes.
 */
public class FaceMakeUpActivity extends android.support.v7.a.e implements View.OnClickListener, View
        .OnTouchListener, vim.lab.ads.AdLoader.AdClosedListener {

    /**
     * Static, so whichever activity assigns it last sets the bitmap every reader sees. It is not
     * owned by any one instance.
     */
    public static Bitmap sharedBitmap;
    FaceMakeUpActivity.DetailTask acneTask;
    ImageView compareButton, saveButton, skinToolButton;
    SeekBar autoSeekBar, colorSeekBar;
    View effectFragmentContainer;
    com.elvalia.beautylib.BeautyAdapter adapter;
    RecyclerView colorRecyclerView;
    com.elvalia.beautylib.ColorPicker colorPicker;
    vim.lab.ads.AdLoader beautyEngine;
    private Bitmap brushBitmap;
    private ConcurrentLinkedQueue<FaceParams> landmarkQueue;
    android.support.v7.a.d saveDialog;
    Animation fadeAnimation, bottomDownAnim;
    View customContainer;
    int[] colorPalette;
    SwitchCompat mouthSwitch;
    TextView autoButton;
    View autoManualContainer;
    LinearLayout acneLayout;
    TextView intensityLabel, acneLabel, effectLabel, tipsLabel;
    ProgressDialog saveDialog2;
    ProgressDialog autoBeautyDialog;
    Bitmap sourceBitmap;
    MakeUpView faceView;
    int baseIndex;

    int autoModeFlag = 1;
    int acneIndex = 3;
    int modeTeeth = 4;
    int modeDefault = 3;

    final String TAG = FaceMakeUpActivity.class.getSimpleName();

    Context appContext = this;

    /**
     * Starts in the mode held by autoModeFlag, which is 1 at construction. Changing autoModeFlag
     * later does not change currentMode.
     */
    int currentMode = autoModeFlag;
    /**
     * Zero means no width has been recorded yet, and initLayout then sizes its handles from the
     * source bitmap instead.
     */
    int lastProgress = 0;
    boolean isProcessing = false;

    /**
     * Draws the edited photo through scaleMatrix and keeps each effect's region geometry. Each
     * path is stored relative to its own bounding rect, so it can be drawn into a crop-sized
     * bitmap.
     */
    public class MakeUpView extends View {
        int brushRadius;
        com.elvalia.beautylib.BeautyParams beautyParams;
        Path lipPath;
        Paint strokePaint;
        Paint autoPaint;
        Rect leftRect, rightRect, faceRect;
        Canvas maskCanvas;
        Paint maskPaint;
        Bitmap maskedBitmap;
        int[] maskPixels;
        Rect maskBounds;
        SparseArray<FaceParams> pointsById;
        HashSet<FaceParams> pointSet;
        LinkedHashSet<CachedBitmap> orderedBitmaps;
        int handleRadius;
        RectF mappedRect, sourceRect;
        public Matrix scaleMatrix, inverseMatrix;
        Rect leftZone;
        Bitmap skinMaskBitmap;
        Path skinPath, acnePath;
        Bitmap faceBitmap;
        Rect rightEyeRect;
        Bitmap cacheBitmap;
        Paint cachePaint;
        Rect cacheRect, roundedRect;
        Path slimPath;
        Paint eyePaint;
        Rect rightZone;
        Bitmap brightenBitmap;
        Path brightenPath, lipPath2;
        Rect brightenRect, blushRect;
        Runnable scrollTask;
        Bitmap resultBitmap;
        Canvas faceMaskCanvas;
        Paint drawPaint;
        int animStep = 0, animSteps = 20;

        PointF touchPoint = new PointF();
        float[] focusPoint = new float[2];
        float[] matrixBuffer = new float[9];
        /**
         * A mutable ARGB_8888 copy, made when the view is constructed, so sourceBitmap must
         * already be set by then. Effects read their pixels from this copy, and sourceBitmap
         * itself is never changed by them.
         */
        Bitmap baseBitmap = FaceMakeUpActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas faceCanvas = new Canvas(originalBitmap);
        Canvas scratchCanvas = new Canvas();
        int brushIndex, brushSize2;
        Paint brushPaint, edgePaint;

        List<com.elvalia.beautylib.FaceLandmark> skinPoints,
                lipPoints,
                acnePoints,
                enlargePoints,
                brightenPoints;

        boolean isShowingBefore, hasSlim, hasEnlarge, hasBrighten, hasBlush, hasLip, hasAcne;

        /**
         * Holds one spline knot in (pointX, pointY). The fields left and minY hold that knot's x
         * and y tangent offsets, each one third of a neighbour difference, which become the Bezier
         * control-point offsets.
         */
        class ControlPoint {
            float left;
            float minY;
            float pointX;
            float pointY;

            @Override
            public String toString() {
                return pointX + ", " + pointY;
            }
        }

        public class FloatPoint {

            float x, y;

            FloatPoint(float x, float y) {
                this.x = x;
                this.y = y;
            }
        }

        private class CachedBitmap {
            Bitmap bitmap;
            int bitmapWidth, bitmapHeight;
        }

        /**
         * Per-stroke brush bookkeeping. reset() returns every counter to 0, both flags to false
         * and every point list to empty, so one instance can be reused across strokes.
         */
        private class BrushState {
            public List<com.elvalia.beautylib.FaceLandmark> activePoints = new ArrayList<>();
            public boolean isDirty = false;
            public boolean eyeDirty = false;
            public List<com.elvalia.beautylib.FaceLandmark> eyePoints = new ArrayList<>();
            public Point lastPoint = new Point();
            public List<com.elvalia.beautylib.FaceLandmark> browPoints = new ArrayList<>();
            public int pointCount = 0;
            public int acneValue = 0;
            public int acneStep = 0;
            public int dragCount = 0;
            public int brightenStep = 0;
            public int blushStep = 0;
            public List<com.elvalia.beautylib.FaceLandmark> facePoints = new ArrayList<>();
            public Point anchorPoint = new Point();
            public int sampleCount = 0;

            public void reset() {
                this.pointCount = 0;
                this.acneValue = 0;
                this.acneStep = 0;
                this.dragCount = 0;
                this.brightenStep = 0;
                this.blushStep = 0;
                this.sampleCount = 0;
                this.isDirty = false;
                this.eyeDirty = false;
                this.activePoints.clear();
                this.eyePoints.clear();
                this.browPoints.clear();
                this.facePoints.clear();
            }
        }

        /**
         * Pans the image over animSteps frames. Each frame posts 1/animSteps of the total offset,
         * so after 20 steps the full (dx, dy) has been applied. For example, dx = 100 moves the
         * image 5 px per frame.
         */
        class TranslateAnimator implements Runnable {
            final float dx;
            final float dy;

            TranslateAnimator(float dx, float dy) {
                this.dx = dx;
                this.dy = dy;
            }

            @Override
            public void run() {
                // The step counter is advanced before the check, so exactly animSteps translations
                // run before isAnimating is cleared.
                ++MakeUpView.this.animStep;
                MakeUpView.this.scaleMatrix.postTranslate(dx / MakeUpView.this.animSteps,
                        dy / MakeUpView.this.animSteps);
                boolean repeat = false;

                // animStep is not reset here, so the caller must set it to 0 before posting a new
                // animator, or the run ends after one frame.
                if (MakeUpView.this.animStep < MakeUpView.this.animSteps) {
                    repeat = true;
                } else {
                    MakeUpView.this.isAnimating = false;
                }

                if (repeat) {
                    MakeUpView.this.postDelayed(this, MakeUpView.this.animationDelay);
                }

                // Invalidates on every step, including the last one, so the final position is
                // drawn.
                MakeUpView.this.postInvalidate();
            }
        }

        /**
         * Builds the slim region from brightenPoints as a smooth cubic curve, and prepares a
         * cropped bitmap and paints for it. Nothing is built unless both brightenPoints and
         * enlargePoints are non-empty.
         */
        public void buildSlimPath() {
            if (this.brightenPoints != null && this.brightenPoints.size() != 0) {
                this.slimPath = com.elvalia.beautylib.BeautyUtils.pathFromPoints(this.brightenPoints);
                if (this.enlargePoints != null && this.enlargePoints.size() != 0) {
                    this.lipPath = com.elvalia.beautylib.BeautyUtils.pathFromPoints(this.enlargePoints);

                    int i;
                    // Only the last two knots are visited here. The i >= 0 guard handles a
                    // single-point list, where the start index is -1.
                    for (i = this.brightenPoints.size() - 2; i < this.brightenPoints.size(); ++i) {
                        if (i >= 0) {
                            ControlPoint mid = new ControlPoint();
                            mid.pointX = this.brightenPoints.get(i).getPoint().x;
                            mid.pointY = this.brightenPoints.get(i).getPoint().y;
                            ControlPoint current1;
                            if (i == 0) {
                                current1 = new ControlPoint();
                                current1.pointX = this.brightenPoints.get(i + 1).getPoint().x;
                                current1.pointY = this.brightenPoints.get(i + 1).getPoint().y;
                                // End knots take their tangent from their one neighbour, and inner
                                // knots take it from the difference of both neighbours. Both are
                                // divided by 3, which is the Catmull-Rom to Bezier conversion. For
                                // example, neighbours at x = 10 and x = 40 give a tangent offset
                                // of 10.
                                mid.left = (current1.pointX - mid.pointX) / 3.0F;
                                mid.minY = (current1.pointY - mid.pointY) / 3.0F;
                            } else if (i == this.brightenPoints.size() - 1) {
                                current1 = new ControlPoint();
                                current1.pointX = this.brightenPoints.get(i - 1).getPoint().x;
                                current1.pointY = this.brightenPoints.get(i - 1).getPoint().y;
                                mid.left = (mid.pointX - current1.pointX) / 3.0F;
                                mid.minY = (mid.pointY - current1.pointY) / 3.0F;
                            } else {
                                ControlPoint control1 = new ControlPoint();
                                current1 = new ControlPoint();
                                control1.pointX = this.brightenPoints.get(i + 1).getPoint().x;
                                control1.pointY = this.brightenPoints.get(i + 1).getPoint().y;
                                current1.pointX = this.brightenPoints.get(i - 1).getPoint().x;
                                current1.pointY = this.brightenPoints.get(i - 1).getPoint().y;
                                mid.left = (control1.pointX - current1.pointX) / 3.0F;
                                mid.minY = (control1.pointY - current1.pointY) / 3.0F;
                            }
                        }
                    }

                    boolean isFirst = true;
                    // The first knot starts the subpath with moveTo. Each later knot adds a cubic
                    // from the previous knot to itself.
                    for (int i1 = 0; i1 < this.brightenPoints.size(); i1++) {
                        ControlPoint current = new ControlPoint();
                        current.pointX = this.brightenPoints.get(i1).getPoint().x;
                        current.pointY = this.brightenPoints.get(i1).getPoint().y;
                        if (isFirst) {
                            isFirst = false;
                            this.slimPath.moveTo(current.pointX, current.pointY);
                        } else {
                            ControlPoint mid = new ControlPoint();
                            mid.pointX = this.brightenPoints.get(i1 - 1).getPoint().x;
                            mid.pointY = this.brightenPoints.get(i1 - 1).getPoint().y;
                            this.slimPath.cubicTo(mid.pointX + mid.left, mid.pointY + mid.minY, current.pointX - current.left,
                                    current.pointY - current.minY, current.pointX, current.pointY);
                        }
                    }

                    // The crop is the path's bounds padded by 5 px. The padding lets the blur mask
                    // filter feather past the outline, and the crop is given the base bitmap so it
                    // can stay within the image.
                    this.maskBounds = com.elvalia.beautylib.BeautyUtils.getPaddedBounds(this.slimPath, this.baseBitmap, 5);
                    // Both paths are shifted into crop-local coordinates. They must be offset by
                    // the same rect so they stay aligned inside maskedBitmap.
                    this.slimPath.offset((float) (-this.maskBounds.left), (float) (-this.maskBounds.top));
                    this.lipPath.offset((float) (-this.maskBounds.left), (float) (-this.maskBounds.top));
                    this.eyePaint = new Paint(1);
                    this.eyePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    this.eyePaint.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));
                    this.strokePaint = new Paint(1);
                    this.strokePaint.setColor(0);
                    this.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // CLEAR with a 2 px blur erases pixels with a soft edge. The colour of 0 only
                    // matters for the alpha of the stroke.
                    this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    this.strokePaint.setMaskFilter(new BlurMaskFilter(2.0F, BlurMaskFilter.Blur.NORMAL));
                    // An empty or inverted crop gives a product of 0 or less. Allocating or
                    // reading pixels for it would fail, so the whole step is skipped and hasSlim
                    // stays false.
                    if (this.maskBounds.width() * this.maskBounds.height() > 0) {
                        // One int per pixel of the crop, in row-major order with the crop width as
                        // the stride. For example, a 120 x 80 crop needs 9600 ints.
                        this.maskPixels = new int[this.maskBounds.width() * this.maskBounds.height()];
                        this.baseBitmap.getPixels(this.maskPixels, 0, this.maskBounds.width(), this.maskBounds.left, this.maskBounds.top, this.maskBounds.width(), this.maskBounds.height());
                        // The previous crop is recycled before it is replaced, so repeated builds
                        // do not keep stale native pixel memory.
                        if (this.maskedBitmap != null && !this.maskedBitmap.isRecycled()) {
                            this.maskedBitmap.recycle();
                        }

                        this.maskedBitmap = Bitmap.createBitmap(this.maskBounds.width(), this.maskBounds.height(), Bitmap.Config.ARGB_8888);
                        if (this.maskedBitmap != null && !this.maskedBitmap.isRecycled()) {
                            this.maskCanvas = new Canvas(this.maskedBitmap);
                            this.maskPaint = new Paint();
                            // Set last, so the flag is true only when the crop bitmap, canvas and
                            // paint all exist.
                            this.hasSlim = true;
                        }
                    }

                }
            }
        }

        /**
         * Builds a feathered mask of the enlargePoints outline inside a 2 px-padded crop. That
         * mask is then combined with the matching base pixels into cacheBitmap.
         */
        public void buildLipPath() {

            if (this.enlargePoints != null && this.enlargePoints.size() != 0) {
                Path tempP = com.elvalia.beautylib.BeautyUtils.pathFromPoints(this.enlargePoints);

                int minY;
                for (minY = this.enlargePoints.size() - 2; minY < this.enlargePoints.size(); ++minY) {
                    if (minY >= 0) {
                        ControlPoint mid = new ControlPoint();
                        mid.pointX = this.enlargePoints.get(minY).getPoint().x;
                        mid.pointY = this.enlargePoints.get(minY).getPoint().y;
                        ControlPoint current1;
                        if (minY == 0) {
                            current1 = new ControlPoint();
                            current1.pointX = this.enlargePoints.get(minY + 1).getPoint().x;
                            current1.pointY = this.enlargePoints.get(minY + 1).getPoint().y;
                            mid.left = (current1.pointX - mid.pointX) / 3.0F;
                            mid.minY = (current1.pointY - mid.pointY) / 3.0F;
                        } else if (minY == this.enlargePoints.size() - 1) {
                            current1 = new ControlPoint();
                            current1.pointX = this.enlargePoints.get(minY - 1).getPoint().x;
                            current1.pointY = this.enlargePoints.get(minY - 1).getPoint().y;
                            current1.left = (current1.pointX - current1.pointX) / 3.0F;
                            current1.minY = (current1.pointY - current1.pointY) / 3.0F;
                        } else {
                            ControlPoint control1 = new ControlPoint();
                            current1 = new ControlPoint();
                            control1.pointX = this.enlargePoints.get(minY + 1).getPoint().x;
                            control1.pointY = this.enlargePoints.get(minY + 1).getPoint().y;
                            current1.pointX = this.enlargePoints.get(minY - 1).getPoint().x;
                            current1.pointY = this.enlargePoints.get(minY - 1).getPoint().y;
                            current1.left = (control1.pointX - current1.pointX) / 3.0F;
                            current1.minY = (control1.pointY - current1.pointY) / 3.0F;
                        }
                    }
                }

                boolean isFirst = true;

                for (minY = 0; minY < this.enlargePoints.size(); ++minY) {
                    ControlPoint current = new ControlPoint();
                    current.pointX = this.enlargePoints.get(minY).getPoint().x;
                    current.pointY = this.enlargePoints.get(minY).getPoint().y;
                    if (isFirst) {
                        isFirst = false;
                        tempP.moveTo(current.pointX, current.pointY);
                    } else {
                        ControlPoint mid = new ControlPoint();
                        mid.pointX = this.enlargePoints.get(minY - 1).getPoint().x;
                        mid.pointY = this.enlargePoints.get(minY - 1).getPoint().y;
                        tempP.cubicTo(mid.pointX + mid.left, mid.pointY + mid.minY, mid.pointX - mid.left,
                                mid.pointY - mid.minY, mid.pointX, mid.pointY);
                    }
                }

                // The path is measured and then offset into crop coordinates before it is drawn.
                // If this order is swapped, the mask lands outside the bitmap.
                this.cacheRect = com.elvalia.beautylib.BeautyUtils.getPaddedBounds(tempP, this.baseBitmap, 2);
                tempP.offset((float) (-this.cacheRect.left), (float) (-this.cacheRect.top));
                Paint P = new Paint(1);
                // The mask is filled with opaque white and a 5 px blur, so its alpha falls off
                // smoothly at the outline.
                P.setColor(-1);
                P.setStyle(Paint.Style.FILL_AND_STROKE);
                P.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));
                if (this.cacheRect.width() * this.cacheRect.height() > 0) {
                    // This buffer holds the source pixels under the crop. Below, cacheBits holds
                    // the mask, and the two arrays must have the same width * height length.
                    int[] maskBits = new int[this.cacheRect.width() * this.cacheRect.height()];
                    this.baseBitmap.getPixels(maskBits, 0, this.cacheRect.width(), this.cacheRect.left, this.cacheRect.top, this.cacheRect.width(), this.cacheRect.height());
                    if (this.cacheBitmap != null && !this.cacheBitmap.isRecycled()) {
                        this.cacheBitmap.recycle();
                    }

                    this.cacheBitmap = Bitmap.createBitmap(this.cacheRect.width(), this.cacheRect.height(), Bitmap.Config.ARGB_8888);
                    if (this.cacheBitmap != null && !this.cacheBitmap.isRecycled()) {
                        Canvas mCanvas = new Canvas(this.cacheBitmap);
                        mCanvas.drawPath(tempP, P);
                        this.cachePaint = new Paint();
                        int[] cacheBits = new int[this.cacheRect.width() * this.cacheRect.height()];
                        this.cacheBitmap.getPixels(cacheBits, 0, this.cacheRect.width(), 0, 0, this.cacheRect.width(), this.cacheRect.height());
                        com.elvalia.beautylib.BeautyUtils.applyMaskPixels(maskBits, cacheBits);
                        // The combined result is written back into the mask bitmap in place, so
                        // cacheBitmap holds the masked pixels rather than the bare mask.
                        this.cacheBitmap.setPixels(cacheBits, 0, this.cacheRect.width(), 0, 0, this.cacheRect.width(), this.cacheRect.height());
                        this.isShowingBefore = true;
                    }
                }
            }
        }

        /**
         * Builds the acne regions from skinPoints and, when present, lipPoints. Each is
         * interpolated before it becomes a path, and each path is stored relative to its own 5
         * px-padded bounds. hasAcne is set even when skinPoints is empty.
         */
        public void buildAcnePaths() {
            this.hasAcne = true;
            // SRC_IN keeps only the parts of later drawing that fall where the destination is
            // already opaque, so edgePaint clips to a mask drawn first.
            this.edgePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            this.brushPaint.setColor(-1);
            this.brushPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.brushPaint.setAntiAlias(true);
            if (this.skinPoints != null && this.skinPoints.size() != 0) {
                this.acnePath = com.elvalia.beautylib.BeautyUtils.pathFromPoints(com.elvalia.beautylib.FaceLandmark.interpolate(this.skinPoints, 2, 20, false));
                this.rightRect = com.elvalia.beautylib.BeautyUtils.getPaddedBounds(this.acnePath, this.baseBitmap, 5);
                this.acnePath.offset((float) (-this.rightRect.left), (float) (-this.rightRect.top));

                if (this.lipPoints != null && this.lipPoints.size() != 0) {
                    this.lipPath2 = com.elvalia.beautylib.BeautyUtils.pathFromPoints(com.elvalia.beautylib.FaceLandmark.interpolate(this.lipPoints, 2, 20, false));
                    this.blushRect = com.elvalia.beautylib.BeautyUtils.getPaddedBounds(this.lipPath2, this.baseBitmap, 5);
                    this.lipPath2.offset((float) (-this.blushRect.left), (float) (-this.blushRect.top));
                }

            }
        }

        public void buildFaceRects() {
            // Both rects are measured against acnePoints together with one feature list each, and
            // are clipped using the unedited source bitmap.
            this.faceRect = com.elvalia.beautylib.BeautyUtils.getRegionBounds(this.skinPoints, this.acnePoints, FaceMakeUpActivity.this.sourceBitmap);
            this.rightEyeRect = com.elvalia.beautylib.BeautyUtils.getRegionBounds(this.lipPoints, this.acnePoints, FaceMakeUpActivity.this.sourceBitmap);
            this.hasLip = true;
        }

        /**
         * For each region this fills a crop-sized bitmap from the base image, using the region's
         * average colour as brush colour. The path is offset to crop coordinates only after
         * drawRegion, so drawRegion receives it in image coordinates.
         */
        public void buildBlushBitmaps() {
            this.hasBlush = true;
            this.edgePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (this.skinPoints != null && this.skinPoints.size() != 0) {
                this.skinPath = com.elvalia.beautylib.BeautyUtils.createSmoothPath(com.elvalia.beautylib.FaceLandmark.smooth(this.skinPoints, 2, 20));
                this.leftRect = com.elvalia.beautylib.BeautyUtils.getBounds(this.skinPath, this.baseBitmap);
                if (this.lipPoints != null && this.lipPoints.size() != 0) {
                    this.brightenPath = com.elvalia.beautylib.BeautyUtils.createSmoothPath(com.elvalia.beautylib.FaceLandmark.smooth(this.lipPoints, 2, 20));
                    this.brightenRect = com.elvalia.beautylib.BeautyUtils.getBounds(this.brightenPath, this.baseBitmap);
                    this.brushPaint.setColor(com.elvalia.beautylib.BeautyUtils.averageColor(this.baseBitmap, this.leftRect));
                    // The width and height come straight from leftRect, so an empty rect here
                    // makes createBitmap throw.
                    this.skinMaskBitmap = Bitmap.createBitmap(this.leftRect.width(), this.leftRect.height(), Bitmap.Config.ARGB_8888);
                    com.elvalia.beautylib.BeautyUtils.drawRegion(this.scratchCanvas, this.skinPath, this.leftRect, this.baseBitmap, this.skinMaskBitmap, this.brushPaint);
                    this.brushPaint.setColor(com.elvalia.beautylib.BeautyUtils.averageColor(this.baseBitmap, this.brightenRect));
                    this.brightenBitmap = Bitmap.createBitmap(this.brightenRect.width(), this.brightenRect.height(), Bitmap.Config.ARGB_8888);
                    com.elvalia.beautylib.BeautyUtils.drawRegion(this.scratchCanvas, this.brightenPath, this.brightenRect, this.baseBitmap, this.brightenBitmap, this.brushPaint);
                    this.skinPath.offset((float) (-this.leftRect.left), (float) (-this.leftRect.top));
                    this.brightenPath.offset((float) (-this.brightenRect.left), (float) (-this.brightenRect.top));
                }

            }
        }

        /**
         * Maps the centre of a brushIndex x brushSize2 area through scaleMatrix into view
         * coordinates. The returned PointF is reused on every call, so callers must copy it if
         * they keep it.
         */
        PointF getCenterOfImage() {
            if (this.touchPoint == null) {
                this.touchPoint = new PointF();
            }

            if (this.focusPoint == null) {
                this.focusPoint = new float[2];
            }

            this.focusPoint[0] = (float) this.brushIndex / 2.0F;
            this.focusPoint[1] = (float) this.brushSize2 / 2.0F;
            this.scaleMatrix.mapPoints(this.focusPoint);
            this.touchPoint.set(this.focusPoint[0], this.focusPoint[1]);
            return this.touchPoint;
        }

        /**
         * Uses the length of the matrix's first column, scaleX and skewY, so the result stays
         * right under rotation. For example, a 30 degree rotation at scale 2 gives cos = 1.732 and
         * sin = 1.0, whose hypotenuse is 2.
         */
        float getScale() {
            this.scaleMatrix.getValues(this.matrixBuffer);
            float sqrt = (float) Math.sqrt((double) (this.matrixBuffer[0] * this.matrixBuffer[0] + this.matrixBuffer[3] * this.matrixBuffer[3]));
            // A zero scale is reported as 1, so callers that divide by it never divide by zero.
            return sqrt <= 0.0F ? 1.0F : sqrt;
        }

        public void applyBeautyParams() {
            this.hasBrighten = true;
            this.beautyParams = new com.elvalia.beautylib.BeautyParams();
            this.setContourRegions(this.beautyParams);
            this.setLandmarkRegions(this.beautyParams);
        }

        /**
         * Handles are one sixth of the reference width. For example, a width of 1200 gives a
         * radius of 200 and corner zones 400 px square.
         */
        public void initLayout() {
            this.hasEnlarge = true;
            if (FaceMakeUpActivity.this.lastProgress != 0) {
                this.handleRadius = FaceMakeUpActivity.this.lastProgress / 6;
            } else {
                this.handleRadius = FaceMakeUpActivity.this.sourceBitmap.getWidth() / 6;
            }

            this.leftZone = new Rect(0, 0, this.handleRadius * 2, this.handleRadius * 2);
            // The right zone sits at the right edge of lastProgress. When lastProgress is 0, its
            // left edge is negative.
            this.rightZone = new Rect(FaceMakeUpActivity.this.lastProgress - this.handleRadius * 2, 0, FaceMakeUpActivity.this.lastProgress, this.handleRadius * 2);
            this.sourceRect = new RectF();
            this.mappedRect = new RectF();
            this.roundedRect = new Rect();
            this.edgePaint = new Paint();
            this.edgePaint.setColor(getResources().getColor(vim.lab.beautycamera.R.color.colorAccent));
            this.edgePaint.setStrokeWidth(4.0F);
            this.edgePaint.setStyle(Paint.Style.STROKE);
            this.edgePaint.setAntiAlias(true);
            this.pointSet = new HashSet<>(1);
            this.orderedBitmaps = new LinkedHashSet<>(1);
            this.pointsById = new SparseArray<>(1);
            this.inverseMatrix = new Matrix();
            // The inverse maps touch points back to image coordinates. It is taken once here, so
            // it must be recomputed whenever scaleMatrix changes.
            this.scaleMatrix.invert(this.inverseMatrix);
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (this.isFaceDetected) {
                // In these states, and while the effect fragment is active, the untouched source
                // is shown and no effect is re-rendered.
                if (FaceMakeUpActivity.this.currentMode2.equals(Tool.APPLY) || FaceMakeUpActivity.this.currentMode2.equals(Tool.CANCEL)
                        || FaceMakeUpActivity.this.currentMode2.equals(Tool.NONE)) {
                    canvas.drawBitmap(FaceMakeUpActivity.this.sourceBitmap, this.scaleMatrix, this.basePaint);
                    return;
                }

                if (FaceMakeUpActivity.this.effectFragment.getState().isActive()) {
                    canvas.drawBitmap(FaceMakeUpActivity.this.sourceBitmap, this.scaleMatrix, this.basePaint);
                    return;
                }
                // The base copy is redrawn over originalBitmap before the filter runs, so the
                // filter never compounds on the previous frame.
                this.faceCanvas.drawBitmap(baseBitmap, 0.0F, 0.0F, null);
                EffectFragment.applyFilter(this.adjustState.sampleCount, originalBitmap);
            }
            canvas.drawBitmap(originalBitmap, this.scaleMatrix, this.basePaint);
            if (this.landmarkSet != null) {
                for (FaceParams params : this.landmarkSet) {
                    // Landmarks are stored in image coordinates and mapped to the screen on each
                    // draw.
                    float[] point = new float[]{params.x, params.y};
                    FaceMakeUpActivity.this.faceView.scaleMatrix.mapPoints(point);
                    this.dotPaint.setColor(params.color);
                    // A type of -1 draws a brush marker: a shadow at half the brush radius and a
                    // dot at one tenth of it. Every other type is drawn as a filled and outlined
                    // circle of its own radius.
                    if (params.type == -1) {
                        canvas.drawCircle(point[0], point[1], this.scaleMatrix.mapRadius((float) (this.brushRadius / 2)), this.shadowPaint);
                        canvas.drawCircle(point[0], point[1], this.scaleMatrix.mapRadius((float) (this.brushRadius / 10)), this.dotPaint);
                        continue;
                    }
                    canvas.drawCircle(point[0], point[1], this.scaleMatrix.mapRadius((float) params.radius), this.dotPaint);
                    canvas.drawCircle(point[0], point[1], this.scaleMatrix.mapRadius((float) params.radius), this.borderPaint);
                }
            }

            if (this.pointSet != null) {
                for (FaceParams params : this.pointSet) {
                    drawTouchArea(canvas, params.touchX, params.touchY);
                }
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            FaceMakeUpActivity.this.viewWidth = w;
            FaceMakeUpActivity.this.viewHeight = h;
            this.updateMatrix(w, h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches are ignored until initLayout has created the inverse matrix. Every event is
            // still consumed.
            if (this.inverseMatrix != null) {
                this.scaleDetector.onTouchEvent(event);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        this.isSlimEnabled = false;
                        this.touchStartX = event.getX();
                        this.touchStartY = event.getY();
                        this.touchSlop = event.getPointerId(0);
                        if (!FaceMakeUpActivity.this.currentMode2.equals(Tool.ACNE) &&
                                !FaceMakeUpActivity.this.currentMode2.equals(Tool.LANDMARK)) {
                            return true;
                        }
                        // fall through
                    case MotionEvent.ACTION_UP:
                        this.centerImage();
                        this.touchSlop = 1;
                        if (!FaceMakeUpActivity.this.currentMode2.equals(Tool.ACNE) &&
                                FaceMakeUpActivity.this.currentMode2.equals(Tool.LANDMARK)) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        this.touchSlop = 1;
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (event.getPointerCount() < 2) {
                            this.centerImage();
                            this.touchSlop = 1;
                            if (!FaceMakeUpActivity.this.currentMode2.equals(Tool.ACNE) &&
                                    !FaceMakeUpActivity.this.currentMode2.equals(Tool.LANDMARK)) {
                                return true;
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (event.getPointerId(1) != this.touchSlop && !FaceMakeUpActivity.this.currentMode2.equals(Tool.ACNE)) {
                            return true;
                        }

                        return true;
                    default:
                        return true;
                }
                if (event.getPointerCount() >= 2) {}
            }
            return true;
        }
    }

    /**
     * The selected tool. APPLY, CANCEL and NONE all make onDraw show the unedited source.
     */
    public enum Tool {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP,
        BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
    }
}
