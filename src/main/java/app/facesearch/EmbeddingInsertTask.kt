/*
 * Inserts all embeddings through the feature manager's DAO within one database transaction. Any
 * exception, including a failed cast to FaceDaoImpl, is printed and swallowed.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

class EmbeddingInsertTask(
    private val featureManager: FaceSearchFeatureManger,
    private val embeddings: ArrayList<Any>,
) {

    fun insert() {
        try {
            val dao = featureManager.faceDao as FaceDaoImpl
            // Insert all embeddings within a single transaction
            dao.db.assertNotSuspendingTransaction()
            dao.db.beginTransaction()
            try {
                dao.insertAdapter.insertAndReturnIdsList(embeddings)
                dao.db.setTransactionSuccessful()
            } finally {
                // endTransaction runs even on failure; without setTransactionSuccessful it rolls
                // back every insert.
                dao.db.endTransaction()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
