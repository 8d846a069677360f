/*
 * Holds a process-wide singleton that keeps the 1vN search settings and routes camera frames to a
 * search process. initSearchParams stores the builder and warns by toast about out-of-range
 * values. The run methods forward each frame to faceSearchProcess when one is set, and otherwise
 * launch a tip or fallback task on the main scope. stopSearchProcess releases the process and
 * clears both fields, so later frames take that other branch.
 */
package com.ai.face.faceSearch.search

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast

import androidx.camera.core.ImageProxy

import com.ai.face.faceSearch.searchByFeature.IFeatureSearch
import com.ai.face.lib.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import app.facesearch.FaceFeatureSearcher
import app.facesearch.FaceSearchProcess
import app.facesearch.SearchFallbackTask
import app.facesearch.SearchStartTipsTask
import app.facesearch.StartTipCoroutine

class FaceSearchEngine private constructor() {
    companion object {
        @JvmStatic
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { FaceSearchEngine() }
    }

    // 特征搜索初始化参数
    var searchProcessBuilder: SearchProcessBuilder? = null

    // 1vN 识别过程
    var faceSearchProcess: FaceSearchProcess? = null

    private var featureSearcher: FaceFeatureSearcher? = null

    /**
     * Creates the searcher at most once under a lock on this engine, from the application context,
     * so later calls return the same object whatever context they pass.
     */
    fun getFeatureSearcher(context: Context): IFeatureSearch {
        if (featureSearcher == null) {
            synchronized(this) {
                if (featureSearcher == null) featureSearcher =
                    FaceFeatureSearcher(context.applicationContext)
            }
        }

        return featureSearcher!!
    }

    /**
     * 初始化相关参数，参数超出建议范围时给出提示
     */
    fun initSearchParams(searchProcessBuilder: SearchProcessBuilder) {
        // Launched on the Default dispatcher before the builder is stored or the context is
        // checked, so it starts even when the null-context exception below is thrown.
        CoroutineScope(Dispatchers.Default).launch { SearchEngineSelector(this@FaceSearchEngine, searchProcessBuilder).select() }

        this.searchProcessBuilder = searchProcessBuilder
        val context = searchProcessBuilder.context ?: throw Exception("Context is null")

        // Any other context type only gets a toast and a log line; setup continues.
        if (context !is Activity && context !is Application) {
            Toast.makeText(
                context, R.string.context_type_error, Toast.LENGTH_SHORT
            ).show()
            Log.e("FaceAISDK", "Context Type should be Activity Context")
        }

        val threshold = searchProcessBuilder.threshold
        // The range is inclusive and the check only warns: 0.85 passes silently, 0.75 shows a
        // toast, and either value is kept.
        if (threshold in 0.8f..0.9f) {
        } else {
            Toast.makeText(
                context, R.string.search_threshold_scope_tips, Toast.LENGTH_SHORT
            ).show()
        }

        val searchTimeout = searchProcessBuilder.searchTimeOut
        // Inclusive bounds; 2000 or 7000 triggers the toast, but the value is not clamped.
        if (searchTimeout in 3000..6000) {
        } else {
            Toast.makeText(
                context, "searchTimeOut should in[3000,6000]", Toast.LENGTH_SHORT
            ).show()
        }

        val searchIntervalTime = searchProcessBuilder.searchIntervalTime
        // Zero is allowed here; a negative value or one above 5000 shows the tip.
        if (searchIntervalTime in 0..5000) {
        } else {
            Toast.makeText(
                context, R.string.search_interval_time_scope_tips, Toast.LENGTH_SHORT
            ).show()
        }
    }

    @Deprecated("use runSearchWithImageProxy")
    fun runSearch(
        imageProxy: ImageProxy, margin: Int
    ) {
        // With no process the frame is not used, and only the fallback task runs on the main
        // scope.
        if (null == faceSearchProcess) {
            MainScope().launch(block = SearchFallbackTask(this@FaceSearchEngine))
        } else {
            faceSearchProcess?.prepareBitmap(imageProxy, margin)
        }
    }

    /**
     * 用 RGB 相机帧进行 1vN 人脸比对搜索
     */
    fun runSearchWithBitmap(rgbBitmap: Bitmap) {
        if (null == faceSearchProcess) {
            MainScope().launch { StartTipCoroutine(this@FaceSearchEngine) }
        } else {
            faceSearchProcess?.onFrameResult(rgbBitmap, null)
        }
    }

    /**
     * 通过摄像头获取 RGB+IR 双目图像。然后进行 1vN 人脸核验
     */
    fun runSearchWithIR(irBitmap: Bitmap, rgbBitmap: Bitmap) {
        if (null == faceSearchProcess) {
            MainScope().launch(block = SearchStartTipsTask(this@FaceSearchEngine))
        } else {
            faceSearchProcess?.onFrameResult(rgbBitmap, irBitmap)
        }
    }

    /**
     * Delegates to the deprecated runSearch, so both share the same null check and frame
     * preparation.
     */
    fun runSearchWithImageProxy(
        imageProxy: ImageProxy, margin: Int
    ) {
        runSearch(imageProxy, margin)
    }

    /**
     * The builder is cleared too, so initSearchParams must run again before settings are present.
     */
    fun stopSearchProcess() {
        faceSearchProcess?.release()
        faceSearchProcess = null
        searchProcessBuilder = null
    }
}
