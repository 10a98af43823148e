package vim.lab.beautycamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceMakeUpActivityTest {
    FaceMakeUpActivity activity;

    @Before
    public void openWithTheFace() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "BeautyCamera");
        dir.mkdirs();
        Files.copy(new File("/usr/share/dlib/shape_predictor_68_face_landmarks.dat").toPath(), new File(dir, "sp1.dat").toPath(), StandardCopyOption.REPLACE_EXISTING);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap face = BitmapFactory.decodeStream(getClass().getResourceAsStream("/face.jpg"), null, options);
        ((BeautyCameraApplication) RuntimeEnvironment.getApplication()).selectedBitmap = face;
        activity = Robolectric.buildActivity(FaceMakeUpActivity.class).setup().get();
        settle();
    }

    void settle() throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.autoActive && !activity.acneBusy && !activity.isDirty && !activity.autoBeautyDialog.isShowing()
                    && !activity.skinDialog.isShowing() && !activity.smoothDialog.isShowing() && !activity.saveDialog2.isShowing()) {
                break;
            }
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) throws Exception {
        activity.myClickHandler(activity.findViewById(id));
        settle();
    }

    void slide(android.widget.SeekBar bar, int value) throws Exception {
        bar.setProgress(value);
        activity.seekListener.onStopTrackingTouch(bar);
        settle();
    }

    static int differing(Bitmap a, Bitmap b, android.graphics.Rect r) {
        int n = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void opensWithTheFace() throws Exception {
        assertTrue(activity.faceFound);
        assertFalse(activity.detectionPending);
        assertFalse(activity.loadingDialog.isShowing());
        assertEquals(6, activity.faceView.leftEyePoints.size());
    }
}
