/*
 * Reads, deletes and clears rows of the match_many_log table through Room. The constructor builds
 * reusable statement holders from one database, and both write methods share one pattern: acquire
 * the holder's statement, run it inside a transaction, then release it in a finally block. loadAll
 * turns each row into a FaceEntry, decoding the embedding blob into a float array. Every method
 * first asserts that it is not inside a suspending transaction.
 */
package app.facesearch;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ai.face.core.db.DatabaseManger;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public final class MatchManyLogDao implements FaceDao {
    public final RoomDatabase database;
    public final MatchManyLogInsertAdapter insertAdapter;
    public final DeleteByFaceIdStatement deleteByFaceIdStatement;
    public final ClearAllStatement clearAllStatement;

    public MatchManyLogDao(DatabaseManger manger) {
        database = manger;
        insertAdapter = new MatchManyLogInsertAdapter(manger);
        new MatchManyLogDeleteAdapter(manger);
        new MatchManyLogUpdateAdapter(manger);
        deleteByFaceIdStatement = new DeleteByFaceIdStatement(manger);
        clearAllStatement = new ClearAllStatement(manger);
    }

    //查询所有记录
    public final ArrayList loadAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM match_many_log", 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        ArrayList list;
        try {
            // Looking up column indexes by name fails right away with an exception if the table
            // lacks any of these columns.
            int faceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "faceID");
            int tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
            int groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "group");
            int embeddingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "embedding");
            int updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime");
            // The list is presized to the cursor's row count, so an empty table returns an empty
            // list rather than null.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String faceId = cursor.isNull(faceIdIndex) ? null : cursor.getString(faceIdIndex);
                String tag = cursor.isNull(tagIndex) ? null : cursor.getString(tagIndex);
                String group = cursor.isNull(groupIndex) ? null : cursor.getString(groupIndex);
                byte[] embeddingBytes;
                if (cursor.isNull(embeddingIndex)) {
                    embeddingBytes = null;
                } else {
                    embeddingBytes = cursor.getBlob(embeddingIndex);
                }
                // 将 BLOB 转换为 float 数组
                float[] embedding;
                if (embeddingBytes == null) {
                    embedding = null;
                } else {
                    // The wrapped buffer is big-endian, so each 4 bytes make one float: a 512-byte
                    // blob gives 128 floats, and 1 to 3 trailing bytes are dropped.
                    FloatBuffer buffer = ByteBuffer.wrap(embeddingBytes).asFloatBuffer();
                    embedding = new float[buffer.limit()];
                    buffer.get(embedding);
                }
                long updateTime = cursor.getLong(updateTimeIndex);
                list.add(new FaceEntry(faceId, embedding, updateTime, tag, group));
            }
        } finally {
            // Closing the cursor and returning the query to Room's pool happen even when a row
            // fails to decode.
            cursor.close();
            query.release();
        }
        return list;
    }

    //通过faceID删除记录
    public final void deleteByFaceId(String faceId) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = deleteByFaceIdStatement.acquire();
        // A null faceId is bound as SQL NULL, not as a string, to the statement's first parameter.
        if (faceId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, faceId);
        }
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            // If executeUpdateDelete throws, the transaction ends without being marked successful
            // and is rolled back; the statement is still released for reuse.
            database.endTransaction();
            deleteByFaceIdStatement.release(statement);
        }
    }

    //删除所有记录
    public final void clearAll() {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = clearAllStatement.acquire();
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            // As in deleteByFaceId, a failure rolls back the clear, and the statement is handed
            // back either way.
            database.endTransaction();
            clearAllStatement.release(statement);
        }
    }
}
