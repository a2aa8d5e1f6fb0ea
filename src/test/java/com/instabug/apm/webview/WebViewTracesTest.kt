package com.instabug.apm.webview

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import com.instabug.apm.ApmStarter
import com.instabug.apm.ApmTestHost
import com.instabug.apm.webview.dispatch.util.ibgLoadData
import com.instabug.apm.webview.dispatch.util.ibgLoadDataWithBaseURL
import com.instabug.apm.webview.dispatch.util.ibgLoadUrl
import com.instabug.apm.webview.dispatch.util.ibgPostUrl
import com.instabug.apm.webview.dispatch.util.ibgSetWebViewClient
import com.instabug.apm.webview.vital.InstabugWebVitalsEventListener
import com.instabug.library.core.InstabugCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class WebViewTracesTest {

    /** Everything on but UI hangs, whose per-frame callback keeps Robolectric's looper from going idle. */
    private fun features(webViews: String = """{"enabled":true}""") = ApmTestHost.ALL_ON
        .replace(""""ui_hangs_enabled":true""", """"ui_hangs_enabled":false""")
        .replace(""""webviews":{"enabled":true}""", """"webviews":$webViews""")

    /**
     * Reassigned by every openScreen call; a test may open several screens in turn.
     */
    private lateinit var screen: ActivityController<Activity>
    private lateinit var webView: WebView

    /** The app's client, to see that the wrapper hands callbacks on. */
    private val finishedInAppClient = mutableListOf<String?>()
    private val appClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            finishedInAppClient += url
        }
    }

    /**
     * A screen holding a WebView. Robolectric's WebView hands its frame to a renderer that is not
     * there, so the test gives it the size the engine would: [share] of the screen on each side.
     */
    private fun openScreen(share: Double = 1.0) {
        screen = Robolectric.buildActivity(Activity::class.java).setup()
        webView = WebView(screen.get())
        screen.get().setContentView(webView)
        val metrics = screen.get().resources.displayMetrics
        // Sizes are in pixels: share 0.5 gives half the width and half the height, a quarter of
        // the screen.
        webView.right = (metrics.widthPixels * share).toInt()
        webView.bottom = (metrics.heightPixels * share).toInt()
        // frames lay the screen out; until then its pending traversals hold back the main thread's posts
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()) }
        ApmTestHost.drain()
    }

    /** What the engine does after a load: the client hears the page start and finish. */
    private fun finishPage(url: String) {
        ApmTestHost.drain()
        // Called on whatever client the WebView holds now, so an installed wrapper sees them in
        // engine order: start, then finish.
        webView.webViewClient.onPageStarted(webView, url, null)
        webView.webViewClient.onPageFinished(webView, url)
        ApmTestHost.drain()
    }

    private fun load(url: String) {
        webView.ibgLoadUrl(url)
        finishPage(url)
    }

    private fun closeScreen() {
        screen.pause().stop()
        ApmTestHost.drain()
    }

    private fun traces() = ApmTestHost.rows("SELECT * FROM apm_web_view_trace ORDER BY id")

    private fun counts() = ApmTestHost.rows(
        "SELECT web_view_traces_total_count AS total, web_view_traces_dropped_count AS dropped FROM apm_session_meta_data"
    ).single()

    @Test
    fun aPageLoadedInsideAUiTraceStoresOneWebViewTrace() {
        ApmTestHost.start(features())
        ApmTestHost.startSession()
        openScreen()
        webView.ibgSetWebViewClient(appClient)
        load("example.com/page")
        closeScreen()

        val trace = traces().single()
        assertEquals("https://example.com/page", trace["url"])
        // The web view trace is linked to the one UI trace of its screen.
        assertEquals(ApmTestHost.rows("SELECT id FROM apm_ui_traces").single()["id"], trace["ui_trace_id"])
        assertEquals("1", trace["is_full_screen"])
        // The app's client gets the URL as it was passed, without the added scheme.
        assertEquals(listOf<String?>("example.com/page"), finishedInAppClient)
        assertEquals("1", counts()["total"])
    }

    @Test
    fun webViewTracesOffStoreNone() {
        ApmTestHost.start(features("""{"enabled":false}"""))
        ApmTestHost.startSession()
        openScreen()
        load("https://a.example/1")
        closeScreen()

        assertTrue(traces().isEmpty())
    }

    /** A URL load, post or data load ends the page's trace; only a URL load starts one. */
    @Test
    fun onlyUrlLoadsStartTraces() {
        ApmTestHost.start(features())
        ApmTestHost.startSession()
        openScreen()
        webView.ibgSetWebViewClient(appClient)
        load("https://a.example/1")
        load("https://b.example/2")
        webView.ibgPostUrl("https://a.example/form", ByteArray(1))
        finishPage("https://a.example/form")
        webView.ibgLoadData("<p>x</p>", "text/html", null)
        // A data load without a base URL finishes as about:blank.
        finishPage("about:blank")
        webView.ibgLoadDataWithBaseURL("https://a.example/", "<p>y</p>", "text/html", null, null)
        finishPage("https://a.example/")
        load("https://c.example/3")
        closeScreen()

        assertEquals(listOf("https://a.example/1", "https://b.example/2", "https://c.example/3"), traces().map { it["url"] })
        // All six page finishes (four URL loads, one post, two data loads) reach the app's client.
        assertEquals(6, finishedInAppClient.size)
    }

    /** A WebView covering less than partial_percentage of the screen counts only when partial views are on. */
    @Test
    fun aPartialWebViewIsStoredOnlyWhenPartialViewsAreOn() {
        ApmTestHost.start(features())
        ApmTestHost.startSession()
        // Half the screen on each side is partial, so nothing is stored while partial views are
        // off.
        openScreen(share = 0.5)
        load("https://a.example/1")
        closeScreen()
        assertTrue(traces().isEmpty())

        // The new setting applies to the screen opened after it.
        ApmStarter.onFeaturesFetched(features("""{"enabled":true,"partial_enabled":true}"""))
        openScreen(share = 0.5)
        load("https://a.example/2")
        closeScreen()
        assertEquals("0", traces().single()["is_full_screen"])
    }

    @Test
    fun webVitalsFromThePageAreStoredWithTheTrace() {
        ApmTestHost.start(features())
        ApmTestHost.startSession()
        openScreen()
        // Enabled before the load, so the vitals bridge is attached when the page loads.
        webView.settings.javaScriptEnabled = true
        load("https://a.example/1")
        // the page's script reports through the bridge the library attached
        val bridge = shadowOf(webView).getJavascriptInterface("IBGVitals") as InstabugWebVitalsEventListener
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("IBGVitals.onLCP"))
        // LCP 1.5 is stored as lcp_mus 1500 (times 1000); CLS 0.25 is stored unchanged.
        bridge.onLCP(1.5)
        bridge.onCls(0.25)
        ApmTestHost.drain()
        closeScreen()

        val vitals = JSONObject(traces().single()["vitals_json"]!!)
        assertEquals(1500L, vitals.getLong("lcp_mus"))
        assertEquals(0.25, vitals.getDouble("cls"), 0.0)
    }

    /** A callback coming later than max_callback_threshold_ms after the one before ends the trace at that one. */
    @Test
    fun aLongGapBetweenCallbacksEndsTheTraceBeforeIt() {
        ApmTestHost.start(features("""{"enabled":true,"max_callback_threshold_ms":1000}"""))
        ApmTestHost.startSession()
        openScreen()
        webView.ibgLoadUrl("https://a.example/1")
        ApmTestHost.drain()
        webView.webViewClient.onPageStarted(webView, "https://a.example/1", null)
        // 1500 ms is past the 1000 ms threshold, so the trace ends at onPageStarted and stays
        // under one second.
        Thread.sleep(1500)
        webView.webViewClient.onPageFinished(webView, "https://a.example/1")
        ApmTestHost.drain()
        closeScreen()

        assertTrue(traces().single()["duration_micro"]!!.toLong() < 1_000_000)
    }

    /** Each session keeps its newest limit_per_request traces; the dropped ones are counted. */
    @Test
    fun theRequestLimitKeepsTheNewestTracesAndCountsTheDropped() {
        ApmTestHost.start(features("""{"enabled":true,"limit_per_request":1}"""))
        ApmTestHost.startSession()
        openScreen()
        load("https://a.example/1")
        load("https://b.example/2")
        closeScreen()

        // The older trace is dropped; the total counts both.
        assertEquals(listOf("https://b.example/2"), traces().map { it["url"] })
        assertEquals(mapOf("total" to "2", "dropped" to "1"), counts())
    }

    /** Turning the feature off clears the stored traces and stops the open screen's listening. */
    @Test
    fun turningWebViewTracesOffClearsThemAndStopsListening() {
        ApmTestHost.start(features())
        ApmTestHost.startSession()
        openScreen()
        load("https://a.example/1")
        closeScreen()
        // A screen is left open so the feature is turned off while that screen is listening.
        openScreen()
        assertEquals(1, traces().size)

        ApmStarter.onFeaturesFetched(features("""{"enabled":false}"""))
        ApmTestHost.drain()
        assertTrue(traces().isEmpty())
        assertEquals(mapOf("total" to "0", "dropped" to "0"), counts())

        // Turning the feature back on does not restore listening on the screen already open, so
        // this load is not stored.
        ApmStarter.onFeaturesFetched(features())
        ApmTestHost.drain()
        load("https://b.example/2")
        closeScreen()
        assertTrue(traces().isEmpty())
    }

    @Test
    fun storedTracesGoOutWithTheirUiTrace() {
        // Legacy sending is off, so the data is read through the session data controller.
        ApmTestHost.start(features().replace("\"sync_interval\":0", "\"send_legacy_sessions\":false"))
        ApmTestHost.startSession("core-1")
        openScreen()
        load("example.com/page")
        closeScreen()
        ApmTestHost.startSession("core-2")

        val data = InstabugCore.getFeatureSessionDataControllers().single().collectSessionsData(listOf("core-1"))
        val uiTrace = data.getValue("core-1").data.getJSONObject("uis").getJSONArray("uil").getJSONObject(0)
        val webViewTrace = uiTrace.getJSONArray("wv").getJSONObject(0)
        assertEquals("https://example.com/page", webViewTrace.getString("u"))
        // "fsc" carries the full-screen flag, and "dmus" the duration in microseconds.
        assertTrue(webViewTrace.getBoolean("fsc"))
        assertTrue(webViewTrace.getLong("dmus") > 0)
    }
}
