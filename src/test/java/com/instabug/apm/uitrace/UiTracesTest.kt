/*
 * Robolectric tests of UI traces: each builds activities, moves the main looper's clock so frames
 * run, calls ApmTestHost.drain() and reads apm_ui_traces and apm_session_meta_data. They cover a
 * native screen's trace with device state and frame drops, two screens in turn, the per-session
 * limit, cross-platform screens started through InternalAPM, custom traces, a trace opened before
 * its session, features turned off and the upload of an ended session. One test switches the host
 * platform, so an @After hook sets it back to native after every test.
 */
package com.instabug.apm.uitrace

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.instabug.apm.ApmStarter
import com.instabug.apm.ApmTestHost
import com.instabug.apm.InternalAPM
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.backend.BackendServer
import com.instabug.library.settings.SettingsManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Two Activity subclasses so each screen's trace has its own name; module_name is asserted as
 * their package.
 */
class CheckoutActivity : Activity()
class CartActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class UiTracesTest {

    /**
     * Runs after each test, including the one that sets a cross-platform host, and restores the
     * native platform.
     */
    @After
    fun nativeHost() {
        SettingsManager.getInstance().setEarlyCurrentPlatform(SettingsManager.PLATFORM_NATIVE)
    }

    /**
     * Ordered by start_timestamp, so list order is the order in which the traces started.
     */
    private fun traces() = ApmTestHost.rows("SELECT * FROM apm_ui_traces ORDER BY start_timestamp")

    /**
     * The !! fails when the core id has no APM session, and single() when there is not exactly one
     * meta data row.
     */
    private fun metaData(coreId: String) =
        ApmTestHost.rows("SELECT * FROM apm_session_meta_data WHERE session_id = ?", ApmTestHost.apmSessionId(coreId)!!).single()

    /** Lets frames run for a while: the Choreographer is paused until the clock moves. */
    private fun frames(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun visit(type: Class<out Activity>) {
        // setup() opens the screen's trace; pause and stop close it.
        Robolectric.buildActivity(type).setup().pause().stop()
        ApmTestHost.drain()
        frames(10)
    }

    @Test
    fun aResumedThenPausedActivityIsOneStoredTraceOfTheSession() {
        val app = ApmTestHost.start()
        // A sticky battery broadcast with level 40 of scale 100, expected back as battery_level
        // 40.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        // Power save mode on is expected as 1 in power_save_mode.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        ApmTestHost.startSession("core-1")

        val screen = Robolectric.buildActivity(CheckoutActivity::class.java).setup()
        ApmTestHost.drain()
        frames(100)
        Handler(Looper.getMainLooper()).post { SystemClock.sleep(800) } // a frame that hangs
        frames(100)
        // Pausing ends the trace.
        screen.pause()
        ApmTestHost.drain()

        val trace = traces().single()
        assertEquals(ApmTestHost.apmSessionId("core-1"), trace["session_id"])
        assertEquals("CheckoutActivity", trace["name"])
        assertTrue(trace["duration"]!!.toLong() > 0)
        assertEquals("40", trace["battery_level"])
        assertEquals("1", trace["power_save_mode"])
        assertEquals("portrait", trace["orientation"])
        assertEquals("60", trace["refresh_rate"])
        assertEquals("com.instabug.apm.uitrace", trace["module_name"])
        assertEquals("0", trace["user_defined"])
        // The 800 ms hang must show up as at least 800_000 in both drop columns.
        assertTrue(trace["large_drops_duration"]!!.toLong() >= 800_000)
        assertTrue(trace["small_drops_duration"]!!.toLong() >= 800_000)
        // The session's meta data counts the one trace.
        assertEquals("1", metaData("core-1")["ui_traces_total_count"])
    }

    @Test
    fun twoActivitiesOpenTogetherGiveTwoTraces() {
        ApmTestHost.start()
        // No core id is passed since the rows are read without one.
        ApmTestHost.startSession()
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java).setup()
        ApmTestHost.drain()
        frames(10)
        // Checkout is paused, ending its trace, before Cart is set up.
        checkout.pause()
        val cart = Robolectric.buildActivity(CartActivity::class.java).setup()
        ApmTestHost.drain()
        frames(10)
        cart.pause()
        ApmTestHost.drain()

        assertEquals(listOf("CheckoutActivity", "CartActivity"), traces().map { it["name"] })
        assertTrue(traces().all { it["duration"]!!.toLong() > 0 })
    }

