/*
 * Receives the result of the extra IR frame analysis started from SessionCallback. When no face is
 * found, it emits tip -31 and marks the detector as both analyzing and failed. Aligned events are
 * ignored and errors are only logged.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.mlkit.vision.face.Face;

import app.facesearch.FaceDetectionCallback;

public final class DetectorCallback implements FaceDetectionCallback {
    public final LivenessVerifyProcess detector;

    public DetectorCallback(LivenessVerifyProcess detector) {
        this.detector = detector;
    }

    @Override
    public void onFaceDetected(Face face, Bitmap inputImage, int faceCount) {
        if (face == null) {
            detector.processCallback.onProcessTips(-31);
            detector.isImgProcessing = true;
            detector.isFail = true;
        }
    }

    @Override
    public void onFaceAligned(Face face, Bitmap faceBitmap) {

    }

    @Override
    public void onError(String error) {
        Log.e("FaceAIDetector", error);
    }
}
