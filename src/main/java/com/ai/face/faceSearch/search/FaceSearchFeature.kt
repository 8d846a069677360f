/*
 * A face library entry as the app sees it: the feature is a feature string rather than floats.
 */
package com.ai.face.faceSearch.search

class FaceSearchFeature {
    var faceID: String? = null
    var faceFeature: String? = null
    var updateTime: Long = 0L
    var tag: String? = null
    var group: String? = null
}
