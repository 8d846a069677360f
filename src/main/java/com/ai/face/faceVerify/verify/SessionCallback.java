/*
 * Handles one frame's face-detection and alignment results for a LivenessVerifyProcess, tagged
 * with a session id so results from a session that is no longer current are dropped. Detection
 * results drive size tips, sampled IR and silent liveness checks, motion steps and color-flash
 * processing. Alignment results update similarity and decide when to finish through onResult or
 * onLivenessDetected. All work holds the detector's monitor, which guards the shared counters and
 * timestamps these methods change.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.google.mlkit.vision.face.Face;

import app.facesearch.FaceDetectionCallback;

public final class SessionCallback implements FaceDetectionCallback {
    public final LivenessVerifyProcess detector;
    /**
     * Session this frame was submitted under. Each callback checks it with isSessionValid before
     * touching the detector.
     */
    public final long sessionId;
    public final Bitmap frameBitmap;
    public final Bitmap alignBitmap;
    /**
     * When true, silent liveness is skipped, and alignment results only clear analyzing.
     */
    public final boolean colorFlashActive;
    public final long frameTime;

    public SessionCallback(LivenessVerifyProcess detector, long sessionId, Bitmap frameBitmap, Bitmap alignedBitmap, boolean colorFlashActive, long frameTime) {
        this.detector = detector;
        this.sessionId = sessionId;
        this.frameBitmap = frameBitmap;
        this.alignBitmap = alignedBitmap;
        this.colorFlashActive = colorFlashActive;
        this.frameTime = frameTime;
    }

    @Override
    public void onFaceDetected(Face face, Bitmap inputImage, int faceCount) {
        synchronized (detector) {
            if (!detector.isActiveSession(sessionId)) {
                return;
            }

            try {
                // A null face goes to onMultipleFaces and ends this frame.
                if (face == null) {
                    detector.onMultipleFaces();
                    return;
                }

                int faceWidth = face.getBoundingBox().width();
                int minBitmapSize = Math.min(frameBitmap.getWidth(), frameBitmap.getHeight());

                // Face narrower than warmup + 150 gives tip -9, wider than the frame's
                // shorter side gives -8, otherwise -10. Each tip is throttled to one per second
                // through the shared lastTipTime. Example: warmup 0 and faceWidth 120
                // gives -9.
                if (faceWidth < detector.warmup + 150) {
                    if (System.currentTimeMillis() - detector.lastTipTime > 999) {
                        detector.processCallback.onProcessTips(-9);
                        detector.lastTipTime = System.currentTimeMillis();
                    }
                } else if (faceWidth > minBitmapSize) {
                    if (System.currentTimeMillis() - detector.lastTipTime > 999) {
                        detector.processCallback.onProcessTips(-8);
                        detector.lastTipTime = System.currentTimeMillis();
                    }
                } else {
                    if (System.currentTimeMillis() - detector.lastTipTime > 999) {
                        detector.processCallback.onProcessTips(-10);
                        detector.lastTipTime = System.currentTimeMillis();
                    }
                }

                // This tip is not throttled and does not stop processing.
                if (faceCount > 1) {
                    detector.processCallback.onProcessTips(-12);
                }

                // Set once, on the first detected face. It anchors the 444 ms delay below and the
                // 555 ms window in onFaceAligned.
                if (detector.startTime == 0) {
                    detector.startTime = System.currentTimeMillis();
                }

                // Counts detected frames, so the modulo tests below can sample them.
                detector.detectedFrameCount += 1;

                if (System.currentTimeMillis() - detector.startTime > 444) {
                    if (detector.livenessType.equals(FaceLivenessType.IR_MOTION) || detector.livenessType.equals(FaceLivenessType.IR)) {
                        // IR analysis runs on every (sampleIntervalOffset + 4)th frame, or whenever
                        // silentLivenessScore equals 0.123F. For example, sampleIntervalOffset 2
                        // gives every 6th frame. Its result goes to a DetectorCallback.
                        if (detector.detectedFrameCount % (detector.sampleIntervalOffset + 4) == 0 || detector.silentLivenessScore == 0.123F) {
                            if (alignBitmap == null) {
                                detector.processCallback.onProcessTips(-30);
                            } else {
                                    detector.frameAnalyzer.detectFaces(false, alignBitmap, new DetectorCallback(detector));
                            }
                        }
                    }

                    // Silent liveness samples every (sampleIntervalOffset + 2)th frame, with the
                    // same silentLivenessScore override.
                    if (!colorFlashActive && detector.livenessType != FaceLivenessType.NONE
                            && (detector.detectedFrameCount % (detector.sampleIntervalOffset + 2) == 0 || detector.silentLivenessScore == 0.123F)) {
                        detector.detectSilentLiveness(face, frameBitmap);
                    }
                }

                if (detector.livenessType.equals(FaceLivenessType.IR_MOTION)
                        || detector.livenessType.equals(FaceLivenessType.MOTION)
                        || detector.livenessType.equals(FaceLivenessType.COLOR_FLASH_MOTION)) {
                    // Until every motion step is done, the frame goes to onFaceDetected and
                    // color-flash handling is skipped.
                    if (detector.completedSteps < detector.livenessStepSize) {
                        detector.onFaceDetected(face);
                        return;
                    }
                }

                // A livenessScore of -1.0F on a color-flash type sends the frame to
                // processColorFrame. Any other case reports onColorFlash(-1).
                if (detector.livenessScore == -1.0F && detector.isColorFlashType()) {
                    detector.processBitmapData(faceWidth, inputImage, face.getBoundingBox(), frameTime);
                } else {
                    detector.processCallback.onColorFlash(-1);
                }
            } catch (Exception e) {
                // Errors are reported only while the session is still current.
                if (detector.isActiveSession(sessionId)) {
                    detector.onAnalyzeError(e.toString());
                }
            }
        }
    }

    @Override
    public void onFaceAligned(Face face, Bitmap faceBitmap) {
        synchronized (detector) {
            if (!detector.isActiveSession(sessionId)) {
                return;
            }

            try {
                if (faceBitmap == null || colorFlashActive) {
                    detector.isImgProcessing = false;
                    return;
                }

                // This full frame is what onLivenessDetected later receives.
                detector.sampleBitmap = frameBitmap;

                if (detector.livenessType.equals(FaceLivenessType.IR_MOTION)
                        || detector.livenessType.equals(FaceLivenessType.MOTION)
                        || detector.livenessType.equals(FaceLivenessType.COLOR_FLASH_MOTION)) {
                    if (detector.completedSteps < detector.livenessStepSize) {
                        // During motion steps, similarity is updated with 333 only within 555 ms
                        // of startTime. Later frames just clear analyzing.
                        if (System.currentTimeMillis() - detector.startTime < 555) {
                            detector.updateSimilarity(faceBitmap, 333);
                        }
                        detector.isImgProcessing = false;
                        return;
                    }
                }

                // A color flash not yet scored only updates similarity and waits.
                if (detector.isColorFlashType() && detector.livenessScore == -1.0F) {
                    detector.updateSimilarity(faceBitmap, 0);
                    detector.isImgProcessing = false;
                    return;
                }

                detector.updateSimilarity(faceBitmap, 0);

                // Tests the builder's type, not detector.livenessType.
                if (detector.builder.livenessType.equals(FaceLivenessType.NONE)) {
                    detector.onResult();
                } else {
                    // The first aligned frame starts the timer. Once captureTimeLimit has passed,
                    // a liveness-only build reports onLivenessDetected once, guarded by isFail;
                    // otherwise onResult is called.
                    if (detector.firstAlignedTime == 0) {
                        detector.firstAlignedTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - detector.firstAlignedTime > detector.captureTimeLimit) {
                        if (detector.builder.livenessOnly) {
                            if (!detector.isFail) {
                                detector.isFail = true;
                                detector.processCallback.onLivenessDetected(detector.silentLivenessScore, detector.sampleBitmap);
                            }
                        } else {
                            detector.onResult();
                        }
                    }
                }

                // Cleared here as on each early return above.
                detector.isImgProcessing = false;
            } catch (Exception e) {
                if (detector.isActiveSession(sessionId)) {
                    detector.onAnalyzeError(e.toString());
                }
            }
        }
    }

    @Override
    public void onError(String error) {
        // Errors are forwarded only while this session is current.
        synchronized (detector) {
            if (detector.isActiveSession(sessionId)) {
                detector.onAnalyzeError(error);
            }
        }
    }
}
