package vim.lab.beautycamera;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import vim.lab.ads.AdLoader;

/**
 * Activity for the face editor. Every tool button goes through myClickHandler, and most tools open
 * through the same ad gate, which calls onAdClosed with a tool code.
 */
public class FaceMakeUpActivity extends android.support.v7.a.e implements View.OnClickListener , View.OnTouchListener,AdLoader.AdClosedListener{

    ViewFlipper viewFlipper;
    BeautyView faceView;
    ViewGroup mainLayout;

    AdLoader beautyEngine;

    int[] colors;

    //dialog
    ProgressDialog skinDialog;
    ProgressDialog saveDialog2;
    ProgressDialog autoBeautyDialog;
    ProgressDialog loadingDialog;

    //for blush
    ImageView blush_style1;
    ImageView blush_style2;
    ImageView blush_style3;
    ImageView blush_style4;

    //for acne scar
    ImageView undoButton;

    View helpOverlay;

    TextView hintText,actionLabel;
    TextView hintText2;
    TextView intensityLabel;

    SeekBar intensitySeekBar;
    SwitchCompat mouthSwitch;

    Bitmap sourceBitmap;

    EffectFragment effectFragment;

    com.elvalia.beautylib.d inflateSmoothing;

    com.elvalia.beautylib.e bottomPanelLib;

    int effectMode;
    int viewHeight;
    int viewWidth;
    int smoothingLevel;

    public int clickCount = 0;
    Tool currentMode2 = Tool.NONE;
    Tool previousMode = Tool.NONE;
    boolean autoActive = false;
    boolean applyEffect = true;
    boolean faceDetecting = true;
    boolean mouthOpen = true;
    int lastProgress = 0;
    boolean pendingUpdate = false;
    boolean pendingSave = false;
    boolean applied = false;

    private ConcurrentLinkedQueue<FaceParams> landmarkQueue;
    /**
     * One draggable landmark handle. x/y is the current position, startX/startY is where it began,
     * and id is carried through from the source point (pos.b()) or a colour constant.
     */
    private class FaceParams {
        FaceParams(int x, int y, int radius, int startX, int startY, int color, int id){
            this.radius=radius;
            this.x=x;
            this.y=y;
            this.startX=startX;
            this.startY=startY;
            this.color=color;
            this.id=id;
        }
        int radius;
        int x;
        int y;
        int startX;
        int startY;
        int color;
        int id;
    }

