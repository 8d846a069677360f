/*
 * Stand-in for the uni-app runtime (not served): a page's plain object, holding values by key.
 * toString gives its JSON.
 */
package io.dcloud.uts

open class UTSJSONObject(values: Map<String, Any?> = emptyMap()) {
    private val values = LinkedHashMap<String, Any?>(values)

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun hasOwnProperty(key: String): Boolean = values.containsKey(key)

    fun getString(key: String): String? = values[key] as? String

    fun getNumber(key: String): Number? = values[key] as? Number

    override fun toString(): String = stringify(values)
}
