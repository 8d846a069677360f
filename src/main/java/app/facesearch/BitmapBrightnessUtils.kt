/*
 * Computes the average luminance of the top-left width by height region of a bitmap. Each pixel is
 * weighted 299/587/114 for red, green and blue, scaled by 1000, and the result is rounded to two
 * decimals in the 0 to 255 range. Sizes that are not positive, or a failed pixel read, return 0.
 */
package app.facesearch

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

object BitmapBrightnessUtils {
    fun averageBrightness(bitmap: Bitmap, width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) {
            return 0f
        }

        val area = width * height
        if (area == 0) return 0f

        val pixels = IntArray(area)
        var totalBrightness = 0L

        try {
            // Reads from (0,0) with a stride equal to width, so the array is packed row by row
            // with no gaps.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        } catch (e: IllegalArgumentException) {
            // This exception is thrown if the rectangle (startX, startY, width, height)
            // is outside of the bitmap's bounds.
            Log.e("FaceAIBitmapUtils", "Error getting pixels. Invalid region? startX=0, startY=0, width=$width, height=$height, bitmapWidth=${bitmap.width}, bitmapHeight=${bitmap.height}", e)
            return 0f
        } catch (e: Exception) {
            // Catch any other potential exceptions.
            Log.e("FaceAIBitmapUtils", "Unexpected error getting pixels: ${e.message}", e)
            return 0f
        }


        for (i in pixels.indices) {
            val pixel = pixels[i]
            val r = Color.red(pixel)
            val g = Color.green(pixel)
            val b = Color.blue(pixel)

            // Luminance weights scaled by 1000
            val luminance = (b * 114 + (g * 587 + r * 299)).toLong()
            totalBrightness += luminance
        }

        // For example, one white pixel and one black pixel give 255000 / (2*1000) = 127.5.
        val averageBrightness = totalBrightness / (area * 1000.0)

        // Average luminance (0 - 255) rounded to 2 decimal places
        return (kotlin.math.round(averageBrightness * 100.0) / 100.0).toFloat()
    }
}