    /**
     * Editor state. LANDMARK is a sub-mode entered from EYECOLOR, LIP or TEETH, and previousMode
     * records which of those to return to. APPLY and CANCEL mark the outcome of the last confirm
     * or cancel.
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

    /**
     * Routes every click in this screen. Ids not listed here fall through to the effect fragment
     * in the default branch.
     */
    public void myClickHandler(View v) {

        switch (v.getId()) {
            case R.id.beauty_action_apply:
            case R.id.beauty_action_apply_auto:
            case R.id.beauty_action_apply_color:
                {
                // In landmark editing, confirm only commits the moved points. It does not leave
                // the tool, so the panel and label stay as they are.
                if(currentMode2.equals(Tool.LANDMARK)){

                    intensityLabel.setText(R.string.intensity);
                    applyCurrentState();

                }
                else {
                    actionLabel.setText("Face Editor");
                    showPanel(4);
                    if (applyEffect) {
                        // Remember the filter mode chosen in the colour panel so that a later
                        // cancel can restore it from adjustState.
                        faceView.adjustState.sampleCount = effectMode;
                        // Auto mode commits elsewhere, so stop here and leave currentMode2
                        // unchanged.
                        if(autoActive && currentMode2.equals(Tool.AUTO)) return;
                        // Acne edits are composited from blushBitmap, which is drawn into both the
                        // source and the composite canvases. The recycle check prevents drawing a
                        // freed bitmap.
                        if(currentMode2.equals(Tool.ACNE)){
                            if(faceView.blushBitmap!=null && !faceView.blushBitmap.isRecycled()) {
                                        faceView.sourceCanvas.drawBitmap(faceView.blushBitmap, 0, 0, faceView.basePaint);
                                        faceView.compositeCanvas.drawBitmap(faceView.blushBitmap, 0, 0, faceView.basePaint);
                            }
                        }
                        // Every other tool bakes the composite into the source and resets the
                        // preview to the base image.
                        if (!currentMode2.equals(Tool.ACNE)) {
                            faceView.sourceCanvas.drawBitmap(faceView.compositeBitmap, 0, 0, faceView.basePaint);
                            faceView.previewCanvas.drawBitmap(faceView.baseBitmap, 0, 0, faceView.basePaint);
                        }
                        applyCurrentState();
                        // The fragment step is skipped for acne, because acne already wrote its
                        // result above.
                        if (effectFragment.ad().a() && !currentMode2.equals(Tool.ACNE)) {
                            effectFragment.ai();
                        }
                        applied = true;
                        currentMode2 = Tool.APPLY;
                        // Recompute the view transform for the current view size after the bitmaps
                        // change.
                        faceView.updateMatrix(viewWidth,viewHeight);
                    }
                }
                break;
            }
            case R.id.beauty_action_cancel:
            case R.id.beauty_action_cancel_auto:
            case R.id.beauty_action_cancel_color:{
                // Cancelling landmark editing only reverts the moved points and stays in the tool.
                if(currentMode2.equals(Tool.LANDMARK)){
                    intensityLabel.setText(R.string.intensity);
                    revertToPrevious();

                }
                else {
                    actionLabel.setText("Face Editor");
                    showPanel(4);
                    if (applyEffect) {
                        // Restore the filter mode that was saved when the last apply happened.
                        effectMode = faceView.adjustState.sampleCount;
                        revertToPrevious();
                        // Both branches reset the composite to the base image. The preview is also
                        // reset when the fragment's ad().a() is false.
                        if (effectFragment.ad().a()) {
                            faceView.compositeCanvas.drawBitmap(faceView.baseBitmap, 0, 0, faceView.basePaint);
                            effectFragment.ai();
                        } else {
                            faceView.compositeCanvas.drawBitmap(faceView.baseBitmap, 0, 0, faceView.basePaint);
                            faceView.previewCanvas.drawBitmap(faceView.baseBitmap, 0, 0, faceView.basePaint);
                        }
                        EffectFragment.a(faceView.adjustState.sampleCount,faceView.originalBitmap);
                        faceView.updateMatrix(viewWidth, viewHeight);
                        applied = false;
                        currentMode2 = Tool.CANCEL;
                    }
                }
                break;

            }
            case R.id.beauty_button_filter:
                actionLabel.setText(R.string.filter);
                initEffectFragment();
                showPanel(2);
                // Hand the current filter mode and composite bitmap to the fragment before it is
                // shown.
                EffectFragment.a(faceView.adjustState.sampleCount, faceView.compositeBitmap);
                break;
            // Every third gated click (clickCount 3, 6, 9 and so on) shows an interstitial instead
            // of opening the tool directly. Any click that is not a multiple of three calls
            // onAdClosed with the same code right away. clickCount is shared by all gated buttons,
            // so the count runs across tools.
            case R.id.beauty_button_skin:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(11);
                }
                else {
                    onAdClosed(11);
                }
                break;
            case R.id.beauty_button_acne:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(1);
                }
                else {
                    onAdClosed(1);
                }
                break;
            case R.id.beauty_panel_auto:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(15);
                }
                else {
                    onAdClosed(15);
                }
                break;
            case R.id.beauty_panel_manual:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(16);
                }
                else {
                    onAdClosed(16);
                }
                break;
            case R.id.beauty_button_slim:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(2);
                }
                else {
                    onAdClosed(2);
                }
                break;
            case R.id.beauty_button_eye_bag:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(4);
                }
                else {
                    onAdClosed(4);
                }
                break;
            case R.id.beauty_button_enlarge:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(5);
                }
                else {
                    onAdClosed(5);
                }
                break;
            case R.id.beauty_button_brighten:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(6);
                }
                else {
                    onAdClosed(6);
                }
                break;
            case R.id.beauty_button_lips:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(8);
                }
                else {
                    onAdClosed(8);
                }
                break;
            case R.id.beauty_button_teeth:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(3);
                }
                else {
                    onAdClosed(3);
                }
                break;
            case R.id.beauty_button_eyecolor:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(7);
                }
                else {
                    onAdClosed(7);
                }
                break;
            case R.id.beauty_button_base:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(10);
                }
                else {
                    onAdClosed(10);
                }
                break;
            case R.id.beauty_button_blush:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(9);
                }
                else {
                    onAdClosed(9);
                }
                break;
            // setScaleMatrix takes a code: 1 resets, 2 rotates right, 3 rotates left, 4 flips
            // horizontally and 5 flips vertically, as the cases below use them.
            case R.id.beauty_edit_reset:
                faceView.setScaleMatrix(1);
                break;
            case R.id.beauty_button_save_image:
                clickCount++;
                if(clickCount%3 == 0){
                    beautyEngine.showInterstitial(14);
                }
                else {
                    onAdClosed(14);
                }
                break;
            case R.id.beauty_button_cancel_image:
                showSaveDialog();
                break;
            // Full reset. Every canvas is repainted from the untouched sourceBitmap, the
            // background tasks are restarted, the acne history is cleared, the adjust state is
            // reset, and all per-feature flags are cleared before the panel returns to the main
            // view.
            case R.id.beauty_button_save_reset:
                    faceView.sourceCanvas.drawBitmap(sourceBitmap, 0, 0, null);
                    faceView.compositeCanvas.drawBitmap(sourceBitmap, 0, 0, null);
                    faceView.previewCanvas.drawBitmap(sourceBitmap, 0, 0, null);
                    faceView.startAutoBeautyTask();
                    faceView.startSmoothTask();
                    faceView.startAcneTask();
                    // The null and size guard protects against orderedBitmaps not existing yet.
                    if(faceView.orderedBitmaps != null && faceView.orderedBitmaps.size() > 0) faceView.orderedBitmaps.clear();
                    faceView.adjustState.reset();
                    effectMode = 0;
                    effectFragment.ad().b();
                    faceView.hasTeeth=false;
                    faceView.hasBlush=false;
                    faceView.hasLip=false;
                    faceView.hasBrighten=false;
                    faceView.hasEnlarge=false;
                    showPanel(4);



                faceView.invalidate();
                break;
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
            // Undo removes only the most recent acne stroke. Once the list is empty, the button
            // shows its disabled icon.
            case R.id.beauty_undo:
                currentMode2 = Tool.ACNE;
                if(faceView.isAcneEnabled == true) {
                    if (faceView.orderedBitmaps.size() > 0)
                        faceView.orderedBitmaps.remove(getLastElement(faceView.orderedBitmaps));
                    if (faceView.orderedBitmaps.size() == 0)
                        undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                    faceView.drawOverlays();
                    faceView.renderEffectOutput();
                    faceView.invalidate();
                }
                break;
            case R.id.beauty_help:
                // The help overlay is created lazily and attached once. The getParent check
                // prevents adding the same view twice, which would throw.
                if(mainLayout == null){
                    mainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
                }
                if(helpOverlay == null){
                    helpOverlay = getLayoutInflater().inflate(R.layout.beauty_acne_help,mainLayout,false);
                }
                if(helpOverlay.getParent() == null){
                    mainLayout.addView(helpOverlay);
                }
                if(helpOverlay.getVisibility() != View.VISIBLE){
                    helpOverlay.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.beauty_acne_help_layout:
                if(helpOverlay!=null && helpOverlay.getVisibility()==View.VISIBLE) helpOverlay.setVisibility(View.GONE);
                break;
            // Entering landmark editing requires detected points for the current tool. Eye colour
            // needs skin points, lip points and both anchors. Teeth needs enlargePoints. In LIP
            // mode both paths return early, so this button never starts lip landmark editing.
            case R.id.beauty_button_landmark_edit:
                if(currentMode2.equals(Tool.EYECOLOR)) {
                    if (faceView.skinPoints == null || faceView.skinPoints.size() == 0 || faceView.lipPoints == null || faceView.lipPoints.size() == 0 || faceView.leftAnchor == null || faceView.rightAnchor == null)
                        return;
                }
                else if(currentMode2.equals(Tool.TEETH)){
                    if(faceView.enlargePoints == null || faceView.enlargePoints.size() == 0) return;
                }
                else if(currentMode2.equals(Tool.LIP)){
                    if(faceView.enlargePoints != null && faceView.enlargePoints.size() != 0 && faceView.brightenPoints != null && faceView.brightenPoints.size() == 0 ) return;
                    return;
                }
                showPanel(0);
                hintText.setVisibility(View.INVISIBLE);
                // The handle radius is one sixth of lastProgress, or of the image width when
                // lastProgress is 0. For example, a 1200 px wide image gives a radius of 200.
                if(lastProgress != 0) faceView.handleRadius = lastProgress/6;
                else faceView.handleRadius = sourceBitmap.getWidth()/6;
                // Corner zones are two radii square and are created only once. The right zone is
                // placed from lastProgress, so it assumes lastProgress is already set.
                if(faceView.leftZone == null) faceView.leftZone =  new Rect(0, 0,faceView.handleRadius*2,faceView.handleRadius*2);
                if(faceView.rightZone == null) faceView.rightZone = new Rect(lastProgress - faceView.handleRadius*2,0,lastProgress,faceView.handleRadius*2);
                if(faceView.sourceRect == null) faceView.sourceRect = new RectF();
                if(faceView.mappedRect == null) faceView.mappedRect = new RectF();
                if(faceView.roundedRect == null) faceView.roundedRect = new Rect();
                if(faceView.edgePaint == null) faceView.edgePaint = new Paint();
                faceView.edgePaint.setColor(Color.WHITE);
                faceView.edgePaint.setStrokeWidth(1);
                faceView.edgePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                faceView.edgePaint.setAntiAlias(true);
                if(currentMode2.equals(Tool.EYECOLOR)){
                    intensityLabel.setText(R.string.iris);
                    intensitySeekBar.setProgress(12);
                    previousMode= Tool.EYECOLOR;
                    currentMode2 = Tool.LANDMARK;
                    // Eye colour handles: the two anchors go into secondPointSet in yellow, and
                    // every skin and lip point is queued as a white handle of radius 5.
                    faceView.secondPointSet = new LinkedHashSet<>(14);
                    faceView.secondPointsById = new SparseArray<>(1);
                    faceView.pointSet = new HashSet<>(1);

                    if(faceView.leftAnchor != null) faceView.secondPointSet.add(new FaceParams(faceView.leftAnchor.x,faceView.leftAnchor.y,faceView.brushRadius/5,faceView.leftAnchor.x,faceView.leftAnchor.y,Color.YELLOW,Color.WHITE));
                    if(faceView.skinPoints != null) {
                        for (com.elvalia.beautylib.c pos : faceView.skinPoints) {
                            landmarkQueue.add(new FaceParams((int) pos.a().x, (int) pos.a().y, 5, (int) pos.a().x, (int) pos.a().y, Color.WHITE, pos.b()));
                        }
                    }
                    if(faceView.rightAnchor != null) faceView.secondPointSet.add(new FaceParams(faceView.rightAnchor.x,faceView.rightAnchor.y,faceView.brushRadius/5,faceView.rightAnchor.x,faceView.rightAnchor.y,Color.YELLOW,Color.WHITE));
                    if(faceView.lipPoints != null) {
                        for (com.elvalia.beautylib.c pos : faceView.lipPoints) {
                            landmarkQueue.add(new FaceParams((int) pos.a().x, (int) pos.a().y, 5, (int) pos.a().x, (int) pos.a().y, Color.WHITE, pos.b()));
                        }
                    }
                    // Copy the detected points into adjustState so that cancel can restore them.
                    // Empty lists leave the saved copy untouched.
                    if(faceView.adjustState.eyePoints!=null && faceView.skinPoints!=null && faceView.skinPoints.size()!=0) {
                        faceView.adjustState.eyePoints.clear();
                        faceView.adjustState.eyePoints.addAll(faceView.skinPoints);
                    }
                    if(faceView.adjustState.facePoints!=null && faceView.lipPoints!=null && faceView.lipPoints.size()!=0 ) {
                        faceView.adjustState.facePoints.clear();
                        faceView.adjustState.facePoints.addAll(faceView.lipPoints);
                    }
                    if(faceView.adjustState.lastPoint!=null && faceView.leftAnchor!=null){
                        faceView.adjustState.lastPoint.x = faceView.leftAnchor.x;
                        faceView.adjustState.lastPoint.y = faceView.leftAnchor.y;
                    }
                    if(faceView.adjustState.anchorPoint!=null && faceView.rightAnchor!=null){
                        faceView.adjustState.anchorPoint.x = faceView.rightAnchor.x;
                        faceView.adjustState.anchorPoint.y = faceView.rightAnchor.y;
                    }


                    faceView.invalidate();
                }
                else if(currentMode2.equals(Tool.LIP)){
                    intensityLabel.setVisibility(View.INVISIBLE);
                    intensitySeekBar.setVisibility(View.INVISIBLE);
                    previousMode= Tool.LIP;
                    currentMode2 = Tool.LANDMARK;
                    faceView.secondPointSet = new LinkedHashSet<>(20);
                    faceView.secondPointsById = new SparseArray<>(1);
                    faceView.pointSet = new HashSet<>(1);
                    if(faceView.brightenPoints != null) {
                        for (com.elvalia.beautylib.c pos : faceView.brightenPoints) {
                            landmarkQueue.add(new FaceParams((int) pos.a().x, (int) pos.a().y, 5, (int) pos.a().x, (int) pos.a().y, Color.BLUE, pos.b()));
                        }
                        if(faceView.adjustState.browPoints!=null){
                            faceView.adjustState.browPoints.clear();
                            faceView.adjustState.browPoints.addAll(faceView.brightenPoints);
                        }
                    }
                    if(faceView.enlargePoints != null) {
                        for (com.elvalia.beautylib.c pos : faceView.enlargePoints) {
                            landmarkQueue.add(new FaceParams((int) pos.a().x, (int) pos.a().y, 5, (int) pos.a().x, (int) pos.a().y, Color.CYAN, pos.b()));
                        }
                        if(faceView.adjustState.activePoints!=null) {
                            faceView.adjustState.activePoints.clear();
                            faceView.adjustState.activePoints.addAll(faceView.enlargePoints);
                        }
                    }
                    faceView.invalidate();
                }
                else if(currentMode2.equals(Tool.TEETH)){
                    intensityLabel.setVisibility(View.INVISIBLE);
                    intensitySeekBar.setVisibility(View.INVISIBLE);
                    previousMode= Tool.TEETH;
                    currentMode2 = Tool.LANDMARK;
                    faceView.secondPointSet = new LinkedHashSet<>(8);
                    faceView.secondPointsById = new SparseArray<>(1);
                    faceView.pointSet = new HashSet<>(1);
                    // With no mouth points there is nothing to edit, so leave landmark mode,
                    // restore the intensity controls and go back to TEETH.
                    if(faceView.enlargePoints != null && faceView.enlargePoints.size()!=0) {
                        if(faceView.enlargePoints != null) {
                            for (com.elvalia.beautylib.c pos : faceView.enlargePoints) {
                                landmarkQueue.add(new FaceParams((int) pos.a().x, (int) pos.a().y, 5, (int) pos.a().x, (int) pos.a().y, Color.CYAN, pos.b()));
                            }
                            if(faceView.adjustState.activePoints!=null) {
                                faceView.adjustState.activePoints.clear();
                                faceView.adjustState.activePoints.addAll(faceView.enlargePoints);
                            }
                        }
                        faceView.invalidate();
                    }
                    else {
                        showPanel(0);
                        intensityLabel.setVisibility(View.VISIBLE);
                        intensitySeekBar.setVisibility(View.VISIBLE);
                        currentMode2 = Tool.TEETH;
                    }
                }
                break;
            case R.id.beauty_action_switch_mouth:
                // The switch's checked state sets mouthOpen, which records whether the mouth is
                // treated as open or closed.
                if(mouthSwitch.isChecked()){
                    hintText2.setText(R.string.mouth_open);
                    mouthOpen = true;
                }
                else {
                    hintText2.setText(R.string.mouth_closed);
                    mouthOpen = false;
                }
                break;
            // Blush styles 1 to 4 act as radio buttons: highlight the chosen one, clear the other
            // three, set the shape, and render it off the UI thread on the shared pool.
            case R.id.blush_style_1:
                blush_style1.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blush_style2.setBackgroundColor(0);
                blush_style3.setBackgroundColor(0);
                blush_style4.setBackgroundColor(0);
                faceView.applyShape(1);
                new BlushRenderTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            case R.id.blush_style_2:
                blush_style1.setBackgroundColor(0);
                blush_style2.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blush_style3.setBackgroundColor(0);
                blush_style4.setBackgroundColor(0);
                faceView.applyShape(2);
                new BlushRenderTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            case R.id.blush_style_3:
                blush_style1.setBackgroundColor(0);
                blush_style2.setBackgroundColor(0);
                blush_style3.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blush_style4.setBackgroundColor(0);
                faceView.applyShape(3);
                new BlushRenderTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            case R.id.blush_style_4:
                blush_style1.setBackgroundColor(0);
                blush_style2.setBackgroundColor(0);
                blush_style3.setBackgroundColor(0);
                blush_style4.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                faceView.applyShape(4);
                new BlushRenderTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            default:
                if(effectFragment != null) effectFragment.myClickHandler(v.getId());
                break;
        }

    }

    /**
     * Builds the smoothing slider. Changing its value re-renders the output. The second callback
     * stores the level and rebuilds once face detection is finished: with eye-bag data present the
     * rebuild runs in the background, otherwise the buffers are initialised directly.
     */
    public void setupSmoothingSlider(){
        inflateSmoothing = new com.elvalia.beautylib.d(com.elvalia.beautylib.a_2.a, new com.elvalia.beautylib.d.a_2() {
            @Override
            public void a(int i) {

                faceView.renderEffectOutput();
                faceView.invalidate();
            }
        }, 100, false);
        inflateSmoothing.a(new com.elvalia.beautylib.d.b() {
            @Override
            public void a(int i) {

                smoothingLevel = i;
                if (!faceDetecting && !faceView.hasEyeBag) faceView.initBuffers();
                if (!faceDetecting && faceView.hasEyeBag) {
                    new ApplyTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    /**
     * Builds the colour panel. The original bitmap is copied once as mutable ARGB_8888 so that
     * filters can be reapplied from it. The palette is the first 33 entries of the library's
     * colour table, which must hold at least 33 entries or arraycopy throws. Selecting a colour
     * only records effectMode until apply.
     */
    public void setupColorPicker(){
        if(faceView.originalBitmap==null) faceView.originalBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        if(EffectFragment.c_3==null) EffectFragment.aj();


        com.elvalia.beautylib.e.a_2 bottomPanelAdapter=new com.elvalia.beautylib.e.a_2() {
            @Override
            public void a(int i) {

                faceView.renderEffectOutput();
                faceView.invalidate();
            }
        };
        int[] colorsArray=new int[33];
        System.arraycopy(com.elvalia.lyrebirdlibrary.e.g, 0, colorsArray, 0, colorsArray.length);

        bottomPanelLib=new com.elvalia.beautylib.e(colorsArray,bottomPanelAdapter, R.color.lib_footer_second_bg, R.color.lib_footer_button_color_pressed, 100, false);
        bottomPanelLib.a(new com.elvalia.beautylib.e.b() {
            @Override
            public void a(int selectedFilter) {

                effectMode = selectedFilter;
            }
        });
    }


    /**
     * Back closes the help overlay first. On the filter panel (child 2) it returns to the main
     * panel only when the fragment does not handle back itself. On the main panel (child 4) it
     * asks whether to save. Anywhere else it acts like the matching cancel button.
     */
    @Override
    public void onBackPressed() {
        if(helpOverlay!=null && helpOverlay.getVisibility()==View.VISIBLE) helpOverlay.setVisibility(View.GONE);
        else if(viewFlipper.getDisplayedChild() == 2){
            if(effectFragment.a() == false)
                showPanel(4);
        }
        else if(viewFlipper.getDisplayedChild() == 4){
            showSaveDialog();
        }
        else{
            if(currentMode2.equals(Tool.AUTO)) myClickHandler(findViewById(R.id.beauty_action_cancel_auto));
            else myClickHandler(findViewById(R.id.beauty_action_cancel));
            showPanel(4);
        }
    }
}
