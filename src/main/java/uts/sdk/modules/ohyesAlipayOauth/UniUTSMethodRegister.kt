/*
 * Registers the module ohyes-alipay-oauth with the UTS bridge so calls from JS reach
 * getUTSAlipayOauthCode, after the single JSON argument is converted into UTSAlipayOAuthOptions.
 * Only methodId 0 with exactly one argument is accepted, and anything else throws UTSError. The
 * options builder casts url and scheme to String and turns the resolve and reject UTSCallbacks
 * into Kotlin functions.
 */
package uts.sdk.modules.ohyesAlipayOauth

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {

        /**
         * A missing or wrongly typed key fails its cast with an exception rather than getting a
         * default.
         */
        open fun createUTSUTSAlipayOAuthOptions (options: UTSJSONObject): UTSAlipayOAuthOptions {
            return UTSAlipayOAuthOptions(
                options.get("url") as String,
                options.get("scheme") as String,
                // The wrapper function is created once and cached on the callback
                (
                    (options.get("resolve") as UTSCallback).fnJS ?: run {
                        // Because the wrapper is stored in fnJS, converting the same callback
                        // object again reuses this one function; it fetches the callback from
                        // options each time it runs.
                        val fnJS: (UTSAlipayOAuthResponse) -> Unit = {
                            response : UTSAlipayOAuthResponse ->

                            (options.get("resolve") as UTSCallback).invoke(response)
                        }
                        (options.get("resolve") as UTSCallback).fnJS = fnJS
                        fnJS
                    }
                ) as (UTSAlipayOAuthResponse) -> Unit,
                (
                    (options.get("reject") as UTSCallback).fnJS ?: run {
                        val fnJS: (UTSAlipayOAuthResponse) -> Unit = {
                            response : UTSAlipayOAuthResponse ->

                            (options.get("reject") as UTSCallback).invoke(response)
                        }
                        (options.get("reject") as UTSCallback).fnJS = fnJS
                        fnJS
                    }
                ) as (UTSAlipayOAuthResponse) -> Unit
            );
        }

        open fun registerUTSMethod() {
            UTSBridge.registerUTSMethod(
                "ohyes-alipay-oauth",
                { methodId, args ->
                    if (!numberEquals(methodId, 0)) {
                        throw UTSError("methodId ${methodId.toString(10)} not found in module ohyes-alipay-oauth");
                    }
                    // Past the id check, args[0] must be a UTSJSONObject, or the cast on the next
                    // line throws.
                    if(args.size != 1){
                        throw UTSError("getUTSAlipayOauthCode parameters length error, got ${args.size} parameters");
                    }
                    getUTSAlipayOauthCode(createUTSUTSAlipayOAuthOptions(args[0] as UTSJSONObject));
                }
            )
        }
    }
}
