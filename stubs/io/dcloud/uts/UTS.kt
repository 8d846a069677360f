/*
 * Stand-in for the uni-app runtime (not served): the small language helpers that the modules call
 * (UTSError, UTSArray, JsonNotNull, numberEquals, Number.toString(radix), console).
 */
package io.dcloud.uts

open class UTSError(message: String = "") : Exception(message)

open class UTSArray<E>() : ArrayList<E>() {
    constructor(items: Collection<E>) : this() {
        addAll(items)
    }
}

/** Marks a field that a page always receives with a value. */
annotation class JsonNotNull

/** Compares two numbers by value, whatever their boxed types. */
fun numberEquals(a: Number, b: Number): Boolean =
    if (a is Double || a is Float || b is Double || b is Float) a.toDouble() == b.toDouble() else a.toLong() == b.toLong()

/** The number's text in the given radix; a fractional number gives its decimal text. */
fun Number.toString(radix: Int): String {
    val d = toDouble()
    return if ((this is Double || this is Float) && d != Math.floor(d)) d.toString() else java.lang.Long.toString(toLong(), radix)
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
