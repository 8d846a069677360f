/*
 * Searches every face of one frame for DefaultSearchEngine: each face with all five landmarks is
 * aligned and scored against the face library, and the best entry above the threshold names it.
 * The boxes go to onFaceDetected and the matches to ReportResultsCoroutine, on the main thread.
 * With an empty library tip -1 is sent instead, and with a threshold outside 0.8 to 0.9 tip 5.
 */
package app.facesearch

import android.graphics.Bitmap
import com.ai.face.faceSearch.utils.FaceSearchResult
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DetectFacesCoroutine(
    faces: List<Face>,
    controller: DefaultSearchEngine,
    fullBitmap: Bitmap,
    startTimeMs: Long,
    bitmap: Bitmap,
) {
    try {
        if (!controller.liveEnabled) {
            withContext(Dispatchers.Main, ProcessTipsResetTask(controller))
            return
        }
        val threshold = controller.searchProcessBuilder.threshold
        if (threshold < 0.8f || threshold > 0.9f) {
            withContext(Dispatchers.Main) { NotifyTipCoroutine(controller) }
            return
        }
        val results = ArrayList<FaceSearchResult>(faces.size)
        val matched = ArrayList<Pair<FaceSearchResult, Bitmap>>()
        val landmarks = FloatArray(10)
        for (face in faces) {
            val result = FaceSearchResult(face.boundingBox, "", 0f, "", "")
            results.add(result)
            if (!FaceAligner.extractLandmarks(face, landmarks)) continue
            val crop = controller.faceAligner.alignFace(fullBitmap, landmarks)
            val embedding = controller.faceEngine.croppedBitmap2Embedding(crop)
            var best: FaceEntry? = null
            var bestScore = threshold
            for (entry in controller.faceLibList) {
                val score = controller.faceEngine.evaluateSimilarityByEmbedding(embedding, entry.embedding)
                if (score > bestScore) {
                    bestScore = score
                    best = entry
                }
            }
            if (best != null) {
                result.faceName = best.name
                result.faceScore = bestScore
                matched.add(Pair(result, crop))
            }
        }
        withContext(Dispatchers.Main) {
            controller.searchProcessBuilder.callBack.onFaceDetected(results)
            ReportResultsCoroutine(startTimeMs, controller, matched, bitmap)
        }
    } finally {
        controller.isBusy = false
    }
}
