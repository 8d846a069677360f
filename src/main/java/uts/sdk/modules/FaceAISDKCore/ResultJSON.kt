/*
 * The answer that every FaceAISDK-Core callback receives (see the property list in Index.kt):
 * code, msg, faceID, liveness, similarity, faceFeature and faceBase64.
 */
package uts.sdk.modules.FaceAISDKCore

import io.dcloud.uts.UTSObject

open class ResultJSON(
    open var code: Number,
    open var msg: String,
    open var faceID: String,
    open var liveness: Number,
    open var similarity: Number,
    open var faceFeature: String,
    open var faceBase64: String
) : UTSObject()
