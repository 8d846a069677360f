/*
 * Runs one face-liveness session on camera frames and can also compare the face with a reference
 * embedding. Frames enter through processImageProxy, which fills a reused ARGB bitmap and passes
 * it to analyzeFrame; analyzeFrame hands it to the face aligner with a SessionCallback tagged with
 * the current detectId, and results come back through onMultipleFaces, onFaceDetected,
 * updateSimilarity, detectSilentLiveness and processBitmapData. Motion types score random face or
 * head challenges from samples gathered over many frames. Color-flash types take median face
 * colors per flashed color and combine that score with a silent-liveness vote. reset starts every
 * session and bumps detectId so delayed main-thread work from an older session ignores itself,
 * while the volatile flags isFail, isTimeout and isImgProcessing gate every frame entry point.
 */
package com.ai.face.faceVerify.verify

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.util.Log
import android.widget.Toast

import androidx.camera.core.ImageProxy
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.facesearch.ColorSample
import app.facesearch.ColorStats
import app.facesearch.EmbeddingLoader
import app.facesearch.FaceAligner
import app.facesearch.FaceEnvGuard
import app.facesearch.FlashController
import app.facesearch.LivenessConfig
import app.facesearch.MotionSample
import app.facesearch.MotionTrace
import app.facesearch.RandomColorPalette

import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.base.utils.performance.DevicePerformance
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode
import com.ai.face.lib.R
import com.face.libyuv.LibYuv
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.norlanex.engine.SilentFaceBox
import com.norlanex.engine.SilentLiveEngine

import java.security.SecureRandom

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses supply onResult. Shared state here is changed both by frame handling and by runnables
 * posted to mainHandler, which is why reset, processImageProxy and those runnables synchronize on
 * this instance.
 */
abstract class LivenessVerifyProcess(@JvmField val builder: FaceProcessBuilder){
    /**
     * Null when FaceAISDKEngine.getInstance throws in init; updateSimilarity dereferences it with
     * !!, so similarity can only be requested when the lookup succeeded.
     */
    @JvmField
    var faceEngine: FaceAISDKEngine?

    val context: Context = builder.context
    @JvmField
    val livenessType: FaceLivenessType = builder.livenessType
    @JvmField
    val processCallback: ProcessCallBack? = builder.processCallBack

    /**
     * Loaded once at construction from builder.faceFeature; every crop scored by updateSimilarity
     * is compared against this vector.
     */
    val referenceEmbedding: FloatArray = EmbeddingLoader.loadEmbedding(builder.faceFeature)
    lateinit var frameAnalyzer: FaceAligner

    /**
     * shuffleChallengeSteps fills only slot 0 of stepSequence when this is 1 and both slots
     * otherwise; onFaceDetected reads stepSequence up to index livenessStepSize - 1.
     */
    @JvmField
    var livenessStepSize: Int = builder.livenessStepSize
    @JvmField
    var completedSteps = 0 // 已完成挑战数
    /**
     * Holds challenge type codes taken from builder.motionLivenessTypes, not indexes into it, in
     * the order the user must perform them.
     */
    val stepSequence = IntArray(2)

    /**
     * Per-challenge sample history kept across frames; it is cleared when a step passes and, for
     * blink, shake and nod, whenever the pose leaves the usable range.
     */
    var motionSamples: ArrayList<MotionSample>? = null
    /**
     * Elapsed-realtime instant until which analyzeFrame still treats the color flash as active;
     * stopProcess sets it 700 ms ahead for color types and reset sets it back to 0.
     */
    var colorFlashDeadline = 0L
    @JvmField
    var startTime = 0L // 开始时间
    @JvmField
    var firstAlignedTime = 0L
    /**
     * Counted by onMultipleFaces; once it exceeds 1 the session fails and analyzeFrame drops every
     * later frame.
     */
    var multipleFaceCounts = 0

    /**
     * Set by onFaceDetected when the countdown runs out; together with isFail it stops
     * processImageProxy and analyzeFrame, and isActiveSession treats the session as ended.
     */
    @Volatile
    @JvmField
    var isTimeout = false

    /**
     * Set by onTimeout and onMultipleFaces; because onTimeout returns early when this is already
     * set, failure tips are reported once per session.
     */
    @Volatile
    @JvmField
    var isFail = false

    @JvmField
    var lastTipTime = 0L

    /**
     * Set by analyzeFrame before detection so overlapping frames are dropped rather than queued;
     * it is cleared in onMultipleFaces, onTimeout and the motion branch of onAnalyzeError.
     */
    @Volatile
    @JvmField
    var isImgProcessing = false

    /**
     * Session counter bumped by reset; asynchronous work captures it and compares it through
     * isActiveSession, so callbacks from an earlier attempt do nothing.
     */
    @Volatile
    @JvmField
    var detectId: Long = 0

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * -1 means no color-flash result yet. The 12 s watchdog fires only while it is still -1;
     * onTimeout writes 0.01 and processBitmapData writes the computed score.
     */
    @JvmField
    var livenessScore = -1f
    @JvmField
    var detectedFrameCount: Long = 0

    var colorCapture: RandomColorPalette? = null
    var motionTrace: MotionTrace? = null
    var flashController: FlashController?= null
    @JvmField
    var frameBitmap: Bitmap? = null  // 原图
    @JvmField
    var sampleBitmap: Bitmap? = null
    /**
     * Highest similarity seen this session; updateSimilarity stops computing once it reaches
     * 0.912.
     */
    var maxSimilarityScore = 0.0f
    /**
     * Wall-clock millis of the last similarity computation, used to throttle the next one.
     */
    var similarityTime: Long = 0

