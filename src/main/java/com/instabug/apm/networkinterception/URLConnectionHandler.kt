/*
 * Opens a connection for a URL. When URL-connection interception is switched on, it wraps HTTP and
 * HTTPS connections in interceptor classes before returning them.
 */
package com.instabug.apm.networkinterception

import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

object URLConnectionHandler {

    private val isValidToIntercept: Boolean
        get() = ApmNetworkInterceptorHelper.isUrlConnectionInterceptionEnabled()

    @JvmStatic
    fun openConnection(url: URL): URLConnection {
        var urlConnection = url.openConnection()
        // The flag is read on every call, so turning interception on or off affects only
        // connections opened afterwards.
        if (isValidToIntercept) urlConnection = getUrlConnection(urlConnection)
        return urlConnection
    }

    private fun getUrlConnection(urlConnection: URLConnection): URLConnection {
        // HTTPS is tested first because HttpsURLConnection is a subclass of HttpURLConnection.
        // Other connection types come back unwrapped.
        return when (urlConnection) {
            is HttpsURLConnection -> HttpsUrlConnectionInterceptor(urlConnection)
            is HttpURLConnection -> HttpUrlConnectionInterceptor(urlConnection)
            else -> urlConnection
        }
    }
}
