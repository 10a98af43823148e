/*
 * Runs the home screen against a local AdServer and saves a picture of it for viewing, without
 * checking anything. It first copies a dlib landmark data file from the host into the app's model
 * path, then builds MainActivity. It drains the main looper while the server's answers and icons
 * arrive, then draws the window's decor view into a bitmap and writes it as a PNG. Last, it prints
 * the server's requests and stops the server.
 */
package vim.lab.beautycamera;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/**
 * Starts the program with Robolectric as its host: `mvn -B test -Dtest=Launch`. Not a test (its
 * name is outside surefire's default includes); it writes the home screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        AdServer server = AdServer.start();
        // The path is joined as plain strings, so the separators around the folder come only from
        // the directory resource.
        File model = new File(Environment.getExternalStorageDirectory()
                + RuntimeEnvironment.getApplication().getString(R.string.directory) + "sp1.dat");
        model.getParentFile().mkdirs();
        Files.copy(new File("/usr/share/dlib/shape_predictor_68_face_landmarks.dat").toPath(), model.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host runs the main looper while the cross-promotion answers and icons arrive.
        for (int i = 0; i < 300 && server.hits().size() < 10; i++) {
            // Each round sleeps 10 ms and then drains the looper; the loop ends at ten requests or
            // after 300 rounds, about 3 s, whichever comes first.
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // A last pause and drain let callbacks posted after the final counted request land before
        // the window is drawn.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The window already has its size here because setup laid it out.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target/screens/MainActivity.png");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Requests to the server: " + server.hits());
        System.out.println("Window: " + out.getAbsolutePath());
        server.stop();
    }
}
