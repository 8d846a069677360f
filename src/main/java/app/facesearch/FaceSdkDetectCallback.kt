/*
 * Handles per-frame detection results for SingleFaceSearchProcessor. onFaceDetected publishes the
 * face box with any angle warning, throttles distance tips through the shared lastTipMs timestamp
 * and, when liveness is required, stores the liveness score in detector.livenessScore.
 * onFaceAligned drops frames with no bitmap, frames before nextSearchMs, frames with liveness
 * disabled and frames with large head angles, and otherwise launches a FaceSearchJob on the
 * detector's scope. Each early return in onFaceAligned clears detector.processing, which lets the
 * next frame through.
 */
package app.facesearch

import android.graphics.Bitmap
import android.util.Log
import com.ai.face.faceSearch.utils.FaceSearchResult
import com.ai.face.lib.R
import com.face.libyuv.LibYuv
import com.google.mlkit.vision.face.Face
import com.norlanex.engine.SilentFaceBox
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

class FaceSdkDetectCallback(
    val detector: SingleFaceSearchProcessor,
    val frameShortSide: Int,
) : FaceDetectionCallback {

    override fun onFaceDetected(face: Face?, bitmap: Bitmap?, faceCount: Int) {
        // 通知是否检测到人脸
        detector.updateThrottle(face == null)
        if (face == null) {
            // The no-face path resets the liveness score to a fixed value below 0.9 and resets
            // lastFaceCount, so the next detected face is checked for liveness again.
            detector.livenessScore = 0.123f
            detector.lastFaceCount = 0
            // 未检测到人脸，重置isBusy和processing标记以处理下一帧
            detector.isBusy = false
            detector.processBuilder3.callBack.onProcessTips(3)
            detector.detectedResults.clear()
            detector.processBuilder3.callBack.onFaceDetected(detector.detectedResults)
            detector.processing = false
            return
        }
        detector.detectedResults.clear()
        val result = FaceSearchResult(face.boundingBox, "", 0.0f, "", "")
        // A yaw or pitch beyond 15 degrees in either direction attaches the angle warning text to
        // the result before it is published.
        if (abs(face.headEulerAngleY) > 15 || abs(face.headEulerAngleX) > 15) {
            result.message =
                detector.processBuilder3.context.getString(R.string.face_search_angle_too_large)
        }

        detector.detectedResults.add(result)
        detector.processBuilder3.callBack.onFaceDetected(detector.detectedResults)
        val faceWidth = face.boundingBox.width()
        // A box narrower than 113 px gets the move-closer tip, sent only if more than 999 ms have
        // passed since the last throttled tip.
        if (faceWidth < 113) {
            // 脸过小，提示靠近摄像头
            val now = System.currentTimeMillis()
            // 确保提示的消息不被觉得发送过于频繁
            if (now - detector.lastTipMs > 999) {
                // 提示靠近摄像头
                detector.processBuilder3.callBack.onProcessTips(6)
                detector.lastTipMs = System.currentTimeMillis()
            }
        } else if (faceWidth > frameShortSide + 7) {
            // 脸过大，操过预览的宽高
            // 确保提示的消息不被觉得发送过于频繁
            val now = System.currentTimeMillis()
            if (now - detector.lastTipMs > 999) {
                detector.processBuilder3.callBack.onProcessTips(9)
                detector.lastTipMs = System.currentTimeMillis()
            }
        } else {
            // 脸在合适的范围
            // 确保提示的消息不被觉得发送过于频繁
            val now = System.currentTimeMillis()
            // The in-range tip uses a 555 ms window but does not refresh lastTipMs, so once that
            // window has passed it is sent on every such frame.
            if (now - detector.lastTipMs > 555) {
                detector.processBuilder3.callBack.onProcessTips(10)
            }
        }
        if (detector.processBuilder3.needFaceLiveness) {
            // 需要做活体检测
            if (detector.livenessScore < 0.9 || detector.lastFaceCount != faceCount || System.currentTimeMillis() > detector.nextSearchMs) {
                val box = SilentFaceBox(
                    face.boundingBox.left, face.boundingBox.top,
                    face.boundingBox.right, face.boundingBox.bottom, 0f
                )
                // The frame is converted to NV21 and scored inside the face box, so bitmap must be
                // non-null here. The score is then rounded to three decimals, for example 0.87654
                // becomes 876.54, rounds to 877 and gives 0.877.
                detector.livenessScore =
                    detector.silentLiveEngine.detectLive(
                        LibYuv.bitmapToNv21(
                            bitmap!!, bitmap.width, bitmap.height
                        ), bitmap.width, bitmap.height, 0, box
                    )

                // 保留三位小数，四舍五入
                detector.livenessScore =
                    (detector.livenessScore * 1000).roundToInt() / 1000.0f
            }
            // A changed face count clears isBusy and records the new count, so later frames with
            // the same count skip this reset.
            if (detector.lastFaceCount != faceCount) {
                detector.isBusy = false
                detector.lastFaceCount = faceCount
            }
        } else {
            // Without liveness the score is forced to 0.
            detector.livenessScore = 0.0f
        }
    }

    override fun onFaceAligned(face: Face, bitmap: Bitmap?) {
        // 这里是对齐并得到人脸的回调
        if (bitmap == null) {
            detector.processing = false
            return
        }
        val now = System.currentTimeMillis()
        // Frames that arrive before nextSearchMs are dropped without a search.
        if (now < detector.nextSearchMs) {
            detector.processing = false
            return
        }
        if (!detector.liveEnabled) {
            detector.processing = false
            return
        }

        // A large head angle sends tip -4 at most once per 222 ms, zeroes lastTimestampMs and runs
        // no search.
        if (abs(face.headEulerAngleY) > 15 || abs(face.headEulerAngleX) > 15) {
            // 姿态角大于15度
            // 检查时间，确保不会太频繁提示
            val now = System.currentTimeMillis()
            if (now - detector.lastTipMs > 222) {
                detector.processBuilder3.callBack.onProcessTips(-4)
                detector.lastTipMs = System.currentTimeMillis()
            }
            detector.lastTimestampMs = 0
            detector.processing = false
            return
        }
        // Otherwise the search runs asynchronously on the detector's scope, and processing is not
        // cleared on this path.
        detector.scope.launch { FaceSearchJob(detector, bitmap) }
    }

    override fun onError(e: String) {
        // Errors release the processing flag so that detection resumes on the next frame.
        detector.processing = false
        Log.e("FaceSDKDetector", e)
    }
}
