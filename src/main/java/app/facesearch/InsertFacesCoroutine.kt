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
        val dao = manager.faceDao as FaceDao_Impl
        dao.__db.assertNotSuspendingTransaction()
        dao.__db.beginTransaction()
        try {
            dao.__insertionAdapterOfFaceEntry.insertAndReturnIdsList(faces)
            dao.__db.setTransactionSuccessful()
        } finally {
            dao.__db.endTransaction()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
