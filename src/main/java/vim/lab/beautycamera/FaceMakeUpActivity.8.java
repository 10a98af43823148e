package vim.lab.beautycamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalia.beautylib.BeautyJNI;
import com.elvalia.beautylib.FaceLandmark;
import com.elvalia.beautylib.LandmarkGeometry;
import com.elvalia.beautylib.LandmarkRegions;
import com.elvalia.lyrebirdlibrary.BeautyProcessor;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.ArrayList;
import java.util.List;
import vim.lab.ads.AdLoader;

public class FaceMakeUpActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, AdLoader.AdClosedListener {
    public static String datFilePath = "";
    FaceStackTask faceStackTask;
    ProcessTask processTask;
    ImageView imageView;
    SeekBar seekBar;
    View selectedView;
    TextView infoText;
    ViewGroup toolContainer;
    ViewGroup effectContainer;
    LinearLayout menuLayout;
    TextView firstLabel;
    TextView secondLabel;
    TextView thirdLabel;
    ProgressDialog loadingDialog;
    ProgressDialog savingDialog;
    ProgressDialog processingDialog;
    MakeUpView makeUpView;
    int viewWidth;
    int viewHeight;
    EffectFragment effectFragment;
    Activity activity = this;
    MakeUpMode currentMode = MakeUpMode.NONE;
    MakeUpMode lastMode = MakeUpMode.NONE;
    boolean isModified = false;
    boolean isFirstOpen = true;
    boolean showSeekBar = true;
    boolean canUndo = true;
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener();
    int seekProgress = 0;
    int selectedIndex = 0;
    boolean isSaving = false;
    boolean isAdShown = false;

    private class ToolItem {
        int type;
        int viewId;
        int iconId;
        int defaultValue;
        int maxValue;
        int labelId;
        int selectedIconId;

        ToolItem(int viewId, int iconId, int type, int defaultValue, int maxValue, int labelId, int selectedIconId) {
            this.type = type;
            this.viewId = viewId;
            this.iconId = iconId;
            this.defaultValue = defaultValue;
            this.maxValue = maxValue;
            this.labelId = labelId;
            this.selectedIconId = selectedIconId;
        }
    }

    public enum MakeUpMode {
        NONE,
        AUTO,
        FILTER,
        SKIN,
        ACNE,
        SLIM,
        EYEBAG,
        ENLARGE,
        BRIGHTEN,
        APPLY,
        CANCEL,
        LIP,
        BLUSH,
        BASE,
        EYECOLOR,
        LANDMARK,
        TEETH
    }

    public class MakeUpView extends View {
        final static public int TRIANGLE = 1;
        final static public int QUADRILATERAL = 2;
        final static public int PENTELATERAL = 3;
        final static public int HEXAGONAL = 4;

        Bitmap leftLensBitmap;
        Bitmap rightLensBitmap;
        Bitmap lensBitmap;
        Bitmap lensMaskBitmap;
        int[] lensMaskPixels;
        int lensSize;
        BeautyProcessor beautyProcessor;
        Rect clipRect;
        Paint paint;
        Rect leftEyeRect;
        FloatPoint lastOffset;
        Bitmap skinBitmap;
        Canvas skinCanvas;
        Path skinPath;
        int[] backPixels;
        Rect skinRect;
        Path leftEyePath;
        Rect leftLensRect;
        Bitmap faceBitmap;
        Rect rightEyeRect;
        FloatPoint anchorOffset;
        Point leftAnchor;
        Point rightAnchor;
        Bitmap skinBitmap2;
        Canvas skinCanvas2;
        Path skinPath2;
        int[] backPixels2;
        Rect skinRect2;
        Path rightEyePath;
        Rect rightLensRect;
        Runnable scrollTask;
        Bitmap brightenBitmap;
        Canvas brightenCanvas;
        Paint fillPaint;
        Path leftEyeMaskPath;
        Path rightEyeMaskPath;
        Path brightenMaskPath;
        Paint brightenPaint;
        Path brightenPath;
        int[] brightenPixels;
        Paint drawPaint;
        Paint blurPaint;
        Path topLeftCorner;
        Path topRightCorner;
        Path bottomRightCorner;
        Path bottomLeftCorner;
        boolean isAnimating = false;
        int animStep = 0;
        int animSteps = 20;
        // iris centres are detected only on the first lens preparation
        boolean needsCenterDetection = true;
        /**
         * This is a private mutable copy of the source image. Bounds search and native centre
         * detection read this copy, not the source.
         */
        Bitmap backBitmap = FaceMakeUpActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas outputCanvas = new Canvas(acneQueued);
        List<FaceLandmark> leftEyePoints;
        List<FaceLandmark> rightEyePoints;
        List<FaceLandmark> skinPoints;
        List<FaceLandmark> contourPoints;
        List<FaceLandmark> brightenPoints;
        boolean lensReady;
        boolean brightenReady;
        boolean shapeReady;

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
            float dx;
            float dy;

