/*
 * Gates camera frames with a processing flag and canProcessNow, then submits a bitmap to
 * faceAligner together with a FaceDetectCallback. The companion matchFaceNames compares each
 * cropped face's embedding with the face library and fills in the best face ID and score. It then
 * hands the results to a main-thread handler. A threshold outside 0.8 to 0.9 skips matching and
 * runs a main-thread failure task instead.
 */
package app.facesearch

import android.graphics.Bitmap
import android.text.TextUtils
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.utils.FaceSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class FaceSearchProcessor(processBuilder: SearchProcessBuilder) :
    FaceSearchProcess(processBuilder) {
    val processBuilder2 = processBuilder
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and the Default
     * dispatcher keeps this work off the main thread.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    val landmarks = FloatArray(10)

    override fun release() {
        super.release()
        scope.cancel()
        // Leaving processing true after release makes both frame entry points return early from
        // then on.
        processing = true
    }

    override fun onFrameResult(rgbBitmap: Bitmap, irBitmap: Bitmap?) {
        if (processing) {
            return
        }
        if (!canProcessNow()) {
            return
        }
        // The flag is set before submission, so frames arriving while detection runs are skipped
        // until a callback clears it.
        processing = true
        val startDetectTime = System.currentTimeMillis()
        faceAligner.detectFaces(true, rgbBitmap, FaceDetectCallback(this, startDetectTime, rgbBitmap))
    }

    override fun prepareBitmap(imageProxy: ImageProxy, rotationDegrees: Int) {
        // Skipped frames still close the ImageProxy, because CameraX stops delivering new images
        // while one stays open.
        if (processing) {
            imageProxy.close()
            return
        }
        if (!canProcessNow()) {
            imageProxy.close()
            return
        }
        super.prepareBitmap(imageProxy, rotationDegrees)
        DataConvertUtils.imageProxy2Bitmap(imageProxy, reusableBitmap)
        val newBitmap = reusableBitmap
        processing = true
        val startDetectTime = System.currentTimeMillis()
        faceAligner.detectFaces(true, newBitmap, FaceDetectCallback(this, startDetectTime, newBitmap))
    }

    companion object {
        suspend fun matchFaceNames(
            processor: FaceSearchProcessor,
            croppedResults: ArrayList<Pair<FaceSearchResult, Bitmap>>,
            startDetectTime: Long,
            rgbBitmap: Bitmap
        ) {
            // For example, a threshold of 0.85 runs the search, while 0.95 or 0.7 skips it and
            // posts SearchFailTask.
            if (0.8f <= processor.processBuilder2.threshold && processor.processBuilder2.threshold <= 0.9f) {
                croppedResults.forEach { (result, croppedBitmap) ->
                    val faceFeature = processor.faceEngine.croppedBitmap2Embedding(croppedBitmap)
                    if (!croppedBitmap.isRecycled) {
                        // Each crop is recycled as soon as its embedding is taken, so the bitmaps
                        // in croppedResults are recycled before they reach the handler.
                        croppedBitmap.recycle()
                    }
                    // Starting from the threshold means only scores strictly above it name a face;
                    // with a threshold of 0.85 and a best score of 0.83, faceName stays unchanged.
                    var maxScore = processor.processBuilder2.threshold
                    var maxFaceID = ""
                    for (faceInfo in processor.faceLibList) {
                        val score = processor.faceEngine.evaluateSimilarityByEmbedding(faceFeature, faceInfo.embedding)
                        if (score > maxScore) {
                            maxScore = score
                            maxFaceID = faceInfo.faceID
                            // The first score above 0.9 ends the scan, so a later and even higher
                            // match is never considered.
                            if (score > 0.9f) {
                                // 已经找到高相似度，直接返回
                                break
                            }
                        }
                    }
                    // Results without a match keep their original name and score.
                    if (!TextUtils.isEmpty(maxFaceID)) {
                        result.faceName = maxFaceID
                        result.faceScore = maxScore
                    }
                }
                withContext(Dispatchers.Main) {
                    FaceSearchResultHandler(
                        startDetectTime,
                        processor, croppedResults, rgbBitmap
                    ).handle()
                }
                return
            }
            withContext(Dispatchers.Main, SearchFailTask(processor))
        }
    }
}
