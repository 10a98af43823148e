/*
 * Runs a face make-up editor. The picked photo comes from the application object, native detection
 * gives landmarks and a widened face rectangle, and the user then applies tools one at a time.
 * BeautyView keeps three layers: baseBitmap is the committed photo, compositeBitmap holds the open
 * tool's result, and previewBitmap is the composite with the chosen filter, which is what gets
 * drawn. Buttons go through myClickHandler, which may show an interstitial before onAdClosed opens
 * the tool. Releasing a seek bar starts an AsyncTask that redraws the composite from baseBitmap,
 * and renderFilters then refreshes the preview. Apply paints the composite into baseBitmap and
 * restarts the smoothing and detail passes, which hand their layers over through memory-mapped
 * temp files.
 */
package vim.lab.beautycamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elvalia.beautylib.BeautyJNI;
import com.elvalia.beautylib.BeautyUtils;
import com.elvalia.beautylib.ColorAdapter;
import com.elvalia.beautylib.ColorType;
import com.elvalia.beautylib.FaceLandmark;
import com.elvalia.beautylib.FilterAdapter;
import com.elvalia.beautylib.LandmarkRegions;
import com.elvalia.beautylib.MakeUpHelper;
import com.elvalia.lyrebirdlibrary.BeautyProcessor;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import com.elvalia.lyrebirdlibrary.FaceLandmarkSet;
import com.elvalia.particles.ParticleEmitter;
import com.elvalia.particles.ScaleEffect;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import vim.lab.ads.AdLoader;
import vim.lab.ads.BitmapUtils;
import vim.lab.ads.ImageSaver;

/**
 * The activity acts as its own click listener, as the touch listener of the compare button, and as
 * the AdLoader callback that runs a tool once the interstitial for it closes.
 */
