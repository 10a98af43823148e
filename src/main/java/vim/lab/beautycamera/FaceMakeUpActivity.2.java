package vim.lab.beautycamera;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.elvalia.beautylib.ColorAdapter;
import com.elvalia.beautylib.ColorType;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import vim.lab.ads.AdLoader;

public class FaceMakeUpActivity extends android.support.v7.a.e implements View.OnClickListener, View.OnTouchListener, AdLoader.AdClosedListener {
    LinearLayout colorToggleContainer;
    LinearLayout blushLayout;
    TextView autoButton;
    TextView manualButton;
    ImageView undoButton;
    SeekBar intensitySeekBar;
    SeekBar colorSeekBar;
    SeekBar autoSeekBar;
    TextView hintText;
    ImageView blushStyle1Button;
    ImageView blushStyle2Button;
    ImageView blushStyle3Button;
    ImageView blushStyle4Button;
    ColorAdapter adapter;
    RecyclerView colorRecyclerView;
    ViewFlipper viewFlipper;
    TextView titleText;
    TextView actionLabel;
    View actionPanel;
    Animation fadeAnimation;
    Animation bottomDownAnim;
    ProgressDialog loadingDialog;
    Bitmap sourceBitmap;
    EffectFragment effectFragment;
    BeautyView faceView;
    int acneIndex = 3;
    int autoModeFlag = 1;
    int baseIndex;
    Tool currentMode2 = Tool.NONE;
    int lipIndex;
    int blushIndex;
    int acneLevel;
    int[] colorPalette;
    boolean acneMode;
    int effectMode;
    boolean applyEffect = true;
    int viewWidth;
    boolean faceDetecting = true;
    public static String datFilePath = "";
    boolean pendingRedraw = false;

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

