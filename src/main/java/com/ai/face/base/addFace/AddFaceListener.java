/*
 * Runs the per-frame checks of face enrollment and writes all results into the shared
 * AddFaceDispose state. onFaceDetected keeps the frame throttle's no-face timer, clears state when
 * no face is present, and otherwise scores liveness on the stored bitmap until a score is settled.
 * onFaceAligned filters by box size, by head angles chosen from the performance mode, and by the
 * tracker's motion state. It then needs the face held for over 999 ms before passing the aligned
 * bitmap and best liveness score to the callback. onError resets the same state a faceless frame
 * does.
 */
package com.ai.face.base.addFace;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import com.face.libyuv.LibYuv;
import com.google.mlkit.vision.face.Face;
import com.norlanex.engine.SilentFaceBox;

import app.facesearch.FaceDetectionCallback;
import app.facesearch.FrameThrottle;

/**
 * Has no state of its own beyond the two constructor values, so every decision reads and writes
 * fields on dispose.
 */
public final class AddFaceListener implements FaceDetectionCallback {
    public AddFaceListener(AddFaceDispose dispose, Bitmap bitmap) {
        this.dispose = dispose;
        this.bitmap = bitmap;
    }

    public final AddFaceDispose dispose;
    /**
     * Frame captured at construction; liveness scoring and the upper size limit use its dimensions
     * rather than the inputImage argument.
     */
    public final Bitmap bitmap;

    @Override
    public void onFaceDetected(Face face, Bitmap inputImage, int faceCount) {
        FrameThrottle throttle = dispose.frameThrottle;
        boolean hasFace = face != null && inputImage != null;
        long now = SystemClock.elapsedRealtime();
        // 记录开始无人脸的时间，有人脸时重置
        synchronized (throttle) {
            // Runs under the throttle's monitor so reset and the noFaceSince write do not
            // interleave with other code locking the same object; -1 means no timer is running, so
            // only the first faceless frame of a run records its time.
            if (hasFace) {
                throttle.reset();
            } else if (throttle.noFaceSince == -1L) {
                throttle.noFaceSince = now;
            }
        }
        // A faceless frame reports tip -7 and drops the stable timer and tracker history, so a
        // returning face starts from scratch.
        if (face == null || inputImage == null) {
            if (dispose.callback != null) dispose.callback.onProcessTips(-7);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.processing = false;
            return;
        }

        if (!dispose.liveVerified) {
            int bmpW = bitmap.getWidth();
            int bmpH = bitmap.getHeight();
            Rect box = face.getBoundingBox();

            // liveDetecting is raised before scoring and cleared in finally, so a callback
            // arriving meanwhile skips scoring; an exception from the engine or the NV21
            // conversion is swallowed and only clears the flag.
            if (dispose.engineReady && !dispose.liveDetecting && !dispose.liveVerified) {
                dispose.liveDetecting = true;
                try {
                    SilentFaceBox sfb = new SilentFaceBox(box.left, box.top, box.right, box.bottom, 0f);
                    byte[] nv21 = LibYuv.bitmapToNv21(bitmap, bmpW, bmpH);

                    // 投票检测
                    float score = dispose.liveEngine.detectLiveWithVoting(nv21, bmpW, bmpH, 0, sfb);
                    // Only the best score seen is kept, so one high-scoring frame is enough.
                    if (score > dispose.maxSilentLiveValue) dispose.maxSilentLiveValue = score;

                    // Scoring ends once the best score exceeds 0.8 or more than 2000 ms have
                    // passed since firstFaceTime; either way the score is rounded to two decimals,
                    // e.g. 0.8634 becomes 86.34, rounds to 86, then 0.86.
                    if (dispose.maxSilentLiveValue > 0.8) {
                        dispose.liveVerified = true;
                        dispose.maxSilentLiveValue = Math.round(dispose.maxSilentLiveValue * 100f) / 100f;
                    } else if (System.currentTimeMillis() - dispose.firstFaceTime > 2000) {
                        dispose.liveVerified = true;
                        dispose.maxSilentLiveValue = Math.round(dispose.maxSilentLiveValue * 100f) / 100f;
                    }
                } catch (Exception ignored) {
                } finally {
                    dispose.liveDetecting = false;
                }
            }
        }

    }
    @Override
    public void onFaceAligned(Face face, Bitmap alignedBitmap)
    {
        // Boxes narrower than 122 px are rejected with tip -9; the tip is limited to one per 500
        // ms via lastTipTime, but the state reset happens on every such frame.
        if (face.getBoundingBox().width() < 122) {
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callback.onProcessTips(-9);
                dispose.lastTipTime = System.currentTimeMillis();
            }
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.processing = false;
            return;
        }