    var devicePerformanceLevel = 1
    /**
     * Motion session length in ms: builder.motionLivenessTimeOut seconds times 1000, stretched by
     * 1.4 on performance level 0, so 10 s gives 10000 ms, or 14000 ms on a slow device.
     */
    var motionTimeoutMs = 0.0f
    /**
     * Holds the rounded silent-liveness vote written by detectSilentLiveness. processBitmapData
     * requires it to be above 0.85, and the 0.123 reset value stays below that until a vote is
     * stored.
     */
    @JvmField
    var silentLivenessScore = 0.123f
    var compareStartTime = 0L
    /** Background thread of the session; FaceVerifyUtils.destroyProcess shuts it down. */
    @JvmField
    var worker: internal.ProcessWorker? = null
    /**
     * True from the lock broadcast at color-flash start until stopProcess, which sends the
     * matching unlock broadcast only while this is set.
     */
    var lockScreen = false

    /**
     * Set per performance level in reset: 2000, 1555 or 1111 for levels 0, 1 and 2, paired with
     * sampleIntervalOffset -1, 0 or 1.
     */
    @JvmField
    var captureTimeLimit: Int = 1555
    @JvmField
    var sampleIntervalOffset = 0

    /**
     * Re-entry guard around challenge scoring in onFaceDetected; it is set while one frame's
     * samples are scored and cleared at the end.
     */
    var isProcessingMotion = false
    /**
     * Makes onFaceDetected send the tip for the current challenge only once; it is cleared when a
     * step passes so the next step's tip gets sent.
     */
    var tipShown = false

    // 预热帧数
    @JvmField
    var warmup = 0

    /**
     * Built and initialised only when some liveness type is requested. detectSilentLiveness uses
     * it with !!, and reset clears its voting between sessions.
     */
    @JvmField
    val silentEngine: SilentLiveEngine? = if(livenessType != FaceLivenessType.NONE) {
        SilentLiveEngine(context.assets).apply { init() }
    }else{
        null
    }

    /**
     * silentEngine is declared above this block, so it already exists when reset calls
     * resetVoting. A failed engine lookup is logged and tolerated, and reset then leaves a fresh
     * session in place; for color types that includes a flash controller that is already started.
     */
    init {
        try {
            faceEngine = FaceAISDKEngine.getInstance(context)
        } catch (e: Exception){
            Log.e("FaceAI", "VerifyProcess init error:${e.toString()}")
            faceEngine = null
        }


        reset()
    }

    /**
     * Both color-flash variants share the stop, error and tip handling keyed on this flag.
     */
    val isColorFlashType
        get() = livenessType == FaceLivenessType.COLOR_FLASH_MOTION
                        || livenessType == FaceLivenessType.COLOR_FLASH

    /**
     * With builder.stopVerifyNoFaceRealTime every report counts; otherwise reports only count once
     * startTime is non-zero. The first counted report clears isImgProcessing and sends tip -3 so
     * detection resumes. The second fails the session with tip -7. With no callback, reports are
     * only counted.
     */
    fun onMultipleFaces() {
        if(builder.stopVerifyNoFaceRealTime){
            multipleFaceCounts++
        }else{
            if (startTime > 0) {
                multipleFaceCounts++
            }
        }

        if (processCallback != null) {
            if (multipleFaceCounts > 1) {
                isFail = true

                stopProcess()

                processCallback.onProcessTips(-7)
            } else {
                isImgProcessing = false
                processCallback.onProcessTips(-3)
            }
        }
    }

