/*
 * The app's face SDK settings: where the added face pictures (one file per face ID) and the
 * pictures of the last verification and liveness check are kept, the camera to use, and removing
 * the data of one face.
 */
package com.faceAI.demo

import android.content.Context
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceSearch.search.Image2FaceFeature
import java.io.File

object FaceSDKConfig {
    /** Folder of the added face pictures; a face's picture is CACHE_BASE_FACE_DIR + faceID. */
    @JvmField
    var CACHE_BASE_FACE_DIR = ""

    /** Folder of the pictures of the last check: "verifyBitmap" and "liveBitmap". */
    @JvmField
    var CACHE_FACE_LOG_DIR = ""

    @JvmStatic
    fun init(context: Context) {
        CACHE_BASE_FACE_DIR = File(context.filesDir, "faceAI/baseFace").apply { mkdirs() }.path + "/"
        CACHE_FACE_LOG_DIR = File(context.filesDir, "faceAI/faceLog").apply { mkdirs() }.path + "/"
    }

    /** Removes the face's picture and its stored feature. */
    @JvmStatic
    fun deleteFaceVerifyData(context: Context, faceID: String) {
        // deleteFaceImage also removes the record named by the file; without a picture the
        // record is removed by its face ID.
        if (!Image2FaceFeature.getInstance(context).deleteFaceImage(CACHE_BASE_FACE_DIR + faceID)) {
            FaceSearchFeatureManger.getInstance(context).deleteFaceFaceFeature(faceID)
        }
    }

    /** 0 back, 1 front, 2 an external camera. */
    @JvmStatic
    fun setCameraID(context: Context, cameraID: Int) {
        context.getSharedPreferences("FaceAISDK", Context.MODE_PRIVATE).edit().putInt("cameraID", cameraID).apply()
    }

    @JvmStatic
    fun getCameraID(context: Context): Int =
        context.getSharedPreferences("FaceAISDK", Context.MODE_PRIVATE).getInt("cameraID", 1)
}
