/*
 * Captures a single face image from camera frames, with optional silent liveness scoring, for a
 * caller-supplied AddFaceCallBack. dispose admits a frame only if no detection is pending and the
 * capture has not completed. It also drops frames before nextAllowedTime and, after ten seconds
 * without a face, frames that come sooner than 333 ms apart. The admitted frame goes to the
 * aligner with a CaptureFaceListener, which clears processing when it finishes with the frame,
 * pushes nextAllowedTime forward after bad head angles, and sets completed once a stable face is
 * delivered. retry restarts capture 111 ms later, and release frees native resources.
 */
package com.ai.face.base.addFace;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.lib.R;
import com.norlanex.engine.SilentLiveEngine;

import app.facesearch.FaceAligner;
import app.facesearch.FaceEnvGuard;
import app.facesearch.FaceMotionDetector;
import app.facesearch.FrameThrottle;

public class CaptureFaceDispose {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_EASY = 0;
    /**
     * Shared tip rate-limit timestamp written by CaptureFaceListener for the size and hint tips.
     */
    public long lastTipTime = 0;
    public volatile boolean processing = false;
    /**
     * Set by CaptureFaceListener right before onCompleted; while true every dispose call returns
     * at once until retry.
     */
    public volatile boolean completed = false;
    /**
     * Set on the first aligned face of an attempt; the listener uses it to stop waiting for a
     * liveness score 1000 ms later.
     */
    public long firstFaceTime = 0;
    // 人脸保持稳定的起始时间
    public long stableStartTime = 0;

    /**
     * Receives the face box of each aligned frame and reports movement; the listener resets it on
     * rejections.
     */
    public final FaceMotionDetector faceTracker;
    public final FaceAligner alignDetector;
    /**
     * The listener pushes this 333 ms ahead after a head-angle rejection.
     */
    public long nextAllowedTime;

    @Deprecated
    public static final int PERFORMANCE_MODE_NO_LIMIT = -1;
    public AddFaceCallBack callback;
    {
        faceTracker = new FaceMotionDetector();

        // Always created in ACCURATE mode; performanceMode only chooses the listener's angle
        // limits.
        alignDetector = FaceAligner.getInstance(PERFORMANCE_MODE_ACCURATE);
        // Frames within 111 ms of a retry, and within 666 ms of construction, are skipped.
        nextAllowedTime = System.currentTimeMillis() + 666;
    }


    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    /**
     * Selects the head-angle limits in CaptureFaceListener; values other than FAST, EASY and
     * NO_LIMIT, including ACCURATE, fall to the default limits.
     */
    public final int performanceMode;
    /**
     * 帧率节流器：连续 10 秒无人脸后每 333 ms 才处理一帧，检测到人脸即恢复
     */
    public final FrameThrottle frameThrottle = new FrameThrottle();

    /**
     * A frame passes only when all gates allow it, and detection starts only after processing is
     * set, so at most one frame is in flight.
     */
    public final void dispose(Bitmap bitmap) {
        /**
         * 如果正在处理或已经完成，则跳过本次处理
         */
        if (processing || completed) return;

        // 长时间无人脸时降低处理频率
        FrameThrottle throttle = frameThrottle;
        long now = SystemClock.elapsedRealtime();
        synchronized (throttle) {
            long noFaceSince = throttle.noFaceSince;
            // After 10000 ms with no face, at most one frame per 333 ms passes; noFaceSince of -1
            // disables this.
            if (noFaceSince != -1 && now - noFaceSince >= 10000) {
                if (now < throttle.nextSampleTime) return;
                throttle.nextSampleTime = now + 333;
            }
        }
        /**
         * 如果当前时间小于下一次允许处理的时间，则跳过本次处理
         */
        if (System.currentTimeMillis() < nextAllowedTime) return;
        /**
         *并执行人脸检测。
         */
        processing = true;
        // CaptureFaceListener receives both this object and the original frame.
        alignDetector.detectFaces(false, bitmap,
                new CaptureFaceListener(this, bitmap));
    }

    /**
     * The throttle is reset under its lock before the native aligner and engine are freed.
     */
    public final void release() {
        synchronized (frameThrottle) {
            frameThrottle.noFaceSince = -1;
            frameThrottle.nextSampleTime = 0;
        }
        alignDetector.release();
        if (liveEngine != null) {
            liveEngine.destroy();
        }
    }
    /**
     * Without a context no liveness engine exists, so engineReady stays false and the score
     * reported stays 0.01.
     */
    public CaptureFaceDispose() {
        performanceMode = PERFORMANCE_MODE_EASY;

    }

    /**
     * Resets the attempt so dispose accepts frames again 111 ms later; the liveness vote restarts
     * from 0.01.
     */
    public final void retry() {

        completed = false;
        liveVerified = false;
        liveDetecting = false;
        maxSilentLiveValue = 0.01f;
        processing = false;
        stableStartTime = 0;
        faceTracker.reset();
        synchronized (frameThrottle) {
            frameThrottle.noFaceSince = -1;
            frameThrottle.nextSampleTime = 0;
        }
        firstFaceTime = 0;
        nextAllowedTime =
                System.currentTimeMillis()  + 111;
    }


    public CaptureFaceDispose(Context context, int performanceMode, boolean live,
                          AddFaceCallBack callBack) {
        this.callback = callBack;
        this.performanceMode = performanceMode;
        try {
            if (context == null) throw new Exception("Context is null");
            // A context that is neither an Activity nor an Application only triggers a toast.
            if (!(context instanceof Activity) && !(context instanceof Application)) {
                Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show();
            }

            // engineReady is true only when init reports success; the listener skips scoring
            // otherwise.
            if (live) {
                liveEngine = new SilentLiveEngine(context.getAssets());
                engineReady = liveEngine.init();
                FaceEnvGuard.getInstance(context, true);
                FaceEnvGuard.checkEnvironment(context, null);
            }
        } catch (Exception e){
            // Failures are logged and swallowed, so the object is still built, without liveness.
            Log.e("BaseImageDispose" , e.toString());
        }
    }


    public boolean engineReady = false;
    public SilentLiveEngine liveEngine;

    /**
     * True while a liveness call runs, so overlapping callbacks do not score at the same time.
     */
    public volatile boolean liveDetecting = false;
    /**
     * Once true, the listener stops scoring and maxSilentLiveValue is fixed for this attempt.
     */
    public volatile boolean liveVerified = false;  // 活体分数已确定

    protected float maxSilentLiveValue = 0.01f;

}
