/*
 * Stand-in for the uni-app runtime (not served): the base of a module's typed objects. It reads
 * the object's own properties by name, and toString gives them as JSON, the way a page sees them.
 */
package io.dcloud.uts

import java.lang.reflect.Modifier

open class UTSObject {
    private fun properties(): Map<String, Any?> {
        val classes = generateSequence<Class<*>>(javaClass) { it.superclass }
            .takeWhile { it != UTSObject::class.java }.toList().asReversed()
        val result = LinkedHashMap<String, Any?>()
        for (type in classes) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
                field.isAccessible = true
                result[field.name] = field.get(this)
            }
        }
        return result
    }

    operator fun get(key: String): Any? = properties()[key]

    override fun toString(): String = stringify(properties())
}

/** JSON text of a value as a page receives it; a function shows as "[Function]". */
internal fun stringify(value: Any?): String = when (value) {
    null -> "null"
    is String -> org.json.JSONObject.quote(value)
    is Number, is Boolean -> value.toString()
    is UTSObject, is UTSJSONObject, is io.dcloud.uniapp.UniError -> value.toString()
    is Map<*, *> -> value.entries.joinToString(",", "{", "}") { stringify(it.key.toString()) + ":" + stringify(it.value) }
    is Iterable<*> -> value.joinToString(",", "[", "]") { stringify(it) }
    is Array<*> -> value.joinToString(",", "[", "]") { stringify(it) }
    is Function<*> -> "\"[Function]\""
    else -> org.json.JSONObject.quote(value.toString())
}
