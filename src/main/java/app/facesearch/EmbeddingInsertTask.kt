/*
 * Inserts all embeddings through the feature manager's DAO within one database transaction. Any
 * exception, including a failed cast to FaceDaoImpl, is printed and swallowed.
 */
package app.facesearch

import com.ai.face.faceSearch.search.FaceSearchFeatureManger

class EmbeddingInsertTask(
    private val featureManager: FaceSearchFeatureManger,
    private val embeddings: List<FaceEntry>,
) {

    fun insert() {
        try {
            val dao = featureManager.faceDao as MatchManyLogDao
            // Insert all embeddings within a single transaction
            dao.database.assertNotSuspendingTransaction()
            dao.database.beginTransaction()
            try {
                dao.insertAdapter.insertAndReturnIdsList(embeddings)
                dao.database.setTransactionSuccessful()
            } finally {
                // endTransaction runs even on failure; without setTransactionSuccessful it rolls
                // back every insert.
                dao.database.endTransaction()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
