/*
 * Handles the detection results for one frame submitted by CaptureFaceDispose.dispose.
 * onFaceDetected updates the no-face throttle and, while the liveness vote is open, scores the
 * frame with the liveness engine and keeps the highest score. onFaceAligned gates the aligned face
 * on its size, head Euler angles and tracker movement, sending tip codes to the callback. Once the
 * face stays acceptable for more than 555 ms, it calls onCompleted with the aligned bitmap, the
 * kept score and the original frame. Each path through onError and onFaceAligned clears processing
 * so dispose can take the next frame.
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

public final class CaptureFaceListener implements FaceDetectionCallback {
    /**
     * The full frame passed to dispose, used for the width limit, liveness conversion and the
     * third onCompleted argument.
     */
    public final Bitmap bitmap;
    public final CaptureFaceDispose dispose;
    public CaptureFaceListener(CaptureFaceDispose dispose, Bitmap bitmap) {
        this.dispose = dispose;
        this.bitmap = bitmap;
    }

    /**
     * Clears the attempt's stability state and frees dispose for the next frame.
     */
    @Override
    public void onError(String error) {
        dispose.stableStartTime = 0;  // Debounce：重置稳定计时
        dispose.faceTracker.reset();   // 探测器状态也要重置
        dispose.processing = false;
    }

    @Override
    public void onFaceAligned(Face face, Bitmap alignedBitmap) {
        // Faces narrower than 122 px are rejected; tip -9 is sent at most once per 500 ms.
        if (face.getBoundingBox().width() < 122) {
            //人脸不能过小
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callback.onProcessTips(-9);
                dispose.lastTipTime = System.currentTimeMillis();
            }
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.processing = false;
            return;
        }
        // Integer arithmetic: a 1000 px frame gives 4000/5 = 800, so a face 801 px wide is
        // rejected with tip -8.
        if (face.getBoundingBox().width() >
                this.bitmap.getWidth() * 4 / 5) {
            if (System.currentTimeMillis() - dispose.lastTipTime > 500) {
                dispose.callback.onProcessTips(-8);
                dispose.lastTipTime = System.currentTimeMillis();
            }
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.processing = false;
            return;
        }
        // Tip -10 goes out for every face that passes the size checks, limited to once per 300 ms
        // through the shared lastTipTime.
        if (System.currentTimeMillis() - dispose.lastTipTime > 300) {
            dispose.callback.onProcessTips(-10);
            dispose.lastTipTime = System.currentTimeMillis();
        }
        if (dispose.firstFaceTime == 0) {
            dispose.firstFaceTime = System.currentTimeMillis();
        }

        float yMin, yMax, rollMin, rollMax, xMin, xMax;
        // Example: in FAST mode a yaw of 10 exceeds 9 and is rejected, while EASY accepts it up to
        // 15.
        if (dispose.performanceMode == CaptureFaceDispose.PERFORMANCE_MODE_FAST) {
            yMin = -9.0f;
            yMax = 9.0f;
            rollMin = -20.0f;
            rollMax = 20.0f;
            xMin = -9.0f;
            xMax = 9.0f;
        } else if (dispose.performanceMode == CaptureFaceDispose.PERFORMANCE_MODE_EASY){
            yMin = -15.0f;
            yMax = 15.0f;
            rollMin = -23.0f;
            rollMax = 23.0f;
            xMin = -19.0f;
            xMax = 19.0f;
        }else if (dispose.performanceMode == CaptureFaceDispose.PERFORMANCE_MODE_NO_LIMIT) {
            yMin = -30.0f;
            yMax = 30.0f;
            rollMin = -33.0f;
            rollMax = 33.0f;
            xMin = -30.0f;
            xMax = 30.0f;
        }else {
            yMin = -15.0f;
            yMax = 15.0f;
            rollMin = -17.0f;
            rollMax = 17.0f;
            xMin = -15.0f;
            xMax = 15.0f;
        }


        // Each angle rejection sends its tip, clears stability, and blocks frames for 333 ms. Y is
        // yaw, Z is roll with one tip for both sides, and X is pitch, as ML Kit defines the head
        // Euler angles.
        if (face.getHeadEulerAngleY() < yMin) {
            dispose.callback.onProcessTips(31);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleY() > yMax) {
            dispose.callback.onProcessTips(32);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleZ() < rollMin) {
            dispose.callback.onProcessTips(35);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleZ() > rollMax) {
            dispose.callback.onProcessTips(35);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleX() < xMin) {
            dispose.callback.onProcessTips(34);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }
        if (face.getHeadEulerAngleX() > xMax) {
            dispose.callback.onProcessTips(33);
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.nextAllowedTime = System.currentTimeMillis() + 333;
            dispose.processing = false;
            return;
        }

        android.graphics.Rect r = face.getBoundingBox();
        // Movement is judged on the bounding box with a monotonic timestamp, so the tracker's
        // history must be reset whenever a frame is rejected above.
        int motionState = dispose.faceTracker.update(
                r.left, r.top, r.right, r.bottom,
                SystemClock.elapsedRealtime());
        // Result 3 sends tip 37 and clears stability but keeps the tracker history, unlike the
        // angle rejections.
        if (motionState == 3) {
            dispose.callback.onProcessTips(37);
            dispose.stableStartTime = 0;
            dispose.processing = false;
            return;
        }


        dispose.callback.onProcessTips(30);
        // Result 1 restarts the stability window without completing.
        if (motionState == 1) {
            dispose.stableStartTime = 0;
            dispose.processing = false;
            return;
        }

        // Stability timing starts at the first frame that reaches this point after a reset.
        if (dispose.stableStartTime == 0) {
            dispose.stableStartTime = SystemClock.elapsedRealtime();
        }
        long stableDuration = SystemClock.elapsedRealtime() - dispose.stableStartTime;
        // Example: start 10000 and now 10556 gives 556 > 555, so the capture completes; at 10555
        // it waits for another frame.
        if (stableDuration > 555) {
            dispose.stableStartTime = 0;
            // completed is set before onCompleted is called, so any dispose call made from the
            // callback returns at once.
            if (alignedBitmap != null && dispose.callback != null) {
                dispose.completed = true;
                dispose.callback.onCompleted(alignedBitmap, dispose.maxSilentLiveValue, this.bitmap);
            }
            dispose.processing = false;
            return;
        }

        dispose.processing = false;
    }

    /**
     * Runs for every detection, with or without a face.
     */
    @Override
    public void onFaceDetected(Face face, Bitmap inputImage, int faceCount) {

        FrameThrottle throttle = dispose.frameThrottle;
        boolean hasFace = face != null && inputImage != null;
        long now = SystemClock.elapsedRealtime();
        // A face clears the throttle; the no-face clock starts only at the first empty frame, so
        // later empty frames keep the original start.
        synchronized (throttle) {
            if (hasFace) {
                throttle.reset();
            } else if (throttle.noFaceSince == -1) {
                throttle.noFaceSince = now;
            }
        }

        // No face sends tip -7 and resets stability so the next face starts a new window.
        if (face == null || inputImage == null) {
            if (dispose.callback != null) {
                dispose.callback.onProcessTips(-7);
            }
            dispose.stableStartTime = 0;
            dispose.faceTracker.reset();
            dispose.processing = false;
        } else {
            // After the vote is decided, this callback does nothing further, and the score stays
            // fixed.
            if (dispose.liveVerified) return;
            // 静默活体检测
            Bitmap rgba = this.bitmap;
            int frameWidth = rgba.getWidth();
            int frameHeight = rgba.getHeight();

            Rect bbox = face.getBoundingBox();

            // Scores only when the engine initialised and no other scoring is running or finished;
            // liveDetecting is set before the call to block re-entry.
            if (dispose.engineReady && !dispose.liveDetecting && !dispose.liveVerified) {
                dispose.liveDetecting = true;
                try {
                    SilentFaceBox silentBbox = new SilentFaceBox(
                            bbox.left, bbox.top, bbox.right, bbox.bottom, 0);

                    // 转为 NV21 供活体引擎使用
                    byte[] nv21 = LibYuv.bitmapToNv21(rgba, frameWidth, frameHeight);

                    // The score uses the full frame's dimensions and the face box in frame
                    // coordinates, with rotation 0.
                    float current = dispose.liveEngine.detectLiveWithVoting(
                            nv21, frameWidth, frameHeight, 0, silentBbox);

                    // 多帧投票
                    if (current > dispose.maxSilentLiveValue) {
                        dispose.maxSilentLiveValue = current;
                    }
                    // Vote 策略：超过 0.8 立即确定，否则首次检测到人脸 1000ms 后兜底
                    if (dispose.maxSilentLiveValue > 0.80) {
                        dispose.liveVerified = true;
                        dispose.maxSilentLiveValue = (float) Math.round(dispose.maxSilentLiveValue * 100) / 100;
                    } else if (System.currentTimeMillis() - dispose.firstFaceTime > 1000) {
                        dispose.liveVerified = true;
                        dispose.maxSilentLiveValue = (float) Math.round(dispose.maxSilentLiveValue * 100) / 100;
                    }

                    dispose.liveDetecting = false;
                } catch (Exception ignored) {
                } finally {
                    // The finally block clears the flag even when conversion or scoring throws, so
                    // scoring can run again on the next frame.
                    dispose.liveDetecting = false;
                }
            }
        }
    }
}
