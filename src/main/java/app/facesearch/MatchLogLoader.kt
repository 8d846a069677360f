/*
 * Runs a query for every row of match_many_log through Room's coroutine helper and stores the
 * result in the repository's faceLibList.
 */
package app.facesearch

import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil

class MatchLogLoader(
    private val repository: FaceSearchProcess
) {
    suspend fun load() {
        // The cast throws ClassCastException if faceDao is not a MatchManyLogDao.
        val dao = repository.faceDao as MatchManyLogDao
        val query = RoomSQLiteQuery.acquire("SELECT * FROM match_many_log", 0)
        val signal = DBUtil.createCancellationSignal()
        repository.faceLibList = CoroutinesRoom.execute(dao.database, false, signal!!, FaceRecordQuery(dao, query)) as List<FaceEntry>
    }
}
