package com.elvalia.lyrebirdlibrary;

import android.graphics.Rect;

import com.elvalia.beautylib.FaceLandmark;

import java.util.ArrayList;
import java.util.List;

/**
 * The 68 landmarks of a detected face (x, y pairs in the dlib order; left and right as seen in
 * the image) grouped into the regions the tools work on. Every getter returns new landmarks.
 */
public class FaceLandmarkSet {
    /**
     * Flat x, y pairs: point i is at 2i and 2i + 1, so 68 points take 136 values.
     */
    private final int[] landmarks;
    /**
     * Left, top, right, bottom.
     */
    private final int[] faceRect;

    public FaceLandmarkSet(int[] landmarks, int[] faceRect) {
        this.landmarks = landmarks;
        this.faceRect = faceRect;
    }

    public List<FaceLandmark> getLeftEyePoints() {
        // Both ends are inclusive: six points.
        return range(36, 41);
    }

    public List<FaceLandmark> getRightEyePoints() {
        return range(42, 47);
    }

    public List<FaceLandmark> getLipPoints() {
        return range(48, 59);
    }

    public List<FaceLandmark> getInnerLipPoints() {
        return range(60, 67);
    }

    /** The left cheek: jaw 4 (first, the point slimming pulls in), jaw 2, below the eye, nose 31, mouth corner 48, jaw 6. */
    public List<FaceLandmark> getSkinPoints() {
        return cheek(4, 2, 36, 31, 48, 6);
    }

    /** The right cheek, the mirror of the left one: jaw 12 first. */
    public List<FaceLandmark> getContourPoints() {
        return cheek(12, 14, 42, 35, 54, 10);
    }

    /** The T-zone: brows 17-26 and nose 27-35. */
    public List<FaceLandmark> getAcnePoints() {
        return range(17, 35);
    }

    /** Under the left eye: its lower lid 36, 41, 40, 39, then 40 and 41 one eye height lower. */
    public List<FaceLandmark> getEyeBagPoints() {
        return eyeBag(36, 41, 40, 39, 37, 38);
    }

    /** Under the right eye: its lower lid 42, 47, 46, 45, then 46 and 47 one eye height lower. */
    public List<FaceLandmark> getRightEyeBagPoints() {
        return eyeBag(42, 47, 46, 45, 43, 44);
    }

    public Rect getFaceRect() {
        return new Rect(faceRect[0], faceRect[1], faceRect[2], faceRect[3]);
    }

    private FaceLandmark point(int index) {
        // The dlib index is kept; points built here use -1.
        return new FaceLandmark(landmarks[2 * index], landmarks[2 * index + 1], index);
    }

    private List<FaceLandmark> range(int first, int last) {
        List<FaceLandmark> points = new ArrayList<>();
        for (int i = first; i <= last; i++) points.add(point(i));
        return points;
    }

    /** Six points; the one below the eye (eye = its first index of six) lies two eye heights under the lower lid. */
    private List<FaceLandmark> cheek(int jaw, int upperJaw, int eye, int nose, int mouth, int lowerJaw) {
        float x = 0, lid = 0;
        for (int i = eye; i < eye + 6; i++) x += landmarks[2 * i] / 6f;
        // lid is the mean y of the lower lid points (eye + 4, eye + 5), and height is lid less the
        // upper lid mean (eye + 1, eye + 2). An upper lid at 100 and a lower lid at 110 put the
        // point at 130. The height is at least 1, so the point stays below the lid when the eye is
        // closed.
        for (int i = eye + 4; i < eye + 6; i++) lid += landmarks[2 * i + 1] / 2f;
        float height = lid - (landmarks[2 * (eye + 1) + 1] + landmarks[2 * (eye + 2) + 1]) / 2f;
        List<FaceLandmark> points = new ArrayList<>();
        points.add(point(jaw));
        points.add(point(upperJaw));
        points.add(new FaceLandmark(x, lid + 2 * Math.max(1, height), -1));
        points.add(point(nose));
        points.add(point(mouth));
        points.add(point(lowerJaw));
        return points;
    }

    private List<FaceLandmark> eyeBag(int corner, int lower1, int lower2, int otherCorner, int upper1, int upper2) {
        // The same height rule applies: at least 1 pixel, so the lower edge never rises above the
        // lid.
        float height = Math.max(1, (landmarks[2 * lower1 + 1] + landmarks[2 * lower2 + 1] - landmarks[2 * upper1 + 1] - landmarks[2 * upper2 + 1]) / 2f);
        List<FaceLandmark> points = new ArrayList<>();
        points.add(point(corner));
        points.add(point(lower1));
        points.add(point(lower2));
        points.add(point(otherCorner));
        // The shifted points go back from lower2 to lower1, so the six points trace the outline in
        // order.
        points.add(new FaceLandmark(landmarks[2 * lower2], landmarks[2 * lower2 + 1] + height, -1));
        points.add(new FaceLandmark(landmarks[2 * lower1], landmarks[2 * lower1 + 1] + height, -1));
        return points;
    }
}
