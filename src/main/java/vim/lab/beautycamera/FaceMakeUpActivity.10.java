package vim.lab.beautycamera;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elvalia.beautylib.FaceLandmark;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.ArrayList;
import java.util.List;
import vim.lab.ads.AdLoader;

public class FaceMakeUpActivity extends android.support.v7.a.e implements View.OnClickListener, View.OnTouchListener, AdLoader.AdClosedListener {
    public static Bitmap sharedBitmap;
    public static String datFilePath = "";
    int blushIndex;
    int colorIndex;
    ImageView autoBeautyBtn;
    SeekBar intensitySeekBar;
    SeekBar autoSeekBar;
    Animation fadeAnimation;
    View autoManualContainer;
    View toolContainer;
    int[] colorPalette;
    int[] faceRect;
    TextView titleText;
    View colorContainer;
    ProgressDialog loadingDialog;
    ProgressDialog saveDialog;
    ProgressDialog smoothDialog;
    ProgressDialog saveDialog2;
    ProgressDialog skinDialog;
    Bitmap sourceBitmap;
    BeautyView faceView;
    int height;
    int width;
    EffectFragment effectFragment;
    int modeIndex = 1;
    Tool currentMode2 = Tool.NONE;
    Tool previousMode = Tool.NONE;
    boolean acneBusy = false;
    boolean autoBeautyShown = false;
    boolean autoActive = false;
    boolean applyEffect = true;
    boolean faceDetecting = true;
    boolean isDirty = false;
    int lastProgress = 0;
    boolean acneQueued = false;
    boolean autoQueued = false;
    boolean frameDelay = false;
    boolean applied = false;

    private class FaceParams {
        int right;
        int left;
        int top;
        int bottom;
        int width;
        int height;
        int offset;

        FaceParams(int left, int top, int right, int bottom, int width, int height, int offset) {
            this.right = right;
            this.left = left;
            this.top = top;
            this.bottom = bottom;
            this.width = width;
            this.height = height;
            this.offset = offset;
        }
    }

    public class BeautyView extends View {
        Paint mPaint;
        Matrix scaleMatrix;
        Bitmap backBitmap;
        Path browPath;
        Paint drawPaint;
        Path eyeColorPath;
        Path lipPath;
        Path touchPath;
        boolean animRunning = false;
        int animStep = 0;
        int totalSteps = 20;
        int delayTime = 15;
        float minScale = 0.1f;
        int activeCount = 0;
        int dragCount = 0;
        float[] matrixBuffer = new float[9];
        int brushIndex;
        int brushSize2;

