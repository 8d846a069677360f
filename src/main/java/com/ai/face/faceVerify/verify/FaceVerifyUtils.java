/*
 * Runs face verification. setDetectorParams checks a FaceProcessBuilder and creates the
 * FaceVerifyProcessor held in verifyProcess, and each goVerify method then hands a frame to that
 * processor. The Bitmap, IR and NV21 paths analyse under a lock on the processor, which
 * pauseProcess and destroyProcess also take, so a frame does not overlap a stop. pauseProcess
 * marks the session failed and stops it, while destroyProcess also releases the engines and the
 * worker. The two evaluateFaceSimi methods work without a processor.
 */
package com.ai.face.faceVerify.verify;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.core.engine.FaceAISDKEngine;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;
import com.norlanex.engine.SilentLiveEngine;

import app.facesearch.AppSignatureInspector;
import app.facesearch.FaceEnvGuard;
import app.facesearch.FaceVerifyProcessor;
import internal.ProcessWorker;

public class FaceVerifyUtils {
    public enum BitmapType{ //Infrared rays type
        IR,
        RGB
    }

    /**
     * Null until setDetectorParams runs; each goVerify method logs and returns while it is null.
     */
    public FaceVerifyProcessor verifyProcess;

    public final void checkModelLoad(Context context) {
        // Runs the same environment check that evaluateFaceSimiByFeature runs before it compares
        // features.
        FaceEnvGuard.getInstance(context,true);
        FaceEnvGuard.checkEnvironment(context,null);
    }

    public final void destroyProcess() {
        if (verifyProcess != null) {
            synchronized (verifyProcess) {
                // Setting failed makes goVerifyWithNV21Bytes drop later frames. sessionId is
                // advanced and the process is stopped before the engine, the silent liveness
                // engine and the worker are released.
                verifyProcess.isFail = true;
                verifyProcess.detectId++;
                verifyProcess.stopProcess();
                FaceAISDKEngine engine = verifyProcess.faceEngine;
                if (engine != null) engine.release();
                SilentLiveEngine silentLiveEngine = verifyProcess.silentEngine;
                if (silentLiveEngine != null) silentLiveEngine.destroy();
                ProcessWorker worker = verifyProcess.worker;
                if (worker != null) worker.shutdown();
            }
        }
    }

    public final float evaluateFaceSimiByBitmap(Context context,Bitmap faceBmp1, Bitmap faceBmp2) {
        // The engine is fetched before the null check. A null bitmap returns 0, which the caller
        // receives just like a computed score of 0.
        FaceAISDKEngine faceAISdkEngine= FaceAISDKEngine.Companion.getInstance(context);

        if (faceBmp1 == null || faceBmp2 == null) {
            Log.e("evaluateFaceSimi", "bitmap1==null||bitmap2==null");
            return 0;
        }
        return faceAISdkEngine.evaluateFaceSimiByBitmap(faceBmp1, faceBmp2);
    }

