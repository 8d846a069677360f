/*
 * Updates a FaceEntry's row by its face ID, binding the columns the way MatchManyLogInsertAdapter
 * does.
 */
package app.facesearch;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class MatchManyLogUpdateAdapter extends EntityDeletionOrUpdateAdapter<FaceEntry> {
    /**
     * Parameters 1 to 5 of the query are the SET columns in the order listed, and they are left to
     * this adapter's bind.
     */
    private final MatchManyLogInsertAdapter columns;

    public MatchManyLogUpdateAdapter(RoomDatabase database) {
        super(database);
        columns = new MatchManyLogInsertAdapter(database);
    }

    @Override
    public String createQuery() {
        // OR ABORT makes a constraint failure abort this statement.
        return "UPDATE OR ABORT `match_many_log` SET `faceID` = ?,`tag` = ?,`group` = ?,`embedding` = ?,`updateTime` = ? WHERE `faceID` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, FaceEntry entry) {
        columns.bind(statement, entry);
        // Parameter 6 is the WHERE key; it is the same faceId that is bound as the SET value, so
        // an update keeps the row under its ID.
        statement.bindString(6, entry.faceId);
    }
}
