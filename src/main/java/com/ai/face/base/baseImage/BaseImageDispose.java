/*
 * Holds the state and engines for a deprecated flow that checks a still image for a face. The
 * constructor builds and initializes the silent liveness engine and runs the environment check.
 * dispose hands a bitmap to the face aligner with a FaceDetectHandler bound to this object and the
 * same bitmap. retry clears the per-attempt flags, and release frees the aligner and, if present,
 * the engine.
 */
package com.ai.face.base.baseImage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.lib.R;
import com.norlanex.engine.SilentLiveEngine;

import app.facesearch.FaceAligner;
import app.facesearch.FaceEnvGuard;

@Deprecated
public class BaseImageDispose {
    protected float maxSilentLiveValue = 0.01f;
    /**
     * Fetched in accurate mode regardless of the initMode passed to the constructor.
     */
    public final FaceAligner faceProcessor = FaceAligner.getInstance(PERFORMANCE_MODE_ACCURATE);

    public float brightness = 0;
    public long lastTipTime = 0;

    //活检引擎
    public SilentLiveEngine engine;
    public final int initMode;
    //活检引擎是否初始化成功
    public boolean engineInitialized = false;
    public boolean detecting = false;
    public BaseImageCallBack callback = null;
    public volatile boolean liveDetecting = false;
    //活体分数已确定
    public volatile boolean liveVerified = false;
    public long nextDetectTime = 0;

    /**
     * 高精度模式
     */
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    /**
     * 简单模式
     */
    public static final int PERFORMANCE_MODE_EASY = 0;


    public static final int PERFORMANCE_MODE_FAST = 1;


    /**
     * 无角度限制模式
     */
    @Deprecated
    public static final int PERFORMANCE_MODE_NO_LIMIT = -1;

    public volatile boolean completed = false;

    public long firstFaceTime = 0;
    public long faceStableSince = 0;

    public BaseImageDispose() {
        this.initMode = PERFORMANCE_MODE_EASY;
    }

    /**
     * 构造BaseImageDispose
     */
    public BaseImageDispose(Context context, int mode, BaseImageCallBack callBack) {
        this.callback = callBack;
        this.initMode = mode;
        // Any failure here, including a null context, is only logged, which can leave engine null
        // and engineInitialized false.
        try {
            if (context == null) throw new Exception("Context is null");
            if (!(context instanceof Activity) && !(context instanceof Application)) {
                // A context that is neither an Activity nor an Application only triggers a toast;
                // setup continues.
                Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show();
            }
            engine = new SilentLiveEngine(context.getAssets());
            engineInitialized = engine.init();
            FaceEnvGuard.getInstance(context, true);

            FaceEnvGuard.checkEnvironment(context, null);
        } catch (Exception e) {
            Log.e("BaseImageDispose", e.toString());
        }
    }

    /**
     * 释放人脸检测与活检引擎资源
     */
    public final void release() {
        faceProcessor.release();
        if (engine!=null)
        {
            engine.destroy();
        }
    }

    /**
     * 重置处理状态，允许重新进行检测
     */
    public final void retry() {
        // Restores the same starting values these fields are declared with, but leaves
        // firstFaceTime, nextDetectTime and lastTipTime as they are.
        completed = false;
        liveVerified = false;
        liveDetecting = false;
        maxSilentLiveValue = 0.01f;
        detecting = false;
        faceStableSince = 0;
    }

    /**
     * 处理Bitmap
     * @param bitmap Bitmap
     */
    public final void dispose(Bitmap bitmap)
    {
        // Frames are dropped while a detection is in flight, after completion, or before
        // nextDetectTime; detecting is raised before detectFaces is called so overlapping frames
        // are refused.
        if (detecting) return;
        if (completed) return;
        if (System.currentTimeMillis() < nextDetectTime) return;
        detecting = true;
        faceProcessor.detectFaces(false,bitmap,new FaceDetectHandler(this,bitmap));
    }
}