    @Test
    fun tracesBeyondTheLimitPerSessionAreDroppedAndCounted() {
        // The replacement keeps the opening of the ui object and puts limit_per_request 1 ahead of
        // its other keys.
        ApmTestHost.start(ApmTestHost.ALL_ON.replace(""""ui":{"enabled":true,""", """"ui":{"enabled":true,"limit_per_request":1,"""))
        ApmTestHost.startSession("core-1")
        visit(CheckoutActivity::class.java)
        visit(CartActivity::class.java)

        // Two traces against a limit of 1: the newer Cart trace stays, with total count 2 and
        // dropped count 1.
        assertEquals(listOf("CartActivity"), traces().map { it["name"] })
        val metaData = metaData("core-1")
        assertEquals("2", metaData["ui_traces_total_count"])
        assertEquals("1", metaData["ui_traces_dropped_count"])
    }

    @Test
    fun crossPlatformScreensAreTracedFromScreenChangeToScreenChangeOrPause() {
        SettingsManager.getInstance().setEarlyCurrentPlatform(1) // a cross-platform host
        ApmTestHost.start()
        ApmTestHost.startSession()
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        ApmTestHost.drain()
        // Both start times are set back from this timestamp in microseconds.
        val now = EventTimeMetricCapture().timeStampMicro
        InternalAPM._startUiTraceCP("Home", now - 1_000_000, 11)
        // Starting Details ends Home at Details' start, so Home lasts exactly 1_000_000 - 400_000
        // = 600_000.
        InternalAPM._startUiTraceCP("Details", now - 400_000, 12)
        ApmTestHost.drain()
        // The pause ends Details, at least 400_000 after its start.
        screen.pause()
        ApmTestHost.drain()

        val traces = traces()
        assertEquals(listOf("Home", "Details"), traces.map { it["name"] })
        // The third argument of each call is stored as the trace's id.
        assertEquals(listOf("11", "12"), traces.map { it["id"] })
        assertEquals("600000", traces[0]["duration"])
        assertTrue(traces[1]["duration"]!!.toLong() >= 400_000)
    }

    @Test
    fun aCustomTraceStartedAndEndedByNameIsStored() {
        ApmTestHost.start()
        ApmTestHost.startSession()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val handler = ServiceLocator.getCustomUiTraceHandler()
        handler.startUiTrace("Checkout flow", activity, Looper.getMainLooper())
        // The name is current at once, before any drain.
        assertEquals("Checkout flow", handler.currentUiTrace)
        ApmTestHost.drain()
        frames(50)
        handler.endUiTrace(activity, Looper.getMainLooper())
        ApmTestHost.drain()

        // Ending clears the current name; the row is stored with user_defined = 1.
        assertNull(handler.currentUiTrace)
        val custom = ApmTestHost.rows("SELECT * FROM apm_ui_traces WHERE user_defined = 1").single()
        assertEquals("Checkout flow", custom["name"])
        assertTrue(custom["duration"]!!.toLong() > 0)
    }

