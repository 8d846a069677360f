/*
 * The native side of the FaceAISDK-Core module: a face feature from a picture, the stored face
 * features (the SDK's face library), a toast and spoken text. Each answer is a UTSJSONObject with
 * code (1 done, 0 not), msg and, where there is one, faceFeature.
 */
package uts.sdk.modules.uniFaceAISDK

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Toast
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceSearch.search.Image2FaceFeature
import com.faceAI.demo.FaceSDKConfig
import com.faceAI.demo.base.utils.BitmapUtils
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

object FaceAISDKNative {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var pendingText: String? = null

    private fun answer(code: Int, msg: String, faceFeature: String? = null) =
        UTSJSONObject(mapOf("code" to code, "msg" to msg, "faceFeature" to faceFeature))

    /** Runs the library work off the main thread and answers on it. */
    private fun inBackground(cb: (UTSJSONObject) -> Unit, work: () -> UTSJSONObject) {
        Thread {
            val result = try { work() } catch (e: Exception) { answer(0, e.toString()) }
            mainHandler.post { cb(result) }
        }.start()
    }

    /** Finds the face in the picture and answers its feature; the face is kept as the ID's picture. */
    fun getFaceFeatureByImageNative(context: Context, faceID: String, imageBase64: String, cb: (UTSJSONObject) -> Unit) {
        Image2FaceFeature.getInstance(context).getFaceFeatureByBase64(imageBase64, faceID, object : Image2FaceFeature.Callback {
            override fun onSuccess(bitmap: Bitmap?, faceID: String?, faceFeature: String?) {
                if (bitmap != null) BitmapUtils.saveBitmap(bitmap, FaceSDKConfig.CACHE_BASE_FACE_DIR + faceID)
                cb(answer(1, "Face feature extracted", faceFeature))
            }

            override fun onFailed(msg: String?) {
                cb(answer(0, msg ?: "No face feature"))
            }
        })
    }

    /** Answers the feature stored under faceID, or that none is stored. */
    fun isFaceExistKotlin(context: Context, faceID: String, cb: (UTSJSONObject) -> Unit) {
        inBackground(cb) {
            val feature = FaceSearchFeatureManger.getInstance(context).queryFaceFeatureByID(faceID)?.faceFeature
            if (feature.isNullOrEmpty()) answer(0, "No face feature is stored for $faceID")
            else answer(1, "Face feature found", feature)
        }
    }

    /** Stores the feature under faceID. */
    fun insertFaceKotlin(faceID: String, feature: String, context: Context, cb: (UTSJSONObject) -> Unit) {
        inBackground(cb) {
            FaceSearchFeatureManger.getInstance(context)
                .insertFaceFeature(faceID, feature, System.currentTimeMillis(), "default", "default")
            answer(1, "Face feature stored", feature)
        }
    }

    fun toastMessage(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /** Speaks the text with the system's TextToSpeech, once it is ready. */
    fun playTTS(text: String) {
        val context = UTSAndroid.getAppContext() ?: return
        val speaker = tts ?: TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            pendingText?.let { if (ttsReady) tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "FaceAISDK") }
            pendingText = null
        }.also { tts = it }
        if (ttsReady) speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, "FaceAISDK") else pendingText = text
    }
}
