package com.instabug.apm.util.flag_ext

/**
 * Adds specific flag to the current flags
 */
internal fun Byte.addFlag(other: Byte): Byte =
    (toInt() or other.toInt()).toByte()

/**
 * Check if the current byte has specific flag
 */
internal fun Byte.hasFlag(other: Byte): Boolean =
    (toInt() and other.toInt()).toByte() == other
