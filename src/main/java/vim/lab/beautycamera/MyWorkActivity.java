package vim.lab.beautycamera;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import vim.lab.gallery.ImagePagerAdapter;

/**
 * "My work": the photos saved in the app's folder, newest first, one zoomable page each.
 */
public class MyWorkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_work);
        List<String> paths = savedPhotos();
        ((ViewPager) findViewById(R.id.viewPager)).setAdapter(new ImagePagerAdapter(this, paths));
        // The empty-state text shows only when no photo was found.
        findViewById(R.id.emptyText).setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // The folder also holds the editor's work files, so only pictures are listed.
    private List<String> savedPhotos() {
        // listFiles gives null when the folder is missing or unreadable. That case is handled
        // below as an empty folder.
        File[] files = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory)).listFiles();
        List<File> photos = new ArrayList<>();
        for (File f : files != null ? files : new File[0]) {
            // Lower-cased, so .JPG and .PNG files are listed too.
            String name = f.getName().toLowerCase();
            if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                photos.add(f);
            }
        }
        // Newest first; photos saved within the same moment by their time-based names.
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b before a gives descending order, newest first.
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                // Ties go by name, descending, so name_1.jpg comes before name.jpg.
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        List<String> paths = new ArrayList<>();
        for (File f : photos) {
            paths.add(f.getPath());
        }
        return paths;
    }
}
