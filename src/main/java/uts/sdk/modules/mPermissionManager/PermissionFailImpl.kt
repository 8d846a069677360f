/*
 * Builds a permission error tagged with uniErrorSubject. An empty errMsg falls back to the
 * permissionUniErrors text for errCode, or to an empty string when there is no entry.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uniapp.UniError

open class PermissionFailImpl : UniError, PermissionFail {
	override lateinit var errCode: Number

	constructor(errCode: Number, errMsg: String = "") : super() {
		this.errSubject = uniErrorSubject
		this.errCode = errCode
		this.errMsg = if (errMsg.length > 0) errMsg else (permissionUniErrors.get(errCode) ?: "")
	}
}
