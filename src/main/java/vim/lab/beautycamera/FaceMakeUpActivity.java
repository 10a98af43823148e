package vim.lab.beautycamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvalia.beautylib.BeautyJNI;
import com.elvalia.beautylib.ColorAdapter;
import com.elvalia.beautylib.ColorPicker;
import com.elvalia.beautylib.FaceDrawUtils;
import com.elvalia.beautylib.FaceLandmark;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import com.elvalia.lyrebirdlibrary.FaceLandmarkSet;
import com.elvalia.particles.ParticleEmitter;
import com.elvalia.particles.ScaleEffect;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import vim.lab.ads.AdLoader;
import vim.lab.ads.ImageSaver;

/**
 * Editor screen for face retouching and makeup. It drives a BeautyView through tool modes, runs
 * face detection and the initial beauty tasks, and exports the trimmed result.
 */
public class FaceMakeUpActivity extends android.support.v7.a.e implements View.OnClickListener, View.OnTouchListener,
        AdLoader.AdClosedListener
{
    /**
     * One set of makeup levels. The constructor takes blushLevel first and lipLevel third, which
     * differs from the field order, so callers must follow the parameter order.
     */
    private class FaceParams
    {
        int lipLevel;
        int blushLevel;
        int contourLevel;
        int lipSize;
        int shimmerLevel;
        int style;
        int colorIndex;

        FaceParams(int blushLevel, int contourLevel, int lipLevel, int lipSize, int shimmerLevel, int style, int colorIndex)
        {
            this.lipLevel = lipLevel;
            this.blushLevel = blushLevel;
            this.contourLevel = contourLevel;
            this.lipSize = lipSize;
            this.shimmerLevel = shimmerLevel;
            this.style = style;
            this.colorIndex = colorIndex;
        }
    }

    public enum Tool
    {
        NONE,AUTO,FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE,BRIGHTEN,APPLY,CANCEL, LIP, BLUSH, BASE, EYECOLOR,LANDMARK,TEETH
    }

    /**
     * This static field hands the exported bitmap to the next screen. saveAndOpenFinal also stores
     * it on the application object.
     */
    public static Bitmap sharedBitmap;
    /**
     * This path is built once in detectFace, when the field is still empty, and is then reused by
     * later instances.
     */
    public static String datFilePath = "";
    int acneLevel;
    int blushIndex;
    int baseIndex;
    int lipIndex;
    DetailTask acneTask;
    AutoBeautyTask autoBeautyTask;
    SmoothTask smoothTask;
    ImageView undoButton;
    View mainLayout;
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
    ColorPicker colorPicker;
    TextView titleText;
    AdLoader beautyEngine;
    boolean acneMode;
    private Bitmap brushBitmap;
    private ConcurrentLinkedQueue<FaceParams> landmarkQueue;
    android.support.v7.a.d saveDialog;
    Animation fadeAnimation;
    Animation bottomDownAnim;
    View manualToolbar;
    View autoManualOverlay;
    TextView hintText;
    int[] landmarkPoints;
    int[] faceRect;
    SwitchCompat mouthSwitch;
    TextView hintText2;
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
    ProgressDialog smoothDialog;
    ProgressDialog skinDialog;
    ProgressDialog autoBeautyDialog;
    ProgressDialog saveDialog2;
    Bitmap sourceBitmap;
    BeautyView faceView;
    int viewHeight;
    int viewWidth;
    EffectFragment effectFragment;
    int effectMode;
    public int clickCount = 0;
    int autoModeFlag = 1;
    int acneIndex = 3;
    int modeTeeth = 4;
    int modeDefault = 3;
    final String logTag = FaceMakeUpActivity.class.getSimpleName();
    Activity activity = this;
    Tool currentMode2 = Tool.NONE;
    Tool previousMode = Tool.NONE;
    Context appContext = this;
    /**
     * The editor starts in auto mode. setMode switches between autoModeFlag and acneIndex.
     */
    int currentMode = autoModeFlag;
    boolean autoBeautyShown = false;
    boolean autoActive = false;
    boolean applyEffect = false;
    boolean faceFound = true;
    boolean detectionPending = true;
    boolean mouthOpen = true;
    boolean acneQueued = false;
    SeekBar.OnSeekBarChangeListener seekListener = new StrengthSeekListener();
    int lastX = 0;
    int lastProgress = 0;
    boolean pending = false;
    boolean taskRunning = false;
    boolean effectChanged = false;
    boolean backPressed = false;

    /**
     * This returns the element reached last by the collection's iterator. An empty collection
     * throws NoSuchElementException on the first next() call.
     */
    private Object getLastElement(Collection collection)
    {
        Iterator iterator = collection.iterator();
        Object current = iterator.next();
        while (iterator.hasNext())
        {
            current = iterator.next();
        }
        return current;
    }

    /**
     * Two landmark outlines are blended into baseCanvas. If either list is null or empty, nothing
     * is drawn.
     */
    private void drawMaskedRegions(List<FaceLandmark> innerRegion, List<FaceLandmark> outerRegion, Bitmap sourceBitmap, Rect bounds, Canvas baseCanvas, int iterations)
    {
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Both regions must be present, because each blend needs its own bounds, average edge
        // colour and crop bitmap.
        if (innerRegion != null && innerRegion.size() != 0 && outerRegion != null && outerRegion.size() != 0)
        {
            Path innerMask = FaceDrawUtils.createPath(FaceLandmark.interpolate(innerRegion, 2, 20));
            Path outerMask = FaceDrawUtils.createPath(FaceLandmark.interpolate(outerRegion, 2, 20));

            // The landmarks are in source-image coordinates. Shifting by bounds puts the paths in
            // the coordinates of sourceBitmap and baseCanvas.
            innerMask.offset(-bounds.left, -bounds.top);
            outerMask.offset(-bounds.left, -bounds.top);

            Rect eyeRegion = FaceDrawUtils.getPathBounds(innerMask, sourceBitmap);
            Rect eyeBrowRegion = FaceDrawUtils.getPathBounds(outerMask, sourceBitmap);
            Paint edgePaint = new Paint();
            // The crop is padded with this region's average colour. The colour is recomputed
            // further down for the outer region.
            int edgeColor = FaceDrawUtils.getAverageColor(sourceBitmap, eyeRegion);
            edgePaint.setColor(edgeColor);

            Bitmap innerRegionBitmap = Bitmap.createBitmap(eyeRegion.width(), eyeRegion.height(), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas();
            FaceDrawUtils.cropRegion(maskCanvas, innerMask, eyeRegion, sourceBitmap, innerRegionBitmap, edgePaint);

            edgeColor = FaceDrawUtils.getAverageColor(sourceBitmap, eyeBrowRegion);
            edgePaint.setColor(edgeColor);

            Bitmap outerRegionBitmap = Bitmap.createBitmap(eyeBrowRegion.width(), eyeBrowRegion.height(), Bitmap.Config.ARGB_8888);
            FaceDrawUtils.cropRegion(maskCanvas, outerMask, eyeBrowRegion, sourceBitmap, outerRegionBitmap, edgePaint);

            // After cropping, each path is shifted again into its own crop bitmap's coordinates,
            // so the blend mask lines up with the cropped pixels.
            innerMask.offset(-eyeRegion.left, -eyeRegion.top);
            outerMask.offset(-eyeBrowRegion.left, -eyeBrowRegion.top);

            Bitmap alteredBitmap = FaceDrawUtils.blendRegion(maskCanvas, innerRegionBitmap, innerMask, edgePaint, clearPaint, iterations);
            // The result is drawn back at the region's top-left corner, which undoes the previous
            // shift.
            if (alteredBitmap != null && !alteredBitmap.isRecycled())
            {
                baseCanvas.drawBitmap(alteredBitmap, eyeRegion.left, eyeRegion.top, null);
            }

            alteredBitmap = FaceDrawUtils.blendRegion(maskCanvas, outerRegionBitmap, outerMask, edgePaint, clearPaint, iterations);
            if (alteredBitmap != null && !alteredBitmap.isRecycled())
            {
                baseCanvas.drawBitmap(alteredBitmap, eyeBrowRegion.left, eyeBrowRegion.top, null);
            }

            // The three temporary bitmaps are recycled only after both draws are finished, because
            // drawBitmap reads from them.
            alteredBitmap.recycle();
            innerRegionBitmap.recycle();
            outerRegionBitmap.recycle();
        }
    }

    void initBeautyEngine() {
        // This activity is passed as the AdClosedListener, so closing the interstitial calls back
        // here.
        beautyEngine = new AdLoader(this, this);
        beautyEngine.loadInterstitial();
    }

    // Restores the state saved before the current tool was opened.
    private void cancelCurrentTool() {
        // The cases have no break. Entering at a case also runs every later case down to the break
        // after case 13, so the order of the cases controls how much state gets released.
        switch (ToolCaseMap.toolIndexes[currentMode2.ordinal()]) {
            case 1:
                intensityLabel.setVisibility(View.VISIBLE);
                intensitySeekBar.setVisibility(View.VISIBLE);
                if (faceView.touchPoints != null) {
                    faceView.touchPoints.clear();
                }
                // The previous tool's landmarks are restored from savedState. The checks leave a
                // list untouched when either side is null.
                if (previousMode.equals(Tool.EYECOLOR)) {
                    switchPanel(5);
                    currentMode2 = previousMode;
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
                } else if (previousMode.equals(Tool.LIP)) {
                    switchPanel(5);
                    currentMode2 = previousMode;
                    if (faceView.lipPoints != null && faceView.savedState.lipPoints != null) {
                        faceView.lipPoints.clear();
                        faceView.lipPoints.addAll(faceView.savedState.lipPoints);
                    }
                    if (faceView.innerLipPoints != null && faceView.savedState.innerLipPoints != null) {
                        faceView.innerLipPoints.clear();
                        faceView.innerLipPoints.addAll(faceView.savedState.innerLipPoints);
                    }
                } else if (previousMode.equals(Tool.TEETH)) {
                    switchPanel(0);
                    currentMode2 = previousMode;
                    if (faceView.innerLipPoints != null && faceView.savedState.innerLipPoints != null) {
                        faceView.innerLipPoints.clear();
                        faceView.innerLipPoints.addAll(faceView.savedState.innerLipPoints);
                    }
                }
                faceView.invalidate();
            case 2:
                // The edit bitmap is kept while auto beauty is showing, because that result is
                // still displayed.
                if (!autoBeautyShown && faceView.editBitmap != null) {
                    faceView.editBitmap.recycle();
                }
                autoActive = false;
            case 6:
                if (!faceView.manualActive && !autoBeautyShown && faceView.editBitmap != null) {
                    faceView.editBitmap.recycle();
                }
                if ((faceView.historyList != null) & (faceView.historyList != null && faceView.historyList.size() > 0)) {
                    faceView.historyList.clear();
                }
                if (faceView.acneBitmap != null) {
                    faceView.acneBitmap.recycle();
                }
                if (faceView.blushBitmap != null) {
                    faceView.blushBitmap.recycle();
                }
            case 13:
                // Overlay and mask are recycled only if they are not already recycled, so a
                // repeated cancel does not touch a recycled bitmap twice.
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
        // Like cancelCurrentTool, the cases fall through. Entering at case 1 runs every later
        // block up to the break after case 14, which re-renders and re-copies the filter params
        // several times.
        switch (ToolCaseMap.toolIndexes[currentMode2.ordinal()]) {
            case 1:
                intensityLabel.setVisibility(View.VISIBLE);
                intensitySeekBar.setVisibility(View.VISIBLE);
                if (previousMode.equals(Tool.EYECOLOR)) {
                    switchPanel(5);
                    currentMode2 = previousMode;
                } else if (previousMode.equals(Tool.LIP)) {
                    switchPanel(5);
                    currentMode2 = previousMode;
                } else if (previousMode.equals(Tool.TEETH)) {
                    intensityLabel.setVisibility(View.VISIBLE);
                    intensitySeekBar.setVisibility(View.VISIBLE);
                    switchPanel(0);
                    currentMode2 = previousMode;
                }
                if (faceView.touchPoints != null) {
                    faceView.touchPoints.clear();
                }
                faceView.invalidate();
                faceView.renderBeauty();
                faceView.renderMakeup();
                faceView.renderFilters();
            case 2:
                // savedState.filterParams receives the live filter params, so a later cancel
                // restores to this applied state.
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                if (faceView.tempBitmap != null) {
                    faceView.tempBitmap.recycle();
                }
                if (faceView.tempMaskBitmap != null) {
                    faceView.tempMaskBitmap.recycle();
                }
                if (faceView.currentLevel != 0) {
                    faceView.renderMakeup();
                    faceView.renderFilters();
                }
                autoActive = false;
            case 4:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                // The current slider level is committed to savedState before re-rendering, so the
                // render uses the applied value.
                faceView.savedState.slimLevel = faceView.currentLevel;
                faceView.renderBeauty();
                faceView.renderFilters();
            case 5:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.savedState.eyeBagLevel = faceView.currentLevel;
                faceView.renderBeauty();
                faceView.renderMakeup();
                faceView.renderFilters();
            case 6:
                // In manual mode the skin level is not committed, and editBitmap is kept as the
                // manual drawing target.
                if (!faceView.manualActive) {
                    faceView.savedState.skinLevel = faceView.currentLevel;
                    if (faceView.editBitmap != null) {
                        faceView.editBitmap.recycle();
                    }
                }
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
                faceView.renderMakeup();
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
                faceView.renderMakeup();
                faceView.renderFilters();
            case 8:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.savedState.brightenLevel = faceView.currentLevel;
                faceView.renderBeauty();
                faceView.renderMakeup();
                faceView.renderFilters();
            case 9:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.savedState.blushLevel = faceView.currentLevel;
                faceView.renderBeauty();
                faceView.renderMakeup();
                faceView.renderFilters();
            case 10:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.renderMakeup();
                faceView.renderFilters();
            case 11:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.renderMakeup();
                faceView.renderFilters();
            case 12:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.renderMakeup();
                faceView.renderFilters();
            case 13:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.renderMakeup();
                faceView.renderFilters();
            case 14:
                EffectFragment.copyFilterParams(faceView.savedState.filterParams, faceView.filterParams);
                faceView.renderBeauty();
                faceView.renderMakeup();
                faceView.renderFilters();
                break;
            default:
                break;
        }
    }

    private void playApplyAnimation() {
        // The sound plays together with a one-shot burst of 50 particles over faceView. Each
        // particle lives 1000 ms, fades out over 200 ms, and scales from 0 to 1.5 over 1500 ms.
        MediaPlayer.create(this, R.raw.anim_sound).start();
        new ParticleEmitter(this, 50, R.drawable.beauty_ic_manual_anim, 1000L)
                .setSpeedRange(-0.1F, 0.1F, -0.1F, 0.02F).setAcceleration(3e-06F, 90).setRotationRange(0, 360)
                .setRotationSpeed(360.0F).setFadeOut(200L)
                .addModifier(new ScaleEffect(0.0F, 1.5F, 0L, 1500L)).emitOnce(faceView, 50);
    }

    /**
     * Yes saves and closes the screen. Cancel only closes the dialog. No closes the screen without
     * saving.
     */
    private void showSaveDialog() {
        android.support.v7.a.d.a_2 builder = new android.support.v7.a.d.a_2(this, R.style.AppCompatAlertDialogStyle);
        builder.b(getString(R.string.saveAlert))
                .a(true)
                .a(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAndExit();
                    }
                })
                .b(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .c(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        saveDialog = builder.b();
        saveDialog.show();
    }

    private void saveAndExit() {
        // The trimmed bitmap is kept in brushBitmap so it stays referenced while ImageSaver writes
        // it.
        brushBitmap = getCroppedBitmapLogged();
        ImageSaver.save(this, brushBitmap);
        finish();
    }

    /**
     * The bitmap is published through both the static field and the application before
     * FinalActivity starts, so the next screen can read it in onCreate.
     */
    private void saveAndOpenFinal() {
        sharedBitmap = getCroppedBitmap();
        ((BeautyCameraApplication) getApplication()).editedBitmap = sharedBitmap;
        startActivity(new Intent(this, FinalActivity.class));
        finish();
    }

    // Renders the face view and trims its transparent borders.
    private Bitmap getCroppedBitmap() {
        // The cache is copied with createBitmap before caching is disabled, because disabling the
        // cache can release the cached bitmap.
        faceView.setDrawingCacheEnabled(true);
        Bitmap cacheBitmap = faceView.getDrawingCache();
        Bitmap pairBitmap = Bitmap.createBitmap(cacheBitmap);
        // Bitmap.setConfig exists only from KITKAT on. Older devices keep the cache's own config.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            pairBitmap.setConfig(Bitmap.Config.ARGB_8888);
        }
        faceView.setDrawingCacheEnabled(false);
        int pairHeight = pairBitmap.getHeight();
        int pairWidth = pairBitmap.getWidth();
        int newY = 0;
        int newX = 0;
        // l and t track the smallest x and y of any non-transparent pixel. r and b track the
        // distance from the largest such x and y to the right and bottom edges. All four start at
        // the full size, so any opaque pixel lowers them.
        int l = pairWidth, r = pairWidth, t = pairHeight, b = pairHeight;
        for(int x = 0; x < pairWidth; x++)
        {
            for(int y = 0; y < pairHeight; y++)
            {
                // getPixel is called for every pixel. The scan therefore costs width times height
                // calls on the UI thread.
                int pixel = pairBitmap.getPixel(x, y);
                if (pixel != Color.TRANSPARENT)
                {
                    if(x + newX < l) {l = x + newX;}
                    if(pairWidth - x < r) {r = pairWidth - x;}
                    if(y + newY < t) {t = y + newY;}
                    if(pairHeight - y < b) {b = pairHeight - y;}
                }
            }
        }
        return Bitmap.createBitmap(pairBitmap, l, t, pairWidth - l - r, pairHeight - t - b);
    }

    /**
     * This is the same trim as getCroppedBitmap, and it also logs the four margins it found.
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
                    if(pairWidth - x < r) {r = pairWidth - x;}
                    if(y + newY < t) {t = y + newY;}
                    if(pairHeight - y < b) {b = pairHeight - y;}
                }
            }
        }
        Log.d("Trimed bitmap", "left:" + l + " right:" + r + " top:" + t + " bottom:" + b);
        return Bitmap.createBitmap(pairBitmap, l, t, pairWidth - l - r, pairHeight - t - b);
    }

    private void resetToAcneMode() {
        acneLabel.setText(getResources().getString(R.string.acne));
        acneMode = false;
        // The working bitmaps are recreated from baseBitmap only when missing or recycled.
        // copy(..., true) gives mutable bitmaps that tools can draw into.
        if (faceView.acneBitmap == null || faceView.acneBitmap.isRecycled())
            faceView.acneBitmap = faceView.baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (faceView.blushBitmap == null || faceView.blushBitmap.isRecycled())
            faceView.blushBitmap = faceView.baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        manualButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual, 0, 0);
        autoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto_disabled, 0, 0);
        // Leaving this mode resets undo, so the undo icon is shown as disabled.
        undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
    }

    /**
     * This runs native detection unless alreadyDetected is true, then loads the largest face's
     * landmarks into view. A native result of 0 reports no face.
     */
    public void detectFace(BeautyView view, boolean alreadyDetected) {
        detectionPending = true;
        // The model file path is derived under external storage the first time only. An empty
        // string marks it as unset.
        if (datFilePath.equals("")) {
            datFilePath = Environment.getExternalStorageDirectory().toString()
                    + getResources().getString(R.string.directory) + "sp1.dat";
        }
        if (!alreadyDetected && BeautyJNI.a(sourceBitmap, datFilePath) == 0) {
            onFaceDetected(faceView, false);
        } else {
            // Four ints per detected face; the face with the largest box is used.
            int[] faceBoxes = BeautyJNI.a();
            faceRect = new int[4];
            int bestFace = 0;
            int bestArea = 0;
            // Boxes are ordered left, top, right, bottom. The area comparison is strict, so among
            // equal areas the first face wins, and if every area is zero or negative, face 0 is
            // used with faceRect left at zeros.
            for (int face = 0; face < faceBoxes.length / 4; face++) {
                int area = (faceBoxes[face * 4 + 2] - faceBoxes[face * 4]) * (faceBoxes[face * 4 + 3] - faceBoxes[face * 4 + 1]);
                if (area > bestArea) {
                    faceRect[0] = Math.max(0, faceBoxes[face * 4]);
                    faceRect[1] = Math.min(faceBoxes[face * 4 + 1], sourceBitmap.getWidth());
                    faceRect[2] = Math.max(0, faceBoxes[face * 4 + 2]);
                    faceRect[3] = Math.min(faceBoxes[face * 4 + 3], sourceBitmap.getHeight());
                    bestFace = face;
                    bestArea = area;
                }
            }
            // Landmarks are fetched for the chosen face index, so the index must match the box
            // order returned above.
            landmarkPoints = BeautyJNI.a(bestFace);
            view.landmarks = new FaceLandmarkSet(landmarkPoints, faceRect);
            // The landmark lists are appended to, not replaced. Calling this again on the same
            // view adds the points a second time.
            view.leftEyePoints.addAll(view.landmarks.getLeftEyePoints());
            view.rightEyePoints.addAll(view.landmarks.getRightEyePoints());
            view.skinPoints.addAll(view.landmarks.getSkinPoints());
            view.acnePoints.addAll(view.landmarks.getAcnePoints());
            view.eyeBagPoints.addAll(view.landmarks.getEyeBagPoints());
            view.lipPoints.addAll(view.landmarks.getLipPoints());
            view.innerLipPoints.addAll(view.landmarks.getInnerLipPoints());
            view.clipRect = view.landmarks.getFaceRect();
            // The face box is widened by an eighth on each side and below, and by half upward,
            // then clamped to the bitmap. Each line reads width() or height() after the earlier
            // lines have changed the rect, so later margins come from the already enlarged box.
            view.clipRect.left = Math.max(0, view.clipRect.left - view.clipRect.width() / 8);
            view.clipRect.top = Math.max(0, view.clipRect.top - view.clipRect.height() / 2);
            view.clipRect.right = Math.max(0, Math.min(sourceBitmap.getWidth(), view.clipRect.right + view.clipRect.width() / 8));
            view.clipRect.bottom = Math.max(0, Math.min(sourceBitmap.getHeight(), view.clipRect.bottom + view.clipRect.height() / 8));
            view.blendPaint = new Paint();
            view.blendPaint.setFilterBitmap(true);
            // Paint in ADD mode adds colour values when overlays are blended over the face.
            view.blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            view.drawPaint = new Paint();
            view.drawPaint.setFilterBitmap(true);
            onFaceDetected(faceView, true);
        }
    }

    /**
     * This dismisses the loading dialog either way. Only when a face was found does it start the
     * three initial processing tasks.
     */
    public void onFaceDetected(BeautyView view, boolean found) {
        if (found) {
            faceFound = true;
            detectionPending = false;
            // Dismiss is wrapped in a try block because the dialog's window may already be gone
            // when the callback arrives.
            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            autoBeautyTask = new AutoBeautyTask(view, sourceBitmap, "beauty init");
            // The auto beauty task uses the default serial executor. Smoothing and detail use
            // THREAD_POOL_EXECUTOR, so they can run alongside it and each other.
            autoBeautyTask.execute(new Void[0]);
            smoothTask = new SmoothTask(view, sourceBitmap, "smooth init");
            smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            acneTask = new DetailTask(view, sourceBitmap, "acne init");
            acneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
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
     * Only autoModeFlag and acneIndex change the panels. Any other mode is stored in currentMode
     * but leaves visibility as it was.
     */
    void setMode(int mode) {
        this.currentMode = mode;
        if (mode == autoModeFlag) {
            manualToolbar.setVisibility(View.GONE);
            manualPanel.setVisibility(View.GONE);
            autoPanel.setVisibility(View.VISIBLE);
        } else if (mode == acneIndex) {
            manualToolbar.setVisibility(View.VISIBLE);
            manualPanel.setVisibility(View.VISIBLE);
            autoPanel.setVisibility(View.GONE);
        }
    }

}
