/*
 * Stand-in for the native silent-liveness model (com.norlanex.engine, native code and model not to
 * be had). Not a trained model: the score is the mean luminance gradient (|dx| + |dy|) of the NV21
 * frame's Y plane inside the face box, divided by 12 and capped at 1, so a flat picture (a print
 * or a plain drawing) scores low and a finely textured face scores high. loadModel answers 0 when
 * it has an AssetManager; after destroy, or before loading, detect answers 0.
 */
package com.norlanex.engine

import android.content.res.AssetManager
import kotlin.math.abs

class LiveDetector {
    private var loaded = false

    fun loadModel(assetManager: AssetManager?): Int {
        loaded = assetManager != null
        return if (loaded) 0 else -1
    }

    fun detect(yuv: ByteArray, width: Int, height: Int, orientation: Int, box: SilentFaceBox): Float {
        if (!loaded) return 0f
        val left = box.left.coerceIn(0, width - 1)
        val top = box.top.coerceIn(0, height - 1)
        val right = box.right.coerceIn(0, width - 1)
        val bottom = box.bottom.coerceIn(0, height - 1)
        var sum = 0L
        var count = 0
        for (y in top until bottom) {
            for (x in left until right) {
                val p = yuv[y * width + x].toInt() and 255
                sum += abs((yuv[y * width + x + 1].toInt() and 255) - p) + abs((yuv[(y + 1) * width + x].toInt() and 255) - p)
                count++
            }
        }
        return if (count == 0) 0f else (sum.toFloat() / count / 12f).coerceAtMost(1f)
    }

    fun destroy() {
        loaded = false
    }
}
