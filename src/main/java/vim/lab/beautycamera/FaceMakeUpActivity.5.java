package vim.lab.beautycamera;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.elvalia.beautylib.FaceParams;
import com.elvalia.beautylib.FilterAdapter;
import com.elvalia.beautylib.MakeUpHelper;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Beauty editing screen that takes the bitmap held by the application, detects the face, and runs
 * make-up and smoothing passes on background AsyncTasks, with progress dialogs shown while they
 * run.
 */
public class FaceMakeUpActivity extends android.support.v7.a.e implements
        View.OnClickListener, View.OnTouchListener, vim.lab.ads.AdLoader.AdClosedListener {

    ProgressDialog loadingDialog;
    ProgressDialog saveDialog2;
    ProgressDialog smoothDialog;
    ProgressDialog autoBeautyDialog;
    ProgressDialog skinDialog;

    Animation fadeAnimation;
    Animation bottomDownAnim;
    ViewGroup containerTop;
    TextView intensityLabel;
    TextView actionLabel;
    TextView acneLabel;
    TextView hintText;
    SeekBar intensitySeekBar;
    SeekBar colorSeekBar;
    ViewFlipper viewFlipper;

    ImageView undoButton;
    RecyclerView colorRecyclerView;
    TextView autoButton;
    SwitchCompat mouthSwitch;
    TextView hintText2;
    TextView manualButton;
    View customContainer;
    View autoManualContainer;
    View menuPanel;
    FilterAdapter colorPicker;
    FaceParams adapter;
    /**
     * One listener is shared by all three seek bars, so it has to tell them apart by the SeekBar
     * it receives.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new StrengthSeekListener();
    SeekBar autoSeekBar;
    LinearLayout blushLayout;

    ImageView blushStyle1Button;
    ImageView blushStyle2Button;
    ImageView blushStyle3Button;
    ImageView blushStyle4Button;
    Bitmap sourceBitmap;
    BeautyView faceView;
    View actionPanel;
    View effectFragmentContainer;
    TextView titleText;

    MakeUpRenderTask smoothTask;
    LinearLayout colorToggleContainer;
    ViewGroup mainLayout;
    int effectMode;
    int selectedValue;
    int baseIndex;
    /**
     * Filled with the display width in onCreate; it stays 0 until then.
     */
    int viewWidth = 0;
    /**
     * Holds the display height, not an x coordinate.
     */
    int lastX = 0;
    int[] colorPalette;
    int[] faceRect;
    EffectFragment effectFragment;

    /**
     * The current and previous tool both start as NONE, so "no tool selected" is a valid state
     * throughout.
     */
    Tool currentMode2 = Tool.NONE;
    Tool previousMode = Tool.NONE;

    boolean acneBusy = false;
    boolean autoBeautyShown = false;
    boolean autoActive = false;

    boolean faceDetecting = true;
    boolean mouthOpen = true;
    boolean isDirty = false;
    boolean needsRefresh = false;

    // Holds seven related integer settings.
    private class ParamSet {
        int third;
        int first;
        int second;
        int fourth;
        int fifth;
        int sixth;
        int seventh;

        ParamSet(int first, int second, int third, int fourth, int fifth, int sixth, int seventh) {
            this.third = third;
            this.first = first;
            this.second = second;
            this.fourth = fourth;
            this.fifth = fifth;
            this.sixth = sixth;
            this.seventh = seventh;
        }
    }

    public enum Tool {NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 1 and 1024 are Window.FEATURE_NO_TITLE and WindowManager.LayoutParams.FLAG_FULLSCREEN.
        // The window feature must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(1);
        this.getWindow().addFlags(1024);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_beauty2);

        f().b();

        final WindowManager wm = this.getWindowManager();
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage(this.getString(R.string.detectFace));
        this.loadingDialog.setCancelable(false);

        autoBeautyDialog = new ProgressDialog(this);
        autoBeautyDialog.setMessage(this.getString(R.string.pleaseWait));
        autoBeautyDialog.setCancelable(false);

        this.smoothDialog = new ProgressDialog(this);
        this.smoothDialog.setMessage(this.getString(R.string.detectAcne));
        this.smoothDialog.setCancelable(false);

        saveDialog2 = new ProgressDialog(this);
        saveDialog2.setMessage(this.getString(R.string.beautifyFace));
        saveDialog2.setCancelable(false);

        skinDialog = new ProgressDialog(this);
        skinDialog.setMessage(this.getString(R.string.smoothingFace));
        skinDialog.setCancelable(false);

        BeautyCameraApplication app = (BeautyCameraApplication) this.getApplication();
        // Without a source bitmap there is nothing to edit. The method returns before any view
        // lookups, so every view field stays null on this path.
        if (app.bitmap == null) {
            Toast.makeText(this, R.string.save_image_lib_loading_error_message, 0).show();
            this.finish();
            return;
        }
        this.sourceBitmap = app.bitmap;

        this.faceView = new BeautyView(this);

        // On a fresh start the face data is detected from scratch. After recreation, the saved
        // landmarks, busy flags and filter indexes are restored first, and initFaceData is told to
        // reuse them. The bundle keys must match the ones written when the state is saved.
        if (savedInstanceState == null) {
            this.initFaceData(this.faceView, false);
        } else {
            this.colorPalette = savedInstanceState.getIntArray("faceLandmarks");
            this.faceRect = savedInstanceState.getIntArray("faceRect");
            this.faceDetecting = savedInstanceState.getBoolean("isFaceDetecting");
            this.acneBusy = savedInstanceState.getBoolean("isAcneDetecting");
            this.isDirty = savedInstanceState.getBoolean("isSmoothDetecting");
            this.autoActive = savedInstanceState.getBoolean("isBeautyDetecting");
            this.effectMode = savedInstanceState.getInt("selectedFilterIndex");
            this.faceView.adjustState.isDirty = savedInstanceState.getBoolean("isDrawedLeft");
            this.faceView.adjustState.eyeDirty = savedInstanceState.getBoolean("isDrawedRgiht");
            this.faceView.adjustState.sampleCount = savedInstanceState.getInt("savedFilterIndex");
            this.faceView.isSkinEnabled = savedInstanceState.getBoolean("isFirstTime");

            this.initFaceData(faceView, true);
        }

        // Display.getSize exists from API 13. Older devices fall back to the deprecated getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            this.viewWidth = size.x;
            this.lastX = size.y;
        } else {
            final Display defaultDisplay = wm.getDefaultDisplay();
            this.viewWidth = defaultDisplay.getWidth();
            this.lastX = defaultDisplay.getHeight();
        }

        mouthSwitch = (SwitchCompat) findViewById(R.id.beauty_action_switch_mouth);
        hintText2 = (TextView) findViewById(R.id.beauty_action_switch_text);
        // Both branches differ only in the label and the mouthOpen flag. The tint pass runs only
        // after face detection has finished, because it needs the detected regions. The regions
        // are prepared on demand when hasSlim is still false.
        mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                if (mouthSwitch.isChecked()) {
                    hintText2.setText(R.string.mouth_open);
                    mouthOpen = true;
                    if (!FaceMakeUpActivity.this.faceDetecting) {
                        if (!faceView.hasSlim) {
                            faceView.prepareFaceRegions();
                        }
                        new TintTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                } else {
                    hintText2.setText(R.string.mouth_closed);
                    mouthOpen = false;
                    if (!FaceMakeUpActivity.this.faceDetecting) {
                        if (!faceView.hasSlim) {
                            faceView.prepareFaceRegions();
                        }
                        new TintTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }
            }
        });
        this.customContainer = this.findViewById(R.id.beauty_custom_container);
        this.autoManualContainer = this.findViewById(R.id.beauty_auto_manual_container);
        this.menuPanel = this.findViewById(R.id.beauty_seekbar_container);
        this.bottomDownAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        this.fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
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
        this.intensitySeekBar.setOnSeekBarChangeListener(this.seekListener);
        this.autoSeekBar.setOnSeekBarChangeListener(this.seekListener);
        // All three bars share the range 0..25, so progress values read back by the listener never
        // exceed 25.
        this.intensitySeekBar.setMax(25);
        this.autoSeekBar.setMax(25);
        this.colorSeekBar = (SeekBar) this.findViewById(R.id.beauty_color_seekbar);
        this.colorSeekBar.setOnSeekBarChangeListener(this.seekListener);
        this.colorSeekBar.setMax(25);

        this.mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
        ViewGroup.LayoutParams viewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) viewParams).addRule(RelativeLayout.ABOVE, R.id.beauty_toolbar);
        // faceView is added in code and anchored above beauty_toolbar, so the toolbar must stay in
        // activity_beauty2 under that id.
        this.mainLayout.addView(this.faceView, viewParams);

        this.actionPanel = this.findViewById(R.id.beauty_toolbar);
        this.effectFragmentContainer = this.findViewById(R.id.beauty_effect_fragment_container);
        this.effectFragmentContainer.setClickable(true);
        this.initEffectFragment();
        this.viewFlipper = (ViewFlipper) this.findViewById(R.id.beauty_view_flipper);
        // Child 4 of the flipper is the panel shown first. Changing the flipper's children in the
        // layout changes which panel this selects.
        this.viewFlipper.setDisplayedChild(4);
        this.viewFlipper.bringToFront();
        // colorPicker is created here and must exist before it is set as the adapter of
        // filterRecyclerView below.
        this.setupColorPicker();

        final RecyclerView filterRecyclerView = (RecyclerView) this.findViewById(R.id.beauty_filter_recycler_view);
        this.colorRecyclerView = (RecyclerView) this.findViewById(R.id.beauty_color_recycler_view);
        final LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
        layoutManager1.b(0);
        filterRecyclerView.setLayoutManager(layoutManager1);
        filterRecyclerView.setAdapter(this.colorPicker);
        filterRecyclerView.setItemAnimator(new DefaultItemAnimator());

        final LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        layoutManager2.b(0);
        this.colorRecyclerView.setLayoutManager(layoutManager2);
        this.colorRecyclerView.setAdapter(this.adapter);
        this.colorRecyclerView.setItemAnimator(new DefaultItemAnimator());

        this.hintText = (TextView) this.findViewById(R.id.beauty_button_landmark_edit);
        this.hintText.bringToFront();
        this.hintText.setVisibility(View.INVISIBLE);
        this.findViewById(R.id.beauty_button_save_reset).bringToFront();

        final View compareButton = this.findViewById(R.id.beauty_button_compare);
        compareButton.bringToFront();
        // Holding the compare button shows the unedited state, and releasing it restores the
        // edited one. See onTouch.
        compareButton.setOnTouchListener(this);

        // The beauty engine is started last, after every view and adapter it may touch has been
        // assigned.
        this.initBeautyEngine();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP. Returning true consumes the DOWN event,
        // which is what makes the UP event arrive at this listener.
        if (motionEvent.getAction() == 0) {
            view.setPressed(true);
            this.faceView.isFaceDetected = true;
            this.faceView.invalidate();
        } else if (motionEvent.getAction() == 1) {
            view.setPressed(false);
            this.faceView.isFaceDetected = false;
            // The effect output is re-rendered on release only when the effect fragment is idle,
            // so a filter still being computed is not overwritten by a stale render.
            if (!this.effectFragment.getFilterState().isBusy()) {
                this.faceView.renderEffectOutput();
            }
            this.faceView.invalidate();
        }
        return true;
    }

    /**
     * Composites the base make-up colour over the face area: it paints an oval plus blurred
     * feature paths into faceBitmap, blends that with the base pixels, and draws the result at
     * clipRect onto the composite canvas.
     */
    public class ApplyTask extends AsyncTask {
        BeautyView view;

        public ApplyTask(final BeautyView view) {
            this.view = view;
        }

        protected Void drawMakeUp(final Void... array) {
            // The pass needs both the brush paint and the lip path. If either is null it does
            // nothing, but onMakeUpDone still re-renders and dismisses the dialog.
            if (this.view.brushPaint != null && this.view.lipPath3 != null) {
                this.view.compositeCanvas.drawBitmap(this.view.baseBitmap, 0.0f, 0.0f, null);
                // Paint alpha takes 0..255. For example, activeFilter 20 gives alpha 200.
                this.view.brushPaint.setAlpha(this.view.activeFilter * 10);
                // One int per pixel of the face rectangle. For example, a 200x300 rectangle gives
                // 60000 entries, and blushPixels must hold at least as many.
                final int[] pixels = new int[this.view.clipRect.width() * this.view.clipRect.height()];
                this.view.eyeBagPaint.setColor(MakeUpHelper.colors[FaceMakeUpActivity.this.baseIndex]);
                this.view.faceCanvas.drawOval(new RectF(0.0f, 0.0f, (float) this.view.clipRect.width(), (float) this.view.clipRect.height()), this.view.eyeBagPaint);
                final Paint paint = new Paint();
                paint.setColor(-1);
                paint.setMaskFilter(new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.NORMAL));
                this.view.faceCanvas.drawPath(this.view.outlinePath, paint);
                this.view.faceCanvas.drawPath(this.view.eyeBagPath, paint);
                this.view.faceCanvas.drawPath(this.view.clipPath, paint);
                // The blur radius scales with face width. For example, a face 240 px wide gives a
                // radius of 20, so larger faces get proportionally softer feature edges.
                paint.setMaskFilter(new BlurMaskFilter((float) (this.view.clipRect.width() / 12), BlurMaskFilter.Blur.NORMAL));
                this.view.faceCanvas.drawPath(this.view.lipPath3, paint);
                this.view.faceCanvas.drawPath(this.view.landmarkPath, paint);
                this.view.faceCanvas.drawPath(this.view.eyeColorPath, paint);
                this.view.faceCanvas.drawPath(this.view.browPath, paint);
                this.view.baseBitmap.getPixels(pixels, 0, this.view.clipRect.width(), this.view.clipRect.left, this.view.clipRect.top, this.view.clipRect.width(), this.view.clipRect.height());
                this.view.faceBitmap.getPixels(this.view.blushPixels, 0, this.view.clipRect.width(), 0, 0, this.view.clipRect.width(), this.view.clipRect.height());
                // Blend mode 2 is used only for colour index 0; every other index uses mode 1.
                MakeUpHelper.blend(pixels, this.view.blushPixels, this.view.clipRect.width(), this.view.clipRect.height(), (FaceMakeUpActivity.this.baseIndex == 0) ? 2 : 1);
                this.view.faceBitmap.setPixels(this.view.blushPixels, 0, this.view.clipRect.width(), 0, 0, this.view.clipRect.width(), this.view.clipRect.height());
                if (this.view.faceBitmap != null && !this.view.faceBitmap.isRecycled()) {
                    FaceMakeUpActivity.this.faceView.compositeCanvas.drawBitmap(FaceMakeUpActivity.this.faceView.faceBitmap, FaceMakeUpActivity.this.faceView.clipRect.left, FaceMakeUpActivity.this.faceView.clipRect.top, this.view.brushPaint);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. The dismiss is guarded because the dialog's window may already be
         * gone if the activity is finishing.
         */
        protected void onMakeUpDone(final Void void1) {
            this.view.renderEffectOutput();
            this.view.invalidate();
            if (FaceMakeUpActivity.this.autoBeautyDialog.isShowing()) {
                try {
                    FaceMakeUpActivity.this.autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return drawMakeUp((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMakeUpDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            FaceMakeUpActivity.this.autoBeautyDialog.show();
        }
    }

    /**
     * Produces two smoothed layers of the face rectangle and writes their raw pixels to temporary
     * files on external storage, where the view later reads them back.
     */
    public class FaceDetectTask extends AsyncTask {
        BeautyView view;
        Bitmap sourceBitmap;
        String tag;

        public FaceDetectTask(final BeautyView view, final Bitmap bitmap, final String tag) {
            this.view = view;
            this.sourceBitmap = bitmap;
            this.tag = tag;
        }

        protected Void smooth(final Void... array) {
            System.out.println(this.tag + " in");
            // An empty or missing face rectangle would give zero-sized bitmaps, and
            // Bitmap.createBitmap rejects those, so the task stops first.
            if (this.view.clipRect == null || (this.view.clipRect != null && (this.view.clipRect.width() == 0 || this.view.clipRect.height() == 0))) {
                return null;
            }
            final int width = this.view.clipRect.width();
            final int height = this.view.clipRect.height();
            final int n = width * height;
            int[] pixels = new int[n];
            this.sourceBitmap.getPixels(pixels, 0, width, this.view.clipRect.left, this.view.clipRect.top, width, height);
            final Bitmap bitmap = Bitmap.createBitmap(width, height, this.sourceBitmap.getConfig());
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            final Canvas canvas = new Canvas(bitmap);
            if (this.sourceBitmap == null || this.sourceBitmap.isRecycled()) {
                return null;
            }
            canvas.drawBitmap(this.sourceBitmap, this.view.clipRect, new Rect(0, 0, width, height), null);
            // Cancellation is checked between heavy stages, so a cancelled task skips the
            // remaining native work and file writes.
            if (!this.isCancelled()) {
                MakeUpHelper.applySkinMask(bitmap, pixels, this.view.clipRect, this.view.skinPoints, this.view.lipPoints);
                // The pixel buffer is reloaded from the source after masking, so the merge below
                // combines masked and original pixels.
                this.sourceBitmap.getPixels(pixels, 0, width, this.view.clipRect.left, this.view.clipRect.top, width, height);
            }
            final Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            final Bitmap bitmap3 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            if (!this.isCancelled()) {
                final int[] array2 = new int[n];
                int[] array3 = new int[array2.length];
                bitmap.getPixels(array3, 0, width, 0, 0, width, height);
                BeautyJNI.mergePixels(array3, pixels);
                final Bitmap bitmap4 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap4.setPixels(array3, 0, width, 0, 0, width, height);
                if (this.sourceBitmap == null || this.sourceBitmap.isRecycled()) {
                    return null;
                }
                canvas.drawBitmap(this.sourceBitmap, this.view.clipRect, new Rect(0, 0, width, height), null);
                final Paint paint = new Paint();
                // 204 is about 80 percent opacity. The merged layer is added onto the face crop at
                // that strength.
                paint.setAlpha(204);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                if (bitmap4 == null || bitmap4.isRecycled()) {
                    return null;
                }
                canvas.drawBitmap(bitmap4, 0.0f, 0.0f, paint);
                FaceMakeUpActivity.this.drawMaskedRegions(this.view.skinPoints, this.view.lipPoints, bitmap, this.view.clipRect, canvas, 15);

                // The crop bitmap is normally exactly clipRect-sized, so it is read from 0,0. The
                // offset read applies only when it is wider than the rectangle.
                if (bitmap.getWidth() <= this.view.clipRect.width()) {
                    bitmap.getPixels(array2, 0, width, 0, 0, width, height);
                } else {
                    bitmap.getPixels(array2, 0, width, this.view.clipRect.left, this.view.clipRect.top, width, height);
                }
                System.out.println("basladi");
                array3 = BeautyJNI.smoothPixels(array2, width, height, 3, 4);
                System.out.println("bitti");
                bitmap2.setPixels(array3, 0, width, 0, 0, width, height);
                BeautyJNI.mergePixels(array2, array3);
                bitmap3.setPixels(array2, 0, width, 0, 0, width, height);

                bitmap4.recycle();
                bitmap.recycle();
            }
            if (!this.isCancelled()) {
                try {
                    // Each file is mapped READ_WRITE for rowBytes*height bytes. For example, an
                    // RGB_565 bitmap 200 px wide usually has 400-byte rows, giving 120000 bytes
                    // for 300 rows. The reader must use the same config and size.
                    final File file = new File(Environment.getExternalStorageDirectory() + FaceMakeUpActivity.this.getString(R.string.directory) + "dstSmth.tmp");
                    // An existing file is deleted and recreated empty before mapping; a missing
                    // file is created by RandomAccessFile in "rw" mode.
                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }
                    final FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
                    bitmap2.copyPixelsToBuffer(channel.map(FileChannel.MapMode.READ_WRITE, 0L, bitmap2.getRowBytes() * height));
                    bitmap2.recycle();
                    final File file2 = new File(Environment.getExternalStorageDirectory() + FaceMakeUpActivity.this.getString(R.string.directory) + "dtlSmth.tmp");
                    if (file2.exists()) {
                        file2.delete();
                        file2.createNewFile();
                    }
                    final RandomAccessFile randomAccessFile2 = new RandomAccessFile(file2, "rw");
                    final FileChannel channel2 = randomAccessFile2.getChannel();
                    bitmap3.copyPixelsToBuffer(channel2.map(FileChannel.MapMode.READ_WRITE, 0L, bitmap3.getRowBytes() * height));
                    bitmap3.recycle();
                    channel2.close();
                    randomAccessFile2.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            bitmap.recycle();
            System.out.println(this.tag + " out");
            return null;
        }

        /**
         * autoActive is cleared only when the task was not cancelled. The smoothed result is
         * loaded only when the dialog is still up and a refresh was requested, and the save
         * animation plays once per activity instance.
         */
        protected void onSmoothDone(final Void void1) {
            if (!this.isCancelled()) {
                FaceMakeUpActivity.this.autoActive = false;
                if (FaceMakeUpActivity.this.saveDialog2.isShowing() && FaceMakeUpActivity.this.needsRefresh) {
                    this.view.getAutoBeautyBitmapFromBuffer();
                    this.view.blendSkinDetail();
                    this.view.renderEffectOutput();
                    this.view.invalidate();
                    FaceMakeUpActivity.this.needsRefresh = false;
                    if (!FaceMakeUpActivity.this.autoBeautyShown) {
                        FaceMakeUpActivity.this.playSaveAnimation();
                        FaceMakeUpActivity.this.autoBeautyShown = true;
                    }
                }
                try {
                    FaceMakeUpActivity.this.saveDialog2.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return smooth((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSmoothDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // Marks the smoothing as running for the whole duration; the same flag is saved under
            // "isBeautyDetecting".
            FaceMakeUpActivity.this.autoActive = true;
        }
    }
}
