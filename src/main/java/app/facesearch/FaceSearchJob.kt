/*
 * Scores one cropped face bitmap against every library entry and hands the best match to
 * SearchMatchTracker. PrepareSearchCoroutine and SearchMatchTracker run on the main thread, while
 * the embedding and similarity loop run on the caller's dispatcher. Errors are logged and
 * swallowed.
 */
package app.facesearch

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.ai.face.faceSearch.utils.FaceSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

suspend fun FaceSearchJob(session: SingleFaceSearchProcessor, bitmap: Bitmap) {
    try {
        withContext(Dispatchers.Main) { PrepareSearchCoroutine(session) }
        session.queryEmbedding = session.faceEngine.croppedBitmap2Embedding(bitmap)

        // Track the best match; with callBackAllMatch every match above the threshold is also collected
        var bestFace: FaceEntry? = session.faceLibList.firstOrNull()
        var bestScore = 0f

        session.faceLibList.forEach { it ->
            val score = session.faceEngine.evaluateSimilarityByEmbedding(session.queryEmbedding, it.embedding)
            if (score > session.processBuilder3.threshold) {
                if (score > bestScore) {
                    bestScore = score
                    bestFace = it
                }
                if (session.processBuilder3.callBackAllMatch) {
                    // Entries are merged by name, keeping the highest score: with threshold 0.8
                    // and scores 0.85 then 0.9 for one name, the buffer holds one entry at 0.9.
                    val item = session.allMatches.find { x -> x.faceName == it.name }
                    if (item != null) {
                        if (score > item.faceScore) {
                            item.faceScore = score
                        }
                    } else {
                        session.allMatches.add(
                            FaceSearchResult(
                                Rect(), it.name, score, it.faceId, it.faceBitmap
                            )
                        )
                    }
                }
            }
        }
        withContext(Dispatchers.Main) {
            SearchMatchTracker(session, Ref.FloatRef().also { it.element = bestScore }, Ref.ObjectRef<Any?>().also { it.element = bestFace }).update()
        }
    } catch (e: Exception) {
        Log.e("FaceSearch", "Search error in Coroutine", e)
    } finally {
        // Runs after success or failure, so isBusy and processing are always cleared and the next
        // frame can be accepted.
        session.isBusy = false
        session.processing = false
    }
}