        /**
         * Type 0 fits and centres the image, 1 delegates to updateMatrix, 2 rotates 90 degrees, 3
         * rotates -90 degrees, 4 mirrors horizontally and 5 mirrors vertically, all about the
         * image centre. Any other value changes nothing but still posts a redraw.
         */
        public void setScaleMatrix(int type) {
            // The centre is read before any change, so rotations and flips pivot on where the
            // image was before this call.
            PointF imageCenter = getCenterOfImage();
            if (type == 0) {
                // Type 0 rebuilds the matrix from scratch. Types 2 to 5 post onto the current
                // matrix, so repeated rotates and flips accumulate.
                scaleMatrix.reset();
                // Fit scale is the smaller of the width and height ratios, so the whole image fits
                // the view with its aspect kept. Example: a 1000x500 view and a 2000x2000 image
                // give min(0.5, 0.25) = 0.25, so the image draws 500x500.
                float FIT_SCALE = Math.min((float) FaceMakeUpActivity.this.width / this.brushIndex, (float) FaceMakeUpActivity.this.height / this.brushSize2);
                // Half the leftover space on each axis centres the image. With the example above,
                // wDelta is (1000 - 500) / 2 = 250 and hDelta is 0.
                float wDelta = (FaceMakeUpActivity.this.width - this.brushIndex * FIT_SCALE) / 2.0f;
                float hDelta = (FaceMakeUpActivity.this.height - this.brushSize2 * FIT_SCALE) / 2.0f;
                scaleMatrix.postScale(FIT_SCALE, FIT_SCALE);
                // The translate is applied after the scale so the offsets are in view pixels, not
                // image pixels.
                scaleMatrix.postTranslate(((float) this.activeCount) + wDelta, ((float) this.dragCount) + hDelta);
            } else if (type == 1) {
                updateMatrix(FaceMakeUpActivity.this.width, FaceMakeUpActivity.this.height);
            } else if (type == 3) {
                scaleMatrix.postRotate(-90.0f, imageCenter.x, imageCenter.y);
            } else if (type == 2) {
                scaleMatrix.postRotate(90.0f, imageCenter.x, imageCenter.y);
            } else if (type == 4) {
                scaleMatrix.postScale(-1.0f, 1.0f, imageCenter.x, imageCenter.y);
            } else if (type == 5) {
                scaleMatrix.postScale(1.0f, -1.0f, imageCenter.x, imageCenter.y);
            }
            postInvalidate();
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                float scaleFactor = detector.getScaleFactor();
                // The per-gesture factor is clamped to 0.1..5 so one noisy gesture event cannot
                // jump the zoom by more than that ratio.
                float scaleFactor2 = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                BeautyView.this.scaleMatrix.postScale(scaleFactor2, scaleFactor2, focusX, focusY);
                BeautyView.this.scaleMatrix.getValues(BeautyView.this.matrixBuffer);
                float currentScale = BeautyView.this.matrixBuffer[0];
                // Never zoom out below the minimum scale
                if (currentScale < BeautyView.this.minScale) {
                    float deltaScale = BeautyView.this.minScale / currentScale;
                    BeautyView.this.scaleMatrix.postScale(deltaScale, deltaScale, focusX, focusY);
                }
                BeautyView.this.invalidate();
                return true;
            }
        }

        class ControlPoint {
            float left;
            float minY;
            float pointX;
            float pointY;

            @Override
            public String toString() {
                return this.pointX + ", " + this.pointY;
            }
        }

        public class FloatPoint {
            float dx, dy;

            FloatPoint(float x, float y) {
                this.dx = x;
                this.dy = y;
            }
        }

        private class CachedBitmap {
            Bitmap bitmap;
            int bitmapHeight;
            int bitmapWidth;
        }

        private class BrushState {
            public List<FaceLandmark> activePoints;
            public boolean isDirty;
            public boolean eyeDirty;
            public List<FaceLandmark> eyePoints;
            public Point lastPoint;
            public List<FaceLandmark> browPoints;
            public int pointCount;
            public int acneValue;
            public int acneStep;
            public int dragCount;
            public int brightenStep;
            public int blushStep;
            public List<FaceLandmark> facePoints;
            public Point anchorPoint;
            public int sampleCount;

            /**
             * Every list starts empty rather than null, so callers can iterate or clear it without
             * null checks.
             */
            private BrushState() {
                this.activePoints = new ArrayList();
                this.isDirty = false;
                this.eyeDirty = false;
                this.eyePoints = new ArrayList();
                this.lastPoint = new Point();
                this.browPoints = new ArrayList();
                this.pointCount = 0;
                this.acneValue = 0;
                this.acneStep = 0;
                this.dragCount = 0;
                this.brightenStep = 0;
                this.blushStep = 0;
                this.facePoints = new ArrayList();
                this.anchorPoint = new Point();
                this.sampleCount = 0;
            }

            /**
             * Resetting clears the counters, flags and lists but keeps lastPoint and anchorPoint.
             */
            public void reset() {
                this.pointCount = 0;
                this.brightenStep = 0;
                this.blushStep = 0;
                this.dragCount = 0;
                this.acneStep = 0;
                this.acneValue = 0;
                this.sampleCount = 0;
                this.isDirty = false;
                this.eyeDirty = false;
                this.eyePoints.clear();
                this.facePoints.clear();
                this.browPoints.clear();
                this.activePoints.clear();
            }
        }

        // Moves the image by one fraction of the offset per step until totalSteps is reached
        class TranslateAnimator implements Runnable {
            final float xPercent;
            final float yPercent;

            TranslateAnimator(float x, float y) {
                this.xPercent = x;
                this.yPercent = y;
            }