            FloatPoint(float dx, float dy) {
                this.dx = dx;
                this.dy = dy;
            }
        }

        private class BitmapEntry {
            Bitmap bitmap;
            int left;
            int top;
        }

        private class LandmarkState {
            public List<FaceLandmark> leftPoints = new ArrayList<>();
            public boolean leftDone = false;
            public boolean rightDone = false;
            public List<FaceLandmark> rightPoints = new ArrayList<>();
            public Point leftCenter = new Point();
            public List<FaceLandmark> upperPoints = new ArrayList<>();
            public int colorIndex = 0;
            public int strength = 0;
            public int alpha = 0;
            public int size = 0;
            public int offsetX = 0;
            public int offsetY = 0;
            public List<FaceLandmark> lowerPoints = new ArrayList<>();
            public Point rightCenter = new Point();
            public int mode = 0;

            /**
             * center points and the shared lists are kept as objects, and the lists are cleared
             * rather than replaced. Any outside references to them stay valid but become empty.
             */
            public void reset() {
                colorIndex = 0;
                offsetX = 0;
                offsetY = 0;
                size = 0;
                alpha = 0;
                strength = 0;
                mode = 0;
                leftDone = false;
                rightDone = false;
                rightPoints.clear();
                lowerPoints.clear();
                upperPoints.clear();
                leftPoints.clear();
            }
        }

        class TranslateAnimator implements Runnable {
            final float dx;
            final float dy;

            TranslateAnimator(float dx, float dy) {
                this.dx = dx;
                this.dy = dy;
            }

            @Override
            public void run() {
                boolean shouldContinue = false;
                animStep++;
                // Each frame moves one animSteps share of the total, so 20 steps of dx / 20 add up
                // to dx. A new startTranslate cancels the pending frame, and the shift done so far
                // is kept.
                scaleMatrix.postTranslate(dx / animSteps, dy / animSteps);
                if (animStep < animSteps) {
                    shouldContinue = true;
                } else {
                    isAnimating = false;
                }
                // The view is redrawn after every step, including the last, so the final position
                // is drawn.
                if (shouldContinue) postDelayed(this, frameDelay);
                postInvalidate();
            }
        }

