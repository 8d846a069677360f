/*
 * Routes face-detection results. With no faces it reports tip 3 and an empty list and frees the
 * engine at once. Otherwise it reports tip 2 and launches DetectFacesCoroutine on the controller's
 * scope with the faces, full frame, start time and the bitmap given at construction.
 */
package app.facesearch

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.launch

class FaceDetectorCallback(
    private val controller: DefaultSearchEngine,
    private val startTimeMs: Long,
    private val bitmap: Bitmap,
) : FaceDetectionCallback {
    override fun onFaceAligned(
        face: Face,
        bitmap: Bitmap?,
    ) {
    }

    override fun onFaceDetected(
        face: Face?,
        bitmap: Bitmap?,
        faceCount: Int,
    ) {
    }

    override fun onFaceDetectedMany(
        faces: List<Face>?,
        fullBitmap: Bitmap,
    ) {
        if (faces.isNullOrEmpty()) {
            controller.searchProcessBuilder.callBack.onProcessTips(3) // Face not detected
            controller.searchProcessBuilder.callBack
                .onFaceDetected(arrayListOf())
            // Cleared here because no coroutine is launched on this path.
            controller.isBusy = false
        } else {
            controller.searchProcessBuilder.callBack.onProcessTips(2) // Detected face
            controller.scope.launch {
                DetectFacesCoroutine(
                    faces,
                    controller,
                    fullBitmap,
                    startTimeMs,
                    this@FaceDetectorCallback.bitmap,
                )
            }
        }
    }

    override fun onError(errorMsg: String?) {
        // The busy flag is cleared on failure as well.
        controller.isBusy = false
    }
}
