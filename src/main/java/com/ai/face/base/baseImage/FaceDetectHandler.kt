/*
 * Screens a detected face by size, head pose and a silent liveness score, keeping all progress on
 * the shared BaseImageDispose. onFaceDetected runs the liveness engine on an NV21 copy of the
 * constructor bitmap, keeps the best score in maxSilentLiveValue and freezes it through
 * liveVerified. onFaceAligned drops faces that are too small, too large or turned too far for
 * initMode, and after 888 ms of steady in-range pose calls onCompleted with that score and a
 * brightness value. Every exit from onFaceAligned clears dispose.detecting.
 */
package com.ai.face.base.baseImage

import android.graphics.Bitmap
import com.face.libyuv.LibYuv
import com.google.mlkit.vision.face.Face
import com.norlanex.engine.SilentFaceBox
import app.facesearch.BitmapBrightnessUtils
import app.facesearch.FaceDetectionCallback
import kotlin.math.roundToInt

/**
 * Width limits and liveness pixels come from the constructor bitmap; the bitmap passed to
 * onFaceAligned is only measured for brightness and handed to onCompleted.
 */
class FaceDetectHandler(val dispose: BaseImageDispose, val bitmap: Bitmap) : FaceDetectionCallback {
    override fun onFaceAligned(
        face: Face,
        alignedBitmap: Bitmap?
    ) {
        // FaceAligner hands no aligned bitmap when the face's landmarks are incomplete.
        if (alignedBitmap == null) {
            dispose.detecting = false
            return
        }
        val bitmapWidth = this.bitmap.width
        // 112 * 122 / 112 is 122 in integer arithmetic, so faces narrower than 122 pixels get tip
        // -9, at most once per 500 ms through lastTipTime.
        if (face.getBoundingBox().width() < 112 * 122 / 112) { // 人脸宽度过小
            val currentTime = System.currentTimeMillis()
            if (currentTime - dispose.lastTipTime > 500) {
                dispose.callback!!.onProcessTips(-9)
                dispose.lastTipTime = System.currentTimeMillis()
            }
            dispose.detecting = false
            return
        } else if (face.getBoundingBox()
                .width() > bitmapWidth * 4 / 5
        ) {
            // Reached when the face spans over four fifths of the width, e.g. more than 576 of 720
            // pixels; tip -8.
            val currentTime = System.currentTimeMillis()
            if (currentTime - dispose.lastTipTime > 500) {
                dispose.callback!!.onProcessTips(-8)
                dispose.lastTipTime = System.currentTimeMillis()
            }
            dispose.detecting = false
            return
        }
        val currentTime = System.currentTimeMillis()
        // The in-size tip -10 shares lastTipTime but uses a 300 ms throttle.
        if (currentTime - dispose.lastTipTime > 300) {
            dispose.callback!!.onProcessTips(-10)
            dispose.lastTipTime = System.currentTimeMillis()
        }
        // Set once; onFaceDetected measures its two-second fallback from here.
        if (dispose.firstFaceTime == 0L) {
            dispose.firstFaceTime = System.currentTimeMillis()
        }
        dispose.brightness = BitmapBrightnessUtils.averageBrightness(
            alignedBitmap, alignedBitmap.getWidth(), alignedBitmap.getHeight()
        )
        val maxYaw: Float
        val minYaw: Float
        val maxPitch: Float
        val minPitch: Float
        val maxRoll: Float
        val minRoll: Float
        // Pose window per initMode: 1 gives ±9° yaw and pitch with ±20° roll, 0 gives ±15° yaw,
        // ±19° pitch and ±23° roll, -1 gives ±30° with ±33° roll, any other value ±7° with ±17°
        // roll.
        if (dispose.initMode == BaseImageDispose.PERFORMANCE_MODE_FAST) {
            maxYaw = 9f
            minYaw = -9f
            maxPitch = maxYaw
            minPitch = minYaw
            minRoll = -20f
            maxRoll = -minRoll
        } else if (dispose.initMode == BaseImageDispose.PERFORMANCE_MODE_EASY) {
            maxYaw = 15f
            minYaw = -15f
            maxRoll = 23f
            minRoll = -maxRoll
            maxPitch = 19f
            minPitch = -maxPitch
        } else if (dispose.initMode == BaseImageDispose.PERFORMANCE_MODE_NO_LIMIT) {
            maxYaw = 30f
            minYaw = -maxYaw
            maxPitch = maxYaw
            minPitch = minYaw
            maxRoll = 33f
            minRoll = -maxRoll
        } else {
            maxYaw = 7f
            minYaw = -maxYaw
            maxPitch = maxYaw
            minPitch = minYaw
            maxRoll = 17f
            minRoll = -maxRoll
        }
        // Yaw, roll and pitch are tested in that order and only the first failure is reported,
        // e.g. with initMode 0 a yaw of 16° gives tip 31; each failure restarts stability and
        // pushes nextDetectTime 333 ms ahead. Roll gives 35 on both sides.
        if (face.getHeadEulerAngleY() < minYaw) {
            dispose.callback!!.onProcessTips(32)
            dispose.faceStableSince = 0
            dispose.nextDetectTime = System.currentTimeMillis() + 333
            dispose.detecting = false
            return
        } else if (face.getHeadEulerAngleY() > maxYaw) {
            dispose.callback!!.onProcessTips(31)
            dispose.faceStableSince = 0
            dispose.nextDetectTime = System.currentTimeMillis() + 333
            dispose.detecting = false
            return
        } else if (face.getHeadEulerAngleZ() < minRoll) {
            dispose.callback!!.onProcessTips(35)
            dispose.faceStableSince = 0
            dispose.nextDetectTime = System.currentTimeMillis() + 333
            dispose.detecting = false
            return
        } else if (face.getHeadEulerAngleZ() > maxRoll) {
            dispose.callback!!.onProcessTips(35)
            dispose.faceStableSince = 0
            dispose.nextDetectTime = System.currentTimeMillis() + 333
            dispose.detecting = false
            return
        } else if (face.getHeadEulerAngleX() < minPitch) {
            dispose.callback!!.onProcessTips(34)
            dispose.faceStableSince = 0
            dispose.nextDetectTime = System.currentTimeMillis() + 333
            dispose.detecting = false
            return
        } else if (face.getHeadEulerAngleX() > maxPitch) {
            dispose.callback!!.onProcessTips(33)
            dispose.faceStableSince = 0
            dispose.nextDetectTime = System.currentTimeMillis() + 333
            dispose.detecting = false
            return
        }
        dispose.callback!!.onProcessTips(30)
        // The stability clock starts on the first in-range frame after a reset.
        if (dispose.faceStableSince == 0L) {
            dispose.faceStableSince = System.currentTimeMillis()
        }
        // Completes on the first frame more than 888 ms after the clock started, e.g. started at
        // t=1000 it needs t=1889 or later; clearing faceStableSince restarts timing.
        if (System.currentTimeMillis() - dispose.faceStableSince > 888) {  //稳定888ms后，触发回调
            dispose.faceStableSince = 0
            if (dispose.callback != null) {
                // completed is set before both onCompleted overloads run, one with and one without
                // the brightness value.
                dispose.completed = true
                dispose.callback?.onCompleted(alignedBitmap, dispose.maxSilentLiveValue, dispose.brightness)
                dispose.callback?.onCompleted(alignedBitmap, dispose.maxSilentLiveValue)
            }
            dispose.detecting = false
            return
        }
        dispose.detecting = false
    }

