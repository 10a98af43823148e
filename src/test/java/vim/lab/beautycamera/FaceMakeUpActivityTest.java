/*
 * Drives FaceMakeUpActivity end to end under Robolectric, using a real photo and a dlib landmark
 * model copied into the BeautyCamera folder. open hands the photo to the application, builds the
 * activity and keeps an unchanged copy. The click, slide and pick helpers each wait in settle
 * until the busy flags and progress dialogs clear, so every assertion sees finished work. Most
 * checks count differing pixels between that copy and the view's preview or base bitmap, either in
 * the widened face box or over the whole photo. This shows that a change stays on the face and
 * that cancel, undo and reset bring the pixels back.
 */
package vim.lab.beautycamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.elvalia.beautylib.FaceLandmark;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import vim.lab.ads.AdLoader;

@RunWith(RobolectricTestRunner.class)
public class FaceMakeUpActivityTest {
    /**
     * The folder holds the copied model file, the temporary layer files and saved photos.
     */
    final File dir = new File(Environment.getExternalStorageDirectory(), "BeautyCamera");
    FaceMakeUpActivity activity;
    Bitmap original;

    FaceMakeUpActivity open(Bitmap photo) throws Exception {
        dir.mkdirs();
        // Copies the host's 68-point dlib model into the folder as sp1.dat before the activity
        // starts. REPLACE_EXISTING lets closeAsksWhetherToSave open twice in one test.
        Files.copy(new File("/usr/share/dlib/shape_predictor_68_face_landmarks.dat").toPath(), new File(dir, "sp1.dat").toPath(), StandardCopyOption.REPLACE_EXISTING);
        ((BeautyCameraApplication) RuntimeEnvironment.getApplication()).selectedBitmap = photo;
        activity = Robolectric.buildActivity(FaceMakeUpActivity.class).setup().get();
        // The copy is taken after setup and is immutable, so later edits to the photo object
        // cannot move the reference pixels.
        original = photo.copy(Bitmap.Config.ARGB_8888, false);
        settle();
        return activity;
    }

    FaceMakeUpActivity openWithTheFace() throws Exception {
        return open(BitmapFactory.decodeStream(getClass().getResourceAsStream("/face.jpg")));
    }

