/*
 * Stand-in for the uni-app runtime (not served): a page's callback handed to a module. invoke
 * passes the module's values to the page's function; fnJS caches the module's wrapper of it.
 */
package io.dcloud.uts

open class UTSCallback(private val function: (args: Array<out Any?>) -> Any?) {
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?): Any? = function(args)
}
