/*
 * One face of a searched frame: its box in the frame, the matched face name (empty without a
 * match), the score, the face ID, the face picture's name, and a message when it was not searched.
 */
package com.ai.face.faceSearch.utils;

import android.graphics.Rect;

public class FaceSearchResult {
    private Rect rect;
    private String faceName;
    private float faceScore;
    private String faceID;
    private String faceBitmap;
    private String message;

    public FaceSearchResult(Rect rect, String faceName, float faceScore, String faceID, String faceBitmap) {
        this.rect = rect;
        this.faceName = faceName;
        this.faceScore = faceScore;
        this.faceID = faceID;
        this.faceBitmap = faceBitmap;
    }

    public Rect getRect() {
        return rect;
    }

    public String getFaceName() {
        return faceName;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public float getFaceScore() {
        return faceScore;
    }

    public void setFaceScore(float faceScore) {
        this.faceScore = faceScore;
    }

    public String getFaceID() {
        return faceID;
    }

    public String getFaceBitmap() {
        return faceBitmap;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
