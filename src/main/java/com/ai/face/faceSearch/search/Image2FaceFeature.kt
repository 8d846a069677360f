/*
 * Turns a face image, given as Base64 text or a Bitmap, into a face feature string and reports it
 * through Callback, and also deletes stored face image files. Base64 input is decoded and then
 * takes the same path as a Bitmap. A 112x112 or 224x224 bitmap is treated as an already-cropped
 * face and sent straight to the engine. Any other size goes through FaceAligner detection and
 * alignment before the embedding is encoded. processExtreme rescales bitmaps into a set resolution
 * range, and the delete methods remove files while starting background IO tasks.
 */
package com.ai.face.faceSearch.search

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.text.TextUtils
import android.util.Log
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import app.facesearch.EmbeddingLoader
import app.facesearch.FaceAligner
import app.facesearch.FaceDetectionCallback
import app.facesearch.DeleteFaceFileTask
import app.facesearch.FaceDao
import app.facesearch.FaceDaoClearTask
import app.facesearch.FaceDatabase
import com.ai.face.core.engine.FaceAISDKEngine
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt

class Image2FaceFeature private constructor(context: Context) {
    
    /**
     * The application context is kept so this process-wide singleton does not hold on to an
     * Activity.
     */
    private val appContext: Context = context.applicationContext

    val faceDao: FaceDao by lazy { FaceDatabase.getInstance(appContext).matchManyLogDao() }

    // Single shared Paint — reused across all calls
    val FAST_PAINT: Paint = Paint(Paint.FILTER_BITMAP_FLAG)

    companion object {
        // @Volatile makes a fully built instance visible to other threads in the double-checked
        // lock below.
        @Volatile
        private var instance: Image2FaceFeature? = null

        @JvmStatic
        fun getInstance(context: Context): Image2FaceFeature {
            // Only the first caller's context is ever used; later contexts passed in are ignored
            // once instance is set.
            return instance ?: synchronized(this) {
                instance ?: Image2FaceFeature(context).also { instance = it }
            }
        }
    }

    /**
     * In the bitmap path, onSuccess gets the caller's bitmap for pre-cropped input and the aligned
     * face bitmap otherwise.
     */
    interface Callback {
        fun onSuccess(bitmap: Bitmap?, faceID: String?, faceFeature: String?)
        fun onFailed(msg: String?)
    }

    /** 
     * @deprecated Use Face SDK Camera Add Face Feature instead
     */
    @Deprecated("Use Face SDK Camera Add Face Feature instead")
    fun getFaceFeatureByBase64(base64: String, faceID: String, callBack: Callback) {
        // base64ToBitmap returns null for empty input, for nothing after the "base64," marker, or
        // when decoding fails.
        val bitmap = base64ToBitmap(base64)
        if (bitmap == null) {
            callBack.onFailed("图片 Base64 解析失败，请检查数据格式")
            return
        }
        getFaceFeatureByBitmap(bitmap, faceID, callBack)
    }

    /**
     * @deprecated Use Face SDK Camera Add Face Feature instead
     */
    @Deprecated("Use Face SDK Camera Add Face Feature instead")
    fun getFaceFeatureByBitmap(originBitmap: Bitmap, faceID: String, callBack: Callback) {
        // Exact 112 or 224 squares skip detection; a 224 square is halved to 112 before feature
        // extraction.
        if (originBitmap.width == 112 && originBitmap.height == 112 || originBitmap.width == 224 && originBitmap.height == 224) {
            val tempBitmap = if (originBitmap.width == 224)
                originBitmap.scale(112, 112)
            else
                originBitmap

            val feature = FaceAISDKEngine.getInstance(appContext).croppedBitmap2Feature(tempBitmap)
            
            // Only the scaled copy made here is recycled; the original bitmap belongs to the
            // caller.
            if (tempBitmap != originBitmap)
                tempBitmap.recycle()

            // TextUtils.isEmpty treats both null and "" as a failed extraction.
            if (TextUtils.isEmpty(feature)) {
                Log.e("Image2FaceFeature", "Feature extraction failed (null)")
                callBack.onFailed("Feature extraction failed")
            } else
                callBack.onSuccess(originBitmap, faceID, feature)
            return
        }
        // For other sizes, the result reaches callBack only from onFaceDetected, onFaceAligned or
        // onError below.
        val alignService = FaceAligner.getInstance(2)
        alignService.detectFaces(false, originBitmap, object : FaceDetectionCallback {
            override fun onFaceDetected(face: Face?, bitmap: Bitmap?, faceCount: Int) {
                // This handler only reports failure; success is reported later from onFaceAligned.
                if (face == null || bitmap == null) {
                    callBack.onFailed("No face detected or face too small")
                    return
                }
            }

            // Reports of several faces are ignored here.
            override fun onFaceDetectedMany(faceList: List<Face>?, bitmap: Bitmap?) {

            }

            override fun onFaceAligned(face: Face?, faceBitmap: Bitmap?) {
                if (face != null && faceBitmap != null) {
                    // The embedding is a float array, so it is encoded to Base64 here, unlike the
                    // cropped path, which gets a string directly.
                    val embedding = FaceAISDKEngine.getInstance(appContext).croppedBitmap2Embedding(faceBitmap)
                    val featureStr = EmbeddingLoader.convertFloatArrayToBase64(embedding)
                    
                    if (!TextUtils.isEmpty(featureStr)) {
                        callBack.onSuccess(faceBitmap, faceID, featureStr)
                    } else {
                        callBack.onFailed("Feature extraction failed")
                    }

                } else {
                    callBack.onFailed("Face alignment failed")
                }
            }

            override fun onError(e: String) {
                callBack.onFailed(e)
            }
        })
    }