        public void initBuffers() {
            // The old bitmap is recycled before any check. An early return then leaves a recycled
            // brightenBitmap referenced, while brightenReady keeps its old value.
            if (brightenBitmap != null) brightenBitmap.recycle();
            if (clipRect == null || clipRect.width() == 0 || clipRect.height() == 0) return;
            if (clipRect.width() * clipRect.height() <= 0) return;
            brightenBitmap = Bitmap.createBitmap(clipRect.width(), clipRect.height(), Bitmap.Config.ARGB_8888);
            if (brightenBitmap != null && !brightenBitmap.isRecycled()) {
                brightenCanvas = new Canvas(brightenBitmap);
                brightenPath = new Path();
                brightenPath.moveTo(clipRect.width() * 0, clipRect.height() * 0);
                brightenPath.lineTo(clipRect.width() * 1, clipRect.height() * 0);
                brightenPath.lineTo(clipRect.width() * 1, clipRect.height() * 1);
                brightenPath.lineTo(clipRect.width() * 0, clipRect.height() * 1);
                brightenPath.lineTo(clipRect.width() * 0, clipRect.height() * 0);
                brightenPath.close();

                brightenPaint = new Paint();
                // The blur radius is one sixth of the clip width in pixels, so a 300 px clip blurs
                // by 50.
                brightenPaint.setMaskFilter(new BlurMaskFilter(clipRect.width() / 6, BlurMaskFilter.Blur.NORMAL));


                // The pixel buffer is allocated only once. A later, larger clipRect keeps the old
                // length.
                if (brightenPixels == null)
                    brightenPixels = new int[clipRect.width() * clipRect.height()];
                fillPaint = new Paint();
                // The mask paths need all three landmark lists. Any missing list returns before
                // brightenReady is set.
                if (leftEyePoints == null || leftEyePoints.size() == 0) return;
                leftEyeMaskPath = LandmarkGeometry.toPath(leftEyePoints);
                if (rightEyePoints == null || rightEyePoints.size() == 0) return;
                rightEyeMaskPath = LandmarkGeometry.toPath(rightEyePoints);
                if (brightenPoints == null || brightenPoints.size() == 0) return;
                brightenMaskPath = LandmarkGeometry.toPath(brightenPoints);
                // corner triangles of the clip rect
                topLeftCorner = new Path();
                topLeftCorner.moveTo(0, 0);
                topLeftCorner.lineTo(clipRect.width() / 3, 0);
                topLeftCorner.lineTo(0, clipRect.height() / 2);
                topLeftCorner.lineTo(0, 0);
                topLeftCorner.close();

                topRightCorner = new Path();
                topRightCorner.moveTo(clipRect.width() * 0.66f, 0);
                topRightCorner.lineTo(clipRect.width(), 0);
                topRightCorner.lineTo(clipRect.width(), clipRect.height() / 2);
                topRightCorner.lineTo(clipRect.width() * 0.66f, 0);
                topRightCorner.close();

                bottomRightCorner = new Path();
                bottomRightCorner.moveTo(clipRect.width(), clipRect.height());
                bottomRightCorner.lineTo(clipRect.width() / 2, clipRect.height());
                bottomRightCorner.lineTo(clipRect.width(), clipRect.height() / 2);
                bottomRightCorner.lineTo(clipRect.width(), clipRect.height());
                bottomRightCorner.close();

                bottomLeftCorner = new Path();
                bottomLeftCorner.moveTo(0, clipRect.height());
                bottomLeftCorner.lineTo(clipRect.width() / 2, clipRect.height());
                bottomLeftCorner.lineTo(0, clipRect.height() / 2);
                bottomLeftCorner.lineTo(0, clipRect.height());
                bottomLeftCorner.close();

                // Landmark paths are in bitmap space and are shifted by the clip origin to match
                // brightenBitmap's local coordinates.
                leftEyeMaskPath.offset(-clipRect.left, -clipRect.top);
                rightEyeMaskPath.offset(-clipRect.left, -clipRect.top);
                brightenMaskPath.offset(-clipRect.left, -clipRect.top);

                brightenReady = true;

            }
        }

        public void startTranslate(float dx, float dy) {
            // Resetting the step count before posting makes a restarted animation run all 20 steps
            // again.
            animStep = 0;
            isAnimating = true;
            if (scrollTask != null)
                removeCallbacks(scrollTask);
            scrollTask = new TranslateAnimator(dx, dy);
            post(scrollTask);
        }

