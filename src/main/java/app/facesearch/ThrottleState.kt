/*
 * The passive frame throttle of a FaceSearchProcess: when the first face was seen (null until
 * then) and until when frames are held back.
 */
package app.facesearch

class ThrottleState {
    var lastUpdate: Long? = null
    var cooldownUntil = 0L

    fun reset() {
        lastUpdate = null
        cooldownUntil = 0L
    }
}
