/*
 * Turns one frame's detected faces into search results. Each face gets a result entry, and
 * near-frontal faces are aligned into crops. Results are posted on the main thread before name
 * matching runs. The processor's aligner and landmarks are reused for every face, and processing
 * is cleared at the end whatever happens.
 */
package app.facesearch

import android.graphics.Bitmap

import com.ai.face.faceSearch.utils.FaceSearchResult
import com.ai.face.lib.R
import com.google.mlkit.vision.face.Face

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FaceResultBuilder(
    private val faces: List<Face>,
    private val processor: FaceSearchProcessor,
    private val sourceBitmap: Bitmap,
    private val timestamp: Long,
    private val frameBitmap: Bitmap
)  {

    suspend fun build() {
        try {
            val matchedFaces = ArrayList<Pair<FaceSearchResult, Bitmap>>()
            val results: MutableList<FaceSearchResult> = ArrayList(faces.size)
            for (face in faces) {
                // Every face gets an empty result holding its bounding box, so results has one
                // entry per face even when the face is skipped.
                val result = FaceSearchResult(face.boundingBox, "", 0f, "", "")
                // Faces turned more than 16 degrees are reported but not matched
                val tooLargeAngle =
                    abs(face.headEulerAngleY) > 16f || abs(face.headEulerAngleX) > 16f
                if (tooLargeAngle) {
                    result.setMessage(
                        processor.processBuilder2.context.getString(R.string.face_search_angle_too_large)
                    )
                }
                results.add(result)
                if (tooLargeAngle) {
                    continue
                }
                // landmarks is shared, so it must be written before alignFace reads it.
                // A null crop leaves the face without a match.
                FaceAligner.extractLandmarks(face, processor.landmarks)
                val aligned = processor.faceAligner.alignFace(sourceBitmap, processor.landmarks)
                if (aligned != null) {
                    matchedFaces.add(Pair(result, aligned))
                }
            }
            withContext(Dispatchers.Main) {
                FaceResultsTask(processor, results, matchedFaces).execute()
            }
            // Without liveness, name matching is skipped and only tips are shown.
            if (!processor.liveEnabled) {
                withContext(Dispatchers.Main) {
                    ProcessTipsTask(processor).run()
                }
                return
            }
            if (matchedFaces.isNotEmpty()) {
                FaceSearchProcessor.matchFaceNames(
                    processor, matchedFaces, timestamp, frameBitmap
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Reset here so the next frame can be processed even after an exception.
            processor.processing = false
        }
    }
}
