package com.instabug.apm.networkinterception

internal class ErrorPlaceholderReplacer(
    private val exception: Exception?,
    private val wrapper: APMNetworkLogWrapper
) : Function1<String, String> {

    fun replaceErrorPlaceholder(message: String): String {
        // Replace the '$error' placeholder with the exception's toString() or errorMessage
        val replacementValue = exception?.toString() ?: wrapper.errorMessage!!
        return message.replace("\$error", replacementValue)
    }

    // Kotlin-style invoke operator
    override fun invoke(message: String): String {
        return replaceErrorPlaceholder(message)
    }
}
