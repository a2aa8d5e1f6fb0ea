package com.instabug.apm.webview.webview_trace.util

import android.util.DisplayMetrics
import com.instabug.apm.di.Provider
import com.instabug.apm.util.rectangleDiagonalPercentage
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.library.diagnostics.IBGDiagnostics

/**
 * Classifies a measured `WebView` by comparing its diagonal coverage of the screen
 * against the configured partial view percentage.
 */
internal class WebViewSizeEventResolver(
    private val screenDisplayMetricProvider: Provider<DisplayMetrics>,
    private val configurations: WebViewTraceConfigurationProvider,
) {
    /**
     * Classifies the measured `WebView` as full-screen or partial view.
     *
     * @param widthPx measured view width in pixels
     * @param heightPx measured view height in pixels
     * @return `true` for full-screen, `false` for partial view, or `null` if metrics cannot be resolved.
     */
    fun isFullScreen(
        widthPx: Int,
        heightPx: Int,
    ): Boolean? {
        // Any exception from the metrics provider, the configuration or the percentage calculation
        // is caught here, so a classification failure never propagates to the WebView trace.
        return try {
            // Strictly greater than: a view whose diagonal percentage equals the configured
            // threshold counts as a partial view.
            rectangleDiagonalPercentage(
                widthPx,
                heightPx,
                screenDisplayMetricProvider()
            ) > configurations.partialViewPercentage
        } catch (e: Exception) {
            // The failure is reported as non-fatal and the caller receives null, meaning
            // "unknown", rather than a guessed size category.
            IBGDiagnostics.reportNonFatal(
                e,
                "failed to resolve WebView size category"
            )
            null
        }
    }
}
