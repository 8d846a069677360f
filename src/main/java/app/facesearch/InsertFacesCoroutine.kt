/*
 * Batch-inserts face entries in one transaction through the DAO implementation. endTransaction in
 * finally rolls back unless setTransactionSuccessful was reached, and any exception is printed and
 * swallowed.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

suspend fun InsertFacesCoroutine(
    faces: ArrayList<FaceEntry>,
    manager: FaceSearchFeatureManger,
) {
    try {
        val dao = manager.faceDao as MatchManyLogDao
        dao.database.assertNotSuspendingTransaction()
        dao.database.beginTransaction()
        try {
            dao.insertAdapter.insertAndReturnIdsList(faces)
            dao.database.setTransactionSuccessful()
        } finally {
            dao.database.endTransaction()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
