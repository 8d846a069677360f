/*
 * Detection callback that only reports whether a face was found, sets isBusy to that outcome and
 * clears processing so the next frame is accepted; errors clear processing as well, and aligned
 * faces are ignored.
 */
package app.facesearch

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face

class FaceDetectResultHandler(val detector: SingleFaceSearchProcessor) : FaceDetectionCallback {

    override fun onFaceDetected(face: Face?, bitmap: Bitmap?, faceCount: Int) {
        // 通知是否检测到人脸
        detector.updateThrottle(face == null)
        // 记录是否检测到人脸，并重置processing标记以处理下一帧
        detector.isBusy = face != null
        detector.processing = false
    }

    override fun onFaceAligned(face: Face, bitmap: Bitmap?) {
    }

    override fun onError(e: String) {
        // A failed detection clears processing too, so the next frame is accepted.
        detector.processing = false
    }
}
