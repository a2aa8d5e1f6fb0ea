/*
 * Removes configured query parameters from network log URLs whose host matches one of the given
 * domains. sanitize parses the URL and compares the host case-insensitively with instabugDomains.
 * When it matches, it rebuilds the URI without the filtered names and writes the result back into
 * the same log object.
 */
package com.instabug.apm.networkinterception.sanitization

import android.net.Uri
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.diagnostics.IBGDiagnostics

internal class InstabugRequestSanitizer(
    private val instabugDomains: Set<String>,
    private val sanitizationQueries: Set<String>,
) : Sanitizer<APMNetworkLog> {

    private fun Uri.sanitize(): Uri {
        val uriBuilder = buildUpon().clearQuery()
        // Both sides are lowercased, so the keyword "Token" also removes "token" and "TOKEN". For
        // example, "?a=1&token=x" becomes "?a=1".
        val lowercaseQueries = sanitizationQueries.map { it.lowercase() }
        queryParameterNames
            .filterNot { it.lowercase() in lowercaseQueries }
            .forEach { name ->
                val value = getQueryParameter(name)
                uriBuilder.appendQueryParameter(name, value)
            }
        return uriBuilder.build()
    }

    private fun Uri.hasInstabugDomain(): Boolean {
        return instabugDomains.any { host.equals(it, ignoreCase = true) }
    }

    override fun sanitize(item: APMNetworkLog): APMNetworkLog {
        try {
            val uri = item.url?.let { Uri.parse(it) }
            if (uri?.hasInstabugDomain() == true) {
                item.url = uri.sanitize().toString()
            }
        } catch (e: Exception) {
            // Nothing is assigned before the failure point, so a parse error leaves the log's URL
            // unchanged.
            IBGDiagnostics.reportNonFatal(e, "failed to parse string to uri: ${item.url}")
        }
        return item
    }
}
