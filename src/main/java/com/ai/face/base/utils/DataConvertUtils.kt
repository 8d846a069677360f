/*
 * Turns camera frames into ARGB bitmaps: an NV21 byte array, or a CameraX ImageProxy in
 * YUV_420_888, each turned upright by its rotation (0, 90, 180 or 270 degrees).
 */
package com.ai.face.base.utils

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy

object DataConvertUtils {

    /** A new bitmap of the NV21 frame, rotated by rotation degrees (sides swap at 90 and 270). */
    @JvmStatic
    fun NV21Data2Bitmap(nv21: ByteArray, width: Int, height: Int, rotation: Int): Bitmap {
        val frameSize = width * height
        val argb = yuvToArgb(width, height, { x, y -> nv21[y * width + x] },
            { x, y -> nv21[frameSize + (y / 2) * width + (x and 1.inv()) + 1] },
            { x, y -> nv21[frameSize + (y / 2) * width + (x and 1.inv())] })
        val swap = rotation == 90 || rotation == 270
        val bitmap = Bitmap.createBitmap(if (swap) height else width, if (swap) width else height, Bitmap.Config.ARGB_8888)
        putRotated(argb, width, height, rotation, bitmap)
        return bitmap
    }

    /**
     * Writes the upright frame of imageProxy into target, which must already have the upright
     * size (sides swapped at 90 and 270 degrees). The proxy is not closed here.
     */
    @JvmStatic
    fun imageProxy2Bitmap(imageProxy: ImageProxy, target: Bitmap): Bitmap {
        val width = imageProxy.width
        val height = imageProxy.height
        val planes = imageProxy.planes
        val y = planes[0]
        val u = planes[1]
        val v = planes[2]
        val argb = yuvToArgb(width, height,
            { px, py -> y.buffer.get(py * y.rowStride + px * y.pixelStride) },
            { px, py -> u.buffer.get((py / 2) * u.rowStride + (px / 2) * u.pixelStride) },
            { px, py -> v.buffer.get((py / 2) * v.rowStride + (px / 2) * v.pixelStride) })
        putRotated(argb, width, height, imageProxy.imageInfo.rotationDegrees, target)
        return target
    }

    private inline fun yuvToArgb(
        width: Int, height: Int,
        yAt: (Int, Int) -> Byte, uAt: (Int, Int) -> Byte, vAt: (Int, Int) -> Byte
    ): IntArray {
        val out = IntArray(width * height)
        for (py in 0 until height) {
            for (px in 0 until width) {
                val yy = (yAt(px, py).toInt() and 0xFF) - 16
                val uu = (uAt(px, py).toInt() and 0xFF) - 128
                val vv = (vAt(px, py).toInt() and 0xFF) - 128
                val c = 1.164f * maxOf(yy, 0)
                val r = (c + 1.596f * vv).toInt().coerceIn(0, 255)
                val g = (c - 0.392f * uu - 0.813f * vv).toInt().coerceIn(0, 255)
                val b = (c + 2.017f * uu).toInt().coerceIn(0, 255)
                out[py * width + px] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return out
    }

    private fun putRotated(argb: IntArray, width: Int, height: Int, rotation: Int, target: Bitmap) {
        val outW = target.width
        val rotated = when (rotation) {
            90, 180, 270 -> IntArray(argb.size).also { dst ->
                for (y in 0 until height) for (x in 0 until width) {
                    val i = when (rotation) {
                        90 -> x * outW + (height - 1 - y)
                        180 -> (height - 1 - y) * outW + (width - 1 - x)
                        else -> (width - 1 - x) * outW + y
                    }
                    dst[i] = argb[y * width + x]
                }
            }
            else -> argb
        }
        target.setPixels(rotated, 0, outW, 0, 0, outW, target.height)
    }
}
