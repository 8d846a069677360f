/*
 * Clears all rows through the feature's DAO, cast to MatchManyLogDao.
 */
package app.facesearch

import com.ai.face.faceSearch.search.Image2FaceFeature

class FaceDaoClearTask(
    private val feature: Image2FaceFeature
) {
    fun execute() {
        (feature.faceDao as MatchManyLogDao).clearAll()
    }
}
