package com.ai.face.base.utils

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataConvertUtilsTest {
    @Test
    fun nv21FrameIsTurnedUprightWithItsColours() {
        // 4x2 frame: left half white, right half black; its one VU pair of the right half is red
        val nv21 = byteArrayOf(
            -21, -21, 16, 16,
            -21, -21, 16, 16,
            -128, -128, -16, 90
        )
        val upright = DataConvertUtils.NV21Data2Bitmap(nv21, 4, 2, 0)
        assertEquals(Color.WHITE, upright.getPixel(0, 1) or 0x010101)
        assertTrue(Color.red(upright.getPixel(3, 0)) > 150 && Color.green(upright.getPixel(3, 0)) < 60)
        val turned = DataConvertUtils.NV21Data2Bitmap(nv21, 4, 2, 90)
        assertEquals(2, turned.width)
        assertEquals(4, turned.height)
        // clockwise: the frame's left column becomes the top row
        assertTrue(Color.red(turned.getPixel(0, 0)) > 240 && Color.red(turned.getPixel(1, 3)) > 150)
        assertTrue(Color.green(turned.getPixel(0, 3)) < 60)
    }
}
