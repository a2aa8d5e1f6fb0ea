/*
 * Removes listed query parameters, matched case-insensitively, from URLs whose host is one of the
 * given Instabug domains. Other URLs are left unchanged.
 */
package com.instabug.apm.networkinterception.sanitization

import android.net.Uri
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.diagnostics.IBGDiagnostics

internal class QueryParamSanitizer(
    private val instabugDomains: Set<String>,
    private val sanitizationQueries: Set<String>,
) : Sanitizer<APMNetworkLog> {

    private fun Uri.sanitize(): Uri {

        val uriBuilder = buildUpon().clearQuery()

        // Lowercasing both sides makes the match case-insensitive. For example, with queries
        // {"Token"}, ?token=a&page=2 becomes ?page=2.
        val queriesAsLowercase = sanitizationQueries.map { it.lowercase() }

        queryParameterNames.asSequence()
            .filterNot { name ->
                name.lowercase() in queriesAsLowercase
            }
            .forEach { name ->
                val value = getQueryParameter(name)
                // getQueryParameter returns the first value for a name, so repeated parameters
                // such as a=1&a=2 come back as a single a=1.
                uriBuilder.appendQueryParameter(name, value)
            }
        return uriBuilder.build()
    }

    private fun Uri.isInstabugHost(): Boolean =
        instabugDomains.any {
            host.equals(it, ignoreCase = true)
        }

    override fun sanitize(item: APMNetworkLog): APMNetworkLog? {
        return try {
            val parsedUri = item.url?.let { Uri.parse(it) }
            if (parsedUri != null && parsedUri.isInstabugHost()) {
                val sanitizedUrl = parsedUri.sanitize()
                item.url = sanitizedUrl.toString()
            }
            item
        } catch (e: Exception) {
            IBGDiagnostics.reportNonFatal(e, "failed to parse string to uri: ${item.url}")
            item
        }
    }
}
