/*
 * Turns a finished search into callbacks. It logs the number of faces and the time since
 * startTimeMs. It passes the results that have a name and a positive score, along with the frame
 * bitmap, to onFaceMatched. When any raw result exists, it resets and then re-saves the search
 * log.
 */
package app.facesearch

import android.graphics.Bitmap
import android.text.TextUtils
import com.ai.face.faceSearch.utils.FaceSearchResult

class FaceSearchResultHandler(
    private val startTimeMs: Long,
    private val controller: FaceSearchProcessor,
    private val results: List<Pair<FaceSearchResult, *>>,
    private val bitmap: Bitmap,
) {
    fun handle() {
        val cost = System.currentTimeMillis() - startTimeMs
        controller.processBuilder2.callBack.onLog("Faces:${controller.faceLibList.size}, Time:${cost}ms")
        // Destructuring keeps only the first element of each pair; the second element is ignored.
        val resultList = results.map { (result) -> result }
        val list = mutableListOf<FaceSearchResult>()
        for (match in resultList) {
            if (TextUtils.isEmpty(match.faceName)) {
                continue
            }
            // The score must be strictly above zero, so entries scoring exactly 0 are dropped.
            if (match.faceScore > 0f) {
                list.add(match)
            }
        }


        controller.processBuilder2.callBack.onFaceMatched(
            list,
            bitmap,
            0f,
        )
        // This checks the unfiltered results, so the log is saved even when every entry was
        // filtered out.
        if (results.isNotEmpty()) {
            FaceEnvGuard.getInstance(controller.processBuilder2.context, true)
            FaceEnvGuard.checkEnvironment(controller.processBuilder2.context, null)
        }
    }
}
