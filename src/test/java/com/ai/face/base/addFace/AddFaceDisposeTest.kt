/*
 * Feeds drawn frames through AddFaceDispose and CaptureFaceDispose and checks what their callback
 * receives. The expected results are a taken face whose feature has the engine's fixed size, the
 * frame a capture came from, and tip codes for frames that must not be taken. The shared callback
 * keeps the last face and frame and collects every tip, so each test reads them after feed
 * returns.
 */
package com.ai.face.base.addFace

import android.graphics.Bitmap
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.ai.face.base.TestFaces
import com.ai.face.core.engine.FaceAISDKEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddFaceDisposeTest {
    private val context = RuntimeEnvironment.getApplication()
    private var face: Bitmap? = null
    private var frame: Bitmap? = null
    private val tips = ArrayList<Int>()
    private val callback = object : AddFaceCallBack {
        override fun onProcessTips(tipsCode: Int) { tips.add(tipsCode) }
        override fun onCompleted(faceBitmap: Bitmap, silentLiveValue: Float, originBitmap: Bitmap) {
            face = faceBitmap
            frame = originBitmap
        }
    }

    private fun feed(frames: Int, next: (Int) -> Bitmap, step: (Bitmap) -> Unit) {
        // Sleeps in real time past the start delay, then advances the main looper's clock by 150
        // ms before each frame, so 30 frames cover 4.5 s of looper time.
        Thread.sleep(700) // the start delay runs on the wall clock
        for (i in 0 until frames) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
            step(next(i))
        }
    }

    @Test
    fun addingAFaceYieldsAFeature() {
        val dispose = AddFaceDispose(context, AddFaceDispose.PERFORMANCE_MODE_EASY, false, callback)
        feed(30, { TestFaces.face() }) { dispose.dispose(it) }
        assertNotNull("no face taken, tips $tips", face)
        assertTrue(dispose.completed)
        val feature = FaceAISDKEngine.getInstance(context).croppedBitmap2Feature(face!!)
        assertEquals(FaceAISDKEngine.FEATURE_SIZE, FaceAISDKEngine.getInstance(context).faceFeature2Array(feature!!).size)
    }

    @Test
    fun captureTakesTheFaceWithItsFrame() {
        val dispose = CaptureFaceDispose(context, CaptureFaceDispose.PERFORMANCE_MODE_EASY, false, callback)
        val picture = TestFaces.face()
        feed(30, { picture }) { dispose.dispose(it) }
        assertNotNull("no face taken, tips $tips", face)
        // Compares identity, not equality: the capture must hand back the very bitmap it was given
        // as the origin frame.
        assertTrue(frame === picture)
    }

    @Test
    fun noFaceAndTurnedFaceAreTippedAndNotTaken() {
        val dispose = AddFaceDispose(context, AddFaceDispose.PERFORMANCE_MODE_EASY, false, callback)
        feed(6, { TestFaces.blank() }) { dispose.dispose(it) }
        // The blank frames must have raised tip -7. The list is then cleared, so that the yaw tips
        // below are checked on their own.
        assertTrue(tips.contains(-7))
        tips.clear()
        // the face drawn far to one side of its head turns it: a yaw tip and no result
        feed(30, { TestFaces.face(cx = 300f).also { shiftFeatures(it) } }) { dispose.dispose(it) }
        assertTrue("tips $tips", tips.any { it == 31 || it == 32 })
        assertNull(face)
    }

    /** Repaints the head left of the features, so the eyes and mouth sit in its right part. */
    private fun shiftFeatures(bitmap: Bitmap) {
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint().apply { color = android.graphics.Color.rgb(230, 180, 150) }
        // Paints skin over x 100 to 250, beyond the left side of a head drawn at cx 300 (which
        // spans 190 to 410). The skin region grows to the left while the eyes and mouth stay near
        // x 300.
        canvas.drawOval(android.graphics.RectF(100f, 180f, 250f, 460f), paint)
    }
}
