// Stand-in for the core SDK (com.instabug.library), which can't be had: the backend hosts, taken from the base URL settings.
package com.instabug.library.networkv2.utils

import com.instabug.library.networkv2.NetworkManager
import java.net.URI

/**
 * Bare hosts (no scheme, no port), read from the settings on each call; "" when unset.
 * APM domain: the host of NetworkManager.getBaseUrl(). Instabug domain: the host of the system
 * property [CORE_BASE_URL_PROPERTY] (the core API), else the APM host.
 */
object IBGDomainProvider {
    const val CORE_BASE_URL_PROPERTY = "instabug.baseUrl"

    fun getInstabugDomain(): String = hostOf(System.getProperty(CORE_BASE_URL_PROPERTY)) ?: getAPMDomain()

    fun getAPMDomain(): String = hostOf(NetworkManager.getBaseUrl()) ?: ""

    private fun hostOf(url: String?): String? =
        url?.takeIf { it.isNotBlank() }?.let { runCatching { URI(it.trim()).host }.getOrNull() }
}
