/*
 * Receives face detection results for one frame; only the many-faces and error paths do anything.
 * An empty result reports "no faces" and releases the processor for the next frame. A non-empty
 * result is handed to FaceResultBuilder in a coroutine on the processor's scope, and in that case
 * processing stays set here.
 */
package app.facesearch

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.launch

class FaceDetectCallback(
    private val controller: FaceSearchProcessor,
    private val startTimeMs: Long,
    private val bitmap: Bitmap,
) : FaceDetectionCallback {
    override fun onFaceDetected(
        face: Face?,
        bitmap: Bitmap?,
        faceCount: Int
    ) {
    }

    override fun onFaceDetectedMany(
        faces: List<Face>?,
        fullBitmap: Bitmap
    ) {
        // A null face list is handled exactly like an empty one.
        val faceList = faces ?: emptyList()
        controller.updateThrottle(faceList.isEmpty())
        if (faceList.isEmpty()) {
            controller.processBuilder2.callBack.onProcessTips(3)
            controller.processBuilder2.callBack.onFaceDetected(ArrayList())
            // Clearing processing lets the processor accept the next frame; without this step it
            // would stay blocked.
            controller.processing = false
            return
        }
        controller.scope.launch {
            FaceResultBuilder(
                faces = faceList,
                processor = controller,
                sourceBitmap = fullBitmap,
                timestamp = startTimeMs,
                frameBitmap = this@FaceDetectCallback.bitmap,
            ).build()
        }
    }

    override fun onFaceAligned(
        face: Face?,
        bitmap: Bitmap?
    ) {
    }

    override fun onError(errorMessage: String?) {
        // Errors only release the processing flag so that later frames can still be processed.
        controller.processing = false
    }
}
