/*
 * Fans WebView loading and lifecycle events out to every registered listener on a background
 * executor. Each event method creates an EventTimeMetricCapture on the caller's thread. It then
 * queues a task that holds the listener set's lock and hands that event's arguments, plus the one
 * capture, to each listener. Listeners are kept in a weak set, so they need no unregistering to be
 * collected.
 */
package com.instabug.apm.webview.dispatch

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.EventTimeMetricCapture
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

internal object WebViewEventDispatcher {

    /**
     * Resolved lazily, so the service locator is first asked only when the first event is
     * dispatched.
     */
    private val executor: Executor by lazy { ServiceLocator.getWebViewExecutor() }

    /**
     * The synchronized set's add and remove lock the set itself, the same monitor the dispatch
     * tasks take, so registering waits while a dispatch is iterating.
     */
    private val listeners: MutableSet<WebViewEventListener> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /**
     * Adding a listener that is already registered keeps one entry, so it still gets each event
     * once.
     */
    @JvmStatic
    fun addListener(listener: WebViewEventListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: WebViewEventListener) {
        listeners.remove(listener)
    }

    /**
     * The capture is made here, before queuing, and the same instance reaches every listener; if
     * the set is empty when the task runs, nothing happens.
     */
    @JvmStatic
    fun onLoadUrl(id: Long, webView: WebView, url: String?) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            // Iterating a synchronized set needs its lock held by hand; without it, a concurrent
            // add or remove could throw ConcurrentModificationException.
            synchronized(listeners) {
                listeners.forEach { listener -> listener.onLoadUrl(id, webView, url, timeCapture) }
            }
        }
    }

    /**
     * Like the other onLoadUrl, but also forwards the request headers, which may be null.
     */
    @JvmStatic
    fun onLoadUrl(id: Long, webView: WebView, url: String?, headers: Map<String, String>?) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.onLoadUrl(id, webView, url, headers, timeCapture) }
            }
        }
    }

    /**
     * postData is passed on as the same array reference, so listeners see any later change the
     * caller makes to it.
     */
    @JvmStatic
    fun onPostUrl(id: Long, webView: WebView, url: String?, postData: ByteArray?) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.onPostUrl(id, webView, url, postData, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onLoadData(id: Long, webView: WebView) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.onLoadData(id, webView, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onLoadDataWithBaseUrl(id: Long, webView: WebView) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.onLoadDataWithBaseUrl(id, webView, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun shouldOverrideUrlLoadingStarted(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?
    ) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.shouldOverrideUrlLoadingStarted(id, view, request, timeCapture) }
            }
        }
    }

    /**
     * Started and Ended are separate dispatches with separate captures; Ended also forwards the
     * override flag the caller passes.
     */
    @JvmStatic
    fun shouldOverrideUrlLoadingEnded(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        override: Boolean
    ) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.shouldOverrideUrlLoadingEnded(id, view, request, override, timeCapture) }
            }
        }
    }

    /**
     * View, url and favicon are nullable and forwarded unchanged; no filtering happens here.
     */
    @JvmStatic
    fun onPageStarted(
        id: Long,
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.onPageStarted(id, view, url, favicon, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onPageFinished(id: Long, view: WebView?, url: String?) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.onPageFinished(id, view, url, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onReceivedError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.onReceivedError(id, view, request, error, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onReceivedHttpError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { listener -> listener.onReceivedHttpError(id, view, request, errorResponse, timeCapture) }
            }
        }
    }

    operator fun plusAssign(listener: WebViewEventListener) {
        addListener(listener)
    }

    operator fun minusAssign(listener: WebViewEventListener) {
        removeListener(listener)
    }

}
