/*
 * Robolectric tests of the gallery pager and its zoomable page view. The adapter test checks one
 * page per path, each added to the container and decoded from its file, and that destroying a page
 * removes its view. The touch test fits a 200 px picture into a 400 px view. It then checks that a
 * drag does nothing while the picture is fitted, that a pinch stops at four times the fitted
 * scale, and that a drag stops at the picture's edge. The helpers build the touch events and read
 * the matrix values.
 */
package vim.lab.gallery;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;


import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vim.lab.beautycamera.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onePagePerPathDecodedFromTheFile() throws Exception {
        File file = new File(context.getCacheDir(), "a.png");
        FileOutputStream out = new FileOutputStream(file);
        // The picture is 12 × 7, so the decoded width of 12 shows that page 0 came from this file.
        Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The second path names no file, to cover a page that cannot be decoded.
        ImagePagerAdapter adapter = new ImagePagerAdapter(context, Arrays.asList(file.getPath(), "/missing.jpg"));
        assertEquals(2, adapter.getCount());
        FrameLayout container = new FrameLayout(context);
        Object page = adapter.instantiateItem(container, 0);
        // instantiateItem must also add its view to the container, here as the first child.
        TouchImageView view = (TouchImageView) container.getChildAt(0);
        assertTrue(adapter.isViewFromObject(view, page));
        assertEquals(12, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // An unreadable file leaves its page empty.
        assertNull(((BitmapDrawable) ((TouchImageView) adapter.instantiateItem(container, 1)).getDrawable()).getBitmap());
        adapter.destroyItem(container, 0, page);
        // After page 0 is destroyed, only page 1's view remains.
        assertEquals(1, container.getChildCount());
        // A null path list gives zero pages, not an exception.
        assertEquals(0, new ImagePagerAdapter(context, null).getCount());
    }

    @Test
    public void pinchZoomsAndAZoomedPictureDrags() {
        TouchImageView view = new TouchImageView(context);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(view);
        view.setImageBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        // Fitting 200 px into 400 px gives a scale of 400 / 200 = 2.
        assertEquals(2f, values(view)[Matrix.MSCALE_X], 0.01f);
        // A fitted picture doesn't move.
        touch(view, MotionEvent.ACTION_DOWN, 200, 200);
        touch(view, MotionEvent.ACTION_MOVE, 250, 200);
        touch(view, MotionEvent.ACTION_UP, 250, 200);
        assertEquals(0f, values(view)[Matrix.MTRANS_X], 0.01f);
        // Two fingers spread far apart around the centre: zoomed to the 4x limit around it.
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // The pointer index 1 is shifted into the action bits, so this is the second finger going
        // down. The two fingers are 200 px apart around x = 200.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
        // The gap grows to 200 + 2d, up to 1400 px, which is seven times the start, so the zoom
        // would pass the cap without one.
        for (int d = 50; d <= 600; d += 50) {
            touch(view, MotionEvent.ACTION_MOVE, 100 - d, 200, 300 + d, 200);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -500, 200, 900, 200);
        touch(view, MotionEvent.ACTION_UP, -500, 200);
        assertEquals(8f, values(view)[Matrix.MSCALE_X], 0.01f);
        // Scaling the fitted matrix by 4 around x = 200 gives a translation of 200 · (1 − 4) =
        // −600. The 1600 px picture then spans from −600 to 1000.
        assertEquals(-600f, values(view)[Matrix.MTRANS_X], 0.01f);
        // Dragged right by 150 px, then stopped at the picture's left edge.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 250, 100);
        // −600 + 150 = −450.
        assertEquals(-450f, values(view)[Matrix.MTRANS_X], 0.01f);
        touch(view, MotionEvent.ACTION_MOVE, 900, 100);
        // Another 650 px would give +200, which would pull the left edge into the view, so the
        // translation stops at 0.
        assertEquals(0f, values(view)[Matrix.MTRANS_X], 0.01f);
    }

    /**
     * Copies the nine matrix entries, so they can be indexed with Matrix.MSCALE_X and MTRANS_X.
     */
    private static float[] values(TouchImageView view) {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return v;
    }

    /**
     * xy holds x, y pairs, one per pointer, and pointer i gets id i. So the pointer-down and
     * pointer-up calls pass both fingers, while the single-finger calls pass one.
     */
    private static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The arguments after the coordinates set meta and button state to 0, both precisions to
        // 1, and device, edge flags, source and flags to 0. The event goes straight to
        // onTouchEvent, without a dispatch through the parent.
        view.onTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
