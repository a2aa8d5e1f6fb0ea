package com.instabug.apm.webview.webview_trace.util

import android.util.DisplayMetrics
import com.instabug.apm.di.DependencyProvider
import com.instabug.apm.util.ScreenRatioUtil
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurations
import com.instabug.library.diagnostics.IBGDiagnostics

internal class WebViewSizeCategoryResolver(
    private val screenDisplayMetricProvider: DependencyProvider,
    private val configurations: WebViewTraceConfigurations,
) {
    /**
     * Compares the WebView's size ratio against the screen with the configured
     * WebView size threshold.
     *
     * @param viewWidth WebView width.
     * @param viewHeight WebView height.
     * @return null when the ratio cannot be resolved.
     */
    fun resolveSizeCategory(viewWidth: Int, viewHeight: Int): Boolean? {
        // Any failure, including a provider that does not return DisplayMetrics, is reported and
        // yields null rather than true or false.
        return try {
            // True only when the ratio strictly exceeds the threshold; a ratio equal to it gives
            // false.
            ScreenRatioUtil.viewToScreenRatio(viewWidth, viewHeight, screenDisplayMetricProvider.invoke() as DisplayMetrics) >
                configurations.webViewSizeThreshold()
        } catch (exception: Exception) {
            IBGDiagnostics.reportNonFatal(exception, "failed to resolve WebView size category")
            null
        }
    }
}
