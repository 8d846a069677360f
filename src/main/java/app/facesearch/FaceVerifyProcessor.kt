/*
 * Decides the verification outcome each time a result arrives. The first call starts the timer. A
 * similarity above the threshold after more than 100 ms reports a match. Reaching
 * compareDurationTime reports a non-match. Before that, from 1 s onward, tip -4 is sent. The
 * failed flag makes sure only one outcome is reported.
 */
package app.facesearch

import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.LivenessVerifyProcess

class FaceVerifyProcessor(
    faceProcessBuilder: FaceProcessBuilder,
) : LivenessVerifyProcess(faceProcessBuilder) {


    override fun onResult() {

        if (compareStartTime == 0L) {
            compareStartTime = System.currentTimeMillis()
        }
        // Without a callback there is nothing to report, and nothing else happens.
        val callback = processCallback ?: return
        if (maxSimilarityScore > builder.threshold && System.currentTimeMillis() - compareStartTime > 100) {
            if (!isFail) {
                isFail = true
                callback.onVerifyMatched(true, maxSimilarityScore, silentLivenessScore, sampleBitmap)
            }
            // This returns even when a result was already reported, so a high similarity never
            // falls through to the timeout checks.
            return
        }

        if (System.currentTimeMillis() - compareStartTime > builder.compareDurationTime) {
            if (!isFail) {
                isFail = true
                callback.onVerifyMatched(false, maxSimilarityScore, silentLivenessScore, sampleBitmap)
            }
        } else if (System.currentTimeMillis() - compareStartTime > 999) {
            callback.onProcessTips(-4)
        }
    }
}
