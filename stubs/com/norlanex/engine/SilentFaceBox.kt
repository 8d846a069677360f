/*
 * Stand-in for the native silent-liveness library's face box (com.norlanex.engine, native code
 * not to be had): the face's box in frame pixels, as SilentLiveEngine's callers build it.
 */
package com.norlanex.engine

class SilentFaceBox(val left: Int, val top: Int, val right: Int, val bottom: Int, val confidence: Float)
