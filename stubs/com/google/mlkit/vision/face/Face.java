/*
 * Stand-in for ML Kit's Face (ML Kit is not served here): what the detector stand-in derived from
 * one connected region of the picture. Probabilities are null and contours empty unless the
 * detector's classification and contour modes are ALL, as with ML Kit.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

public final class Face {
    private final Rect boundingBox;
    private final float eulerX, eulerY, eulerZ;
    private final Float leftEyeOpen, rightEyeOpen, smiling;
    private final List<FaceContour> contours;
    private final FaceLandmark[] landmarks;

    Face(Rect boundingBox, float eulerX, float eulerY, float eulerZ, Float leftEyeOpen,
         Float rightEyeOpen, Float smiling, List<FaceContour> contours, FaceLandmark[] landmarks) {
        this.boundingBox = boundingBox;
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
        this.smiling = smiling;
        this.contours = contours;
        this.landmarks = landmarks;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Pitch: positive when the features sit above the region's centre (looking up). */
    public float getHeadEulerAngleX() {
        return eulerX;
    }

    /** Yaw: positive when the features sit right of the region's centre. */
    public float getHeadEulerAngleY() {
        return eulerY;
    }

    /** Roll: tilt of the region's long axis away from the vertical. */
    public float getHeadEulerAngleZ() {
        return eulerZ;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpen;
    }

    public Float getSmilingProbability() {
        return smiling;
    }

    public List<FaceContour> getAllContours() {
        return contours;
    }

    /** Null when the detector's landmark mode is not ALL. */
    public FaceLandmark getLandmark(int type) {
        return landmarks == null || type < 0 || type >= landmarks.length ? null : landmarks[type];
    }
}