            @Override
            public void run() {
                BeautyView.this.animStep++;
                // Each step moves totalSteps-th of the full offset. After totalSteps runs the
                // image has moved exactly xPercent, yPercent. Example: 20 steps of a 100px offset
                // move 5px every 15 ms.
                BeautyView.this.scaleMatrix.postTranslate(this.xPercent / ((float) BeautyView.this.totalSteps), this.yPercent / ((float) BeautyView.this.totalSteps));
                // The step is counted before the check, so the runnable runs exactly totalSteps
                // times. animStep must be reset to 0 before the next animation is posted.
                boolean running = BeautyView.this.animStep < BeautyView.this.totalSteps;
                if (!running) {
                    BeautyView.this.animRunning = false;
                }
                if (running) {
                    // The animator reposts itself on the view's handler rather than looping, so
                    // the UI thread stays free between steps.
                    BeautyView.this.postDelayed(this, (long) BeautyView.this.delayTime);
                }
                BeautyView.this.postInvalidate();
            }
        }
    }

    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        int pendingValue;
        int landmarkValue;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Landmark progress is kept apart from the effect strength. Moving the landmark slider
            // must not overwrite the value the other tools apply on release.
            if (FaceMakeUpActivity.this.currentMode2.equals(Tool.LANDMARK)) {
                this.landmarkValue = progress;
            } else {
                this.pendingValue = progress;
            }

            switch (FaceMakeUpActivity.this.currentMode2) {
                case LANDMARK:
                    // The radius grows from 1x to 1x + progress/25 of the top rectangle's height.
                    // Example: height 40 at progress 50 gives 40 * 3 = 120.
                    FaceMakeUpActivity.this.faceView.brushRadius = (int) (((float) FaceMakeUpActivity.this.faceView.topRect.height()) * (1.0f + ((float) this.landmarkValue) / 25.0f));
                    FaceMakeUpActivity.this.faceView.invalidate();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Tools only run once detection has finished or has failed. While detection is still
            // running, the else branch resets both sliders and shows the loading dialog instead.
            if (!FaceMakeUpActivity.this.faceDetecting || !FaceMakeUpActivity.this.applyEffect) {
                switch (FaceMakeUpActivity.this.currentMode2) {
                    case LANDMARK:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.brushRadius = (int) (((float) FaceMakeUpActivity.this.faceView.topRect.height()) * (1.0f + ((float) this.landmarkValue) / 25.0f));
                            // Coming to landmarks from eye colour, the eye colour result is
                            // rebuilt so it follows the moved landmarks.
                            if (FaceMakeUpActivity.this.previousMode.equals(Tool.EYECOLOR)) {
                                FaceMakeUpActivity.this.faceView.initEyeColor();
                                new EyeColorTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            }
                            return;
                        }
                        // Gravity 17 centres the toast, and halving its offsets keeps it near the
                        // middle.
                        Toast t = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t.setGravity(17, t.getXOffset() / 2, t.getYOffset() / 2);
                        t.show();
                        return;
                    case AUTO:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            // If an auto-beauty pass is still running, the new strength is only
                            // marked as queued and the dialog shown. The running pass is expected
                            // to pick up the pending value.
                            if (FaceMakeUpActivity.this.autoActive) {
                                FaceMakeUpActivity.this.autoQueued = true;
                                FaceMakeUpActivity.this.saveDialog2.show();
                                return;
                            }
                            FaceMakeUpActivity.this.faceView.getAutoBeautyBitmapFromBuffer();
                            FaceMakeUpActivity.this.saveDialog2.show();
                            // The dismisser closes the dialog after about 250 ms on its own
                            // thread, so the dialog flashes briefly while the synchronous apply
                            // below runs.
                            new Thread(new AutoDismisser()).start();
                            if (FaceMakeUpActivity.this.autoBeautyShown) {
                                FaceMakeUpActivity.this.faceView.applyAutoBeauty();
                                FaceMakeUpActivity.this.faceView.refreshResult();
                                FaceMakeUpActivity.this.faceView.invalidate();
                                return;
                            }
                            FaceMakeUpActivity.this.faceView.applyAutoBeauty();
                            FaceMakeUpActivity.this.faceView.refreshResult();
                            FaceMakeUpActivity.this.faceView.invalidate();
                            return;
                        }
                        Toast t2 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t2.setGravity(17, t2.getXOffset() / 2, t2.getYOffset() / 2);
                        t2.show();
                        return;
                    case FILTER:
                    case SKIN:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            // Same queuing as auto: while a skin pass is busy, frameDelay marks
                            // that another pass is needed.
                            if (FaceMakeUpActivity.this.isDirty) {
                                FaceMakeUpActivity.this.frameDelay = true;
                                FaceMakeUpActivity.this.skinDialog.show();
                                return;
                            }
                            FaceMakeUpActivity.this.faceView.getSkinBitmapFromBuffer();
                            FaceMakeUpActivity.this.skinDialog.show();
                            new Thread(new SkinDismisser()).start();
                            FaceMakeUpActivity.this.faceView.applySkin();
                            FaceMakeUpActivity.this.faceView.refreshResult();
                            FaceMakeUpActivity.this.faceView.invalidate();
                            return;
                        }
                        Toast t3 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t3.setGravity(17, t3.getXOffset() / 2, t3.getYOffset() / 2);
                        t3.show();
                        return;
                    case SLIM:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            // Slim data is built lazily on first use. A zero strength or missing
                            // side landmarks skip the warp, but the task still runs so the result
                            // refreshes.
                            if (!FaceMakeUpActivity.this.faceView.slimReady) {
                                FaceMakeUpActivity.this.faceView.initSlim();
                            }
                            if (this.pendingValue != 0 && FaceMakeUpActivity.this.faceView.beautyParams.getLeftSide() != null
                                    && FaceMakeUpActivity.this.faceView.beautyParams.getRightSide() != null) {
                                FaceMakeUpActivity.this.faceView.applySlim(FaceMakeUpActivity.this.faceView.beautyParams, this.pendingValue);
                            }
                            new SlimTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t4 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_SHORT);
                        t4.setGravity(17, t4.getXOffset() / 2, t4.getYOffset() / 2);
                        t4.show();
                        return;
                    case ACNE:
                        // In touch mode the slider sets brush size instead of strength: 10 +
                        // progress/2, divided by minScale so the brush keeps its screen size.
                        // Example: progress 40 with minScale 0.5 gives 60.
                        if (FaceMakeUpActivity.this.faceView.acneTouchMode) {
                            FaceMakeUpActivity.this.faceView.brushSize = (int) (((float) (10 + (this.pendingValue / 2))) / FaceMakeUpActivity.this.faceView.minScale);
                        } else if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            // While an acne pass runs, the value is queued rather than starting a
                            // second pass on the same bitmap.
                            if (FaceMakeUpActivity.this.acneBusy) {
                                FaceMakeUpActivity.this.acneQueued = true;
                                FaceMakeUpActivity.this.smoothDialog.show();
                                return;
                            }
                            // The acne source bitmap is rebuilt from the buffer only when it is
                            // missing or recycled, and is reused otherwise.
                            if (FaceMakeUpActivity.this.faceView.acneBitmap == null || FaceMakeUpActivity.this.faceView.acneBitmap.isRecycled()) {
                                FaceMakeUpActivity.this.faceView.getAcneBitmapFromBuffer();
                            }
                            FaceMakeUpActivity.this.smoothDialog.show();
                            new Thread(new AcneDismisser()).start();
                            FaceMakeUpActivity.this.faceView.redrawComposite();
                            FaceMakeUpActivity.this.faceView.refreshResult();
                            FaceMakeUpActivity.this.faceView.invalidate();
                        } else {
                            Toast t5 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                            t5.setGravity(17, t5.getXOffset() / 2, t5.getYOffset() / 2);
                            t5.show();
                        }
                        return;
                    case EYEBAG:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            // Each tool below follows the same pattern: set the strength, build
                            // its data once if its ready flag is false, then run its task on the
                            // thread pool so several tools can work in parallel.
                            if (!FaceMakeUpActivity.this.faceView.eyeBagReady) {
                                FaceMakeUpActivity.this.faceView.initEyeBag();
                            }
                            new EyeBagTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t6 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t6.setGravity(17, t6.getXOffset() / 2, t6.getYOffset() / 2);
                        t6.show();
                        return;
                    case ENLARGE:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.enlargeReady) {
                                FaceMakeUpActivity.this.faceView.initEnlarge();
                            }
                            new EnlargeTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t7 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t7.setGravity(17, t7.getXOffset() / 2, t7.getYOffset() / 2);
                        t7.show();
                        return;
                    case BRIGHTEN:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.brightenReady) {
                                FaceMakeUpActivity.this.faceView.initBrighten();
                            }
                            new BrightenTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t8 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t8.setGravity(17, t8.getXOffset() / 2, t8.getYOffset() / 2);
                        t8.show();
                        return;
                    case LIP:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.lipReady) {
                                FaceMakeUpActivity.this.faceView.initLip();
                            }
                            new LipTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t9 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t9.setGravity(17, t9.getXOffset() / 2, t9.getYOffset() / 2);
                        t9.show();
                        return;
                    case BLUSH:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.blushReady) {
                                // Blush is always first set up with index 1 here.
                                FaceMakeUpActivity.this.faceView.initBlush(1);
                            }
                            new BlushTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t10 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t10.setGravity(17, t10.getXOffset() / 2, t10.getYOffset() / 2);
                        t10.show();
                        return;
                    case BASE:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.baseReady) {
                                FaceMakeUpActivity.this.faceView.initBase();
                            }
                            new BaseTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t11 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t11.setGravity(17, t11.getXOffset() / 2, t11.getYOffset() / 2);
                        t11.show();
                        return;
                    case EYECOLOR:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.eyeColorReady) {
                                FaceMakeUpActivity.this.faceView.initEyeColor();
                            }
                            new EyeColorTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t12 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t12.setGravity(17, t12.getXOffset() / 2, t12.getYOffset() / 2);
                        t12.show();
                        return;
                    case TEETH:
                        if (FaceMakeUpActivity.this.applyEffect) {
                            FaceMakeUpActivity.this.faceView.activeFilter = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.teethReady) {
                                FaceMakeUpActivity.this.faceView.initTeeth();
                            }
                            new TeethTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t13 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t13.setGravity(17, t13.getXOffset() / 2, t13.getYOffset() / 2);
                        t13.show();
                        return;
                    default:
                        return;
                }
            } else {
                FaceMakeUpActivity.this.intensitySeekBar.setProgress(0);
                FaceMakeUpActivity.this.autoSeekBar.setProgress(0);
                FaceMakeUpActivity.this.loadingDialog.show();
            }
        }

        class AcneDismisser implements Runnable {
            @Override
            public void run() {
                try {
                    // The 250 ms sleep runs off the UI thread. The dismiss must go through
                    // runOnUiThread because dialogs may only be touched on the UI thread. If the
                    // thread is interrupted, the dialog is not dismissed by this runnable.
                    Thread.sleep(250);
                    FaceMakeUpActivity.this.runOnUiThread(new UiDismiss());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            class UiDismiss implements Runnable {
                @Override
                public void run() {
                    FaceMakeUpActivity.this.smoothDialog.dismiss();
                }
            }
        }

        class SkinDismisser implements Runnable {
            @Override
            public void run() {
                try {
                    Thread.sleep(250);
                    FaceMakeUpActivity.this.runOnUiThread(new UiDismiss());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            class UiDismiss implements Runnable {
                @Override
                public void run() {
                    FaceMakeUpActivity.this.skinDialog.dismiss();
                }
            }
        }

        class AutoDismisser implements Runnable {
            @Override
            public void run() {
                try {
                    Thread.sleep(250);
                    FaceMakeUpActivity.this.runOnUiThread(new UiDismiss());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            class UiDismiss implements Runnable {
                @Override
                public void run() {
                    FaceMakeUpActivity.this.saveDialog2.dismiss();
                }
            }
        }
    }

    /**
     * The order of the constants matters if ordinals are stored or compared. APPLY and CANCEL have
     * no slider case and fall to the default.
     */
    public enum Tool {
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
}