    override fun onFaceDetected(face: Face?, inputImage: Bitmap?, faceCount: Int) {
        if (face != null && inputImage != null) {
            if (!dispose.liveVerified) {
                val width = this.bitmap.width
                val height = this.bitmap.height
                var bitmapBytes: ByteArray? = null
                val rect = face.boundingBox
                // 使用引擎进行活体检测
                if (dispose.engineInitialized && !dispose.liveDetecting && !dispose.liveVerified) {
                    // liveDetecting guards one engine call so an overlapping entry skips the
                    // check; finally lowers it even when the engine throws.
                    dispose.liveDetecting = true
                    try {
                        val silentFaceBox =
                            SilentFaceBox(
                                rect.left,
                                rect.top,
                                rect.right,
                                rect.bottom,
                                0f
                            )
                        bitmapBytes = LibYuv.bitmapToNv21(
                            this.bitmap,
                            width,
                            height
                        )
                        var value = dispose.engine.detectLive(
                            bitmapBytes,
                            width, height, 0,
                            silentFaceBox
                        )
                        // The score only ratchets up; a lower reading is replaced by the best so
                        // far before the threshold test.
                        if (value > dispose.maxSilentLiveValue) {
                            dispose.maxSilentLiveValue = value
                        } else {
                            value = dispose.maxSilentLiveValue
                        }
                        // A score above 0.8, or over 2000 ms since firstFaceTime, freezes the
                        // score rounded to two decimals, e.g. 0.8567 gives round(85.67)=86, then
                        // 0.86. A firstFaceTime still at 0 passes the time test at once.
                        if (value > 0.8) {
                            dispose.liveVerified = true
                            dispose.maxSilentLiveValue =
                                (value * 100).roundToInt().toFloat()
                                    .div(100)
                        } else if (System.currentTimeMillis() - dispose.firstFaceTime > 2000) {
                            dispose.liveVerified = true
                            dispose.maxSilentLiveValue =
                                (value * 100).roundToInt().toFloat()
                                    .div(100)
                        }
                        dispose.liveDetecting = false
                    } catch (ignored: Exception) {
                    } finally {
                        dispose.liveDetecting = false
                    }
                }
            }
        } else {
            // A missing face or bitmap yields tip -7 and ends this pass.
            dispose.callback?.onProcessTips(-7)
            dispose.detecting = false
        }
    }


    /**
     * Detector errors are ignored and do not clear detecting.
     */
    override fun onError(error: String) {

    }

}
