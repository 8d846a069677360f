/*
 * Stand-in for the uni-app runtime (not served): the error shape that modules hand to a page's
 * fail callbacks (subject, code, message); toString gives its JSON.
 */
package io.dcloud.uniapp

import io.dcloud.uts.UTSJSONObject

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}

open class UniError() : Exception(), IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""

    override val message: String get() = errMsg

    override fun toString(): String =
        UTSJSONObject(mapOf("errSubject" to errSubject, "errCode" to errCode, "errMsg" to errMsg)).toString()
}
