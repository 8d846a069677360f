/*
 * Binds a FaceEntry to Room's insert-or-replace statement in the column order faceID, tag, group,
 * embedding, updateTime. A null string or null embedding is bound as SQL NULL. The embedding is
 * packed as big-endian floats into a fixed-size blob that FaceRecordQuery reads back.
 */
package app.facesearch;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.nio.ByteBuffer;

public final class MatchManyLogInsertAdapter extends EntityInsertionAdapter<FaceEntry> {
    public MatchManyLogInsertAdapter(RoomDatabase roomDatabase) {
        super(roomDatabase);
    }

    @Override // androidx.room.EntityInsertionAdapter
    public final void bind(SupportSQLiteStatement supportSQLiteStatement, FaceEntry entry) {
        byte[] blob;
        if (entry.faceId == null) {
            supportSQLiteStatement.bindNull(1);
        } else {
            supportSQLiteStatement.bindString(1, entry.faceId);
        }
        if (entry.tag == null) {
            supportSQLiteStatement.bindNull(2);
        } else {
            supportSQLiteStatement.bindString(2, entry.tag);
        }
        if (entry.group == null) {
            supportSQLiteStatement.bindNull(3);
        } else {
            supportSQLiteStatement.bindString(3, entry.group);
        }
        float[] embedding = entry.embedding;
        if (embedding == null) {
            blob = null;
        } else {
            // 固定 768 字节（192 个 float）
            ByteBuffer buffer = ByteBuffer.allocate(768);
            buffer.asFloatBuffer().put(embedding);
            blob = buffer.array();
        }
        if (blob == null) {
            supportSQLiteStatement.bindNull(4);
        } else {
            supportSQLiteStatement.bindBlob(4, blob);
        }
        supportSQLiteStatement.bindLong(5, entry.updateTime);
    }

    @Override // androidx.room.SharedSQLiteStatement
    public final String createQuery() {
        // On a key conflict the existing row is replaced instead of the insert failing.
        return "INSERT OR REPLACE INTO `match_many_log` (`faceID`,`tag`,`group`,`embedding`,`updateTime`) VALUES (?,?,?,?,?)";
    }
}
