/*
 * The face library's DAO; MatchManyLogDao implements it.
 */
package app.facesearch;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FaceDao {
    /**
     * Runs synchronously and returns every row; an empty table gives an empty list.
     */
    @Query("SELECT * FROM match_many_log")
    List<FaceEntry> loadAll();

    /**
     * A face ID with no row deletes nothing.
     */
    @Query("DELETE FROM match_many_log WHERE faceID = ?")
    void deleteByFaceId(String faceId);

    @Query("DELETE FROM match_many_log")
    void clearAll();
}
