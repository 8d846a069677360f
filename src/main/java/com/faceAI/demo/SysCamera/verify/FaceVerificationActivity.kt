/*
 * 1:1 face verification from the camera: the face feature stored under USER_FACE_ID_KEY is
 * compared with the faces of the frames by FaceVerifyUtils, with the liveness check the extras
 * ask for. Returns code 1 with the similarity when they match (the frame kept at
 * CACHE_FACE_LOG_DIR + "verifyBitmap"), 0 when they do not, or the SDK's ending tip code.
 */
package com.faceAI.demo.SysCamera.verify

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.TextView
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.faceAI.demo.FaceSDKConfig
import com.faceAI.demo.R
import com.faceAI.demo.base.BaseCameraActivity
import com.faceAI.demo.base.utils.BitmapUtils

open class FaceVerificationActivity : BaseCameraActivity() {
    val faceVerifyUtils = FaceVerifyUtils()
    lateinit var tipsView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_verify)
        tipsView = requireViewById<TextView>(R.id.tips_view)
        FaceSDKConfig.init(this)
        begin()
    }

    /** Looks the stored feature up off the main thread, then starts. */
    open fun begin() {
        val faceID = intent.getStringExtra("USER_FACE_ID_KEY") ?: ""
        Thread {
            val feature = try {
                FaceSearchFeatureManger.getInstance(this).queryFaceFeatureByID(faceID)?.faceFeature
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                if (feature.isNullOrEmpty()) finishWith(0, "No face feature is stored for $faceID")
                else start(feature, false)
            }
        }.start()
    }

    /** Sets the SDK up from the extras and starts the camera. */
    fun start(faceFeature: String?, livenessOnly: Boolean) {
        val builder = FaceProcessBuilder.Builder(this)
            .setThreshold(intent.getFloatExtra("THRESHOLD_KEY", 0.85f))
            .setFaceFeature(faceFeature)
            .setLivenessOnly(livenessOnly)
            .setLivenessType(if (intent.getIntExtra("FACE_LIVENESS_TYPE", 0) == 1) FaceLivenessType.MOTION else FaceLivenessType.NONE)
            .setMotionLivenessTypes(intent.getStringExtra("MOTION_LIVENESS_TYPES"))
            .setMotionLivenessTimeOut(intent.getIntExtra("MOTION_TIMEOUT", 8))
            .setMotionLivenessStepSize(intent.getIntExtra("MOTION_STEP_SIZE", 1))
            .setStopVerifyNoFaceRealTime(!intent.getBooleanExtra("ALLOW_MULTI_FACES", false))
            .setCameraType(FaceSDKConfig.getCameraID(this))
            .setProcessCallBack(object : ProcessCallBack() {
                override fun onVerifyMatched(isMatched: Boolean, similarity: Float, silentLivenessScore: Float, bitmap: Bitmap?) {
                    onMatched(isMatched, similarity, silentLivenessScore, bitmap)
                }

                override fun onLivenessDetected(livenessScore: Float, bitmap: Bitmap?) {
                    onLiveness(livenessScore, bitmap)
                }

                override fun onProcessTips(tipsCode: Int) {
                    runOnUiThread { tipsView.text = tipsCode.toString() }
                    // multiple faces, motion timeout, colour-flash timeout end the check
                    if (tipsCode == -7 || tipsCode == 21 || tipsCode == 23 || tipsCode == 24) {
                        finishWith(tipsCode, "Check ended: $tipsCode")
                    }
                }
            })
            .create()
        faceVerifyUtils.setDetectorParams(builder)
        startCamera()
    }

    override fun onFrame(frame: Bitmap) = faceVerifyUtils.goVerifyWithBitmap(frame)

    open fun onMatched(isMatched: Boolean, similarity: Float, liveness: Float, bitmap: Bitmap?) {
        if (isMatched && bitmap != null) BitmapUtils.saveBitmap(bitmap, FaceSDKConfig.CACHE_FACE_LOG_DIR + "verifyBitmap")
        finishWith(if (isMatched) 1 else 0, if (isMatched) "Verified" else "Not the same face",
            Intent().putExtra("similarity", similarity).putExtra("livenessValue", liveness))
    }

    open fun onLiveness(liveness: Float, bitmap: Bitmap?) {
        finishWith(0, "Not verified", Intent().putExtra("livenessValue", liveness))
    }

    override fun onDestroy() {
        faceVerifyUtils.destroyProcess()
        super.onDestroy()
    }
}
