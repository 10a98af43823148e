package vim.lab.beautycamera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the gallery pages. The picture is fitted into the view; pinching zooms it (up to
 * MAX_ZOOM times the fitted size) and a zoomed picture can be dragged, never past its edges.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    /**
     * Maps the drawable onto the view. zoom is measured relative to the fitted size.
     */
    private Matrix matrix = new Matrix();
    private float zoom = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so zoom stays within 1..MAX_ZOOM. For example, at zoom 3 a
                // gesture factor of 2 becomes 4/3, reaching zoom 4.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                // Scales about the fingers' focus point. keepInside then removes any gap this
                // opens at the edges.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can call this before the field initialisers run, which is why
        // fit() checks for a null matrix.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    // Centres the whole picture in the view at zoom 1.
    private void fit() {
        Drawable d = getDrawable();
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Any zoom is dropped when the picture or the view size changes.
        zoom = 1f;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    // Centres the picture along a side it doesn't fill, else keeps the view covered on that side.
    private void keepInside() {
        Drawable d = getDrawable();
        // The drawable is non-null here, because onTouchEvent returns early without one and is the
        // only path into onScale.
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        // For example, in a 1000 px view a 2000 px picture whose left edge is at 50 moves by -50.
        // An 800 px picture is centred at left 100.
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A page whose file could not be decoded holds an empty drawable: nothing to zoom.
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // When the first finger lifts, the second one becomes the reference point, so the picture
        // does not jump.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // No panning during a pinch, because the scale step handles position then. At zoom 1 the
        // picture fits, so there is nothing to pan.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoom > 1f && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            keepInside();
        }
        // Updated on every event, including the first touch, so each move is measured from the
        // previous point.
        lastX = event.getX(index);
        lastY = event.getY(index);
        // While zoomed, drags move the picture instead of turning the page.
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        // True keeps the rest of the gesture coming to this view.
        return true;
    }
}
