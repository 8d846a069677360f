/*
 * Runs a prepared Room query and maps each row into a FaceEntry. Column positions are looked up by
 * name once. Each row's nullable strings and embedding blob are then read, and the blob is decoded
 * as big-endian floats, the same layout MatchManyLogInsertAdapter writes. The cursor is closed and
 * the statement released in finally.
 */
package app.facesearch;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class FaceRecordQuery implements Callable {
    public final MatchManyLogDao dao;
    public final RoomSQLiteQuery statement;

    public FaceRecordQuery(MatchManyLogDao dao, RoomSQLiteQuery roomSQLiteQuery) {
        this.dao = dao;
        this.statement = roomSQLiteQuery;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        Cursor queryCursor = DBUtil.query(this.dao.database, this.statement, false, null);
        try {
            // Each lookup throws if the query result lacks that column, so the query must select
            // all five.
            int faceIdIndex = CursorUtil.getColumnIndexOrThrow(queryCursor, "faceID");
            int tagIndex = CursorUtil.getColumnIndexOrThrow(queryCursor, "tag");
            int groupIndex = CursorUtil.getColumnIndexOrThrow(queryCursor, "group");
            int embeddingIndex = CursorUtil.getColumnIndexOrThrow(queryCursor, "embedding");
            int updateTimeIndex = CursorUtil.getColumnIndexOrThrow(queryCursor, "updateTime");
            ArrayList arrayList = new ArrayList(queryCursor.getCount());
            while (queryCursor.moveToNext()) {
                String faceId = queryCursor.isNull(faceIdIndex) ? null : queryCursor.getString(faceIdIndex);
                String tag = queryCursor.isNull(tagIndex) ? null : queryCursor.getString(tagIndex);
                String group = queryCursor.isNull(groupIndex) ? null : queryCursor.getString(groupIndex);
                byte[] blob = queryCursor.isNull(embeddingIndex) ? null : queryCursor.getBlob(embeddingIndex);
                float[] embedding;
                if (blob == null) {
                    embedding = null;
                } else {
                    FloatBuffer floatBuffer = ByteBuffer.wrap(blob).asFloatBuffer();
                    // The array length follows the blob size: 768 bytes give 192 floats, and
                    // trailing bytes beyond a multiple of 4 are dropped.
                    embedding = new float[floatBuffer.limit()];
                    floatBuffer.get(embedding);
                }
                long updateTime = queryCursor.getLong(updateTimeIndex);
                arrayList.add(new FaceEntry(faceId, embedding, updateTime, tag, group));
            }
            return arrayList;
        } finally {
            // Both steps run even when decoding throws, so the cursor and statement are returned
            // on every path.
            queryCursor.close();
            this.statement.release();
        }
    }
}
