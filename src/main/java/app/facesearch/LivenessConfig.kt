/*
 * Liveness settings shared by every session; LivenessVerifyProcess reads the motion mode per frame.
 */
package app.facesearch

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode

object LivenessConfig {
    @JvmStatic
    var motionLivenessMode: MotionLivenessMode = MotionLivenessMode.ACCURACY
}
