/*
 * Deletes a FaceEntry's row by its face ID.
 */
package app.facesearch;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Only the primary key is bound, so the entry's other fields play no part in which row is deleted.
 */
public final class MatchManyLogDeleteAdapter extends EntityDeletionOrUpdateAdapter<FaceEntry> {
    public MatchManyLogDeleteAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM `match_many_log` WHERE `faceID` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, FaceEntry entry) {
        // Fills the single placeholder; faceId is @NonNull, as bindString needs a value.
        statement.bindString(1, entry.faceId);
    }
}
