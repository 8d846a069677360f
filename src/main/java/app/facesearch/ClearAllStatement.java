/*
 * Shared statement that deletes every row of match_many_log.
 */
package app.facesearch;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class ClearAllStatement extends SharedSQLiteStatement {
    public ClearAllStatement(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM match_many_log";
    }
}