        public void applyShape(int type) {
            // The blur radius defaults to 50. When a processor exists it becomes one twelfth of
            // the processor bounds' width, so 600 px bounds give 50 and 1200 px give 100. The same
            // radius pads both bounding rects below, so the blurred edge is not clipped.
            int blurFactor = 50;
            if (beautyProcessor != null) {
                blurFactor = beautyProcessor.getBounds().width() / 12;
            }
            if (skinPoints == null || skinPoints.size() == 0) return;
            if (contourPoints == null || contourPoints.size() == 0)
                return;
            List<FaceLandmark> enlargeList = new ArrayList<>();
            enlargeList.addAll(contourPoints);

            List<FaceLandmark> skinList = new ArrayList<>();
            skinList.addAll(skinPoints);
            if (skinList.size() == 0 && beautyProcessor != null && beautyProcessor.getSkinPoints().size() != 0)
                skinList.addAll(beautyProcessor.getSkinPoints());

            if (skinList.size() == 0) {
                skinPath = new Path();
            } else if (type == PENTELATERAL || type == HEXAGONAL) {
                skinPath = LandmarkGeometry.toPath(skinList);
            } else if (type == QUADRILATERAL) {
                skinList.remove(0);
                skinPath = LandmarkGeometry.toPath(skinList);
            } else if (type == TRIANGLE) {
                skinList.remove(0);
                skinList.remove(skinList.size() - 1);
                skinPath = LandmarkGeometry.toPath(skinList);
            }
            skinRect = LandmarkGeometry.findBounds(skinPath, backBitmap, blurFactor);
            skinPath.offset(-skinRect.left, -skinRect.top);

            if (skinBitmap != null) skinBitmap.recycle();
            skinBitmap = Bitmap.createBitmap(skinRect.width(), skinRect.height(), Bitmap.Config.ARGB_8888);
            if (skinBitmap != null && !skinBitmap.isRecycled()) {
                skinCanvas = new Canvas(skinBitmap);
                blurPaint = new Paint();
                blurPaint.setMaskFilter(new BlurMaskFilter(blurFactor, BlurMaskFilter.Blur.NORMAL));
                Matrix matrix = new Matrix();
                if (skinList.size() != 0) {
                    // Each shape scales the skin path by fixed factors about a pivot. The pivot
                    // lies between two outline points, shifted into skinRect space. For hexagonal,
                    // with x1 = 100 and x3 = 180, pivot x = 100 + 80 / 8 = 110 minus
                    // skinRect.left. The triangle pivot indices 0 and 2 need at least 3 points
                    // left after trimming.
                    if (type == HEXAGONAL) {
                        matrix.setScale(0.45f, 0.65f, skinList.get(1).point().x + (skinList.get(3).point().x - skinList.get(1).point().x) / 8f - skinRect.left, skinList.get(3).point().y + (skinList.get(1).point().y - skinList.get(3).point().y) / 4f - skinRect.top);
                    } else if (type == QUADRILATERAL) {
                        matrix.setScale(0.45f, 0.55f, skinList.get(1).point().x + (skinList.get(3).point().x - skinList.get(1).point().x) / 4f - skinRect.left, skinList.get(3).point().y + (skinList.get(1).point().y - skinList.get(3).point().y) / 2f - skinRect.top);
                    } else if (type == TRIANGLE) {
                        matrix.setScale(0.65f, 0.5f, skinList.get(0).point().x + (skinList.get(2).point().x - skinList.get(0).point().x) / 2f - skinRect.left, skinList.get(0).point().y - skinRect.top);
                    } else if (type == PENTELATERAL) {
                        matrix.setScale(0.45f, 0.55f, skinList.get(1).point().x + (skinList.get(4).point().x - skinList.get(1).point().x) / 3f - skinRect.left, skinList.get(1).point().y - skinRect.top);
                    }
                }
                skinPath.transform(matrix);
                drawPaint = new Paint();
                backPixels = new int[skinRect.width() * skinRect.height()];
            } else {
                return;
            }
            // Both input lists were checked as non-empty at entry, so these fallbacks to the
            // processor's points never fire. The second pass mirrors the first, applied to the
            // contour outline.
            if (enlargeList.size() == 0 && beautyProcessor != null && beautyProcessor.getContourPoints().size() != 0)
                enlargeList.addAll(beautyProcessor.getContourPoints());
            if (enlargeList.size() == 0) {
                skinPath2 = new Path();
            } else if (type == PENTELATERAL || type == HEXAGONAL) {
                skinPath2 = LandmarkGeometry.toPath(enlargeList);
            } else if (type == QUADRILATERAL) {
                enlargeList.remove(0);
                skinPath2 = LandmarkGeometry.toPath(enlargeList);
            } else if (type == TRIANGLE) {
                enlargeList.remove(0);
                enlargeList.remove(enlargeList.size() - 1);
                skinPath2 = LandmarkGeometry.toPath(enlargeList);
            }
            skinRect2 = LandmarkGeometry.findBounds(skinPath2, backBitmap, blurFactor);
            skinPath2.offset(-skinRect2.left, -skinRect2.top);
            // skinBitmap2 is not recycled before it is replaced, unlike skinBitmap.
            skinBitmap2 = Bitmap.createBitmap(skinRect2.width(), skinRect2.height(), Bitmap.Config.ARGB_8888);
            if (skinBitmap2 == null || skinBitmap2.isRecycled()) {
                return;
            }
            skinCanvas2 = new Canvas(skinBitmap2);

            Matrix matrix2 = new Matrix();
            if (enlargeList.size() != 0) {
                if (type == HEXAGONAL) {
                    matrix2.setScale(0.45f, 0.65f, enlargeList.get(1).point().x - (enlargeList.get(1).point().x - enlargeList.get(3).point().x) / 8f - skinRect2.left, enlargeList.get(3).point().y + (enlargeList.get(1).point().y - enlargeList.get(3).point().y) / 4f - skinRect2.top);
                } else if (type == QUADRILATERAL) {
                    matrix2.setScale(0.45f, 0.55f, enlargeList.get(1).point().x - (enlargeList.get(1).point().x - enlargeList.get(3).point().x) / 4f - skinRect2.left, enlargeList.get(3).point().y + (enlargeList.get(1).point().y - enlargeList.get(3).point().y) / 2f - skinRect2.top);
                } else if (type == TRIANGLE) {
                    matrix2.setScale(0.65f, 0.5f, enlargeList.get(0).point().x - (enlargeList.get(0).point().x - enlargeList.get(2).point().x) / 2f - skinRect2.left, enlargeList.get(0).point().y - skinRect2.top);
                } else if (type == PENTELATERAL) {
                    matrix2.setScale(0.45f, 0.55f, enlargeList.get(1).point().x - (enlargeList.get(1).point().x - enlargeList.get(4).point().x) / 3f - skinRect2.left, enlargeList.get(1).point().y - skinRect2.top);
                }
            }
            skinPath2.transform(matrix2);
            backPixels2 = new int[skinRect2.width() * skinRect2.height()];

            // shapeReady is set only if both bitmaps were created. Failing after the first one
            // leaves the skin state half rebuilt and the flag unchanged.
            shapeReady = true;
        }

