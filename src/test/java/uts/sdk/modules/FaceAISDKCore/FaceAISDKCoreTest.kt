/*
 * Drives the FaceAISDK-Core module through Host.call the way a page would, and checks the
 * ResultJSON its callbacks hand back. Most methods answer once through cb, so call resets result,
 * makes the call and waits until cb has filled it. A picture goes in as PNG base64, either as an
 * argument or as the file CameraFrames decodes from the faceai.camera.frames property. A feature
 * made by addFaceBySDKImage is stored with insertFaceFeature before getFaceFeature or faceVerify
 * look it up.
 */
package uts.sdk.modules.FaceAISDKCore

import android.graphics.Bitmap
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.util.Base64
import com.ai.face.base.TestFaces
import com.faceAI.demo.FaceSDKConfig
import host.Host
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceAISDKCoreTest {
    private val module = "FaceAISDK-Core"
    private var result: ResultJSON? = null
    /**
     * Takes the first argument the module passes to its callback; a value that is not a ResultJSON
     * fails the test with a cast error.
     */
    private val cb = UTSCallback { result = it[0] as ResultJSON }

    @Before
    fun start() {
        Host.start()
    }

    @After
    fun noFrames() {
        // CameraFrames reads this property when it is built, so a path left set would feed one
        // test's picture to the next test's camera flow.
        System.clearProperty("faceai.camera.frames")
    }

    /** Calls the method and waits for its callback. */
    private fun call(method: String, vararg args: Any?): ResultJSON {
        // Cleared first so that a result left from an earlier call cannot end the wait; if no
        // answer comes within 30 seconds, the !! below throws instead of returning.
        result = null
        Host.call(module, method, *args, cb)
        Host.await(Duration.ofSeconds(30)) { result != null }
        return result!!
    }

    private fun base64(bitmap: Bitmap): String = ByteArrayOutputStream().also {
        // PNG at quality 100 is lossless, and NO_WRAP keeps the base64 on one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }

    /** The camera stand-in shows this picture. */
    private fun camera(bitmap: Bitmap) {
        // The property holds a single path here; CameraFrames splits on commas, so this picture is
        // handed out once and next() then answers null.
        val file = File.createTempFile("frame", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("faceai.camera.frames", file.path)
    }

    private fun stored(faceID: String, face: Bitmap): String {
        // Both steps must report code 1; the feature string is returned so that a test can compare
        // it with what getFaceFeature gives later.
        val feature = call("addFaceBySDKImage", faceID, base64(face)).faceFeature
        assertEquals(1, call("insertFaceFeature", faceID, feature).code)
        return feature
    }

    @Test
    fun addFaceBySDKImageGivesAFeatureAndANoFacePictureTheSDKMessage() {
        val added = call("addFaceBySDKImage", "img1", base64(TestFaces.face()))
        assertEquals(1, added.code)
        assertTrue(added.faceFeature.isNotEmpty())
        val none = call("addFaceBySDKImage", "img2", base64(TestFaces.blank()))
        assertEquals(0, none.code)
        assertEquals("No face detected or face too small", none.msg)
    }

    @Test
    fun insertedFeatureIsFoundUntilDeletedAndAnUnknownIdHasNone() {
        val feature = stored("lib1", TestFaces.face())
        val found = call("getFaceFeature", "lib1")
        assertEquals(1, found.code)
        assertEquals(feature, found.faceFeature)
        assertEquals(0, call("getFaceFeature", "never-stored").code)

        // deleteFaceFeature gets no callback, so the test polls getFaceFeature up to 50 times, 50
        // ms apart, until it answers code 0; left starts as a Number because code is one.
        Host.call(module, "deleteFaceFeature", "lib1")
        var left = 1 as Number
        for (i in 0 until 50) {
            left = call("getFaceFeature", "lib1").code
            if (left == 0) break
            Thread.sleep(50)
        }
        assertEquals(0, left)
        assertTrue(!File(FaceSDKConfig.CACHE_BASE_FACE_DIR + "lib1").exists())
    }

    @Test
    fun addFaceBySDKCameraReturnsTheFeatureAndPicture() {
        camera(TestFaces.face())
        val added = call("addFaceBySDKCamera", "cam1", 1, false)
        // The module's message is the assertion text, so a failure shows why the flow did not give
        // code 1.
        assertEquals(added.msg, 1, added.code)
        assertTrue(added.faceFeature.isNotEmpty())
        assertTrue(added.faceBase64.length > 100)
    }

    @Test
    fun faceVerifyMatchesTheSameFaceOnlyAndAnUnknownIdFails() {
        stored("ver1", TestFaces.face())
        // The same face drawn at another place must still score above the 0.85 threshold given as
        // the second argument.
        camera(TestFaces.face(cx = 250f))
        val same = call("faceVerify", "ver1", 0.85, 0, "", 8, 1, false)
        assertEquals(same.msg, 1, same.code)
        assertTrue(same.similarity.toFloat() > 0.85f)
        assertTrue(same.faceBase64.isNotEmpty())

        // A face of different colour and width must score below the threshold and give code 0.
        camera(TestFaces.face(skin = Color.rgb(120, 80, 50), wide = true))
        val other = call("faceVerify", "ver1", 0.85, 0, "", 8, 1, false)
        assertEquals(0, other.code)
        assertTrue(other.similarity.toFloat() < 0.85f)

        assertEquals(0, call("faceVerify", "unknown", 0.85, 0, "", 8, 1, false).code)
    }

    @Test
    fun aFlowStartedFromAResultCallbackGetsItsOwnResult() {
        camera(TestFaces.face())
        // Method id 1 is called with faceVerify's argument list from inside the first flow's
        // callback; only this inner call reports to cb, so result holds the second flow's answer
        // and must name "unknown".
        val verifyUnknown = UTSCallback { UTSBridge.callUTSMethod(module, 1, arrayOf("unknown", 0.85, 0, "", 8, 1, false, cb)) }
        Host.call(module, "addFaceBySDKCamera", "chain1", 1, false, verifyUnknown)
        Host.await(Duration.ofSeconds(30)) { result != null }
        assertEquals("unknown", result?.faceID)
    }

    @Test
    fun livenessVerifyEndsWithAResult() {
        camera(TestFaces.face())
        val live = call("livenessVerify", 1, "1,2,3", 3, 1, false)
        assertEquals("", live.faceID)
        // This only checks that the flow ends with some non-zero code and an empty faceID.
        assertNotEquals(0, live.code)
    }

    @Test
    fun toastTtsCameraAndNavigation() {
        Host.call(module, "toastMessage", "hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())

        Host.call(module, "playTTS", "welcome")
        Host.call(module, "playTTS", "welcome back")
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Both texts were sent before the engine reported ready; after init, the last one spoken
        // must be the second.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS) // the engine is ready
        assertEquals("welcome back", speech.lastSpokenText)

        Host.call(module, "switchCamera", 0)
        assertEquals(0, FaceSDKConfig.getCameraID(Host.page))

        // Method id 10 with no arguments must start the navigation activity from Host.page.
        UTSBridge.callUTSMethod(module, 10, arrayOf())
        assertEquals("com.faceAI.demo.FaceAINaviActivity", shadowOf(Host.page).nextStartedActivity.component!!.className)
    }
}
