/*
 * How strictly motion challenges are scored: FAST accepts smaller movements than ACCURACY.
 */
package com.ai.face.faceVerify.verify.liveness;

public enum MotionLivenessMode {
    FAST,
    ACCURACY
}