        public void applyStrength(LandmarkRegions regions, int strength) {
            // lerp
            float dx1 = skinPoints.get(0).point().x - clipRect.left;
            float dy1 = skinPoints.get(0).point().y - clipRect.top;
            float dx2 = contourPoints.get(0).point().x - clipRect.left;
            float dy2 = contourPoints.get(0).point().y - clipRect.top;
            if (dy1 > dy2)
                lastOffset = new FloatPoint((dx2 - dx1) / 30f * 4 * strength / 100f + dx1, dy1 - (dy1 - dy2) / 30f * 4 * strength / 100f);
            else
                lastOffset = new FloatPoint((dx2 - dx1) / 30f * 4 * strength / 100f + dx1, (dy2 - dy1) / 30f * 4 * strength / 100f + dy1);

            if (dy1 > dy2)
                anchorOffset = new FloatPoint(dx2 - (dx2 - dx1) / 30f * 4 * strength / 100f, dy2 + (dy1 - dy2) / 30f * 4 * strength / 100f);
            else
                anchorOffset = new FloatPoint(dx2 - (dx2 - dx1) / 30f * 4 * strength / 100f, dy2 - (dy2 - dy1) / 30f * 4 * strength / 100f);


            // Segments 0 and 5 both end at lastOffset, and segments 7 and 12 both end at
            // anchorOffset. Segments 0, 5, 7 and 12 are overwritten on every call, and the rest
            // come from setContourRegions and setLandmarkRegions. Every point is shifted into
            // clipRect space, so clipRect must match the rect that brighten and the region code
            // use.
            LandmarkRegions.Segment s1 = new LandmarkRegions.Segment((int) lastOffset.dx, (int) lastOffset.dy, (int) skinPoints.get(1).point().x - clipRect.left, (int) skinPoints.get(1).point().y - clipRect.top);
            LandmarkRegions.Segment s2 = new LandmarkRegions.Segment((int) skinPoints.get(5).point().x - clipRect.left, (int) skinPoints.get(5).point().y - clipRect.top, (int) lastOffset.dx, (int) lastOffset.dy);
            LandmarkRegions.Segment s3 = new LandmarkRegions.Segment((int) anchorOffset.dx, (int) anchorOffset.dy, (int) contourPoints.get(1).point().x - clipRect.left, (int) contourPoints.get(1).point().y - clipRect.top);
            LandmarkRegions.Segment s4 = new LandmarkRegions.Segment((int) contourPoints.get(5).point().x - clipRect.left, (int) contourPoints.get(5).point().y - clipRect.top, (int) anchorOffset.dx, (int) anchorOffset.dy);

            // A null regions is rebuilt into a local object. That object is never stored or
            // returned, so the segment writes below have no effect outside this call in that case.
            // A regions whose slot 1 is still empty is refilled before slots 0, 5, 7 and 12 are
            // written.
            if (regions == null) {
                regions = new LandmarkRegions();
                setContourRegions(regions);
                setLandmarkRegions(regions);
            } else if (regions.getSegments()[1] == null || regions.getOtherSegments()[1] == null) {
                setContourRegions(regions);
                setLandmarkRegions(regions);
            }
            regions.getSegments()[0] = s1;
            regions.getSegments()[5] = s2;
            regions.getSegments()[7] = s3;
            regions.getSegments()[12] = s4;
        }

