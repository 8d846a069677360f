/*
 * Collects the sensor readings taken during a colour-flash session and reports their range.
 */
package app.facesearch

class MotionTrace {
    private var min = Float.MAX_VALUE
    private var max = -Float.MAX_VALUE

    @Synchronized
    fun add(value: Float) {
        if (value < min) min = value
        if (value > max) max = value
    }

    /** Highest minus lowest reading; 0 while there are none. */
    @Synchronized
    fun getMotionRange(): Float = if (max < min) 0f else max - min
}
