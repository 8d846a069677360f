/*
 * Deletes the stored records for one faceId through the feature manager's DAO, cast to
 * MatchManyLogDao.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

class DeleteFaceByIdTask(
    private val featureManager: FaceSearchFeatureManger,
    private val faceId: String
) {
    private val dao
        get() = featureManager.faceDao as MatchManyLogDao

    fun execute() {
        dao.deleteByFaceId(faceId)
    }
}
