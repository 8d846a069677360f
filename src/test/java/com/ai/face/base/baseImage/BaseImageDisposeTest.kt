/*
 * Checks BaseImageDispose on still pictures. Each feed hands the same picture in 14 times, idling
 * the main looper and sleeping 100 ms between calls, so about 1.4 s of real time passes. One
 * dispose and one tip list serve both feeds in a test, so the second feed of the no-face test
 * starts from the state the first one left.
 */
package com.ai.face.base.baseImage

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.ai.face.base.TestFaces
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BaseImageDisposeTest {
    private val tips = ArrayList<Int>()
    private var result: Bitmap? = null
    private val dispose = BaseImageDispose(
        RuntimeEnvironment.getApplication(), BaseImageDispose.PERFORMANCE_MODE_EASY,
        object : BaseImageCallBack {
            override fun onProcessTips(tipsCode: Int) { tips.add(tipsCode) }
            override fun onCompleted(bitmap: Bitmap, silentLiveValue: Float) { result = bitmap }
        })

    private fun feed(picture: Bitmap) {
        for (i in 0 until 14) {
            dispose.dispose(picture)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100) // the steady time is counted on the wall clock
        }
    }

    @Test
    fun aSteadyFaceCompletesAndRetryStartsOver() {
        feed(TestFaces.face())
        assertTrue("tips $tips", result != null && dispose.completed)
        dispose.retry()
        assertFalse(dispose.completed)
    }

    @Test
    fun noFaceOrASmallOneNeverCompletes() {
        feed(TestFaces.blank())
        assertTrue(tips.contains(-7))
        val small = Bitmap.createScaledBitmap(TestFaces.face(), 240, 320, true)
        val frame = TestFaces.blank()
        // The face scaled to half size, 240 by 320, is drawn at offset (120, 160), which centres
        // it in the 480 by 640 blank frame.
        android.graphics.Canvas(frame).drawBitmap(small, 120f, 160f, null)
        feed(frame)
        assertTrue("tips $tips", tips.contains(-9))
        assertFalse(dispose.completed)
    }
}
