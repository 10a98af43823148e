package vim.lab.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import vim.lab.beautycamera.R;

/**
 * Writes the user's photos into the app's folder on the external storage.
 */
public class ImageSaver {
    /**
     * Writes the bitmap as a new JPEG file named after the current time, with a counter added when
     * that name is taken, so an earlier photo is never overwritten. The folder is created when
     * missing. Returns the file, or null when it could not be written.
     */
    public static File save(Context context, Bitmap bitmap) {
        // The directory string is appended directly to the storage path, so it has to begin with a
        // separator.
        File dir = new File(Environment.getExternalStorageDirectory() + context.getString(R.string.directory));
        // If the folder can't be made, createNewFile throws an IOException and null is returned.
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        try {
            // createNewFile fails when the file exists, so names go name.jpg, name_1.jpg,
            // name_2.jpg until one is free.
            for (int i = 1; !file.createNewFile(); i++) {
                file = new File(dir, name + "_" + i + ".jpg");
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                // The stream is closed even when compress throws.
                out.close();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
