/*
 * Shared statement that deletes the rows of one face ID (bound as parameter 1).
 */
package app.facesearch;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class DeleteByFaceIdStatement extends SharedSQLiteStatement {
    public DeleteByFaceIdStatement(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM match_many_log WHERE faceID = ?";
    }
}