    @Override
    public void onAdClosed(int tool) {
        // Runs the tool action that was held back until the ad closed. The int codes map to tools
        // here; 13 has no case and does nothing.
        switch (tool) {
            case 1:
                resetToAcneMode();
                setMode(acneIndex);
                currentMode2 = Tool.ACNE;
                showPanel(0);
                hintText.setVisibility(View.INVISIBLE);
                acneMode = true;
                break;

            case 2:
                actionLabel.setText(R.string.slim);
                setMode(autoModeFlag);
                currentMode2 = Tool.SLIM;
                showPanel(0);
                hintText.setVisibility(View.INVISIBLE);
                // Slim level is only read back once face detection has finished. While detection
                // is still running, the slider keeps its current value.
                if (!faceDetecting) {
                    intensitySeekBar.setProgress(faceView.beautyState.slimLevel);
                }
                break;

            case 3:
                hintText.setVisibility(View.INVISIBLE);
                actionLabel.setText(R.string.teeth);
                setMode(autoModeFlag);
                currentMode2 = Tool.TEETH;
                showPanel(0);
                // Teeth and skin always start from zero, unlike eye bag, enlarge and brighten,
                // which resume from the stored level.
                intensitySeekBar.setProgress(0);
                faceView.currentLevel = 0;
                break;

            case 4:
                actionLabel.setText(R.string.eyebag);
                setMode(autoModeFlag);
                currentMode2 = Tool.EYEBAG;
                showPanel(0);
                hintText.setVisibility(View.INVISIBLE);
                intensitySeekBar.setProgress(faceView.beautyState.eyeBagLevel);
                faceView.currentLevel = faceView.beautyState.eyeBagLevel;
                break;

            case 5:
                actionLabel.setText(R.string.enlarge);
                setMode(autoModeFlag);
                currentMode2 = Tool.ENLARGE;
                showPanel(0);
                hintText.setVisibility(View.INVISIBLE);
                intensitySeekBar.setProgress(faceView.beautyState.enlargeLevel);
                faceView.currentLevel = faceView.beautyState.enlargeLevel;
                break;

            case 6:
                actionLabel.setText(R.string.bright);
                setMode(autoModeFlag);
                currentMode2 = Tool.BRIGHTEN;
                showPanel(0);
                hintText.setVisibility(View.INVISIBLE);
                intensitySeekBar.setProgress(faceView.beautyState.brightenLevel);
                faceView.currentLevel = faceView.beautyState.brightenLevel;
                break;

            case 7:
                hintText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.eyecolor);
                setMode(autoModeFlag);
                currentMode2 = Tool.EYECOLOR;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                blushLayout.setVisibility(View.INVISIBLE);
                showPanel(5);
                // Each color tool opens with its strength at 15, applied to both the slider and
                // the view, so the two agree before any drag.
                colorSeekBar.setProgress(15);
                faceView.currentLevel = 15;
                // The adapter is rebuilt for this tool first. The saved selection is applied to
                // that new adapter, and only then is it attached. Eye color selection is stored in
                // acneLevel.
                initEyeColorPanel();
                adapter.setSelectedPosition(acneLevel);
                colorRecyclerView.setAdapter(adapter);
                break;

            case 8:
                hintText.setVisibility(View.INVISIBLE);
                titleText.setText(R.string.lip);
                setMode(autoModeFlag);
                currentMode2 = Tool.LIP;
                colorToggleContainer.setVisibility(View.VISIBLE);
                blushLayout.setVisibility(View.INVISIBLE);
                showPanel(5);
                colorSeekBar.setProgress(15);
                faceView.currentLevel = 15;
                initLipPanel();
                adapter.setSelectedPosition(lipIndex);
                colorRecyclerView.setAdapter(adapter);
                break;

            case 9:
                titleText.setText(R.string.blush);
                setMode(autoModeFlag);
                currentMode2 = Tool.BLUSH;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                blushLayout.setVisibility(View.VISIBLE);
                showPanel(5);
                hintText.setVisibility(View.INVISIBLE);
                colorSeekBar.setProgress(15);
                faceView.currentLevel = 15;
                initBlushPanel();
                adapter.setSelectedPosition(blushIndex);
                colorRecyclerView.setAdapter(adapter);
                // Blush always reopens with the first style highlighted and the other three
                // cleared, whatever style was last used.
                blushStyle1Button.setBackgroundColor(getResources().getColor(R.color.lib_footer_button_color_pressed));
                blushStyle2Button.setBackgroundColor(0);
                blushStyle3Button.setBackgroundColor(0);
                blushStyle4Button.setBackgroundColor(0);
                break;

            case 10:
                titleText.setText(R.string.base);
                setMode(autoModeFlag);
                currentMode2 = Tool.BASE;
                colorToggleContainer.setVisibility(View.INVISIBLE);
                blushLayout.setVisibility(View.INVISIBLE);
                showPanel(5);
                hintText.setVisibility(View.INVISIBLE);
                colorSeekBar.setProgress(15);
                faceView.currentLevel = 15;
                // Base uses the smoothing slider setup rather than a color panel builder, but
                // still restores baseIndex on the adapter.
                setupSmoothingSlider();
                adapter.setSelectedPosition(baseIndex);
                colorRecyclerView.setAdapter(adapter);
                break;

            case 11:
                actionLabel.setText(R.string.skin);
                setMode(autoModeFlag);
                currentMode2 = Tool.SKIN;
                showPanel(0);
                hintText.setVisibility(View.INVISIBLE);
                intensitySeekBar.setProgress(0);
                break;

            case 12:
                // Full reset: all three canvases are redrawn from the untouched source bitmap.
                // Lip, eye color and blush layers, the applied flags and the effect state are
                // cleared too. Only then is the panel closed and the view redrawn.
                faceView.sourceCanvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, null);
                faceView.effectCanvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, null);
                faceView.resultCanvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, null);
                faceView.resetLipLayer();
                faceView.resetEyeColorLayer();
                faceView.resetBlushLayer();
                // Undo history is dropped together with all layers. Nothing undone after a full
                // reset can restore edits made before it.
                if (faceView.undoList != null && faceView.undoList.size() > 0) {
                    faceView.undoList.clear();
                }
                faceView.beautyState.reset();
                effectMode = 0;
                effectFragment.getEffectState().reset();
                faceView.skinApplied = false;
                faceView.slimApplied = false;
                faceView.teethApplied = false;
                faceView.eyeBagApplied = false;
                faceView.brushSizeSet = false;
                showPanel(4);
                faceView.invalidate();
                break;

            case 14:
                showPanel(4);
                saveAndOpenFinal();
                break;

            case 15:
                // Switching back to auto turns manual drawing off. It also shows undo as disabled
                // and zeros the level.
                resetToAcneMode();
                faceView.manualMode = false;
                manualButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_manual_disabled, 0, 0);
                autoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beauty_ic_manual_auto, 0, 0);
                undoButton.setImageResource(R.drawable.beauty_ic_undo_disabled);
                autoSeekBar.setProgress(0);
                faceView.currentLevel = 0;
                break;

            case 16:
                if (applyEffect) {
                    // The base layer drawn under the effect depends on two things: acne mode, and
                    // whether a filter from the effect fragment is already applied. The effect is
                    // then re-applied onto effectBitmap with the stored parameter.
                    if (acneMode && !effectFragment.getEffectState().isApplied()) {
                        faceView.effectCanvas.drawBitmap(faceView.acneBitmap, 0.0f, 0.0f, faceView.layerPaint);
                        EffectFragment.applyEffect(faceView.beautyState.effectParameter, faceView.effectBitmap);
                    } else if (acneMode && effectFragment.getEffectState().isApplied()) {
                        faceView.effectCanvas.drawBitmap(faceView.filteredBitmap, 0.0f, 0.0f, faceView.layerPaint);
                        EffectFragment.applyEffect(faceView.beautyState.effectParameter, faceView.effectBitmap);
                    } else if (!acneMode) {
                        // editBitmap may be absent or already recycled here. Drawing a recycled
                        // bitmap throws, so it is skipped and only the effect is applied.
                        if (faceView.editBitmap != null && !faceView.editBitmap.isRecycled()) {
                            faceView.effectCanvas.drawBitmap(faceView.editBitmap, 0.0f, 0.0f, faceView.layerPaint);
                        }
                        EffectFragment.applyEffect(faceView.beautyState.effectParameter, faceView.effectBitmap);
                    } else if (!acneMode && effectFragment.getEffectState().isApplied()) {
                        faceView.effectCanvas.drawBitmap(faceView.filteredBitmap, 0.0f, 0.0f, faceView.layerPaint);
                        EffectFragment.applyEffect(faceView.beautyState.effectParameter, faceView.effectBitmap);
                    }
                }
                faceView.manualMode = true;
                if (faceView.brushSizeSet) {
                    // Restores the slider from the stored brush radius. For example, a radius of
                    // 20 at an image scale of 1.0 gives (20 - 10) * 2 = 20. The cast applies
                    // before the multiply by 2, so the result is always even.
                    autoSeekBar.setProgress((int) (faceView.brushRadius * faceView.imageScale - 10.0f) * 2);
                } else {
                    faceView.initBrush();
                    autoSeekBar.setProgress(15);
                    // The first time manual mode is entered, the radius is set in image pixels so
                    // it shows as about 17 screen pixels whatever the zoom. brushSizeSet then
                    // decides which branch runs next time.
                    faceView.brushRadius = (int) (17.0f / faceView.imageScale);
                }
                if (faceView.undoList != null && faceView.undoList.size() > 0) {
                    undoButton.setImageResource(R.drawable.beauty_ic_undo);
                }
                break;
        }
    }

    /**
     * Builds or reattaches the effect fragment only once per activity. An existing fragment under
     * the same tag, such as after recreation, is reused instead of adding a second one.
     */
    void initEffectFragment() {
        if (effectFragment == null) {
            effectFragment = (EffectFragment) e().a("MY_FRAGMENT");
            if (effectFragment == null) {
                effectFragment = new EffectFragment();
                effectFragment.setHeaderVisible(false);
                effectFragment.setBitmap(faceView.effectBitmap);
                effectFragment.g(getIntent().getExtras());
                e().a().a(R.id.beauty_effect_fragment_container, effectFragment, "MY_FRAGMENT").a();
            } else {
                effectFragment.setBitmap(faceView.effectBitmap);
                effectFragment.setHeaderVisible(false);
                effectFragment.setSelectedTab(0);
            }
            // Finished effect bitmaps go to the effect canvas or the result canvas depending on
            // drawToEffectCanvas. postInvalidate is used because the callback may arrive off the
            // UI thread.
            effectFragment.setBitmapReadyListener(new EffectFragment.BitmapReadyListener() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    if (faceView.drawToEffectCanvas) {
                        faceView.effectCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                    } else {
                        faceView.resultCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                    }
                    faceView.postInvalidate();
                }
            });
        }
    }

    /**
     * Switches the bottom flipper to the given child and animates it in. Panel 4 instead hides the
     * flipper, only if it is visible, and brings the action panel back. Does nothing when the
     * flipper is not yet bound.
     */
    void showPanel(int panel) {
        if (viewFlipper != null) {
            int displayedChild = viewFlipper.getDisplayedChild();

            if (panel == 1) {
                viewFlipper.setDisplayedChild(1);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(fadeAnimation);
                actionPanel.startAnimation(bottomDownAnim);
                // Leaves early when the requested child was already shown. The later panel checks
                // could not match anyway.
                if (displayedChild == 1) {
                    return;
                }
            }
            if (panel == 2) {
                viewFlipper.setDisplayedChild(2);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(fadeAnimation);
                actionPanel.startAnimation(bottomDownAnim);
                if (displayedChild == 2) {
                    return;
                }
            }
            if (panel == 0) {
                // The tool panel shows the hint by default. Callers that want it hidden set it
                // invisible after this call.
                hintText.setVisibility(View.VISIBLE);
                viewFlipper.setDisplayedChild(0);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(fadeAnimation);
                actionPanel.startAnimation(bottomDownAnim);
                if (displayedChild == 0) {
                    return;
                }
            }
            if (panel == 3) {
                viewFlipper.setDisplayedChild(3);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(fadeAnimation);
                actionPanel.startAnimation(bottomDownAnim);
            }
            if (panel == 5) {
                hintText.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(5);
                viewFlipper.setVisibility(View.VISIBLE);
                viewFlipper.startAnimation(fadeAnimation);
                actionPanel.startAnimation(bottomDownAnim);
            }
            if (panel == 4) {
                hintText.setVisibility(View.INVISIBLE);
                viewFlipper.setDisplayedChild(4);
                if (viewFlipper.getVisibility() == View.VISIBLE) {
                    viewFlipper.startAnimation(bottomDownAnim);
                    viewFlipper.setVisibility(View.GONE);
                }
                actionPanel.startAnimation(fadeAnimation);
            }
        }
    }

    /**
     * Each builder replaces the shared adapter, so only the most recently built color list is
     * live.
     */
    public void initLipPanel() {
        int i = 100;
        adapter = new ColorAdapter(ColorType.lipColors, new ColorAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                faceView.refreshMakeup();
                faceView.invalidate();
            }
        }, i, false);
        adapter.setSelectListener(new ColorAdapter.SelectListener() {
            @Override
            public void onColorSelected(int position) {
                lipIndex = position;
                // Color changes are ignored until face detection finishes. The lip layer is
                // prepared on first use, then tinted on a pool thread so several selections may
                // run at once.
                if (!faceDetecting && !faceView.lipReady) {
                    faceView.prepareLip();
                }
                if (!faceDetecting && faceView.lipReady) {
                    new TintTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    public void initEyeColorPanel() {
        int i = 100;
        adapter = new ColorAdapter(ColorType.eyeColors, new ColorAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                faceView.refreshMakeup();
                faceView.invalidate();
            }
        }, i, false);
        adapter.setSelectListener(new ColorAdapter.SelectListener() {
            @Override
            public void onColorSelected(int position) {
                acneLevel = position;
                // Same pattern as lips: prepare the eye color layer once, then render it in the
                // background.
                if (!faceDetecting && !faceView.eyeColorReady) {
                    faceView.prepareEyeColor();
                }
                if (!faceDetecting && faceView.eyeColorReady) {
                    new OverlayTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    public void initBlushPanel() {
        int i = 100;
        adapter = new ColorAdapter(ColorType.blushColors, new ColorAdapter.ValueListener() {
            @Override
            public void onValueChanged(int value) {
                faceView.refreshMakeup();
                faceView.invalidate();
            }
        }, i, false);
        adapter.setSelectListener(new ColorAdapter.SelectListener() {
            @Override
            public void onColorSelected(int position) {
                blushIndex = position;
                // Blush is prepared with style 1, which matches the style highlighted when the
                // blush tool opens.
                if (!faceDetecting && !faceView.blushReady) {
                    faceView.prepareBlush(1);
                }
                if (!faceDetecting && faceView.blushReady) {
                    new BlushRenderTask(faceView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        });
    }

    /**
     * Plain value holder. Note the constructor takes scale and alpha before type.
     */
    private class FaceParams {
        int type;
        int scale;
        int alpha;
        int index;
        int position;
        int defaultPos;
        int selectedPos;

        FaceParams(int scale, int alpha, int type, int index, int position, int defaultPos, int selectedPos) {
            this.type = type;
            this.scale = scale;
            this.alpha = alpha;
            this.index = index;
            this.position = position;
            this.defaultPos = defaultPos;
            this.selectedPos = selectedPos;
        }
    }

}
