/*
 * One reading taken for a motion challenge: the challenge type code and its measured value.
 */
package app.facesearch

data class MotionSample(val type: Int, val value: Float?)
