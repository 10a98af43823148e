/*
 * Checks how FaceLandmarkSet splits a fixed set of 68 landmark points into the groups the editing
 * tools use. Each group is compared index by index against the flat coordinate table, and the
 * points the set adds itself, marked by index -1, are checked only by where they lie.
 */
package com.elvalia.lyrebirdlibrary;

import static org.junit.Assert.*;

import com.elvalia.beautylib.FaceLandmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceLandmarkSetTest {
    // The landmarks dlib gives for face.jpg.
    static final int[] LANDMARKS = {126, 73, 126, 81, 127, 89, 128, 97, 130, 105, 134, 112, 140, 118, 147, 123, 155, 125,
            163, 124, 171, 120, 178, 114, 183, 108, 186, 100, 188, 92, 190, 84, 191, 76, 131, 66, 135, 62, 141, 61, 146, 62,
            152, 65, 166, 65, 172, 64, 177, 64, 183, 65, 186, 70, 158, 72, 158, 78, 158, 83, 158, 89, 151, 92, 154, 93, 157,
            94, 161, 93, 165, 92, 137, 71, 141, 69, 145, 69, 149, 73, 145, 73, 140, 73, 167, 74, 171, 70, 176, 70, 179, 73,
            176, 75, 171, 75, 141, 97, 147, 98, 153, 98, 157, 99, 161, 98, 167, 98, 172, 99, 167, 106, 161, 109, 156, 109,
            152, 108, 146, 105, 143, 98, 153, 100, 157, 101, 161, 101, 170, 100, 161, 105, 157, 106, 152, 105};

    /**
     * A new set is built for each test method from the table and a four-value box.
     */
    final FaceLandmarkSet set = new FaceLandmarkSet(LANDMARKS, new int[]{125, 53, 197, 125});

    @Test
    public void groupsTakeTheirLandmarks() {
        assertIndices(set.getLeftEyePoints(), 36, 37, 38, 39, 40, 41);
        assertIndices(set.getRightEyePoints(), 42, 43, 44, 45, 46, 47);
        assertIndices(set.getLipPoints(), 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59);
        assertIndices(set.getInnerLipPoints(), 60, 61, 62, 63, 64, 65, 66, 67);
        assertIndices(set.getAcnePoints(), 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35);
        // The cheeks start on the jaw, on their own side of the face, and go round a point under the eye.
        assertIndices(set.getSkinPoints(), 4, 2, -1, 31, 48, 6);
        assertIndices(set.getContourPoints(), 12, 14, -1, 35, 54, 10);
        // Landmarks 27 to 30 all have x 158. The added skin point must lie left of that line and
        // the added contour point, checked next, right of it, both below y 75.
        assertTrue(set.getSkinPoints().get(2).getPoint().y > 75 && set.getSkinPoints().get(2).getPoint().x < 158);
        assertTrue(set.getContourPoints().get(2).getPoint().y > 75 && set.getContourPoints().get(2).getPoint().x > 158);
        // The eye bags hang one eye height under the lower lids.
        assertIndices(set.getEyeBagPoints(), 36, 41, 40, 39, -1, -1);
        // On the left eye, upper lid points 37 and 38 are at y 69 and lower points 39 to 41 are at
        // y 73, a height of 4, so the added point sits at 77. The right eye below works the same
        // way with 70 and 75, giving 80.
        assertEquals(73 + 4f, set.getEyeBagPoints().get(4).getPoint().y, 0.01f);
        assertIndices(set.getRightEyeBagPoints(), 42, 47, 46, 45, -1, -1);
        assertEquals(75 + 5f, set.getRightEyeBagPoints().get(5).getPoint().y, 0.01f);
    }

    /**
     * Fails unless the list has exactly as many points as indices, in the same order. Real
     * landmarks must also carry the table's coordinates exactly, while index -1 skips the
     * coordinate check.
     */
    private static void assertIndices(List<FaceLandmark> points, int... indices) {
        assertEquals(indices.length, points.size());
        for (int i = 0; i < indices.length; i++) {
            assertEquals(indices[i], points.get(i).getIndex());
            if (indices[i] >= 0) {
                assertEquals(LANDMARKS[2 * indices[i]], points.get(i).getPoint().x, 0);
                assertEquals(LANDMARKS[2 * indices[i] + 1], points.get(i).getPoint().y, 0);
            }
        }
    }
}
