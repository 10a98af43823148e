package vim.lab.beautycamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalia.beautylib.BeautyJNI;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

import vim.lab.ads.AdLoader.AdClosedListener;

public class FaceMakeUpActivity extends android.support.v7.a.e implements
        View.OnClickListener, View.OnTouchListener, AdClosedListener {
    View effectFragmentContainer;
    private Bitmap brushBitmap;
    private ConcurrentLinkedQueue<FaceParams> landmarkQueue;
    ViewGroup containerTop;
    ViewGroup mainLayout;
    ProgressDialog loadingDialog;
    ProgressDialog autoBeautyDialog;
    ProgressDialog smoothDialog;
    ProgressDialog saveDialog2;
    ProgressDialog skinDialog;
    MakeUpView faceView;
    int viewHeight;
    int autoModeFlag = 1;
    int acneIndex = 3, acneLevel;
    int modeDefault = 3;
    int lipIndex;
    int blushIndex;
    Activity activity = this;
    boolean acneBusy = false;
    boolean autoActive = false;
    boolean mouthOpen = true;
    boolean isDirty = false;
    TextView autoButton;
    TextView manualButton;
    SeekBar colorSeekBar;
    LinearLayout colorToggleContainer;
    RecyclerView colorRecyclerView;
    SeekBar autoSeekBar;
    com.elvalia.beautylib.d adapter;
    ImageView blushStyle2Button;
    SeekBar.OnSeekBarChangeListener seekListener = new StrengthSeekListener();
    boolean acneQueued = false;
    boolean paintPending = false;
    boolean frameDelay = false;
    MakeUpRenderTask smoothTask;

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

    // Builds the detail layer of the face region and stores it in a temp file.
    public class DetailTask extends AsyncTask<Void, Void, Void> {
        MakeUpView view;
        Bitmap sourceBitmap;
        String label;

        public DetailTask(MakeUpView view, Bitmap sourceBitmap, String label) {
            this.view = view;
            this.sourceBitmap = sourceBitmap;
            this.label = label;
        }

        @Override
        protected void onPreExecute() {
            // acneBusy stays true until onPostExecute so callers can defer redraws by setting
            // acneQueued instead of reading a half-written layer.
            acneBusy = true;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            System.out.println(label + " in");
            // A null or zero-sized clip rectangle skips all work, and the task then only clears
            // the busy flag in onPostExecute.
            if (view.clipRect != null) {
                if (view.clipRect.width() != 0 && view.clipRect.height() != 0) {
                    int area = view.clipRect.width() * view.clipRect.height();
                    // Both pixel arrays are sized width times height of clipRect and use the width
                    // as stride, so every getPixels and setPixels call must use the same rectangle
                    // size.
                    int[] skinPixels = new int[area];

                    sourceBitmap.getPixels(skinPixels, 0, view.clipRect.width(), view.clipRect.left,
                            view.clipRect.top, view.clipRect.width(), view.clipRect.height());

                    Bitmap skinBitmap = Bitmap.createBitmap(view.clipRect.width(), view.clipRect.height(), sourceBitmap.getConfig());
                    if (skinBitmap != null && !skinBitmap.isRecycled()) {
                        Canvas skinCanvas = new Canvas(skinBitmap);
                        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                            skinCanvas.drawBitmap(sourceBitmap, view.clipRect, new Rect(0, 0, view.clipRect.width(), view.clipRect.height()), null);
                            // On cancellation the processing and temp-file writes are skipped, and
                            // onPostExecute returns early without clearing acneBusy.
                            if (!isCancelled()) {
                                com.elvalia.beautylib.a_2.a(skinBitmap, skinPixels, view.clipRect, view.skinPoints, view.lipPoints);
                                // skinPixels is refilled from the untouched source because the
                                // native call below needs the original region alongside the
                                // processed copy in croppedPixels.
                                sourceBitmap.getPixels(skinPixels, 0, view.clipRect.width(), view.clipRect.left, view.clipRect.top,
                                        view.clipRect.width(), view.clipRect.height());

                                int[] croppedPixels = new int[area];
                                skinBitmap.getPixels(croppedPixels, 0, view.clipRect.width(), 0, 0,
                                        view.clipRect.width(), view.clipRect.height());

                                BeautyJNI.a(croppedPixels, skinPixels);

                                view.acneBitmap = Bitmap.createBitmap(view.clipRect.width(), view.clipRect.height(), Bitmap.Config.RGB_565);
                                view.acneBitmap.setPixels(croppedPixels, 0, view.clipRect.width(), 0, 0, view.clipRect.width(), view.clipRect.height());

                                try {
                                    File internalFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp");
                                    RandomAccessFile tmpFile;
                                    FileChannel tmpChannel;
                                    if (internalFile.exists()) {
                                        // The file is deleted and recreated so the mapped region
                                        // starts from an empty file; when it does not exist,
                                        // RandomAccessFile in "rw" mode creates it.
                                        internalFile.delete();
                                        internalFile.createNewFile();
                                    }
                                    tmpFile = new RandomAccessFile(internalFile, "rw");
                                    tmpChannel = tmpFile.getChannel();
                                    // The mapping covers exactly one RGB_565 frame of the clip
                                    // rectangle, row bytes times height, so copyPixelsToBuffer
                                    // fills it without overflow; for a 200 by 300 region at 2
                                    // bytes per pixel that is 400 times 300, or 120000 bytes.
                                    MappedByteBuffer buffer = tmpChannel.map(FileChannel.MapMode.READ_WRITE, 0L, view.acneBitmap.getRowBytes() * view.clipRect.height());
                                    view.acneBitmap.copyPixelsToBuffer(buffer);
                                    // The bitmap is recycled once its pixels are on disk, and
                                    // onPostExecute relies on that: a recycled acneBitmap means it
                                    // must be reloaded from the buffer before redrawing.
                                    view.acneBitmap.recycle();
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
                if (view.acneBitmap.isRecycled()) {
                    view.getAcneBitmapFromBuffer();
                }
                view.redrawComposite();
                view.renderEffectOutput();
                view.invalidate();
                acneQueued = false;
            }
            acneBusy = false;

            // Dismiss may throw if the window is already gone; the exception is only logged.
            if (smoothDialog.isShowing()) {
                try {
                    smoothDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public class OverlayTask2 extends AsyncTask<Void, Void, Void> {
        MakeUpView view;

        public OverlayTask2(MakeUpView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            if (view.cachePaint != null) {
                // The base image is redrawn first so the overlay blends over a clean copy instead
                // of stacking on earlier passes.
                view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, view.basePaint);
                // The alpha is four times the filter strength, so strengths above 63 would exceed
                // the 0 to 255 range of Paint alpha.
                view.cachePaint.setAlpha(view.activeFilter * 4);
                if (view.cacheBitmap != null && !view.cacheBitmap.isRecycled()) {
                    view.compositeCanvas.drawBitmap(view.cacheBitmap, view.cacheRect.left, view.cacheRect.top, view.cachePaint);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderEffectOutput();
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
    public class MakeUpRenderTask extends AsyncTask<Void, Void, Void> {
        private long mapSize;
        MakeUpView view;
        Bitmap sourceBitmap;
        String label;

        public MakeUpRenderTask(MakeUpView view, Bitmap sourceBitmap, String label) {
            this.view = view;
            this.sourceBitmap = sourceBitmap;
            this.label = label;
        }

        @Override
        protected void onPreExecute() {
            // isDirty marks a smoothing pass in flight; frameDelay defers redraws until it
            // finishes.
            isDirty = true;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            System.out.println(label + " in");
            if (view.clipRect != null) {
                if (view.clipRect.width() != 0 && view.clipRect.height() != 0) {
                    int area = view.clipRect.width() * view.clipRect.height();
                    int[] srcPixels = new int[area];
                    int[] dstPixels;

                    // When the source is no wider than the clip rectangle it is treated as already
                    // cropped and read from the origin instead of the rectangle offset.
                    if (sourceBitmap.getWidth() > view.clipRect.width()) {
                        sourceBitmap.getPixels(srcPixels, 0, view.clipRect.width(), view.clipRect.left,
                                view.clipRect.top, view.clipRect.width(), view.clipRect.height());
                    } else {
                        sourceBitmap.getPixels(srcPixels, 0, view.clipRect.width(), 0, 0,
                                view.clipRect.width(), view.clipRect.height());
                    }
                    if (!isCancelled()) {
                        System.out.println("basladi");
                        // The native smoothing returns a new pixel array of the same width times
                        // height; the two trailing numbers are passed to the library as given.
                        dstPixels = BeautyJNI.a(srcPixels, view.clipRect.width(), view.clipRect.height(), 3, 4);
                        System.out.println("bitti");

                        // Either destination layer may have been recycled meanwhile; the task then
                        // stops without writing temp files, leaving isDirty to be cleared in
                        // onPostExecute.
                        if (view.skinDstBitmap == null || view.skinDstBitmap.isRecycled()) {
                            return null;
                        }

                        view.skinDstBitmap.setPixels(dstPixels, 0, view.clipRect.width(), 0, 0, view.clipRect.width(), view.clipRect.height());
                        // srcPixels is overwritten in place here and then used as the detail
                        // layer, so it must not be reused as the original source after this call.
                        BeautyJNI.a(srcPixels, dstPixels);

                        if (view.acneBitmap2 == null || view.acneBitmap2.isRecycled()) {
                            return null;
                        }

                        view.acneBitmap2.setPixels(srcPixels, 0, view.clipRect.width(), 0, 0, view.clipRect.width(), view.clipRect.height());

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
                            // Same sizing rule as the detail file: row bytes times clip height,
                            // matching the bitmap's own buffer so the copy fits.
                            areaBytes = view.skinDstBitmap.getRowBytes() * view.clipRect.height();
                            dstFile = new RandomAccessFile(dstSkin, "rw");
                            dstChannel = dstFile.getChannel();
                            MappedByteBuffer mappedBuffer = dstChannel.map(FileChannel.MapMode.READ_WRITE, 0L, areaBytes);
                            view.skinDstBitmap.copyPixelsToBuffer(mappedBuffer);
                            // The smoothed layer is recycled after being written, which is why
                            // onPostExecute always reloads it from the buffer before drawing.
                            view.skinDstBitmap.recycle();

                            dtlSkin = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSkin.tmp");
                            RandomAccessFile rf3;
                            FileChannel channel3;
                            if (dtlSkin.exists()) {
                                dtlSkin.delete();
                                dtlSkin.createNewFile();
                            }
                            rf3 = new RandomAccessFile(dtlSkin, "rw");
                            channel3 = rf3.getChannel();
                            MappedByteBuffer buffer3 = channel3.map(FileChannel.MapMode.READ_WRITE, 0L, view.acneBitmap2.getRowBytes() * view.clipRect.height());
                            view.acneBitmap2.copyPixelsToBuffer(buffer3);
                            view.acneBitmap2.recycle();

                            channel3.close();
                            rf3.close();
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
            if (frameDelay) {
                view.getSkinBitmapFromBuffer();
                view.drawSkinLayer();
                view.renderEffectOutput();
                view.invalidate();
                frameDelay = false;
            }
            isDirty = false;

            if (skinDialog.isShowing()) {
                try {
                    skinDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public class BlushRenderTask extends AsyncTask<Void, Void, Void> {
        MakeUpView view;

        public BlushRenderTask(MakeUpView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {

            if (view.drawPaint2 != null) {
                view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, null);
                // Alpha is six times the filter strength; the composite is reset to the base
                // bitmap before blush is drawn.
                view.drawPaint2.setAlpha(view.activeFilter * 6);

                int[] cropPixels;
                cropPixels = new int[view.previewRect.width() * view.previewRect.height()];
                view.fillPaint.setColor(com.elvalia.beautylib.a_2.b[blushIndex]);
                // The blush shape is painted into the preview bitmap, blended with the matching
                // crop of the base image, then drawn onto the composite.
                view.previewCanvas.drawPath(view.previewPath, view.fillPaint);
                view.baseBitmap.getPixels(cropPixels, 0, view.previewRect.width(), view.previewRect.left, view.previewRect.top,
                        view.previewRect.width(), view.previewRect.height());
                view.previewBitmap.getPixels(view.previewPixels, 0, view.previewRect.width(), 0, 0,
                        view.previewRect.width(), view.previewRect.height());
                com.elvalia.beautylib.a_2.a(cropPixels, view.previewPixels);
                view.previewBitmap.setPixels(view.previewPixels, 0, view.previewRect.width(), 0, 0,
                        view.previewRect.width(), view.previewRect.height());
                if (view.previewBitmap != null && !view.previewBitmap.isRecycled()) {
                    faceView.compositeCanvas.drawBitmap(faceView.previewBitmap, faceView.previewRect.left,
                            faceView.previewRect.top, view.drawPaint2);

                    // The preview layer is cleared to transparent after use so the next pass
                    // paints a fresh shape rather than accumulating colour.
                    for (int i = 0; i < cropPixels.length; i++) {
                        cropPixels[i] = 0;
                    }
                    view.previewBitmap.setPixels(cropPixels, 0, view.previewRect.width(), 0, 0,
                            view.previewRect.width(), view.previewRect.height());

                    // The second region repeats the same paint, blend, draw and clear steps with
                    // its own rectangle and bitmap.
                    cropPixels = new int[view.enlargeRect.width() * view.enlargeRect.height()];
                    view.enlargeCanvas.drawPath(view.enlargePath, view.fillPaint);
                    view.baseBitmap.getPixels(cropPixels, 0, view.enlargeRect.width(), view.enlargeRect.left, view.enlargeRect.top,
                            view.enlargeRect.width(), view.enlargeRect.height());
                    view.enlargeBitmap.getPixels(view.enlargePixels, 0, view.enlargeRect.width(), 0, 0,
                            view.enlargeRect.width(), view.enlargeRect.height());
                    com.elvalia.beautylib.a_2.a(cropPixels, view.enlargePixels);
                    view.enlargeBitmap.setPixels(view.enlargePixels, 0, view.enlargeRect.width(), 0, 0,
                            view.enlargeRect.width(), view.enlargeRect.height());
                    if (view.enlargeBitmap != null && !view.enlargeBitmap.isRecycled()) {
                        faceView.compositeCanvas.drawBitmap(faceView.enlargeBitmap, faceView.enlargeRect.left,
                                faceView.enlargeRect.top, view.drawPaint2);
                        for (int i = 0; i < cropPixels.length; i++) {
                            cropPixels[i] = 0;
                        }
                        view.enlargeBitmap.setPixels(cropPixels, 0, view.enlargeRect.width(), 0, 0,
                                view.enlargeRect.width(), view.enlargeRect.height());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderEffectOutput();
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

    public class SlimTask extends AsyncTask<Void, Void, Void> {
        MakeUpView view;

        public SlimTask(MakeUpView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.setMessage(getString(R.string.slimming));
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // The crop is taken from the base image so slimming always starts from the unedited
            // pixels of the clip rectangle.
            Bitmap cropBitmap = Bitmap.createBitmap(view.baseBitmap, view.clipRect.left, view.clipRect.top, view.clipRect.width(), view.clipRect.height());

            // Slimming runs only when both parameter sets exist; otherwise the composite is left
            // as it was.
            if (view.beautyParams.a() != null && view.beautyParams.b() != null) {
                view.beautyParams.a(cropBitmap, view.clipRect.width(), view.clipRect.height());

                if (cropBitmap != null && !cropBitmap.isRecycled()) {
                    view.compositeCanvas.drawBitmap(cropBitmap, view.clipRect.left, view.clipRect.top, null);
                    cropBitmap.recycle();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderEffectOutput();
            view.invalidate();
            if (autoBeautyDialog.isShowing()) {
                try {
                    autoBeautyDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The dialog message is restored to the default because the same dialog is shared
                // with other tasks.
                autoBeautyDialog.setMessage(getString(R.string.pleaseWait));
            }
        }
    }

    public class TintTask extends AsyncTask<Void, Void, Void> {
        MakeUpView view;

        public TintTask(MakeUpView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            if (view.eyePaint != null && view.slimPath != null) {
                view.eyePaint.setColor(com.elvalia.beautylib.a_2.d[lipIndex]);
                view.maskCanvas.drawPath(view.slimPath, view.eyePaint);
                // The lip path is stroked only while mouthOpen is true, adding the lip outline to
                // the mask.
                if (mouthOpen) {
                    view.maskCanvas.drawPath(view.lipPath, view.strokePaint);
                }
                int[] pixels = new int[view.maskBounds.width() * view.maskBounds.height()];
                view.maskedBitmap.getPixels(pixels, 0, view.maskBounds.width(), 0, 0,
                        view.maskBounds.width(), view.maskBounds.height());
                // The mask pixels are combined with the current masked bitmap pixels before the
                // tinted layer is drawn over a fresh copy of the base image.
                com.elvalia.beautylib.a_2.b(view.maskPixels, pixels);
                view.maskedBitmap.setPixels(pixels, 0, view.maskBounds.width(), 0, 0,
                        view.maskBounds.width(), view.maskBounds.height());
                view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, view.basePaint);
                view.maskPaint.setAlpha(view.activeFilter * 6);
                if (view.maskedBitmap != null && !view.maskedBitmap.isRecycled()) {
                    view.compositeCanvas.drawBitmap(view.maskedBitmap, view.maskBounds.left, view.maskBounds.top, view.maskPaint);
                    // The mask bitmap is cleared afterwards so later tints do not blend with this
                    // colour.
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = 0;
                    }
                    view.maskedBitmap.setPixels(pixels, 0, view.maskBounds.width(), 0, 0,
                            view.maskBounds.width(), view.maskBounds.height());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderEffectOutput();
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

    public class EffectTask extends AsyncTask<Void, Void, Void> {
        MakeUpView view;

        public EffectTask(MakeUpView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            autoBeautyDialog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // The composite is reset to the base image so both paths are applied once at twice the
            // filter strength.
            view.compositeCanvas.drawBitmap(view.baseBitmap, 0, 0, null);
            if (view.acnePath != null) {
                com.elvalia.beautylib.a_2.a(view.compositeCanvas, view.scratchCanvas, view.baseBitmap, view.acnePath,
                        view.rightRect, view.handlePaint, view.edgePaint, view.basePaint, view.activeFilter * 2);
            }
            if (view.lipPath2 != null) {
                com.elvalia.beautylib.a_2.a(view.compositeCanvas, view.scratchCanvas, view.baseBitmap, view.lipPath2,
                        view.blushRect, view.handlePaint, view.edgePaint, view.basePaint, view.activeFilter * 2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            view.renderEffectOutput();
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