        public void prepareLens() {
            if (leftEyePoints == null || leftEyePoints.size() == 0) return;
            if (rightEyePoints == null || rightEyePoints.size() == 0)
                return;
            leftEyePath = LandmarkGeometry.toPath(leftEyePoints);
            rightEyePath = LandmarkGeometry.toPath(rightEyePoints);
            leftEyeRect = LandmarkGeometry.findBounds(leftEyePath, backBitmap);
            rightEyeRect = LandmarkGeometry.findBounds(rightEyePath, backBitmap);

            // This uses the flag of the activity's current makeUpView rather than this instance.
            // If this view is not that one, the flag it reads and clears belongs to another view.
            // The native iris search runs once, and later calls reuse leftAnchor, rightAnchor and
            // lensSize. The detectCenter result is an offset inside the eye rect, so the eye
            // rect's left and top are added to it.
            if (FaceMakeUpActivity.this.makeUpView.needsCenterDetection) {
                FaceMakeUpActivity.this.makeUpView.needsCenterDetection = false;
                int[] result = BeautyJNI.detectCenter(backBitmap, leftEyeRect.left, leftEyeRect.top, leftEyeRect.width(), leftEyeRect.height());
                leftAnchor = new Point(leftEyeRect.left + result[0], leftEyeRect.top + result[1]);
                int[] result2 = BeautyJNI.detectCenter(backBitmap, rightEyeRect.left, rightEyeRect.top, rightEyeRect.width(), rightEyeRect.height());
                rightAnchor = new Point(rightEyeRect.left + result2[0], rightEyeRect.top + result2[1]);
                // The lens side is 1.5 times the left eye's height and is used for both eyes. An
                // eye rect 40 px tall gives a lens of 60 px.
                lensSize = (int) (leftEyeRect.height() * 1.5f);
            }
            // If detection never ran or gave no result, the anchor falls back to the eye rect's
            // centre. Without that, the lens rects below would dereference null.
            if (leftAnchor == null && leftEyeRect != null) leftAnchor = new Point(leftEyeRect.centerX(), leftEyeRect.centerY());
            leftLensRect = new Rect();
            // Each lens rect is the union of the eye rect and a lensSize square centred on the
            // anchor. That way a lens that sticks out past the eyelids still fits in its bitmap.
            // With left = 100, anchor.x = 110 and lensSize = 60, left becomes min(100, 80) = 80.
            leftLensRect.left = leftEyeRect.left > leftAnchor.x - lensSize / 2 ? leftAnchor.x - lensSize / 2 : leftEyeRect.left;
            leftLensRect.top = leftEyeRect.top > leftAnchor.y - lensSize / 2 ? leftAnchor.y - lensSize / 2 : leftEyeRect.top;
            leftLensRect.right = leftEyeRect.right > leftAnchor.x + lensSize / 2 ? leftEyeRect.right : leftAnchor.x + lensSize / 2;
            leftLensRect.bottom = leftEyeRect.bottom > leftAnchor.y + lensSize / 2 ? leftEyeRect.bottom : leftAnchor.y + lensSize / 2;

            if (rightAnchor == null && rightEyeRect != null) rightAnchor = new Point(rightEyeRect.centerX(), rightEyeRect.centerY());
            rightLensRect = new Rect();
            rightLensRect.left = rightEyeRect.left > rightAnchor.x - lensSize / 2 ? rightAnchor.x - lensSize / 2 : rightEyeRect.left;
            rightLensRect.top = rightEyeRect.top > rightAnchor.y - lensSize / 2 ? rightAnchor.y - lensSize / 2 : rightEyeRect.top;
            rightLensRect.right = rightEyeRect.right > rightAnchor.x + lensSize / 2 ? rightEyeRect.right : rightAnchor.x + lensSize / 2;
            rightLensRect.bottom = rightEyeRect.bottom > rightAnchor.y + lensSize / 2 ? rightEyeRect.bottom : rightAnchor.y + lensSize / 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;


            if (lensMaskBitmap != null && !lensMaskBitmap.isRecycled()) lensMaskBitmap.recycle();
            // The mask is decoded and then scaled to lensSize by lensSize. Its pixels are cached
            // so they can be blended per pixel without reading the bitmap each time. The first
            // decoded copy is dropped after scaling and is not recycled here.
            lensMaskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beauty_lens_mask, options);
            lensMaskBitmap = Bitmap.createScaledBitmap(lensMaskBitmap, lensSize, lensSize, false);
            lensMaskPixels = new int[lensMaskBitmap.getWidth() * lensMaskBitmap.getHeight()];
            lensMaskBitmap.getPixels(lensMaskPixels, 0, lensMaskBitmap.getWidth(), 0, 0, lensMaskBitmap.getWidth(), lensMaskBitmap.getHeight());

            // This recycle test looks at lensMaskBitmap, which was just created, not at
            // lensBitmap.
            if (lensBitmap != null && !lensMaskBitmap.isRecycled()) lensBitmap.recycle();
            lensBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beauty_lens, options);
            lensBitmap = Bitmap.createScaledBitmap(lensBitmap, lensSize, lensSize, false);


            if (leftLensBitmap != null && !leftLensBitmap.isRecycled()) leftLensBitmap.recycle();
            // The per-eye working bitmaps must be rebuilt every call, because the lens rects
            // depend on the anchors and on lensSize.
            leftLensBitmap = Bitmap.createBitmap(leftLensRect.width(), leftLensRect.height(), Bitmap.Config.ARGB_8888);


            if (rightLensBitmap != null && !rightLensBitmap.isRecycled()) rightLensBitmap.recycle();
            rightLensBitmap = Bitmap.createBitmap(rightLensRect.width(), rightLensRect.height(), Bitmap.Config.ARGB_8888);
            // lensReady is set only when both eye landmark lists are present. An early return
            // leaves any previous lens state in place.
            lensReady = true;

        }

        MakeUpView(Context context) {
            super(context);
        }

    }
}
