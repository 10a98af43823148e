package com.elvalia.lyrebirdlibrary;

import android.graphics.Rect;

import com.elvalia.beautylib.FaceLandmark;

import java.util.List;

/**
 * The face regions the slimming and shape tools fall back on: the face rect and both cheeks.
 */
public class BeautyProcessor {
    /**
     * Each getter of the set builds new landmarks on every call.
     */
    private final FaceLandmarkSet set;

    public BeautyProcessor(FaceLandmarkSet set) {
        this.set = set;
    }

    public Rect getBounds() {
        return set.getFaceRect();
    }

    /**
     * The left cheek, jaw 4 first.
     */
    public List<FaceLandmark> getSkinPoints() {
        return set.getSkinPoints();
    }

    /**
     * The right cheek, jaw 12 first.
     */
    public List<FaceLandmark> getContourPoints() {
        return set.getContourPoints();
    }
}
