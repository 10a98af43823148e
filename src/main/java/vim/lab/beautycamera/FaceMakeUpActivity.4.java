package vim.lab.beautycamera;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elvalia.beautylib.ColorAdapter;
import com.elvalia.beautylib.FaceLandmark;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import vim.lab.ads.AdLoader;

/**
 * FaceMakeUpActivity provides tools for adjusting aspects of face.
 */
public class FaceMakeUpActivity extends android.support.v7.a.e implements View.OnClickListener, View.OnTouchListener,
        AdLoader.AdClosedListener {
    // Selected color variants
    int mBlushColorIndex;
    int mEyeColorIndex;
    int mFilterNumber;
    int mLipColorIndex;
    ImageView mUndoButton;
    View mAcneHelp;
    // Blush style buttons
    ImageView mBtnBlushShape1;
    ImageView mBtnBlushShape2;
    ImageView mBtnBlushShape3;
    ImageView mBtnBlushShape4;
    SeekBar mMainSeekBar;
    SeekBar mAcneSeekBar;
    SeekBar mColorSeekBar;
    ColorAdapter mColorAdapter;
    RecyclerView mColorRecycler;
    AdLoader mAdLoader;
    private ConcurrentLinkedQueue<FaceParams> mPointsQueue;
    TextView mLandmarkHint;
    SwitchCompat mMouthSwitch;
    TextView mMouthLabel;
    // Used to hold main layout of editor and help layout
    ViewGroup mMainLayout;
    LinearLayout mColorVariants;
    LinearLayout mBlushColorVariants;
    TextView mIntensityLabel;
    TextView mModeTxtAutomatic;
    TextView mModeTxtManual;
    TextView mTitleText;
    ProgressDialog mProgressDialog;
    ProgressDialog mSkinDialog;
    ProgressDialog mBlushDialog;
    Bitmap mSourceBitmap;
    MakeUpImageView mImageView;
    int mViewHeight;
    int mViewWidth;
    EffectFragment mEffectFragment;
    int mBaseColorIndex;
    // Reset click count for showing interstitial ads
    public int mResetCount = 0;
    int mToolModeDefault = 1;
    int mToolModeAcne = 3;

    // Make up activity modes
    Mode mMode = Mode.NONE;
    Mode mPreviousMode = Mode.NONE;
    boolean mAutoProcessing = false;
    boolean mApplyEffect = true;
    boolean mSlimFirstOpen = true;
    boolean mMouthOpen = true;
    int mDisplayWidth = 0;

    // Determines whether or not an effect has been applied
    boolean mApplied = false;

    private class FaceParams {
        int radius;
        int x;
        int y;
        int startX;
        int startY;
        int color;
        int index;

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

    public enum Mode {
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Complete closing of application
            case R.id.beauty_button_cancel_image:
                showSaveDialog();
                break;

            // Save image and commit edits
            case R.id.beauty_button_save_image:
                showPanel(4);
                saveAndOpenFinal();
                break;

            case R.id.beauty_button_landmark_edit:
                if (mMode.equals(Mode.EYECOLOR)) {
                    // Eye-colour landmark editing needs both iris outlines and both eye centres;
                    // without them the click is ignored and the mode stays EYECOLOR.
                    if (mImageView.leftIrisPoints == null || mImageView.leftIrisPoints.size() == 0
                            || mImageView.rightIrisPoints == null || mImageView.rightIrisPoints.size() == 0
                            || mImageView.leftEyeCenter == null || mImageView.rightEyeCenter == null) {
                        break;
                    }
                } else if (mMode.equals(Mode.TEETH)) {
                    // Teeth landmark editing only proceeds when inner-lip points exist; otherwise
                    // the click is ignored.
                    if (mImageView.innerLipPoints == null || mImageView.innerLipPoints.size() == 0) {
                        break;
                    }
                } else if (mMode.equals(Mode.LIP)) {
                    if (mImageView.innerLipPoints != null && mImageView.innerLipPoints.size() != 0
                            && mImageView.outerLipPoints != null && mImageView.outerLipPoints.size() == 0) {}
                    break;
                }
                // Every mode that reaches this point switches to panel 0 and hides the hint before
                // the magnifier is set up.
                showPanel(0);
                mLandmarkHint.setVisibility(View.INVISIBLE);
                // The magnifier is a sixth of the display width, or of the bitmap width before the
                // display width is known. For example, 1080 / 6 = 180, so each magnifier square is
                // 360 by 360.
                if (mDisplayWidth != 0) {
                    mImageView.magnifierSize = mDisplayWidth / 6;
                } else {
                    mImageView.magnifierSize = mSourceBitmap.getWidth() / 6;
                }
                // The left and right magnifiers sit in the two top corners. With a 1080 display
                // and a size of 180, the right square spans x from 720 to 1080. These rects are
                // built only once and then reused.
                if (mImageView.leftMagnifierRect == null) {
                    mImageView.leftMagnifierRect = new Rect(0, 0, mImageView.magnifierSize * 2,
                            mImageView.magnifierSize * 2);
                }
                // This uses mDisplayWidth even when it is 0. In that case the rect gets a negative
                // left edge.
                if (mImageView.rightMagnifierRect == null) {
                    mImageView.rightMagnifierRect = new Rect(mDisplayWidth - mImageView.magnifierSize * 2, 0,
                            mDisplayWidth, mImageView.magnifierSize * 2);
                }
                // Shared drawing objects are created lazily. Later entries into landmark mode only
                // restyle the paint.
                if (mImageView.magnifierSourceRect == null) {
                    mImageView.magnifierSourceRect = new RectF();
                }
                if (mImageView.magnifierDestRect == null) {
                    mImageView.magnifierDestRect = new RectF();
                }
                if (mImageView.magnifierBounds == null) {
                    mImageView.magnifierBounds = new Rect();
                }
                if (mImageView.magnifierPaint == null) {
                    mImageView.magnifierPaint = new Paint();
                }
                // -1 is opaque white (0xFFFFFFFF).
                mImageView.magnifierPaint.setColor(-1);
                mImageView.magnifierPaint.setStrokeWidth(1.0F);
                mImageView.magnifierPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mImageView.magnifierPaint.setAntiAlias(true);
                if (mMode.equals(Mode.EYECOLOR)) {
                    mIntensityLabel.setText(R.string.iris);
                    // Landmark mode reuses the main seek bar, labelled "iris", starting at 12.
                    mMainSeekBar.setProgress(12);
                    // The previous mode is stored so that apply and cancel in LANDMARK mode know
                    // which tool to return to.
                    mPreviousMode = Mode.EYECOLOR;
                    mMode = Mode.LANDMARK;
                    // A LinkedHashSet keeps the handles in insertion order. The capacity of 14
                    // covers two centres plus the iris points.
                    mImageView.landmarkPoints = new LinkedHashSet<>(14);
                    mImageView.touchedPoints = new SparseArray<>(1);
                    mImageView.selectedPoints = new HashSet<>(1);
                    // Each eye centre handle is a yellow (-256, 0xFFFFFF00) circle with a fifth of
                    // the handle radius. It carries index -1 instead of a landmark index.
                    if (mImageView.leftEyeCenter != null) {
                        mImageView.landmarkPoints.add(new FaceParams(mImageView.leftEyeCenter.x,
                                mImageView.leftEyeCenter.y, mImageView.handleRadius / 5, mImageView.leftEyeCenter.x,
                                mImageView.leftEyeCenter.y, -256, -1));
                    }
                    if (mImageView.leftIrisPoints != null) {
                        for (FaceLandmark faceLandmark : mImageView.leftIrisPoints) {
                            HashSet<FaceParams> landmarkPoints = mImageView.landmarkPoints;
                            // Iris points are queued as white handles of radius 5, keeping their
                            // landmark index. The start position equals the current position, so
                            // nothing has moved yet.
                            mPointsQueue.add(new FaceParams((int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, -1, faceLandmark.getIndex()));
                        }
                    }
                    if (mImageView.rightEyeCenter != null) {
                        mImageView.landmarkPoints.add(new FaceParams(mImageView.rightEyeCenter.x,
                                mImageView.rightEyeCenter.y, mImageView.handleRadius / 5, mImageView.rightEyeCenter.x,
                                mImageView.rightEyeCenter.y, -256, -1));
                    }
                    if (mImageView.rightIrisPoints != null) {
                        for (FaceLandmark faceLandmark : mImageView.rightIrisPoints) {
                            HashSet<FaceParams> landmarkPoints = mImageView.landmarkPoints;
                            mPointsQueue.add(new FaceParams((int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, -1, faceLandmark.getIndex()));
                        }
                    }
                    // The makeup parameters receive a snapshot of the current iris points. The
                    // lists are only replaced when the parameter list exists and the source is
                    // non-empty.
                    if (mImageView.makeupParams.leftIris != null && mImageView.leftIrisPoints != null
                            && mImageView.leftIrisPoints.size() != 0) {
                        mImageView.makeupParams.leftIris.clear();
                        mImageView.makeupParams.leftIris.addAll(mImageView.leftIrisPoints);
                    }
                    if (mImageView.makeupParams.rightIris != null && mImageView.rightIrisPoints != null
                            && mImageView.rightIrisPoints.size() != 0) {
                        mImageView.makeupParams.rightIris.clear();
                        mImageView.makeupParams.rightIris.addAll(mImageView.rightIrisPoints);
                    }
                    // The centres are copied field by field into the existing point objects rather
                    // than replacing them.
                    if (mImageView.makeupParams.leftEyeCenter != null && mImageView.leftEyeCenter != null) {
                        mImageView.makeupParams.leftEyeCenter.x = mImageView.leftEyeCenter.x;
                        mImageView.makeupParams.leftEyeCenter.y = mImageView.leftEyeCenter.y;
                    }
                    if (mImageView.makeupParams.rightEyeCenter != null && mImageView.rightEyeCenter != null) {
                        mImageView.makeupParams.rightEyeCenter.x = mImageView.rightEyeCenter.x;
                        mImageView.makeupParams.rightEyeCenter.y = mImageView.rightEyeCenter.y;
                    }
                    // The view is redrawn so the new handles appear immediately.
                    mImageView.invalidate();
                    break;
                }
                // Lip editing hides the intensity label and seek bar because only point handles
                // are edited.
                if (mMode.equals(Mode.LIP)) {
                    mIntensityLabel.setVisibility(View.INVISIBLE);
                    mMainSeekBar.setVisibility(View.INVISIBLE);
                    mPreviousMode = Mode.LIP;
                    mMode = Mode.LANDMARK;
                    // The capacity of 20 is sized for the outer and inner lip handles together.
                    mImageView.landmarkPoints = new LinkedHashSet<>(20);
                    mImageView.touchedPoints = new SparseArray<>(1);
                    mImageView.selectedPoints = new HashSet<>(1);
                    if (mImageView.outerLipPoints != null) {
                        for (FaceLandmark faceLandmark : mImageView.outerLipPoints) {
                            HashSet<FaceParams> landmarkPoints = mImageView.landmarkPoints;
                            // Outer lip handles are blue (-16776961, 0xFF0000FF). Inner lip
                            // handles below are cyan (-16711681, 0xFF00FFFF), which keeps the two
                            // contours apart.
                            mPointsQueue.add(new FaceParams((int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, -16776961, faceLandmark.getIndex()));
                        }
                        if (mImageView.makeupParams.outerLip != null) {
                            mImageView.makeupParams.outerLip.clear();
                            mImageView.makeupParams.outerLip.addAll(mImageView.outerLipPoints);
                        }
                    }
                    if (mImageView.innerLipPoints != null) {
                        for (FaceLandmark faceLandmark : mImageView.innerLipPoints) {
                            HashSet<FaceParams> landmarkPoints = mImageView.landmarkPoints;
                            mPointsQueue.add(new FaceParams((int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                    (int) faceLandmark.getPoint().y, -16711681, faceLandmark.getIndex()));
                        }
                        if (mImageView.makeupParams.innerLip != null) {
                            mImageView.makeupParams.innerLip.clear();
                            mImageView.makeupParams.innerLip.addAll(mImageView.innerLipPoints);
                        }
                    }
                    mImageView.invalidate();
                    break;
                }
                if (mMode.equals(Mode.TEETH)) {
                    mIntensityLabel.setVisibility(View.INVISIBLE);
                    mMainSeekBar.setVisibility(View.INVISIBLE);
                    mPreviousMode = Mode.TEETH;
                    mMode = Mode.LANDMARK;
                    // Teeth mode edits only the inner lip contour, so it needs just a small set of
                    // handles.
                    mImageView.landmarkPoints = new LinkedHashSet<>(8);
                    mImageView.touchedPoints = new SparseArray<>(1);
                    mImageView.selectedPoints = new HashSet<>(1);
                    // If there are no inner-lip points, the code falls through and restores the
                    // plain teeth panel with the seek bar visible.
                    if (mImageView.innerLipPoints != null && mImageView.innerLipPoints.size() != 0) {
                        if (mImageView.innerLipPoints != null) {
                            for (FaceLandmark faceLandmark : mImageView.innerLipPoints) {
                                HashSet<FaceParams> landmarkPoints = mImageView.landmarkPoints;
                                mPointsQueue.add(new FaceParams((int) faceLandmark.getPoint().x,
                                        (int) faceLandmark.getPoint().y, 5, (int) faceLandmark.getPoint().x,
                                        (int) faceLandmark.getPoint().y, -16711681, faceLandmark.getIndex()));
                            }
                            if (mImageView.makeupParams.innerLip != null) {
                                mImageView.makeupParams.innerLip.clear();
                                mImageView.makeupParams.innerLip.addAll(mImageView.innerLipPoints);
                            }
                        }
                        mImageView.invalidate();
                        break;
                    }
                    showPanel(0);
                    mIntensityLabel.setVisibility(View.VISIBLE);
                    mMainSeekBar.setVisibility(View.VISIBLE);
                    // The mode is put back to TEETH, undoing the LANDMARK switch made a few lines
                    // above.
                    mMode = Mode.TEETH;
                }
                break;

            // Reset, showing an interstitial every third time
            case R.id.beauty_button_save_reset:
                // An interstitial is shown on every third reset (3, 6, 9...). Other resets call
                // onAdClosed directly, so the reset logic runs either way with request code 12.
                mResetCount++;
                if (mResetCount % 3 == 0) {
                    this.mAdLoader.showInterstitial(12);
                    break;
                }
                onAdClosed(12);
                break;

            // Eye colour mode
            case R.id.beauty_button_eyecolor:
                mLandmarkHint.setVisibility(View.VISIBLE);
                mTitleText.setText(R.string.eyecolor);
                setToolMode(mToolModeDefault);
                mMode = Mode.EYECOLOR;
                mColorVariants.setVisibility(View.INVISIBLE);
                mBlushColorVariants.setVisibility(View.INVISIBLE);
                showPanel(5);
                // Colour tools (eye, lip, blush, base) all start at strength 15 on the colour seek
                // bar. The view's strength is kept in step with the bar.
                mColorSeekBar.setProgress(15);
                mImageView.strength = 15;
                // The panel is initialised before the saved colour index is selected and the
                // adapter is attached.
                initEyeColorPanel();
                // Each colour tool restores its own last selected colour index.
                mColorAdapter.setSelectedPosition(mEyeColorIndex);
                mColorRecycler.setAdapter(mColorAdapter);
                break;

            // Lip mode
            case R.id.beauty_button_lips:
                mLandmarkHint.setVisibility(View.INVISIBLE);
                mTitleText.setText(R.string.lip);
                setToolMode(mToolModeDefault);
                mMode = Mode.LIP;
                mColorVariants.setVisibility(View.VISIBLE);
                mBlushColorVariants.setVisibility(View.INVISIBLE);
                showPanel(5);
                mColorSeekBar.setProgress(15);
                mImageView.strength = 15;
                initLipPanel();
                mColorAdapter.setSelectedPosition(mLipColorIndex);
                mColorRecycler.setAdapter(mColorAdapter);
                break;

            case R.id.beauty_button_teeth:
                mLandmarkHint.setVisibility(View.INVISIBLE);
                mTitleText.setText(R.string.teeth);
                setToolMode(mToolModeDefault);
                mMode = Mode.TEETH;
                showPanel(0);
                // Teeth and skin start from zero strength each time they are opened.
                mMainSeekBar.setProgress(0);
                mImageView.strength = 0;
                break;

            // Blush mode
            case R.id.beauty_button_blush:
                mTitleText.setText(R.string.blush);
                setToolMode(mToolModeDefault);
                mMode = Mode.BLUSH;
                mColorVariants.setVisibility(View.INVISIBLE);
                mBlushColorVariants.setVisibility(View.VISIBLE);
                showPanel(5);
                mLandmarkHint.setVisibility(View.INVISIBLE);
                mColorSeekBar.setProgress(15);
                mImageView.strength = 15;
                initBlushPanel();
                mColorAdapter.setSelectedPosition(mBlushColorIndex);
                mColorRecycler.setAdapter(mColorAdapter);
                // Blush always reopens with style 1 highlighted and the other three cleared.
                mBtnBlushShape1.setBackgroundColor(getResources()
                        .getColor(R.color.lib_footer_button_color_pressed));
                mBtnBlushShape2.setBackgroundColor(0);
                mBtnBlushShape3.setBackgroundColor(0);
                mBtnBlushShape4.setBackgroundColor(0);
                break;

            // Base mode
            case R.id.beauty_button_base:
                mTitleText.setText(R.string.base);
                setToolMode(mToolModeDefault);
                mMode = Mode.BASE;
                mColorVariants.setVisibility(View.INVISIBLE);
                mBlushColorVariants.setVisibility(View.INVISIBLE);
                showPanel(5);
                mLandmarkHint.setVisibility(View.INVISIBLE);
                mColorSeekBar.setProgress(15);
                mImageView.strength = 15;
                initBasePanel();
                mColorAdapter.setSelectedPosition(mBaseColorIndex);
                mColorRecycler.setAdapter(mColorAdapter);
                break;

            case R.id.beauty_button_filter:
                mTitleText.setText(R.string.filter);
                initFilterPanel();
                showPanel(2);
                // The filter preview is rendered into filterBitmap using the currently stored
                // filter index.
                EffectFragment.applyFilter(mImageView.makeupParams.filterIndex, mImageView.filterBitmap);
                break;

            // Auto skin edit
            case R.id.beauty_button_skin:
                mTitleText.setText(R.string.skin);
                setToolMode(mToolModeDefault);
                mMode = Mode.SKIN;
                showPanel(0);
                mLandmarkHint.setVisibility(View.INVISIBLE);
                mMainSeekBar.setProgress(0);
                break;

            // Acne mode related click event
            case R.id.beauty_button_acne:
            case R.id.beauty_panel_auto:
            case R.id.beauty_panel_manual:
                {
                    mTitleText.setText(getResources().getString(R.string.acne));
                    // The acne work and result bitmaps are mutable ARGB_8888 copies of the source.
                    // They are recreated only when missing or recycled, so retouching in progress
                    // survives switching between auto and manual.
                    if (mImageView.acneWorkBitmap == null || mImageView.acneWorkBitmap.isRecycled()) {
                        mImageView.acneWorkBitmap = mImageView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    if (mImageView.acneResultBitmap == null || mImageView.acneResultBitmap.isRecycled()) {
                        mImageView.acneResultBitmap = mImageView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    mModeTxtManual.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.beauty_ic_manual_manual, 0, 0);
                    mModeTxtAutomatic.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.beauty_ic_manual_auto_disabled, 0, 0);
                    mUndoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                    int acneModeActive;
                    // Only the acne button itself enters ACNE mode and shows panel 0. The auto and
                    // manual buttons just change the sub-mode inside the already open tool.
                    if (view.getId() == R.id.beauty_button_acne) {
                        setToolMode(mToolModeAcne);
                        mMode = Mode.ACNE;
                        showPanel(0);
                        mLandmarkHint.setVisibility(View.INVISIBLE);
                        acneModeActive = 1;
                    } else {
                        acneModeActive = 0;
                    }
                    // Auto mode resets the acne strength to 0 and disables undo.
                    if (view.getId() == R.id.beauty_panel_auto) {
                        mImageView.manualMode = false;
                        mModeTxtManual.setCompoundDrawablesWithIntrinsicBounds(0,
                                R.drawable.beauty_ic_manual_manual_disabled, 0, 0);
                        mModeTxtAutomatic.setCompoundDrawablesWithIntrinsicBounds(0,
                                R.drawable.beauty_ic_manual_auto, 0, 0);
                        mUndoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                        mAcneSeekBar.setProgress(0);
                        mImageView.strength = 0;
                    }
                    // When the acne tool is opened, the filter canvas is seeded from the source,
                    // or from the preview if effect parameters were modified. When switching
                    // sub-mode, it is seeded from the current acne work bitmap.
                    if (mApplyEffect) {
                        if (acneModeActive != 0 && !mEffectFragment.getParameter().isModified()) {
                            mImageView.filterCanvas.drawBitmap(mImageView.sourceBitmap, 0.0F, 0.0F,
                                    mImageView.bitmapPaint);
                            EffectFragment.applyFilter(mImageView.makeupParams.filterIndex, mImageView.filterBitmap);
                        } else if (acneModeActive != 0 && mEffectFragment.getParameter().isModified()) {
                            mImageView.filterCanvas.drawBitmap(mImageView.previewBitmap, 0.0F, 0.0F,
                                    mImageView.bitmapPaint);
                            EffectFragment.applyFilter(mImageView.makeupParams.filterIndex, mImageView.filterBitmap);
                        } else if (acneModeActive == 0) {
                            if (mImageView.acneWorkBitmap != null && !mImageView.acneWorkBitmap.isRecycled()) {
                                mImageView.filterCanvas.drawBitmap(mImageView.acneWorkBitmap, 0.0F, 0.0F,
                                        mImageView.bitmapPaint);
                            }
                            EffectFragment.applyFilter(mImageView.makeupParams.filterIndex, mImageView.filterBitmap);
                        } else if (acneModeActive == 0 && mEffectFragment.getParameter().isModified()) {
                            mImageView.filterCanvas.drawBitmap(mImageView.previewBitmap, 0.0F, 0.0F,
                                    mImageView.bitmapPaint);
                            EffectFragment.applyFilter(mImageView.makeupParams.filterIndex, mImageView.filterBitmap);
                        }
                    }
                    // manualMode ends up true on every path through this block, including after
                    // the auto button sets it false above.
                    mImageView.manualMode = true;
                    // The seek bar value is derived from the on-screen brush radius as (radius *
                    // scale - 10) * 2. For example, a radius of 20 at a scale of 1 gives 20.
                    if (mImageView.brushInitialized) {
                        mAcneSeekBar.setProgress((int) (mImageView.brushRadius * mImageView.scaleFactor - 10.0F) * 2);
                    } else {
                        // On the first use, the brush radius is set so it appears as 17 screen
                        // pixels; for example, 8 at a scale factor of 2.
                        mImageView.initBrush();
                        mAcneSeekBar.setProgress(15);
                        mImageView.brushRadius = (int) (17.0F / mImageView.scaleFactor);
                    }
                    // Undo is re-enabled only when there is acne history to undo.
                    if (mImageView.acneHistory != null && mImageView.acneHistory.size() > 0) {
                        mUndoButton.setImageResource(R.drawable.beauty_ic_undo);
                    }
                    break;
                }

            case R.id.beauty_button_slim:
                mTitleText.setText(R.string.slim);
                setToolMode(mToolModeDefault);
                mMode = Mode.SLIM;
                showPanel(0);
                mLandmarkHint.setVisibility(View.INVISIBLE);
                // The stored slim value is restored on every opening except the first.
                if (!mSlimFirstOpen) {
                    mMainSeekBar.setProgress(mImageView.makeupParams.slimValue);
                }
                break;

            case R.id.beauty_button_eye_bag:
                mTitleText.setText(R.string.eyebag);
                setToolMode(mToolModeDefault);
                mMode = Mode.EYEBAG;
                showPanel(0);
                mLandmarkHint.setVisibility(View.INVISIBLE);
                // Eye bag, enlarge and brighten restore their last stored value into both the seek
                // bar and the view strength.
                mMainSeekBar.setProgress(mImageView.makeupParams.eyeBagValue);
                mImageView.strength = mImageView.makeupParams.eyeBagValue;
                break;

            case R.id.beauty_button_enlarge:
                mTitleText.setText(R.string.enlarge);
                setToolMode(mToolModeDefault);
                mMode = Mode.ENLARGE;
                showPanel(0);
                mLandmarkHint.setVisibility(View.INVISIBLE);
                mMainSeekBar.setProgress(mImageView.makeupParams.enlargeValue);
                mImageView.strength = mImageView.makeupParams.enlargeValue;
                break;

            case R.id.beauty_button_brighten:
                mTitleText.setText(R.string.bright);
                setToolMode(mToolModeDefault);
                mMode = Mode.BRIGHTEN;
                showPanel(0);
                mLandmarkHint.setVisibility(View.INVISIBLE);
                mMainSeekBar.setProgress(mImageView.makeupParams.brightenValue);
                mImageView.strength = mImageView.makeupParams.brightenValue;
                break;

            // Cancel the current tool and restore the previous image
            case R.id.beauty_action_cancel:
            case R.id.beauty_action_cancel_auto:
            case R.id.beauty_action_cancel_color:
                // In LANDMARK mode, cancel only discards point edits and returns to the previous
                // tool, leaving the main panel untouched.
                if (mMode.equals(Mode.LANDMARK)) {
                    mIntensityLabel.setText(R.string.intensity);
                    cancelEdit();
                    break;
                }
                mTitleText.setText("Face Editor");
                showPanel(4);
                if (mApplyEffect) {
                    // On cancel, mFilterNumber keeps the stored filter index so a later apply
                    // writes the same one back.
                    mFilterNumber = mImageView.makeupParams.filterIndex;
                    cancelEdit();
                    // Either way the filter canvas is reset to the source. When parameters were
                    // not modified, the source canvas is also redrawn from the source.
                    if (mEffectFragment.getParameter().isModified()) {
                        mImageView.filterCanvas.drawBitmap(mImageView.sourceBitmap, 0.0F, 0.0F, mImageView.bitmapPaint);
                        mEffectFragment.resetParameter();
                    } else {
                        mImageView.filterCanvas.drawBitmap(mImageView.sourceBitmap, 0.0F, 0.0F, mImageView.bitmapPaint);
                        mImageView.sourceCanvas.drawBitmap(mImageView.sourceBitmap, 0.0F, 0.0F, mImageView.bitmapPaint);
                    }
                    // The preview is rebuilt with the stored filter after canceling. The matrix is
                    // refreshed for the current view size.
                    EffectFragment.applyFilter(mImageView.makeupParams.filterIndex, mImageView.previewBitmap);
                    mImageView.updateMatrix(mViewWidth, mViewHeight);
                    mApplied = false;
                    mMode = Mode.CANCEL;
                }
                break;

            // Undo for acne
            case R.id.beauty_undo:
                mMode = Mode.ACNE;
                if (mImageView.manualMode) {
                    // Only manual acne edits have undo. The newest history entry is dropped, and
                    // then the stack is redrawn and re-rendered.
                    if (mImageView.acneHistory.size() > 0) {
                        mImageView.acneHistory.remove(getLastElement(mImageView.acneHistory));
                    }
                    if (mImageView.acneHistory.size() == 0) {
                        mUndoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                    }
                    mImageView.redrawStack();
                    mImageView.driveRender();
                    mImageView.invalidate();
                }
                break;

            // Open help layout
            case R.id.beauty_help:
                // The help overlay is inflated once and attached to the main layout only if it has
                // no parent. Repeated taps just make it visible again.
                if (mMainLayout == null) {
                    mMainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
                }
                if (mAcneHelp == null) {
                    mAcneHelp = getLayoutInflater().inflate(R.layout.beauty_acne_help, mMainLayout, false);
                }
                if (mAcneHelp.getParent() == null) {
                    mMainLayout.addView(mAcneHelp);
                }
                if (mAcneHelp.getVisibility() != View.VISIBLE) {
                    mAcneHelp.setVisibility(View.VISIBLE);
                }
                break;

            // Apply the current tool to the image
            case R.id.beauty_action_apply:
            case R.id.beauty_action_apply_auto:
            case R.id.beauty_action_apply_color:
                // In LANDMARK mode, apply commits the point edits and returns to the previous tool
                // without touching the bitmaps.
                if (mMode.equals(Mode.LANDMARK)) {
                    mIntensityLabel.setText(R.string.intensity);
                    applyEdit();
                    break;
                }
                mTitleText.setText("Face Editor");
                showPanel(4);
                if (mApplyEffect) {
                    mImageView.makeupParams.filterIndex = mFilterNumber;
                    // While automatic processing is running in AUTO mode, apply does nothing
                    // further.
                    if (mAutoProcessing && mMode.equals(Mode.AUTO)) {
                        break;
                    }
                    // Acne results are committed from acneResultBitmap. Every other tool commits
                    // the filter bitmap and refreshes the source canvas.
                    if (mMode.equals(Mode.ACNE) && mImageView.acneResultBitmap != null
                            && !mImageView.acneResultBitmap.isRecycled()) {
                        mImageView.appliedCanvas.drawBitmap(mImageView.acneResultBitmap, 0.0F, 0.0F,
                                mImageView.bitmapPaint);
                        mImageView.filterCanvas.drawBitmap(mImageView.acneResultBitmap, 0.0F, 0.0F,
                                mImageView.bitmapPaint);
                    }
                    if (!mMode.equals(Mode.ACNE)) {
                        mImageView.appliedCanvas.drawBitmap(mImageView.filterBitmap, 0.0F, 0.0F, mImageView.bitmapPaint);
                        mImageView.sourceCanvas.drawBitmap(mImageView.sourceBitmap, 0.0F, 0.0F, mImageView.bitmapPaint);
                    }
                    applyEdit();
                    // Effect parameters are reset after applying, except for acne.
                    if (mEffectFragment.getParameter().isModified() && !mMode.equals(Mode.ACNE)) {
                        mEffectFragment.resetParameter();
                    }
                    // mApplied records that an edit was committed. Cancel clears it.
                    mApplied = true;
                    mMode = Mode.APPLY;
                    mImageView.updateMatrix(mViewWidth, mViewHeight);
                }
                break;

            // Mouth open and closed for slimming
            case R.id.beauty_action_switch_mouth:
                // The switch state decides whether slimming treats the mouth as open or closed.
                if (mMouthSwitch.isChecked()) {
                    mMouthLabel.setText(R.string.mouth_open);
                    mMouthOpen = true;
                    break;
                }
                mMouthLabel.setText(R.string.mouth_closed);
                mMouthOpen = false;
                break;

            // First blush style
            case R.id.blush_style_1:
                {
                    mBtnBlushShape1.setBackgroundColor(getResources()
                            .getColor(R.color.lib_footer_button_color_pressed));
                    mBtnBlushShape2.setBackgroundColor(0);
                    mBtnBlushShape3.setBackgroundColor(0);
                    mBtnBlushShape4.setBackgroundColor(0);
                    // Each style button highlights only itself, sets the blush style, and
                    // re-renders the blush on the thread pool so the UI is not blocked.
                    mImageView.updateBlushStyle(1);
                    new BlushRenderTask(mImageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    break;
                }

            // Second blush style
            case R.id.blush_style_2:
                {
                    mBtnBlushShape1.setBackgroundColor(0);
                    mBtnBlushShape2.setBackgroundColor(getResources()
                            .getColor(R.color.lib_footer_button_color_pressed));
                    mBtnBlushShape3.setBackgroundColor(0);
                    mBtnBlushShape4.setBackgroundColor(0);
                    mImageView.updateBlushStyle(2);
                    new BlushRenderTask(mImageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    break;
                }

            // Third blush style
            case R.id.blush_style_3:
                {
                    mBtnBlushShape1.setBackgroundColor(0);
                    mBtnBlushShape2.setBackgroundColor(0);
                    mBtnBlushShape3.setBackgroundColor(getResources()
                            .getColor(R.color.lib_footer_button_color_pressed));
                    mBtnBlushShape4.setBackgroundColor(0);
                    mImageView.updateBlushStyle(3);
                    new BlushRenderTask(mImageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    break;
                }

            // Fourth blush style
            case R.id.blush_style_4:
                {
                    mBtnBlushShape1.setBackgroundColor(0);
                    mBtnBlushShape2.setBackgroundColor(0);
                    mBtnBlushShape3.setBackgroundColor(0);
                    mBtnBlushShape4.setBackgroundColor(getResources()
                            .getColor(R.color.lib_footer_button_color_pressed));
                    mImageView.updateBlushStyle(4);
                    new BlushRenderTask(mImageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    break;
                }

            // Close help layout
            case R.id.beauty_acne_help_layout:
                if (mAcneHelp != null && mAcneHelp.getVisibility() == View.VISIBLE) {
                    mAcneHelp.setVisibility(View.GONE);
                }
                break;

            // Effect buttons in the bottom bar
            default:
                // Any other id is passed to the effect fragment's click handler, if the fragment
                // exists.
                if (mEffectFragment != null) {
                    mEffectFragment.myClickHandler(view.getId());
                }
                break;
        }
    }
}
