// Stand-in for the core SDK (com.instabug.library), which can't be had: SQL argument helpers.
package com.instabug.library.internal.storage.cache.dbv2

/** One placeholder per element, in parentheses, e.g. "(?,?,?)", for "IN" clauses. */
fun List<String>.joinToArgs(): String = joinToString(separator = ",", prefix = "(", postfix = ")") { "?" }
