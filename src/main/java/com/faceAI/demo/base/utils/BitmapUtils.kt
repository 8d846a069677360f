/*
 * Picture files of the app: a picture file as Base64 text, and saving a picture.
 */
package com.faceAI.demo.base.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {
    /** The Base64 text of the picture file at path, or "" when there is none. */
    @JvmStatic
    fun bitmapToBase64(path: String): String {
        val file = File(path)
        return if (file.isFile) Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) else ""
    }

    /** Saves the picture as JPEG at path. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, path: String) {
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }
}
