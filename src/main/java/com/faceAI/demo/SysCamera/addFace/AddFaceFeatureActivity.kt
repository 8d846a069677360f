/*
 * Adds a face from the camera: AddFaceDispose takes a steady, straight face from the frames; its
 * feature is returned (faceFeature) and its picture kept at CACHE_BASE_FACE_DIR + faceID. With
 * NEED_CONFIRM_ADD_FACE the user first confirms the face or takes it again.
 */
package com.faceAI.demo.SysCamera.addFace

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ai.face.base.addFace.AddFaceCallBack
import com.ai.face.base.addFace.AddFaceDispose
import com.ai.face.faceSearch.search.Image2FaceFeature
import com.faceAI.demo.FaceSDKConfig
import com.faceAI.demo.R
import com.faceAI.demo.base.BaseCameraActivity
import com.faceAI.demo.base.utils.BitmapUtils

class AddFaceFeatureActivity : BaseCameraActivity() {
    private lateinit var addFaceDispose: AddFaceDispose
    private lateinit var tipsView: TextView
    /**
     * Stays "" when the caller passes no USER_FACE_ID_KEY extra.
     */
    private var faceID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_face)
        tipsView = requireViewById<TextView>(R.id.tips_view)
        // Runs before addFace, which saves the picture under CACHE_BASE_FACE_DIR.
        FaceSDKConfig.init(this)
        faceID = intent.getStringExtra("USER_FACE_ID_KEY") ?: ""
        val needConfirm = intent.getBooleanExtra("NEED_CONFIRM_ADD_FACE", false)
        // Uses accurate mode unless the caller passes ADD_FACE_PERFORMANCE_MODE.
        val mode = intent.getIntExtra("ADD_FACE_PERFORMANCE_MODE", AddFaceDispose.PERFORMANCE_MODE_ACCURATE)
        addFaceDispose = AddFaceDispose(this, mode, false, object : AddFaceCallBack {
            override fun onProcessTips(tipsCode: Int) {
                runOnUiThread { tipsView.text = tipsCode.toString() }
            }

            override fun onCompleted(faceBitmap: Bitmap, silentLiveValue: Float) {
                // Without NEED_CONFIRM_ADD_FACE the face is added straight away; silentLiveValue
                // is not used.
                runOnUiThread { if (needConfirm) confirm(faceBitmap) else addFace(faceBitmap) }
            }
        })
        // From here on, BaseCameraActivity passes a frame to onFrame every 100 ms. If nothing
        // finishes the screen within 20 s, it ends with code 0.
        startCamera()
    }

    override fun onFrame(frame: Bitmap) = addFaceDispose.dispose(frame)

    /**
     * Each call sets the click listeners again, so the confirm button always adds the bitmap from
     * the latest capture.
     */
    private fun confirm(faceBitmap: Bitmap) {
        val panel = requireViewById<View>(R.id.confirm_panel)
        requireViewById<ImageView>(R.id.face_preview).setImageBitmap(faceBitmap)
        panel.visibility = View.VISIBLE
        requireViewById<View>(R.id.confirm_button).setOnClickListener { addFace(faceBitmap) }
        requireViewById<View>(R.id.retry_button).setOnClickListener {
            panel.visibility = View.GONE
            // Hides the preview so AddFaceDispose can take another face from the frames that keep
            // arriving.
            addFaceDispose.retry()
        }
    }

    private fun addFace(faceBitmap: Bitmap) {
        Image2FaceFeature.getInstance(this).getFaceFeatureByBitmap(faceBitmap, faceID, object : Image2FaceFeature.Callback {
            // This faceID is the callback's parameter, which hides the field of the same name, so
            // the picture is saved under the ID the callback returns.
            override fun onSuccess(bitmap: Bitmap?, faceID: String?, faceFeature: String?) {
                BitmapUtils.saveBitmap(faceBitmap, FaceSDKConfig.CACHE_BASE_FACE_DIR + faceID)
                finishWith(1, "Face added", Intent().putExtra("faceFeature", faceFeature))
            }

            override fun onFailed(msg: String?) {
                // Ends with code 0 and the SDK's message, or a fixed one when that message is
                // null.
                finishWith(0, msg ?: "Feature extraction failed")
            }
        })
    }

    override fun onDestroy() {
        // Releases the SDK object before the base class stops the frame handler.
        addFaceDispose.release()
        super.onDestroy()
    }
}
