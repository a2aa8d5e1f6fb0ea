/*
 * Receives the three web-vital metric values as doubles, one callback each.
 */
package com.instabug.apm.webview.vital

interface InstabugWebVitalsEventListener {
    fun onCls(value: Double)

    fun onFid(value: Double)

    fun onLCP(value: Double)
}
