// Stand-in for the core SDK (com.instabug.library), which can't be had: the backend hosts, taken from the base URL settings.
package com.instabug.library.networkv2.utils

import com.instabug.library.networkv2.NetworkManager
import java.net.URI

/**
 * Bare hosts (no scheme, no port), read from the settings on each access; "" when unset.
 * apmDomain: the host of NetworkManager.getBaseUrl(). instabugDomain: the host of the system
 * property [CORE_BASE_URL_PROPERTY] (the core API), else the APM host.
 * Each is readable both as a property and through get...() calls.
 */
object IBGDomainProvider {
    const val CORE_BASE_URL_PROPERTY = "instabug.baseUrl"

    @get:JvmName("instabugDomain")
    val instabugDomain: String
        get() = hostOf(System.getProperty(CORE_BASE_URL_PROPERTY)) ?: apmDomain

    val apmDomain: String
        get() = hostOf(NetworkManager.getBaseUrl()) ?: ""

    fun getInstabugDomain(): String = instabugDomain

    fun getAPMDomain(): String = apmDomain

    private fun hostOf(url: String?): String? =
        url?.takeIf { it.isNotBlank() }?.let { runCatching { URI(it.trim()).host }.getOrNull() }
}
