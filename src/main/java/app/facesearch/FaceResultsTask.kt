/*
 * Posts the faces of one frame (boxes and angle messages) to the callback, and tip 2 when some of
 * them are searched.
 */
package app.facesearch

import android.graphics.Bitmap
import com.ai.face.faceSearch.utils.FaceSearchResult

class FaceResultsTask(
    private val processor: FaceSearchProcessor,
    private val results: List<FaceSearchResult>,
    private val matchedFaces: List<Pair<FaceSearchResult, Bitmap>>,
) {
    fun execute() {
        processor.processBuilder2.callBack.onFaceDetected(results)
        if (matchedFaces.isNotEmpty()) processor.processBuilder2.callBack.onProcessTips(2)
    }
}
