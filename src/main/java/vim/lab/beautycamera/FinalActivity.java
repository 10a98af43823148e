package vim.lab.beautycamera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import vim.lab.ads.ImageSaver;

/**
 * Result screen: shows the photo the editor handed on through the application and saves it.
 */
public class FinalActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = ((BeautyCameraApplication) getApplication()).editedBitmap;
        // After the process is re-created the bitmap is gone, so there is nothing to show and the
        // screen closes.
        if (bitmap == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_final);
        ((ImageView) findViewById(R.id.finalImage)).setImageBitmap(bitmap);
        // Saved once, when the screen opens; a re-created screen (e.g. after rotation) doesn't save again.
        if (savedInstanceState == null) {
            // The returned file, or null on failure, is not used here.
            ImageSaver.save(this, bitmap);
        }
    }
}
