/*
 * Outcome of an Alipay auth request: the SDK's result code, the fields read from its result bundle
 * (any may be null), and an error text when the request or its result could not be handled.
 */
package uts.sdk.modules.ohyesAlipayOauth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UTSAlipayOAuthResponse(
    @JsonNotNull
    open var resultCode: Number,
    open var appId: String? = null,
    open var resultCodeAuth: String? = null,
    open var scope: String? = null,
    open var state: String? = null,
    open var authCode: String? = null,
    open var authStatus: String? = null,
    open var error: String? = null
) : UTSObject()