    public final float evaluateFaceSimiByFeature(Context context,String faceFeature1, String faceFeature2) throws InterruptedException {
        FaceEnvGuard.getInstance(context,true);
        FaceEnvGuard.checkEnvironment(context,null);

        FaceAISDKEngine faceAISDKEngine= FaceAISDKEngine.Companion.getInstance(context);
        // TextUtils.isEmpty treats null and "" alike, so either missing feature returns 0 without
        // calling the engine.
        if (TextUtils.isEmpty(faceFeature1) || TextUtils.isEmpty(faceFeature2)) {
            Log.e("evaluateFaceSimi", "faceFeature1==null||faceFeature2==null");
            return 0;
        }
        return faceAISDKEngine.evaluateFaceSimiByFeature(faceFeature1, faceFeature2);
    }
    /***
     * 单RGB图流程，需先初始化
     * @see  #setDetectorParams(FaceProcessBuilder)
     */
    public final void goVerifyWithBitmap(Bitmap rgbBitmap) {
        if (verifyProcess == null) {
            Log.e("AI","没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        synchronized(verifyProcess) {
            try {
                // Only the second argument is given here, while the RGB-plus-IR path passes RGB
                // first and IR second. Exceptions go to onAnalyzeError instead of the caller.
                verifyProcess.analyzeFrame(null, rgbBitmap);
            } catch (Exception e) {
                verifyProcess.onAnalyzeError(e.toString());
            }
        }
    }

    /**
     * RGB+IR图片流程
     */
    public final void goVerifyWithIR(Bitmap rgbBitmap, Bitmap irBitmap) {
        if (verifyProcess == null) {
            Log.e("AI","没有初始化，init failed,please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        // These reads dereference both bitmaps outside the try below, so a null bitmap throws
        // NullPointerException to the caller rather than reaching onAnalyzeError.
        if (rgbBitmap.getHeight() <= 1280) {
            rgbBitmap.getWidth();
        }

        if (irBitmap.getHeight() <= 1280) {
            irBitmap.getWidth();
        }

        if (irBitmap.getWidth() == rgbBitmap.getWidth()) {
            irBitmap.getHeight();
            rgbBitmap.getHeight();
        }


        synchronized(verifyProcess) {
            try {
                verifyProcess.analyzeFrame(rgbBitmap, irBitmap);
            } catch (Exception e) {
                verifyProcess.onAnalyzeError(e.toString());
            }
        }
    }

    /**
     * CameraX 回调的 ImageProxy
     */
    public final void goVerifyWithImageProxy(ImageProxy imageProxy) {
        if (verifyProcess == null) {
            Log.e("AI","没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        if (imageProxy != null && imageProxy.getHeight() <= 1280) {
            imageProxy.getWidth();
        }

        // Unlike the other frame paths, this call is made here without the lock or a try, and a
        // null imageProxy is passed on as it is.
        verifyProcess.processImageProxy(imageProxy);
    }

    /**
     * 自定义Camera输入NV21数据，转成bitmap后处理
     */
    public final void goVerifyWithNV21Bytes(byte[] nv21Bytes, int width, int height,int rotation) {
        if (verifyProcess == null) {
            Log.e("AI","没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        synchronized(verifyProcess) {
            // Drops the frame when the session has timed out or failed, or while an earlier frame
            // is still being analysed.
            if (verifyProcess.isTimeout || verifyProcess.isFail || verifyProcess.isImgProcessing) return;
            try {
                Bitmap rgbBitmap = DataConvertUtils.NV21Data2Bitmap(nv21Bytes,width,height,rotation);
                verifyProcess.frameBitmap = rgbBitmap;
                verifyProcess.analyzeFrame(null, rgbBitmap);
            } catch (Exception e) {
                verifyProcess.onAnalyzeError(e.toString());
            }
        }
    }

    public final void pauseProcess() {
        if (verifyProcess != null) {
            synchronized (verifyProcess) {
                // Read before failed is set, so the -11 tip is sent only to a session that was
                // still live, and a second pause sends nothing.
                boolean canCancel = !verifyProcess.isTimeout && !verifyProcess.isFail;
                verifyProcess.isFail = true;
                verifyProcess.detectId++;
                // Unlike destroyProcess, this keeps the engines and the worker.
                verifyProcess.stopProcess();
                if (canCancel) {
                    ProcessCallBack callback = verifyProcess.processCallback;
                    if (callback != null) callback.onProcessTips(-11);
                }
            }
        }
    }

    public final void printInfo(Context context ) {
        AppSignatureInspector.printSignatureSha1(context);
    }

    public final void retryVerify() {
        // Calls reset on verifyProcess directly, so setDetectorParams must have run first.
        verifyProcess.reset();
    }

    public final void setDetectorParams(FaceProcessBuilder builder) {
        //Activity/Application Context instance
        //Face Detection model check
        FaceAIModelInterface.checkModel(builder.getLicense());
        // Any other Context type only logs and shows a toast, and setup continues. Toasts here
        // need a thread with a Looper, usually the main thread.
        if(!(builder.getContext() instanceof Activity || builder.getContext() instanceof Application )){
            Log.e("FaceAISDK","Context Type should be Activity/Application Context");
            Toast.makeText(builder.getContext(), R.string.context_type_error,Toast.LENGTH_SHORT).show();
        }
        //相似度阈值 0.75~0.9
        if (builder.getThreshold() > 0.90f || builder.getThreshold() < 0.75f) {
            // This only warns, and the threshold is kept; the silent liveness threshold check
            // below works the same way.
            Toast.makeText(builder.getContext(), R.string.threshold_scope_tips,Toast.LENGTH_SHORT).show();
        }

        //静默活体阈值 0.66~0.90
        if (builder.getSilentLivenessThreshold() > 0.90f || builder.getSilentLivenessThreshold() < 0.66f) {
            Toast.makeText(builder.getContext(), R.string.silent_threshold_scope_tips,Toast.LENGTH_SHORT).show();
        }

        // Liveness Frames Check
        if (builder.getLivenessStepSize() > 2 || builder.getLivenessStepSize() < 0) {
            // Example: a step size of 3 becomes 1 before the processor is built.
            builder.setLivenessStepSize(1);
            Toast.makeText(builder.getContext(), R.string.liveness_step_size,Toast.LENGTH_SHORT).show();
        }


        // Liveness Compare Frames Duration
        if (builder.getCompareDurationTime() > 6000 || builder. getCompareDurationTime() < 3000) {
            // Values outside 3000 to 6000 become 5000, not the Builder default of 3000, so both
            // 2000 and 7000 end up as 5000.
            builder.setCompareDurationTime(5000);
            Toast.makeText(builder.getContext(), R.string.compare_time_scope_tips,Toast.LENGTH_SHORT).show();
        }

        //3~22 秒 Liveness Timeout
        if (builder.getMotionLivenessTimeOut() > 22) {
            // Both timeout checks only warn, and the value reaches the processor unchanged.
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips,Toast.LENGTH_SHORT).show();
        }

        if (builder.getMotionLivenessTimeOut() < 3) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips,Toast.LENGTH_LONG).show();
        }

        //  Liveness Type size
        if (builder.getMotionLivenessTypes().length < 3) {
            // A list with fewer than three types, such as {1, 4}, is replaced by all five.
            builder.setMotionLivenessTypes(new int[]{1, 2, 3, 4, 5});
            Toast.makeText(builder.getContext(), R.string.liveness_type_size_error,Toast.LENGTH_LONG).show();
        }

        // This replaces any earlier processor in verifyProcess; an earlier processor's engines are
        // released only through destroyProcess.
        verifyProcess = new FaceVerifyProcessor(builder);
    }

}
