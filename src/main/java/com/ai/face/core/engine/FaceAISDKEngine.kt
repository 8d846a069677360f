/*
 * The SDK's face engine: turns an aligned face crop into a feature and scores two features.
 * The real embedding model is a native library that is not to be had here, so this engine
 * computes a fixed-length feature from the crop's own pixels instead: the crop is split into an
 * 8x8 grid, the mean red, green and blue of each cell give 192 values, and these are centred on
 * their mean and scaled to unit length. Similarity is the cosine of two features, so the same face
 * cropped twice scores near 1 and faces of other shapes or colours score lower. Feature strings are
 * the Base64 form that EmbeddingLoader reads and writes.
 */
package com.ai.face.core.engine

import android.content.Context
import android.graphics.Bitmap
import app.facesearch.EmbeddingLoader
import kotlin.math.sqrt

@Suppress("UNUSED_PARAMETER")
class FaceAISDKEngine private constructor(context: Context) {

    companion object {
        const val FEATURE_SIZE = 192
        private const val GRID = 8

        @Volatile
        private var instance: FaceAISDKEngine? = null

        @JvmStatic
        fun getInstance(context: Context): FaceAISDKEngine {
            return instance ?: synchronized(this) {
                instance ?: FaceAISDKEngine(context).also { instance = it }
            }
        }
    }

    /** The feature of an aligned face crop, FEATURE_SIZE floats of unit length (all 0 for a flat crop). */
    fun croppedBitmap2Embedding(bitmap: Bitmap): FloatArray {
        val w = bitmap.width
        val h = bitmap.height
        val sums = DoubleArray(FEATURE_SIZE)
        val counts = IntArray(GRID * GRID)
        val row = IntArray(w)
        for (y in 0 until h) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1)
            val cy = y * GRID / h
            for (x in 0 until w) {
                val cell = cy * GRID + x * GRID / w
                val p = row[x]
                sums[cell * 3] += ((p shr 16) and 0xFF).toDouble()
                sums[cell * 3 + 1] += ((p shr 8) and 0xFF).toDouble()
                sums[cell * 3 + 2] += (p and 0xFF).toDouble()
                counts[cell]++
            }
        }
        for (i in 0 until FEATURE_SIZE) {
            if (counts[i / 3] > 0) sums[i] /= counts[i / 3]
        }
        val mean = sums.average()
        var norm = 0.0
        for (i in 0 until FEATURE_SIZE) {
            sums[i] -= mean
            norm += sums[i] * sums[i]
        }
        norm = sqrt(norm)
        return FloatArray(FEATURE_SIZE) { if (norm > 0) (sums[it] / norm).toFloat() else 0f }
    }

    /** The feature of an aligned face crop as a feature string. */
    fun croppedBitmap2Feature(bitmap: Bitmap): String? {
        return EmbeddingLoader.convertFloatArrayToBase64(croppedBitmap2Embedding(bitmap))
    }

    /** Cosine of two features; 0 when their lengths differ or either is all 0. */
    fun evaluateSimilarityByEmbedding(embedding1: FloatArray, embedding2: FloatArray): Float {
        if (embedding1.size != embedding2.size || embedding1.isEmpty()) return 0f
        var dot = 0.0
        var n1 = 0.0
        var n2 = 0.0
        for (i in embedding1.indices) {
            dot += embedding1[i] * embedding2[i]
            n1 += embedding1[i] * embedding1[i]
            n2 += embedding2[i] * embedding2[i]
        }
        if (n1 == 0.0 || n2 == 0.0) return 0f
        return (dot / sqrt(n1 * n2)).toFloat()
    }

    fun evaluateFaceSimiByBitmap(faceBitmap1: Bitmap, faceBitmap2: Bitmap): Float {
        return evaluateSimilarityByEmbedding(
            croppedBitmap2Embedding(faceBitmap1),
            croppedBitmap2Embedding(faceBitmap2)
        )
    }

    /** Cosine of two feature strings; 0 when either is not a feature. */
    fun evaluateFaceSimiByFeature(faceFeature1: String, faceFeature2: String): Float {
        return evaluateSimilarityByEmbedding(
            EmbeddingLoader.loadEmbedding(faceFeature1),
            EmbeddingLoader.loadEmbedding(faceFeature2)
        )
    }

    /** Decodes a feature string; throws IllegalArgumentException when it is not one. */
    fun faceFeature2Array(faceFeature: String): FloatArray {
        return EmbeddingLoader.parseFeature(faceFeature)
            ?: throw IllegalArgumentException("not a face feature")
    }

    /** Drops the shared instance; the next getInstance makes a fresh one. */
    fun release() {
        synchronized(FaceAISDKEngine) {
            if (instance === this) instance = null
        }
    }
}
