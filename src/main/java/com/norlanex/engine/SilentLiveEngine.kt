/*
 * Turns camera YUV frames plus a face box into liveness scores through LiveDetector, and smooths
 * those scores over recent frames. init must succeed, meaning loadModel returns 0, or detectLive
 * returns 0 for every frame. detectLiveWithVoting feeds each frame's score into a shared history
 * of at most 7 entries and returns a trimmed mean. destroy clears the flag, the detector and the
 * history.
 */
package com.norlanex.engine

import android.content.res.AssetManager
import android.util.Log

/**
 * 活体检测引擎 — 单帧检测 + 时序投票
 *
 * 时序投票：
 *   保存最近 N 帧的分数，不足 4 帧时取平均值，
 *   否则去掉最高分和最低分后取平均值作为稳定输出
 */
class SilentLiveEngine(assetManager: AssetManager) {

    private var liveDetector: LiveDetector = LiveDetector()
    private var assetManager: AssetManager = assetManager
    @Volatile private var initialized = false

    companion object {
        /** 投票窗口大小（帧数），取最近 N 帧进行投票 */
        const val VOTE_WINDOW_SIZE = 7
        /** 活体判定阈值 */
        const val LIVENESS_THRESHOLD = 0.85f
    }

    /** 时序投票：保存最近 N 帧的分数 */
    private val scoreHistory = ArrayDeque<Float>(VOTE_WINDOW_SIZE)

    /**
     * 初始化引擎，加载模型
     */
    fun init(): Boolean {
        val ret = liveDetector.loadModel(assetManager)
        // Only a return code of 0 counts as success; any other code is logged and yields false.
        initialized = ret == 0
        if (!initialized) {
            Log.e("Liveness", "SilentLiveEngine initialization failed: $ret")
        }
        return initialized
    }

    /**
     * 释放模型资源
     */
    fun destroy() {
        // The flag is cleared before the detector is released, so later detectLive calls return 0
        // instead of reaching the released detector.
        initialized = false
        liveDetector.destroy()
        resetVoting()
    }

    /**
     * 单帧活体检测
     *
     * @return 活体分数；未初始化时返回 0
     */
    fun detectLive(
        yuv: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        silentFaceBox: SilentFaceBox
    ): Float {
        if (!initialized) {
            Log.e("Liveness", "detectLive ignored because initialization failed")
            return 0f
        }
        return liveDetector.detect(yuv, width, height, orientation, silentFaceBox)
    }

    /**
     * 带时序投票的活体检测
     */
    fun detectLiveWithVoting(
        yuv: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        silentFaceBox: SilentFaceBox
    ): Float {
        // When uninitialized, the score of 0 still enters the history and lowers the vote.
        val score = detectLive(yuv, width, height, orientation, silentFaceBox)

        synchronized(scoreHistory) {
            // Evicts the oldest score so the window holds at most 7.
            if (scoreHistory.size >= VOTE_WINDOW_SIZE) {
                scoreHistory.removeFirst()
            }
            scoreHistory.addLast(score)

            val n = scoreHistory.size
            // Three or fewer scores are averaged plainly, e.g. 0.9 and 0.7 give 0.8.
            if (n < 4) {
                return scoreHistory.average().toFloat()
            }

            val sorted = scoreHistory.sorted()
            // Drops one minimum and one maximum, e.g. 0.2, 0.9, 0.9, 0.9, 1.0 averages to 0.9.
            val trimmed = sorted.subList(1, n - 1)
            return trimmed.average().toFloat()
        }
    }

    /**
     * 重置投票历史
     */
    fun resetVoting() {
        // The next vote starts again from a single frame.
        synchronized(scoreHistory) { scoreHistory.clear() }
    }
}
