/*
 * Gates camera frames so that only one is analysed at a time. A frame is taken only when
 * processing is false and canProcessNow() allows it. processBitmap then sets processing and sends
 * a single-face detection job to faceAligner. The detection callbacks are left to clear processing.
 * When an IR bitmap is supplied, NIR liveness is required and isBusy is false, detection runs
 * on that bitmap with FaceDetectResultHandler. Otherwise it runs on the RGB bitmap with
 * FaceSdkDetectCallback. release() resets the score and name and cancels running coroutines.
 */
package app.facesearch

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.utils.FaceSearchResult
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.math.min

class SingleFaceSearchProcessor(
    processBuilder: SearchProcessBuilder,
) :
    FaceSearchProcess(processBuilder) {

    val processBuilder3 = processBuilder
    var lastTimestampMs = 0L
    var score = 0f
    var faceName = ""
    var livenessScore = 0.123f
    var lastFaceCount = 0
    var lastTipMs = 0L
    var nextSearchMs = 0L
    val detectedResults = ArrayList<FaceSearchResult>(1)
    val allMatches = ArrayList<FaceSearchResult>()

    private val job: CompletableJob = SupervisorJob()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope.
     */
    val scope = CoroutineScope(Dispatchers.Default + job)
    override fun release() {
        super.release()
        score = 0f
        faceName = ""
        // cancelChildren stops the running work but leaves the job active, so the scope can still
        // be used after release.
        job.cancelChildren()
    }

    private fun processBitmap(rgbBitmap: Bitmap, irBitmap: Bitmap?) {
        processing = true
        if (irBitmap != null && processBuilder3.needNIRLiveness && !isBusy) {
            faceAligner.detectFaces(
                false,
                irBitmap,
                FaceDetectResultHandler(this),
            )
            return
        }
        // The shorter side, plus 7 px, bounds the face width before tip 9 (480 for 640x480).
        val frameShortSide = min(rgbBitmap.width, rgbBitmap.height)
        // The RGB bitmap is stored as reusableBitmap, so later stages read the same frame.
        reusableBitmap = rgbBitmap
        faceAligner.detectFaces(
            false,
            rgbBitmap,
            FaceSdkDetectCallback(
                this,
                frameShortSide,
            ),
        )
    }

    override fun onFrameResult(
        rgbBitmap: Bitmap,
        irBitmap: Bitmap?,
    ) {
        if (!processing && canProcessNow()) {
            processBitmap(rgbBitmap, irBitmap)
        }
    }

    override fun prepareBitmap(imageProxy: ImageProxy, rotationDegrees: Int) {
        if (!processing && canProcessNow()) {
            // The base preparation runs first, then the ImageProxy is converted into
            // reusableBitmap, which is processed without an IR bitmap.
            super.prepareBitmap(imageProxy, rotationDegrees)
            DataConvertUtils.imageProxy2Bitmap(
                imageProxy,
                reusableBitmap,
            )
            processBitmap(reusableBitmap, null)
        } else {
            // Skipped frames are closed immediately; CameraX delivers no further frames until each
            // ImageProxy is closed.
            imageProxy.close()
        }
    }
}
