/*
 * Robolectric tests of MyWorkActivity's photo pager. The first saves three pictures with set times
 * and checks that each page shows them newest first, with the empty text hidden. The second fills
 * the folder only with non-photo files and checks for zero pages and the no-saved-photos message.
 */
package vim.lab.beautycamera;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vim.lab.ads.ImageSaver;

@RunWith(RobolectricTestRunner.class)
public class MyWorkActivityTest {
    /**
     * The second test makes its non-photo files in this external storage folder.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "BeautyCamera");

    @Test
    public void pagesThroughTheSavedPhotosNewestFirst() {
        long now = System.currentTimeMillis();
        // The widths 10, 20 and 30 tell the pictures apart: their times become now − 90000, now −
        // 80000 and now − 70000 ms, so newest first means widths 30, 20, 10.
        for (int width = 10; width <= 30; width += 10) {
            File f = ImageSaver.save(RuntimeEnvironment.getApplication(),
                    Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888));
            // The widest is saved last, so it is the newest.
            f.setLastModified(now - 100000 + width * 1000);
        }
        // setup() runs the activity through create, start and resume, so its views and the pager's
        // adapter exist before the checks.
        MyWorkActivity activity = Robolectric.buildActivity(MyWorkActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(3, adapter.getCount());
        // A detached container is enough here, because the pages are only created to read their
        // drawables.
        FrameLayout container = new FrameLayout(activity);
        for (int i = 0; i < 3; i++) {
            TouchImageView page = (TouchImageView) adapter.instantiateItem(container, i);
            // Page i must hold width 30 − 10·i: 30, then 20, then 10.
            assertEquals(30 - 10 * i, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.emptyText).getVisibility());
    }

    @Test
    public void withNoSavedPhotoItSaysSo() throws Exception {
        // The editor's work files in the folder are not photos.
        dir.mkdirs();
        // createNewFile gives false if the file already exists, so these checks also need the file
        // to be new.
        assertTrue(new File(dir, "sp1.dat").createNewFile());
        assertTrue(new File(dir, "detail.tmp").createNewFile());
        MyWorkActivity activity = Robolectric.buildActivity(MyWorkActivity.class).setup().get();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        TextView empty = (TextView) activity.findViewById(R.id.emptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The message is compared with the string resource, so the check stays correct if the
        // wording changes.
        assertEquals(activity.getString(R.string.no_saved_photos), empty.getText().toString());
    }
}
