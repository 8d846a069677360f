/*
 * Converts face features between their string form and float arrays. A feature string is the
 * Base64 (no wrap) of the floats written big-endian, four bytes each, the same layout that the
 * match_many_log embedding blob uses. parseSearchEmbeddings reads a JSON array of stored features
 * ({faceID, faceFeature, tag, group, updateTime}) for a bulk import.
 */
package app.facesearch

import android.util.Base64
import org.json.JSONArray
import java.nio.ByteBuffer

object EmbeddingLoader {

    @JvmStatic
    fun convertFloatArrayToBase64(embedding: FloatArray): String {
        val buffer = ByteBuffer.allocate(embedding.size * 4)
        buffer.asFloatBuffer().put(embedding)
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
    }

    @JvmStatic
    fun formatFeature(embedding: FloatArray?): String {
        return if (embedding == null) "" else convertFloatArrayToBase64(embedding)
    }

    /** The floats of a feature string, or null when it is empty or not Base64 of whole floats. */
    @JvmStatic
    fun parseFeature(faceFeature: String?): FloatArray? {
        if (faceFeature.isNullOrEmpty()) return null
        val bytes = try {
            Base64.decode(faceFeature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (bytes.isEmpty() || bytes.size % 4 != 0) return null
        val floats = FloatArray(bytes.size / 4)
        ByteBuffer.wrap(bytes).asFloatBuffer().get(floats)
        return floats
    }

    /** The reference feature of a verification; an empty array when none is given or it is not one. */
    @JvmStatic
    fun loadEmbedding(faceFeature: String?): FloatArray {
        return parseFeature(faceFeature) ?: FloatArray(0)
    }

    /**
     * Entries without a faceID or a readable feature are dropped; a missing tag or group becomes
     * "default" and a missing updateTime the current time. Input that is not a JSON array gives an
     * empty list.
     */
    @JvmStatic
    fun parseSearchEmbeddings(json: String?): ArrayList<FaceEntry> {
        val faces = ArrayList<FaceEntry>()
        val array = try {
            JSONArray(json ?: return faces)
        } catch (e: Exception) {
            return faces
        }
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val faceID = item.optString("faceID")
            val embedding = parseFeature(item.optString("faceFeature"))
            if (faceID.isEmpty() || embedding == null) continue
            val updateTime = item.optLong("updateTime")
            faces.add(
                FaceEntry(
                    faceID, embedding,
                    if (updateTime > 0) updateTime else System.currentTimeMillis(),
                    item.optString("tag").ifEmpty { "default" },
                    item.optString("group").ifEmpty { "default" }
                )
            )
        }
        return faces
    }
}
