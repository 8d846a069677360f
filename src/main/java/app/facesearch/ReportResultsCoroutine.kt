/*
 * Reports a finished search. It logs the library size and elapsed time and passes the matched
 * results, without their bitmaps, to onFaceMatched. Match feedback is played only when there was
 * at least one match.
 */
package app.facesearch

import android.graphics.Bitmap
import com.ai.face.faceSearch.utils.FaceSearchResult

suspend fun ReportResultsCoroutine(
    startTimeMs: Long,
    controller: DefaultSearchEngine,
    everyResults: List<Pair<FaceSearchResult, Bitmap>>,
    bitmap: Bitmap,
) {
    // startTimeMs must come from System.currentTimeMillis for this difference to be meaningful.
    val elapsed = System.currentTimeMillis() - startTimeMs
    controller.searchProcessBuilder.callBack
        .onLog(
            "Faces:${controller.faceLibList.size}, Time:${elapsed}ms",
        )
    controller.searchProcessBuilder.callBack.onFaceMatched(everyResults.map { it.first }, bitmap, 0f)

    if (everyResults.isNotEmpty()) {
        FaceEnvGuard.getInstance(controller.searchProcessBuilder.context, true)
        FaceEnvGuard.checkEnvironment(controller.searchProcessBuilder.context, null)
    }
}
