package vim.lab.beautycamera;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import vim.lab.ads.BitmapUtils;

public class FaceMakeUpActivity extends android.support.v7.a.e implements View.OnClickListener, View.OnTouchListener,
        vim.lab.ads.AdLoader.AdClosedListener {

    final String logTag = FaceMakeUpActivity.class.getSimpleName();
    private ConcurrentLinkedQueue<FaceParams> landmarkQueue;

    public static Bitmap sharedBitmap;

    Bitmap sourceBitmap;
    int viewWidth, viewHeight;

    int currentMode = autoModeFlag;

    int lipIndex;

    SeekBar intensitySeekBar;
    FaceDetectTask autoBeautyTask;
    MakeUpRenderTask smoothTask;
    DetailTask acneTask;
    boolean acneBusy = false;
    boolean autoBeautyShown = false;
    boolean autoActive = false;
    boolean isDirty = false;

    boolean acneQueued, smoothQueued;

    int effectMode;
    TextView hintText;
    ProgressDialog smoothDialog;
    ProgressDialog skinDialog;
    ProgressDialog autoBeautyDialog;

    int acneLevel;
    ProgressDialog loadingDialog;
    ProgressDialog saveDialog2;
    EffectFragment effectFragment;
    MakeUpView faceView;

    private class FaceParams {
        int value;
        int x;
        int y;
        int width;
        int height;
        int left;
        int top;

        FaceParams(int x, int y, int value, int width, int height, int left, int top) {
            this.value = value;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.left = left;
            this.top = top;
        }
    }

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

    public class MakeUpView extends View {

        Rect clipRect;
        Paint edgePaint;
        Bitmap baseBitmap;
        Bitmap compositeBitmap;
        BrushState adjustState;
        Bitmap eyeBagBitmap;
        Matrix scaleMatrix;

        Bitmap backBitmap;
        public Bitmap originalBitmap;

        Path outlinePath;
        Paint fillPaint;
        Paint drawPaint;
        int brushIndex, brushSize2;
        int activeFilter;

        Canvas drawCanvas;
        Bitmap acneBitmap2, skinDstBitmap;
        List<com.elvalia.beautylib.c> contourPoints;
        Paint brushPaint;
        List<com.elvalia.beautylib.c> eyeBagPoints;

        Bitmap blushBitmap;
        LinkedHashSet<CachedBitmap> orderedBitmaps;

        Paint basePaint;

        Bitmap acneBitmap;
        Canvas originalCanvas, compositeCanvas;

        Bitmap blendBitmap;
        com.elvalia.lyrebirdlibrary.b beautyProcessor;
        Paint blendPaint;

        int[] blushPixels;

        HashSet<FaceParams> pointSet;

        Path blushPath;

        // step counter and number of steps of the centering animation
        int animStep = 0, animSteps = 20;

        Paint drawPaint2;

        Path clipPath;
        Paint eyeBagPaint;

        Path eyeBagPath;
        Path lipPath3;
        Path browPath;
        RectF tempRect2 = new RectF();
        float[] focusPoint = new float[2];
        boolean isSkinEnabled = true;

        RectF faceRectF = new RectF();

        Bitmap detailSmoothBitmap;

        boolean ready;

        private class BrushState {

            public void reset() {
                pointCount = 0;
                brightenStep = 0;
                blushStep = 0;
                dragCount = 0;
                acneStep = 0;
                acneValue = 0;
                sampleCount = 0;
                isDirty = false;
                eyeDirty = false;
                eyePoints.clear();
                facePoints.clear();
                browPoints.clear();
                activePoints.clear();
            }

            public boolean isDirty = false;
            public boolean eyeDirty = false;
            public List<com.elvalia.beautylib.c> eyePoints = new ArrayList<>();
            public int dragCount = 0;
            public List<com.elvalia.beautylib.c> facePoints = new ArrayList<>();
            public int pointCount = 0;
            public List<com.elvalia.beautylib.c> browPoints = new ArrayList<>();
            public int acneStep = 0;
            public int acneValue = 0;
            public int blushStep = 0;
            public List<com.elvalia.beautylib.c> activePoints = new ArrayList<>();
            public Point anchorPoint = new Point();
            public int sampleCount = 0;
            public int brightenStep = 0;


            public Point lastPoint = new Point();
        }

        class ControlPoint {
            float left;


            @Override
            public String toString() {
                return pointX + ", " + pointY;
            }

            float pointY;
            float minY;
            float pointX;
        }

        private class CachedBitmap {
            Bitmap bitmap;
            int bitmapWidth,bitmapHeight;
        }

        class TranslateAnimator implements Runnable {

            final float dx, dy;

            TranslateAnimator(float dx, float dy) {
                this.dx = dx;
                this.dy = dy;
            }

            @Override
            public void run() {
                boolean postRun;
                // increment the animation step
                animStep++;
                // apply transformation to the image
                scaleMatrix.postTranslate(dx / animSteps, dy / animSteps);
                if (animStep < animSteps) {
                    postRun = true;
                } else {
                    // set animating status to be false
                    postRun = false;
                    // After the last step no further frame is posted, so the total shift equals dx
                    // and dy exactly once.
                    isAnimating = false;
                }
                if (postRun) {
                    postDelayed(this, animationDelay);
                }
                // Invalidate every frame, including the last, so the final position is drawn.
                postInvalidate();
            }

        }

        public class FloatPoint {
            float dx;
            float dy;

            FloatPoint(float xx, float yy) {
                dx = xx;
                dy = yy;
            }
        }

        /**
         * passes the bands between neighbouring landmark points, relative to clipRect, to the processor
         */
        private void setLandmarkRegions(com.elvalia.beautylib.b processor) {
            // Both lists must hold at least six points; a shorter non-empty list throws
            // IndexOutOfBoundsException below.
            if (eyeBagPoints == null || eyeBagPoints.size() == 0 || contourPoints == null || contourPoints.size() == 0)
                return;
            com.elvalia.beautylib.b.a_2[] regionBands = new com.elvalia.beautylib.b.a_2[14];
            // Slot 0 and slots 5, 7 and 12 stay null; the processor receives a 14-entry array with
            // gaps, and only the bands between points 1 to 5 of each list are filled.
            regionBands[1] = new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(1).a().x - clipRect.left,
                    (int) eyeBagPoints.get(1).a().y - clipRect.top, (int) eyeBagPoints.get(2).a().x - clipRect.left,
                    (int) eyeBagPoints.get(2).a().y - clipRect.top);
            regionBands[2] = new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(2).a().x - clipRect.left,
                    (int) eyeBagPoints.get(2).a().y - clipRect.top, (int) eyeBagPoints.get(3).a().x - clipRect.left,
                    (int) eyeBagPoints.get(3).a().y - clipRect.top);
            regionBands[3] = new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(3).a().x - clipRect.left,
                    (int) eyeBagPoints.get(3).a().y - clipRect.top, (int) eyeBagPoints.get(4).a().x - clipRect.left,
                    (int) eyeBagPoints.get(4).a().y - clipRect.top);
            regionBands[4] = new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(4).a().x - clipRect.left,
                    (int) eyeBagPoints.get(4).a().y - clipRect.top, (int) eyeBagPoints.get(5).a().x - clipRect.left,
                    (int) eyeBagPoints.get(5).a().y - clipRect.top);
            // Slots 6 and 13 are the left and right edges of clipRect, full height, bounding the
            // region on both sides.
            regionBands[6] = new com.elvalia.beautylib.b.a_2(0, 0, 0, clipRect.height());
            regionBands[8] = new com.elvalia.beautylib.b.a_2((int) contourPoints.get(1).a().x - clipRect.left,
                    (int) contourPoints.get(1).a().y - clipRect.top, (int) contourPoints.get(2).a().x - clipRect.left,
                    (int) contourPoints.get(2).a().y - clipRect.top);
            regionBands[9] = new com.elvalia.beautylib.b.a_2((int) contourPoints.get(2).a().x - clipRect.left,
                    (int) contourPoints.get(2).a().y - clipRect.top, (int) contourPoints.get(3).a().x - clipRect.left,
                    (int) contourPoints.get(3).a().y - clipRect.top);
            regionBands[10] = new com.elvalia.beautylib.b.a_2((int) contourPoints.get(3).a().x - clipRect.left,
                    (int) contourPoints.get(3).a().y - clipRect.top, (int) contourPoints.get(4).a().x - clipRect.left,
                    (int) contourPoints.get(4).a().y - clipRect.top);

            regionBands[11] = new com.elvalia.beautylib.b.a_2((int) contourPoints.get(4).a().x - clipRect.left,
                    (int) contourPoints.get(4).a().y - clipRect.top, (int) contourPoints.get(5).a().x - clipRect.left,
                    (int) contourPoints.get(5).a().y - clipRect.top);
            regionBands[13] = new com.elvalia.beautylib.b.a_2(clipRect.width(), 0, clipRect.width(), clipRect.height());
            processor.b(regionBands);
        }

        /**
         * passes the closed outlines of both point lists, relative to clipRect, to the processor
         */
        private void setContourRegions(com.elvalia.beautylib.b processor) {
            // As above, both lists need at least six points, since indices 0 to 5 are read.
            if (eyeBagPoints == null || eyeBagPoints.size() == 0 || contourPoints == null || contourPoints.size() == 0)
                return;
            // Fourteen bands in order: the six edges of the closed eyeBagPoints outline (5 back to
            // 0), the left clip edge, the six edges of the closed contourPoints outline, then the
            // right clip edge.
            com.elvalia.beautylib.b.a_2[] regions = new com.elvalia.beautylib.b.a_2[]{
                    new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(0).a().x - clipRect.left,
                            (int) eyeBagPoints.get(0).a().y - clipRect.top, (int) eyeBagPoints.get(1).a().x - clipRect.left,
                            (int) eyeBagPoints.get(1).a().y - clipRect.top),
                    new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(1).a().x - clipRect.left,
                            (int) eyeBagPoints.get(1).a().y - clipRect.top, (int) eyeBagPoints.get(2).a().x - clipRect.left,
                            (int) eyeBagPoints.get(2).a().y - clipRect.top),

                    new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(2).a().x - clipRect.left,
                            (int) eyeBagPoints.get(2).a().y - clipRect.top, (int) eyeBagPoints.get(3).a().x - clipRect.left,
                            (int) eyeBagPoints.get(3).a().y - clipRect.top),

                    new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(3).a().x - clipRect.left,
                            (int) eyeBagPoints.get(3).a().y - clipRect.top, (int) eyeBagPoints.get(4).a().x - clipRect.left,
                            (int) eyeBagPoints.get(4).a().y - clipRect.top),

                    new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(4).a().x - clipRect.left,
                            (int) eyeBagPoints.get(4).a().y - clipRect.top, (int) eyeBagPoints.get(5).a().x - clipRect.left,
                            (int) eyeBagPoints.get(5).a().y - clipRect.top),

                    new com.elvalia.beautylib.b.a_2((int) eyeBagPoints.get(5).a().x - clipRect.left,
                            (int) eyeBagPoints.get(5).a().y - clipRect.top, (int) eyeBagPoints.get(0).a().x - clipRect.left,
                            (int) eyeBagPoints.get(0).a().y - clipRect.top),
                    new com.elvalia.beautylib.b.a_2(0, 0, 0, clipRect.height()),

                    new com.elvalia.beautylib.b.a_2((int) contourPoints.get(0).a().x - clipRect.left,
                            (int) contourPoints.get(0).a().y - clipRect.top, (int) contourPoints.get(1).a().x - clipRect.left,
                            (int) contourPoints.get(1).a().y - clipRect.top),
                    new com.elvalia.beautylib.b.a_2((int) contourPoints.get(1).a().x - clipRect.left,
                            (int) contourPoints.get(1).a().y - clipRect.top, (int) contourPoints.get(2).a().x - clipRect.left,
                            (int) contourPoints.get(2).a().y - clipRect.top),
                    new com.elvalia.beautylib.b.a_2((int) contourPoints.get(2).a().x - clipRect.left,
                            (int) contourPoints.get(2).a().y - clipRect.top, (int) contourPoints.get(3).a().x - clipRect.left,
                            (int) contourPoints.get(3).a().y - clipRect.top),
                    new com.elvalia.beautylib.b.a_2((int) contourPoints.get(3).a().x - clipRect.left,
                            (int) contourPoints.get(3).a().y - clipRect.top, (int) contourPoints.get(4).a().x - clipRect.left,
                            (int) contourPoints.get(4).a().y - clipRect.top),
                    new com.elvalia.beautylib.b.a_2((int) contourPoints.get(4).a().x - clipRect.left,
                            (int) contourPoints.get(4).a().y - clipRect.top, (int) contourPoints.get(5).a().x - clipRect.left,
                            (int) contourPoints.get(5).a().y - clipRect.top),
                    new com.elvalia.beautylib.b.a_2((int) contourPoints.get(5).a().x - clipRect.left,
                            (int) contourPoints.get(5).a().y - clipRect.top, (int) contourPoints.get(0).a().x - clipRect.left,
                            (int) contourPoints.get(0).a().y - clipRect.top),
                    new com.elvalia.beautylib.b.a_2(clipRect.width(), 0, clipRect.width(), clipRect.height())};
            processor.a(regions);
        }

        /**
         * reads the acne layer from its temp file into acneBitmap
         */
        private void getAcneBitmapFromBuffer() {
            // The layer is sized to clipRect, not to the whole image, so it only lines up when
            // drawn at the clip offset.
            acneBitmap = Bitmap.createBitmap(clipRect.width(),
                    clipRect.height(), Bitmap.Config.RGB_565);

            try {

                // The file is mapped read-write and must hold at least getRowBytes() *
                // clipRect.height() bytes; with rw mode, mapping past the end grows the file, so a
                // missing or short file yields zero-filled pixels rather than an error.
                RandomAccessFile file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp"), "rw");
                FileChannel channel = file.getChannel();

                // RGB_565 uses 2 bytes per pixel, so a 300 x 400 clip maps 600 * 400 = 240000
                // bytes.
                MappedByteBuffer bffd = channel.map(FileChannel.MapMode.READ_WRITE, 0, acneBitmap.getRowBytes() * clipRect.height());

                acneBitmap.copyPixelsFromBuffer(bffd);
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
            detailSmoothBitmap = Bitmap.createBitmap(clipRect.width(),
                    clipRect.height(), Bitmap.Config.RGB_565);
            eyeBagBitmap = Bitmap.createBitmap(clipRect.width(),
                    clipRect.height(), Bitmap.Config.RGB_565);
            RandomAccessFile file;
            FileChannel channel;
            try {
                file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp"), "rw");
                channel = file.getChannel();
                // Both layers share the clipRect size, so each mapping is getRowBytes() *
                // clipRect.height() bytes long.
                MappedByteBuffer bffd = channel.map(FileChannel.MapMode.READ_WRITE, 0, detailSmoothBitmap.getRowBytes() * clipRect.height());
                detailSmoothBitmap.copyPixelsFromBuffer(bffd);
                // The first file and channel are replaced here without being closed; only the
                // second pair is closed below.
                file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSmth.tmp"), "rw");
                channel = file.getChannel();
                bffd = channel.map(FileChannel.MapMode.READ_WRITE, 0, eyeBagBitmap.getRowBytes() * clipRect.height());

                eyeBagBitmap.copyPixelsFromBuffer(bffd);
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
            RandomAccessFile file;
            FileChannel channel;
            MappedByteBuffer buffer;
            try {
                File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSkin.tmp");
                // A new bitmap is only created when the file has data and the current one is
                // missing or recycled; otherwise the existing bitmap is reused, and an empty file
                // with no bitmap leads to a null dereference caught below.
                if (f.length() != 0) {
                    if (acneBitmap2 == null || acneBitmap2.isRecycled()) {
                        acneBitmap2 = Bitmap.createBitmap(clipRect.width(),
                                clipRect.height(), Bitmap.Config.RGB_565);
                    }
                }
                file = new RandomAccessFile(f, "rw");
                channel = file.getChannel();
                // The mapping length follows the bitmap's row bytes, so a reused bitmap from a
                // larger clip maps more bytes than the current clip needs.
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, acneBitmap2.getRowBytes() * clipRect.height());
                acneBitmap2.copyPixelsFromBuffer(buffer);

                File f2 = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSkin.tmp");
                if (f2.length() != 0) {
                    if (skinDstBitmap == null || skinDstBitmap.isRecycled()) {
                        skinDstBitmap = Bitmap.createBitmap(clipRect.width(),
                                clipRect.height(), Bitmap.Config.RGB_565);
                    }
                }

                file = new RandomAccessFile(f2, "rw");
                channel = file.getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, skinDstBitmap.getRowBytes() * clipRect.height());
                skinDstBitmap.copyPixelsFromBuffer(buffer);

                channel.close();
                file.close();

                // Both layers are handed to BitmapUtils only after both reads succeed; any
                // exception skips this step.
                BitmapUtils.process(FaceMakeUpActivity.this, acneBitmap2);
                BitmapUtils.process(FaceMakeUpActivity.this, skinDstBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * blends the auto beauty layers onto the composite at the active filter level
         */
        private void blendSkinDetail() {
            com.elvalia.beautylib.a_2.b(compositeCanvas, eyeBagBitmap, detailSmoothBitmap, clipRect, activeFilter, blendPaint);
        }

        /**
         * redraws the back bitmap and the cached overlays onto the composite with the current effect,
         * then marks the stored points
         */
        private void drawOverlays() {
            // Missing or recycled caches are rebuilt from the base bitmap before drawing; if the
            // copy still fails the method stops without drawing.
            if (backBitmap == null || backBitmap.isRecycled())
                backBitmap = faceView.baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (blushBitmap == null || blushBitmap.isRecycled())
                blushBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (backBitmap == null || backBitmap.isRecycled()) {
                return;
            }
            compositeCanvas.drawBitmap(backBitmap, 0, 0, basePaint);
            // The effect is applied to the composite before the cached overlays, so each overlay
            // is filtered separately below.
            EffectFragment.a(adjustState.sampleCount, compositeBitmap);
            if (blushBitmap == null || blushBitmap.isRecycled()) {
                return;
            }
            Canvas cnvs = new Canvas(blushBitmap);

            for (CachedBitmap cachedBitmap : orderedBitmaps) {

                cnvs.drawBitmap(cachedBitmap.bitmap, cachedBitmap.bitmapWidth, cachedBitmap.bitmapHeight, null);
                // Each overlay is copied so the effect does not alter the cached bitmap; the copy
                // is recycled right after drawing.
                Bitmap blushBitmap = cachedBitmap.bitmap.copy(Bitmap.Config.ARGB_8888, true);
                EffectFragment.a(adjustState.sampleCount, blushBitmap);
                compositeCanvas.drawBitmap(blushBitmap, cachedBitmap.bitmapWidth, cachedBitmap.bitmapHeight, null);
                blushBitmap.recycle();
            }
            // With no overlays, the blush cache is reset to the back bitmap.
            if (orderedBitmaps.size() == 0) {
                cnvs.drawBitmap(backBitmap, 0, 0, null);

            }

            // Stored points are drawn last so their circles stay on top of every layer.
            for (FaceParams param : pointSet) {
                compositeCanvas.drawCircle(param.x,
                        param.y, param.value, edgePaint);
            }
        }

        /**
         * updates the composite for filter
         */
        private void redrawComposite() {
            if (backBitmap == null || backBitmap.isRecycled())
                backBitmap = faceView.baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (blushBitmap == null || blushBitmap.isRecycled())
                blushBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (backBitmap == null || backBitmap.isRecycled()) {
                return;
            }

            compositeCanvas.drawBitmap(backBitmap, 0, 0, basePaint);
            // draw the filtered bitmap
            com.elvalia.beautylib.a_2.a(compositeCanvas, baseBitmap, acneBitmap, clipRect, activeFilter, drawPaint);

            for (CachedBitmap cachedBitmap : orderedBitmaps) {
                compositeCanvas.drawBitmap(cachedBitmap.bitmap, cachedBitmap.bitmapWidth, cachedBitmap.bitmapHeight, null);
            }

            // The composite is written back into backBitmap and blushBitmap, so later redraws
            // start from the filtered result.
            if (backBitmap == null || backBitmap.isRecycled()) {
                return;
            }
            Canvas b = new Canvas(backBitmap);
            b.drawBitmap(compositeBitmap, 0, 0, null);
            if (blushBitmap == null || blushBitmap.isRecycled()) {
                return;
            }
            new Canvas(blushBitmap).drawBitmap(compositeBitmap, 0, 0, null);

        }

        MakeUpView(Context context) {
            super(context);
            // Three independent mutable copies of the source are kept so edits to the composite
            // and preview never change the base image.
            compositeBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            originalBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

            baseBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

            compositeCanvas = new Canvas(compositeBitmap);
            originalCanvas = new Canvas(originalBitmap);


            adjustState = new BrushState();
            basePaint = new Paint();

        }

        /**
         * moves the image back into the view, centering each axis on which it is smaller than the view
         */
        private void centerImage() {
            // The image bounds are mapped through the current matrix to get their on-screen
            // rectangle.
            tempRect2.set(0, 0, sourceBitmap.getWidth(),
                    sourceBitmap.getHeight());
            faceRectF.set(0, 0, viewWidth, viewHeight);
            scaleMatrix.mapRect(tempRect2);
            float dx = 0;
            float dy = 0;
            // When the image is wider than the view, only a visible gap is closed; the right-edge
            // check runs second and wins if both apply.
            if (viewWidth < tempRect2.width()) {
                // close a gap on the left
                if (tempRect2.left > faceRectF.left)
                    dx = faceRectF.left - tempRect2.left;
                // close a gap on the right
                if (tempRect2.right < faceRectF.right)
                    dx = faceRectF.right - tempRect2.right;
            }
            else {
                // center on the X-axis
                dx = (viewWidth - tempRect2.width()) / 2 - tempRect2.left;
            }

            if (viewHeight < tempRect2.height()) {
                // close a gap at the top
                if (tempRect2.top > faceRectF.top)
                    dy = faceRectF.top - tempRect2.top;
                // close a gap at the bottom
                if (tempRect2.bottom < faceRectF.bottom)
                    dy = faceRectF.bottom - tempRect2.bottom;
            } else {
                dy = (viewHeight - tempRect2.height()) / 2 - tempRect2.top;
            }
            startTranslate(dx, dy);

        }

        private void startAutoBeautyTask() {
            if (autoActive) {
                // A running task is cancelled before a new one starts, so only the latest
                // request's result is kept.
                autoBeautyTask.cancel(true);
            }
            autoBeautyTask = new FaceDetectTask(faceView, baseBitmap, "update auto beauty");
            autoBeautyTask.execute();
        }

        private void startSmoothTask() {
            if (isDirty) {
                smoothTask.cancel(true);
            }
            smoothTask = new MakeUpRenderTask(faceView, baseBitmap, "update smooth");
            // The thread pool executor lets the smooth task run in parallel with other AsyncTasks
            // instead of queueing behind them.
            smoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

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
        private void drawSkinLayer() {
            compositeCanvas.drawBitmap(baseBitmap, 0, 0, basePaint);
            // A filter level of 0 leaves the plain base image without blending.
            if (activeFilter == 0) {

                return;
            }
            com.elvalia.beautylib.a_2.b(compositeCanvas, skinDstBitmap, acneBitmap2, clipRect, activeFilter, blendPaint);
        }

        /**
         * lets the effect fragment refresh itself when it asks for it, otherwise copies the composite
         * into the preview bitmap and applies the current effect
         */
        private void renderEffectOutput() {
            {
                // When the fragment reports it will refresh, the preview bitmap is left untouched.
                if (effectFragment.ad().a()) {
                    effectFragment.ai();
                    return;
                }
                // The preview is rebuilt from the composite each time, so effects never accumulate
                // on originalBitmap.
                originalCanvas.drawBitmap(compositeBitmap, 0, 0, null);
                com.elvalia.lyrebirdlibrary.EffectFragment.a(effectMode, originalBitmap);
            }
        }

    }
}