        // The limit is four fifths of the stored bitmap's width with integer division: a 640 px
        // frame gives 512, so a 513 px box reports -8.
        if (face.getBoundingBox().width() > bitmap.getWidth() * 4 / 5) {
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callback.onProcessTips(-8);
                dispose.lastTipTime = System.currentTimeMillis();
            }
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.processing = false;
            return;
        }

        // Tip -10 is sent at most every 300 ms once both size checks pass.
        if (System.currentTimeMillis() - dispose.lastTipTime > 300) {
            dispose.callback.onProcessTips(-10);
            dispose.lastTipTime = System.currentTimeMillis();
        }

        // Marks the first frame that passed the size checks; the 2000 ms liveness fallback counts
        // from here.
        if (dispose.firstFaceTime == 0) {
            dispose.firstFaceTime = System.currentTimeMillis();
        }
        float maxPitch, minPitch;
        float maxYaw, minYaw;
        float maxRoll, minRoll;
        // Each mode sets symmetric yaw, pitch and roll windows; any unrecognised mode value falls
        // into the last branch, the tightest one, with ±7 yaw and pitch and ±17 roll.
        if (dispose.performanceMode == AddFaceDispose.PERFORMANCE_MODE_FAST) {
            maxYaw = 9;
            minYaw = -9;
            minRoll = -20;
            maxRoll = 20;
            maxPitch = maxYaw;
            minPitch = minYaw;
        } else if (dispose.performanceMode == AddFaceDispose.PERFORMANCE_MODE_EASY) {
            maxYaw = 15;
            minYaw = -15;
            maxPitch = 19;
            minPitch = -19;
            minRoll = -23;
            maxRoll = 23;
        } else if (dispose.performanceMode == AddFaceDispose.PERFORMANCE_MODE_NO_LIMIT) {
            maxYaw = 30;
            minYaw = -30;
            minRoll = -33;
            maxRoll = 33;
            maxPitch = maxYaw;
            minPitch = minYaw;
        } else {
            //高精度
            maxYaw = 7;
            minYaw = -7;
            minRoll = -17;
            maxRoll = 17;
            maxPitch = 7;
            minPitch = -7;
        }
        // ---- 角度判定 ----
        if (face.getHeadEulerAngleY() < minYaw) {
            // Angles are checked in the order yaw, roll, pitch, and the first failure wins; e.g.
            // in FAST mode a yaw of -10 is below -9, reports 31 and defers the next attempt by 333
            // ms through nextAllowedTime.
            dispose.callback.onProcessTips(31);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333L;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleY() > maxYaw) {
            dispose.callback.onProcessTips(32);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333L;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleZ() < minRoll) {
            dispose.callback.onProcessTips(35);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333L;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleZ() > maxRoll) {
            // Roll out of range on either side reports the same tip, 35.
            dispose.callback.onProcessTips(35);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333L;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleX() < minPitch) {
            dispose.callback.onProcessTips(34);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333L;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleX() > maxPitch) {
            dispose.callback.onProcessTips(33);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333L;
            dispose.processing = false;
            return;
        }

        // ---- 人脸跟踪 ----
        Rect box = face.getBoundingBox();
        // The tracker gets the box and a monotonic timestamp and returns a motion state.
        int motionState = dispose.faceTracker.update(box.left, box.top, box.right, box.bottom, SystemClock.elapsedRealtime());
        // State 3 clears the stable timer but, unlike the angle checks, keeps the tracker history.
        if (motionState == 3) {
            dispose.callback.onProcessTips(37);
            dispose.stableStartTime = 0;
            dispose.processing = false;
            return;
        }

        // Tip 30 is sent on every frame reaching this point, without the lastTipTime rate limit.
        dispose.callback.onProcessTips(30);
        if (motionState == 1) {
            dispose.stableStartTime = 0;
            dispose.processing = false;
            return;
        }

        // ---- 稳定计时 ----
        if (dispose.stableStartTime == 0) {
            dispose.stableStartTime = SystemClock.elapsedRealtime();
        }
        // The face must hold for more than 999 ms: with stableStartTime 5000, a frame at 5999
        // still waits and one at 6000 proceeds.
        if (SystemClock.elapsedRealtime() - dispose.stableStartTime <= 999) {
            dispose.processing = false;
            return;
        }
        // Cleared before completing so any following frame starts a fresh stable window.
        dispose.stableStartTime = 0;

        // completed is set only when both the aligned bitmap and callback exist; both onCompleted
        // overloads are then called in turn with the same score, the second also given the
        // original frame.
        if (alignedBitmap != null && dispose.callback != null) {
            dispose.completed = true;
            dispose.callback.onCompleted(alignedBitmap, dispose.maxSilentLiveValue);
            dispose.callback.onCompleted(alignedBitmap, dispose.maxSilentLiveValue, bitmap);
        }
        dispose.processing = false;

    }

    @Override
    public void onError(String msg) {
        // A detector error drops the stable timer and tracker history and clears processing, as a
        // faceless frame does, but sends no tip.
        dispose.stableStartTime = 0;
        dispose.faceTracker.reset();
        dispose.processing = false;
    }


}
