/*
 * Arguments of getUTSAlipayOauthCode: the Alipay auth URL, the app's return scheme, and the
 * resolve/reject functions that receive the UTSAlipayOAuthResponse.
 */
package uts.sdk.modules.ohyesAlipayOauth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UTSAlipayOAuthOptions(
    @JsonNotNull
    open var url: String,
    @JsonNotNull
    open var scheme: String,
    open var resolve: (response: UTSAlipayOAuthResponse) -> Unit,
    open var reject: (response: UTSAlipayOAuthResponse) -> Unit
) : UTSObject()
