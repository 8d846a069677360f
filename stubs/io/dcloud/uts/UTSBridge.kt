/*
 * Stand-in for the uni-app runtime (not served): the bridge between a page and the UTS modules.
 * It keeps each module's dispatcher under the module name and calls it by method id.
 */
package io.dcloud.uts

object UTSBridge {
    private val dispatchers = HashMap<String, (methodId: Number, args: Array<Any?>) -> Any?>()

    fun registerUTSMethod(moduleName: String, dispatcher: (methodId: Number, args: Array<Any?>) -> Any?) {
        dispatchers[moduleName] = dispatcher
    }

    /** Calls the module's dispatcher as a page does; returns what the method returns. */
    fun callUTSMethod(moduleName: String, methodId: Number, args: Array<Any?>): Any? {
        val dispatcher = dispatchers[moduleName] ?: throw UTSError("module $moduleName not registered")
        return dispatcher(methodId, args)
    }
}
