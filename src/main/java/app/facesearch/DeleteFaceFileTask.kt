/*
 * Suspend task that deletes the stored face record whose face ID equals fileName, using the face
 * DAO of image2FaceFeature.
 */
package app.facesearch

import com.ai.face.faceSearch.search.Image2FaceFeature
import kotlinx.coroutines.CoroutineScope

class DeleteFaceFileTask(val image2FaceFeature: Image2FaceFeature, val fileName: String) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        image2FaceFeature.faceDao.deleteByFaceId(fileName)
    }
}
