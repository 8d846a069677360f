/*
 * Decides after each search pass whether a match was found. Above the threshold, it reports the
 * best match and, if enabled, all matches, then restarts the search session. Otherwise it measures
 * how long no match has lasted and signals a timeout.
 */
package app.facesearch

import kotlin.jvm.internal.Ref

class SearchMatchTracker(
    private val tracker: SingleFaceSearchProcessor,
    private val bestScore: Ref.FloatRef,
    private val bestFace: Ref.ObjectRef<Any?>
)  {
    fun update() {
        // The comparison is strict, so a score equal to the threshold counts as no match.
        if (bestScore.element > tracker.processBuilder3.threshold) {
            tracker.lastTimestampMs = 0L
            // The held best is replaced only if this pass beats it. For example, with 0.8 held and
            // a new 0.75, the tracker keeps 0.8.
            if (bestScore.element > tracker.score) {
                tracker.score = bestScore.element
                tracker.faceName = (bestFace.element as FaceEntry?)?.name ?: ""
            }
            tracker.processBuilder3.callBack.onMostSimilar(
                tracker.faceName,
                tracker.score,
                tracker.reusableBitmap,
                tracker.livenessScore
            )
            // Cleared after reporting so the next session starts from zero.
            tracker.score = 0.0f
            tracker.faceName = ""
            if (tracker.processBuilder3.callBackAllMatch) {
                if (tracker.allMatches.size > 1) {
                    tracker.allMatches.sortWith(FaceScoreComparator())
                }
                tracker.processBuilder3.callBack.onFaceMatched(
                    tracker.allMatches,
                    tracker.reusableBitmap,
                    tracker.livenessScore
                )
                tracker.allMatches.clear()
            }
            FaceEnvGuard.getInstance(tracker.processBuilder3.context, true)
            FaceEnvGuard.checkEnvironment(tracker.processBuilder3.context, null)
            // The next search is delayed by searchIntervalTime ms.
            tracker.nextSearchMs =
                System.currentTimeMillis() + tracker.processBuilder3.searchIntervalTime
            return
        }
        // The first miss starts the clock. Once misses last longer than searchTimeOut ms, tip code
        // -2 is sent and the clock restarts.
        if (tracker.lastTimestampMs == 0L) {
            tracker.lastTimestampMs = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - tracker.lastTimestampMs > tracker.processBuilder3.searchTimeOut) {
            tracker.lastTimestampMs = 0L
            tracker.processBuilder3.callBack.onProcessTips(-2)
        }
    }
}
