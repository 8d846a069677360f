/*
 * Base class for frame-by-frame face search that holds the face engine, face aligner, library list,
 * query embedding and a reusable frame bitmap. Subclasses receive each frame through
 * onFrameResult. A passive throttle lets frames through freely for 5 s after the first
 * updateThrottle call, then spaces them at least 300 ms apart until reset. isBusy is the shared
 * flag that gates work, and release tears everything down.
 */
package app.facesearch

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.camera.core.ImageProxy
import androidx.core.graphics.createBitmap
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessInitializer
import com.norlanex.engine.SilentLiveEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class FaceSearchProcess(
    val processBuilder: SearchProcessBuilder,
) {
    lateinit var faceDao: FaceDao

    /** Reusable frame bitmap, allocated on the first frame */
    lateinit var reusableBitmap: Bitmap

    val appContext: Context = processBuilder.context.applicationContext

    lateinit var silentLiveEngine: SilentLiveEngine
    lateinit var faceLibList: List<FaceEntry>

    val faceEngine = FaceAISDKEngine.getInstance(processBuilder.context)
    /**
     * Overwritten with the query face's embedding on each search.
     */
    var queryEmbedding = FloatArray(192)

    val faceAligner = FaceAligner.getInstance(3)
    //// Passive Throttle Logic
    private val throttle = ThrottleState()

    /**
     * Volatile because it is written from coroutines and the detection callback, which may run on
     * other threads.
     */
    @Volatile
    var isBusy = false

    /** Set while a frame is being detected or searched; later frames are skipped until it clears. */
    @Volatile
    var processing = false
    var liveEnabled = false

    /**
     * The launched coroutine is dispatched to the main thread, so it runs only after construction
     * returns.
     */
    init {
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            SearchProcessInitializer(this@FaceSearchProcess).initialize()
        }
    }

    open fun prepareBitmap(
        imageProxy: ImageProxy,
        rotation: Int,
    ) {
        if (!::reusableBitmap.isInitialized) {
            val rotationDegrees = imageProxy.imageInfo.rotationDegrees
            // A 90° or 270° rotation swaps the sides, so a 640×480 frame yields a 480×640 bitmap.
            val isRotated = rotationDegrees == 90 || rotationDegrees == 270
            val w = if (isRotated) imageProxy.height else imageProxy.width
            val h = if (isRotated) imageProxy.width else imageProxy.height

            // Allocated to heap once
            reusableBitmap = createBitmap(w, h)
        }
    }

    open fun release() {
        // Set first so that anything gated on isBusy skips new frames during teardown.
        isBusy = true
        synchronized(throttle) {
            throttle.lastUpdate = null
            throttle.cooldownUntil = 0
        }
        faceEngine.release()
        faceAligner.release() // Release faceAligner
        if (::silentLiveEngine.isInitialized) {
            silentLiveEngine.destroy()
        }
    }

    // PASSIVE THROTTLE LOGIC
    fun canProcessNow(): Boolean {
        val now = SystemClock.elapsedRealtime()
        synchronized(throttle) {
            val last = throttle.lastUpdate ?: return true
            // Example: with lastUpdate 1000, a call at 4000 passes; one at 7000 passes and sets
            // the cooldown to 7300, so a call at 7100 is refused.
            if (now - last < 5000L) return true
            if (now < throttle.cooldownUntil) return false
            throttle.cooldownUntil = now + 300L
            return true
        }
    }

    fun updateThrottle(reset: Boolean) {
        val now = SystemClock.elapsedRealtime()
        synchronized(throttle) {
            if (reset) {
                throttle.reset()
            } else if (throttle.lastUpdate == null) {
                throttle.lastUpdate = now
            }
        }
    }

    abstract fun onFrameResult(
        rgbBitmap: Bitmap,
        irBitmap: Bitmap?,
    )
}