    /** Waits for the editor's background tasks, idling the main looper so their results land. */
    void settle() throws Exception {
        // Runs at most 1200 rounds of 25 ms, about 30 seconds. If time runs out it returns without
        // failing and leaves the following assertions to catch it.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The loop stops only once no auto, acne or smooth work is flagged and none of the
            // four progress dialogs is showing. Idling before this check lets results posted by
            // finished tasks clear their flags first.
            if (!activity.autoActive && !activity.acneBusy && !activity.smoothBusy && !activity.autoBeautyDialog.isShowing()
                    && !activity.smoothDialog.isShowing() && !activity.acneDialog.isShowing() && !activity.beautifyDialog.isShowing()) {
                break;
            }
            Thread.sleep(25);
        }
        // One last idle runs anything that was posted while the flags were being cleared.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // Unlike settle, it sleeps before idling and checks only the given condition; it also
        // returns silently on timeout.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    void slide(SeekBar bar, int value) throws Exception {
        // setProgress alone does not call onStopTrackingTouch, so the test calls the activity's
        // listener as a lifted finger would.
        bar.setProgress(value);
        activity.seekListener.onStopTrackingTouch(bar);
        settle();
    }

    void pick(RecyclerView.Adapter adapter, int position) throws Exception {
        // Builds and binds the holder by hand rather than through a laid-out list, with view type
        // 0 and colorRecyclerView as the parent for every adapter, then clicks its item view.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(activity.colorRecyclerView, 0);
        adapter.onBindViewHolder(holder, position);
        holder.itemView.performClick();
        settle();
    }

    /** Sends a one-finger touch to the face view at an image point. */
    void touch(int action, float x, float y) {
        float[] point = {x, y};
        // Maps image coordinates through the view's scaleMatrix, so callers pass points in photo
        // pixels and the view receives screen pixels.
        activity.faceView.scaleMatrix.mapPoints(point);
        // Down time and event time are both now; the final 0 is the meta state.
        activity.faceView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, point[0], point[1], 0));
    }

    /**
     * Counts the pixels in r whose ARGB values differ; right and bottom are exclusive. Both
     * bitmaps must cover r, or getPixel throws.
     */
    static int differing(Bitmap a, Bitmap b, Rect r) {
        int n = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                n += a.getPixel(x, y) != b.getPixel(x, y) ? 1 : 0;
            }
        }
        return n;
    }

    Rect everywhere() {
        return new Rect(0, 0, original.getWidth(), original.getHeight());
    }

    /** The face box, widened by a third of its width so that feathered edges count as the face. */
    Rect face() {
        // Works on a copy, so the view's own clipRect is not changed.
        Rect face = new Rect(activity.faceView.clipRect);
        // Negative insets widen every side by a third of the width, the vertical sides too: a box
        // 72 pixels wide grows by 24 pixels on each side.
        face.inset(-face.width() / 3, -face.width() / 3);
        // Clips the box to the photo, so differing never reads outside it.
        face.intersect(everywhere());
        return face;
    }

    @Test
    public void opensWithTheFaceAndBuildsItsLayers() throws Exception {
        openWithTheFace();
        // Detection has finished and found the face, and the view holds six left-eye points and
        // twelve lip points.
        assertTrue(activity.faceFound);
        assertFalse(activity.detectionPending);
        assertFalse(activity.loadingDialog.isShowing());
        assertEquals(6, activity.faceView.leftEyePoints.size());
        assertEquals(12, activity.faceView.lipPoints.size());
        assertTrue(activity.faceView.clipRect.contains(activity.faceView.landmarks.getFaceRect()));
        // Each precomputed layer file must exist in the folder with some content.
        for (String layer : new String[]{"dstSmth.tmp", "dtlSmth.tmp", "dstSkin.tmp", "dtlSkin.tmp", "detail.tmp"}) {
            assertTrue(layer, new File(dir, layer).length() > 0);
        }
    }

    @Test
    public void eachToolChangesOnlyTheFaceAndCancelRestoresThePhoto() throws Exception {
        openWithTheFace();
        // Each row pairs a tool button with the Tool it must select.
        Object[][] tools = {
                {R.id.beauty_button_auto, FaceMakeUpActivity.Tool.AUTO}, {R.id.beauty_button_skin, FaceMakeUpActivity.Tool.SKIN},
                {R.id.beauty_button_acne, FaceMakeUpActivity.Tool.ACNE}, {R.id.beauty_button_slim, FaceMakeUpActivity.Tool.SLIM},
                {R.id.beauty_button_eye_bag, FaceMakeUpActivity.Tool.EYEBAG}, {R.id.beauty_button_enlarge, FaceMakeUpActivity.Tool.ENLARGE},
                {R.id.beauty_button_brighten, FaceMakeUpActivity.Tool.BRIGHTEN}, {R.id.beauty_button_teeth, FaceMakeUpActivity.Tool.TEETH},
                {R.id.beauty_button_lips, FaceMakeUpActivity.Tool.LIP}, {R.id.beauty_button_blush, FaceMakeUpActivity.Tool.BLUSH},
                {R.id.beauty_button_base, FaceMakeUpActivity.Tool.BASE}, {R.id.beauty_button_eyecolor, FaceMakeUpActivity.Tool.EYECOLOR}};
        for (Object[] tool : tools) {
            click((Integer) tool[0]);
            assertEquals(tool[1], activity.currentTool);
            SeekBar bar = activity.intensitySeekBar;
            // Child 5 of the flipper is the colour panel. Those tools use the colour slider and
            // get the colour at position 2 first; acne uses the auto slider instead.
            if (activity.viewFlipper.getDisplayedChild() == 5) {
                bar = activity.colorSeekBar;
                pick(activity.adapter, 2);
            } else if (tool[1] == FaceMakeUpActivity.Tool.ACNE) {
                bar = activity.autoSeekBar;
            }
            slide(bar, 20);
            // More than 30 pixels must change in the widened face, and the same count over the
            // whole photo, so nothing outside the face changed.
            int inFace = differing(original, activity.faceView.previewBitmap, face());
            assertTrue(tool[1] + " changed " + inFace, inFace > 30);
            assertEquals(tool[1] + " outside the face", inFace, differing(original, activity.faceView.previewBitmap, everywhere()));
            click(R.id.beauty_action_cancel);
            assertEquals(FaceMakeUpActivity.Tool.CANCEL, activity.currentTool);
            // Cancel must bring every pixel back.
            assertEquals(tool[1] + " cancelled", 0, differing(original, activity.faceView.previewBitmap, everywhere()));
        }
    }

    @Test
    public void applyKeepsTheChangeForTheNextTool() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_skin);
        slide(activity.intensitySeekBar, 20);
        Bitmap smoothed = activity.faceView.previewBitmap.copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.beauty_action_apply);
        assertEquals(FaceMakeUpActivity.Tool.APPLY, activity.currentTool);
        // Apply must copy the preview into the base bitmap.
        assertEquals(0, differing(smoothed, activity.faceView.baseBitmap, everywhere()));
        // A later tool starts from the applied photo, and its cancel goes back to it.
        click(R.id.beauty_button_enlarge);
        slide(activity.intensitySeekBar, 20);
        click(R.id.beauty_action_cancel);
        assertEquals(0, differing(smoothed, activity.faceView.previewBitmap, everywhere()));
        // Applying one tool leaves the levels applied with the others.
        click(R.id.beauty_button_eye_bag);
        slide(activity.intensitySeekBar, 20);
        click(R.id.beauty_action_apply);
        click(R.id.beauty_button_slim);
        slide(activity.intensitySeekBar, 10);
        click(R.id.beauty_action_apply);
        // Eye bag still shows its applied level of 20 after slim was applied at 10, so each tool
        // keeps its own level.
        click(R.id.beauty_button_eye_bag);
        assertEquals(20, activity.intensitySeekBar.getProgress());
    }

    @Test
    public void manualAcneBrushHealsWhereTouchedAndUndoes() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_acne);
        click(R.id.beauty_panel_manual);
        // The manual panel switches the view into brush mode.
        assertTrue(activity.faceView.manualActive);
        Rect face = activity.faceView.clipRect;
        // Taps the centre of the face box, given in photo pixels.
        touch(MotionEvent.ACTION_DOWN, face.centerX(), face.centerY());
        touch(MotionEvent.ACTION_UP, face.centerX(), face.centerY());
        settle();
        // One tap makes one history entry.
        assertEquals(1, activity.faceView.historyList.size());
        int size = activity.faceView.brushSize;
        // A square reaching one brush size from the tap in each direction; every changed pixel
        // must fall inside it.
        Rect brushed = new Rect(face.centerX() - size, face.centerY() - size, face.centerX() + size, face.centerY() + size);
        int changed = differing(original, activity.faceView.previewBitmap, brushed);
        assertTrue(changed > 0);
        assertEquals(changed, differing(original, activity.faceView.previewBitmap, everywhere()));
        click(R.id.beauty_undo);
        assertEquals(0, activity.faceView.historyList.size());
        assertEquals(0, differing(original, activity.faceView.previewBitmap, everywhere()));
    }

    @Test
    public void slimFollowsTheMouthSwitch() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_slim);
        // Toggling the switch updates mouthOpen and its label, and the slim result must differ
        // from the photo in both positions.
        activity.mouthSwitch.setChecked(false);
        settle();
        assertFalse(activity.mouthOpen);
        assertEquals(activity.getString(R.string.mouth_closed), activity.mouthSwitchText.getText().toString());
        slide(activity.intensitySeekBar, 25);
        assertTrue(differing(original, activity.faceView.previewBitmap, face()) > 0);
        activity.mouthSwitch.setChecked(true);
        settle();
        assertTrue(activity.mouthOpen);
        assertTrue(differing(original, activity.faceView.previewBitmap, face()) > 0);
    }

    @Test
    public void blushHasFourShapes() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_blush);
        // Picks colour 1 and sets the colour slider, so each style has something visible to draw.
        pick(activity.adapter, 1);
        slide(activity.colorSeekBar, 20);
        List<Bitmap> shapes = new ArrayList<>();
        for (int id : new int[]{R.id.blush_style_1, R.id.blush_style_2, R.id.blush_style_3, R.id.blush_style_4}) {
            click(id);
            // Copies each preview so that all four results can be compared after the clicks.
            shapes.add(activity.faceView.previewBitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
        for (int i = 0; i < shapes.size(); i++) {
            assertTrue(differing(original, shapes.get(i), face()) > 0);
            for (int j = i + 1; j < shapes.size(); j++) {
                // Each shape must change the face, and no two shapes may give the same pixels
                // there.
                assertTrue("shapes " + (i + 1) + " and " + (j + 1), differing(shapes.get(i), shapes.get(j), face()) > 0);
            }
        }
    }

    @Test
    public void filtersFromTheFragmentAndTheStrip() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_filter);
        // The filter button shows child 2, which hosts the effect fragment.
        assertEquals(2, activity.viewFlipper.getDisplayedChild());
        List<View> buttons = new ArrayList<>();
        collectButtons(activity.effectFragment.getView(), buttons);
        // Clicks the 36th button found in depth-first order, so the fragment's layout must hold at
        // least 36.
        buttons.get(35).performClick();
        // Waits for the preview itself to change instead of for the flags that settle checks.
        waitUntil(() -> differing(original, activity.faceView.previewBitmap, everywhere()) > 0);
        assertTrue(activity.effectFragment.getParameter().isModified());
        assertTrue(differing(original, activity.faceView.previewBitmap, everywhere()) > 10000);
        click(R.id.beauty_action_cancel_auto);
        // Cancel must clear the fragment's modified state as well as the pixels.
        assertFalse(activity.effectFragment.getParameter().isModified());
        assertEquals(0, differing(original, activity.faceView.previewBitmap, everywhere()));
        // The strip picks a filter that the preview shows and apply keeps.
        click(R.id.beauty_button_filter);
        pick(activity.filterAdapter, 5);
        // Picking strip item 5 must record it as the selected filter.
        assertEquals(5, activity.selectedFilterIndex);
        Bitmap filtered = activity.faceView.previewBitmap.copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(differing(original, filtered, everywhere()) > 10000);
        click(R.id.beauty_action_apply_auto);
        assertEquals(0, differing(filtered, activity.faceView.previewBitmap, everywhere()));
        // A later cancel goes back to the applied filter.
        click(R.id.beauty_button_enlarge);
        click(R.id.beauty_action_cancel);
        // Cancelling a later tool must keep the applied filter index and its pixels.
        assertEquals(5, activity.selectedFilterIndex);
        assertEquals(0, differing(filtered, activity.faceView.previewBitmap, everywhere()));
    }

    static void collectButtons(View view, List<View> buttons) {
        // Buttons are added without looking inside them, and other view groups are searched child
        // by child, so the order follows the layout tree.
        if (view instanceof Button) {
            buttons.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    @Test
    public void landmarkEditingMovesThePointsAndCancelPutsThemBack() throws Exception {
        openWithTheFace();
        // The lists are taken from the view before any click, so these checks hold only while the
        // view edits these same list objects.
        Object[][] edits = {{R.id.beauty_button_eyecolor, activity.faceView.leftEyePoints},
                {R.id.beauty_button_lips, activity.faceView.lipPoints}, {R.id.beauty_button_teeth, activity.faceView.innerLipPoints}};
        for (Object[] edit : edits) {
            click((Integer) edit[0]);
            // Colour tools get colour 1 picked first, as in the other tests.
            if (activity.viewFlipper.getDisplayedChild() == 5) {
                pick(activity.adapter, 1);
            }
            FaceMakeUpActivity.Tool tool = activity.currentTool;
            assertEquals(View.VISIBLE, activity.landmarkEditButton.getVisibility());
            click(R.id.beauty_button_landmark_edit);
            assertEquals(FaceMakeUpActivity.Tool.LANDMARK, activity.currentTool);
            // Drags the second landmark of the group by 4 and 3 photo pixels.
            FaceLandmark landmark = ((List<FaceLandmark>) edit[1]).get(1);
            float x = landmark.getPoint().x;
            float y = landmark.getPoint().y;
            touch(MotionEvent.ACTION_DOWN, x, y);
            touch(MotionEvent.ACTION_MOVE, x + 4, y + 3);
            touch(MotionEvent.ACTION_UP, x + 4, y + 3);
            // Reads the landmark again from the list, which may now hold a new landmark object.
            landmark = ((List<FaceLandmark>) edit[1]).get(1);
            // The landmark must land within one pixel of the target, since the drag passes through
            // the view's scaling.
            assertEquals(x + 4, landmark.getPoint().x, 1);
            assertEquals(y + 3, landmark.getPoint().y, 1);
            click(R.id.beauty_action_cancel);
            // The first cancel only leaves landmark editing, returns to the tool and puts the
            // point back within half a pixel. The second cancel closes the tool.
            assertEquals(tool, activity.currentTool);
            landmark = ((List<FaceLandmark>) edit[1]).get(1);
            assertEquals(x, landmark.getPoint().x, 0.5);
            assertEquals(y, landmark.getPoint().y, 0.5);
            click(R.id.beauty_action_cancel);
        }
    }

    @Test
    public void compareShowsTheOriginalWhileHeld() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_skin);
        slide(activity.intensitySeekBar, 25);
        Bitmap expected = Bitmap.createBitmap(activity.faceView.getWidth(), activity.faceView.getHeight(), Bitmap.Config.ARGB_8888);
        // Shows what the view would display for the untouched photo: the original drawn through
        // the same matrix and paint.
        new Canvas(expected).drawBitmap(original, activity.faceView.scaleMatrix, activity.faceView.basePaint);
        View compare = activity.findViewById(R.id.beauty_button_compare);
        // Presses the compare button without releasing it yet.
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0, differing(expected, drawn(), new Rect(0, 0, expected.getWidth(), expected.getHeight())));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // After release the smoothed face shows again, differing from the original in more than
        // 1000 screen pixels.
        assertTrue(differing(expected, drawn(), new Rect(0, 0, expected.getWidth(), expected.getHeight())) > 1000);
    }

    /** What the face view shows on the screen. */
    Bitmap drawn() {
        Bitmap screen = Bitmap.createBitmap(activity.faceView.getWidth(), activity.faceView.getHeight(), Bitmap.Config.ARGB_8888);
        // draw renders the view's current state, including compare mode while it is held.
        activity.faceView.draw(new Canvas(screen));
        return screen;
    }

    @Test
    public void rotateFlipAndResetMoveTheView() throws Exception {
        openWithTheFace();
        Matrix fitted = new Matrix(activity.faceView.scaleMatrix);
        // Each of the four buttons must change the matrix.
        for (int id : new int[]{R.id.button_straighten_rotate_left, R.id.button_straighten_rotate_right,
                R.id.button_straighten_flip_horizontal, R.id.button_straighten_flip_vertical}) {
            Matrix before = new Matrix(activity.faceView.scaleMatrix);
            click(id);
            assertNotEquals(before, activity.faceView.scaleMatrix);
        }
        // After rotate left, rotate right and both flips, flipping both again must give back the
        // fitted matrix exactly, with no rounding left over.
        click(R.id.button_straighten_flip_vertical);
        click(R.id.button_straighten_flip_horizontal);
        assertEquals(fitted, activity.faceView.scaleMatrix);
        click(R.id.button_straighten_rotate_left);
        // Reset must also undo a rotation.
        click(R.id.beauty_edit_reset);
        assertEquals(fitted, activity.faceView.scaleMatrix);
    }

    @Test
    public void twoFingersZoomTheView() throws Exception {
        openWithTheFace();
        float scale = activity.faceView.getScale();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer needs its own id; the first keeps id 0.
        properties[1].id = 1;
        float x = activity.faceView.getWidth() / 2f;
        float y = activity.faceView.getHeight() / 2f;
        // Nine steps widen the gap between the fingers from 200 to 600 pixels, three times the
        // starting distance.
        for (float spread = 100; spread <= 300; spread += 25) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = x - spread;
            coords[0].y = y;
            coords[1].x = x + spread;
            coords[1].y = y;
            // The first step adds pointer index 1 as a second finger going down; later steps are
            // moves.
            int action = spread == 100 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (spread == 100) {
                // The gesture begins with a one-pointer down that uses only the first coordinates.
                activity.faceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Each event uses the spread as its event time, so time grows with each step.
            activity.faceView.dispatchTouchEvent(MotionEvent.obtain(0, (long) spread, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A threefold spread must give more than twice the starting scale.
        assertTrue(activity.faceView.getScale() > scale * 2);
    }

    @Test
    public void helpOverlayOpensAndCloses() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_acne);
        click(R.id.beauty_help);
        assertEquals(View.VISIBLE, activity.helpOverlay.getVisibility());
        // Clicking the help layout itself closes the overlay.
        click(R.id.beauty_acne_help_layout);
        assertEquals(View.GONE, activity.helpOverlay.getVisibility());
    }

    @Test
    public void resetAllRestoresThePickedPhoto() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_lips);
        // Applying colour 3 to the lips must change the base bitmap inside the face.
        pick(activity.adapter, 3);
        click(R.id.beauty_action_apply_color);
        assertTrue(differing(original, activity.faceView.baseBitmap, face()) > 0);
        click(R.id.beauty_button_save_reset);
        // Reset all must restore both the base and the preview to the picked photo.
        assertEquals(0, differing(original, activity.faceView.baseBitmap, everywhere()));
        assertEquals(0, differing(original, activity.faceView.previewBitmap, everywhere()));
    }

    @Test
    public void saveOpensTheResultScreenWithTheEditedPhoto() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_teeth);
        slide(activity.intensitySeekBar, 25);
        click(R.id.beauty_action_apply);
        click(R.id.beauty_button_save_image);
        // Saving must start FinalActivity and finish this screen.
        assertEquals(FinalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Bitmap edited = ((BeautyCameraApplication) activity.getApplication()).editedBitmap;
        // Scales the edited bitmap to the photo's size before comparing, since the two need not
        // match in size.
        Bitmap shown = Bitmap.createScaledBitmap(edited, original.getWidth(), original.getHeight(), true);
        assertTrue(differing(original, shown, face()) > 0);
    }

    @Test
    public void closeAsksWhetherToSave() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_cancel_image);
        // The negative button must keep the editor open.
        activity.saveDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());
        click(R.id.beauty_button_cancel_image);
        activity.saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // The name filter leaves out the .tmp layers and the model file, so only saved photos
        // count.
        assertEquals(1, dir.listFiles((d, name) -> name.endsWith(".jpg")).length);
        openWithTheFace();
        // Opens a second time in the same test. Back must also raise the save dialog, and its
        // neutral button finishes without writing another photo.
        activity.onBackPressed();
        activity.saveDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(1, dir.listFiles((d, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void everyThirdToolClickShowsTheInterstitialFirst() throws Exception {
        openWithTheFace();
        List<Integer> shown = new ArrayList<>();
        // The activity serves as both context and listener; the subclass only records each request
        // code before the normal show.
        activity.adLoader = new AdLoader(activity, activity) {
            @Override
            public void showInterstitial(int requestCode) {
                shown.add(requestCode);
                super.showInterstitial(requestCode);
            }
        };
        click(R.id.beauty_button_skin);
        click(R.id.beauty_button_slim);
        // The first two tool clicks show no ad.
        assertTrue(shown.isEmpty());
        click(R.id.beauty_button_lips);
        // The third click shows one with request code 8, and after settle the lips tool is
        // current.
        assertEquals(List.of(8), shown);
        assertEquals(FaceMakeUpActivity.Tool.LIP, activity.currentTool);
    }

    @Test
    public void withoutAFaceTheToolsSaySo() throws Exception {
        Bitmap plain = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A plain grey picture in which no face is found.
        plain.eraseColor(0xFF808080);
        open(plain);
        assertFalse(activity.faceFound);
        assertFalse(activity.loadingDialog.isShowing());
        click(R.id.beauty_button_slim);
        slide(activity.intensitySeekBar, 10);
        // A tool used without a face must show the detectFailed toast and leave the photo
        // untouched.
        assertEquals(activity.getString(R.string.detectFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, differing(original, activity.faceView.previewBitmap, everywhere()));
    }

    @Test
    public void autoBeautyQueuedDuringItsPassPlaysTheAnimationOnce() throws Exception {
        openWithTheFace();
        click(R.id.beauty_button_auto);
        // The host knows the sound of the apply animation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.anim_sound),
                new ShadowMediaPlayer.MediaInfo(150, 0));
        // A new pass is running when the slider is let go, so the level waits for it.
        activity.faceView.renderBeauty();
        assertTrue(activity.autoActive);
        slide(activity.intensitySeekBar, 20);
        // After settle the animation has been shown and the queued level consumed, so no second
        // pass is waiting.
        assertTrue(activity.autoBeautyShown);
        assertFalse(activity.autoQueued);
    }
}