    @Test
    fun customTraceRules() {
        ApmTestHost.start()
        ApmTestHost.startSession()
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val handler = ServiceLocator.getCustomUiTraceHandler()

        handler.startUiTrace(" ", screen.get(), Looper.getMainLooper()) // empty name
        handler.startUiTrace("Off main", screen.get(), null) // not on the main thread
        // Neither call started a trace.
        assertNull(handler.currentUiTrace)

        handler.startUiTrace("First", screen.get(), Looper.getMainLooper())
        ApmTestHost.drain()
        handler.startUiTrace("Second", screen.get(), Looper.getMainLooper()) // ends the first
        ApmTestHost.drain()
        frames(50)
        // Destroying the activity ends Second without an end call.
        screen.pause().stop().destroy() // force stops the second
        ApmTestHost.drain()

        assertNull(handler.currentUiTrace)
        val custom = ApmTestHost.rows("SELECT * FROM apm_ui_traces WHERE user_defined = 1 ORDER BY start_timestamp")
        // Both rows exist with positive durations, so starting Second ended First instead of
        // discarding it.
        assertEquals(listOf("First", "Second"), custom.map { it["name"] })
        assertTrue(custom.all { it["duration"]!!.toLong() > 0 })
    }

    @Test
    fun aTraceOpenedBeforeTheSessionJoinsItAndEndsWithIt() {
        ApmTestHost.start()
        // The trace opens while no session is running.
        Robolectric.buildActivity(CheckoutActivity::class.java).setup()
        ApmTestHost.drain()
        // Starting the session is expected to tie the open trace to it.
        ApmTestHost.startSession("core-1")
        frames(50)
        // Ending the core session ends the trace with it.
        ApmStarter.onCoreSessionEnded(1)
        ApmTestHost.drain()

        val trace = traces().single()
        assertEquals(ApmTestHost.apmSessionId("core-1"), trace["session_id"])
        assertTrue(trace["duration"]!!.toLong() > 0)
    }

    @Test
    fun uiHangsTurnedOffDropHangDataAndUiTracesTurnedOffClearAndStopStoring() {
        ApmTestHost.start()
        ApmTestHost.startSession("core-1")
        visit(CheckoutActivity::class.java)
        // With hangs on and none caused, large_drops_duration is 0.
        assertEquals("0", traces().single()["large_drops_duration"])

        // Turning hangs off rewrites the stored column to -1.
        ApmStarter.onFeaturesFetched(ApmTestHost.ALL_ON.replace(""""ui_hangs_enabled":true""", """"ui_hangs_enabled":false"""))
        ApmTestHost.drain()
        assertEquals("-1", traces().single()["large_drops_duration"])

        // Turning UI traces off deletes the rows and resets the total count to 0.
        ApmStarter.onFeaturesFetched(ApmTestHost.ALL_ON.replace(""""ui":{"enabled":true,""", """"ui":{"enabled":false,"""))
        ApmTestHost.drain()
        assertTrue(traces().isEmpty())
        assertEquals("0", metaData("core-1")["ui_traces_total_count"])

        // Screens opened afterwards are not stored.
        visit(CartActivity::class.java)
        assertTrue(traces().isEmpty())
    }

    @Test
    fun aSyncedSessionCarriesItsTracesWithScreenLoading() {
        // The local server is started inside the test and undone in the finally block.
        val backend = BackendServer.start(0)
        NetworkManager.setBaseUrl(backend.baseUrl)
        SettingsManager.getInstance().setAppToken("app-token")
        try {
            ApmTestHost.start()
            ApmTestHost.startSession("core-1")
            val screen = Robolectric.buildActivity(CheckoutActivity::class.java).setup()
            ApmTestHost.drain()
            // Pausing ends the trace before the session changes.
            screen.pause()
            ApmTestHost.drain()
            // Starting core-2 ends core-1 and triggers its upload.
            ApmTestHost.startSession("core-2")

            val upload = backend.received.single { it.path == "/apm/v1/sessions" }
            val session = JSONArray(upload.body).getJSONObject(0)
            assertEquals("core-1", session.getString("sid"))
            val trace = session.getJSONObject("uis").getJSONArray("uil").getJSONObject(0)
            assertEquals("CheckoutActivity", trace.getString("n"))
            // The trace's sl object must not be empty.
            assertTrue(trace.getJSONObject("sl").length() > 0)
        } finally {
            backend.close()
            NetworkManager.setBaseUrl(null)
            SettingsManager.getInstance().setAppToken(null)
        }
    }
}
