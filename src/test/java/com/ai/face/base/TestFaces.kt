/*
 * Builds 480 by 640 test bitmaps: face draws a skin-coloured oval head with two eyes and a mouth
 * around (cx, cy) on white, and blank gives the same size all white.
 */
package com.ai.face.base

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

/** Draws plain test faces: an oval head with two dark eyes and a mouth on a white ground. */
object TestFaces {
    fun face(cx: Float = 240f, cy: Float = 320f, skin: Int = Color.rgb(230, 180, 150), wide: Boolean = false): Bitmap {
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint()
        paint.color = skin
        // wide widens the head from 220 to 280 pixels and the eye spacing from 90 to 120, so the
        // same colour still gives a differently shaped face.
        val rx = if (wide) 140f else 110f
        canvas.drawOval(RectF(cx - rx, cy - 140f, cx + rx, cy + 140f), paint)
        paint.color = Color.BLACK
        val eyeX = if (wide) 60f else 45f
        canvas.drawCircle(cx - eyeX, cy - 35f, 14f, paint)
        canvas.drawCircle(cx + eyeX, cy - 35f, 14f, paint)
        paint.color = Color.rgb(150, 20, 30)
        canvas.drawRect(cx - 40f, cy + 54f, cx + 40f, cy + 66f, paint)
        return bitmap
    }

    fun blank(): Bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
}
