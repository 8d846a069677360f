/*
 * The SDK's own entry screen: opens adding a face, verifying it and the liveness check for the
 * face ID typed in.
 */
package com.faceAI.demo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.faceAI.demo.SysCamera.addFace.AddFaceFeatureActivity
import com.faceAI.demo.SysCamera.verify.FaceVerificationActivity
import com.faceAI.demo.SysCamera.verify.LivenessDetectActivity

class FaceAINaviActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_ai_navi)
        // Sets the two folder paths before any screen runs; the screens it opens also call init
        // themselves.
        FaceSDKConfig.init(this)
        val faceIdInput = requireViewById<EditText>(R.id.face_id_input)
        // Reads the typed face ID when a button is clicked, not when the screen is created, so an
        // empty field sends an empty ID. Liveness type 1 makes FaceVerificationActivity and
        // LivenessDetectActivity use MOTION; any other value gives NONE.
        fun open(target: Class<*>) = startActivity(
            Intent(this, target).putExtra("USER_FACE_ID_KEY", faceIdInput.text.toString()).putExtra("FACE_LIVENESS_TYPE", 1)
        )
        requireViewById<android.view.View>(R.id.add_face_button).setOnClickListener { open(AddFaceFeatureActivity::class.java) }
        requireViewById<android.view.View>(R.id.verify_button).setOnClickListener { open(FaceVerificationActivity::class.java) }
        requireViewById<android.view.View>(R.id.liveness_button).setOnClickListener { open(LivenessDetectActivity::class.java) }
    }
}
