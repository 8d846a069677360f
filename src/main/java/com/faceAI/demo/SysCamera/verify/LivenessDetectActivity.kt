/*
 * Liveness check only, from the camera: FaceVerifyUtils in liveness-only mode with the check the
 * extras ask for. Returns code 10 with the liveness score when it ends (the frame kept at
 * CACHE_FACE_LOG_DIR + "liveBitmap"), or the SDK's ending tip code.
 */
package com.faceAI.demo.SysCamera.verify

import android.content.Intent
import android.graphics.Bitmap
import com.faceAI.demo.FaceSDKConfig
import com.faceAI.demo.base.utils.BitmapUtils

class LivenessDetectActivity : FaceVerificationActivity() {
    override fun begin() = start(null, true)

    override fun onLiveness(liveness: Float, bitmap: Bitmap?) {
        if (bitmap != null) BitmapUtils.saveBitmap(bitmap, FaceSDKConfig.CACHE_FACE_LOG_DIR + "liveBitmap")
        finishWith(10, "Liveness checked", Intent().putExtra("livenessValue", liveness))
    }

    override fun onMatched(isMatched: Boolean, similarity: Float, liveness: Float, bitmap: Bitmap?) {
        finishWith(0, "No liveness check", Intent().putExtra("livenessValue", liveness))
    }
}
