/*
 * The camera part shared by the SDK's camera screens: frames come from the camera stand-in and are
 * handed to onFrame every 100 ms, round and round, until the screen finishes; a screen that takes
 * no result within 20 s ends as if the user backed out. finishWith returns the result extras
 * (code, message and the given ones) to the caller.
 */
package com.faceAI.demo.base

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.faceAI.demo.camera.CameraFrames

abstract class BaseCameraActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private val frames = ArrayList<Bitmap>()
    private var index = 0
    private var startTime = 0L

    private val nextFrame = object : Runnable {
        override fun run() {
            if (isFinishing) return
            if (frames.isEmpty() || System.currentTimeMillis() - startTime > 20_000) {
                finishWith(0, "No face was taken")
                return
            }
            onFrame(frames[index++ % frames.size])
            handler.postDelayed(this, 100)
        }
    }

    abstract fun onFrame(frame: Bitmap)

    /** Starts handing out the camera's frames. */
    fun startCamera() {
        val camera = CameraFrames(intent)
        var frame = camera.next()
        while (frame != null) {
            frames.add(frame)
            frame = camera.next()
        }
        startTime = System.currentTimeMillis()
        handler.post(nextFrame)
    }

    fun finishWith(code: Int, message: String, extras: Intent = Intent()) {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            handler.removeCallbacksAndMessages(null)
            setResult(RESULT_OK, extras.putExtra("code", code).putExtra("message", message))
            finish()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
