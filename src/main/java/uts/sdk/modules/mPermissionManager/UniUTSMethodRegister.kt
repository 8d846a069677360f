/*
 * Exposes permission functions to the script side by registering one dispatcher with UTSBridge
 * under the module name "m-permission-manager". A call arrives as a numeric method id plus an
 * argument array. The dispatcher checks the argument count, casts the arguments and calls the
 * matching function. For the five functions that take an options object, one of the create helpers
 * first turns the incoming UTSJSONObject into a typed options object whose success, fail and
 * complete entries become Kotlin functions forwarding to the script callbacks. registerUTSMethod
 * must run before any id can be dispatched, and the helpers keep no state apart from the wrapper
 * they store on each callback.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Every member sits in the companion object, so callers reach them through the class name, and
 * nothing here needs or uses an instance.
 */
open class UniUTSMethodRegister {
    companion object {
        // Each callback is wrapped once and cached on the UTSCallback as fnJS
        fun createUTSCheckPermissionOptions(options: UTSJSONObject): CheckPermissionOptions {
            // Arguments are passed by position: permission first, then success, fail and complete,
            // so the order must match the constructor's parameter order.
            return CheckPermissionOptions(
                options.get("permission") as String,
                if (options.hasOwnProperty("success") && options.get("success") != null) {
                    // On a later conversion that receives the same UTSCallback, the stored wrapper
                    // is returned unchanged instead of a new one being built.
                    var fnJS: Any? = (options.get("success") as UTSCallback).fnJS
                    if (fnJS == null) {
                        // The wrapper looks up "success" on the captured options object each time
                        // it runs. It therefore stays tied to the options object of the conversion
                        // that first created it, not to later ones.
                        fnJS = fun(arg0: PermissionCheckResult) {
                            (options.get("success") as UTSCallback).invoke(arg0)
                        }
                        (options.get("success") as UTSCallback).fnJS = fnJS
                    }
                    // This cast checks only the erased function type. A cached function built for
                    // another parameter type passes here and would fail only when invoked.
                    fnJS as (arg0: PermissionCheckResult) -> Unit
                } else {
                    // A null slot tells the options object that the caller supplied no success
                    // handler.
                    null
                },
                if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    var fnJS: Any? = (options.get("fail") as UTSCallback).fnJS
                    if (fnJS == null) {
                        // The fail handler receives a PermissionFail, and the same wrapper type is
                        // used by every helper in this object.
                        fnJS = fun(arg0: PermissionFail) {
                            (options.get("fail") as UTSCallback).invoke(arg0)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: PermissionFail) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    var fnJS: Any? = (options.get("complete") as UTSCallback).fnJS
                    if (fnJS == null) {
                        // The complete handler takes Any, so whatever value the permission code
                        // passes it goes to the script callback uncast.
                        fnJS = fun(arg0: Any) {
                            (options.get("complete") as UTSCallback).invoke(arg0)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: Any) -> Unit
                } else {
                    null
                }
            )
        }

        /**
         * This follows the single-permission helper, but "permissions" is cast to UTSArray<String>
         * and success receives a CheckPermissionsResult. The element type is not checked, so a
         * non-string entry passes here and can only fail where it is read.
         */
        fun createUTSCheckPermissionsOptions(options: UTSJSONObject): CheckPermissionsOptions {
            return CheckPermissionsOptions(
                options.get("permissions") as UTSArray<String>,
                if (options.hasOwnProperty("success") && options.get("success") != null) {
                    var fnJS: Any? = (options.get("success") as UTSCallback).fnJS
                    if (fnJS == null) {
                        // The success wrapper for the multi-permission check forwards a
                        // CheckPermissionsResult instead of a PermissionCheckResult.
                        fnJS = fun(arg0: CheckPermissionsResult) {
                            (options.get("success") as UTSCallback).invoke(arg0)
                        }
                        (options.get("success") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: CheckPermissionsResult) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    var fnJS: Any? = (options.get("fail") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: PermissionFail) {
                            (options.get("fail") as UTSCallback).invoke(arg0)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: PermissionFail) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    var fnJS: Any? = (options.get("complete") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: Any) {
                            (options.get("complete") as UTSCallback).invoke(arg0)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: Any) -> Unit
                } else {
                    null
                }
            )
        }

        /**
         * This helper builds the options for a single permission request. Its success handler
         * receives a PermissionGrantResult, while fail and complete are wrapped as in the check
         * helpers.
         */
        fun createUTSRequestPermissionOptions(options: UTSJSONObject): RequestPermissionOptions {
            return RequestPermissionOptions(
                options.get("permission") as String,
                if (options.hasOwnProperty("success") && options.get("success") != null) {
                    var fnJS: Any? = (options.get("success") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: PermissionGrantResult) {
                            (options.get("success") as UTSCallback).invoke(arg0)
                        }
                        (options.get("success") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: PermissionGrantResult) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    var fnJS: Any? = (options.get("fail") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: PermissionFail) {
                            (options.get("fail") as UTSCallback).invoke(arg0)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: PermissionFail) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    var fnJS: Any? = (options.get("complete") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: Any) {
                            (options.get("complete") as UTSCallback).invoke(arg0)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: Any) -> Unit
                } else {
                    null
                }
            )
        }

        /**
         * This helper builds the options for requesting several permissions, with success typed to
         * RequestPermissionsResult.
         */
        fun createUTSRequestPermissionsOptions(options: UTSJSONObject): RequestPermissionsOptions {
            return RequestPermissionsOptions(
                options.get("permissions") as UTSArray<String>,
                if (options.hasOwnProperty("success") && options.get("success") != null) {
                    var fnJS: Any? = (options.get("success") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: RequestPermissionsResult) {
                            (options.get("success") as UTSCallback).invoke(arg0)
                        }
                        (options.get("success") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: RequestPermissionsResult) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    var fnJS: Any? = (options.get("fail") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: PermissionFail) {
                            (options.get("fail") as UTSCallback).invoke(arg0)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: PermissionFail) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    var fnJS: Any? = (options.get("complete") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: Any) {
                            (options.get("complete") as UTSCallback).invoke(arg0)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: Any) -> Unit
                } else {
                    null
                }
            )
        }

        /**
         * This helper builds the settings options. Its success handler shares the
         * PermissionCheckResult type used by the single check.
         */
        fun createUTSOpenAppSettingsOptions(options: UTSJSONObject): OpenAppSettingsOptions {
            // Unlike the other helpers, permission is read with a nullable cast, so an absent or
            // null "permission" is accepted and passed on as null.
            return OpenAppSettingsOptions(
                options.get("permission") as String?,
                if (options.hasOwnProperty("success") && options.get("success") != null) {
                    var fnJS: Any? = (options.get("success") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: PermissionCheckResult) {
                            (options.get("success") as UTSCallback).invoke(arg0)
                        }
                        (options.get("success") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: PermissionCheckResult) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    var fnJS: Any? = (options.get("fail") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: PermissionFail) {
                            (options.get("fail") as UTSCallback).invoke(arg0)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: PermissionFail) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    var fnJS: Any? = (options.get("complete") as UTSCallback).fnJS
                    if (fnJS == null) {
                        fnJS = fun(arg0: Any) {
                            (options.get("complete") as UTSCallback).invoke(arg0)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fnJS
                    }
                    fnJS as (arg0: Any) -> Unit
                } else {
                    null
                }
            )
        }

        /**
         * Registering binds the module name to the dispatcher below. Until this runs, the bridge
         * has no handler for any of ids 0 to 8.
         */
        public fun registerUTSMethod(): Unit {
            // Each call gives the lambda a Number id and the raw argument array. The value
            // returned through return@registerUTSMethod is handed back to the bridge as the call's
            // result.
            UTSBridge.registerUTSMethod("m-permission-manager") { methodId: Number, params: Array<Any?> ->
                when {
                    // Ids map one to one onto functions, so for example id 2 reaches
                    // checkPermission and id 6 reaches openAppSettings. methodId is a Number of
                    // unknown boxed type, so each id is tested with numberEquals rather than ==.
                    numberEquals(methodId, 0) -> {
                        // The argument count must match exactly. Sending two arguments to id 0
                        // throws "checkPermissionSync parameters length error, got 2 parameters"
                        // instead of ignoring the extra one.
                        if (params.size != 1) {
                            throw UTSError("checkPermissionSync parameters length error, got ${params.size} parameters")
                        }
                        // A null or non-string first argument makes this cast throw before
                        // checkPermissionSync is reached.
                        return@registerUTSMethod checkPermissionSync(params[0] as String)
                    }
                    numberEquals(methodId, 1) -> {
                        if (params.size != 1) {
                            throw UTSError("checkPermissionsSync parameters length error, got ${params.size} parameters")
                        }
                        // Only the array itself is cast, so its elements reach
                        // checkPermissionsSync unverified.
                        return@registerUTSMethod checkPermissionsSync(params[0] as UTSArray<String>)
                    }
                    numberEquals(methodId, 2) -> {
                        if (params.size != 1) {
                            throw UTSError("checkPermission parameters length error, got ${params.size} parameters")
                        }
                        // The options object is converted before checkPermission is called, so a
                        // malformed object throws during conversion and the permission code never
                        // runs.
                        return@registerUTSMethod checkPermission(createUTSCheckPermissionOptions(params[0] as UTSJSONObject))
                    }
                    numberEquals(methodId, 3) -> {
                        if (params.size != 1) {
                            throw UTSError("checkPermissions parameters length error, got ${params.size} parameters")
                        }
                        // The conversion happens first here too, and the function's return value
                        // goes straight back to the bridge, whatever type it is.
                        return@registerUTSMethod checkPermissions(createUTSCheckPermissionsOptions(params[0] as UTSJSONObject))
                    }
                    numberEquals(methodId, 4) -> {
                        if (params.size != 1) {
                            throw UTSError("requestPermission parameters length error, got ${params.size} parameters")
                        }
                        // This case dispatches through the single-request helper, so a missing
                        // "permission" key fails here.
                        return@registerUTSMethod requestPermission(createUTSRequestPermissionOptions(params[0] as UTSJSONObject))
                    }
                    numberEquals(methodId, 5) -> {
                        if (params.size != 1) {
                            throw UTSError("requestPermissions parameters length error, got ${params.size} parameters")
                        }
                        // Requests for several permissions take the same path, using the
                        // array-based options helper.
                        return@registerUTSMethod requestPermissions(createUTSRequestPermissionsOptions(params[0] as UTSJSONObject))
                    }
                    numberEquals(methodId, 6) -> {
                        if (params.size != 1) {
                            throw UTSError("openAppSettings parameters length error, got ${params.size} parameters")
                        }
                        // This is the only options-based call that tolerates a missing permission,
                        // because its helper reads the key with a nullable cast.
                        return@registerUTSMethod openAppSettings(createUTSOpenAppSettingsOptions(params[0] as UTSJSONObject))
                    }
                    numberEquals(methodId, 7) -> {
                        // Ids 7 and 8 take no arguments, so even one argument makes the call
                        // throw.
                        if (params.size != 0) {
                            throw UTSError("getSupportedPermissionsSync parameters length error, got ${params.size} parameters")
                        }
                        return@registerUTSMethod getSupportedPermissionsSync()
                    }
                    numberEquals(methodId, 8) -> {
                        if (params.size != 0) {
                            throw UTSError("getBluetoothDemoInfoSync parameters length error, got ${params.size} parameters")
                        }
                        // This case mirrors id 7: after the zero-argument check, the function's
                        // result is returned as is.
                        return@registerUTSMethod getBluetoothDemoInfoSync()
                    }
                    else -> throw UTSError("methodId ${methodId.toString(10)} not found in module m-permission-manager")
                }
            }
        }
    }
}
