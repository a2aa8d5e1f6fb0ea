// Stand-in for the core SDK (com.instabug.library), which can't be had: org.json helpers.
package com.instabug.library.util.extenstions

import org.json.JSONArray
import org.json.JSONObject

/** The elements of this array followed by those of [other]; null only when both are null. */
operator fun JSONArray?.plus(other: JSONArray?): JSONArray? {
    if (this == null) return other?.let { JSONArray().appendAll(it) }
    if (other == null) return JSONArray().appendAll(this)
    return JSONArray().appendAll(this).appendAll(other)
}

private fun JSONArray.appendAll(from: JSONArray): JSONArray {
    for (i in 0 until from.length()) put(from.opt(i))
    return this
}

/** A map of this object's entries; nested objects and arrays become maps and lists, JSON null becomes null. */
fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = unwrap(opt(key))
    }
    return map
}

private fun unwrap(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> List(value.length()) { unwrap(value.opt(it)) }
    else -> value
}
