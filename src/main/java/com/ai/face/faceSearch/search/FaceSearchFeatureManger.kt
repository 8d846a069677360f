/*
 * Wraps the match_many_log table behind a per-process singleton for storing, reading, counting and
 * clearing face features. Reads and the single insert run synchronously on the caller's thread,
 * through raw Room queries and a manual transaction on the MatchManyLogDao view of the DAO.
 * Clearing, deleting and bulk inserts are handed to tasks launched on the IO dispatcher and return
 * at once. Stored embeddings are float arrays: incoming feature strings pass through
 * EmbeddingLoader.parseFeature, and outgoing ones pass through EmbeddingLoader.formatFeature.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import android.database.Cursor

import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil

import java.nio.ByteBuffer
import java.nio.FloatBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.facesearch.ClearFaceDatabaseTask
import app.facesearch.EmbeddingInsertTask
import app.facesearch.EmbeddingLoader
import app.facesearch.FaceDao
import app.facesearch.FaceDatabase
import app.facesearch.FaceEntry
import app.facesearch.DeleteFaceByIdTask
import app.facesearch.InsertFacesCoroutine
import app.facesearch.MatchManyLogDao

class FaceSearchFeatureManger private constructor(context: Context) {

    val faceDao: FaceDao

    init {
        // The constructor's context is not stored; only its application context is used to reach
        // the database.
        faceDao = FaceDatabase.getInstance(context.applicationContext).matchManyLogDao()
    }

    companion object {

        @Volatile
        private var instance: FaceSearchFeatureManger? = null

        @JvmStatic
        fun getInstance(context: Context): FaceSearchFeatureManger {
            // Double-checked under the class lock, so only the first caller builds the manager,
            // and that caller's context opens the DAO for all later calls.
            if (instance == null) {
                synchronized(FaceSearchFeatureManger::class.java) {
                    if (instance == null) {
                        instance =
                            FaceSearchFeatureManger(context)
                    }
                }
            }
            return instance!!
        }
    }


    fun clearAllFaceFaceFeature() {
        CoroutineScope(Dispatchers.IO).launch(block = ClearFaceDatabaseTask(this))
    }

    /**
     * 查询所有的 人脸特征 数据
     */
    fun queryAllFaceFaceFeature(): MutableList<FaceSearchFeature> {
        // Synchronous full-table read; an empty table yields an empty list, and an entry is
        // skipped only if transform returns null.
        val allFaces = faceDao.loadAll()
        val features: MutableList<FaceSearchFeature> = mutableListOf()
        if (allFaces.isNotEmpty()) {
            for (face in allFaces) {
                val feature = transform(face)
                if (feature != null) features.add(feature)
            }
        }
        return features
    }

    /**
     * 根据 faceID 查找人脸特征数据
     */
    fun queryFaceFeatureByID(faceID: String): FaceSearchFeature? {
        // The cast throws ClassCastException if the DAO is not a MatchManyLogDao; the query below
        // uses its db directly.
        val dao = faceDao as MatchManyLogDao
        // One bind argument; only the first matching row is read, so a duplicate faceID returns
        // whichever row SQLite yields first.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM match_many_log WHERE faceID = ?", 1)
        query.bindString(1, faceID)
        dao.database.assertNotSuspendingTransaction()
        val cursor: Cursor = DBUtil.query(dao.database, query, false, null)
        val face: FaceEntry? = try {
            // Column indexes are resolved before moving the cursor, so a missing column throws
            // even when no row matches.
            val faceIDIndex = CursorUtil.getColumnIndexOrThrow(cursor, "faceID")
            val tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag")
            val groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "group")
            val embeddingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "embedding")
            val updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime")
            if (cursor.moveToFirst()) {
                val id = if (cursor.isNull(faceIDIndex)) null else cursor.getString(faceIDIndex)
                val tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                val group = if (cursor.isNull(groupIndex)) null else cursor.getString(groupIndex)
                val bytes = if (cursor.isNull(embeddingIndex)) null else cursor.getBlob(embeddingIndex)
                // 特征以 float 数组的字节形式存储
                val embedding = if (bytes == null) null else {
                    // ByteBuffer.wrap reads big-endian by default, and limit() counts whole
                    // floats, so a 512-byte blob gives 128 values and trailing bytes short of four
                    // are ignored.
                    val buffer: FloatBuffer = ByteBuffer.wrap(bytes).asFloatBuffer()
                    val values = FloatArray(buffer.limit())
                    buffer.get(values)
                    values
                }
                val updateTime = cursor.getLong(updateTimeIndex)
                FaceEntry(id, embedding, updateTime, tag, group)
            } else {
                null
            }
        } finally {
            // Runs on every path, including a failed column lookup, so the cursor is closed and
            // the pooled query released.
            cursor.close()
            query.release()
        }
        // A missing row gives null here, and transform passes it through as null.
        return transform(face)
    }

    /**
     * 实体转换. 人脸特征需要format处理
     * FaceEntry -> FaceSearchFeature
     */
    private fun transform(face: FaceEntry?): FaceSearchFeature? {
        if (face == null) return null

        return FaceSearchFeature().apply {
            faceID = face.faceID
            tag = face.tag
            group = face.group
            updateTime = face.updateTime
            // faceFeature receives EmbeddingLoader.formatFeature's output rather than the raw
            // float array.
            faceFeature = EmbeddingLoader.formatFeature(face.faceFeature)
        }
    }

    fun deleteFaceFaceFeature(faceID: String) {
        // Returns before the launched DeleteFaceByIdTask runs, so the caller cannot see its outcome.
        CoroutineScope(Dispatchers.IO).launch { DeleteFaceByIdTask(this@FaceSearchFeatureManger, faceID).execute() }
    }

    fun insertFaceFeature(
        faceID: String,
        faceFeature: String,
        updateTime: Long,
        tag: String?,
        group: String?,
    ) {
        val embedding = EmbeddingLoader.parseFeature(faceFeature)
        val entry = FaceEntry(
            faceID, embedding, updateTime, tag, group
        )
        // 把 faceData 插入 Face 库
        val dao = faceDao as MatchManyLogDao
        // Throws if called inside a suspending transaction; the insert itself runs on the caller's
        // thread.
        dao.database.assertNotSuspendingTransaction()
        dao.database.beginTransaction()
        try {
            dao.insertAdapter.insertAndReturnId(entry)
            // Without this mark, endTransaction in finally rolls the insert back, which is what
            // happens when insertAndReturnId throws.
            dao.database.setTransactionSuccessful()
        } finally {
            dao.database.endTransaction()
        }
    }

    fun insertFeatures(faceFeatures: MutableList<FaceSearchFeature>): Int {
        val faceLists = mutableListOf<FaceEntry>()

        if (faceFeatures.isNullOrEmpty().not()) {
            for (data in faceFeatures) {
                val embedding =
                    if (data?.faceID == null) null else EmbeddingLoader.parseFeature(
                        data.faceFeature
                    )

                // An entry is dropped for a null faceID or a null or empty parsed feature; a
                // missing tag or group becomes "default", and a non-positive updateTime becomes
                // the current time.
                val face = if (data?.faceID == null || embedding == null || embedding.isEmpty()) null
                else {
                    val tag = if (data.tag == null) "default" else data.tag
                    val group = if (data.group == null) "default" else data.group
                    val updateTime = if (data.updateTime <= 0L) System.currentTimeMillis()
                    else data.updateTime
                    FaceEntry(
                        data.faceID, embedding, updateTime, tag, group
                    )
                }

                if (null != face) faceLists.add(face)
            }
        }

        CoroutineScope(Dispatchers.IO).launch { EmbeddingInsertTask(this@FaceSearchFeatureManger, faceLists).insert() }
        // Counts accepted entries before the IO task inserts them: with three inputs, one with a
        // null faceID and one with an empty feature, this returns 1 even if the later insert
        // fails.
        return faceLists.size
    }

    fun insertFeatures(jsonStrList: String): Int {
        val faceLists = EmbeddingLoader.parseSearchEmbeddings(jsonStrList)
        CoroutineScope(Dispatchers.IO).launch { InsertFacesCoroutine(faceLists, this@FaceSearchFeatureManger) }
        // The parsed count is returned while the insert is still pending.
        return faceLists.size
    }

    fun getFaceSearchLibCount(): Int {
        // 统计人脸库中的记录数
        val dao = faceDao as MatchManyLogDao
        val query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM match_many_log", 0)
        dao.database.assertNotSuspendingTransaction()
        val cursor: Cursor = DBUtil.query(dao.database, query, false, null)
        try {
            // COUNT(*) returns one row; the 0 fallback covers a cursor with none.
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        } finally {
            cursor.close()
            query.release()
        }
    }

}