public class FaceMakeUpActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener,
        AdLoader.AdClosedListener
{
    /**
     * One draggable landmark handle. x/y is the current position, startX/startY is where it began,
     * and index is carried through from the source landmark, or -1 for an eye centre.
     */
    private class FaceParams {
        int radius;
        int x;
        int y;
        /**
         * For an eye centre handle (index -1), moveLandmark compares startX and startY with the
         * saved eye centres to decide which eye the handle belongs to, so these two must keep the
         * position the handle was created at.
         */
        int startX;
        int startY;
        int color;
        int index;

        /**
         * The argument order (x, y, radius, startX, startY, color, index) differs from the field
         * order, so callers pass the position first and the radius third.
         */
        FaceParams(int x, int y, int radius, int startX, int startY, int color, int index) {
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.startX = startX;
            this.startY = startY;
            this.color = color;
            this.index = index;
        }
    }

    /**
     * currentTool decides what the seek bars, touches and the apply and cancel buttons do. APPLY,
     * CANCEL and NONE mean that no tool is open, and onDraw then shows the untouched source while
     * the compare button is held.
     */
    public enum Tool
    {
        NONE,AUTO,FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE,BRIGHTEN,APPLY,CANCEL, LIP, BLUSH, BASE, EYECOLOR,LANDMARK,TEETH
    }

    /**
     * Maps each tool to the case number that cancelCurrentTool and applyCurrentTool switch on. Tools
     * without a number (NONE, APPLY, CANCEL) map to 0 and take the default branch.
     */
    static class ToolCaseMap {
        /**
         * The array has one slot per enum constant, so indexing by any ordinal is in range, and
         * every slot not set below keeps the int default of 0.
         */
        static final int[] toolIndexes = new int[Tool.values().length];

        static {
            toolIndexes[Tool.LANDMARK.ordinal()] = 1;
            // AUTO and SKIN share number 2, so both take the same branch in applyCurrentTool and
            // cancelCurrentTool. No tool maps to 3, so neither switch ever reaches a case 3.
            toolIndexes[Tool.AUTO.ordinal()] = 2;
            toolIndexes[Tool.SKIN.ordinal()] = 2;
            toolIndexes[Tool.SLIM.ordinal()] = 4;
            toolIndexes[Tool.EYEBAG.ordinal()] = 5;
            toolIndexes[Tool.ACNE.ordinal()] = 6;
            toolIndexes[Tool.ENLARGE.ordinal()] = 7;
            toolIndexes[Tool.BRIGHTEN.ordinal()] = 8;
            toolIndexes[Tool.BLUSH.ordinal()] = 9;
            toolIndexes[Tool.FILTER.ordinal()] = 10;
            toolIndexes[Tool.LIP.ordinal()] = 11;
            toolIndexes[Tool.BASE.ordinal()] = 12;
            toolIndexes[Tool.EYECOLOR.ordinal()] = 13;
            toolIndexes[Tool.TEETH.ordinal()] = 14;
        }
    }

    /**
     * Static, so the bitmap outlives this activity. saveAndOpenFinal fills it with the trimmed
     * render just before it starts FinalActivity.
     */
    public static Bitmap sharedBitmap;
    /**
     * Filled on the first detectFace call from the external storage directory, R.string.directory
     * and "sp1.dat". Being static, it then keeps that value for every later instance in the
     * process.
     */
    public static String datFilePath = "";
    /**
     * Selected positions in the ColorType arrays for each colour tool. They start at 0, are set by
     * the adapter select listeners, and are read by the make-up tasks when they pick their colour.
     */
    int eyeColorIndex;
    int blushIndex;
    int baseIndex;
    int lipIndex;
    /**
     * The running background passes are kept here so that startAcneTask, startSmoothTask and
     * startAutoBeautyTask can cancel a pass before replacing it.
     */
    DetailTask acneTask;
    AutoBeautyTask autoBeautyTask;
    SmoothTask smoothTask;
    ImageView undoButton;
    ViewGroup mainLayout;
    ViewFlipper viewFlipper;
    ImageView blushStyle1Button;
    ImageView blushStyle2Button;
    ImageView blushStyle3Button;
    ImageView blushStyle4Button;
    SeekBar intensitySeekBar;
    SeekBar autoSeekBar;
    SeekBar colorSeekBar;
    View effectFragmentContainer;
    ColorAdapter adapter;
    RecyclerView colorRecyclerView;
    FilterAdapter filterAdapter;
    TextView titleText;
    AdLoader adLoader;
    /**
     * Set by onAdClosed case 1 when the acne tool opens, and cleared by resetAcnePanel. Case 16
     * reads it to choose which layer goes under the filter when the manual brush starts.
     */
    boolean acneMode;
    private Bitmap exportBitmap;
    private ConcurrentLinkedQueue<FaceParams> landmarkQueue;
    AlertDialog saveDialog;
    Animation bottomUpAnim;
    Animation bottomDownAnim;
    View manualToolbar;
    View autoManualOverlay;
    TextView landmarkEditButton;
    /**
     * The raw landmark ints from BeautyJNI.getLandmarks for the chosen face. They are written to
     * the saved-state bundle so they survive recreation.
     */
    int[] landmarkPoints;
    /**
     * Four ints in the order left, top, right, bottom for the largest detected face, clamped to
     * the photo's bounds.
     */
    int[] faceRect;
    SwitchCompat mouthSwitch;
    TextView mouthSwitchText;
    View manualPanel;
    View autoPanel;
    ViewGroup containerTop;
    ViewGroup containerBottom;
    LinearLayout colorToggleContainer;
    LinearLayout blushLayout;
    TextView intensityLabel;
    TextView actionLabel;
    TextView autoButton;
    TextView manualButton;
    TextView acneLabel;
    ProgressDialog loadingDialog;
    ProgressDialog acneDialog;
    ProgressDialog smoothDialog;
    ProgressDialog autoBeautyDialog;
    ProgressDialog beautifyDialog;
    /**
     * The photo as it was picked. Compare, reset and the face passes started from onFaceDetected
     * all read from it, and no code here draws into it.
     */
    Bitmap sourceBitmap;
    BeautyView faceView;
    /**
     * Kept in step by onSizeChanged and updateMatrix. setScaleMatrix fits the image into this
     * size.
     */
    int viewHeight;
    int viewWidth;
    EffectFragment effectFragment;
    /**
     * The filter picked in the filter strip. Apply saves it into savedState.filterIndex, and
     * cancel restores it from there.
     */
    int selectedFilterIndex;
    /**
     * Counts taps on ad-gated buttons. Every third tap (3, 6, 9 and so on) shows an interstitial,
     * and the others run the action at once.
     */
    public int clickCount = 0;
    int modeAuto = 1;
    int modeManual = 3;
    int modeTeeth = 4;
    int modeDefault = 3;
    final String logTag = FaceMakeUpActivity.class.getSimpleName();
    Activity activity = this;
    /**
     * Starts as NONE. Each tool entry in onAdClosed sets it, and apply and cancel replace it with
     * APPLY or CANCEL.
     */
    Tool currentTool = Tool.NONE;
    /**
     * The tool that landmark editing was opened from. Apply and cancel of a LANDMARK session use
     * it to return to that tool's panel.
     */
    Tool previousTool = Tool.NONE;
    Context appContext = this;
    /**
     * The editor starts in auto mode. setMode switches between modeAuto and modeManual.
     */
    int currentMode = modeAuto;
    /**
     * Becomes true when the apply animation first plays after an auto beauty refresh, so that
     * animation plays at most once per activity instance.
     */
    boolean autoBeautyShown = false;
    /**
     * True from AutoBeautyTask.onPreExecute until the task finishes without being cancelled. While
     * it is set, auto strength changes are queued through autoQueued rather than applied.
     */
    boolean autoActive = false;
    /**
     * Starts true and turns false only when native detection finds no face. The seek bar handlers
     * show R.string.detectFailed instead of editing when it is false.
     */
    boolean faceFound = true;
    /**
     * True until onFaceDetected reports a face. While it is set, colour selections are only
     * recorded, and a seek bar release resets the bars and shows the loading dialog.
     */
    boolean detectionPending = true;
    /**
     * Follows the mouth switch. LipTask clears the inner lip area only when it is true.
     */
    boolean mouthOpen = true;
    /**
     * Set when an acne strength change arrives while DetailTask is running.
     * DetailTask.onPostExecute then applies that change and clears the flag.
     */
    boolean acneQueued = false;
    /**
     * One listener is shared by intensitySeekBar, autoSeekBar and colorSeekBar. It tells them
     * apart only by currentTool.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new StrengthSeekListener();
    /**
     * Display size read in onCreate. It stays 0 until then, and the magnifier setup falls back to
     * the photo width when it is 0.
     */
    int displayHeight = 0;
    int displayWidth = 0;
    boolean pending = false;
    boolean taskRunning = false;
    boolean effectChanged = false;
    boolean backPressed = false;
    View actionPanel;
    View helpOverlay;
    /**
     * True after a tool is applied and false after one is cancelled.
     */
    boolean applied = false;
    /**
     * These busy flags are set in each task's onPreExecute and cleared in its onPostExecute. The
     * start*Task methods read them to decide whether to cancel the previous task.
     */
    boolean acneBusy = false;
    boolean smoothBusy = false;
    /**
     * Counterpart of acneQueued for skin smoothing: set while SmoothTask runs, and handled in its
     * onPostExecute.
     */
    boolean smoothQueued = false;
    boolean autoQueued = false;


    /**
     * Returns the element the iterator reaches last. For the LinkedHashSet used as the patch
     * history, that is the most recently added patch. The collection must not be empty, because
     * the first iterator.next() throws NoSuchElementException on an empty collection; the undo
     * handler checks size first.
     */
    private Object getLastElement(Collection collection)
    {
        Iterator iterator = collection.iterator();
        // The whole collection is walked, so the cost grows with the number of stored patches.
        Object current = iterator.next();
        while (iterator.hasNext())
        {
            current = iterator.next();
        }
        return current;
    }

    /**
     * Recolours two landmark regions of a face crop and draws them back onto baseCanvas.
     * sourceBitmap is a crop whose origin is bounds.left and bounds.top in photo coordinates. Each
     * region is filled with its own average colour, blended over iterations by
     * BeautyUtils.blendRegion, and drawn at the region's origin. AutoBeautyTask calls it with the
     * two eye outlines and 15 iterations.
     */
    private void drawMaskedRegions(List<FaceLandmark> innerRegion, List<FaceLandmark> outerRegion, Bitmap sourceBitmap, Rect bounds, Canvas baseCanvas, int iterations)
    {
        Paint clearPaint = new Paint();
        // SRC_IN keeps the drawn source only where the destination already has pixels, so this
        // paint limits later drawing to shapes already present.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Both point lists must be non-empty. Otherwise nothing is drawn and baseCanvas is left
        // unchanged.
        if (innerRegion != null && innerRegion.size() != 0 && outerRegion != null && outerRegion.size() != 0)
        {
            Path innerMask = BeautyUtils.pathFromPoints(FaceLandmark.interpolate(innerRegion, 2, 20));
            Path outerMask = BeautyUtils.pathFromPoints(FaceLandmark.interpolate(outerRegion, 2, 20));

            // The landmarks are in full-photo coordinates, but sourceBitmap starts at the bounds
            // origin, so both paths are shifted into crop coordinates before their bounds are
            // measured.
            innerMask.offset(-bounds.left, -bounds.top);
            outerMask.offset(-bounds.left, -bounds.top);

            // Each region's rectangle is measured against the crop. The region bitmaps below are
            // sized from these rectangles.
            Rect eyeRegion = BeautyUtils.getBounds(innerMask, sourceBitmap);
            Rect eyeBrowRegion = BeautyUtils.getBounds(outerMask, sourceBitmap);
            Paint edgePaint = new Paint();
            // The region's average colour becomes the paint colour that drawRegion and blendRegion
            // use for the inner region. The same paint is then recoloured for the outer region.
            int edgeColor = BeautyUtils.averageColor(sourceBitmap, eyeRegion);
            edgePaint.setColor(edgeColor);

            Bitmap innerRegionBitmap = Bitmap.createBitmap(eyeRegion.width(), eyeRegion.height(), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas();
            // drawRegion still receives the paths in crop coordinates, together with the region
            // rectangle. Only after both regions are drawn are the paths moved to region-local
            // coordinates.
            BeautyUtils.drawRegion(maskCanvas, innerMask, eyeRegion, sourceBitmap, innerRegionBitmap, edgePaint);

            edgeColor = BeautyUtils.averageColor(sourceBitmap, eyeBrowRegion);
            edgePaint.setColor(edgeColor);

            Bitmap outerRegionBitmap = Bitmap.createBitmap(eyeBrowRegion.width(), eyeBrowRegion.height(), Bitmap.Config.ARGB_8888);
            BeautyUtils.drawRegion(maskCanvas, outerMask, eyeBrowRegion, sourceBitmap, outerRegionBitmap, edgePaint);

            // blendRegion works on the small region bitmaps, so the paths are moved once more,
            // this time by each region's own origin.
            innerMask.offset(-eyeRegion.left, -eyeRegion.top);
            outerMask.offset(-eyeBrowRegion.left, -eyeBrowRegion.top);

            // Each blended result is drawn only if it exists and is not recycled. It is placed
            // back at the region origin, which is in the same crop coordinates as baseCanvas.
            Bitmap alteredBitmap = BeautyUtils.blendRegion(maskCanvas, innerRegionBitmap, innerMask, edgePaint, clearPaint, iterations);
            if (alteredBitmap != null && !alteredBitmap.isRecycled())
            {
                baseCanvas.drawBitmap(alteredBitmap, eyeRegion.left, eyeRegion.top, null);
            }

            alteredBitmap = BeautyUtils.blendRegion(maskCanvas, outerRegionBitmap, outerMask, edgePaint, clearPaint, iterations);
            if (alteredBitmap != null && !alteredBitmap.isRecycled())
            {
                baseCanvas.drawBitmap(alteredBitmap, eyeBrowRegion.left, eyeBrowRegion.top, null);
            }

            alteredBitmap.recycle();
            innerRegionBitmap.recycle();
            outerRegionBitmap.recycle();
        }
    }

    /**
     * The activity serves as both the context and the AdClosedListener. loadInterstitial starts
     * loading the ad so that a later showInterstitial call from myClickHandler has one ready.
     */
    void initAdLoader() {
        adLoader = new AdLoader(this, this);
        adLoader.loadInterstitial();
    }

    // Restores the state saved before the current tool was opened.
    private void cancelCurrentTool() {
        // Case 1 has no break, and neither do cases 2 and 6, so each case also runs every case
        // below it until the break at the end of case 13. Cancelling a LANDMARK session therefore
        // also runs the auto, acne and eye colour clean-up. Tools mapped to 4, 5 or 7 through 12
        // reach default and change nothing here.
        switch (ToolCaseMap.toolIndexes[currentTool.ordinal()]) {
            case 1:
                intensityLabel.setVisibility(View.VISIBLE);
                intensitySeekBar.setVisibility(View.VISIBLE);
                // Clearing the handle set makes onDraw stop drawing the landmark dots.
                if (faceView.touchPoints != null) {
                    faceView.touchPoints.clear();
                }
                // The point lists and eye centres are refilled from the copies taken when landmark
                // editing began, which undoes every drag made in this session.
                if (previousTool.equals(Tool.EYECOLOR)) {
                    switchPanel(5);
                    currentTool = previousTool;
                    // The fields are copied into the existing Point objects rather than replacing
                    // them, so any holder of those Points sees the restored position.
                    if (faceView.leftEyeCenter != null && faceView.savedState.leftEyeCenter != null) {
                        faceView.leftEyeCenter.x = faceView.savedState.leftEyeCenter.x;
                        faceView.leftEyeCenter.y = faceView.savedState.leftEyeCenter.y;
                    }
                    if (faceView.rightEyeCenter != null && faceView.savedState.rightEyeCenter != null) {
                        faceView.rightEyeCenter.x = faceView.savedState.rightEyeCenter.x;
                        faceView.rightEyeCenter.y = faceView.savedState.rightEyeCenter.y;
                    }
                    if (faceView.leftEyePoints != null && faceView.savedState.leftEyePoints != null) {
                        faceView.leftEyePoints.clear();
                        faceView.leftEyePoints.addAll(faceView.savedState.leftEyePoints);
                    }
                    if (faceView.rightEyePoints != null && faceView.savedState.rightEyePoints != null) {
                        faceView.rightEyePoints.clear();
                        faceView.rightEyePoints.addAll(faceView.savedState.rightEyePoints);
                    }
                } else if (previousTool.equals(Tool.LIP)) {
                    // Lip editing returns to the colour panel (child 5). Teeth editing returns to
                    // the intensity panel (child 0) below.
                    switchPanel(5);
                    currentTool = previousTool;
                    if (faceView.lipPoints != null && faceView.savedState.lipPoints != null) {
                        faceView.lipPoints.clear();
                        faceView.lipPoints.addAll(faceView.savedState.lipPoints);
                    }
                    if (faceView.innerLipPoints != null && faceView.savedState.innerLipPoints != null) {
                        faceView.innerLipPoints.clear();
                        faceView.innerLipPoints.addAll(faceView.savedState.innerLipPoints);
                    }
                } else if (previousTool.equals(Tool.TEETH)) {
                    switchPanel(0);
                    currentTool = previousTool;
                    if (faceView.innerLipPoints != null && faceView.savedState.innerLipPoints != null) {
                        faceView.innerLipPoints.clear();
                        faceView.innerLipPoints.addAll(faceView.savedState.innerLipPoints);
                    }
                }
                faceView.invalidate();
            // Case 2 (AUTO and SKIN) drops the acne detail bitmap, unless the auto beauty result
            // has been shown. It also ends the auto state.
            case 2:
                // A recycled editBitmap is read back from detail.tmp by the acne slider handler
                // and by DetailTask.onPostExecute before it is used again.
                if (!autoBeautyShown && faceView.editBitmap != null) {
                    faceView.editBitmap.recycle();
                }
                autoActive = false;
            // Case 6 (ACNE) drops editBitmap only when the manual brush is off and no auto result
            // was shown, and it always drops the brush history and both acne layers.
            case 6:
                if (!faceView.manualActive && !autoBeautyShown && faceView.editBitmap != null) {
                    faceView.editBitmap.recycle();
                }
                // Clearing the history discards every manual brush patch that was not applied.
                if ((faceView.historyList != null) & (faceView.historyList != null && faceView.historyList.size() > 0)) {
                    faceView.historyList.clear();
                }
                // acneBitmap and blushBitmap are rebuilt from baseBitmap on demand by
                // resetAcnePanel, drawOverlays and redrawComposite, which all check isRecycled.
                if (faceView.acneBitmap != null) {
                    faceView.acneBitmap.recycle();
                }
                if (faceView.blushBitmap != null) {
                    faceView.blushBitmap.recycle();
                }
            // Case 13 (EYECOLOR) frees the lens art. Because overlayActive is cleared, the next
            // eye colour use runs initEyeColor again.
            case 13:
                if (faceView.overlayBitmap != null && !faceView.overlayBitmap.isRecycled()) {
                    faceView.overlayBitmap.recycle();
                }
                if (faceView.maskBitmap != null && !faceView.maskBitmap.isRecycled()) {
                    faceView.maskBitmap.recycle();
                }
                faceView.overlayActive = false;
                break;
            default:
                break;
        }
    }

    // Stores the levels of the current tool and redraws the face.
    private void applyCurrentTool() {
        // Unlike cancelCurrentTool, each case ends with a break, so applying one tool stores only
        // its own level. Every case rebuilds the beauty layers from the applied photo.
        switch (ToolCaseMap.toolIndexes[currentTool.ordinal()]) {
            // Landmark apply keeps the moved points and returns to the tool it came from.
            // renderBeauty and invalidateMakeup then make every pass and make-up region rebuild
            // from the edited landmarks.
            case 1:
                intensityLabel.setVisibility(View.VISIBLE);
                intensitySeekBar.setVisibility(View.VISIBLE);
                if (previousTool.equals(Tool.EYECOLOR)) {
                    switchPanel(5);
                    currentTool = previousTool;
                } else if (previousTool.equals(Tool.LIP)) {
                    switchPanel(5);
                    currentTool = previousTool;
                } else if (previousTool.equals(Tool.TEETH)) {
                    intensityLabel.setVisibility(View.VISIBLE);
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    switchPanel(0);
                    currentTool = previousTool;
                }
                // The handles are dropped so onDraw stops drawing them once the edit is accepted.
                if (faceView.touchPoints != null) {
                    faceView.touchPoints.clear();
                }
                faceView.invalidate();
                // renderBeauty restarts the passes from baseBitmap, so the caller in
                // myClickHandler paints the composite into baseBitmap before it calls this method.
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            // AUTO and SKIN: the auto layers are freed because they describe the image before
            // apply. The next auto slider release reads them again from dstSmth.tmp and
            // dtlSmth.tmp.
            case 2:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                // Recycling here is safe for the next use, because getAutoBeautyBitmapFromBuffer
                // always allocates fresh bitmaps.
                if (faceView.autoSmoothBitmap != null) {
                    faceView.autoSmoothBitmap.recycle();
                }
                if (faceView.autoDetailBitmap != null) {
                    faceView.autoDetailBitmap.recycle();
                }
                // The make-up regions are marked stale only when a nonzero level was applied,
                // since level 0 leaves the photo unchanged.
                if (faceView.currentLevel != 0) {
                    faceView.invalidateMakeup();
                    faceView.renderFilters();
                }
                autoActive = false;
                faceView.renderBeauty();
                break;
            // The applied level is saved so that reopening the tool in onAdClosed puts the seek
            // bar back at this value.
            case 4:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.savedState.slimLevel = faceView.currentLevel;
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            case 5:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.savedState.eyeBagLevel = faceView.currentLevel;
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            // In automatic acne mode the level is saved and the acne detail bitmap freed. The
            // manual brush keeps its bitmaps until the history is cleared below.
            case 6:
                if (!faceView.manualActive) {
                    faceView.savedState.skinLevel = faceView.currentLevel;
                    if (faceView.editBitmap != null) {
                        faceView.editBitmap.recycle();
                    }
                }
                // Both acne layers are freed after apply. Their next use copies them again from
                // the updated baseBitmap.
                if (faceView.acneBitmap != null) {
                    faceView.acneBitmap.recycle();
                }
                if (faceView.blushBitmap != null) {
                    faceView.blushBitmap.recycle();
                }
                if ((faceView.historyList != null) & (faceView.historyList.size() > 0)) {
                    faceView.historyList.clear();
                }
                faceView.renderFilters();
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                break;
            // Enlarge also drops the eye colour lens art. The eye shapes change, so initEyeColor
            // must run again before the next colour.
            case 7:
                if (faceView.overlayBitmap != null && !faceView.overlayBitmap.isRecycled()) {
                    faceView.overlayBitmap.recycle();
                }
                if (faceView.maskBitmap != null && !faceView.maskBitmap.isRecycled()) {
                    faceView.maskBitmap.recycle();
                }
                faceView.overlayActive = false;
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.savedState.enlargeLevel = faceView.currentLevel;
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            // Brighten, blush, filter, lip, base, eye colour and teeth below follow the same
            // pattern: save the level where one exists, then rebuild all passes and regions from
            // the committed photo.
            case 8:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.savedState.brightenLevel = faceView.currentLevel;
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            // The blush level is stored in savedState. Reopening the blush tool in onAdClosed
            // still starts it at 15.
            case 9:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.savedState.blushLevel = faceView.currentLevel;
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            // The filter has no level of its own. Its choice was already saved in
            // savedState.filterIndex by the apply handler.
            case 10:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            case 11:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            case 12:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            case 13:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            case 14:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.invalidateMakeup();
                faceView.renderFilters();
                break;
            default:
                break;
        }
    }

    /**
     * The sound player releases itself when playback completes, so each call creates and frees its
     * own MediaPlayer.
     */
    private void playApplyAnimation() {
        MediaPlayer player = MediaPlayer.create(this, R.raw.anim_sound);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
        // A burst of the manual-animation drawable is emitted once over faceView, using the
        // particle settings chained below.
        new ParticleEmitter(this, 50, R.drawable.beauty_ic_manual_anim, 1000L)
                .setSpeedRange(-0.1F, 0.1F, -0.1F, 0.02F).setAcceleration(3e-06F, 90).setRotationRange(0, 360)
                .setRotationSpeed(360.0F).setFadeOut(200L)
                .addModifier(new ScaleEffect(0.0F, 1.5F, 0L, 1500L)).emitOnce(faceView, 50);
    }

    /**
     * "Yes" saves the trimmed render and closes, "no" closes without saving, and "cancel" or a
     * back tap outside the dialog keeps the editor open.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.saveAlert))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAndExit();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Empty on purpose: the dialog closes and editing continues.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        saveDialog = builder.create();
        saveDialog.show();
    }

    private void saveAndExit() {
        // The trimmed bitmap is kept in exportBitmap so it stays referenced while ImageSaver writes
        // it.
        exportBitmap = getCroppedBitmapLogged();
        ImageSaver.save(this, exportBitmap);
        finish();
    }

    /**
     * The trimmed render is published both through the static sharedBitmap and through the
     * application's editedBitmap field before FinalActivity starts. This activity then finishes.
     */
    private void saveAndOpenFinal() {
        sharedBitmap = getCroppedBitmap();
        ((BeautyCameraApplication) getApplication()).editedBitmap = sharedBitmap;
        startActivity(new Intent(this, FinalActivity.class));
        finish();
    }

    // Renders the face view and trims its transparent borders.
    private Bitmap getCroppedBitmap() {
        // The drawing cache captures the view as it is drawn, through scaleMatrix and including
        // any rotation or flip. The result therefore has screen size, not the photo's full
        // resolution.
        faceView.setDrawingCacheEnabled(true);
        Bitmap cacheBitmap = faceView.getDrawingCache();
        // The capture is taken before the cache is switched off again two lines below.
        Bitmap pairBitmap = Bitmap.createBitmap(cacheBitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Bitmap.setConfig exists only from API 19, so older devices keep whatever config the
            // capture has.
            pairBitmap.setConfig(Bitmap.Config.ARGB_8888);
        }
        faceView.setDrawingCacheEnabled(false);
        int pairHeight = pairBitmap.getHeight();
        int pairWidth = pairBitmap.getWidth();
        int newY = 0;
        int newX = 0;
        // l, r, t and b start at the full size and shrink to each edge's distance to the nearest
        // non-transparent pixel. Example: a 100x80 capture whose visible pixels span columns
        // 10..89 and rows 5..74 gives l=10, r=100-89-1=10, t=5 and b=80-74-1=5, so the crop is
        // 80x70 at (10, 5). newX and newY are zero offsets.
        int l = pairWidth, r = pairWidth, t = pairHeight, b = pairHeight;
        for(int x = 0; x < pairWidth; x++)
        {
            for(int y = 0; y < pairHeight; y++)
            {
                int pixel = pairBitmap.getPixel(x, y);
                // Color.TRANSPARENT is 0, so any pixel with a nonzero value, even a fully
                // transparent colour, counts as content.
                if (pixel != Color.TRANSPARENT)
                {
                    if(x + newX < l) {l = x + newX;}
                    if(pairWidth - x - 1 < r) {r = pairWidth - x - 1;}
                    if(y + newY < t) {t = y + newY;}
                    if(pairHeight - y - 1 < b) {b = pairHeight - y - 1;}
                }
            }
        }
        // The crop width and height are the full size minus both margins on that axis.
        return Bitmap.createBitmap(pairBitmap, l, t, pairWidth - l - r, pairHeight - t - b);
    }

    /**
     * Same trim as getCroppedBitmap. It also logs the four margins, and saveAndExit uses it.
     */
    private Bitmap getCroppedBitmapLogged() {
        faceView.setDrawingCacheEnabled(true);
        Bitmap cacheBitmap = faceView.getDrawingCache();
        Bitmap pairBitmap = Bitmap.createBitmap(cacheBitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            pairBitmap.setConfig(Bitmap.Config.ARGB_8888);
        }
        faceView.setDrawingCacheEnabled(false);
        int pairHeight = pairBitmap.getHeight();
        int pairWidth = pairBitmap.getWidth();
        int newY = 0;
        int newX = 0;
        int l = pairWidth, r = pairWidth, t = pairHeight, b = pairHeight;
        for(int x = 0; x < pairWidth; x++)
        {
            for(int y = 0; y < pairHeight; y++)
            {
                int pixel = pairBitmap.getPixel(x, y);
                if (pixel != Color.TRANSPARENT)
                {
                    if(x + newX < l) {l = x + newX;}
                    if(pairWidth - x - 1 < r) {r = pairWidth - x - 1;}
                    if(y + newY < t) {t = y + newY;}
                    if(pairHeight - y - 1 < b) {b = pairHeight - y - 1;}
                }
            }
        }
        Log.d("Trimed bitmap", "left:" + l + " right:" + r + " top:" + t + " bottom:" + b);
        return Bitmap.createBitmap(pairBitmap, l, t, pairWidth - l - r, pairHeight - t - b);
    }

    /**
     * Returns the acne panel to its automatic state. Both acne layers must be live copies of
     * baseBitmap, because drawOverlays and redrawComposite draw from them.
     */
    private void resetAcnePanel() {
        acneLabel.setText(getResources().getString(R.string.acne));
        acneMode = false;
        // Recycled or missing layers are copied again from the committed photo. Live ones keep
        // their current pixels.
        if (faceView.acneBitmap == null || faceView.acneBitmap.isRecycled())
            faceView.acneBitmap = faceView.baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (faceView.blushBitmap == null || faceView.blushBitmap.isRecycled())
            faceView.blushBitmap = faceView.baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The icons show automatic as the current mode, and undo as unavailable.
        manualButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual, 0, 0);
        autoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto_disabled, 0, 0);
        undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
    }

    /**
     * With alreadyDetected false, native detection runs on sourceBitmap, and a result of 0 reports
     * no face. With alreadyDetected true, as after recreation, detection is skipped and the face
     * boxes are read straight from BeautyJNI.getFaceRects.
     */
    public void detectFace(BeautyView view, boolean alreadyDetected) {
        detectionPending = true;
        // Computed only while the static path is still empty, so it is built once per process.
        if (datFilePath.equals("")) {
            datFilePath = Environment.getExternalStorageDirectory().toString()
                    + getResources().getString(R.string.directory) + "sp1.dat";
        }
        // The && short-circuits, so native detection runs only when no previous result is being
        // reused.
        if (!alreadyDetected && BeautyJNI.detectFaces(sourceBitmap, datFilePath) == 0) {
            onFaceDetected(faceView, false);
        } else {
            // Four ints per detected face; the face with the largest box is used.
            int[] faceBoxes = BeautyJNI.getFaceRects();
            faceRect = new int[4];
            int bestFace = 0;
            int bestArea = 0;
            for (int face = 0; face < faceBoxes.length / 4; face++) {
                // Each face box is four ints: left, top, right, bottom. The area is width times
                // height, and the strict > keeps the first of equal faces. Example: boxes
                // [10,10,110,110] (area 10000) and [0,0,50,50] (area 2500) select face 0.
                int area = (faceBoxes[face * 4 + 2] - faceBoxes[face * 4]) * (faceBoxes[face * 4 + 3] - faceBoxes[face * 4 + 1]);
                if (area > bestArea) {
                    // The chosen box is clamped to the photo, so later crops stay inside it.
                    faceRect[0] = Math.max(0, faceBoxes[face * 4]);
                    faceRect[1] = Math.max(0, faceBoxes[face * 4 + 1]);
                    faceRect[2] = Math.min(faceBoxes[face * 4 + 2], sourceBitmap.getWidth());
                    faceRect[3] = Math.min(faceBoxes[face * 4 + 3], sourceBitmap.getHeight());
                    bestFace = face;
                    bestArea = area;
                }
            }
            // Landmarks are requested for the chosen face's index, so they match faceRect.
            landmarkPoints = BeautyJNI.getLandmarks(bestFace);
            view.landmarks = new FaceLandmarkSet(landmarkPoints, faceRect);
            // The landmark groups are appended to the view's lists, which every tool reads.
            view.leftEyePoints.addAll(view.landmarks.getLeftEyePoints());
            view.rightEyePoints.addAll(view.landmarks.getRightEyePoints());
            view.skinPoints.addAll(view.landmarks.getSkinPoints());
            view.contourPoints.addAll(view.landmarks.getContourPoints());
            view.acnePoints.addAll(view.landmarks.getAcnePoints());
            view.eyeBagPoints.addAll(view.landmarks.getEyeBagPoints());
            view.rightEyeBagPoints.addAll(view.landmarks.getRightEyeBagPoints());
            view.lipPoints.addAll(view.landmarks.getLipPoints());
            view.innerLipPoints.addAll(view.landmarks.getInnerLipPoints());
            // The face rectangle is copied from the landmark set and then widened, so the crops
            // leave room for forehead and jaw.
            view.clipRect = view.landmarks.getFaceRect();
            view.beautyProcessor = new BeautyProcessor(view.landmarks);
            // Each edge uses the width or height as already changed by the lines above it.
            // Example: x 100..300 and y 200..400 give left 100-200/8=75, top 200-200/2=100, right
            // 300+225/8=328 and bottom 400+300/8=437, each then clamped to the photo.
            view.clipRect.left = Math.max(0, view.clipRect.left - view.clipRect.width() / 8);
            view.clipRect.top = Math.max(0, view.clipRect.top - view.clipRect.height() / 2);
            view.clipRect.right = Math.max(0, Math.min(sourceBitmap.getWidth(), view.clipRect.right + view.clipRect.width() / 8));
            view.clipRect.bottom = Math.max(0, Math.min(sourceBitmap.getHeight(), view.clipRect.bottom + view.clipRect.height() / 8));
            // blendPaint adds colours (PorterDuff ADD). blendSmoothLayers uses it to put the
            // detail layer back over the smoothed layer.
            view.blendPaint = new Paint();
            view.blendPaint.setFilterBitmap(true);
            // drawPaint only enables bitmap filtering. redrawComposite passes it to blendLayer.
            view.blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            view.drawPaint = new Paint();
            view.drawPaint.setFilterBitmap(true);
            // Detection succeeded, so the editor initialises and the three background passes
            // start.
            onFaceDetected(faceView, true);
        }
    }

    /**
     * With a face, the loading dialog is closed, the view's layout state is built, and three
     * passes start from sourceBitmap. Without a face, only faceFound is cleared and the dialog
     * closed.
     */
    public void onFaceDetected(BeautyView view, boolean found) {
        if (found) {
            faceFound = true;
            detectionPending = false;
            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // initLayout creates inverseMatrix. Until it has run, BeautyView.onTouchEvent ignores
            // every touch.
            view.initLayout();
            // AsyncTask.execute uses the serial executor. The two passes below use
            // THREAD_POOL_EXECUTOR, so they can run in parallel with the auto pass.
            autoBeautyTask = new AutoBeautyTask(view, sourceBitmap, "beauty init");
            autoBeautyTask.execute(new Void[0]);
            smoothTask = new SmoothTask(view, sourceBitmap, "smooth init");
            smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            acneTask = new DetailTask(view, sourceBitmap, "acne init");
            acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            // With no face, every editing tool later shows R.string.detectFailed. The dismiss is
            // wrapped in try because the dialog's window may already be gone.
            faceFound = false;
            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only modeAuto and modeManual change the panels. Any other mode is stored in currentMode
     * but leaves visibility as it was.
     */
    void setMode(int mode) {
        this.currentMode = mode;
        if (mode == modeAuto) {
            manualToolbar.setVisibility(View.GONE);
            manualPanel.setVisibility(View.GONE);
            autoPanel.setVisibility(View.VISIBLE);
        } else if (mode == modeManual) {
            manualToolbar.setVisibility(View.VISIBLE);
            manualPanel.setVisibility(View.VISIBLE);
            autoPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdClosed(int requestCode) {
        // Runs the tool action that was held back until the ad closed. The request codes map to
        // tools here; 13 opens auto beauty.
        switch (requestCode) {
            // Acne starts in automatic mode with the manual panel visible, and the landmark edit
            // button hidden.
            case 1:
                resetAcnePanel();
                setMode(modeManual);
                currentTool = Tool.ACNE;
                switchPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                acneMode = true;
                break;

            case 2:
                // The slim seek bar shows the saved level only once detection has finished.
                // Otherwise savedState may not yet match this face.
                actionLabel.setText(R.string.slim);
                setMode(modeAuto);
                currentTool = Tool.SLIM;
                switchPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                if (!detectionPending) {
                    intensitySeekBar.setProgress(faceView.savedState.slimLevel);
                }
                break;

            // Teeth always starts at 0. The level is set on both the seek bar and the view,
            // because setProgress alone only updates the listener's pendingValue.
            case 3:
                landmarkEditButton.setVisibility(View.INVISIBLE);
                actionLabel.setText(R.string.teeth);
                setMode(modeAuto);
                currentTool = Tool.TEETH;
                switchPanel(0);
                intensitySeekBar.setProgress(0);
                faceView.currentLevel = 0;
                break;

            // Eye bag, enlarge and brighten restore their last applied level into both the seek
            // bar and currentLevel.
            case 4:
                actionLabel.setText(R.string.eyebag);
                setMode(modeAuto);
                currentTool = Tool.EYEBAG;
                switchPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                // setProgress calls the listener's onProgressChanged, which records the value as
                // pendingValue. The level is applied only when a drag ends.
                intensitySeekBar.setProgress(faceView.savedState.eyeBagLevel);
                faceView.currentLevel = faceView.savedState.eyeBagLevel;
                break;

            case 5:
                actionLabel.setText(R.string.enlarge);
                setMode(modeAuto);
                currentTool = Tool.ENLARGE;
                switchPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                intensitySeekBar.setProgress(faceView.savedState.enlargeLevel);
                faceView.currentLevel = faceView.savedState.enlargeLevel;
                break;

            case 6:
                actionLabel.setText(R.string.bright);
                setMode(modeAuto);
                currentTool = Tool.BRIGHTEN;
                switchPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                intensitySeekBar.setProgress(faceView.savedState.brightenLevel);
                faceView.currentLevel = faceView.savedState.brightenLevel;
                break;

            // Eye colour, lip, blush and base share the colour panel (child 5), which always
            // starts at level 15. Each rebuilds the colour adapter with its own palette and
            // re-selects the stored colour.
            case 7:
                titleText.setText(R.string.eyecolor);
                setMode(modeAuto);
                currentTool = Tool.EYECOLOR;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                blushLayout.setVisibility(View.INVISIBLE);
                switchPanel(5);
                landmarkEditButton.setVisibility(View.VISIBLE);
                // The level is preset on the seek bar and the view, but no task runs until the
                // user picks a colour or moves the bar.
                colorSeekBar.setProgress(15);
                faceView.currentLevel = 15;
                // The adapter is rebuilt for this tool first. The saved selection is applied to
                // that new adapter, and only then is it attached. Eye color selection is stored in
                // eyeColorIndex.
                initEyeColorPanel();
                adapter.setSelectedPosition(eyeColorIndex);
                colorRecyclerView.setAdapter(adapter);
                break;

            // Only the lip tool shows the mouth switch container, which feeds mouthOpen to
            // LipTask.
            case 8:
                titleText.setText(R.string.lip);
                setMode(modeAuto);
                currentTool = Tool.LIP;
                colorToggleContainer.setVisibility(View.VISIBLE);
                blushLayout.setVisibility(View.INVISIBLE);
                switchPanel(5);
                landmarkEditButton.setVisibility(View.VISIBLE);
                colorSeekBar.setProgress(15);
                faceView.currentLevel = 15;
                initLipPanel();
                adapter.setSelectedPosition(lipIndex);
                colorRecyclerView.setAdapter(adapter);
                break;

            // Blush shows its style row, and style 1 is highlighted to match the TRIANGLE shape
            // that initBlush uses by default.
            case 9:
                titleText.setText(R.string.blush);
                setMode(modeAuto);
                currentTool = Tool.BLUSH;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                blushLayout.setVisibility(View.VISIBLE);
                switchPanel(5);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                colorSeekBar.setProgress(15);
                faceView.currentLevel = 15;
                initBlushPanel();
                adapter.setSelectedPosition(blushIndex);
                colorRecyclerView.setAdapter(adapter);
                // Only the first style button gets the pressed colour. The rest are cleared, so
                // the row shows a single selection.
                blushStyle1Button.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blushStyle2Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4Button.setBackgroundColor(Color.TRANSPARENT);
                break;

            // Base shows neither the mouth switch nor the blush styles.
            case 10:
                titleText.setText(R.string.base);
                setMode(modeAuto);
                currentTool = Tool.BASE;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                blushLayout.setVisibility(View.INVISIBLE);
                switchPanel(5);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                colorSeekBar.setProgress(15);
                faceView.currentLevel = 15;
                initBasePanel();
                adapter.setSelectedPosition(baseIndex);
                colorRecyclerView.setAdapter(adapter);
                break;

            // Skin sets the seek bar to 0 but leaves faceView.currentLevel as it was.
            case 11:
                actionLabel.setText(R.string.skin);
                setMode(modeAuto);
                currentTool = Tool.SKIN;
                switchPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                intensitySeekBar.setProgress(0);
                break;

            // Full reset of the edit.
            case 12:
                // sourceCanvas draws into baseBitmap, so these three calls put the original photo
                // into the base, composite and preview layers.
                faceView.sourceCanvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, null);
                faceView.compositeCanvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, null);
                faceView.previewCanvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, null);
                // The colour layers only lose their ready flags. Their bitmaps are rebuilt the
                // next time each tool is used.
                faceView.resetLipLayer();
                faceView.resetEyeColorLayer();
                faceView.resetBlushLayer();
                if (faceView.historyList != null && faceView.historyList.size() > 0) {
                    faceView.historyList.clear();
                }
                // savedState.reset clears every stored level and the saved filter, and
                // selectedFilterIndex and the fragment's parameter are cleared to match.
                faceView.savedState.reset();
                selectedFilterIndex = 0;
                effectFragment.getParameter().reset();
                // All region flags are cleared, so every tool prepares its region again from the
                // restored photo.
                faceView.baseReady = false;
                faceView.slimReady = false;
                faceView.teethReady = false;
                faceView.eyeBagReady = false;
                faceView.brightenReady = false;
                faceView.enlargeReady = false;
                // The beauty layers are rebuilt from the restored photo.
                faceView.startAutoBeautyTask();
                faceView.startSmoothTask();
                faceView.startAcneTask();
                // brushSizeSet false makes the next manual acne entry call initBrush and start
                // from the default brush size.
                faceView.brushSizeSet = false;
                // Child 4 hides the tool panels and shows the main toolbar.
                switchPanel(4);
                faceView.invalidate();
                break;

            // Auto beauty starts at 0 on both the seek bar and the view.
            case 13:
                actionLabel.setText(R.string.auto);
                setMode(modeAuto);
                currentTool = Tool.AUTO;
                switchPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                intensitySeekBar.setProgress(0);
                faceView.currentLevel = 0;
                break;

            // Save: the panels close and the trimmed render goes to FinalActivity.
            case 14:
                switchPanel(4);
                saveAndOpenFinal();
                break;

            // Switches acne from manual brushing back to automatic strength. The automatic icon is
            // shown as active and manual as inactive.
            case 15:
                resetAcnePanel();
                // With manualActive false, touches stop adding patches, and the acne slider sets
                // strength rather than brush size.
                faceView.manualActive = false;
                manualButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual_disabled, 0, 0);
                autoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto, 0, 0);
                undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                autoSeekBar.setProgress(0);
                faceView.currentLevel = 0;
                break;

            // Switches acne to the manual brush. When a face exists, the composite is first
            // rebuilt with the saved filter, so that brushing starts from what the user sees.
            case 16:
                if (faceFound) {
                    // The base layer drawn under the effect depends on two things: acne mode, and
                    // whether a filter from the effect fragment is already applied. The effect is
                    // then re-applied onto compositeBitmap with the stored parameter.
                    if (acneMode && !effectFragment.getParameter().isModified()) {
                        faceView.compositeCanvas.drawBitmap(faceView.baseBitmap, 0.0f, 0.0f, faceView.basePaint);
                        EffectFragment.applyFilter(faceView.savedState.filterIndex, faceView.compositeBitmap);
                    } else if (acneMode && effectFragment.getParameter().isModified()) {
                        faceView.compositeCanvas.drawBitmap(faceView.previewBitmap, 0.0f, 0.0f, faceView.basePaint);
                        EffectFragment.applyFilter(faceView.savedState.filterIndex, faceView.compositeBitmap);
                    } else if (!acneMode && !effectFragment.getParameter().isModified()) {
                        if (faceView.acneBitmap != null && !faceView.acneBitmap.isRecycled()) {
                            faceView.compositeCanvas.drawBitmap(faceView.acneBitmap, 0.0f, 0.0f, faceView.basePaint);
                        }
                        EffectFragment.applyFilter(faceView.savedState.filterIndex, faceView.compositeBitmap);
                    } else if (!acneMode && effectFragment.getParameter().isModified()) {
                        faceView.compositeCanvas.drawBitmap(faceView.previewBitmap, 0.0f, 0.0f, faceView.basePaint);
                        EffectFragment.applyFilter(faceView.savedState.filterIndex, faceView.compositeBitmap);
                    }
                }
                // From now on, touches on the face add acne patches, and the slider sets the brush
                // size.
                faceView.manualActive = true;
                if (faceView.brushSizeSet) {
                    // This inverts the brush size formula brushSize = (10 + progress / 2) /
                    // imageScale. Example: brushSize 60 with imageScale 0.5 gives (30 - 10) * 2 =
                    // 40.
                    autoSeekBar.setProgress((int) (faceView.brushSize * faceView.imageScale - 10.0f) * 2);
                } else {
                    // The first manual entry creates the brush paint. Progress 15 gives 10 + 7 =
                    // 17 screen pixels, stored in image pixels as 17 / imageScale.
                    faceView.initBrush();
                    autoSeekBar.setProgress(15);
                    faceView.brushSize = (int) (17.0f / faceView.imageScale);
                }
                // Undo is offered only when there are patches to remove.
                if (faceView.historyList != null && faceView.historyList.size() > 0) {
                    undoButton.setImageResource(R.drawable.beauty_ic_undo);
                }
                break;
        }
    }

    /**
     * Reuses the fragment left by the fragment manager under "MY_FRAGMENT" after recreation.
     * Otherwise it creates and adds a new fragment that works on compositeBitmap.
     */
    void initEffectFragment() {
        if (effectFragment == null) {
            // After recreation the fragment manager already holds the fragment, and adding a
            // second one under the same tag would duplicate it.
            effectFragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (effectFragment == null) {
                effectFragment = new EffectFragment();
                effectFragment.setHeaderVisible(false);
                // A new fragment gets the intent extras as its arguments, and the composite as the
                // bitmap it filters.
                effectFragment.setBitmap(faceView.compositeBitmap);
                effectFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.beauty_effect_fragment_container, effectFragment, "MY_FRAGMENT").commit();
            } else {
                effectFragment.setBitmap(faceView.compositeBitmap);
                effectFragment.setHeaderVisible(false);
                effectFragment.setSelectedTab(0);
            }
            // The listener is set in both branches, so a restored fragment also reports its
            // results to this activity.
            effectFragment.setBitmapReadyListener(new EffectFragment.BitmapReadyListener() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    // The fragment's output goes into the composite when drawToEffectCanvas is
                    // set, and into the preview otherwise. postInvalidate allows a call from off
                    // the UI thread.
                    if (faceView.drawToEffectCanvas) {
                        faceView.compositeCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                    } else {
                        faceView.previewCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                    }
                    faceView.postInvalidate();
                }
            });
        }
    }

    /**
     * Shows flipper child 0, 1, 2, 3 or 5 and slides the action toolbar down, or with 4 hides the
     * flipper and slides the toolbar back up. Other values do nothing, and so does any call before
     * viewFlipper exists.
     */
    void switchPanel(int panel) {
        if (viewFlipper != null) {
            // The child shown before this call. Branches 0, 1 and 2 return early when that child
            // was already on screen.
            int displayedChild = viewFlipper.getDisplayedChild();

            if (panel == 1) {
                viewFlipper.setDisplayedChild(1);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(bottomUpAnim);
                actionPanel.startAnimation(bottomDownAnim);
                if (displayedChild == 1) {
                    return;
                }
            }
            if (panel == 2) {
                viewFlipper.setDisplayedChild(2);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(bottomUpAnim);
                actionPanel.startAnimation(bottomDownAnim);
                if (displayedChild == 2) {
                    return;
                }
            }
            // The intensity panel (child 0) shows the landmark edit button. Children 5 and 4 hide
            // it.
            if (panel == 0) {
                landmarkEditButton.setVisibility(View.VISIBLE);
                viewFlipper.setDisplayedChild(0);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(bottomUpAnim);
                actionPanel.startAnimation(bottomDownAnim);
                if (displayedChild == 0) {
                    return;
                }
            }
            if (panel == 3) {
                viewFlipper.setDisplayedChild(3);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(bottomUpAnim);
                actionPanel.startAnimation(bottomDownAnim);
            }
            // Colour panel for eye colour, lips, blush and base.
            if (panel == 5) {
                landmarkEditButton.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(5);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(bottomUpAnim);
                actionPanel.startAnimation(bottomDownAnim);
            }
            // Child 4 is set even while the flipper is hidden. The slide-down animation and hiding
            // happen only if it was visible, so closing twice animates once.
            if (panel == 4) {
                landmarkEditButton.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(4);
                // Hiding only a visible flipper keeps the exit animation from replaying.
                if (viewFlipper.getVisibility() == View.VISIBLE) {
                    viewFlipper.startAnimation(bottomDownAnim);
                    viewFlipper.setVisibility(View.GONE);
                }
                actionPanel.startAnimation(bottomUpAnim);
            }
        }
    }

    /**
     * A new adapter is built each time the lip tool opens, and onAdClosed attaches it to
     * colorRecyclerView after restoring lipIndex.
     */
    public void initLipPanel() {
        adapter = new ColorAdapter(ColorType.lipColors, new ColorAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                faceView.renderFilters();
                faceView.invalidate();
            }
        }, 100, false);
        // Picking a colour stores it, and once detection has finished, redraws the lips with that
        // colour.
        adapter.setSelectListener(new ColorAdapter.SelectListener() {
            @Override
            public void onColorSelected(int position) {
                lipIndex = position;
                // The two checks run one after the other. On the first pick, initLip prepares the
                // region, and if that sets lipReady, the second check starts LipTask in the same
                // tap.
                if (!detectionPending && !faceView.lipReady) {
                    faceView.initLip();
                }
                // LipTask reads lipIndex, which was stored above, and the current level.
                if (!detectionPending && faceView.lipReady) {
                    new LipTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    /**
     * Same pattern as the lip panel, for the eye colour palette and eyeColorIndex.
     */
    public void initEyeColorPanel() {
        adapter = new ColorAdapter(ColorType.eyeColors, new ColorAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                faceView.renderFilters();
                faceView.invalidate();
            }
        }, 100, false);
        adapter.setSelectListener(new ColorAdapter.SelectListener() {
            @Override
            public void onColorSelected(int position) {
                eyeColorIndex = position;
                // overlayActive is this tool's ready flag. initEyeColor sets it once the lens
                // bitmaps exist, so the task can start right after.
                if (!detectionPending && !faceView.overlayActive) {
                    faceView.initEyeColor();
                }
                if (!detectionPending && faceView.overlayActive) {
                    new EyeColorTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    /**
     * Same pattern for blush. A first pick prepares the TRIANGLE shape, which matches the style
     * button highlighted on entry.
     */
    public void initBlushPanel() {
        adapter = new ColorAdapter(ColorType.blushColors, new ColorAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                faceView.renderFilters();
                faceView.invalidate();
            }
        }, 100, false);
        adapter.setSelectListener(new ColorAdapter.SelectListener() {
            @Override
            public void onColorSelected(int position) {
                blushIndex = position;
                // blushReady turns true only if initBlush built both cheek bitmaps, and only then
                // does BlushTask start.
                if (!detectionPending && !faceView.blushReady) {
                    faceView.initBlush(BeautyView.TRIANGLE);
                }
                if (!detectionPending && faceView.blushReady) {
                    new BlushTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    /**
     * Central click dispatcher. It is wired both from onClick and, judging by its public
     * signature, from layout attributes. It handles apply and cancel, the tool buttons behind the
     * ad gate, view transforms, undo, help, landmark editing and blush styles. Unknown ids go to
     * the effect fragment.
     */
    public void myClickHandler(View v) {

        switch (v.getId()) {
            case R.id.beauty_action_apply:
            case R.id.beauty_action_apply_auto:
            case R.id.beauty_action_apply_color:
                {
                // In a landmark session, apply only accepts the moved points and returns to the
                // previous tool. The photo is not committed.
                if(currentTool.equals(Tool.LANDMARK)){

                    intensityLabel.setText(R.string.intensity);
                    applyCurrentTool();

                }
                else {
                    // Commits the open tool. The panels close, and with a face, the tool's result
                    // becomes the new baseBitmap.
                    actionLabel.setText("Face Editor");
                    switchPanel(4);
                    if (faceFound) {
                        // Remember the filter mode chosen in the colour panel so that a later
                        // cancel can restore it from savedState.
                        faceView.savedState.filterIndex = selectedFilterIndex;
                        // Auto mode commits elsewhere, so stop here and leave currentTool
                        // unchanged.
                        if(autoActive && currentTool.equals(Tool.AUTO)) return;
                        // The acne result lives in blushBitmap, which holds the acne layer plus
                        // every brush patch. That bitmap is painted into both the base and the
                        // composite.
                        if(currentTool.equals(Tool.ACNE)){
                            if(faceView.blushBitmap!=null && !faceView.blushBitmap.isRecycled()) {
                                        faceView.sourceCanvas.drawBitmap(faceView.blushBitmap, 0, 0, faceView.basePaint);
                                        faceView.compositeCanvas.drawBitmap(faceView.blushBitmap, 0, 0, faceView.basePaint);
                            }
                        }
                        // For every other tool, the composite is committed into baseBitmap, and
                        // the preview restarts from that new base.
                        if (!currentTool.equals(Tool.ACNE)) {
                            faceView.sourceCanvas.drawBitmap(faceView.compositeBitmap, 0, 0, faceView.basePaint);
                            faceView.previewCanvas.drawBitmap(faceView.baseBitmap, 0, 0, faceView.basePaint);
                        }
                        // This runs after the commit, because the passes that applyCurrentTool
                        // restarts read from baseBitmap.
                        applyCurrentTool();
                        // A fragment adjustment still pending is discarded once the tool is
                        // committed, except for acne.
                        if (effectFragment.getParameter().isModified() && !currentTool.equals(Tool.ACNE)) {
                            effectFragment.resetParameter();
                        }
                        applied = true;
                        currentTool = Tool.APPLY;
                        // Refits the view, so the result shows unzoomed and centred.
                        faceView.updateMatrix(viewWidth,viewHeight);
                    }
                }
                break;
            }
            case R.id.beauty_action_cancel:
            case R.id.beauty_action_cancel_auto:
            case R.id.beauty_action_cancel_color:{
                // In a landmark session, cancel puts the points back and returns to the previous
                // tool's panel.
                if(currentTool.equals(Tool.LANDMARK)){
                    intensityLabel.setText(R.string.intensity);
                    cancelCurrentTool();

                }
                else {
                    // Closes the tool without committing. The composite goes back to baseBitmap,
                    // and the saved filter is applied to the preview again.
                    actionLabel.setText("Face Editor");
                    switchPanel(4);
                    if (faceFound) {
                        selectedFilterIndex = faceView.savedState.filterIndex;
                        cancelCurrentTool();
                        // Both branches reset the composite to the base image. The preview is also
                        // reset when the fragment's parameter is not modified.
                        if (effectFragment.getParameter().isModified()) {
                            faceView.compositeCanvas.drawBitmap(faceView.baseBitmap, 0, 0, faceView.basePaint);
                            effectFragment.resetParameter();
                        } else {
                            faceView.compositeCanvas.drawBitmap(faceView.baseBitmap, 0, 0, faceView.basePaint);
                            faceView.previewCanvas.drawBitmap(faceView.baseBitmap, 0, 0, faceView.basePaint);
                        }
                        // The preview is filtered again with the filter saved at the last apply,
                        // not the one picked in this session.
                        EffectFragment.applyFilter(faceView.savedState.filterIndex,faceView.previewBitmap);
                        faceView.updateMatrix(viewWidth, viewHeight);
                        applied = false;
                        currentTool = Tool.CANCEL;
                    }
                }
                break;

            }
            // Opens the filter panel (child 2). The fragment is created on demand, and the saved
            // filter is applied to the composite straight away.
            case R.id.beauty_button_filter:
                actionLabel.setText(R.string.filter);
                currentTool = Tool.FILTER;
                initEffectFragment();
                switchPanel(2);
                // Applies the stored filter so the composite shows it while the panel is open.
                EffectFragment.applyFilter(faceView.savedState.filterIndex, faceView.compositeBitmap);
                break;
            case R.id.beauty_button_skin:
                // Ad gate, shared by every tool button below: each tap increments clickCount. On
                // multiples of 3, the interstitial is shown with the tool's request code, and the
                // tool opens when the ad closes. Otherwise onAdClosed runs at once with the same
                // code.
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(11);
                }
                else {
                    onAdClosed(11);
                }
                break;
            case R.id.beauty_button_acne:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(1);
                }
                else {
                    onAdClosed(1);
                }
                break;
            // Code 15 switches acne to automatic strength mode, and code 16 below switches it to
            // the manual brush.
            case R.id.beauty_panel_auto:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(15);
                }
                else {
                    onAdClosed(15);
                }
                break;
            case R.id.beauty_panel_manual:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(16);
                }
                else {
                    onAdClosed(16);
                }
                break;
            case R.id.beauty_button_slim:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(2);
                }
                else {
                    onAdClosed(2);
                }
                break;
            case R.id.beauty_button_eye_bag:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(4);
                }
                else {
                    onAdClosed(4);
                }
                break;
            case R.id.beauty_button_enlarge:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(5);
                }
                else {
                    onAdClosed(5);
                }
                break;
            case R.id.beauty_button_brighten:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(6);
                }
                else {
                    onAdClosed(6);
                }
                break;
            case R.id.beauty_button_lips:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(8);
                }
                else {
                    onAdClosed(8);
                }
                break;
            case R.id.beauty_button_teeth:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(3);
                }
                else {
                    onAdClosed(3);
                }
                break;
            case R.id.beauty_button_eyecolor:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(7);
                }
                else {
                    onAdClosed(7);
                }
                break;
            case R.id.beauty_button_base:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(10);
                }
                else {
                    onAdClosed(10);
                }
                break;
            case R.id.beauty_button_auto:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(13);
                }
                else {
                    onAdClosed(13);
                }
                break;
            case R.id.beauty_button_blush:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(9);
                }
                else {
                    onAdClosed(9);
                }
                break;
            // Type 1 refits the image to the view, undoing zoom, pan, rotation and flips.
            case R.id.beauty_edit_reset:
                faceView.setScaleMatrix(1);
                break;
            // Code 14 closes the panels and hands the trimmed render to FinalActivity.
            case R.id.beauty_button_save_image:
                clickCount++;
                if(clickCount%3 == 0){
                    adLoader.showInterstitial(14);
                }
                else {
                    onAdClosed(14);
                }
                break;
            // The close button asks about saving, rather than discarding edits at once.
            case R.id.beauty_button_cancel_image:
                showSaveDialog();
                break;
            // Full reset. Every canvas is repainted from the untouched sourceBitmap, the
            // background tasks are restarted, the acne history is cleared, the adjust state is
            // reset, and all per-feature flags are cleared before the panel returns to the main
            // view.
            // Reset, showing an interstitial every third time
            case R.id.beauty_button_save_reset:
                clickCount++;
                if (clickCount % 3 == 0) {
                    this.adLoader.showInterstitial(12);
                    break;
                }
                onAdClosed(12);
            // Rotation and flips change only scaleMatrix, never the bitmaps. They still affect the
            // saved result, because the trimmed render comes from the drawing cache.
            case R.id.button_straighten_rotate_left:
                faceView.setScaleMatrix(3);
                break;
            case R.id.button_straighten_rotate_right:
                faceView.setScaleMatrix(2);
                break;
            case R.id.button_straighten_flip_horizontal:
                faceView.setScaleMatrix(4);
                break;
            case R.id.button_straighten_flip_vertical:
                faceView.setScaleMatrix(5);
                break;
            // Undo removes the newest manual acne patch, then rebuilds the composite from
            // acneBitmap and the remaining patches. It does nothing unless the manual brush is on.
            case R.id.beauty_undo:
                currentTool = Tool.ACNE;
                if(faceView.manualActive == true) {
                    // Because of the size check, getLastElement never sees an empty history.
                    if (faceView.historyList.size() > 0)
                        faceView.historyList.remove(getLastElement(faceView.historyList));
                    if (faceView.historyList.size() == 0)
                        undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                    // drawOverlays redraws from the shortened history, and renderFilters copies
                    // the result into the preview.
                    faceView.drawOverlays();
                    faceView.renderFilters();
                    faceView.invalidate();
                }
                break;
            // The help overlay is inflated once and added to the main layout only while it has no
            // parent, so repeated taps reuse the same view.
            case R.id.beauty_help:
                if(mainLayout == null){
                    mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
                }
                if(helpOverlay == null){
                    helpOverlay = getLayoutInflater().inflate(R.layout.beauty_acne_help,mainLayout,false);
                }
                // A view may have only one parent, so it is added only while detached.
                if(helpOverlay.getParent() == null){
                    mainLayout.addView(helpOverlay);
                }
                if(helpOverlay.getVisibility() != View.VISIBLE){
                    helpOverlay.setVisibility(View.VISIBLE);
                }
                break;
            // Tapping the overlay's own layout hides it.
            case R.id.beauty_acne_help_layout:
                if(helpOverlay!=null && helpOverlay.getVisibility()==View.VISIBLE) helpOverlay.setVisibility(View.GONE);
                break;
            // Entering landmark editing requires detected points for the current tool. Eye colour
            // needs both eye outlines and both eye centres, lips both lip outlines, and teeth the
            // inner lip.
            case R.id.beauty_button_landmark_edit:
                if (currentTool.equals(Tool.EYECOLOR)) {
                    if (faceView.leftEyePoints == null || faceView.leftEyePoints.size() == 0
                            || faceView.rightEyePoints == null || faceView.rightEyePoints.size() == 0
                            || faceView.leftEyeCenter == null || faceView.rightEyeCenter == null) {
                        break;
                    }
                } else if (currentTool.equals(Tool.TEETH)) {
                    if (faceView.innerLipPoints == null || faceView.innerLipPoints.size() == 0) {
                        break;
                    }
                } else if (currentTool.equals(Tool.LIP)) {
                    // Lip landmark editing needs both lip outlines.
                    if (faceView.innerLipPoints == null || faceView.innerLipPoints.size() == 0
                            || faceView.lipPoints == null || faceView.lipPoints.size() == 0) {
                        break;
                    }
                }
                // Landmark editing shows the intensity panel. For eye colour, its seek bar sets
                // the iris handle size.
                switchPanel(0);
                landmarkEditButton.setVisibility(View.INVISIBLE);
                // Each magnifier is two sixths of the display width on a side. Example: a
                // 1080-pixel display gives magnifierSize 180 and 360x360 zones.
                if (displayWidth != 0) {
                    faceView.magnifierSize = displayWidth / 6;
                } else {
                    faceView.magnifierSize = sourceBitmap.getWidth() / 6;
                }
                // The zones and drawing objects are created only when missing. initLayout normally
                // builds them already.
                if (faceView.leftMagnifierRect == null) {
                    faceView.leftMagnifierRect = new Rect(0, 0, faceView.magnifierSize * 2,
                            faceView.magnifierSize * 2);
                }
                // This uses displayWidth even when it is 0. In that case the rect gets a negative
                // left edge.
                if (faceView.rightMagnifierRect == null) {
                    faceView.rightMagnifierRect = new Rect(displayWidth - faceView.magnifierSize * 2, 0,
                            displayWidth, faceView.magnifierSize * 2);
                }
                if (faceView.magnifierSourceRect == null) {
                    faceView.magnifierSourceRect = new RectF();
                }
                if (faceView.magnifierDestRect == null) {
                    faceView.magnifierDestRect = new RectF();
                }
                if (faceView.magnifierBounds == null) {
                    faceView.magnifierBounds = new Rect();
                }
                if (faceView.magnifierPaint == null) {
                    faceView.magnifierPaint = new Paint();
                }
                faceView.magnifierPaint.setColor(Color.WHITE);
                faceView.magnifierPaint.setStrokeWidth(1.0F);
                faceView.magnifierPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                faceView.magnifierPaint.setAntiAlias(true);
                // Eye colour: one yellow centre handle per eye, then a white handle per outline
                // point, drawn in that order.
                if (currentTool.equals(Tool.EYECOLOR)) {
                    intensityLabel.setText(R.string.iris);
                    // setProgress runs while currentTool is still EYECOLOR, so the listener
                    // records 12 as pendingValue. brushRadius changes only when the user moves the
                    // bar during the session.
                    intensitySeekBar.setProgress(12);
                    previousTool = Tool.EYECOLOR;
                    currentTool = Tool.LANDMARK;
                    // A LinkedHashSet keeps insertion order, so handles are drawn and hit-tested
                    // in the order they are added. 14 is only an initial capacity.
                    faceView.touchPoints = new LinkedHashSet<>(14);
                    faceView.touchedPoints = new SparseArray<>(1);
                    faceView.selectedPoints = new HashSet<>(1);
                    // Each eye centre handle is a yellow circle with a fifth of the handle radius. It carries index -1 instead of a landmark index.
                    if (faceView.leftEyeCenter != null) {
                        faceView.touchPoints.add(new FaceParams(faceView.leftEyeCenter.x,
                                faceView.leftEyeCenter.y, faceView.brushRadius / 5, faceView.leftEyeCenter.x,
                                faceView.leftEyeCenter.y, Color.YELLOW, -1));
                    }
                    if (faceView.leftEyePoints != null) {
                        for (FaceLandmark faceLandmark : faceView.leftEyePoints) {
                            // Iris points are added as white handles of radius 5, keeping their
                            // landmark index. The start position equals the current position, so
                            // nothing has moved yet.
                            faceView.touchPoints.add(new FaceParams((int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, Color.WHITE, faceLandmark.getIndex()));
                        }
                    }
                    if (faceView.rightEyeCenter != null) {
                        faceView.touchPoints.add(new FaceParams(faceView.rightEyeCenter.x,
                                faceView.rightEyeCenter.y, faceView.brushRadius / 5, faceView.rightEyeCenter.x,
                                faceView.rightEyeCenter.y, Color.YELLOW, -1));
                    }
                    if (faceView.rightEyePoints != null) {
                        for (FaceLandmark faceLandmark : faceView.rightEyePoints) {
                            faceView.touchPoints.add(new FaceParams((int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, Color.WHITE, faceLandmark.getIndex()));
                        }
                    }
                    // Snapshots for cancel are taken only when both the saved and the live lists
                    // exist and the live list is non-empty. Otherwise the previous snapshot stays.
                    if (faceView.savedState.leftEyePoints != null && faceView.leftEyePoints != null
                            && faceView.leftEyePoints.size() != 0) {
                        faceView.savedState.leftEyePoints.clear();
                        faceView.savedState.leftEyePoints.addAll(faceView.leftEyePoints);
                    }
                    if (faceView.savedState.rightEyePoints != null && faceView.rightEyePoints != null
                            && faceView.rightEyePoints.size() != 0) {
                        faceView.savedState.rightEyePoints.clear();
                        faceView.savedState.rightEyePoints.addAll(faceView.rightEyePoints);
                    }
                    if (faceView.savedState.leftEyeCenter != null && faceView.leftEyeCenter != null) {
                        faceView.savedState.leftEyeCenter.x = faceView.leftEyeCenter.x;
                        faceView.savedState.leftEyeCenter.y = faceView.leftEyeCenter.y;
                    }
                    if (faceView.savedState.rightEyeCenter != null && faceView.rightEyeCenter != null) {
                        faceView.savedState.rightEyeCenter.x = faceView.rightEyeCenter.x;
                        faceView.savedState.rightEyeCenter.y = faceView.rightEyeCenter.y;
                    }
                    faceView.invalidate();
                    break;
                }
                // Lip editing has no size setting, so the intensity controls are hidden.
                if (currentTool.equals(Tool.LIP)) {
                    intensityLabel.setVisibility(View.INVISIBLE);
                    intensitySeekBar.setVisibility(View.INVISIBLE);
                    previousTool = Tool.LIP;
                    currentTool = Tool.LANDMARK;
                    // Outer lip handles are added first, then the inner ones.
                    faceView.touchPoints = new LinkedHashSet<>(20);
                    faceView.touchedPoints = new SparseArray<>(1);
                    faceView.selectedPoints = new HashSet<>(1);
                    if (faceView.lipPoints != null) {
                        for (FaceLandmark faceLandmark : faceView.lipPoints) {
                            // Outer lip handles are blue. Inner lip handles below are cyan, which
                            // keeps the two contours apart.
                            faceView.touchPoints.add(new FaceParams((int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, Color.BLUE, faceLandmark.getIndex()));
                        }
                        if (faceView.savedState.lipPoints != null) {
                            faceView.savedState.lipPoints.clear();
                            faceView.savedState.lipPoints.addAll(faceView.lipPoints);
                        }
                    }
                    if (faceView.innerLipPoints != null) {
                        for (FaceLandmark faceLandmark : faceView.innerLipPoints) {
                            faceView.touchPoints.add(new FaceParams((int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, Color.CYAN, faceLandmark.getIndex()));
                        }
                        if (faceView.savedState.innerLipPoints != null) {
                            faceView.savedState.innerLipPoints.clear();
                            faceView.savedState.innerLipPoints.addAll(faceView.innerLipPoints);
                        }
                    }
                    faceView.invalidate();
                    break;
                }
                // Teeth editing shows only the inner lip handles.
                if (currentTool.equals(Tool.TEETH)) {
                    intensityLabel.setVisibility(View.INVISIBLE);
                    intensitySeekBar.setVisibility(View.INVISIBLE);
                    previousTool = Tool.TEETH;
                    currentTool = Tool.LANDMARK;
                    faceView.touchPoints = new LinkedHashSet<>(8);
                    faceView.touchedPoints = new SparseArray<>(1);
                    faceView.selectedPoints = new HashSet<>(1);
                    if (faceView.innerLipPoints != null && faceView.innerLipPoints.size() != 0) {
                        if (faceView.innerLipPoints != null) {
                            for (FaceLandmark faceLandmark : faceView.innerLipPoints) {
                                faceView.touchPoints.add(new FaceParams((int) faceLandmark.getPoint().x,
                                        (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                        (int) faceLandmark.getPoint().y, Color.CYAN, faceLandmark.getIndex()));
                            }
                            if (faceView.savedState.innerLipPoints != null) {
                                faceView.savedState.innerLipPoints.clear();
                                faceView.savedState.innerLipPoints.addAll(faceView.innerLipPoints);
                            }
                        }
                        faceView.invalidate();
                        break;
                    }
                    switchPanel(0);
                    intensityLabel.setVisibility(View.VISIBLE);
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    currentTool = Tool.TEETH;
                }
                break;
            // Each style button highlights itself, rebuilds the cheek shape for its type, and
            // redraws the blush at the current level.
            case R.id.blush_style_1:
                blushStyle1Button.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blushStyle2Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4Button.setBackgroundColor(Color.TRANSPARENT);
                // initBlush runs on the UI thread before the task, so BlushTask always finds the
                // new shape.
                faceView.initBlush(BeautyView.TRIANGLE);
                new BlushTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            case R.id.blush_style_2:
                blushStyle1Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle2Button.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blushStyle3Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4Button.setBackgroundColor(Color.TRANSPARENT);
                faceView.initBlush(BeautyView.QUADRILATERAL);
                new BlushTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            case R.id.blush_style_3:
                blushStyle1Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle2Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3Button.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blushStyle4Button.setBackgroundColor(Color.TRANSPARENT);
                faceView.initBlush(BeautyView.PENTELATERAL);
                new BlushTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            case R.id.blush_style_4:
                blushStyle1Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle2Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle3Button.setBackgroundColor(Color.TRANSPARENT);
                blushStyle4Button.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                faceView.initBlush(BeautyView.HEXAGONAL);
                new BlushTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            // Any other id is forwarded to the effect fragment, if one exists, so its own buttons
            // work from the shared layout.
            default:
                if(effectFragment != null) effectFragment.myClickHandler(v.getId());
                break;
        }

    }

    /**
     * Builds the base colour panel. Changing its value re-renders the output. The second callback
     * stores the colour and rebuilds once face detection is finished: with the base layer prepared
     * the rebuild runs in the background, otherwise the base layer is prepared first.
     */
    public void initBasePanel(){
        adapter = new ColorAdapter(ColorType.baseColors, new ColorAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {

                faceView.renderFilters();
                faceView.invalidate();
            }
        }, 100, false);
        adapter.setSelectListener(new ColorAdapter.SelectListener() {
            @Override
            public void onColorSelected(int position) {

                baseIndex = position;
                if (!detectionPending && !faceView.baseReady) faceView.initBase();
                if (!detectionPending && faceView.baseReady) {
                    new BaseTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    /**
     * Builds the filter strip. The original bitmap is copied once as mutable ARGB_8888 so that
     * filters can be reapplied from it. The palette is the first 33 entries of the library's
     * colour table, which must hold at least 33 entries or arraycopy throws. Selecting a filter
     * only records selectedFilterIndex until apply.
     */
    public void setupFilterAdapter(){
        // The BeautyView constructor already creates previewBitmap, so this copy is made only when
        // it is missing.
        if(faceView.previewBitmap==null) faceView.previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // The library palette is built on first use.
        if(EffectFragment.filterColors==null) EffectFragment.initFilterColors();


        FilterAdapter.ValueListener valueListener=new FilterAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {

                faceView.renderFilters();
                faceView.invalidate();
            }
        };
        // Only the first 33 palette entries are shown in the strip.
        int[] colorsArray=new int[33];
        System.arraycopy(EffectFragment.filterColors, 0, colorsArray, 0, colorsArray.length);

        filterAdapter=new FilterAdapter(colorsArray,valueListener, R.color.lib_footer_second_bg, R.color.lib_footer_button_color_pressed, 100, false);
        filterAdapter.setSelectListener(new FilterAdapter.SelectListener() {
            @Override
            public void onFilterSelected(int selectedFilter) {

                selectedFilterIndex = selectedFilter;
            }
        });
    }


    /**
     * Back closes the innermost open layer. The help overlay goes first. On the filter panel, the
     * fragment is asked to handle it. On the main toolbar, the save dialog opens. Otherwise the
     * open tool is cancelled and the panels close.
     */
    @Override
    public void onBackPressed() {
        // The overlay is hidden rather than removed, so the help button can show it again.
        if(helpOverlay!=null && helpOverlay.getVisibility()==View.VISIBLE) helpOverlay.setVisibility(View.GONE);
        else if(viewFlipper.getDisplayedChild() == 2){
            if(effectFragment.onBackPressed() == false)
                switchPanel(4);
        }
        else if(viewFlipper.getDisplayedChild() == 4){
            showSaveDialog();
        }
        else{
            // Both cancel ids reach the same cancel branch in myClickHandler, so the open tool is
            // discarded before the panels close.
            if(currentTool.equals(Tool.AUTO)) myClickHandler(findViewById(R.id.beauty_action_cancel_auto));
            else myClickHandler(findViewById(R.id.beauty_action_cancel));
            switchPanel(4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen hides the status bar while editing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_beauty2);

        getSupportActionBar().hide();

        final WindowManager wm = this.getWindowManager();
        // The progress dialogs cannot be cancelled by the user. Each is closed by the code that
        // started its work.
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage(this.getString(R.string.detectFace));
        this.loadingDialog.setCancelable(false);

        autoBeautyDialog = new ProgressDialog(this);
        autoBeautyDialog.setMessage(this.getString(R.string.pleaseWait));
        autoBeautyDialog.setCancelable(false);

        this.acneDialog = new ProgressDialog(this);
        this.acneDialog.setMessage(this.getString(R.string.detectAcne));
        this.acneDialog.setCancelable(false);

        beautifyDialog = new ProgressDialog(this);
        beautifyDialog.setMessage(this.getString(R.string.beautifyFace));
        beautifyDialog.setCancelable(false);

        smoothDialog = new ProgressDialog(this);
        smoothDialog.setMessage(this.getString(R.string.smoothingFace));
        smoothDialog.setCancelable(false);

        // The photo comes from the application object. Without one, the editor cannot start, so it
        // shows a message and finishes.
        BeautyCameraApplication app = (BeautyCameraApplication) this.getApplication();
        if (app.selectedBitmap == null) {
            Toast.makeText(this, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        // sourceBitmap must be set before BeautyView is built, because its field initialisers and
        // constructor copy this bitmap.
        this.sourceBitmap = app.selectedBitmap;

        // The view is created before detectFace, because detection fills its landmark lists and
        // clip rectangle.
        this.faceView = new BeautyView(this);

        // On a fresh start the face data is detected from scratch. After recreation, the saved
        // landmarks, busy flags and filter indexes are restored first, and detectFace is told to
        // reuse them. The bundle keys must match the ones written when the state is saved.
        if (savedInstanceState == null) {
            this.loadingDialog.show();
            this.detectFace(this.faceView, false);
        } else {
            this.landmarkPoints = savedInstanceState.getIntArray("faceLandmarks");
            this.faceRect = savedInstanceState.getIntArray("faceRect");
            this.detectionPending = savedInstanceState.getBoolean("isFaceDetecting");
            this.acneBusy = savedInstanceState.getBoolean("isAcneDetecting");
            this.smoothBusy = savedInstanceState.getBoolean("isSmoothDetecting");
            this.autoActive = savedInstanceState.getBoolean("isBeautyDetecting");
            this.selectedFilterIndex = savedInstanceState.getInt("selectedFilterIndex");
            this.faceView.savedState.leftDone = savedInstanceState.getBoolean("isDrawedLeft");
            this.faceView.savedState.rightDone = savedInstanceState.getBoolean("isDrawedRgiht");
            this.faceView.savedState.filterIndex = savedInstanceState.getInt("savedFilterIndex");
            this.faceView.isFirstTime = savedInstanceState.getBoolean("isFirstTime");

            this.detectFace(faceView, true);
        }

        // From API 13 the display size comes from getSize. Older devices use the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            this.displayWidth = size.x;
            this.displayHeight = size.y;
        } else {
            final Display defaultDisplay = wm.getDefaultDisplay();
            this.displayWidth = defaultDisplay.getWidth();
            this.displayHeight = defaultDisplay.getHeight();
        }

        // The mouth switch only changes how LipTask treats the inner lip, yet each toggle runs the
        // slim pass.
        mouthSwitch = (SwitchCompat) findViewById(R.id.beauty_action_switch_mouth);
        mouthSwitchText = (TextView) findViewById(R.id.beauty_action_switch_text);
        // Both branches differ only in the label and the mouthOpen flag. The slim pass runs only
        // after face detection has finished, because it needs the detected regions. The regions
        // are prepared on demand when slimReady is still false.
        mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (mouthSwitch.isChecked()) {
                    mouthSwitchText.setText(R.string.mouth_open);
                    mouthOpen = true;
                    if (!FaceMakeUpActivity.this.detectionPending) {
                        if (!faceView.slimReady) {
                            faceView.initSlim();
                        }
                        new SlimTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                } else {
                    mouthSwitchText.setText(R.string.mouth_closed);
                    mouthOpen = false;
                    if (!FaceMakeUpActivity.this.detectionPending) {
                        if (!faceView.slimReady) {
                            faceView.initSlim();
                        }
                        new SlimTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }
            }
        });
        this.manualPanel = this.findViewById(R.id.beauty_custom_container);
        this.manualToolbar = this.findViewById(R.id.beauty_auto_manual_container);
        this.autoPanel = this.findViewById(R.id.beauty_seekbar_container);
        // Animations shared by switchPanel: bottomUpAnim brings a panel in, and bottomDownAnim
        // sends one away.
        this.bottomDownAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        this.bottomUpAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        (this.containerTop = (ViewGroup) this.findViewById(R.id.beauty_main_container)).setClickable(true);
        this.colorToggleContainer = (LinearLayout) this.findViewById(R.id.beauty_color_toggle_button_container);
        this.blushLayout = (LinearLayout) this.findViewById(R.id.beauty_blush_style_container);
        this.findViewById(R.id.beauty_auto_filter_container).setClickable(true);
        this.findViewById(R.id.beauty_color_container).setClickable(true);
        this.intensityLabel = (TextView) this.findViewById(R.id.beauty_edit_label);
        this.acneLabel = (TextView) this.findViewById(R.id.beauty_custom_edit_label);
        this.autoButton = (TextView) this.findViewById(R.id.beauty_panel_auto);
        this.titleText = (TextView) findViewById(R.id.txt_title_task);
        this.manualButton = (TextView) this.findViewById(R.id.beauty_panel_manual);
        this.undoButton = (ImageView) this.findViewById(R.id.beauty_undo);
        this.actionLabel = (TextView) this.findViewById(R.id.beauty_action_label);
        this.blushStyle1Button = (ImageView) findViewById(R.id.blush_style_1);
        this.blushStyle2Button = (ImageView) findViewById(R.id.blush_style_2);
        this.blushStyle3Button = (ImageView) findViewById(R.id.blush_style_3);
        this.blushStyle4Button = (ImageView) findViewById(R.id.blush_style_4);
        this.intensitySeekBar = (SeekBar) this.findViewById(R.id.beauty_seekbar);
        this.autoSeekBar = (SeekBar) this.findViewById(R.id.beauty_custom_seekbar);
        // All three seek bars share one listener and have a maximum of 25, so every tool level
        // runs from 0 to 25.
        this.intensitySeekBar.setOnSeekBarChangeListener(this.seekListener);
        this.autoSeekBar.setOnSeekBarChangeListener(this.seekListener);
        // Tasks turn the 0..25 level into paint alpha by a fixed factor. Example: base uses *10
        // (at most 250), lips and blush *6 (150), teeth *4 (100).
        this.intensitySeekBar.setMax(25);
        this.autoSeekBar.setMax(25);
        this.colorSeekBar = (SeekBar) this.findViewById(R.id.beauty_color_seekbar);
        this.colorSeekBar.setOnSeekBarChangeListener(this.seekListener);
        this.colorSeekBar.setMax(25);

        this.mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewParams.addRule(RelativeLayout.ABOVE, R.id.beauty_toolbar);
        // The face view is placed above the toolbar and fills the width. Its size reaches
        // onSizeChanged, which fits the image.
        this.mainLayout.addView(this.faceView, viewParams);

        this.actionPanel = this.findViewById(R.id.beauty_toolbar);
        this.effectFragmentContainer = this.findViewById(R.id.beauty_effect_fragment_container);
        this.effectFragmentContainer.setClickable(true);
        this.initEffectFragment();
        // The flipper is found after initEffectFragment. Any switchPanel call before this point
        // returns without effect.
        this.viewFlipper = (ViewFlipper) this.findViewById(R.id.beauty_view_flipper);
        // Child 4 is the closed state, so the editor opens with the main toolbar and no tool
        // panel.
        this.viewFlipper.setDisplayedChild(4);
        this.viewFlipper.bringToFront();
        // filterAdapter is created here and must exist before it is set as the adapter of
        // filterRecyclerView below.
        this.setupFilterAdapter();

        final RecyclerView filterRecyclerView = (RecyclerView) this.findViewById(R.id.beauty_filter_recycler_view);
        this.colorRecyclerView = (RecyclerView) this.findViewById(R.id.beauty_color_recycler_view);
        final LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
        layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRecyclerView.setLayoutManager(layoutManager1);
        filterRecyclerView.setAdapter(this.filterAdapter);
        filterRecyclerView.setItemAnimator(new DefaultItemAnimator());

        final LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.colorRecyclerView.setLayoutManager(layoutManager2);
        // No colour adapter exists yet here, so the list starts empty until a colour tool attaches
        // its own adapter.
        this.colorRecyclerView.setAdapter(this.adapter);
        this.colorRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The landmark edit button starts hidden. Only switchPanel(0) and the eye colour and lip
        // entries make it visible.
        this.landmarkEditButton = (TextView) this.findViewById(R.id.beauty_button_landmark_edit);
        this.landmarkEditButton.bringToFront();
        this.landmarkEditButton.setVisibility(View.INVISIBLE);
        this.findViewById(R.id.beauty_button_save_reset).bringToFront();

        // Holding the compare button shows the image before the current edit, through onTouch and
        // isShowingBefore.
        final View compareButton = this.findViewById(R.id.beauty_button_compare);
        compareButton.bringToFront();
        compareButton.setOnTouchListener(this);

        // The ad loader is started last, after every view and adapter it may touch has been
        // assigned.
        this.initAdLoader();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Returning true consumes the DOWN event, which is what makes the UP event arrive at this
        // listener.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
            this.faceView.isShowingBefore = true;
            this.faceView.invalidate();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            view.setPressed(false);
            this.faceView.isShowingBefore = false;
            // On release, the preview is rebuilt from the composite, unless the fragment has a
            // pending adjustment that it will redraw itself.
            if (!this.effectFragment.getParameter().isModified()) {
                this.faceView.renderFilters();
            }
            this.faceView.invalidate();
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones onCreate reads back after recreation.
        outState.putIntArray("faceLandmarks", landmarkPoints);
        outState.putIntArray("faceRect", faceRect);
        outState.putBoolean("isFaceDetecting", detectionPending);
        outState.putBoolean("isAcneDetecting", acneBusy);
        outState.putBoolean("isSmoothDetecting", smoothBusy);
        outState.putBoolean("isBeautyDetecting", autoActive);
        outState.putInt("selectedFilterIndex", selectedFilterIndex);
        if (faceView != null) {
            outState.putBoolean("isDrawedLeft", faceView.savedState.leftDone);
            outState.putBoolean("isDrawedRgiht", faceView.savedState.rightDone);
            outState.putInt("savedFilterIndex", faceView.savedState.filterIndex);
            outState.putBoolean("isFirstTime", faceView.isFirstTime);
        }
    }

    @Override
    public void onClick(View view) {
        myClickHandler(view);
    }


    /**
     * The editing canvas. It draws previewBitmap through scaleMatrix, handles pinch zoom and
     * panning, drags landmark handles and brushes acne patches. It also prepares each tool's
     * region from the landmarks.
     */
    public class BeautyView extends View {
        /**
         * Blush shape types for initBlush.
         */
        final static public int TRIANGLE = 1;
        final static public int QUADRILATERAL = 2;
        final static public int PENTELATERAL = 3;
        final static public int HEXAGONAL = 4;

        /**
         * The widened face rectangle from detectFace in photo coordinates. Every pass crop, temp
         * file and make-up region of the whole face is sized from it.
         */
        Rect clipRect;
        /**
         * The committed photo. A field initialiser, so it copies sourceBitmap before the
         * constructor body runs.
         */
        Bitmap baseBitmap = FaceMakeUpActivity.this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        /**
         * Despite its name, this canvas draws into baseBitmap. Apply and reset use it to commit
         * into the base.
         */
        Canvas sourceCanvas = new Canvas(baseBitmap);
        Bitmap compositeBitmap;
        public Bitmap previewBitmap;
        /**
         * compositeCanvas draws into compositeBitmap, and previewCanvas into previewBitmap. Both
         * are created in the constructor.
         */
        Canvas previewCanvas, compositeCanvas;
        /**
         * Has no bitmap of its own. It is passed to the BeautyUtils and MakeUpHelper calls that
         * draw temporary region bitmaps.
         */
        Canvas scratchCanvas = new Canvas();
        Paint basePaint;
        Paint blendPaint;
        Paint drawPaint;
        /**
         * scaleMatrix maps photo coordinates to view coordinates. inverseMatrix is recomputed from
         * it on each touch mapping.
         */
        public Matrix scaleMatrix, inverseMatrix;
        /**
         * Pinch zoom goes through ScaleListener.
         */
        ScaleGestureDetector scaleDetector;
        float[] matrixBuffer = new float[9];
        PointF centerPoint = new PointF();
        float[] centerCoords = new float[2];
        RectF imageRect = new RectF();
        RectF viewRect = new RectF();
        /**
         * Lowest horizontal scale that pinch zoom may reach.
         */
        float minScale = 0.1f;
        /**
         * The view scale right after fitting, from getScale. Brush sizes are divided by it so they
         * keep their size on screen.
         */
        float imageScale = 1.0f;
        // the image's width and height, as the matrix code measures it
        int imageWidth, imageHeight;
        /**
         * Extra offsets added when fitting in setScaleMatrix(0). Nothing here changes them from 0.
         */
        int offsetX = 0;
        int offsetY = 0;
        boolean isAnimating = false;
        /**
         * A recentre is split into 20 steps posted 15 ms apart, about 300 ms in total.
         */
        int animStep = 0, animSteps = 20;
        int animationDelay = 15;
        /**
         * The pending TranslateAnimator. startTranslate removes it before posting a new one.
         */
        Runnable scrollTask;
        // true while the compare button is held
        boolean isShowingBefore;
        boolean isFirstTime = true;
        /**
         * Chooses where the effect fragment's output is drawn: the composite when true, the
         * preview when false.
         */
        boolean drawToEffectCanvas;
        /**
         * Level of the open tool. Most tools set it from a 0..25 seek bar, and colour tools start
         * it at 15.
         */
        int currentLevel;
        LandmarkState savedState;
        EffectFragment.Parameter filterParams = new EffectFragment.Parameter();
        /**
         * Landmark groups and the face rectangle built from the native result. The lists below are
         * filled from it.
         */
        FaceLandmarkSet landmarks;
        /**
         * Built from the landmarks. initBlush uses its bounds for the blur radius, and its points
         * when the view's own lists are empty.
         */
        BeautyProcessor beautyProcessor;
        List<FaceLandmark> leftEyePoints = new ArrayList<>();
        List<FaceLandmark> rightEyePoints = new ArrayList<>();
        List<FaceLandmark> skinPoints = new ArrayList<>();
        List<FaceLandmark> contourPoints = new ArrayList<>();
        List<FaceLandmark> acnePoints = new ArrayList<>();
        List<FaceLandmark> eyeBagPoints = new ArrayList<>();
        List<FaceLandmark> rightEyeBagPoints = new ArrayList<>();
        List<FaceLandmark> lipPoints = new ArrayList<>();
        List<FaceLandmark> innerLipPoints = new ArrayList<>();
        /**
         * Iris centres. They stay null until the first initEyeColor, and landmark dragging moves
         * them.
         */
        Point leftEyeCenter;
        Point rightEyeCenter;

        // landmark editing
        LinkedHashSet<FaceParams> touchPoints;
        /**
         * The handle each pointer id is dragging.
         */
        SparseArray<FaceParams> touchedPoints;
        /**
         * Handles under a finger. onDraw shows a magnifier for each one.
         */
        HashSet<FaceParams> selectedPoints;
        /**
         * Size of the eye centre markers. The landmark seek bar sets it from the left eye height.
         */
        int brushRadius;
        /**
         * Half the side of a magnifier zone, in screen pixels.
         */
        int magnifierSize;
        Rect leftMagnifierRect, rightMagnifierRect, magnifierBounds;
        RectF magnifierSourceRect, magnifierDestRect;
        Paint magnifierPaint, dotPaint, shadowPaint, borderPaint;
        /**
         * Last touch position in view coordinates. Panning moves the image by the distance from it
         * to the current touch.
         */
        float touchStartX, touchStartY;
        int activePointerId;
        /**
         * touchMoved records that a drag panned the image. layoutReady is set by initLayout.
         */
        boolean touchMoved, layoutReady;

        // auto beauty, skin and acne layers
        Bitmap autoSmoothBitmap, autoDetailBitmap;
        Bitmap skinSmoothBitmap, skinDetailBitmap;
        Bitmap editBitmap;
        Bitmap acneBitmap, blushBitmap;
        /**
         * Manual acne patches in the order they were brushed. Undo removes the newest, and
         * drawOverlays replays them in order.
         */
        LinkedHashSet<CachedBitmap> historyList;
        /**
         * True while the acne tool is in manual brush mode.
         */
        boolean manualActive;
        /**
         * Radius of the acne brush in photo pixels.
         */
        int brushSize;
        boolean brushSizeSet;
        Paint acneBrushPaint;

        // slim
        LandmarkRegions slimRegions;
        FloatPoint lastOffset;
        FloatPoint anchorOffset;
        /**
         * False until initSlim has built slimRegions for the current landmarks. invalidateMakeup
         * clears it after apply or reset.
         */
        boolean slimReady;

        // eye bag
        Path leftEyeBagPath, rightEyeBagPath;
        Rect leftEyeBagRect, rightEyeBagRect;
        Paint eyeBagPaint = new Paint();
        Paint edgePaint = new Paint();
        boolean eyeBagReady;

        // enlarge
        Rect leftEnlargeRect, rightEnlargeRect;
        boolean enlargeReady;

        // brighten
        Path leftBrightenPath, rightBrightenPath;
        Rect leftBrightenRect, rightBrightenRect;
        Bitmap leftBrightenBitmap, rightBrightenBitmap;
        Paint brushPaint = new Paint();
        boolean brightenReady;

        // lip
        Path lipPath, innerLipPath;
        Rect lipRect;
        Bitmap lipBitmap;
        Canvas lipCanvas;
        int[] lipPixels;
        Paint lipPaint, lipColorPaint, innerLipClearPaint;
        boolean lipReady;

        // teeth
        Rect teethRect;
        Bitmap teethBitmap;
        Paint teethPaint;
        boolean teethReady;

        // base
        Bitmap faceBitmap;
        Canvas faceCanvas;
        Path facePath;
        Paint facePaint;
        int[] facePixels;
        Paint fillPaint;
        Path leftEyeMaskPath;
        Path rightEyeMaskPath;
        Path lipMaskPath;
        Path topLeftCorner;
        Path topRightCorner;
        Path bottomRightCorner;
        Path bottomLeftCorner;
        boolean baseReady;

        // blush
        Bitmap skinBitmap;
        Canvas skinCanvas;
        Path skinPath;
        int[] backPixels;
        Rect skinRect;
        Bitmap skinBitmap2;
        Canvas skinCanvas2;
        Path skinPath2;
        int[] backPixels2;
        Rect skinRect2;
        Paint blurPaint;
        Paint blushPaint;
        boolean blushReady;

        // eye colour
        Bitmap leftLensBitmap;
        Bitmap rightLensBitmap;
        Bitmap overlayBitmap;
        Bitmap maskBitmap;
        int[] lensMaskPixels;
        int lensSize;
        Rect leftEyeRect;
        Rect rightEyeRect;
        Path leftEyePath;
        Path rightEyePath;
        Rect leftLensRect;
        Rect rightLensRect;
        // iris centres are detected only on the first lens preparation
        boolean needsCenterDetection = true;
        boolean overlayActive;


        /**
         * Scales around the pinch focus. Each event's factor is limited to 0.1..5, and the result
         * is pushed back up if the horizontal scale falls below minScale.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                float scaleFactor = detector.getScaleFactor();
                // Limits a single event's jump, so a glitchy detector frame cannot zoom to an
                // extreme.
                float scaleFactor2 = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                BeautyView.this.scaleMatrix.postScale(scaleFactor2, scaleFactor2, focusX, focusY);
                BeautyView.this.scaleMatrix.getValues(BeautyView.this.matrixBuffer);
                float currentScale = BeautyView.this.matrixBuffer[Matrix.MSCALE_X];
                // Never zoom out below the minimum scale
                if (currentScale < BeautyView.this.minScale) {
                    // A second scale around the same focus restores exactly minScale. Example: a
                    // scale of 0.05 gives 0.1 / 0.05 = 2, which brings it back to 0.1.
                    float deltaScale = BeautyView.this.minScale / currentScale;
                    BeautyView.this.scaleMatrix.postScale(deltaScale, deltaScale, focusX, focusY);
                }
                BeautyView.this.invalidate();
                return true;
            }
        }

        /**
         * Holds one spline knot in (pointX, pointY). The fields tangentX and tangentY hold that
         * knot's x and y tangent offsets, each one third of a neighbour difference, which become
         * the Bezier control-point offsets.
         */
        class ControlPoint {
            float tangentX;
            float tangentY;
            float pointX;
            float pointY;

            @Override
            public String toString() {
                return pointX + ", " + pointY;
            }
        }

        /**
         * An x and y offset pair in clip-rectangle coordinates. applySlim stores the two moved jaw
         * points in it.
         */
        public class FloatPoint {
            float dx;
            float dy;

            FloatPoint(float dx, float dy) {
                this.dx = dx;
                this.dy = dy;
            }
        }

        /**
         * One brushed patch and its top-left corner in photo coordinates.
         */
        private class CachedBitmap {
            Bitmap bitmap;
            int left;
            int top;
        }

        /**
         * The levels, filter and landmarks that apply commits and cancel restores. reset() returns
         * every level to 0, both flags to false and every point list to empty.
         */
        private class LandmarkState {
            public List<FaceLandmark> innerLipPoints = new ArrayList<>();
            public boolean leftDone = false;
            public boolean rightDone = false;
            public List<FaceLandmark> leftEyePoints = new ArrayList<>();
            public Point leftEyeCenter = new Point();
            public List<FaceLandmark> lipPoints = new ArrayList<>();
            public int slimLevel = 0;
            public int eyeBagLevel = 0;
            public int skinLevel = 0;
            public int enlargeLevel = 0;
            public int brightenLevel = 0;
            public int blushLevel = 0;
            public List<FaceLandmark> rightEyePoints = new ArrayList<>();
            public Point rightEyeCenter = new Point();
            public int filterIndex = 0;
            public EffectFragment.Parameter filterParams = new EffectFragment.Parameter();

            /**
             * The eye centre Points and filterParams are left as they are. The point lists are
             * emptied in place, not replaced.
             */
            public void reset() {
                this.slimLevel = 0;
                this.eyeBagLevel = 0;
                this.skinLevel = 0;
                this.enlargeLevel = 0;
                this.brightenLevel = 0;
                this.blushLevel = 0;
                this.filterIndex = 0;
                this.leftDone = false;
                this.rightDone = false;
                this.innerLipPoints.clear();
                this.leftEyePoints.clear();
                this.lipPoints.clear();
                this.rightEyePoints.clear();
            }
        }

        /**
         * Moves the image by dx and dy in animSteps equal steps, one per posted run. Example: dx
         * 100 with 20 steps moves 5 pixels every 15 ms.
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
                // The step counter is shared through the view, so startTranslate resets it before
                // posting a new animator.
                ++BeautyView.this.animStep;
                BeautyView.this.scaleMatrix.postTranslate(dx / BeautyView.this.animSteps,
                        dy / BeautyView.this.animSteps);
                boolean repeat = false;

                // Reposts itself until the last step, then clears isAnimating.
                if (BeautyView.this.animStep < BeautyView.this.animSteps) {
                    repeat = true;
                } else {
                    BeautyView.this.isAnimating = false;
                }

                if (repeat) {
                    BeautyView.this.postDelayed(this, BeautyView.this.animationDelay);
                }

                BeautyView.this.postInvalidate();
            }
        }

        /**
         * passes the bands between neighbouring landmark points, relative to clipRect, to the processor
         */
        private void setLandmarkRegions(LandmarkRegions processor) {
            if (skinPoints == null || skinPoints.size() == 0 || contourPoints == null || contourPoints.size() == 0)
                return;
            // Fourteen slots: 1..4 take the skin edges from point 1 to point 5, 6 the left clip
            // edge, 8..11 the contour edges from point 1 to point 5, and 13 the right clip edge.
            // Slots 0, 5, 7 and 12 stay null for applySlim to fill with the moved jaw points. Each
            // list needs at least six points.
            LandmarkRegions.Segment[] regionBands = new LandmarkRegions.Segment[14];
            regionBands[1] = new LandmarkRegions.Segment((int) skinPoints.get(1).getPoint().x - clipRect.left,
                    (int) skinPoints.get(1).getPoint().y - clipRect.top, (int) skinPoints.get(2).getPoint().x - clipRect.left,
                    (int) skinPoints.get(2).getPoint().y - clipRect.top);
            regionBands[2] = new LandmarkRegions.Segment((int) skinPoints.get(2).getPoint().x - clipRect.left,
                    (int) skinPoints.get(2).getPoint().y - clipRect.top, (int) skinPoints.get(3).getPoint().x - clipRect.left,
                    (int) skinPoints.get(3).getPoint().y - clipRect.top);
            regionBands[3] = new LandmarkRegions.Segment((int) skinPoints.get(3).getPoint().x - clipRect.left,
                    (int) skinPoints.get(3).getPoint().y - clipRect.top, (int) skinPoints.get(4).getPoint().x - clipRect.left,
                    (int) skinPoints.get(4).getPoint().y - clipRect.top);
            regionBands[4] = new LandmarkRegions.Segment((int) skinPoints.get(4).getPoint().x - clipRect.left,
                    (int) skinPoints.get(4).getPoint().y - clipRect.top, (int) skinPoints.get(5).getPoint().x - clipRect.left,
                    (int) skinPoints.get(5).getPoint().y - clipRect.top);
            // A vertical segment along the crop's left edge, from 0 to the crop height.
            regionBands[6] = new LandmarkRegions.Segment(0, 0, 0, clipRect.height());
            regionBands[8] = new LandmarkRegions.Segment((int) contourPoints.get(1).getPoint().x - clipRect.left,
                    (int) contourPoints.get(1).getPoint().y - clipRect.top, (int) contourPoints.get(2).getPoint().x - clipRect.left,
                    (int) contourPoints.get(2).getPoint().y - clipRect.top);
            regionBands[9] = new LandmarkRegions.Segment((int) contourPoints.get(2).getPoint().x - clipRect.left,
                    (int) contourPoints.get(2).getPoint().y - clipRect.top, (int) contourPoints.get(3).getPoint().x - clipRect.left,
                    (int) contourPoints.get(3).getPoint().y - clipRect.top);
            regionBands[10] = new LandmarkRegions.Segment((int) contourPoints.get(3).getPoint().x - clipRect.left,
                    (int) contourPoints.get(3).getPoint().y - clipRect.top, (int) contourPoints.get(4).getPoint().x - clipRect.left,
                    (int) contourPoints.get(4).getPoint().y - clipRect.top);

            regionBands[11] = new LandmarkRegions.Segment((int) contourPoints.get(4).getPoint().x - clipRect.left,
                    (int) contourPoints.get(4).getPoint().y - clipRect.top, (int) contourPoints.get(5).getPoint().x - clipRect.left,
                    (int) contourPoints.get(5).getPoint().y - clipRect.top);
            // A vertical segment along the crop's right edge.
            regionBands[13] = new LandmarkRegions.Segment(clipRect.width(), 0, clipRect.width(), clipRect.height());
            processor.setSegments(regionBands);
        }

        /**
         * passes the closed outlines of both point lists, relative to clipRect, to the processor
         */
        private void setContourRegions(LandmarkRegions processor) {
            if (skinPoints == null || skinPoints.size() == 0 || contourPoints == null || contourPoints.size() == 0)
                return;
            // Fourteen bands in order: the six edges of the closed skinPoints outline (5 back to
            // 0), the left clip edge, the six edges of the closed contourPoints outline, then the
            // right clip edge.
            LandmarkRegions.Segment[] regions = new LandmarkRegions.Segment[]{
                    new LandmarkRegions.Segment((int) skinPoints.get(0).getPoint().x - clipRect.left,
                            (int) skinPoints.get(0).getPoint().y - clipRect.top, (int) skinPoints.get(1).getPoint().x - clipRect.left,
                            (int) skinPoints.get(1).getPoint().y - clipRect.top),
                    new LandmarkRegions.Segment((int) skinPoints.get(1).getPoint().x - clipRect.left,
                            (int) skinPoints.get(1).getPoint().y - clipRect.top, (int) skinPoints.get(2).getPoint().x - clipRect.left,
                            (int) skinPoints.get(2).getPoint().y - clipRect.top),

                    new LandmarkRegions.Segment((int) skinPoints.get(2).getPoint().x - clipRect.left,
                            (int) skinPoints.get(2).getPoint().y - clipRect.top, (int) skinPoints.get(3).getPoint().x - clipRect.left,
                            (int) skinPoints.get(3).getPoint().y - clipRect.top),

                    new LandmarkRegions.Segment((int) skinPoints.get(3).getPoint().x - clipRect.left,
                            (int) skinPoints.get(3).getPoint().y - clipRect.top, (int) skinPoints.get(4).getPoint().x - clipRect.left,
                            (int) skinPoints.get(4).getPoint().y - clipRect.top),

                    new LandmarkRegions.Segment((int) skinPoints.get(4).getPoint().x - clipRect.left,
                            (int) skinPoints.get(4).getPoint().y - clipRect.top, (int) skinPoints.get(5).getPoint().x - clipRect.left,
                            (int) skinPoints.get(5).getPoint().y - clipRect.top),

                    new LandmarkRegions.Segment((int) skinPoints.get(5).getPoint().x - clipRect.left,
                            (int) skinPoints.get(5).getPoint().y - clipRect.top, (int) skinPoints.get(0).getPoint().x - clipRect.left,
                            (int) skinPoints.get(0).getPoint().y - clipRect.top),
                    new LandmarkRegions.Segment(0, 0, 0, clipRect.height()),

                    new LandmarkRegions.Segment((int) contourPoints.get(0).getPoint().x - clipRect.left,
                            (int) contourPoints.get(0).getPoint().y - clipRect.top, (int) contourPoints.get(1).getPoint().x - clipRect.left,
                            (int) contourPoints.get(1).getPoint().y - clipRect.top),
                    new LandmarkRegions.Segment((int) contourPoints.get(1).getPoint().x - clipRect.left,
                            (int) contourPoints.get(1).getPoint().y - clipRect.top, (int) contourPoints.get(2).getPoint().x - clipRect.left,
                            (int) contourPoints.get(2).getPoint().y - clipRect.top),
                    new LandmarkRegions.Segment((int) contourPoints.get(2).getPoint().x - clipRect.left,
                            (int) contourPoints.get(2).getPoint().y - clipRect.top, (int) contourPoints.get(3).getPoint().x - clipRect.left,
                            (int) contourPoints.get(3).getPoint().y - clipRect.top),
                    new LandmarkRegions.Segment((int) contourPoints.get(3).getPoint().x - clipRect.left,
                            (int) contourPoints.get(3).getPoint().y - clipRect.top, (int) contourPoints.get(4).getPoint().x - clipRect.left,
                            (int) contourPoints.get(4).getPoint().y - clipRect.top),
                    new LandmarkRegions.Segment((int) contourPoints.get(4).getPoint().x - clipRect.left,
                            (int) contourPoints.get(4).getPoint().y - clipRect.top, (int) contourPoints.get(5).getPoint().x - clipRect.left,
                            (int) contourPoints.get(5).getPoint().y - clipRect.top),
                    new LandmarkRegions.Segment((int) contourPoints.get(5).getPoint().x - clipRect.left,
                            (int) contourPoints.get(5).getPoint().y - clipRect.top, (int) contourPoints.get(0).getPoint().x - clipRect.left,
                            (int) contourPoints.get(0).getPoint().y - clipRect.top),
                    new LandmarkRegions.Segment(clipRect.width(), 0, clipRect.width(), clipRect.height())};
            // applySlim overwrites only slots of getSegments, so this set keeps the unmoved
            // outlines.
            processor.setOtherSegments(regions);
        }

        /**
         * reads the acne layer from its temp file into editBitmap
         */
        private void getAcneBitmapFromBuffer() {
            // The acne detail layer has clipRect size and RGB_565, matching what DetailTask wrote.
            // If clipRect changes between writing and reading, the byte counts differ.
            editBitmap = Bitmap.createBitmap(clipRect.width(),
                    clipRect.height(), Bitmap.Config.RGB_565);

            try {

                RandomAccessFile file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp"), "rw");
                FileChannel channel = file.getChannel();

                // The mapping covers rowBytes * height bytes, exactly one RGB_565 bitmap of this
                // size. Mapping READ_WRITE grows a shorter file to that length.
                MappedByteBuffer bffd = channel.map(FileChannel.MapMode.READ_WRITE, 0, editBitmap.getRowBytes() * clipRect.height());

                // Any exception is only printed. editBitmap then keeps the blank pixels it was
                // created with.
                editBitmap.copyPixelsFromBuffer(bffd);
                channel.close();
                file.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * reads the auto beauty detail and smooth layers from their temp files
         */
        private void getAutoBeautyBitmapFromBuffer() {
            // Both auto layers are allocated fresh on each call. AutoBeautyTask wrote dtlSmth.tmp
            // as the detail layer and dstSmth.tmp as the smoothed layer.
            autoDetailBitmap = Bitmap.createBitmap(clipRect.width(),
                    clipRect.height(), Bitmap.Config.RGB_565);
            autoSmoothBitmap = Bitmap.createBitmap(clipRect.width(),
                    clipRect.height(), Bitmap.Config.RGB_565);
            RandomAccessFile file;
            FileChannel channel;
            try {
                file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp"), "rw");
                channel = file.getChannel();
                // The same row-bytes-times-height size SmoothTask and AutoBeautyTask used when
                // writing.
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, autoDetailBitmap.getRowBytes() * clipRect.height());
                autoDetailBitmap.copyPixelsFromBuffer(buffer);
                channel.close();
                file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSmth.tmp"), "rw");
                channel = file.getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, autoSmoothBitmap.getRowBytes() * clipRect.height());

                autoSmoothBitmap.copyPixelsFromBuffer(buffer);
                channel.close();
                file.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * reads the skin detail and smooth layers from their temp files
         */
        private void getSkinBitmapFromBuffer() {
            // Reads the skin layers written by SmoothTask. dtlSkin.tmp holds the detail layer and
            // dstSkin.tmp the smoothed one.
            RandomAccessFile file;
            FileChannel channel;
            MappedByteBuffer buffer;
            try {
                File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSkin.tmp");
                // A bitmap is allocated only when its file has content and no live bitmap exists.
                // Otherwise the existing bitmap is refilled.
                if (f.length() != 0) {
                    if (skinDetailBitmap == null || skinDetailBitmap.isRecycled()) {
                        skinDetailBitmap = Bitmap.createBitmap(clipRect.width(),
                                clipRect.height(), Bitmap.Config.RGB_565);
                    }
                }
                file = new RandomAccessFile(f, "rw");
                channel = file.getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, skinDetailBitmap.getRowBytes() * clipRect.height());
                skinDetailBitmap.copyPixelsFromBuffer(buffer);
                channel.close();

                File f2 = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSkin.tmp");
                if (f2.length() != 0) {
                    if (skinSmoothBitmap == null || skinSmoothBitmap.isRecycled()) {
                        skinSmoothBitmap = Bitmap.createBitmap(clipRect.width(),
                                clipRect.height(), Bitmap.Config.RGB_565);
                    }
                }

                file = new RandomAccessFile(f2, "rw");
                channel = file.getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, skinSmoothBitmap.getRowBytes() * clipRect.height());
                skinSmoothBitmap.copyPixelsFromBuffer(buffer);

                channel.close();
                file.close();

                // Both layers are handed to BitmapUtils.prepareToDraw once loaded, before
                // applySkin draws them.
                BitmapUtils.prepareToDraw(FaceMakeUpActivity.this, skinDetailBitmap);
                BitmapUtils.prepareToDraw(FaceMakeUpActivity.this, skinSmoothBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * blends the auto beauty layers onto the composite at the active filter level
         */
        private void applyAutoBeauty() {
            // Draws over whatever the composite holds, using the same clip rectangle as the pass
            // that made the layers.
            MakeUpHelper.blendSmoothLayers(compositeCanvas, autoSmoothBitmap, autoDetailBitmap, clipRect, currentLevel, blendPaint);
        }

        /**
         * redraws the back bitmap and the cached overlays onto the composite with the current effect,
         * then marks the stored points
         */
        private void drawOverlays() {
            // Makes sure both acne layers exist. A missing one is copied from baseBitmap.
            if (acneBitmap == null || acneBitmap.isRecycled())
                acneBitmap = faceView.baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (blushBitmap == null || blushBitmap.isRecycled())
                blushBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (acneBitmap == null || acneBitmap.isRecycled()) {
                return;
            }
            // The composite restarts from the acne layer with the saved filter. The patches are
            // then drawn over it.
            compositeCanvas.drawBitmap(acneBitmap, 0, 0, basePaint);
            EffectFragment.applyFilter(savedState.filterIndex, compositeBitmap);
            if (blushBitmap == null || blushBitmap.isRecycled()) {
                return;
            }
            Canvas blushCanvas = new Canvas(blushBitmap);

            // Each patch is drawn unfiltered into blushBitmap, which apply commits, and drawn
            // filtered into the composite for display. The filtered copy is freed straight after.
            for (CachedBitmap cachedBitmap : historyList) {

                blushCanvas.drawBitmap(cachedBitmap.bitmap, cachedBitmap.left, cachedBitmap.top, null);
                Bitmap filteredOverlay = cachedBitmap.bitmap.copy(Bitmap.Config.ARGB_8888, true);
                EffectFragment.applyFilter(savedState.filterIndex, filteredOverlay);
                compositeCanvas.drawBitmap(filteredOverlay, cachedBitmap.left, cachedBitmap.top, null);
                filteredOverlay.recycle();
            }
            // With no patches left, blushBitmap is reset to the plain acne layer, so undoing every
            // patch also clears them from the layer that apply commits.
            if (historyList.size() == 0) {
                blushCanvas.drawBitmap(acneBitmap, 0, 0, null);

            }

            // A ring marks each handle currently under a finger.
            for (FaceParams param : selectedPoints) {
                compositeCanvas.drawCircle(param.x,
                        param.y, param.radius, borderPaint);
            }
        }

        /**
         * updates the composite for filter
         */
        private void redrawComposite() {
            // Automatic acne: the composite is rebuilt from acneBitmap, blended with the detail
            // layer at currentLevel, and given the manual patches on top.
            if (acneBitmap == null || acneBitmap.isRecycled())
                acneBitmap = faceView.baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (blushBitmap == null || blushBitmap.isRecycled())
                blushBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (acneBitmap == null || acneBitmap.isRecycled()) {
                return;
            }

            // The composite restarts from the acne layer, so the blend below does not stack on
            // earlier results.
            compositeCanvas.drawBitmap(acneBitmap, 0, 0, basePaint);
            // draw the filtered bitmap
            MakeUpHelper.blendLayer(compositeCanvas, baseBitmap, editBitmap, clipRect, currentLevel, drawPaint);

            for (CachedBitmap cachedBitmap : historyList) {
                compositeCanvas.drawBitmap(cachedBitmap.bitmap, cachedBitmap.left, cachedBitmap.top, null);
            }

            // The composite is written back into acneBitmap and blushBitmap, so later redraws
            // start from the filtered result.
            if (acneBitmap == null || acneBitmap.isRecycled()) {
                return;
            }
            new Canvas(acneBitmap).drawBitmap(compositeBitmap, 0, 0, null);
            if (blushBitmap == null || blushBitmap.isRecycled()) {
                return;
            }
            new Canvas(blushBitmap).drawBitmap(compositeBitmap, 0, 0, null);

        }

        /**
         * The composite and the preview both start as copies of the source, so the first frame
         * shows the photo before any pass has finished.
         */
        BeautyView(Context context) {
            super(context);
            // Both copies are mutable ARGB_8888, because canvases draw into them.
            compositeBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

            compositeCanvas = new Canvas(compositeBitmap);
            previewCanvas = new Canvas(previewBitmap);


            savedState = new LandmarkState();
            basePaint = new Paint();
            scaleMatrix = new Matrix();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            // Used by getCenterOfImage and setScaleMatrix as the image size.
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();

        }

        /**
         * moves the image back into the view, centering each axis on which it is smaller than the view
         */
        private void centerImage() {
            imageRect.set(0, 0, sourceBitmap.getWidth(),
                    sourceBitmap.getHeight());
            viewRect.set(0, 0, viewWidth, viewHeight);
            scaleMatrix.mapRect(imageRect);
            float dx = 0;
            float dy = 0;
            if (viewWidth < imageRect.width()) {
                // close a gap on the left
                if (imageRect.left > viewRect.left)
                    dx = viewRect.left - imageRect.left;
                // close a gap on the right
                if (imageRect.right < viewRect.right)
                    dx = viewRect.right - imageRect.right;
            }
            else {
                // center on the X-axis
                dx = (viewWidth - imageRect.width()) / 2 - imageRect.left;
            }

            if (viewHeight < imageRect.height()) {
                // close a gap at the top
                if (imageRect.top > viewRect.top)
                    dy = viewRect.top - imageRect.top;
                // close a gap at the bottom
                if (imageRect.bottom < viewRect.bottom)
                    dy = viewRect.bottom - imageRect.bottom;
            } else {
                dy = (viewHeight - imageRect.height()) / 2 - imageRect.top;
            }
            // The correction is animated rather than applied at once.
            startTranslate(dx, dy);

        }

        /**
         * Replaces the auto beauty pass. A running pass is cancelled first, and the new one starts
         * from baseBitmap, so it sees the committed image.
         */
        private void startAutoBeautyTask() {
            // cancel(true) also interrupts the worker. The pass checks isCancelled between its
            // steps and skips the rest.
            if (autoActive) {
                autoBeautyTask.cancel(true);
            }
            autoBeautyTask = new AutoBeautyTask(faceView, baseBitmap, "update auto beauty");
            // Runs on the serial executor, like the first auto pass in onFaceDetected.
            autoBeautyTask.execute(new Void[0]);
        }

        /**
         * Same replacement for the skin smoothing pass, run on the thread pool.
         */
        private void startSmoothTask() {
            if (smoothBusy) {
                smoothTask.cancel(true);
            }
            smoothTask = new SmoothTask(faceView, baseBitmap, "update smooth");
            smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Same replacement for the acne detail pass.
         */
        private void startAcneTask() {
            if (acneBusy) {
                acneTask.cancel(true);
            }
            acneTask = new DetailTask(faceView, baseBitmap, "update acne");
            acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * draws the base image onto the composite and blends the skin layers over it
         */
        private void applySkin() {
            // The composite restarts from the base on every call, so smoothing never stacks. At
            // level 0 it stays equal to the base.
            compositeCanvas.drawBitmap(baseBitmap, 0, 0, basePaint);
            if (currentLevel == 0) {

                return;
            }
            MakeUpHelper.blendSmoothLayers(compositeCanvas, skinSmoothBitmap, skinDetailBitmap, clipRect, currentLevel, blendPaint);
        }

        /**
         * lets the effect fragment refresh itself when it asks for it, otherwise copies the composite
         * into the preview bitmap and applies the current effect
         */
        private void renderFilters() {
            {
                if (effectFragment.getParameter().isModified()) {
                    effectFragment.resetParameter();
                    return;
                }
                // The preview is rebuilt from the composite each time, so effects never accumulate
                // on previewBitmap.
                previewCanvas.drawBitmap(compositeBitmap, 0, 0, null);
                EffectFragment.applyFilter(selectedFilterIndex, previewBitmap);
            }
        }

        public void initBase() {
            // The old bitmap is recycled before any check. An early return then leaves a recycled
            // faceBitmap referenced, while baseReady keeps its old value.
            if (faceBitmap != null) faceBitmap.recycle();
            if (clipRect == null || clipRect.width() == 0 || clipRect.height() == 0) return;
            if (clipRect.width() * clipRect.height() <= 0) return;
            // faceBitmap covers the whole clip rectangle. BaseTask paints the colour oval into it,
            // with feathered holes for the eyes, the lips and the corners.
            faceBitmap = Bitmap.createBitmap(clipRect.width(), clipRect.height(), Bitmap.Config.ARGB_8888);
            if (faceBitmap != null && !faceBitmap.isRecycled()) {
                faceCanvas = new Canvas(faceBitmap);
                facePath = new Path();
                // Multiplying by 0 and 1 just gives the crop's four corners, so facePath is the
                // full crop rectangle.
                facePath.moveTo(clipRect.width() * 0, clipRect.height() * 0);
                facePath.lineTo(clipRect.width() * 1, clipRect.height() * 0);
                facePath.lineTo(clipRect.width() * 1, clipRect.height() * 1);
                facePath.lineTo(clipRect.width() * 0, clipRect.height() * 1);
                facePath.lineTo(clipRect.width() * 0, clipRect.height() * 0);
                facePath.close();

                facePaint = new Paint();
                // The blur radius is a sixth of the crop width. Example: a 240-pixel crop blurs by
                // 40.
                facePaint.setMaskFilter(new BlurMaskFilter(clipRect.width() / 6, BlurMaskFilter.Blur.NORMAL));


                // Allocated once, sized for the clip rectangle at that time. BaseTask fills it
                // with faceBitmap's pixels.
                if (facePixels == null)
                    facePixels = new int[clipRect.width() * clipRect.height()];
                fillPaint = new Paint();
                // The mask paths need all three landmark lists. Any missing list returns before
                // baseReady is set.
                if (leftEyePoints == null || leftEyePoints.size() == 0) return;
                leftEyeMaskPath = BeautyUtils.pathFromPoints(leftEyePoints);
                if (rightEyePoints == null || rightEyePoints.size() == 0) return;
                rightEyeMaskPath = BeautyUtils.pathFromPoints(rightEyePoints);
                if (lipPoints == null || lipPoints.size() == 0) return;
                lipMaskPath = BeautyUtils.pathFromPoints(lipPoints);
                // corner triangles of the clip rect
                topLeftCorner = new Path();
                topLeftCorner.moveTo(0, 0);
                topLeftCorner.lineTo(clipRect.width() / 3, 0);
                topLeftCorner.lineTo(0, clipRect.height() / 2);
                topLeftCorner.lineTo(0, 0);
                topLeftCorner.close();

                // The top-right triangle runs from 66 percent of the width to the right edge, and
                // down to half the height.
                topRightCorner = new Path();
                topRightCorner.moveTo(clipRect.width() * 0.66f, 0);
                topRightCorner.lineTo(clipRect.width(), 0);
                topRightCorner.lineTo(clipRect.width(), clipRect.height() / 2);
                topRightCorner.lineTo(clipRect.width() * 0.66f, 0);
                topRightCorner.close();

                // The bottom corner triangles reach half the width along the bottom, and half the
                // height up the side.
                bottomRightCorner = new Path();
                bottomRightCorner.moveTo(clipRect.width(), clipRect.height());
                bottomRightCorner.lineTo(clipRect.width() / 2, clipRect.height());
                bottomRightCorner.lineTo(clipRect.width(), clipRect.height() / 2);
                bottomRightCorner.lineTo(clipRect.width(), clipRect.height());
                bottomRightCorner.close();

                // The bottom-left triangle mirrors the bottom-right one.
                bottomLeftCorner = new Path();
                bottomLeftCorner.moveTo(0, clipRect.height());
                bottomLeftCorner.lineTo(clipRect.width() / 2, clipRect.height());
                bottomLeftCorner.lineTo(0, clipRect.height() / 2);
                bottomLeftCorner.lineTo(0, clipRect.height());
                bottomLeftCorner.close();

                // Landmark paths are in bitmap space and are shifted by the clip origin to match
                // faceBitmap's local coordinates.
                leftEyeMaskPath.offset(-clipRect.left, -clipRect.top);
                rightEyeMaskPath.offset(-clipRect.left, -clipRect.top);
                lipMaskPath.offset(-clipRect.left, -clipRect.top);

                baseReady = true;

            }
        }

        /**
         * Starts a new recentre animation. The pending one is removed first, so two animators
         * never run together.
         */
        public void startTranslate(float dx, float dy) {
            animStep = 0;
            isAnimating = true;
            if (scrollTask != null)
                removeCallbacks(scrollTask);
            scrollTask = new TranslateAnimator(dx, dy);
            post(scrollTask);
        }

        /**
         * Builds both cheek shapes for a blush style. The skin-side outline and the contour-side
         * outline each become a shrunken path inside a padded crop, with its own bitmap and pixel
         * buffer for BlushTask.
         */
        public void initBlush(int type) {
            int blurRadius = 50;
            if (beautyProcessor != null) {
                // The blur radius is a twelfth of the processor's face bounds width, and 50
                // without a processor. Example: a 240-pixel width gives 20.
                blurRadius = beautyProcessor.getBounds().width() / 12;
            }
            // Both landmark lists are required. Without them, nothing changes and blushReady keeps
            // its value.
            if (skinPoints == null || skinPoints.size() == 0) return;
            if (contourPoints == null || contourPoints.size() == 0)
                return;
            List<FaceLandmark> contourList = new ArrayList<>();
            contourList.addAll(contourPoints);

            List<FaceLandmark> skinList = new ArrayList<>();
            skinList.addAll(skinPoints);
            if (skinList.size() == 0 && beautyProcessor != null && beautyProcessor.getSkinPoints().size() != 0)
                skinList.addAll(beautyProcessor.getSkinPoints());

            // Point lists are trimmed per style. PENTELATERAL and HEXAGONAL use all points,
            // QUADRILATERAL drops the first, and TRIANGLE drops the first and the last.
            if (skinList.size() == 0) {
                skinPath = new Path();
            } else if (type == PENTELATERAL || type == HEXAGONAL) {
                skinPath = BeautyUtils.pathFromPoints(skinList);
            } else if (type == QUADRILATERAL) {
                // The copy is trimmed, so the view's own skinPoints are not changed.
                skinList.remove(0);
                skinPath = BeautyUtils.pathFromPoints(skinList);
            } else if (type == TRIANGLE) {
                skinList.remove(0);
                skinList.remove(skinList.size() - 1);
                skinPath = BeautyUtils.pathFromPoints(skinList);
            }
            // The crop is padded by the blur radius, so the blurred edge fits inside skinBitmap.
            skinRect = BeautyUtils.getPaddedBounds(skinPath, baseBitmap, blurRadius);
            // The path moves into crop coordinates. The pivots below subtract the same origin.
            skinPath.offset(-skinRect.left, -skinRect.top);

            if (skinBitmap != null) skinBitmap.recycle();
            skinBitmap = Bitmap.createBitmap(skinRect.width(), skinRect.height(), Bitmap.Config.ARGB_8888);
            if (skinBitmap != null && !skinBitmap.isRecycled()) {
                skinCanvas = new Canvas(skinBitmap);
                blurPaint = new Paint();
                blurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
                Matrix matrix = new Matrix();
                // The path is shrunk around a pivot set per style. For TRIANGLE, the pivot is
                // halfway from trimmed point 0 to point 2 in x, at point 0's height, with scale
                // 0.65 by 0.5.
                if (skinList.size() != 0) {
                    if (type == HEXAGONAL) {
                        matrix.setScale(0.45f, 0.65f, skinList.get(1).getPoint().x + (skinList.get(3).getPoint().x - skinList.get(1).getPoint().x) / 8f - skinRect.left, skinList.get(3).getPoint().y + (skinList.get(1).getPoint().y - skinList.get(3).getPoint().y) / 4f - skinRect.top);
                    } else if (type == QUADRILATERAL) {
                        matrix.setScale(0.45f, 0.55f, skinList.get(1).getPoint().x + (skinList.get(3).getPoint().x - skinList.get(1).getPoint().x) / 4f - skinRect.left, skinList.get(3).getPoint().y + (skinList.get(1).getPoint().y - skinList.get(3).getPoint().y) / 2f - skinRect.top);
                    } else if (type == TRIANGLE) {
                        // Example for TRIANGLE: points 0 and 2 at x 100 and 160, point 0 at y 300,
                        // and a crop origin of (80, 250) give the pivot (130 - 80, 300 - 250) =
                        // (50, 50).
                        matrix.setScale(0.65f, 0.5f, skinList.get(0).getPoint().x + (skinList.get(2).getPoint().x - skinList.get(0).getPoint().x) / 2f - skinRect.left, skinList.get(0).getPoint().y - skinRect.top);
                    } else if (type == PENTELATERAL) {
                        matrix.setScale(0.45f, 0.55f, skinList.get(1).getPoint().x + (skinList.get(4).getPoint().x - skinList.get(1).getPoint().x) / 3f - skinRect.left, skinList.get(1).getPoint().y - skinRect.top);
                    }
                }
                // The shrink keeps the colour inside the crop, so the blur fades out before the
                // crop's edge.
                skinPath.transform(matrix);
                blushPaint = new Paint();
                // Holds skinBitmap's pixels for BlushTask's blend, one int per crop pixel.
                backPixels = new int[skinRect.width() * skinRect.height()];
            } else {
                return;
            }
            if (contourList.size() == 0 && beautyProcessor != null && beautyProcessor.getContourPoints().size() != 0)
                contourList.addAll(beautyProcessor.getContourPoints());
            // The same style rules shape the contour-side cheek. Its pivots are written as a point
            // minus a fraction of the difference, which places them the same way for the other
            // side.
            if (contourList.size() == 0) {
                skinPath2 = new Path();
            } else if (type == PENTELATERAL || type == HEXAGONAL) {
                skinPath2 = BeautyUtils.pathFromPoints(contourList);
            } else if (type == QUADRILATERAL) {
                contourList.remove(0);
                skinPath2 = BeautyUtils.pathFromPoints(contourList);
            } else if (type == TRIANGLE) {
                contourList.remove(0);
                contourList.remove(contourList.size() - 1);
                skinPath2 = BeautyUtils.pathFromPoints(contourList);
            }
            // This crop is also padded by the blur radius.
            skinRect2 = BeautyUtils.getPaddedBounds(skinPath2, baseBitmap, blurRadius);
            skinPath2.offset(-skinRect2.left, -skinRect2.top);
            skinBitmap2 = Bitmap.createBitmap(skinRect2.width(), skinRect2.height(), Bitmap.Config.ARGB_8888);
            if (skinBitmap2 == null || skinBitmap2.isRecycled()) {
                return;
            }
            skinCanvas2 = new Canvas(skinBitmap2);

            // Pivots for the contour side. Example for TRIANGLE: contour points 0 and 2 at x 400
            // and 340 give x = 400 - 60 / 2 = 370, minus the crop's left.
            Matrix matrix2 = new Matrix();
            if (contourList.size() != 0) {
                if (type == HEXAGONAL) {
                    matrix2.setScale(0.45f, 0.65f, contourList.get(1).getPoint().x - (contourList.get(1).getPoint().x - contourList.get(3).getPoint().x) / 8f - skinRect2.left, contourList.get(3).getPoint().y + (contourList.get(1).getPoint().y - contourList.get(3).getPoint().y) / 4f - skinRect2.top);
                } else if (type == QUADRILATERAL) {
                    matrix2.setScale(0.45f, 0.55f, contourList.get(1).getPoint().x - (contourList.get(1).getPoint().x - contourList.get(3).getPoint().x) / 4f - skinRect2.left, contourList.get(3).getPoint().y + (contourList.get(1).getPoint().y - contourList.get(3).getPoint().y) / 2f - skinRect2.top);
                } else if (type == TRIANGLE) {
                    matrix2.setScale(0.65f, 0.5f, contourList.get(0).getPoint().x - (contourList.get(0).getPoint().x - contourList.get(2).getPoint().x) / 2f - skinRect2.left, contourList.get(0).getPoint().y - skinRect2.top);
                } else if (type == PENTELATERAL) {
                    matrix2.setScale(0.45f, 0.55f, contourList.get(1).getPoint().x - (contourList.get(1).getPoint().x - contourList.get(4).getPoint().x) / 3f - skinRect2.left, contourList.get(1).getPoint().y - skinRect2.top);
                }
            }
            skinPath2.transform(matrix2);
            backPixels2 = new int[skinRect2.width() * skinRect2.height()];

            // blushReady is set only if both bitmaps were created. Failing after the first one
            // leaves the skin state half rebuilt and the flag unchanged.
            blushReady = true;
        }

        /**
         * Moves the two jaw points toward each other by strength * 4 / 3000 of their gap, and
         * writes the four segments that join them to their neighbours into slots 0, 5, 7 and 12.
         */
        public void applySlim(LandmarkRegions regions, int strength) {
            // lerp
            float dx1 = skinPoints.get(0).getPoint().x - clipRect.left;
            float dy1 = skinPoints.get(0).getPoint().y - clipRect.top;
            float dx2 = contourPoints.get(0).getPoint().x - clipRect.left;
            float dy2 = contourPoints.get(0).getPoint().y - clipRect.top;
            // Both branches of each pair give the same point, the linear step p1 + (p2 - p1) * t.
            // Example: dx1 20, dx2 220 and strength 25 give t = 1/30, so lastOffset.dx is about
            // 26.67 and anchorOffset.dx about 213.33.
            if (dy1 > dy2)
                lastOffset = new FloatPoint((dx2 - dx1) / 30f * 4 * strength / 100f + dx1, dy1 - (dy1 - dy2) / 30f * 4 * strength / 100f);
            else
                lastOffset = new FloatPoint((dx2 - dx1) / 30f * 4 * strength / 100f + dx1, (dy2 - dy1) / 30f * 4 * strength / 100f + dy1);

            if (dy1 > dy2)
                anchorOffset = new FloatPoint(dx2 - (dx2 - dx1) / 30f * 4 * strength / 100f, dy2 + (dy1 - dy2) / 30f * 4 * strength / 100f);
            else
                anchorOffset = new FloatPoint(dx2 - (dx2 - dx1) / 30f * 4 * strength / 100f, dy2 - (dy2 - dy1) / 30f * 4 * strength / 100f);


            // The skin side runs from the moved point to skin point 1 and from skin point 5 back
            // to it. The contour side does the same with contour points 1 and 5.
            LandmarkRegions.Segment s1 = new LandmarkRegions.Segment((int) lastOffset.dx, (int) lastOffset.dy, (int) skinPoints.get(1).getPoint().x - clipRect.left, (int) skinPoints.get(1).getPoint().y - clipRect.top);
            LandmarkRegions.Segment s2 = new LandmarkRegions.Segment((int) skinPoints.get(5).getPoint().x - clipRect.left, (int) skinPoints.get(5).getPoint().y - clipRect.top, (int) lastOffset.dx, (int) lastOffset.dy);
            LandmarkRegions.Segment s3 = new LandmarkRegions.Segment((int) anchorOffset.dx, (int) anchorOffset.dy, (int) contourPoints.get(1).getPoint().x - clipRect.left, (int) contourPoints.get(1).getPoint().y - clipRect.top);
            LandmarkRegions.Segment s4 = new LandmarkRegions.Segment((int) contourPoints.get(5).getPoint().x - clipRect.left, (int) contourPoints.get(5).getPoint().y - clipRect.top, (int) anchorOffset.dx, (int) anchorOffset.dy);

            // The empty slots must already hold the fixed outline. A missing regions object or a
            // missing slot 1 leads to a rebuild first.
            if (regions == null) {
                regions = new LandmarkRegions();
                setContourRegions(regions);
                setLandmarkRegions(regions);
            } else if (regions.getSegments()[1] == null || regions.getOtherSegments()[1] == null) {
                setContourRegions(regions);
                setLandmarkRegions(regions);
            }
            // Only these four slots change between strengths. The rest keep the unmoved outline.
            regions.getSegments()[0] = s1;
            regions.getSegments()[5] = s2;
            regions.getSegments()[7] = s3;
            regions.getSegments()[12] = s4;
        }

        /**
         * Prepares the iris lenses. The eye outlines give the eye rectangles, the iris centres and
         * the lens size are found once, and each lens rectangle is the eye rectangle grown to hold
         * a lensSize square around the centre.
         */
        public void initEyeColor() {
            if (leftEyePoints == null || leftEyePoints.size() == 0) return;
            if (rightEyePoints == null || rightEyePoints.size() == 0)
                return;
            // The outline paths stay in photo coordinates. EyeColorTask shifts its copies into
            // each lens crop.
            leftEyePath = BeautyUtils.pathFromPoints(leftEyePoints);
            rightEyePath = BeautyUtils.pathFromPoints(rightEyePoints);
            // Each eye rectangle is the bounding box of its outline within baseBitmap.
            leftEyeRect = BeautyUtils.getBounds(leftEyePath, baseBitmap);
            rightEyeRect = BeautyUtils.getBounds(rightEyePath, baseBitmap);

            // This uses the flag of the activity's current faceView rather than this instance.
            // If this view is not that one, the flag it reads and clears belongs to another view.
            // The native iris search runs once, and later calls reuse leftEyeCenter, rightEyeCenter and
            // lensSize. The detectCenter result is an offset inside the eye rect, so the eye
            // rect's left and top are added to it.
            if (FaceMakeUpActivity.this.faceView.needsCenterDetection) {
                FaceMakeUpActivity.this.faceView.needsCenterDetection = false;
                int[] result = BeautyJNI.detectCenter(baseBitmap, leftEyeRect.left, leftEyeRect.top, leftEyeRect.width(), leftEyeRect.height());
                leftEyeCenter = new Point(leftEyeRect.left + result[0], leftEyeRect.top + result[1]);
                int[] result2 = BeautyJNI.detectCenter(baseBitmap, rightEyeRect.left, rightEyeRect.top, rightEyeRect.width(), rightEyeRect.height());
                rightEyeCenter = new Point(rightEyeRect.left + result2[0], rightEyeRect.top + result2[1]);
                // The lens is one and a half times the left eye's height. Example: height 40 gives
                // lensSize 60.
                lensSize = (int) (leftEyeRect.height() * 1.5f);
            }
            // Without a detected centre, the eye rectangle's centre is used.
            if (leftEyeCenter == null && leftEyeRect != null) leftEyeCenter = new Point(leftEyeRect.centerX(), leftEyeRect.centerY());
            // Example: eye rect (100,200)-(180,240), centre (140,220), lensSize 60 give left
            // min(100, 110) = 100, top min(200, 190) = 190, right max(180, 170) = 180, bottom
            // max(240, 250) = 250.
            leftLensRect = new Rect();
            leftLensRect.left = leftEyeRect.left > leftEyeCenter.x - lensSize / 2 ? leftEyeCenter.x - lensSize / 2 : leftEyeRect.left;
            leftLensRect.top = leftEyeRect.top > leftEyeCenter.y - lensSize / 2 ? leftEyeCenter.y - lensSize / 2 : leftEyeRect.top;
            leftLensRect.right = leftEyeRect.right > leftEyeCenter.x + lensSize / 2 ? leftEyeRect.right : leftEyeCenter.x + lensSize / 2;
            leftLensRect.bottom = leftEyeRect.bottom > leftEyeCenter.y + lensSize / 2 ? leftEyeRect.bottom : leftEyeCenter.y + lensSize / 2;

            if (rightEyeCenter == null && rightEyeRect != null) rightEyeCenter = new Point(rightEyeRect.centerX(), rightEyeRect.centerY());
            rightLensRect = new Rect();
            rightLensRect.left = rightEyeRect.left > rightEyeCenter.x - lensSize / 2 ? rightEyeCenter.x - lensSize / 2 : rightEyeRect.left;
            rightLensRect.top = rightEyeRect.top > rightEyeCenter.y - lensSize / 2 ? rightEyeCenter.y - lensSize / 2 : rightEyeRect.top;
            rightLensRect.right = rightEyeRect.right > rightEyeCenter.x + lensSize / 2 ? rightEyeRect.right : rightEyeCenter.x + lensSize / 2;
            rightLensRect.bottom = rightEyeRect.bottom > rightEyeCenter.y + lensSize / 2 ? rightEyeRect.bottom : rightEyeCenter.y + lensSize / 2;
            // inMutable makes the decoded art mutable.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;


            if (maskBitmap != null && !maskBitmap.isRecycled()) maskBitmap.recycle();
            // The lens mask is scaled to a lensSize square. EyeColorTask draws it with DST_IN to
            // feather each lens.
            maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beauty_lens_mask, options);
            maskBitmap = Bitmap.createScaledBitmap(maskBitmap, lensSize, lensSize, false);
            // A copy of the mask's pixels, one int per pixel.
            lensMaskPixels = new int[maskBitmap.getWidth() * maskBitmap.getHeight()];
            maskBitmap.getPixels(lensMaskPixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());

            // This recycle test looks at maskBitmap, which was just created, not at
            // overlayBitmap.
            if (overlayBitmap != null && !maskBitmap.isRecycled()) overlayBitmap.recycle();
            overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beauty_lens, options);
            overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, lensSize, lensSize, false);


            if (leftLensBitmap != null && !leftLensBitmap.isRecycled()) leftLensBitmap.recycle();
            // Each eye gets its own lens bitmap, the size of its lens rectangle. EyeColorTask
            // draws into it on every run.
            leftLensBitmap = Bitmap.createBitmap(leftLensRect.width(), leftLensRect.height(), Bitmap.Config.ARGB_8888);


            if (rightLensBitmap != null && !rightLensBitmap.isRecycled()) rightLensBitmap.recycle();
            rightLensBitmap = Bitmap.createBitmap(rightLensRect.width(), rightLensRect.height(), Bitmap.Config.ARGB_8888);
            // overlayActive is set only when both eye landmark lists are present. An early return
            // leaves any previous lens state in place.
            overlayActive = true;

        }

        /**
         * Builds the lip region from lipPoints as a smooth cubic curve, and prepares a
         * cropped bitmap and paints for it. Nothing is built unless both lipPoints and
         * innerLipPoints are non-empty.
         */
        public void initLip() {
            // Nothing is set unless both lip lists have points. lipReady stays false until the lip
            // bitmap exists.
            if (this.lipPoints != null && this.lipPoints.size() != 0) {
                this.lipPath = BeautyUtils.pathFromPoints(this.lipPoints);
                if (this.innerLipPoints != null && this.innerLipPoints.size() != 0) {
                    this.innerLipPath = BeautyUtils.pathFromPoints(this.innerLipPoints);

                    int i;
                    for (i = this.lipPoints.size() - 2; i < this.lipPoints.size(); ++i) {
                        if (i >= 0) {
                            ControlPoint mid = new ControlPoint();
                            mid.pointX = this.lipPoints.get(i).getPoint().x;
                            mid.pointY = this.lipPoints.get(i).getPoint().y;
                            ControlPoint current1;
                            if (i == 0) {
                                current1 = new ControlPoint();
                                current1.pointX = this.lipPoints.get(i + 1).getPoint().x;
                                current1.pointY = this.lipPoints.get(i + 1).getPoint().y;
                                mid.tangentX = (current1.pointX - mid.pointX) / 3.0F;
                                mid.tangentY = (current1.pointY - mid.pointY) / 3.0F;
                            } else if (i == this.lipPoints.size() - 1) {
                                current1 = new ControlPoint();
                                current1.pointX = this.lipPoints.get(i - 1).getPoint().x;
                                current1.pointY = this.lipPoints.get(i - 1).getPoint().y;
                                mid.tangentX = (mid.pointX - current1.pointX) / 3.0F;
                                mid.tangentY = (mid.pointY - current1.pointY) / 3.0F;
                            } else {
                                ControlPoint control1 = new ControlPoint();
                                current1 = new ControlPoint();
                                control1.pointX = this.lipPoints.get(i + 1).getPoint().x;
                                control1.pointY = this.lipPoints.get(i + 1).getPoint().y;
                                current1.pointX = this.lipPoints.get(i - 1).getPoint().x;
                                current1.pointY = this.lipPoints.get(i - 1).getPoint().y;
                                mid.tangentX = (control1.pointX - current1.pointX) / 3.0F;
                                mid.tangentY = (control1.pointY - current1.pointY) / 3.0F;
                            }
                        }
                    }

                    boolean isFirst = true;
                    for (int i1 = 0; i1 < this.lipPoints.size(); i1++) {
                        ControlPoint current = new ControlPoint();
                        current.pointX = this.lipPoints.get(i1).getPoint().x;
                        current.pointY = this.lipPoints.get(i1).getPoint().y;
                        if (isFirst) {
                            isFirst = false;
                            this.lipPath.moveTo(current.pointX, current.pointY);
                        } else {
                            ControlPoint mid = new ControlPoint();
                            mid.pointX = this.lipPoints.get(i1 - 1).getPoint().x;
                            mid.pointY = this.lipPoints.get(i1 - 1).getPoint().y;
                            this.lipPath.cubicTo(mid.pointX + mid.tangentX, mid.pointY + mid.tangentY, current.pointX - current.tangentX,
                                    current.pointY - current.tangentY, current.pointX, current.pointY);
                        }
                    }

                    // The lip crop is the lip path's bounds padded by 5 pixels within baseBitmap.
                    this.lipRect = BeautyUtils.getPaddedBounds(this.lipPath, this.baseBitmap, 5);
                    // Both paths are shifted into crop-local coordinates. They must be offset by
                    // the same rect so they stay aligned inside lipBitmap.
                    this.lipPath.offset((float) (-this.lipRect.left), (float) (-this.lipRect.top));
                    this.innerLipPath.offset((float) (-this.lipRect.left), (float) (-this.lipRect.top));
                    // The lip colour fill is antialiased and feathered by a 5-pixel blur, so the
                    // tint fades into the skin.
                    this.lipColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    this.lipColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    this.lipColorPaint.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));
                    // The CLEAR paint erases the inner mouth from the lip layer, with a 2-pixel
                    // feather.
                    this.innerLipClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    this.innerLipClearPaint.setColor(Color.TRANSPARENT);
                    this.innerLipClearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    this.innerLipClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    this.innerLipClearPaint.setMaskFilter(new BlurMaskFilter(2.0F, BlurMaskFilter.Blur.NORMAL));
                    // An empty or inverted crop gives a product of 0 or less. Allocating or
                    // reading pixels for it would fail, so the whole step is skipped and lipReady
                    // stays false.
                    if (this.lipRect.width() * this.lipRect.height() > 0) {
                        // lipPixels copies the base under the crop once, at preparation. LipTask
                        // blends every later colour against this copy, and apply refreshes it by
                        // clearing lipReady.
                        this.lipPixels = new int[this.lipRect.width() * this.lipRect.height()];
                        this.baseBitmap.getPixels(this.lipPixels, 0, this.lipRect.width(), this.lipRect.left, this.lipRect.top, this.lipRect.width(), this.lipRect.height());
                        if (this.lipBitmap != null && !this.lipBitmap.isRecycled()) {
                            this.lipBitmap.recycle();
                        }

                        this.lipBitmap = Bitmap.createBitmap(this.lipRect.width(), this.lipRect.height(), Bitmap.Config.ARGB_8888);
                        if (this.lipBitmap != null && !this.lipBitmap.isRecycled()) {
                            this.lipCanvas = new Canvas(this.lipBitmap);
                            this.lipPaint = new Paint();
                            this.lipReady = true;
                        }
                    }

                }
            }
        }

        /**
         * Builds a feathered mask of the innerLipPoints outline inside a 2 px-padded crop. That
         * mask is then combined with the matching base pixels into teethBitmap.
         */
        public void initTeeth() {

            // Nothing is prepared without inner lip points. teethReady then stays false and
            // TeethTask draws nothing.
            if (this.innerLipPoints != null && this.innerLipPoints.size() != 0) {
                Path teethPath = BeautyUtils.pathFromPoints(this.innerLipPoints);

                int i;
                for (i = this.innerLipPoints.size() - 2; i < this.innerLipPoints.size(); ++i) {
                    if (i >= 0) {
                        ControlPoint mid = new ControlPoint();
                        mid.pointX = this.innerLipPoints.get(i).getPoint().x;
                        mid.pointY = this.innerLipPoints.get(i).getPoint().y;
                        ControlPoint current1;
                        if (i == 0) {
                            current1 = new ControlPoint();
                            current1.pointX = this.innerLipPoints.get(i + 1).getPoint().x;
                            current1.pointY = this.innerLipPoints.get(i + 1).getPoint().y;
                            mid.tangentX = (current1.pointX - mid.pointX) / 3.0F;
                            mid.tangentY = (current1.pointY - mid.pointY) / 3.0F;
                        } else if (i == this.innerLipPoints.size() - 1) {
                            current1 = new ControlPoint();
                            current1.pointX = this.innerLipPoints.get(i - 1).getPoint().x;
                            current1.pointY = this.innerLipPoints.get(i - 1).getPoint().y;
                            current1.tangentX = (current1.pointX - current1.pointX) / 3.0F;
                            current1.tangentY = (current1.pointY - current1.pointY) / 3.0F;
                        } else {
                            ControlPoint control1 = new ControlPoint();
                            current1 = new ControlPoint();
                            control1.pointX = this.innerLipPoints.get(i + 1).getPoint().x;
                            control1.pointY = this.innerLipPoints.get(i + 1).getPoint().y;
                            current1.pointX = this.innerLipPoints.get(i - 1).getPoint().x;
                            current1.pointY = this.innerLipPoints.get(i - 1).getPoint().y;
                            current1.tangentX = (control1.pointX - current1.pointX) / 3.0F;
                            current1.tangentY = (control1.pointY - current1.pointY) / 3.0F;
                        }
                    }
                }

                boolean isFirst = true;

                for (i = 0; i < this.innerLipPoints.size(); ++i) {
                    ControlPoint current = new ControlPoint();
                    current.pointX = this.innerLipPoints.get(i).getPoint().x;
                    current.pointY = this.innerLipPoints.get(i).getPoint().y;
                    if (isFirst) {
                        isFirst = false;
                        teethPath.moveTo(current.pointX, current.pointY);
                    } else {
                        ControlPoint mid = new ControlPoint();
                        mid.pointX = this.innerLipPoints.get(i - 1).getPoint().x;
                        mid.pointY = this.innerLipPoints.get(i - 1).getPoint().y;
                        teethPath.cubicTo(mid.pointX + mid.tangentX, mid.pointY + mid.tangentY, mid.pointX - mid.tangentX,
                                mid.pointY - mid.tangentY, mid.pointX, mid.pointY);
                    }
                }

                // The teeth crop is the inner lip outline's bounds padded by 2 pixels.
                this.teethRect = BeautyUtils.getPaddedBounds(teethPath, this.baseBitmap, 2);
                teethPath.offset((float) (-this.teethRect.left), (float) (-this.teethRect.top));
                // The mask is white, filled, and feathered by 5 pixels, so its edge fades when it
                // is combined with the base.
                Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                maskPaint.setColor(Color.WHITE);
                maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                maskPaint.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));
                if (this.teethRect.width() * this.teethRect.height() > 0) {
                    // This buffer holds the source pixels under the crop. Below, maskPixels holds
                    // the mask, and the two arrays must have the same width * height length.
                    int[] sourcePixels = new int[this.teethRect.width() * this.teethRect.height()];
                    this.baseBitmap.getPixels(sourcePixels, 0, this.teethRect.width(), this.teethRect.left, this.teethRect.top, this.teethRect.width(), this.teethRect.height());
                    if (this.teethBitmap != null && !this.teethBitmap.isRecycled()) {
                        this.teethBitmap.recycle();
                    }

                    this.teethBitmap = Bitmap.createBitmap(this.teethRect.width(), this.teethRect.height(), Bitmap.Config.ARGB_8888);
                    if (this.teethBitmap != null && !this.teethBitmap.isRecycled()) {
                        Canvas maskCanvas = new Canvas(this.teethBitmap);
                        maskCanvas.drawPath(teethPath, maskPaint);
                        this.teethPaint = new Paint();
                        // Read from the freshly drawn mask, with the same size as sourcePixels.
                        int[] maskPixels = new int[this.teethRect.width() * this.teethRect.height()];
                        this.teethBitmap.getPixels(maskPixels, 0, this.teethRect.width(), 0, 0, this.teethRect.width(), this.teethRect.height());
                        BeautyUtils.applyMaskPixels(sourcePixels, maskPixels);
                        // The combined result is written back into the mask bitmap in place, so
                        // teethBitmap holds the masked pixels rather than the bare mask.
                        this.teethBitmap.setPixels(maskPixels, 0, this.teethRect.width(), 0, 0, this.teethRect.width(), this.teethRect.height());
                        this.teethReady = true;
                    }
                }
            }
        }

        /**
         * Builds the eye bag regions from eyeBagPoints and, when present, rightEyeBagPoints. Each is
         * interpolated before it becomes a path, and each path is stored relative to its own 5
         * px-padded bounds. eyeBagReady is set even when eyeBagPoints is empty.
         */
        public void initEyeBag() {
            this.eyeBagReady = true;
            // SRC_IN makes edgePaint draw only where a shape already exists. EyeBagTask passes it
            // to blendRegion.
            this.edgePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            this.eyeBagPaint.setColor(Color.WHITE);
            this.eyeBagPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.eyeBagPaint.setAntiAlias(true);
            if (this.eyeBagPoints != null && this.eyeBagPoints.size() != 0) {
                // The outline is densified by FaceLandmark.interpolate before it becomes a path.
                // Each path is measured against baseBitmap.
                this.leftEyeBagPath = BeautyUtils.pathFromPoints(FaceLandmark.interpolate(this.eyeBagPoints, 2, 20, false));
                this.leftEyeBagRect = BeautyUtils.getPaddedBounds(this.leftEyeBagPath, this.baseBitmap, 5);
                this.leftEyeBagPath.offset((float) (-this.leftEyeBagRect.left), (float) (-this.leftEyeBagRect.top));

                if (this.rightEyeBagPoints != null && this.rightEyeBagPoints.size() != 0) {
                    this.rightEyeBagPath = BeautyUtils.pathFromPoints(FaceLandmark.interpolate(this.rightEyeBagPoints, 2, 20, false));
                    this.rightEyeBagRect = BeautyUtils.getPaddedBounds(this.rightEyeBagPath, this.baseBitmap, 5);
                    this.rightEyeBagPath.offset((float) (-this.rightEyeBagRect.left), (float) (-this.rightEyeBagRect.top));
                }

            }
        }

        /**
         * Sets the two eye areas that EnlargeTask works in. enlargeReady is set without checking
         * the results.
         */
        public void initEnlarge() {
            // Each rectangle comes from that eye's outline together with acnePoints, limited to
            // sourceBitmap.
            this.leftEnlargeRect = BeautyUtils.getRegionBounds(this.leftEyePoints, this.acnePoints, FaceMakeUpActivity.this.sourceBitmap);
            this.rightEnlargeRect = BeautyUtils.getRegionBounds(this.rightEyePoints, this.acnePoints, FaceMakeUpActivity.this.sourceBitmap);
            this.enlargeReady = true;
        }

        /**
         * Prepares the two eye crops that BrightenTask lightens. brightenReady is set first, so
         * the preparation is not repeated even when the outlines are missing.
         */
        public void initBrighten() {
            // Without both outlines, no bitmaps are made, and BrightenTask skips drawing because
            // it requires both.
            this.brightenReady = true;
            this.edgePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (this.leftEyePoints != null && this.leftEyePoints.size() != 0) {
                // The outline is smoothed with FaceLandmark.smooth before it becomes a path. Its
                // bounds are measured in photo coordinates.
                this.leftBrightenPath = BeautyUtils.createSmoothPath(FaceLandmark.smooth(this.leftEyePoints, 2, 20));
                this.leftBrightenRect = BeautyUtils.getBounds(this.leftBrightenPath, this.baseBitmap);
                if (this.rightEyePoints != null && this.rightEyePoints.size() != 0) {
                    this.rightBrightenPath = BeautyUtils.createSmoothPath(FaceLandmark.smooth(this.rightEyePoints, 2, 20));
                    this.rightBrightenRect = BeautyUtils.getBounds(this.rightBrightenPath, this.baseBitmap);
                    // Each crop is filled through drawRegion with that eye's average colour, as
                    // drawMaskedRegions does.
                    this.brushPaint.setColor(BeautyUtils.averageColor(this.baseBitmap, this.leftBrightenRect));
                    // The width and height come straight from leftBrightenRect, so an empty rect here
                    // makes createBitmap throw.
                    this.leftBrightenBitmap = Bitmap.createBitmap(this.leftBrightenRect.width(), this.leftBrightenRect.height(), Bitmap.Config.ARGB_8888);
                    BeautyUtils.drawRegion(this.scratchCanvas, this.leftBrightenPath, this.leftBrightenRect, this.baseBitmap, this.leftBrightenBitmap, this.brushPaint);
                    this.brushPaint.setColor(BeautyUtils.averageColor(this.baseBitmap, this.rightBrightenRect));
                    this.rightBrightenBitmap = Bitmap.createBitmap(this.rightBrightenRect.width(), this.rightBrightenRect.height(), Bitmap.Config.ARGB_8888);
                    BeautyUtils.drawRegion(this.scratchCanvas, this.rightBrightenPath, this.rightBrightenRect, this.baseBitmap, this.rightBrightenBitmap, this.brushPaint);
                    // The paths stay in photo coordinates for drawRegion and become crop-local
                    // only afterwards, the form in which BrightenTask draws them.
                    this.leftBrightenPath.offset((float) (-this.leftBrightenRect.left), (float) (-this.leftBrightenRect.top));
                    this.rightBrightenPath.offset((float) (-this.rightBrightenRect.left), (float) (-this.rightBrightenRect.top));
                }

            }
        }

        /**
         * Maps the centre of a imageWidth x imageHeight area through scaleMatrix into view
         * coordinates. The returned PointF is reused on every call, so callers must copy it if
         * they keep it.
         */
        PointF getCenterOfImage() {
            if (this.centerPoint == null) {
                this.centerPoint = new PointF();
            }

            if (this.centerCoords == null) {
                this.centerCoords = new float[2];
            }

            this.centerCoords[0] = (float) this.imageWidth / 2.0F;
            this.centerCoords[1] = (float) this.imageHeight / 2.0F;
            this.scaleMatrix.mapPoints(this.centerCoords);
            this.centerPoint.set(this.centerCoords[0], this.centerCoords[1]);
            return this.centerPoint;
        }

        /**
         * Scale of scaleMatrix regardless of rotation, taken as the length of the first column.
         * Example: after a 90-degree turn at scale s, MSCALE_X is 0 and MSKEW_Y is s, which gives
         * s.
         */
        float getScale() {
            this.scaleMatrix.getValues(this.matrixBuffer);
            // A degenerate matrix reports 1, so callers never divide by 0.
            float scale = (float) Math.sqrt(this.matrixBuffer[Matrix.MSCALE_X] * this.matrixBuffer[Matrix.MSCALE_X] + this.matrixBuffer[Matrix.MSKEW_Y] * this.matrixBuffer[Matrix.MSKEW_Y]);
            return scale <= 0.0F ? 1.0F : scale;
        }

        /**
         * Builds fresh slim regions from the current landmarks. The two setters check the lists,
         * so empty lists leave the segment slots null.
         */
        public void initSlim() {
            this.slimReady = true;
            this.slimRegions = new LandmarkRegions();
            this.setContourRegions(this.slimRegions);
            this.setLandmarkRegions(this.slimRegions);
        }

        /**
         * Runs once a face is found. It sets up the magnifiers, the paints and the empty handle
         * and patch sets, and creates inverseMatrix, which enables touch handling.
         */
        public void initLayout() {
            this.layoutReady = true;
            // Magnifier zones are sized from the display width. The photo width is used when the
            // display size is unknown.
            if (FaceMakeUpActivity.this.displayWidth != 0) {
                this.magnifierSize = FaceMakeUpActivity.this.displayWidth / 6;
            } else {
                this.magnifierSize = FaceMakeUpActivity.this.sourceBitmap.getWidth() / 6;
            }

            // The left zone is a square of side 2 * magnifierSize in the top-left corner.
            this.leftMagnifierRect = new Rect(0, 0, this.magnifierSize * 2, this.magnifierSize * 2);
            // The right zone sits at the right edge of displayWidth. When displayWidth is 0, its
            // left edge is negative.
            this.rightMagnifierRect = new Rect(FaceMakeUpActivity.this.displayWidth - this.magnifierSize * 2, 0, FaceMakeUpActivity.this.displayWidth, this.magnifierSize * 2);
            this.magnifierSourceRect = new RectF();
            this.magnifierDestRect = new RectF();
            this.magnifierBounds = new Rect();
            // The accent outline is used for handle rims, and for the rings drawn by drawOverlays.
            this.borderPaint = new Paint();
            this.borderPaint.setColor(getResources().getColor(vim.lab.beautycamera.R.color.colorAccent));
            this.borderPaint.setStrokeWidth(4.0F);
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setAntiAlias(true);
            // These sets are replaced whenever landmark editing starts. historyList keeps the
            // order in which acne patches are brushed.
            this.selectedPoints = new HashSet<>(1);
            this.historyList = new LinkedHashSet<>(1);
            this.touchedPoints = new SparseArray<>(1);
            this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A semi-transparent black, used under the eye centre markers.
            this.shadowPaint.setColor(0x66000000);
            // inverseMatrix must exist before onTouchEvent does anything. toImagePoint recomputes
            // it on each use.
            this.inverseMatrix = new Matrix();
            this.scaleMatrix.invert(this.inverseMatrix);
        }

        /**
         * Draws the preview through scaleMatrix, then the landmark handles and the magnifiers.
         */
        @Override
        public void onDraw(Canvas canvas) {
            // While compare is held, the photo before the open tool is shown. With no tool open,
            // or a fragment adjustment pending, that is the untouched source.
            if (this.isShowingBefore) {
                if (FaceMakeUpActivity.this.currentTool.equals(Tool.APPLY) || FaceMakeUpActivity.this.currentTool.equals(Tool.CANCEL)
                        || FaceMakeUpActivity.this.currentTool.equals(Tool.NONE)) {
                    // With no tool open there is nothing to compare against except the original,
                    // so the raw source is drawn.
                    canvas.drawBitmap(FaceMakeUpActivity.this.sourceBitmap, this.scaleMatrix, this.basePaint);
                    return;
                }

                if (FaceMakeUpActivity.this.effectFragment.getParameter().isModified()) {
                    canvas.drawBitmap(FaceMakeUpActivity.this.sourceBitmap, this.scaleMatrix, this.basePaint);
                    return;
                }
                // The base copy is redrawn over previewBitmap before the filter runs, so the
                // filter never compounds on the previous frame.
                this.previewCanvas.drawBitmap(baseBitmap, 0.0F, 0.0F, null);
                EffectFragment.applyFilter(this.savedState.filterIndex, previewBitmap);
            }
            // previewBitmap is always drawn. In compare mode it was just rebuilt from the base,
            // otherwise it holds the composite with its filter.
            canvas.drawBitmap(previewBitmap, this.scaleMatrix, this.basePaint);
            if (this.touchPoints != null) {
                for (FaceParams params : this.touchPoints) {
                    // Handles are stored in photo coordinates and mapped through the view matrix.
                    // Each radius is mapped too, so dots scale with zoom.
                    float[] point = new float[]{params.x, params.y};
                    FaceMakeUpActivity.this.faceView.scaleMatrix.mapPoints(point);
                    this.dotPaint.setColor(params.color);
                    // An index of -1 draws a brush marker: a shadow at half the brush radius and a
                    // dot at one tenth of it. Every other index is drawn as a filled and outlined
                    // circle of its own radius.
                    if (params.index == -1) {
                        canvas.drawCircle(point[0], point[1], this.scaleMatrix.mapRadius((float) (this.brushRadius / 2)), this.shadowPaint);
                        canvas.drawCircle(point[0], point[1], this.scaleMatrix.mapRadius((float) (this.brushRadius / 10)), this.dotPaint);
                        continue;
                    }
                    canvas.drawCircle(point[0], point[1], this.scaleMatrix.mapRadius((float) params.radius), this.dotPaint);
                    canvas.drawCircle(point[0], point[1], this.scaleMatrix.mapRadius((float) params.radius), this.borderPaint);
                }
            }

            // One magnifier is drawn for each handle under a finger.
            if (this.selectedPoints != null) {
                for (FaceParams params : this.selectedPoints) {
                    drawTouchArea(canvas, params.x, params.y);
                }
            }
        }

        /**
         * The size is shared with the activity, and the image is refitted to the new view size.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            FaceMakeUpActivity.this.viewWidth = w;
            FaceMakeUpActivity.this.viewHeight = h;
            this.updateMatrix(w, h);
        }

        /**
         * Ignores touches until initLayout has run. It then feeds pinch zoom and the open tool,
         * and finally handles panning and recentring.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // inverseMatrix stays null until a face is found, so before that every touch is
            // consumed without effect.
            if (this.inverseMatrix != null) {
                // The scale detector sees every event, so a pinch works whatever tool is open.
                this.scaleDetector.onTouchEvent(event);
                // Landmark dragging and the manual acne brush get the raw event first, before the
                // panning logic below.
                if (FaceMakeUpActivity.this.currentTool.equals(Tool.LANDMARK)) {
                    this.dragLandmark(event);
                } else if (FaceMakeUpActivity.this.currentTool.equals(Tool.ACNE) && this.manualActive) {
                    this.brushAcne(event);
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // A new gesture records its start. For tools other than acne and landmark
                    // editing, DOWN ends here, so the image can be panned.
                    case MotionEvent.ACTION_DOWN:
                        this.touchMoved = false;
                        this.touchStartX = event.getX();
                        this.touchStartY = event.getY();
                        this.activePointerId = event.getPointerId(0);
                        if (!FaceMakeUpActivity.this.currentTool.equals(Tool.ACNE) &&
                                !FaceMakeUpActivity.this.currentTool.equals(Tool.LANDMARK)) {
                            return true;
                        }
                        // fall through
                    case MotionEvent.ACTION_UP:
                        // Releasing the finger snaps the image back into the view, with an
                        // animation.
                        this.centerImage();
                        // The active pointer is reset to 1, the value the pointer-up check
                        // compares against.
                        this.activePointerId = 1;
                        if (!FaceMakeUpActivity.this.currentTool.equals(Tool.ACNE) &&
                                FaceMakeUpActivity.this.currentTool.equals(Tool.LANDMARK)) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // One finger pans the image, unless it brushes acne or drags a handle.
                        if (event.getPointerCount() == 1 && !this.scaleDetector.isInProgress()
                                && !FaceMakeUpActivity.this.currentTool.equals(Tool.LANDMARK)
                                && !(FaceMakeUpActivity.this.currentTool.equals(Tool.ACNE) && this.manualActive)) {
                            // Moves the image by the finger's movement since the last event.
                            this.scaleMatrix.postTranslate(event.getX() - this.touchStartX, event.getY() - this.touchStartY);
                            this.touchMoved = true;
                            this.invalidate();
                        }
                        // The reference point moves on every MOVE, even when no pan happens, so a
                        // pan starting later does not jump.
                        this.touchStartX = event.getX();
                        this.touchStartY = event.getY();
                        break;
                    // A cancelled gesture only resets the pointer id.
                    case MotionEvent.ACTION_CANCEL:
                        this.activePointerId = 1;
                        return true;
                    // With fewer than two pointers, the image is recentred. Every branch consumes
                    // the event.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (event.getPointerCount() < 2) {
                            this.centerImage();
                            this.activePointerId = 1;
                            if (!FaceMakeUpActivity.this.currentTool.equals(Tool.ACNE) &&
                                    !FaceMakeUpActivity.this.currentTool.equals(Tool.LANDMARK)) {
                                return true;
                            }
                        }
                        return true;
                    // Every outcome returns true, so the event is consumed.
                    case MotionEvent.ACTION_POINTER_UP:
                        if (event.getPointerId(1) != this.activePointerId && !FaceMakeUpActivity.this.currentTool.equals(Tool.ACNE)) {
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

        /**
         * Applies one view transform: 0 fits and centres, 1 refits through updateMatrix, 2 and 3
         * rotate by +90 and -90 degrees about the image centre, 4 and 5 flip horizontally and
         * vertically. Other values only redraw.
         */
        public void setScaleMatrix(int type) {
            // The centre is taken before any change. Types 2 to 5 use it as the pivot.
            PointF imageCenter = getCenterOfImage();
            if (type == 0) {
                scaleMatrix.reset();
                // Fit scale is the smaller of the two ratios. Example: a 1080x1500 view and a
                // 2000x3000 image give min(0.54, 0.5) = 0.5, the scaled image is 1000x1500, and
                // the offsets are 40 and 0.
                float fitScale = Math.min((float) FaceMakeUpActivity.this.viewWidth / this.imageWidth, (float) FaceMakeUpActivity.this.viewHeight / this.imageHeight);
                float wDelta = (FaceMakeUpActivity.this.viewWidth - this.imageWidth * fitScale) / 2.0f;
                float hDelta = (FaceMakeUpActivity.this.viewHeight - this.imageHeight * fitScale) / 2.0f;
                scaleMatrix.postScale(fitScale, fitScale);
                scaleMatrix.postTranslate(((float) this.offsetX) + wDelta, ((float) this.offsetY) + hDelta);
            } else if (type == 1) {
                // Refitting also updates imageScale.
                updateMatrix(FaceMakeUpActivity.this.viewWidth, FaceMakeUpActivity.this.viewHeight);
            } else if (type == 3) {
                // Rotation and flipping build on the current matrix, so repeated taps add up.
                scaleMatrix.postRotate(-90.0f, imageCenter.x, imageCenter.y);
            } else if (type == 2) {
                scaleMatrix.postRotate(90.0f, imageCenter.x, imageCenter.y);
            } else if (type == 4) {
                // A negative scale on one axis mirrors the image in place around its centre.
                scaleMatrix.postScale(-1.0f, 1.0f, imageCenter.x, imageCenter.y);
            } else if (type == 5) {
                scaleMatrix.postScale(1.0f, -1.0f, imageCenter.x, imageCenter.y);
            }
            postInvalidate();
        }

        /**
         * Restarts the auto beauty, smoothing and acne passes, so their layers follow the applied
         * photo.
         */
        void renderBeauty() {
            startAutoBeautyTask();
            startSmoothTask();
            startAcneTask();
        }

        /**
         * Marks every make-up region stale, so each tool rebuilds it from the applied photo the
         * next time it is used.
         */
        void invalidateMakeup() {
            slimReady = false;
            eyeBagReady = false;
            enlargeReady = false;
            brightenReady = false;
            baseReady = false;
            teethReady = false;
            resetLipLayer();
            resetEyeColorLayer();
            resetBlushLayer();
        }

        void resetLipLayer() {
            lipReady = false;
        }

        void resetEyeColorLayer() {
            overlayActive = false;
        }

        void resetBlushLayer() {
            blushReady = false;
        }

        /**
         * Prepares the manual acne brush, a soft white dab that masks each healed patch.
         */
        void initBrush() {
            // brushSizeSet tells onAdClosed case 16 that brushSize is valid, so it can set the
            // slider from it.
            brushSizeSet = true;
            acneBrushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            acneBrushPaint.setColor(Color.WHITE);
            acneBrushPaint.setMaskFilter(new BlurMaskFilter(4.0f, BlurMaskFilter.Blur.NORMAL));
        }

        /**
         * Fits the image into the w x h view, centred, and keeps the image scale in step with it.
         */
        public void updateMatrix(int w, int h) {
            FaceMakeUpActivity.this.viewWidth = w;
            FaceMakeUpActivity.this.viewHeight = h;
            setScaleMatrix(0);
            // imageScale is read right after fitting. Example: a fit scale of 0.5 makes a 17-pixel
            // screen brush 34 photo pixels.
            imageScale = getScale();
        }

        /**
         * Draws the magnifier of a touched handle: the area around the image point (x, y), twice
         * as large, in the top corner away from the finger.
         */
        private void drawTouchArea(Canvas canvas, float x, float y) {
            float[] point = new float[]{x, y};
            scaleMatrix.mapPoints(point);
            // The magnifier goes to the side away from the finger. A touch in the left half uses
            // the right zone.
            Rect target = point[0] < getWidth() / 2 ? rightMagnifierRect : leftMagnifierRect;
            // half is in photo pixels. Example: magnifierSize 180 at scale 0.5 gives 180, so a
            // 360-pixel photo square fills the 360-pixel zone, twice its size on screen.
            float half = magnifierSize / 2.0f / getScale();
            magnifierSourceRect.set(x - half, y - half, x + half, y + half);
            magnifierSourceRect.round(magnifierBounds);
            magnifierDestRect.set(target);
            canvas.drawBitmap(previewBitmap, magnifierBounds, magnifierDestRect, null);
            canvas.drawCircle(magnifierDestRect.centerX(), magnifierDestRect.centerY(), 3.0f, magnifierPaint);
        }

        /**
         * Maps a touch into image coordinates through the inverse of scaleMatrix.
         */
        private float[] toImagePoint(MotionEvent event) {
            float[] point = new float[]{event.getX(), event.getY()};
            // The inverse is recomputed from the current matrix each time, because zoom and pan
            // change it between events.
            scaleMatrix.invert(inverseMatrix);
            inverseMatrix.mapPoints(point);
            return point;
        }

        /**
         * The manual acne brush: each touched point adds a healed patch to the history, and
         * lifting the finger redraws the stack.
         */
        private void brushAcne(MotionEvent event) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            // Brushing uses one finger only. A second finger leaves the event to pinch zoom.
            if (event.getPointerCount() > 1) {
                return;
            }
            // Every touched position adds a patch, so a stroke stacks overlapping patches.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                float[] point = toImagePoint(event);
                addAcnePatch(point[0], point[1]);
            } else if (action == MotionEvent.ACTION_UP) {
                // The redraw happens once per stroke, when the finger lifts, rather than on every
                // move.
                drawOverlays();
                renderFilters();
                undoButton.setImageResource(R.drawable.beauty_ic_undo);
                invalidate();
            }
        }

        /**
         * Heals the brushSize circle around (x, y): the area is scaled down and up again, which
         * smooths the spot away, and the soft dab keeps the patch's edge from showing.
         */
        private void addAcnePatch(float x, float y) {
            // The patch covers a square of twice brushSize around the touch, clipped to the photo.
            Rect rect = new Rect((int) x - brushSize, (int) y - brushSize, (int) x + brushSize, (int) y + brushSize);
            // Nothing is added when the brush size is not positive or the square lies entirely
            // outside the photo.
            if (brushSize <= 0 || !rect.intersect(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight())) {
                return;
            }
            // Patches are cut from the acne layer when it is available, otherwise from the
            // committed photo.
            Bitmap source = acneBitmap != null && !acneBitmap.isRecycled() ? acneBitmap : baseBitmap;
            Bitmap crop = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
            // Scaling down by 8 and back up with filtering blurs the crop. Example: brushSize 24
            // gives a 48x48 crop, reduced to 6x6 and enlarged again.
            Bitmap small = Bitmap.createScaledBitmap(crop, Math.max(1, rect.width() / 8), Math.max(1, rect.height() / 8), true);
            Bitmap healed = Bitmap.createScaledBitmap(small, rect.width(), rect.height(), true);
            CachedBitmap cachedBitmap = new CachedBitmap();
            cachedBitmap.bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            cachedBitmap.left = rect.left;
            cachedBitmap.top = rect.top;
            Canvas canvas = new Canvas(cachedBitmap.bitmap);
            // The dab is centred on the touch within the patch, at 80 percent of the brush size.
            // With its 4-pixel blur, the edge fades.
            canvas.drawCircle(x - rect.left, y - rect.top, brushSize * 0.8f, acneBrushPaint);
            Paint srcInPaint = new Paint();
            // SRC_IN keeps the blurred pixels only where the dab was drawn, so each patch is a
            // soft disc.
            srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(healed, 0, 0, srcInPaint);
            // The patch joins the history. It is drawn at its stored corner by drawOverlays and
            // redrawComposite.
            historyList.add(cachedBitmap);
        }

        /**
         * Landmark editing: a touch picks the nearest handle within reach, moving drags it with
         * the landmark it stands for, and lifting the finger lets it go.
         */
        private void dragLandmark(MotionEvent event) {
            // Does nothing outside a landmark session, when no handles exist.
            if (touchPoints == null) {
                return;
            }
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            float[] point = toImagePoint(event);
            if (action == MotionEvent.ACTION_DOWN) {
                FaceParams nearest = null;
                // The reach is 40 screen pixels converted to photo pixels. Example: at scale 0.5
                // it is 80, and distances are compared squared.
                float reach = 40.0f / getScale();
                float best = reach * reach;
                for (FaceParams params : touchPoints) {
                    float distance = (params.x - point[0]) * (params.x - point[0]) + (params.y - point[1]) * (params.y - point[1]);
                    // <= lets a later handle at the same distance win, so the last added of two
                    // equally close handles is picked.
                    if (distance <= best) {
                        best = distance;
                        nearest = params;
                    }
                }
                if (nearest != null) {
                    // The handle is tied to the first pointer's id, so MOVE events for that
                    // pointer drag it.
                    touchedPoints.put(event.getPointerId(0), nearest);
                    selectedPoints.add(nearest);
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Moving a finger that grabbed nothing changes nothing.
                FaceParams params = touchedPoints.get(event.getPointerId(0));
                if (params != null) {
                    params.x = (int) point[0];
                    params.y = (int) point[1];
                    moveLandmark(params);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Lifting or cancelling releases every handle, which also removes their
                // magnifiers.
                touchedPoints.clear();
                selectedPoints.clear();
            }
            invalidate();
        }

        /**
         * Moves what a handle stands for: an eye centre for index -1, otherwise the landmark with
         * the handle's index, which is replaced so that the copies kept in savedState stay as they
         * were for cancel.
         */
        private void moveLandmark(FaceParams params) {
            // An eye centre handle is matched to the eye whose saved centre equals its start
            // position.
            if (params.index == -1) {
                // savedState holds the centres as they were when editing began, which are also the
                // handles' start positions.
                Point center = params.startX == savedState.leftEyeCenter.x && params.startY == savedState.leftEyeCenter.y ? leftEyeCenter : rightEyeCenter;
                center.set(params.x, params.y);
                return;
            }
            // All four outline lists are searched, and every landmark with the handle's index is
            // replaced by one at the new position.
            for (List<FaceLandmark> points : Arrays.asList(leftEyePoints, rightEyePoints, lipPoints, innerLipPoints)) {
                for (int i = 0; i < points.size(); i++) {
                    if (points.get(i).getIndex() == params.index) {
                        points.set(i, new FaceLandmark(params.x, params.y, params.index));
                    }
                }
            }
        }
    }


    /**
     * Records seek bar values as they change, and does the work for the open tool when the drag
     * ends.
     */
    class StrengthSeekListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Last progress for any tool other than landmark editing. onStopTrackingTouch turns it
         * into currentLevel.
         */
        int pendingValue;
        /**
         * Last progress while landmark editing. It sets the eye centre marker size.
         */
        int landmarkValue;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The value is stored by the current tool, so programmatic setProgress calls made
            // before a tool switch land in pendingValue.
            if (FaceMakeUpActivity.this.currentTool.equals(Tool.LANDMARK)) {
                this.landmarkValue = progress;
            } else {
                this.pendingValue = progress;
            }

            switch (FaceMakeUpActivity.this.currentTool) {
                case LANDMARK:
                    // The marker size follows the bar live. Example: a left eye height of 40 and
                    // value 12 give 40 * (1 + 12/25) = 59 pixels.
                    FaceMakeUpActivity.this.faceView.brushRadius = (int) (((float) FaceMakeUpActivity.this.faceView.leftEyeRect.height()) * (1.0f + ((float) this.landmarkValue) / 25.0f));
                    FaceMakeUpActivity.this.faceView.invalidate();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * The work for the open tool runs once the drag ends. Each tool sets currentLevel from
         * pendingValue, prepares its region if needed, and starts its task. Without a face, it
         * shows R.string.detectFailed.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Editing proceeds when detection has finished, or when it ended with no face. While
            // detection is running, the else branch resets the bars and shows the loading dialog.
            if (!FaceMakeUpActivity.this.detectionPending || !FaceMakeUpActivity.this.faceFound) {
                switch (FaceMakeUpActivity.this.currentTool) {
                    // Landmark editing recomputes the lens rectangles from the possibly moved eye
                    // centres, and redraws the eye colour when that tool opened the session.
                    case LANDMARK:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.brushRadius = (int) (((float) FaceMakeUpActivity.this.faceView.leftEyeRect.height()) * (1.0f + ((float) this.landmarkValue) / 25.0f));
                            // Only eye colour uses the marker size.
                            if (FaceMakeUpActivity.this.previousTool.equals(Tool.EYECOLOR)) {
                                FaceMakeUpActivity.this.faceView.initEyeColor();
                                new EyeColorTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            }
                            return;
                        }
                        Toast t = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, t.getXOffset() / 2, t.getYOffset() / 2);
                        t.show();
                        return;
                    // Auto beauty: the layers come from dstSmth.tmp and dtlSmth.tmp and are
                    // blended at the new level.
                    case AUTO:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            // While the pass is running, its layers are not ready. The change is
                            // queued, and onSmoothDone applies it.
                            if (FaceMakeUpActivity.this.autoActive) {
                                FaceMakeUpActivity.this.autoQueued = true;
                                FaceMakeUpActivity.this.beautifyDialog.show();
                                return;
                            }
                            // Reading the layers from file is how the result of the background
                            // pass reaches this thread.
                            FaceMakeUpActivity.this.faceView.getAutoBeautyBitmapFromBuffer();
                            FaceMakeUpActivity.this.beautifyDialog.show();
                            // The dialog is closed about 250 ms later by AutoDismisser.
                            new Thread(new AutoDismisser()).start();
                            if (FaceMakeUpActivity.this.autoBeautyShown) {
                                FaceMakeUpActivity.this.faceView.applyAutoBeauty();
                                FaceMakeUpActivity.this.faceView.renderFilters();
                                FaceMakeUpActivity.this.faceView.invalidate();
                                return;
                            }
                            FaceMakeUpActivity.this.faceView.applyAutoBeauty();
                            FaceMakeUpActivity.this.faceView.renderFilters();
                            FaceMakeUpActivity.this.faceView.invalidate();
                            return;
                        }
                        Toast t2 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t2.setGravity(Gravity.CENTER, t2.getXOffset() / 2, t2.getYOffset() / 2);
                        t2.show();
                        return;
                    case FILTER:
                    case SKIN:
                        // Skin uses the same file handover as auto, with the dstSkin.tmp and
                        // dtlSkin.tmp layers.
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            // Same queuing as auto: while a skin pass is busy, smoothQueued marks
                            // that another pass is needed.
                            if (FaceMakeUpActivity.this.smoothBusy) {
                                FaceMakeUpActivity.this.smoothQueued = true;
                                FaceMakeUpActivity.this.smoothDialog.show();
                                return;
                            }
                            // The skin layers are reloaded on every release, because SmoothTask
                            // recycles its bitmaps after writing them.
                            FaceMakeUpActivity.this.faceView.getSkinBitmapFromBuffer();
                            FaceMakeUpActivity.this.smoothDialog.show();
                            new Thread(new SkinDismisser()).start();
                            FaceMakeUpActivity.this.faceView.applySkin();
                            FaceMakeUpActivity.this.faceView.renderFilters();
                            FaceMakeUpActivity.this.faceView.invalidate();
                            return;
                        }
                        Toast t3 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t3.setGravity(Gravity.CENTER, t3.getXOffset() / 2, t3.getYOffset() / 2);
                        t3.show();
                        return;
                    // Slim builds its regions on first use, moves the jaw points for any nonzero
                    // level, and then warps the composite.
                    case SLIM:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            // initSlim rebuilds the regions from the current landmarks.
                            if (!FaceMakeUpActivity.this.faceView.slimReady) {
                                FaceMakeUpActivity.this.faceView.initSlim();
                            }
                            // At level 0 the segments keep whatever applySlim last wrote.
                            if (this.pendingValue != 0 && FaceMakeUpActivity.this.faceView.slimRegions.getOtherSegments() != null
                                    && FaceMakeUpActivity.this.faceView.slimRegions.getSegments() != null) {
                                FaceMakeUpActivity.this.faceView.applySlim(FaceMakeUpActivity.this.faceView.slimRegions, this.pendingValue);
                            }
                            // Runs with the dialog message switched to R.string.slimming.
                            new SlimTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t4 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_SHORT);
                        t4.setGravity(Gravity.CENTER, t4.getXOffset() / 2, t4.getYOffset() / 2);
                        t4.show();
                        return;
                    case ACNE:
                        // In touch mode the slider sets brush size instead of strength: 10 +
                        // progress/2, divided by imageScale so the brush keeps its screen size.
                        // Example: progress 40 with imageScale 0.5 gives 60.
                        if (FaceMakeUpActivity.this.faceView.manualActive) {
                            FaceMakeUpActivity.this.faceView.brushSize = (int) (((float) (10 + (this.pendingValue / 2))) / FaceMakeUpActivity.this.faceView.imageScale);
                        } else if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            if (FaceMakeUpActivity.this.acneBusy) {
                                FaceMakeUpActivity.this.acneQueued = true;
                                FaceMakeUpActivity.this.acneDialog.show();
                                return;
                            }
                            if (FaceMakeUpActivity.this.faceView.editBitmap == null || FaceMakeUpActivity.this.faceView.editBitmap.isRecycled()) {
                                FaceMakeUpActivity.this.faceView.getAcneBitmapFromBuffer();
                            }
                            FaceMakeUpActivity.this.acneDialog.show();
                            new Thread(new AcneDismisser()).start();
                            FaceMakeUpActivity.this.faceView.redrawComposite();
                            FaceMakeUpActivity.this.faceView.renderFilters();
                            FaceMakeUpActivity.this.faceView.invalidate();
                        } else {
                            Toast t5 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                            t5.setGravity(Gravity.CENTER, t5.getXOffset() / 2, t5.getYOffset() / 2);
                            t5.show();
                        }
                        return;
                    // Eye bag and the tools after it follow one pattern: store the level, prepare
                    // the region on first use, and run the tool's task on the thread pool.
                    case EYEBAG:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            // The region is prepared only while its flag is false, so repeated
                            // releases reuse it until apply marks it stale.
                            if (!FaceMakeUpActivity.this.faceView.eyeBagReady) {
                                FaceMakeUpActivity.this.faceView.initEyeBag();
                            }
                            // The task repaints the composite from the base, so the level replaces
                            // the previous one instead of adding to it.
                            new EyeBagTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t6 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t6.setGravity(Gravity.CENTER, t6.getXOffset() / 2, t6.getYOffset() / 2);
                        t6.show();
                        return;
                    // Enlarge uses the eye rectangles from initEnlarge.
                    case ENLARGE:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.enlargeReady) {
                                FaceMakeUpActivity.this.faceView.initEnlarge();
                            }
                            new EnlargeTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t7 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t7.setGravity(Gravity.CENTER, t7.getXOffset() / 2, t7.getYOffset() / 2);
                        t7.show();
                        return;
                    // Brighten uses the eye crops from initBrighten.
                    case BRIGHTEN:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.brightenReady) {
                                FaceMakeUpActivity.this.faceView.initBrighten();
                            }
                            new BrightenTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t8 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t8.setGravity(Gravity.CENTER, t8.getXOffset() / 2, t8.getYOffset() / 2);
                        t8.show();
                        return;
                    // Lips are redrawn with the stored lip colour and the mouthOpen setting.
                    case LIP:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.lipReady) {
                                FaceMakeUpActivity.this.faceView.initLip();
                            }
                            new LipTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t9 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t9.setGravity(Gravity.CENTER, t9.getXOffset() / 2, t9.getYOffset() / 2);
                        t9.show();
                        return;
                    // Blush prepares the TRIANGLE shape when none exists, matching the default
                    // style highlight.
                    case BLUSH:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            // A style chosen earlier with the style buttons stays in place, since
                            // blushReady is already true.
                            if (!FaceMakeUpActivity.this.faceView.blushReady) {
                                FaceMakeUpActivity.this.faceView.initBlush(BeautyView.TRIANGLE);
                            }
                            new BlushTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t10 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t10.setGravity(Gravity.CENTER, t10.getXOffset() / 2, t10.getYOffset() / 2);
                        t10.show();
                        return;
                    // Base colours the whole face crop with the stored base colour.
                    case BASE:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.baseReady) {
                                FaceMakeUpActivity.this.faceView.initBase();
                            }
                            new BaseTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t11 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t11.setGravity(Gravity.CENTER, t11.getXOffset() / 2, t11.getYOffset() / 2);
                        t11.show();
                        return;
                    // Eye colour prepares the lenses only while overlayActive is false.
                    case EYECOLOR:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.overlayActive) {
                                FaceMakeUpActivity.this.faceView.initEyeColor();
                            }
                            new EyeColorTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t12 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t12.setGravity(Gravity.CENTER, t12.getXOffset() / 2, t12.getYOffset() / 2);
                        t12.show();
                        return;
                    // Teeth lightens the inner mouth at currentLevel * 4 alpha.
                    case TEETH:
                        if (FaceMakeUpActivity.this.faceFound) {
                            FaceMakeUpActivity.this.faceView.currentLevel = this.pendingValue;
                            if (!FaceMakeUpActivity.this.faceView.teethReady) {
                                FaceMakeUpActivity.this.faceView.initTeeth();
                            }
                            new TeethTask(FaceMakeUpActivity.this.faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            return;
                        }
                        Toast t13 = Toast.makeText(FaceMakeUpActivity.this, R.string.detectFailed, Toast.LENGTH_LONG);
                        t13.setGravity(Gravity.CENTER, t13.getXOffset() / 2, t13.getYOffset() / 2);
                        t13.show();
                        return;
                    default:
                        return;
                }
            } else {
                // Detection is still running, so both level bars return to 0 and the loading
                // dialog tells the user to wait.
                FaceMakeUpActivity.this.intensitySeekBar.setProgress(0);
                FaceMakeUpActivity.this.autoSeekBar.setProgress(0);
                FaceMakeUpActivity.this.loadingDialog.show();
            }
        }

        /**
         * Keeps the acne dialog up for about 250 ms, so the user sees that work happened, then
         * dismisses it.
         */
        class AcneDismisser implements Runnable {
            @Override
            public void run() {
                try {
                    // The wait runs on the new thread, so the UI thread stays free.
                    Thread.sleep(250);
                    // Dialogs must be dismissed on the UI thread, so the dismissal is posted
                    // there.
                    FaceMakeUpActivity.this.runOnUiThread(new UiDismiss());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            class UiDismiss implements Runnable {
                @Override
                public void run() {
                    FaceMakeUpActivity.this.acneDialog.dismiss();
                }
            }
        }

        /**
         * Same delayed dismissal for the smoothing dialog.
         */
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
                    FaceMakeUpActivity.this.smoothDialog.dismiss();
                }
            }
        }

        /**
         * Same delayed dismissal for the beautify dialog.
         */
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
                    FaceMakeUpActivity.this.beautifyDialog.dismiss();
                }
            }
        }
    }

    /**
     * Raw AsyncTask for the base colour. doInBackground and onPostExecute only forward to
     * drawMakeUp and onMakeUpDone.
     */
    public class BaseTask extends AsyncTask {
        BeautyView view;

        public BaseTask(final BeautyView view) {
            this.view = view;
        }

        /**
         * Paints the base colour over the face. The composite restarts from the base, faceBitmap
         * gets the colour oval with white feathered eyes, lips and corners, is blended with the
         * face pixels, and is drawn over the crop at facePaint's alpha.
         */
        protected Void drawMakeUp(final Void... unused) {
            // Needs the paths built by initBase. Without them, nothing is drawn.
            if (this.view.facePaint != null && this.view.topLeftCorner != null) {
                this.view.compositeCanvas.drawBitmap(this.view.baseBitmap, 0.0f, 0.0f, null);
                // Paint alpha takes 0..255. For example, currentLevel 20 gives alpha 200.
                this.view.facePaint.setAlpha(this.view.currentLevel * 10);
                // One int per pixel of the face rectangle. For example, a 200x300 rectangle gives
                // 60000 entries, and facePixels must hold at least as many.
                final int[] pixels = new int[this.view.clipRect.width() * this.view.clipRect.height()];
                // The chosen base colour fills an oval inscribed in the face crop.
                this.view.fillPaint.setColor(ColorType.baseColors[FaceMakeUpActivity.this.baseIndex]);
                this.view.faceCanvas.drawOval(new RectF(0.0f, 0.0f, (float) this.view.clipRect.width(), (float) this.view.clipRect.height()), this.view.fillPaint);
                final Paint paint = new Paint();
                // White, blurred shapes over the eyes and lips soften the colour there.
                paint.setColor(Color.WHITE);
                paint.setMaskFilter(new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.NORMAL));
                this.view.faceCanvas.drawPath(this.view.leftEyeMaskPath, paint);
                this.view.faceCanvas.drawPath(this.view.rightEyeMaskPath, paint);
                this.view.faceCanvas.drawPath(this.view.lipMaskPath, paint);
                // The corners use a wider blur, a twelfth of the crop width, so the oval fades
                // toward the crop's edges.
                paint.setMaskFilter(new BlurMaskFilter((float) (this.view.clipRect.width() / 12), BlurMaskFilter.Blur.NORMAL));
                this.view.faceCanvas.drawPath(this.view.topLeftCorner, paint);
                this.view.faceCanvas.drawPath(this.view.topRightCorner, paint);
                this.view.faceCanvas.drawPath(this.view.bottomRightCorner, paint);
                this.view.faceCanvas.drawPath(this.view.bottomLeftCorner, paint);
                // pixels gets the base under the face crop, and facePixels the coloured mask. Both
                // use the crop width as stride.
                this.view.baseBitmap.getPixels(pixels, 0, this.view.clipRect.width(), this.view.clipRect.left, this.view.clipRect.top, this.view.clipRect.width(), this.view.clipRect.height());
                this.view.faceBitmap.getPixels(this.view.facePixels, 0, this.view.clipRect.width(), 0, 0, this.view.clipRect.width(), this.view.clipRect.height());
                // The result is written into facePixels. The last argument is 2 for the first
                // palette colour and 1 for the others.
                MakeUpHelper.blend(pixels, this.view.facePixels, this.view.clipRect.width(), this.view.clipRect.height(), (FaceMakeUpActivity.this.baseIndex == 0) ? 2 : 1);
                this.view.faceBitmap.setPixels(this.view.facePixels, 0, this.view.clipRect.width(), 0, 0, this.view.clipRect.width(), this.view.clipRect.height());
                if (this.view.faceBitmap != null && !this.view.faceBitmap.isRecycled()) {
                    // Drawn at the crop's origin with the level alpha. Example: level 15 gives
                    // alpha 150.
                    FaceMakeUpActivity.this.faceView.compositeCanvas.drawBitmap(FaceMakeUpActivity.this.faceView.faceBitmap, FaceMakeUpActivity.this.faceView.clipRect.left, FaceMakeUpActivity.this.faceView.clipRect.top, this.view.facePaint);
                }
            }
            return null;
        }

        /**
         * Refreshes the preview, and closes the dialog if it is still showing.
         */
        protected void onMakeUpDone(final Void unused) {
            this.view.renderFilters();
            this.view.invalidate();
            if (FaceMakeUpActivity.this.autoBeautyDialog.isShowing()) {
                try {
                    FaceMakeUpActivity.this.autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * params arrive as Object[], and are passed on as Void[] to the typed helper.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return drawMakeUp((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMakeUpDone((Void) result);
        }

        /**
         * The dialog opens on the UI thread before the work starts.
         */
        @Override
        protected void onPreExecute() {
            FaceMakeUpActivity.this.autoBeautyDialog.show();
        }
    }

    /**
     * Raw AsyncTask that builds the auto beauty layers from a bitmap. doInBackground runs smooth,
     * and onPostExecute runs onSmoothDone.
     */
    public class AutoBeautyTask extends AsyncTask {
        BeautyView view;
        Bitmap sourceBitmap;
        String tag;

        public AutoBeautyTask(final BeautyView view, final Bitmap bitmap, final String tag) {
            this.view = view;
            this.sourceBitmap = bitmap;
            this.tag = tag;
        }

        /**
         * Crops the face rectangle, masks the skin, adds back a merged copy at about 80 percent,
         * recolours the eyes, then smooths the crop. The smoothed and detail layers are written to
         * dstSmth.tmp and dtlSmth.tmp. Cancellation skips later steps.
         */
        protected Void smooth(final Void... unused) {
            System.out.println(this.tag + " in");
            // Without a usable face rectangle the pass does nothing, and no files are written.
            if (this.view.clipRect == null || (this.view.clipRect != null && (this.view.clipRect.width() == 0 || this.view.clipRect.height() == 0))) {
                return null;
            }
            final int width = this.view.clipRect.width();
            final int height = this.view.clipRect.height();
            final int area = width * height;
            int[] pixels = new int[area];
            // pixels holds the source under the crop, with the crop width as stride.
            this.sourceBitmap.getPixels(pixels, 0, width, this.view.clipRect.left, this.view.clipRect.top, width, height);
            // The crop copies the source's config.
            final Bitmap cropBitmap = Bitmap.createBitmap(width, height, this.sourceBitmap.getConfig());
            if (cropBitmap == null || cropBitmap.isRecycled()) {
                return null;
            }
            final Canvas canvas = new Canvas(cropBitmap);
            if (this.sourceBitmap == null || this.sourceBitmap.isRecycled()) {
                return null;
            }
            // The crop rectangle of the source is drawn into the crop bitmap at 0,0.
            canvas.drawBitmap(this.sourceBitmap, this.view.clipRect, new Rect(0, 0, width, height), null);
            if (!this.isCancelled()) {
                // The skin mask works with the eye outlines. The source pixels are then read
                // again, so the merge below starts from an unmasked copy.
                MakeUpHelper.applySkinMask(cropBitmap, pixels, this.view.clipRect, this.view.leftEyePoints, this.view.rightEyePoints);
                this.sourceBitmap.getPixels(pixels, 0, width, this.view.clipRect.left, this.view.clipRect.top, width, height);
            }
            // Both output layers are RGB_565, the format that the readers in BeautyView allocate.
            final Bitmap smoothBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            final Bitmap detailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            if (!this.isCancelled()) {
                final int[] cropPixels = new int[area];
                int[] workPixels = new int[cropPixels.length];
                cropBitmap.getPixels(workPixels, 0, width, 0, 0, width, height);
                // mergePixels writes its result into workPixels, which becomes mergedBitmap.
                BeautyJNI.mergePixels(workPixels, pixels);
                final Bitmap mergedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                mergedBitmap.setPixels(workPixels, 0, width, 0, 0, width, height);
                if (this.sourceBitmap == null || this.sourceBitmap.isRecycled()) {
                    return null;
                }
                canvas.drawBitmap(this.sourceBitmap, this.view.clipRect, new Rect(0, 0, width, height), null);
                final Paint paint = new Paint();
                // Alpha 204 of 255 adds the merged layer at about 80 percent.
                paint.setAlpha(204);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                if (mergedBitmap == null || mergedBitmap.isRecycled()) {
                    return null;
                }
                canvas.drawBitmap(mergedBitmap, 0.0f, 0.0f, paint);
                // The eye regions are recoloured over 15 iterations, on the crop canvas at crop
                // coordinates.
                FaceMakeUpActivity.this.drawMaskedRegions(this.view.leftEyePoints, this.view.rightEyePoints, cropBitmap, this.view.clipRect, canvas, 15);

                // The crop always has the clip width, so the pixels are read from its origin.
                if (cropBitmap.getWidth() <= this.view.clipRect.width()) {
                    cropBitmap.getPixels(cropPixels, 0, width, 0, 0, width, height);
                } else {
                    cropBitmap.getPixels(cropPixels, 0, width, this.view.clipRect.left, this.view.clipRect.top, width, height);
                }
                System.out.println("basladi");
                // The smoothed pixels form the smoothed layer. Merging them with the crop then
                // gives the detail layer.
                workPixels = BeautyJNI.smoothPixels(cropPixels, width, height, 3, 4);
                System.out.println("bitti");
                smoothBitmap.setPixels(workPixels, 0, width, 0, 0, width, height);
                BeautyJNI.mergePixels(cropPixels, workPixels);
                detailBitmap.setPixels(cropPixels, 0, width, 0, 0, width, height);

                mergedBitmap.recycle();
                cropBitmap.recycle();
            }
            // The files are written only if the task was not cancelled, so a cancelled pass leaves
            // the previous files in place.
            if (!this.isCancelled()) {
                try {
                    // Recreating an existing file empties it. The mapping below then sizes it
                    // exactly.
                    final File file = new File(Environment.getExternalStorageDirectory() + FaceMakeUpActivity.this.getString(R.string.directory) + "dstSmth.tmp");
                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }
                    final FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
                    // One RGB_565 layer is written per file, at rowBytes * height bytes, the size
                    // getAutoBeautyBitmapFromBuffer maps.
                    smoothBitmap.copyPixelsToBuffer(channel.map(FileChannel.MapMode.READ_WRITE, 0L, smoothBitmap.getRowBytes() * height));
                    smoothBitmap.recycle();
                    channel.close();
                    final File detailFile = new File(Environment.getExternalStorageDirectory() + FaceMakeUpActivity.this.getString(R.string.directory) + "dtlSmth.tmp");
                    if (detailFile.exists()) {
                        detailFile.delete();
                        detailFile.createNewFile();
                    }
                    final RandomAccessFile detailAccessFile = new RandomAccessFile(detailFile, "rw");
                    final FileChannel detailChannel = detailAccessFile.getChannel();
                    detailBitmap.copyPixelsToBuffer(detailChannel.map(FileChannel.MapMode.READ_WRITE, 0L, detailBitmap.getRowBytes() * height));
                    detailBitmap.recycle();
                    detailChannel.close();
                    detailAccessFile.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cropBitmap.recycle();
            System.out.println(this.tag + " out");
            return null;
        }

        /**
         * autoActive is cleared only when the task was not cancelled. The smoothed result is
         * loaded only when the dialog is still up and a refresh was requested, and the apply
         * animation plays once per activity instance.
         */
        protected void onSmoothDone(final Void unused) {
            if (!this.isCancelled()) {
                FaceMakeUpActivity.this.autoActive = false;
                if (FaceMakeUpActivity.this.beautifyDialog.isShowing() && FaceMakeUpActivity.this.autoQueued) {
                    this.view.getAutoBeautyBitmapFromBuffer();
                    this.view.applyAutoBeauty();
                    this.view.renderFilters();
                    this.view.invalidate();
                    FaceMakeUpActivity.this.autoQueued = false;
                    if (!FaceMakeUpActivity.this.autoBeautyShown) {
                        FaceMakeUpActivity.this.playApplyAnimation();
                        FaceMakeUpActivity.this.autoBeautyShown = true;
                    }
                }
                try {
                    FaceMakeUpActivity.this.beautifyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * params arrive as Object[], and are passed on as Void[] to the typed helper.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return smooth((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSmoothDone((Void) result);
        }

        /**
         * Set on the UI thread before the work, so a slider release during the pass is queued.
         */
        @Override
        protected void onPreExecute() {
            FaceMakeUpActivity.this.autoActive = true;
        }
    }

    // Builds the detail layer of the face region and stores it in a temp file.
    public class DetailTask extends AsyncTask<Void, Void, Void> {
        BeautyView view;
        Bitmap sourceBitmap;
        String label;

        public DetailTask(BeautyView view, Bitmap sourceBitmap, String label) {
            this.view = view;
            this.sourceBitmap = sourceBitmap;
            this.label = label;
        }

        /**
         * Marks the pass busy, so acne slider releases are queued until onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            acneBusy = true;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            System.out.println(label + " in");
            if (view.clipRect != null) {
                if (view.clipRect.width() != 0 && view.clipRect.height() != 0) {
                    int area = view.clipRect.width() * view.clipRect.height();
                    int[] skinPixels = new int[area];

                    // The source pixels under the face crop, with the crop width as stride.
                    sourceBitmap.getPixels(skinPixels, 0, view.clipRect.width(), view.clipRect.left,
                            view.clipRect.top, view.clipRect.width(), view.clipRect.height());

                    Bitmap skinBitmap = Bitmap.createBitmap(view.clipRect.width(), view.clipRect.height(), sourceBitmap.getConfig());
                    if (skinBitmap != null && !skinBitmap.isRecycled()) {
                        Canvas skinCanvas = new Canvas(skinBitmap);
                        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                            skinCanvas.drawBitmap(sourceBitmap, view.clipRect, new Rect(0, 0, view.clipRect.width(), view.clipRect.height()), null);
                            if (!isCancelled()) {
                                // Masks the skin in the crop using the eye outlines, then reads
                                // the source pixels again for the merge.
                                MakeUpHelper.applySkinMask(skinBitmap, skinPixels, view.clipRect, view.leftEyePoints, view.rightEyePoints);
                                sourceBitmap.getPixels(skinPixels, 0, view.clipRect.width(), view.clipRect.left, view.clipRect.top,
                                        view.clipRect.width(), view.clipRect.height());

                                int[] croppedPixels = new int[area];
                                skinBitmap.getPixels(croppedPixels, 0, view.clipRect.width(), 0, 0,
                                        view.clipRect.width(), view.clipRect.height());

                                // The merge writes into croppedPixels, which become the detail
                                // layer.
                                BeautyJNI.mergePixels(croppedPixels, skinPixels);

                                // The layer is RGB_565 at the face crop size, matching
                                // getAcneBitmapFromBuffer.
                                view.editBitmap = Bitmap.createBitmap(view.clipRect.width(), view.clipRect.height(), Bitmap.Config.RGB_565);
                                view.editBitmap.setPixels(croppedPixels, 0, view.clipRect.width(), 0, 0, view.clipRect.width(), view.clipRect.height());

                                try {
                                    File detailFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp");
                                    RandomAccessFile tmpFile;
                                    FileChannel tmpChannel;
                                    if (detailFile.exists()) {
                                        detailFile.delete();
                                        detailFile.createNewFile();
                                    }
                                    tmpFile = new RandomAccessFile(detailFile, "rw");
                                    tmpChannel = tmpFile.getChannel();
                                    // Maps rowBytes * height bytes, the exact size the reader
                                    // maps.
                                    MappedByteBuffer buffer = tmpChannel.map(FileChannel.MapMode.READ_WRITE, 0L, view.editBitmap.getRowBytes() * view.clipRect.height());
                                    view.editBitmap.copyPixelsToBuffer(buffer);
                                    // The bitmap is recycled once its pixels are on disk, and
                                    // onPostExecute relies on that: a recycled editBitmap means it
                                    // must be reloaded from the buffer before redrawing.
                                    view.editBitmap.recycle();
                                    tmpChannel.close();
                                    tmpFile.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                skinBitmap.recycle();
                            }
                            System.out.println(label + " out");
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (isCancelled()) {
                return;
            }
            // A redraw was requested while the task was running.
            if (acneQueued) {
                if (view.editBitmap.isRecycled()) {
                    view.getAcneBitmapFromBuffer();
                }
                view.redrawComposite();
                view.renderFilters();
                view.invalidate();
                acneQueued = false;
            }
            // Cleared even when no redraw was queued, so the next slider release works directly.
            acneBusy = false;

            if (acneDialog.isShowing()) {
                try {
                    acneDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the teeth layer from initTeeth over a fresh copy of the base at the level's alpha.
     */
    public class TeethTask extends AsyncTask<Void, Void, Void> {
        BeautyView view;

        public TeethTask(BeautyView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Without the paint from initTeeth, the composite is left unchanged.
            if (view.teethPaint != null) {
                view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, view.basePaint);
                // Alpha is four times the level. Example: level 25 gives 100 of 255.
                view.teethPaint.setAlpha(view.currentLevel * 4);
                if (view.teethBitmap != null && !view.teethBitmap.isRecycled()) {
                    view.compositeCanvas.drawBitmap(view.teethBitmap, view.teethRect.left, view.teethRect.top, view.teethPaint);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderFilters();
            view.invalidate();
            if (autoBeautyDialog.isShowing()) {
                try {
                    autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    // Smooths the skin of the face region and stores both result layers in temp files.
    public class SmoothTask extends AsyncTask<Void, Void, Void> {
        private long mapSize;
        BeautyView view;
        Bitmap sourceBitmap;
        String label;

        public SmoothTask(BeautyView view, Bitmap sourceBitmap, String label) {
            this.view = view;
            this.sourceBitmap = sourceBitmap;
            this.label = label;
        }

        @Override
        protected void onPreExecute() {
            // smoothBusy marks a smoothing pass in flight; smoothQueued defers redraws until it
            // finishes.
            smoothBusy = true;
            // The finished pass recycles both layers after writing them, so they are made again
            // for the next one.
            if (view.clipRect != null && view.clipRect.width() != 0 && view.clipRect.height() != 0) {
                if (view.skinSmoothBitmap == null || view.skinSmoothBitmap.isRecycled()) {
                    view.skinSmoothBitmap = Bitmap.createBitmap(view.clipRect.width(), view.clipRect.height(), Bitmap.Config.RGB_565);
                }
                if (view.skinDetailBitmap == null || view.skinDetailBitmap.isRecycled()) {
                    view.skinDetailBitmap = Bitmap.createBitmap(view.clipRect.width(), view.clipRect.height(), Bitmap.Config.RGB_565);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            System.out.println(label + " in");
            if (view.clipRect != null) {
                if (view.clipRect.width() != 0 && view.clipRect.height() != 0) {
                    int area = view.clipRect.width() * view.clipRect.height();
                    int[] srcPixels = new int[area];
                    int[] dstPixels;

                    // The source is normally the whole photo, wider than the crop, so the pixels
                    // are read from the crop's origin.
                    if (sourceBitmap.getWidth() > view.clipRect.width()) {
                        sourceBitmap.getPixels(srcPixels, 0, view.clipRect.width(), view.clipRect.left,
                                view.clipRect.top, view.clipRect.width(), view.clipRect.height());
                    } else {
                        sourceBitmap.getPixels(srcPixels, 0, view.clipRect.width(), 0, 0,
                                view.clipRect.width(), view.clipRect.height());
                    }
                    if (!isCancelled()) {
                        System.out.println("basladi");
                        // The smoothed result becomes the smoothed layer. Merging it back into the
                        // source pixels gives the detail layer.
                        dstPixels = BeautyJNI.smoothPixels(srcPixels, view.clipRect.width(), view.clipRect.height(), 3, 4);
                        System.out.println("bitti");

                        // Either destination layer may have been recycled meanwhile; the task then
                        // stops without writing temp files, leaving smoothBusy to be cleared in
                        // onPostExecute.
                        if (view.skinSmoothBitmap == null || view.skinSmoothBitmap.isRecycled()) {
                            return null;
                        }

                        view.skinSmoothBitmap.setPixels(dstPixels, 0, view.clipRect.width(), 0, 0, view.clipRect.width(), view.clipRect.height());
                        // mergePixels writes into srcPixels, which then fill skinDetailBitmap.
                        BeautyJNI.mergePixels(srcPixels, dstPixels);

                        if (view.skinDetailBitmap == null || view.skinDetailBitmap.isRecycled()) {
                            return null;
                        }

                        view.skinDetailBitmap.setPixels(srcPixels, 0, view.clipRect.width(), 0, 0, view.clipRect.width(), view.clipRect.height());

                        File dstSkin;
                        long areaBytes;
                        File dtlSkin;
                        try {
                            dstSkin = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSkin.tmp");
                            RandomAccessFile dstFile;
                            FileChannel dstChannel;
                            if (dstSkin.exists()) {
                                dstSkin.delete();
                                dstSkin.createNewFile();
                            }
                            // Bytes per layer. Example: a 200x300 RGB_565 crop with 400 bytes per
                            // row gives 120000.
                            areaBytes = view.skinSmoothBitmap.getRowBytes() * view.clipRect.height();
                            dstFile = new RandomAccessFile(dstSkin, "rw");
                            dstChannel = dstFile.getChannel();
                            // The mapping size must match what getSkinBitmapFromBuffer maps for
                            // the same crop.
                            MappedByteBuffer mappedBuffer = dstChannel.map(FileChannel.MapMode.READ_WRITE, 0L, areaBytes);
                            view.skinSmoothBitmap.copyPixelsToBuffer(mappedBuffer);
                            view.skinSmoothBitmap.recycle();
                            dstChannel.close();

                            dtlSkin = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSkin.tmp");
                            RandomAccessFile dtlFile;
                            FileChannel dtlChannel;
                            if (dtlSkin.exists()) {
                                dtlSkin.delete();
                                dtlSkin.createNewFile();
                            }
                            dtlFile = new RandomAccessFile(dtlSkin, "rw");
                            dtlChannel = dtlFile.getChannel();
                            MappedByteBuffer dtlBuffer = dtlChannel.map(FileChannel.MapMode.READ_WRITE, 0L, view.skinDetailBitmap.getRowBytes() * view.clipRect.height());
                            view.skinDetailBitmap.copyPixelsToBuffer(dtlBuffer);
                            view.skinDetailBitmap.recycle();

                            dtlChannel.close();
                            dtlFile.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    System.out.println(label + " out");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (isCancelled()) {
                return;
            }
            // A redraw was requested while the task was running.
            if (smoothQueued) {
                view.getSkinBitmapFromBuffer();
                view.applySkin();
                view.renderFilters();
                view.invalidate();
                smoothQueued = false;
            }
            smoothBusy = false;

            if (smoothDialog.isShowing()) {
                try {
                    smoothDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws both blush cheeks over a fresh copy of the base, with the stored blush colour at the
     * level's alpha.
     */
    public class BlushTask extends AsyncTask<Void, Void, Void> {
        BeautyView view;

        public BlushTask(BeautyView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {

            // Without the paint from initBlush, the composite is left unchanged.
            if (view.blushPaint != null) {
                view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, null);
                // Alpha is six times the level. Example: level 15 gives 90.
                view.blushPaint.setAlpha(view.currentLevel * 6);

                int[] cropPixels;
                // One int per pixel of the skin-side crop.
                cropPixels = new int[view.skinRect.width() * view.skinRect.height()];
                // blurPaint carries the colour, so the blurred shape is painted in the chosen
                // blush colour.
                view.blurPaint.setColor(ColorType.blushColors[blushIndex]);
                // The blush shape is painted into the skin bitmap, blended with the matching
                // crop of the base image, then drawn onto the composite.
                view.skinCanvas.drawPath(view.skinPath, view.blurPaint);
                view.baseBitmap.getPixels(cropPixels, 0, view.skinRect.width(), view.skinRect.left, view.skinRect.top,
                        view.skinRect.width(), view.skinRect.height());
                view.skinBitmap.getPixels(view.backPixels, 0, view.skinRect.width(), 0, 0,
                        view.skinRect.width(), view.skinRect.height());
                // The result is written into backPixels, which refill skinBitmap before it is
                // drawn.
                MakeUpHelper.blendBlush(cropPixels, view.backPixels);
                view.skinBitmap.setPixels(view.backPixels, 0, view.skinRect.width(), 0, 0,
                        view.skinRect.width(), view.skinRect.height());
                if (view.skinBitmap != null && !view.skinBitmap.isRecycled()) {
                    faceView.compositeCanvas.drawBitmap(faceView.skinBitmap, faceView.skinRect.left,
                            faceView.skinRect.top, view.blushPaint);

                    // The skin layer is cleared to transparent after use so the next pass
                    // paints a fresh shape rather than accumulating colour.
                    for (int i = 0; i < cropPixels.length; i++) {
                        cropPixels[i] = 0;
                    }
                    view.skinBitmap.setPixels(cropPixels, 0, view.skinRect.width(), 0, 0,
                            view.skinRect.width(), view.skinRect.height());

                    // The contour-side cheek repeats the same steps with its own crop, bitmap and
                    // buffer.
                    cropPixels = new int[view.skinRect2.width() * view.skinRect2.height()];
                    view.skinCanvas2.drawPath(view.skinPath2, view.blurPaint);
                    view.baseBitmap.getPixels(cropPixels, 0, view.skinRect2.width(), view.skinRect2.left, view.skinRect2.top,
                            view.skinRect2.width(), view.skinRect2.height());
                    view.skinBitmap2.getPixels(view.backPixels2, 0, view.skinRect2.width(), 0, 0,
                            view.skinRect2.width(), view.skinRect2.height());
                    MakeUpHelper.blendBlush(cropPixels, view.backPixels2);
                    view.skinBitmap2.setPixels(view.backPixels2, 0, view.skinRect2.width(), 0, 0,
                            view.skinRect2.width(), view.skinRect2.height());
                    if (view.skinBitmap2 != null && !view.skinBitmap2.isRecycled()) {
                        faceView.compositeCanvas.drawBitmap(faceView.skinBitmap2, faceView.skinRect2.left,
                                faceView.skinRect2.top, view.blushPaint);
                        for (int i = 0; i < cropPixels.length; i++) {
                            cropPixels[i] = 0;
                        }
                        view.skinBitmap2.setPixels(cropPixels, 0, view.skinRect2.width(), 0, 0,
                                view.skinRect2.width(), view.skinRect2.height());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderFilters();
            view.invalidate();
            if (autoBeautyDialog.isShowing()) {
                try {
                    autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Warps the face crop of the base with the slim regions and draws it over the composite.
     */
    public class SlimTask extends AsyncTask<Void, Void, Void> {
        BeautyView view;

        public SlimTask(BeautyView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            // The shared dialog shows R.string.slimming while slimming runs. onPostExecute
            // restores the general wait message.
            autoBeautyDialog.setMessage(getString(R.string.slimming));
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // The crop is cut from the base, so each warp starts from the committed photo.
            Bitmap cropBitmap = Bitmap.createBitmap(view.baseBitmap, view.clipRect.left, view.clipRect.top, view.clipRect.width(), view.clipRect.height());

            // The warp needs both segment sets. Without them, the composite is not touched.
            if (view.slimRegions.getOtherSegments() != null && view.slimRegions.getSegments() != null) {
                view.slimRegions.warp(cropBitmap, view.clipRect.width(), view.clipRect.height());

                if (cropBitmap != null && !cropBitmap.isRecycled()) {
                    // The warped crop is drawn back at the face rectangle's origin.
                    view.compositeCanvas.drawBitmap(cropBitmap, view.clipRect.left, view.clipRect.top, null);
                    cropBitmap.recycle();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderFilters();
            view.invalidate();
            if (autoBeautyDialog.isShowing()) {
                try {
                    autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The message is reset only when the dialog was still showing.
                autoBeautyDialog.setMessage(getString(R.string.pleaseWait));
            }
        }
    }

    /**
     * Tints the lips in the stored lip colour and draws the result over a fresh copy of the base.
     */
    public class LipTask extends AsyncTask<Void, Void, Void> {
        BeautyView view;

        public LipTask(BeautyView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Requires the paint and path from initLip.
            if (view.lipColorPaint != null && view.lipPath != null) {
                // The chosen colour is painted into the lip layer with the feathered paint.
                view.lipColorPaint.setColor(ColorType.lipColors[lipIndex]);
                view.lipCanvas.drawPath(view.lipPath, view.lipColorPaint);
                // The inner lip path is cleared only while mouthOpen is true, so the open mouth
                // keeps its own colour.
                if (mouthOpen) {
                    view.lipCanvas.drawPath(view.innerLipPath, view.innerLipClearPaint);
                }
                int[] pixels = new int[view.lipRect.width() * view.lipRect.height()];
                view.lipBitmap.getPixels(pixels, 0, view.lipRect.width(), 0, 0,
                        view.lipRect.width(), view.lipRect.height());
                // The base lip pixels are combined with the current lip bitmap pixels before the
                // tinted layer is drawn over a fresh copy of the base image.
                MakeUpHelper.blendLip(view.lipPixels, pixels);
                view.lipBitmap.setPixels(pixels, 0, view.lipRect.width(), 0, 0,
                        view.lipRect.width(), view.lipRect.height());
                view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, view.basePaint);
                // Alpha is six times the level. Example: level 15 gives 90.
                view.lipPaint.setAlpha(view.currentLevel * 6);
                if (view.lipBitmap != null && !view.lipBitmap.isRecycled()) {
                    view.compositeCanvas.drawBitmap(view.lipBitmap, view.lipRect.left, view.lipRect.top, view.lipPaint);
                    // The lip bitmap is cleared afterwards so later tints do not blend with this
                    // colour.
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = 0;
                    }
                    view.lipBitmap.setPixels(pixels, 0, view.lipRect.width(), 0, 0,
                            view.lipRect.width(), view.lipRect.height());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderFilters();
            view.invalidate();
            if (autoBeautyDialog.isShowing()) {
                try {
                    autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Softens the eye bags by blending each region over a fresh copy of the base.
     */
    public class EyeBagTask extends AsyncTask<Void, Void, Void> {
        BeautyView view;

        public EyeBagTask(BeautyView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // The composite restarts from the base, so successive levels do not stack.
            view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, null);
            if (view.leftEyeBagPath != null) {
                // Each region is blended at twice the level, up to 50 at level 25. A side is
                // skipped when its path was never built.
                MakeUpHelper.blendRegion(view.compositeCanvas, view.scratchCanvas, view.baseBitmap, view.leftEyeBagPath,
                        view.leftEyeBagRect, view.eyeBagPaint, view.edgePaint, view.basePaint, view.currentLevel * 2);
            }
            if (view.rightEyeBagPath != null) {
                MakeUpHelper.blendRegion(view.compositeCanvas, view.scratchCanvas, view.baseBitmap, view.rightEyeBagPath,
                        view.rightEyeBagRect, view.eyeBagPaint, view.edgePaint, view.basePaint, view.currentLevel * 2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderFilters();
            view.invalidate();
            if (autoBeautyDialog.isShowing()) {
                try {
                    autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Colours the irises: the lens art, tinted with the chosen eye colour, is multiplied into each
     * eye inside its outline, feathered by the lens mask, and drawn at the colour level.
     */
    public class EyeColorTask extends AsyncTask<Void, Void, Void> {
        BeautyView view;

        public EyeColorTask(BeautyView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            if (view.overlayActive && view.overlayBitmap != null && !view.overlayBitmap.isRecycled()) {
                view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, view.basePaint);
                drawLens(view.leftLensBitmap, view.leftLensRect, view.leftEyePath, view.leftEyeCenter);
                drawLens(view.rightLensBitmap, view.rightLensRect, view.rightEyePath, view.rightEyeCenter);
            }
            return null;
        }

        /**
         * Builds one lens. The base crop goes into lensBitmap, the tinted lens art is multiplied
         * in inside the eye outline, the lens mask trims it, and the result is drawn onto the
         * composite at the level's alpha.
         */
        private void drawLens(Bitmap lensBitmap, Rect lensRect, Path eyePath, Point center) {
            Canvas canvas = new Canvas(lensBitmap);
            // The lens bitmap starts as the base under the lens rectangle, so multiplying darkens
            // real eye pixels.
            canvas.drawBitmap(view.baseBitmap, lensRect, new Rect(0, 0, lensRect.width(), lensRect.height()), null);
            // Places the lensSize square centred on the eye centre in crop coordinates. Example:
            // centre (140,220), lens rect origin (100,190) and lensSize 60 give left 10 and top 0.
            int left = center.x - lensRect.left - view.lensSize / 2;
            int top = center.y - lensRect.top - view.lensSize / 2;
            Path path = new Path(eyePath);
            path.offset(-lensRect.left, -lensRect.top);
            Paint tintPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // The colour filter multiplies the lens art by the chosen eye colour. The MULTIPLY
            // transfer mode then multiplies that into the eye pixels.
            tintPaint.setColorFilter(new PorterDuffColorFilter(ColorType.eyeColors[eyeColorIndex], PorterDuff.Mode.MULTIPLY));
            tintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            // Clipping to the eye outline keeps the tint off the eyelids. restore removes the clip
            // before the mask is drawn.
            canvas.save();
            canvas.clipPath(path);
            canvas.drawBitmap(view.overlayBitmap, left, top, tintPaint);
            canvas.restore();
            Paint maskPaint = new Paint();
            // DST_IN keeps the crop's pixels only where the mask is opaque. Outside the mask,
            // lensBitmap turns transparent and the composite shows through.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(view.maskBitmap, left, top, maskPaint);
            Paint levelPaint = new Paint();
            // Alpha is ten times the level, capped at 255. Example: level 15 gives 150.
            levelPaint.setAlpha(Math.min(255, view.currentLevel * 10));
            view.compositeCanvas.drawBitmap(lensBitmap, lensRect.left, lensRect.top, levelPaint);
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderFilters();
            view.invalidate();
            if (autoBeautyDialog.isShowing()) {
                try {
                    autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Enlarges the eyes: inside each eye region the pixels are drawn from nearer the eye's centre,
     * most strongly at the centre, so the eye grows by up to a third at full strength.
     */
    public class EnlargeTask extends AsyncTask<Void, Void, Void> {
        BeautyView view;

        public EnlargeTask(BeautyView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Both rectangles must exist. The composite then restarts from the base, and each eye
            // is enlarged on it.
            if (view.leftEnlargeRect != null && view.rightEnlargeRect != null) {
                view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, view.basePaint);
                enlarge(view.leftEnlargeRect, view.leftEyePoints);
                enlarge(view.rightEnlargeRect, view.rightEyePoints);
            }
            return null;
        }

        /**
         * Builds a local magnifying warp inside one eye rectangle and draws it over the composite.
         */
        private void enlarge(Rect rect, List<FaceLandmark> eyePoints) {
            int width = rect.width();
            int height = rect.height();
            // Nothing is drawn for an empty rectangle or an eye without points.
            if (width <= 0 || height <= 0 || eyePoints.size() == 0) {
                return;
            }
            float centerX = 0;
            float centerY = 0;
            // The eye centre is the mean of its outline points, made local to the rectangle.
            for (FaceLandmark faceLandmark : eyePoints) {
                centerX += faceLandmark.getPoint().x;
                centerY += faceLandmark.getPoint().y;
            }
            centerX = centerX / eyePoints.size() - rect.left;
            centerY = centerY / eyePoints.size() - rect.top;
            // The warp radius is half the rectangle's smaller side, so the circle fits inside it.
            float radius = Math.min(width, height) / 2.0f;
            // Strength runs from 0 at level 0 to 1/3 at level 25.
            float strength = view.currentLevel / 25.0f / 3.0f;
            int[] source = new int[width * height];
            int[] result = new int[width * height];
            view.baseBitmap.getPixels(source, 0, width, rect.left, rect.top, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float dx = x - centerX;
                    float dy = y - centerY;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy) / radius;
                    // Outside the circle the pixel stays transparent, so the base shows through.
                    if (distance < 1.0f) {
                        // The sampling distance shrinks most at the centre and not at all at the
                        // rim, so the warp meets the untouched pixels smoothly. Example: level 25
                        // at half the radius gives scale 1 - (1/3)(0.75) = 0.75, so a pixel 20 px
                        // out samples from 15 px.
                        float scale = 1.0f - strength * (1.0f - distance * distance);
                        // Sample coordinates are rounded and clamped to the rectangle, so every
                        // read stays inside source.
                        int sourceX = Math.min(width - 1, Math.max(0, Math.round(centerX + dx * scale)));
                        int sourceY = Math.min(height - 1, Math.max(0, Math.round(centerY + dy * scale)));
                        result[y * width + x] = source[sourceY * width + sourceX];
                    }
                }
            }
            // The result array becomes a bitmap that is drawn at the rectangle's origin, then
            // freed.
            Bitmap enlarged = Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
            view.compositeCanvas.drawBitmap(enlarged, rect.left, rect.top, null);
            enlarged.recycle();
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderFilters();
            view.invalidate();
            if (autoBeautyDialog.isShowing()) {
                try {
                    autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Brightens the eyes: the eye crops made by initBrighten are lightened inside the eye outlines
     * and drawn back, more strongly as the level rises.
     */
    public class BrightenTask extends AsyncTask<Void, Void, Void> {
        BeautyView view;

        public BrightenTask(BeautyView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Both eye crops must exist. The composite then restarts from the base, and each eye
            // is brightened.
            if (view.leftBrightenBitmap != null && view.rightBrightenBitmap != null) {
                view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, view.basePaint);
                brighten(view.leftBrightenBitmap, view.leftBrightenPath, view.leftBrightenRect);
                brighten(view.rightBrightenBitmap, view.rightBrightenPath, view.rightBrightenRect);
            }
            return null;
        }

        /**
         * Draws the eye outline as an opaque feathered mask, fills it with the colour-boosted crop
         * through SRC_IN, and draws the result over the composite.
         */
        private void brighten(Bitmap crop, Path path, Rect rect) {
            Bitmap light = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(light);
            // The default black paint gives the mask full alpha. Its 2-pixel blur feathers the
            // edge.
            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setMaskFilter(new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL));
            canvas.drawPath(path, maskPaint);
            // Each channel is scaled up and lifted, by up to 40 percent at the top level.
            float scale = 1.0f + view.currentLevel / 25.0f * 0.4f;
            // Each colour channel becomes channel * scale + (scale * 8 - 8), and alpha is left
            // unchanged. Example: level 25 gives scale 1.4 and offset 3.2, so 100 becomes 143.2.
            // Level 0 gives the identity.
            ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                    scale, 0, 0, 0, scale * 8 - 8,
                    0, scale, 0, 0, scale * 8 - 8,
                    0, 0, scale, 0, scale * 8 - 8,
                    0, 0, 0, 1, 0});
            Paint lightPaint = new Paint();
            lightPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            // SRC_IN draws the crop only inside the mask, keeping the mask's feathered alpha.
            lightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(crop, 0, 0, lightPaint);
            // The lightened eye is drawn at its rectangle's origin on the composite, then the
            // temporary bitmap is freed.
            view.compositeCanvas.drawBitmap(light, rect.left, rect.top, null);
            light.recycle();
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderFilters();
            view.invalidate();
            if (autoBeautyDialog.isShowing()) {
                try {
                    autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
