/*
 * Runs one face-enrollment attempt over a stream of camera frames. dispose accepts a Bitmap only
 * when no detection is in flight, the attempt has not completed, the start-up or retry delay in
 * nextAllowedTime has passed, and the no-face throttle allows it. It then marks processing and
 * hands the frame to the aligner together with a new AddFaceListener that holds this object and
 * the frame. The public fields are the mutable state of the current attempt. retry clears that
 * state for a fresh attempt, and release frees the aligner and any liveness engine.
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

public class AddFaceDispose {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_EASY = 0;
    /**
     * Wall-clock time of the last tip sent, so tips can be rate-limited between frames.
     */
    public long lastTipTime = 0;
    public volatile boolean processing = false;
    public volatile boolean completed = false;
    /**
     * Wall-clock time the attempt first saw a face; 0 means none yet, and retry returns it to 0.
     */
    public long firstFaceTime = 0;
    // 人脸保持稳定的起始时间
    public long stableStartTime = 0;

    public final FaceMotionDetector faceTracker;
    public final FaceAligner alignDetector;
    /**
     * Wall-clock earliest time dispose may start a detection; frames arriving before it are
     * dropped, not queued.
     */
    public long nextAllowedTime;

    @Deprecated
    public static final int PERFORMANCE_MODE_NO_LIMIT = -1;
    public AddFaceCallBack callback;
    {
        // Created once per instance and cleared by retry, so its history spans the frames of one
        // attempt.
        faceTracker = new FaceMotionDetector();

        // The aligner is always obtained with PERFORMANCE_MODE_ACCURATE, independent of the
        // performanceMode field set by the constructors.
        alignDetector = FaceAligner.getInstance(PERFORMANCE_MODE_ACCURATE);
        // Ignores frames for the first 666 ms after construction.
        nextAllowedTime = System.currentTimeMillis() + 666;
    }


    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public final int performanceMode;
    /**
     * 帧率节流器：连续 10 秒无人脸后每 333 ms 才处理一帧，检测到人脸即恢复
     */
    public final FrameThrottle frameThrottle = new FrameThrottle();

    /**
     * Gates a frame before detection; the order of checks means a throttled or early frame leaves
     * processing false, so a later frame can still be taken.
     */
    public final void dispose(Bitmap bitmap) {
        /**
         * 如果正在处理或已经完成，则跳过本次处理
         */
        if (processing || completed) return;

        // 长时间无人脸时降低处理频率
        FrameThrottle throttle = frameThrottle;
        // The throttle uses elapsedRealtime (monotonic), while nextAllowedTime below uses
        // wall-clock time; the two must not be mixed.
        long now = SystemClock.elapsedRealtime();
        synchronized (throttle) {
            long noFaceSince = throttle.noFaceSince;
            // Example: noFaceSince=5000 and now=15000 gives 10000 >= 10000, so throttling applies;
            // with nextSampleTime 0 the frame passes and nextSampleTime becomes 15333, so a frame
            // at 15100 is dropped. -1 means a face was seen recently and no throttling applies.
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
        // processing stays true until the detection callback clears it, which blocks every other
        // dispose call meanwhile.
        alignDetector.detectFaces(false, bitmap,
                new AddFaceListener(this, bitmap));
    }

    public final void release() {
        // Clears the throttle under the same lock dispose uses, so a concurrent dispose never sees
        // a half-reset state.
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
     * Leaves callback, liveEngine and engineReady unset, so no liveness scoring can happen with
     * this constructor.
     */
    public AddFaceDispose() {
        performanceMode = PERFORMANCE_MODE_EASY;

    }

    /**
     * Restores every per-attempt flag, including the liveness score floor of 0.01, and delays the
     * next frame by 666 ms.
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
                System.currentTimeMillis()  + 666;
    }


    /**
     * Stores the callback and mode first, so they are set even if the context checks below fail.
     */
    public AddFaceDispose(Context context, int performanceMode, boolean live,
                          AddFaceCallBack callBack) {
        this.callback = callBack;
        this.performanceMode = performanceMode;
        try {
            if (context == null) throw new Exception("Context is null");
            // Only warns; construction continues with any non-null context.
            if (!(context instanceof Activity) && !(context instanceof Application)) {
                Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show();
            }

            // Liveness is set up only when requested; engineReady records whether init succeeded
            // and gates later scoring.
            if (live) {
                liveEngine = new SilentLiveEngine(context.getAssets());
                engineReady = liveEngine.init();
                FaceEnvGuard.getInstance(context, true);
                FaceEnvGuard.checkEnvironment(context, null);
            }
        } catch (Exception e){
            // Any exception, including a null context, is only logged, leaving the object usable
            // but without liveness.
            Log.e("BaseImageDispose" , e.toString());
        }
    }


    public boolean engineReady = false;
    public SilentLiveEngine liveEngine;

    public volatile boolean liveDetecting = false;
    public volatile boolean liveVerified = false;  // 活体分数已确定

    /**
     * Best liveness score seen in the attempt; starts at 0.01 and is reset to that by retry.
     */
    protected float maxSilentLiveValue = 0.01f;

}