    fun stopProcess(){
        // Removing every pending mainHandler task cancels the 12 s color watchdog and any posted
        // error timeout, so neither can fire after a stop.
        mainHandler.removeCallbacksAndMessages(null)
        if(lockScreen){
            lockScreen = false
            val intent = Intent("com.myapp.action.APP_STATUS_CHANGE").apply {
                putExtra("extra_status_type", "type_unlock")
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        flashController?.let { fc ->
            fc.stop()
            flashController = null
        }
        // For color types the flash is hidden with -1, and a 700 ms grace window opens in which
        // analyzeFrame still reports the flash as active.
        if(isColorFlashType){
            processCallback?.let { cb ->
                cb.onColorFlash(-1)
                colorFlashDeadline = SystemClock.elapsedRealtime() + 700
            }
        }
    }

    @Synchronized
    fun reset() {
        // The bump comes first so that a posted runnable already waiting on this lock sees a new
        // detectId when it gets in and skips its work. The !! further down makes a non-null
        // processCallback a precondition of every reset.
        detectId += 1
        stopProcess()
        maxSimilarityScore = 0.0f
        similarityTime = 0
        sampleBitmap = null
        frameBitmap = null
        warmup = 0
        compareStartTime = 0
        detectedFrameCount = 0
        isProcessingMotion = false

        // The environment guard is made sure of and then checked against the builder again on
        // every reset; setEnabled turns no check off.
        FaceEnvGuard.setEnabled(context, false)
        FaceEnvGuard.checkEnvironment(context, builder)

        // Motion types get a fresh sample list and a new challenge order. Color types get a new
        // palette, a new motion trace and a started flash controller; its readings feed
        // motionTrace, which later sets warmup and picks the timeout tip.
        when (livenessType) {
            FaceLivenessType.MOTION, FaceLivenessType.IR_MOTION -> {
                motionSamples = ArrayList()
                shuffleChallengeSteps()
            }
            FaceLivenessType.COLOR_FLASH -> {
                colorCapture = RandomColorPalette()
                motionTrace = MotionTrace()
                flashController = FlashController(context) { v -> motionTrace?.add(v) }
                flashController?.start()
            }
            FaceLivenessType.COLOR_FLASH_MOTION -> {
                this.colorCapture = RandomColorPalette()
                this.motionSamples = ArrayList()
                shuffleChallengeSteps()
                motionTrace = MotionTrace()
                flashController = FlashController(context){ v -> motionTrace?.add(v) }
                flashController?.start()
            }
            else -> {}
        }

        // 检测设备性能
        devicePerformanceLevel = DevicePerformance.getDevicePerformance(builder.context)

        motionTimeoutMs = builder.motionLivenessTimeOut * 1000.0f

        if (devicePerformanceLevel == DevicePerformance.DEVICE_PERFORMANCE_LOW) {
            motionTimeoutMs *= 1.4f
        }
        silentLivenessScore = 0.123f


        silentEngine?.resetVoting()

        isFail = false
        isTimeout = false
        livenessScore = -1f
        colorFlashDeadline = 0
        // Sends -1 so the UI clears any flash color left over from the previous attempt.
        processCallback!!.onColorFlash(-1)


        // 人脸挑战时间初始化
        completedSteps = 0
        lastTipTime = 0
        firstAlignedTime = 0L
        startTime = 0L
        multipleFaceCounts = 0
        isImgProcessing = false
        tipShown = false
        // The aligner is fetched again on every reset; analyzeFrame needs it, since the lateinit
        // property fails if read before the first reset.
        frameAnalyzer = FaceAligner.getInstance(1)

        // A level other than 0, 1 or 2 keeps whatever capture time and offset were set before.
        when (devicePerformanceLevel) {
            DevicePerformance.DEVICE_PERFORMANCE_LOW -> {
                captureTimeLimit = 2000
                sampleIntervalOffset = -1
            }
            DevicePerformance.DEVICE_PERFORMANCE_MIDDLE -> {
                captureTimeLimit = 1555
                sampleIntervalOffset = 0
            }
            DevicePerformance.DEVICE_PERFORMANCE_HIGH -> {
                captureTimeLimit = 1111
                sampleIntervalOffset = 1
            }
            else -> {

            }
        }
    }

    // 随机调换
    fun shuffleChallengeSteps() {
        val motionLivenessTypes = builder.motionLivenessTypes
        // Random indexes into builder.motionLivenessTypes are drawn with SecureRandom and then
        // replaced by the type codes at those positions.
        val random = SecureRandom()

        if(livenessStepSize == 1){
            stepSequence[0] = random.nextInt(motionLivenessTypes!!.size)
            stepSequence[0] = motionLivenessTypes[stepSequence[0]]
        }else{
            stepSequence[0] = random.nextInt(motionLivenessTypes!!.size)
            stepSequence[1] = random.nextInt(motionLivenessTypes.size)

            // A repeated index moves the second one forward with wrap-around: with three types and
            // both draws at 2, the second becomes 0. With only one configured type, both steps
            // still get the same code.
            if (stepSequence[0] == stepSequence[1]) {
                stepSequence[1] = (stepSequence[1] + 1) % motionLivenessTypes.size
            }
            stepSequence[0] = motionLivenessTypes[stepSequence[0]]
            stepSequence[1] = motionLivenessTypes[stepSequence[1]]
        }
    }

    /**
     * 图片分析
     */
    @Synchronized
    fun processImageProxy(imageProxy: ImageProxy) {
        // Frames arriving during a failure, a timeout or an unfinished detection are dropped, not
        // buffered.
        if (isTimeout || isFail || isImgProcessing) {
            return
        }

        try {
            val mediaImage = imageProxy.image
            if (mediaImage == null) {
                onAnalyzeError("Camera image is unavailable")
                return
            }

            val rotationDegree = imageProxy.imageInfo.rotationDegrees
            var nv21Width = mediaImage.width
            var nv21Height = mediaImage.height

            // The target bitmap is allocated with swapped dimensions for sideways buffers, for
            // example 480x640 for a 640x480 image at 90 degrees.
            if (rotationDegree == 90 || rotationDegree == 270) { // 旋转90度或270度，宽高swap
                nv21Width = mediaImage.height
                nv21Height = mediaImage.width
            }

            // The previous bitmap is reused when it is still live and the right size, which avoids
            // an allocation per frame; a resolution or rotation change allocates a new one and
            // stores it.
            val currentFrame = frameBitmap.takeIf { it != null && !it.isRecycled && it.width == nv21Width && it.height == nv21Height }
                ?: Bitmap.createBitmap(nv21Width, nv21Height, Bitmap.Config.ARGB_8888).also {
                frameBitmap = it
            }

            DataConvertUtils.imageProxy2Bitmap(imageProxy, currentFrame)

            // Camera frames pass only the predictor image; sessionImage stays null on this path.
            analyzeFrame(null, currentFrame)
        } catch (e: Exception) {
            // Any exception is routed through onAnalyzeError, which for color types ends the
            // session.
            onAnalyzeError(e.toString())
        }
    }

    abstract fun onResult()

    /**
     * True only for the session that captured targetDetectId, and only while it has neither failed
     * nor timed out.
     */
    fun isActiveSession(targetDetectId: Long): Boolean =
        targetDetectId == detectId && !isFail && !isTimeout

    fun onAnalyzeError(message: String) {
        Log.e("FaceAIDetector", message)
        // Motion types just release the processing flag so the next frame is analyzed.
        if (!isColorFlashType) {
            isImgProcessing = false
            return
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onTimeout()
            return
        }
        // Color types fail. Off the main thread, the timeout is posted, and isImgProcessing stays
        // true meanwhile so no frame is analyzed; the post is skipped if a reset or failure
        // happens first.
        isImgProcessing = true
        val targetDetectId = detectId
        mainHandler.post {
            synchronized(this@LivenessVerifyProcess) {
                if (isActiveSession(targetDetectId)) {
                    onTimeout()
                }
            }
        }
    }

    fun onTimeout() {
        // The isFail check makes this run once per session. It reports 0.01 as the score and picks
        // tip 24 when the motion trace range exceeds 555, otherwise 23; motion types have no
        // trace, so they always get 23.
        if (isFail) return

        isFail = true
        isImgProcessing = false
        livenessScore = 0.01f

        stopProcess()
        val motionRange = motionTrace?.getMotionRange() ?: 0f
        val tipCode = if (motionRange > 555.0f) {
            24
        } else {
            23
        }
        processCallback!!.onProcessTips(tipCode)

    }

    /**
     * Scores the current motion challenge from each frame's detected face. completedSteps indexes
     * stepSequence, samples pile up in motionSamples until the challenge passes, and after the
     * last step the device vibrates and tip 20 is sent.
     */
    fun onFaceDetected(face: Face) {
        // For example, 3000 ms after startTime with motionTimeoutMs 10000, progress is 0.3 and is
        // sent to onTimeCountDown. Past 0.99 the session times out with tips -2 and 21, unless it
        // has already failed.
        val progress = (System.currentTimeMillis() - startTime).toFloat() / motionTimeoutMs
        if (progress.toDouble() > 0.99 && !isTimeout) {
            isTimeout = true
            stopProcess()

            processCallback!!.onTimeCountDown(1.0f)

            if (!isFail) {
                processCallback.onProcessTips(-2)
                processCallback.onProcessTips(21)
            }

            return
        }

        processCallback!!.onTimeCountDown(progress)

        val stepIndex = completedSteps
        // Once completedSteps reaches livenessStepSize no more challenges are scored; only the
        // countdown keeps updating.
        if (stepIndex <= livenessStepSize - 1 && !isProcessingMotion) {
            isProcessingMotion = true
            val stepType = stepSequence[stepIndex]
            val samples = motionSamples!!
            // LivenessConfig.motionLivenessMode is shared state, so forcing FAST here leaves it
            // FAST for every later read as well.
            if (devicePerformanceLevel == DevicePerformance.DEVICE_PERFORMANCE_LOW) {
                LivenessConfig.motionLivenessMode = MotionLivenessMode.FAST
            }
            val limitMode = LivenessConfig.motionLivenessMode

            // minPitchSpread is read only by the nod check: 10 in FAST mode and 11 otherwise.
            var minPitchSpread = 10
            var passed = false

            when (stepType) {
                // 张嘴：上唇下缘(9)与下唇上缘(10)中点的纵向距离
                1 -> {
                    var upperContour: FaceContour? = null
                    var lowerContour: FaceContour? = null
                    for (contour in face.allContours) {
                        if (contour.faceContourType == FaceContour.UPPER_LIP_BOTTOM) {
                            upperContour = contour
                        }
                        if (contour.faceContourType == FaceContour.LOWER_LIP_TOP) {
                            lowerContour = contour
                        }
                    }

                    // The middle point of each lip contour is used; -1.11 marks a frame where
                    // either contour was not found.
                    val mouthGap = if (upperContour != null && lowerContour != null) {
                        val upperY = upperContour.points[upperContour.points.size / 2].y
                        lowerContour.points[lowerContour.points.size / 2].y - upperY
                    } else {
                        -1.11f
                    }
                    samples.add(MotionSample(1, mouthGap))

                    var maxGap = 0.0f
                    var minGap = 0.0f
                    var closedCount = 0
                    var openCount = 0

                    // Gaps below 5 count as closed and gaps above 12 as open; a spread over 5 adds
                    // one to each count. Non-FAST example: gaps 3, 8 and 14 give closed 1, open 1
                    // and spread 11, so both become 2 and the step passes. In FAST mode, 3 and 14
                    // alone pass.
                    for (sample in samples) {
                        val gapValue = sample.value!!
                        // -1.11 表示未取到嘴唇轮廓
                        if (gapValue == -1.11f) continue

                        if (gapValue > maxGap || maxGap == 0.0f) maxGap = gapValue
                        if (gapValue < minGap || minGap == 0.0f) minGap = gapValue

                        if (sample.type == 1) {
                            if (gapValue < 5.0f) {
                                closedCount++
                            } else if (gapValue > 12.0f) {
                                openCount++
                            }
                        }
                    }

                    if (maxGap - minGap > 5.0f) {
                        closedCount++
                        openCount++
                    }

                    passed = if (limitMode == MotionLivenessMode.FAST) {
                        openCount > 0 && closedCount > 0
                    } else {
                        openCount > 1 && closedCount > 0 || openCount > 0 && closedCount > 1
                    }
                }
                // 眨眼
                3 -> {
                    val rightEyeProb = face.rightEyeOpenProbability

                    if (rightEyeProb != null) {
                        // Eye samples are kept only for a near-frontal head, with yaw and pitch
                        // both under 12 degrees; turning further discards the history, so a blink
                        // has to happen within one frontal run. Each frame adds both eyes.
                        if (abs(face.headEulerAngleY) < 12.0f && abs(face.headEulerAngleX) < 12.0f) {
                            samples.add(MotionSample(3, rightEyeProb))
                            samples.add(MotionSample(3, face.leftEyeOpenProbability))
                        } else {
                            samples.clear()
                        }
                    }

                    var maxEye = 0.0f
                    var minEye = 0.0f
                    var openCount = 0
                    var closeCount = 0
                    // FAST lowers the open threshold from 0.88 to 0.75, while closed means under
                    // 0.2 in both modes. Normal example: 0.95, 0.93, 0.1 and 0.15 give open 2 and
                    // closed 2, which passes; any spread over 0.65 passes on its own.
                    val openEyeThreshold = if (limitMode == MotionLivenessMode.FAST) 0.75f else 0.88f

                    for (sample in samples) {
                        if (sample.type == 3) {
                            val eyeValue = sample.value!!
                            if (eyeValue > maxEye || maxEye == 0.0f) maxEye = eyeValue
                            if (eyeValue < minEye || minEye == 0.0f) minEye = eyeValue

                            if (eyeValue > openEyeThreshold) {
                                openCount++
                            } else if (eyeValue < 0.2) {
                                closeCount++
                            }
                        }
                    }

                    passed = if (limitMode == MotionLivenessMode.FAST) {
                        closeCount > 0 && openCount > 1
                    } else {
                        closeCount > 1 && openCount > 1
                    }

                    if (maxEye - minEye > 0.65f) {
                        passed = true
                    }
                }
                // 微笑
                2 -> {
                    face.smilingProbability?.let { samples.add(MotionSample(2, it)) }

                    var maxSmile = 0.0f
                    var minSmile = 0.0f
                    var smileCount = 0
                    var neutralCount = 0
                    val smileThreshold = if (limitMode == MotionLivenessMode.FAST) 0.7f else 0.8f

                    for (sample in samples) {
                        if (sample.type == 2) {
                            val smileValue = sample.value!!
                            if (smileValue > maxSmile || maxSmile == 0.0f) maxSmile = smileValue
                            if (smileValue < minSmile || minSmile == 0.0f) minSmile = smileValue

                            if (smileValue > smileThreshold) {
                                smileCount++
                            } else if (smileValue < 0.12f) {
                                neutralCount++
                            }
                        }
                    }

                    // Only FAST can pass here. In normal mode the step passes only through the
                    // conditions below; for example, 0.05 followed by 0.85 gives one smile and one
                    // neutral sample, which passes.
                    passed = limitMode == MotionLivenessMode.FAST
                            && smileCount > 0
                            && maxSmile - minSmile > 0.12

                    if (smileCount > 1 && maxSmile - minSmile > 0.15
                        || smileCount > 0 && neutralCount > 0
                        || maxSmile - minSmile > 0.22) {
                        passed = true
                    }
                }
                // 摇头
                4 -> {
                    val yaw = face.headEulerAngleY
                    // A yaw within 2 degrees of centre discards the samples, so both sides have to
                    // be reached within one run of off-centre frames.
                    if (yaw < -2.0 || yaw > 2.0) {
                        samples.add(MotionSample(4, yaw))
                    } else {
                        samples.clear()
                    }

                    var upperThreshold: Float
                    var lowerThreshold: Float
                    var upperStrict: Float
                    var lowerStrict: Float

                    if (limitMode == MotionLivenessMode.FAST) {
                        upperThreshold = 10.0f
                        lowerThreshold = -10.0f
                        upperStrict = 6.0f
                        lowerStrict = -6.0f
                    } else {
                        upperThreshold = 11.0f
                        lowerThreshold = -11.0f
                        upperStrict = 8.0f
                        lowerStrict = -8.0f
                    }

                    var maxYaw = 0.0f
                    var minYaw = 0.0f
                    var lowStrictCount = 0
                    var lowCount = 0
                    var highCount = 0
                    var highStrictCount = 0

                    for (sample in samples) {
                        if (sample.type != 4) continue

                        val yawValue = sample.value!!
                        // The outer and strict checks are independent, so a value past the outer
                        // threshold also counts as strict on the same side. FAST example: -12, -8,
                        // 9 and 11 give one low and one high past ±10, which already passes.
                        if (yawValue < lowerThreshold) lowCount++
                        else if (yawValue > upperThreshold) highCount++

                        if (yawValue < lowerStrict) lowStrictCount++
                        else if (yawValue > upperStrict) highStrictCount++

                        if (yawValue > maxYaw || maxYaw == 0.0f) maxYaw = yawValue
                        if (yawValue < minYaw || minYaw == 0.0f) minYaw = yawValue
                    }

                    // Either side counts below need a sample past the outer threshold, or at least
                    // two past the strict threshold; a spread over 18 degrees passes by itself.
                    passed = (
                        lowStrictCount > 1 && highStrictCount > 1
                            || highCount > 0 && lowCount > 0
                            || lowStrictCount > 1 && highCount > 0
                            || lowCount > 0 && highStrictCount > 1
                            || maxYaw - minYaw > 18f
                        )
                }
                // 点头
                5 -> {
                    val pitch = face.headEulerAngleX
                    // The dead zone is asymmetric: a pitch from -1 to 2.5 degrees discards the
                    // samples.
                    if (pitch < -1.0 || pitch > 2.5) {
                        samples.add(MotionSample(5, pitch))
                    } else {
                        samples.clear()
                    }

                    var upperThreshold: Float
                    var lowerThreshold: Float
                    var upperStrict: Float
                    var lowerStrict: Float

                    if (limitMode == MotionLivenessMode.FAST) {
                        upperThreshold = 9.0f
                        lowerThreshold = -7.0f
                        upperStrict = 6.0f
                        lowerStrict = -4.0f
                    } else {
                        upperThreshold = 11.0f
                        lowerThreshold = -9.0f
                        upperStrict = 8.0f
                        lowerStrict = -6.0f
                    }

                    var maxPitch = 0.0f
                    var minPitch = 0.0f
                    var headUpCount = 0
                    var headDownCount = 0
                    var strictHeadDown = 0
                    var strictHeadUp = 0

                    for (sample in samples) {
                        if (sample.type != 5) continue

                        val pitchValue = sample.value!!
                        // Unlike the shake check, this is a single else-if chain, so a value past
                        // the outer threshold is not also counted as strict. FAST example: 10
                        // counts as head up, 7 as strict up and -5 as strict down.
                        if (pitchValue > upperThreshold) {
                            headUpCount++
                        } else if (pitchValue < lowerThreshold) {
                            headDownCount++
                        } else if (pitchValue > upperStrict) {
                            strictHeadUp++
                        } else if (pitchValue < lowerStrict) {
                            strictHeadDown++
                        }

                        if (pitchValue > maxPitch || maxPitch == 0.0f) maxPitch = pitchValue
                        if (pitchValue < minPitch || minPitch == 0.0f) minPitch = pitchValue
                    }

                    // FAST can pass on one strict up plus one strict down; the shared conditions
                    // below apply in both modes, using minPitchSpread as the spread limit.
                    if (limitMode == MotionLivenessMode.FAST) {
                        passed = strictHeadUp > 0 && strictHeadDown > 0
                    } else {
                        minPitchSpread = 11
                    }

                    if (headUpCount > 0 && headDownCount > 0
                        || strictHeadUp > 0 && strictHeadDown > 1
                        || strictHeadUp > 1 && strictHeadDown > 0
                        || maxPitch - minPitch > minPitchSpread
                        || headUpCount > 0 && strictHeadDown > 1
                        || headDownCount > 0 && strictHeadUp > 1) {
                        passed = true
                    }
                }
            }

            // The tip code equals the challenge type, and it is sent once per step.
            if (!tipShown) {
                processCallback.onProcessTips(stepType)
                tipShown = true
            }

            // Clearing the samples makes the next challenge start from nothing. After the last
            // step the callback gets countdown 1.0 and tip 20, and color types also hide the
            // flash.
            if (passed) {
                samples.clear()
                completedSteps++
                tipShown = false

                if (completedSteps > livenessStepSize - 1 && processCallback != null) {
                    (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                        .vibrate(longArrayOf(100, 200, 100, 200), -1)

                    processCallback.onTimeCountDown(1.0f)
                    processCallback.onProcessTips(20)

                    if (isColorFlashType) {
                        processCallback.onColorFlash(-1)
                    }
                }
            }

            isProcessingMotion = false
        }
    }

    /**
     * A null predictor image shows a toast on the main thread and drops the frame without setting
     * the busy flag. Otherwise the frame is marked busy and handed to the aligner with a
     * SessionCallback carrying the detectId, both images, the flash state and the timestamp.
     */
    fun analyzeFrame(
        sessionImage: Bitmap?,
        predictorImage: Bitmap?
    ){
        if (isTimeout || isFail || isImgProcessing) {
            return
        }

        if (predictorImage == null) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                Toast.makeText(context, R.string.input_camera_data_error, Toast.LENGTH_SHORT).show()
            }
            return
        }

        // After a second multiple-face report, every frame stops here.
        if (multipleFaceCounts > 1) return

        isImgProcessing = true
        val currentDetectId = detectId
        val currentTime = SystemClock.elapsedRealtime()
        // 颜色闪烁进行中，或刚结束尚未超过等待期
        val colorStillActive = colorCapture
            ?.let { it.currentIndex >= 0 && it.currentIndex != it.colors.size } == true
            || currentTime < colorFlashDeadline
        // colorStillActive is true while the palette index lies between the first and the last
        // color, or during the 700 ms grace window after stopProcess.
        frameAnalyzer.detectFaces(
            false, predictorImage,
            SessionCallback(this, currentDetectId, predictorImage, sessionImage, colorStillActive, currentTime)
        )
    }

    fun updateSimilarity(bitmap: Bitmap, minInterval: Int) {
        // The check is skipped in liveness-only mode, once 0.912 is reached, or within minInterval
        // wall-clock ms of the last check; with minInterval 300, a request 200 ms after the
        // previous one is ignored.
        if (builder.livenessOnly || maxSimilarityScore >= 0.912 || System.currentTimeMillis() - similarityTime <= minInterval) {
            return
        }

        similarityTime = System.currentTimeMillis()
        val similarity = faceEngine!!.evaluateSimilarityByEmbedding(
            referenceEmbedding,
            faceEngine!!.croppedBitmap2Embedding(bitmap)
        )
        // Only the maximum is kept, so one good frame is enough even if later frames score lower.
        if (similarity > maxSimilarityScore) {
            maxSimilarityScore = similarity
        }
    }

    fun detectSilentLiveness(face: Face, bitmap: Bitmap) {
        // The ML Kit bounding box is passed as is, with 0f as the last box value; the bitmap goes
        // in as NV21 with rotation 0.
        val faceBox = SilentFaceBox(face.boundingBox.left,
            face.boundingBox.top, face.boundingBox.right,
            face.boundingBox.bottom, 0f)

        silentLivenessScore = silentEngine!!.detectLiveWithVoting(
            LibYuv.bitmapToNv21(bitmap, bitmap.width, bitmap.height),
            bitmap.width, bitmap.height, 0, faceBox
        )

        // The vote is rounded to three decimals, for example 0.87654 becomes 0.877.
        silentLivenessScore = Math.round(silentLivenessScore * 1000) / 1000f
    }

    /**
     * Moves the color-flash state machine forward one frame at a time: waiting to start, started,
     * first color shown, then sampling. faceWidth is compared with warmup + 260. The start delay
     * uses wall-clock startTime, while palette timing uses elapsed realtime.
     */
    fun processBitmapData(faceWidth: Int, predictorImage: Bitmap, faceRect: Rect, currentTime: Long) {
        val now = SystemClock.elapsedRealtime()

        val palette = colorCapture!!
        // 颜色闪烁尚未开始
        if (palette.lastFrameTime < 0) {
            if (System.currentTimeMillis() - startTime >= 700) {
                // 预热帧数随动作幅度增加，范围 1~83
                warmup = max(1, min(83.0f, motionTrace!!.getMotionRange() * 0.15f).toInt())

                // Until faceWidth reaches warmup + 260 only tip -5 is sent; with warmup 30 this
                // takes a faceWidth of at least 290.
                if (faceWidth < warmup + 260) {
                    processCallback!!.onProcessTips(-5);
                } else {
                    // ==================== 颜色闪烁开始 ====================
                    processCallback!!.onColorFlash(-1);

                    // The lock broadcast is paired with the unlock sent by stopProcess while
                    // lockScreen is set.
                    lockScreen = true
                    val intent = Intent("com.myapp.action.APP_STATUS_CHANGE").apply {
                        putExtra("extra_status_type", "type_lock")
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                    if (palette.lastFrameTime >= 0) {
                        throw IllegalStateException("Create a new capture for each attempt");
                    }
                    // Setting lastFrameTime to 0 or above sends every later frame to the started
                    // branch.
                    palette.lastSwitchTime = now
                    palette.lastFrameTime = now
                    // 12 秒内仍未得出结果则按失败处理
                    val targetDetectId = detectId
                    // The 12 s watchdog is ignored if a reset has happened in between or a score
                    // has already been written.
                    mainHandler.postDelayed({
                        synchronized(this@LivenessVerifyProcess) {
                            if (isActiveSession(targetDetectId) && livenessScore == -1f) {
                                onTimeout()
                            }
                        }
                    }, 12000)

                    processCallback.onProcessTips(25);
                }
            }
        }
        // 颜色闪烁已开始
        else {
            // 整体超时
            if (palette.shouldRefresh(now)) {
                // shouldRefresh(now) decides the overall flash timeout, and a true result fails
                // the session.
                onTimeout()
            }
            // 尚未显示第一种颜色
            else if (palette.lastFrameTime >= 0 && palette.currentIndex == -1 && !palette.shouldRefresh(now)) {
                // The first color is shown 700 ms after the flash starts by moving the index from
                // -1 to 0.
                if (now - palette.lastFrameTime >= 700) {
                    palette.currentIndex = 0
                    palette.lastSwitchTime = now

                    val result = if (palette.currentIndex >= 0 && palette.currentIndex != palette.colors.size) palette.colors[palette.currentIndex] else -1
                    processCallback!!.onColorFlash(result)
                }
            }
            // ==================== 正常采样阶段 ====================
            else if ((palette.currentIndex >= 0)
                && (palette.currentIndex != palette.colors.size)
                && !palette.shouldRefresh(currentTime)
                // 距上次变色至少 700ms
                && (currentTime - palette.lastSwitchTime >= 700)
                && (currentTime > palette.lastRequestTime)
            ) {
                // This branch runs only while a color is showing, at least 700 ms after the last
                // switch and past the last accepted sample time. Frames before warmup + 260 only
                // get tip -5.
                if (faceWidth < warmup + 260) {
                    processCallback!!.onProcessTips(-5);
                } else {
                    // The face rectangle is clamped to the image, so a box running past the right
                    // edge is cut at the image width.
                    val left = faceRect.left.coerceAtLeast(0)
                    val top = faceRect.top.coerceAtLeast(0)
                    val width = (faceRect.right.coerceAtMost(predictorImage.width)) - left
                    val height = (faceRect.bottom.coerceAtMost(predictorImage.height)) - top
                    val faceCrop = Bitmap.createBitmap(predictorImage, left, top, width, height)
                    val colorSample: ColorSample = if (!faceCrop.isRecycled) {
                        val cropWidth = faceCrop.width
                        val cropHeight = faceCrop.height
                        // 左右各去掉 1/8 宽度
                        val border = cropWidth shr 3
                        // An eighth of the width is trimmed from each side while the full height
                        // is kept; a 200 px crop gives border 25 and an inner width of 150.
                        val innerWidth = cropWidth - (border shl 1)
                        if (innerWidth <= 0 || cropHeight <= 0) {
                            ColorSample( 0.0, 0.0, 0.0, 0, 0f,0f)
                        } else {
                            try {
                                // A failed pixel copy gives an all-zero sample, which then goes
                                // through ColorStats.isValid like any other.
                                val pixels = IntArray(innerWidth * cropHeight)
                                faceCrop.getPixels(pixels, 0, innerWidth, border, 0, innerWidth, cropHeight)
                                ColorStats.computeStats(pixels)
                            } catch (e: OutOfMemoryError) {
                                Log.e("ColorLivenessPro", "Unable to sample face pixels", e)
                                ColorSample( 0.0, 0.0, 0.0, 0, 0f,0f)
                            } catch (e: IllegalArgumentException) {
                                Log.e("ColorLivenessPro", "Unable to sample face pixels", e)
                                ColorSample( 0.0, 0.0, .0, 0, 0f,0f)
                            } catch (e: IllegalStateException) {
                                Log.e("ColorLivenessPro", "Unable to sample face pixels", e)
                                ColorSample( 0.0, 0.0, .0, 0, 0f,0f)
                            }
                        }
                    } else {
                        ColorSample( 0.0, 0.0, 0.0, 0, 0f,0f)
                    }

                    // The gates are checked again with a fresh now, since sampling took time; if
                    // the flash timed out or the gates no longer hold, this sample is discarded.
                    if ((palette.currentIndex < 0) ||
                        (palette.currentIndex == palette.colors.size) ||
                        (palette.shouldRefresh(now) ) ||
                        (now - palette.lastSwitchTime < 700) ||
                        !(now > palette.lastRequestTime)
                    ) {
                        return
                    }

                    // 不符合要求
                    if (!ColorStats.isValid(colorSample)) {
                        return
                    }
                    // 存储当前可用的采样值
                    palette.faceHistory.add(ColorSample(colorSample.red, colorSample.green, colorSample.blue,
                        colorSample.luma, colorSample.validRatio, colorSample.saturatedRatio))
                    // lastRequestTime lets at most one sample through per timestamp.
                    palette.lastRequestTime = now

                    // 每满3次：取各通道中位数
                    val sampleList = palette.faceHistory
                    // Three samples per color are reduced to a per-channel median, for example 10,
                    // 30 and 20 give 20, together with the lowest minRatio and highest maxRatio.
                    // The history is cleared here, so in this method it never holds more than
                    // three entries.
                    if (sampleList.size >= 3) {

                        val r3 = DoubleArray(3)
                        val g3 = DoubleArray(3)
                        val b3 = DoubleArray(3)
                        val c3 = DoubleArray(3)

                        val resultList: MutableList<ColorSample> = palette.frameHistory
                        var minValidRatio = 1F
                        var maxSaturatedRatio = 0F
                        for (x in 0..<sampleList.size) {
                            val rgbSample = sampleList[x]
                            r3[x] = rgbSample.red
                            g3[x] = rgbSample.green
                            b3[x] = rgbSample.blue
                            c3[x] = rgbSample.luma.toDouble()

                            minValidRatio = min(minValidRatio, rgbSample.validRatio)
                            maxSaturatedRatio = max(maxSaturatedRatio, rgbSample.saturatedRatio)
                        }

                        // 分别排序（每个通道独立排序后取中位数）
                        r3.sort()
                        val mr = r3[1]  // 中位数
                        g3.sort()
                        val mg = g3[1]
                        b3.sort()
                        val mb = b3[1]
                        c3.sort()
                        val mc = c3[1].toInt()

                        val medianSample = ColorSample(mr,mg,mb, mc,minValidRatio,maxSaturatedRatio)
                        resultList.add(medianSample)
                        // 清空本轮暂存，准备下一轮
                        sampleList.clear()

                        // Advancing the index and lastSwitchTime restarts the 700 ms settling gap
                        // before the next color is sampled.
                        palette.currentIndex++  //下一个颜色
                        palette.lastSwitchTime = now  // 变色时间

                        // 全部颜色采集完成
                        if (palette.currentIndex == palette.colors.size) {

                            // A real score needs exactly four colors starting with black and four
                            // medians; any other case scores 0.01.
                            val score: Float =
                                (if (palette.colors != null
                                    && palette.frameHistory != null
                                    && palette.colors.size == 4
                                    && palette.frameHistory.size == palette.colors.size
                                    && palette.colors[0] == Color.BLACK
                                ){
                                    // 比较黑色基准与红、绿、蓝三次采样
                                    val medians = palette.frameHistory

                                    val startSample = medians[0]
                                    var redEnd: ColorSample? = null
                                    var greenEnd: ColorSample? = null
                                    var blueEnd: ColorSample? = null

                                    // The loop stops at the first invalid median or at a repeated
                                    // or unknown color, which leaves at least one end null and
                                    // scores 0.01.
                                    for (i in 0..<palette.colors.size) {
                                        val sample = medians[i]

                                        //存在无效就结束
                                        if(!ColorStats.isValid(sample)){
                                            break
                                        }

                                        if (i == 0) {
                                            continue
                                        }
                                        when (palette.colors[i]) {
                                            Color.RED -> if (redEnd == null) {
                                                redEnd = sample
                                            } else {
                                                break
                                            }

                                            Color.GREEN -> if (greenEnd == null) {
                                                greenEnd = sample
                                            } else {
                                                break
                                            }

                                            Color.BLUE -> if (blueEnd == null) {
                                                blueEnd = sample
                                            } else {
                                                break
                                            }

                                            else -> break
                                        }
                                    }

                                    // 有效性校验
                                    if (redEnd == null || greenEnd == null || blueEnd == null) {
                                        0.01F
                                    }
                                    // 各颜色下对应通道须占优
                                    else if (redEnd.red - max(
                                            greenEnd.red,
                                            blueEnd.red
                                        ) < 2
                                        || greenEnd.green - max(redEnd.green, blueEnd.green) < 2
                                        || blueEnd.blue - max(redEnd.blue, greenEnd.blue) < 2
                                    ) {
                                        // Each flash must lead its own channel over the other two
                                        // flashes by at least 2; for example, the red flash's
                                        // channel1 must exceed the green and blue flashes'
                                        // channel1.
                                        0.01F
                                    }
                                    // 红颜色
                                    else if (redEnd.red - startSample.red < 2
                                        || (redEnd.red - startSample.red) /
                                        max(1.0, startSample.red) < 0.03) {
                                        // The gain over black must be at least 2 and at least 3
                                        // percent. With black at 80, 83 passes (3.75 percent)
                                        // while 82 fails (2.5 percent); max(1.0, ...) avoids
                                        // dividing by zero when black is 0.
                                        0.01F
                                    }
                                    // 绿颜色
                                    else if (greenEnd.green - startSample.green < 2
                                        || (greenEnd.green - startSample.green) /
                                        max(1.0, startSample.green) < 0.03) {
                                        0.01F
                                    }
                                    // 蓝颜色
                                    else if (blueEnd.blue - startSample.blue < 2
                                        || (blueEnd.blue - startSample.blue) /
                                        max(1.0, startSample.blue) < 0.03) {
                                        0.01F
                                    } else {
                                        // 0.98 is returned only when every check above passes.
                                        0.98F
                                    }
                                }
                                else {
                                    0.01F
                                })

                            livenessScore = score
                            // Success needs a color score above 0.75 and a silent vote above 0.85;
                            // it stops the session with tip 22. Anything else ends in onTimeout
                            // with tip 23 or 24.
                            if (score > 0.75f && silentLivenessScore > SilentLiveEngine.LIVENESS_THRESHOLD) {
                                stopProcess()
                                processCallback!!.onProcessTips(22);
                            } else {
                                onTimeout()
                                return
                            }
                            return
                        }

                        // 通知界面切换到下一个颜色
                        processCallback!!.onColorFlash(if (palette.currentIndex >= 0 && palette.currentIndex != palette.colors.size) palette.colors[palette.currentIndex] else -1);
                    }
                }
            }
        }
    }
}