    fun base64ToBitmap(base64Data: String): Bitmap? {
        return try {
            if (TextUtils.isEmpty(base64Data)) return null
            // This strips a data-URI prefix: for "data:image/png;base64,AAAA" it keeps everything
            // after "base64," (7 characters), giving "AAAA".
            val pureBase64 = if (base64Data.contains("base64,")) {
                base64Data.substring(base64Data.indexOf("base64,") + 7)
            } else {
                base64Data
            }
            if (TextUtils.isEmpty(pureBase64)) return null
            val decodedBytes = android.util.Base64.decode(pureBase64, android.util.Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not an image; bad Base64 throws and
            // is caught below.
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            Log.e("Image2FaceFeature", "Base64 decode failed: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Always returns a new mutable bitmap. For example, 400x600 gives a scale of max(1.2, 1.067) =
     * 1.2, so 480x720. A 1080x1920 image gives max(0.5, 0.375) = 0.5, so 540x960.
     */
    fun processExtreme(src: Bitmap): Bitmap {
        val targetW: Int
        val targetH: Int

        // Custom Min/Max logic to target specific resolution range
        // If < 480x640 -> Upscale to 480x640
        // If > 720x1280 -> Downscale so it still covers 540x720
        // If in between -> Keep original

        val scale: Float
        if (src.width < 480 || src.height < 640) {
            scale = maxOf(480f / src.width, 640f / src.height)
        } else if (src.width > 720 || src.height > 1280) {
            scale = maxOf(540f / src.width, 720f / src.height)
        } else {
            scale = 1.0f
        }

        // A scale within 1% of 1.0 counts as no change, so no resampling is done.
        if (abs(scale - 1.0f) > 0.01f) {
            targetW = (src.width * scale).roundToInt()
            targetH = (src.height * scale).roundToInt()
            // The androidx createBitmap uses ARGB_8888 by default, which matches the copy in the
            // other branch.
            val dst = createBitmap(targetW, targetH)
            val canvas = Canvas(dst)
            val matrix = Matrix()
            matrix.setScale(scale, scale)
            canvas.drawBitmap(src, matrix, FAST_PAINT)
            return dst
        } else {
            // Ensure mutable
            return src.copy(Bitmap.Config.ARGB_8888, true)
        }
    }

    /**
     * The DAO clearing is started in the background whether or not the path exists, so it may
     * still be running when this returns. A true result only means the directory existed.
     */
    fun clearFaceImages(path: String): Boolean {
        CoroutineScope(Dispatchers.IO).launch {
            FaceDaoClearTask(this@Image2FaceFeature).execute()
        }
        val rootDir = File(path)
        if (rootDir.exists()) {
            deleteRecursively(rootDir)
            return true
        }
        return false
    }

    /**
     * 删除单张人脸图片
     * @param pathName 人脸图片文件路径
     * @return 是否删除成功
     */
    fun deleteFaceImage(pathName: String): Boolean {
        val file = File(pathName)
        // The DAO task starts only after the file was really deleted, and it gets just the file
        // name, not the full path.
        if (file.exists() && file.delete()) {
            val fileName = file.name
            CoroutineScope(Dispatchers.IO).launch {
                DeleteFaceFileTask(this@Image2FaceFeature, fileName).invoke(this)
            }
            return true
        }
        return false
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory. A null
     * from listFiles is skipped, and failed deletes are not reported.
     */
    private fun deleteRecursively(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { child ->
                deleteRecursively(child)
            }
        }
        if (fileOrDirectory.exists()) {
            fileOrDirectory.delete()
        }
    }

}
