// Stand-in for the core SDK (com.instabug.library), which can't be had: builds an error message from a throwable.
package com.instabug.library.util.extenstions

/** "[message]: <class>: <throwable message>", or without the prefix when [message] is null. */
fun constructErrorMessage(message: String?, throwable: Throwable): String {
    val cause = "${throwable.javaClass.name}: ${throwable.message}"
    return if (message.isNullOrEmpty()) cause else "$message: $cause"
}
