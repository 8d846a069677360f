/*
 * Liveness check run with a verification session.
 */
package com.ai.face.faceVerify.verify.liveness;

public enum FaceLivenessType {
    NONE,
    SILENT_LIVE,
    MOTION,
    COLOR_FLASH,
    COLOR_FLASH_MOTION,
    IR,
    IR_MOTION
}
