/*
 * Robolectric tests of app flows. Each test starts the host and drives the flow manager with
 * start, attribute and end calls, draining the library's pools after every call. It then checks
 * the apm_flow and apm_flow_attribute rows, session metadata, the session JSON and the error lines
 * logged under IBG-APM. Feature settings are varied by swapping the traces block of the all-on
 * JSON. The cases cover validation, name trimming and cutting, background and idle handling, the
 * hand-over of flows between sessions, the per-request limit, turning the feature off, and cleanup
 * at launch.
 */
package com.instabug.apm.appflow

import android.app.Activity
import android.util.Log
import com.instabug.apm.ApmStarter
import com.instabug.apm.ApmTestHost
import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.AppStateEvent.BackgroundAppStateEvent
import com.instabug.library.core.eventbus.AppStateEvent.ForegroundAppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {

    /**
     * Swaps the all-on traces block for the given one, e.g.
     * {"enabled":true,"store_attributes_limit":1}. If the searched text ever stops matching ALL_ON
     * exactly, the JSON comes back unchanged and every feature stays on.
     */
    private fun features(traces: String) =
        ApmTestHost.ALL_ON.replace(""""traces":{"enabled":true}""", """"traces":$traces""")

    /**
     * The !! makes a test fail at once if no flow manager has been made.
     */
    private fun manager() = AppFlowServiceLocator.flowManager!!

    /**
     * Each helper drains after its call, so the rows read next already reflect it.
     */
    private fun startFlow(name: String?) = manager().startFlow(TimeCaptureBoundModel(name)).also { ApmTestHost.drain() }
    private fun endFlow(name: String?) = manager().endFlow(TimeCaptureBoundModel(name)).also { ApmTestHost.drain() }
    private fun setAttribute(name: String?, key: String?, value: String?) =
        manager().setAttribute(TimeCaptureBoundModel(AppFlowAttribute(name, key, value))).also { ApmTestHost.drain() }

    /**
     * Ordered by id, so rows come in creation order and can be destructured as first, second.
     */
    private fun flowRows() = ApmTestHost.rows("SELECT * FROM apm_flow ORDER BY id")
    private fun attributes(flowId: String?) =
        ApmTestHost.rows("SELECT key, value FROM apm_flow_attribute WHERE flow_id = ? ORDER BY id", flowId!!)
            .associate { it["key"] to it["value"] }

    /** What the user sees: the library's error-level lines (its own debug lines left aside). */
    private fun logs() = ShadowLog.getLogsForTag("IBG-APM").filter { it.type == Log.ERROR }.map { it.msg }

    /**
     * Creating and starting an activity brings the app to the foreground; the drain lets the
     * library handle the state change.
     */
    private fun foreground() = Robolectric.buildActivity(Activity::class.java).create().start().also { ApmTestHost.drain() }

    @Test
    fun flowWithAttributesIsStoredEnded() {
        ApmTestHost.start()
        foreground()
        startFlow("checkout")
        setAttribute("checkout", "cart", "3 items")
        setAttribute("checkout", "coupon", "none")
        setAttribute("checkout", "gift", "yes")
        // The name is trimmed, so " checkout " reaches the same flow and replaces cart's value;
        // the null value on the next line removes gift, leaving cart and coupon.
        setAttribute(" checkout ", "cart", "4 items")
        setAttribute("checkout", "gift", null)
        endFlow("checkout")

        val flow = flowRows().single()
        assertEquals("checkout", flow["name"])
        // Ended with an end time, and not marked background because the flow ran wholly in the
        // foreground.
        assertEquals("1", flow["is_ended"])
        assertNotNull(flow["end_time_mu"])
        assertEquals("0", flow["is_background"])
        assertEquals(mapOf("cart" to "4 items", "coupon" to "none"), attributes(flow["id"]))
    }

    @Test
    fun invalidNamesAndAttributesAreRefusedWithTheirLogs() {
        // store_attributes_limit 1 allows one attribute per flow.
        ApmTestHost.start(features("""{"enabled":true,"store_attributes_limit":1}"""))
        // A name of spaces only counts as empty, so no row is written and the error is logged.
        startFlow("   ")
        assertTrue(flowRows().isEmpty())
        assertTrue("flow wasn't created. flow name can't be empty or null." in logs())

        startFlow("search")
        // 31 characters, one more than the 30-character key limit named in the log.
        val longKey = "k".repeat(31)
        setAttribute("search", longKey, "v")
        // A blank value is refused, so the next call adds query as the flow's one attribute and
        // page is then refused by the limit.
        setAttribute("search", "query", "   ")
        setAttribute("search", "query", "shoes")
        setAttribute("search", "page", "2")
        // No flow named other exists, so the attribute call and the end call below only log.
        setAttribute("other", "query", "hats")
        endFlow("other")

        assertEquals(mapOf("query" to "shoes"), attributes(flowRows().single()["id"]))
        assertEquals(
            listOf(
                "flow wasn't created. flow name can't be empty or null.",
                "Flow attribute \"$longKey\" wasn't added to \"search\" as it was too long. Please limit attribute key names to 30 characters.",
                "Flow attribute \"query\" wasn't added to \"search\". Flow attribute value can't be empty string.",
                "Flow attribute \"page\" wasn't added to \"search\". Max allowed trace attributes reached. Please note that you can add up to 1 attributes to the same flow",
                "Can’t set flow attribute, No flow existing with name other, please start the flow by calling startFlow first.",
                "Can’t end flow, No flow existing with name other, please start the flow by calling startFlow first."
            ), logs()
        )
    }

    @Test
    fun longNameIsCutAndARepeatedStartAbandonsTheFirst() {
        ApmTestHost.start()
        // 160 characters are cut to 150. The second start with the same name ends the first with
        // end reason 2 and logs a single line, and the new flow stays open.
        val name = "n".repeat(160)
        startFlow(name)
        startFlow(name)
        val (first, second) = flowRows()
        assertEquals("n".repeat(150), first["name"])
        assertEquals(listOf("1", "2"), listOf(first["is_ended"], first["end_reason"]))
        assertEquals("0", second["is_ended"])
        assertTrue(logs().single().startsWith("A flow with name ${"n".repeat(150)} already started"))
    }

    @Test
    fun flowLeftOpenInBackgroundIsMarkedAndUnmarkedOnQuickReturn() {
        ApmTestHost.start()
        val activity = foreground()
        startFlow("browse")
        // Stopping the only activity sends the app to the background. The open flow gets end
        // reason 1 and is_background 1, but it is not ended.
        activity.stop()
        ApmTestHost.drain()
        flowRows().single().let {
            assertEquals(listOf("0", "1", "1"), listOf(it["is_ended"], it["end_reason"], it["is_background"]))
        }

        // A return right after clears both marks and leaves the flow open.
        activity.start()
        ApmTestHost.drain()
        flowRows().single().let {
            assertEquals(listOf("0", "0", "0"), listOf(it["is_ended"], it["end_reason"], it["is_background"]))
        }
    }

    @Test
    fun flowIdlePastTheThresholdIsAbandoned() {
        // idling_time_threshold_ms is 1000, so a background stay longer than one second abandons
        // the open flows.
        ApmTestHost.start(features("""{"enabled":true,"idling_time_threshold_ms":1000}"""))
        val now = System.currentTimeMillis()
        // The events are stamped in the past: foreground at now-10000, background at now-9000, and
        // foreground again at now-7999. That puts 1001 ms in the background, one over the
        // threshold.
        AppStateEventBus.post(ForegroundAppStateEvent(now - 10_000))
        ApmTestHost.drain()
        startFlow("home")
        startFlow("feed")
        endFlow("feed")
        AppStateEventBus.post(BackgroundAppStateEvent(now - 9_000))
        AppStateEventBus.post(ForegroundAppStateEvent(now - 7_999))
        ApmTestHost.drain()
        // home was still open and is abandoned with end reason 1; feed had already ended normally,
        // so its reason stays 0.
        flowRows().let { (home, feed) ->
            assertEquals(listOf("1", "1"), listOf(home["is_ended"], home["end_reason"]))
            assertEquals(listOf("1", "0"), listOf(feed["is_ended"], feed["end_reason"]))
        }

        // still in the background when called: the open flows are abandoned first
        startFlow("cart")
        // This background event is 5000 ms old by the time endFlow runs, well past the 1000 ms
        // threshold.
        AppStateEventBus.post(BackgroundAppStateEvent(now - 5_000))
        ApmTestHost.drain()
        // cart is already abandoned when the end arrives, so no end time is stored and the end is
        // logged as a missing flow.
        endFlow("cart")
        flowRows().last().let {
            assertEquals(listOf("1", "1"), listOf(it["is_ended"], it["end_reason"]))
            assertNull(it["end_time_mu"])
        }
        assertEquals(
            "Can’t end flow, No flow existing with name cart, please start the flow by calling startFlow first.",
            logs().single()
        )
    }

    @Test
    fun flowStartedInTheBackgroundIsMarkedSo() {
        ApmTestHost.start()
        // A background event with no foreground before it, so a flow started now is stored with
        // is_background 1.
        AppStateEventBus.post(BackgroundAppStateEvent())
        ApmTestHost.drain()
        startFlow("sync")
        assertEquals("1", flowRows().single()["is_background"])
    }

    @Test
    fun newSessionTakesOverActiveFlowsAndCountsTheLastOnes() {
        ApmTestHost.start()
        foreground()
        startFlow("before")
        // Before any session starts, the flow has no APM session id.
        assertNull(flowRows().single()["apm_session_id"])

        // Starting a session gives the open flow this session's id, and flows started within it
        // get the same id.
        ApmTestHost.startSession("core-1")
        val first = ApmTestHost.apmSessionId("core-1")
        startFlow("done")
        endFlow("done")
        flowRows().forEach { assertEquals(first, it["apm_session_id"]) }
        assertEquals("core-1", flowRows().first()["first_core_session_id"])
        // While a flow first seen in core-1 remains open, core-1's session data is not ready.
        assertEquals(mapOf("core-1" to false), InstabugCore.isV3SessionDataReady(listOf("core-1")))

        // After core-1 ends and core-2 starts, the still-open flow moves to the new APM session
        // but keeps core-1 as its first core session. The ended flow stays with the first session,
        // whose metadata counts one flow.
        ApmStarter.onCoreSessionEnded(0)
        ApmTestHost.startSession("core-2")
        val (before, done) = flowRows()
        assertEquals(ApmTestHost.apmSessionId("core-2"), before["apm_session_id"])
        assertEquals("core-1", before["first_core_session_id"])
        assertEquals(first, done["apm_session_id"])
        assertEquals("1", metaData(first)["app_flow_total_count"])
        assertTrue(InstabugCore.getV3SessionDataReadinessNotificationCount() > 0)

        // Ending the last open flow that began in core-1 makes core-1's data ready.
        endFlow("before")
        assertEquals(mapOf("core-1" to true), InstabugCore.isV3SessionDataReady(listOf("core-1")))
    }

    @Test
    fun sessionJsonHoldsItsFlowsWithAttributesWithinTheRequestLimit() {
        // limit_per_request 1 keeps only one flow per session, and the later one survives: dropped
        // is gone once core-2 starts.
        ApmTestHost.start(features("""{"enabled":true,"limit_per_request":1}"""))
        foreground()
        ApmTestHost.startSession("core-1")
        startFlow("dropped")
        endFlow("dropped")
        startFlow("kept")
        setAttribute("kept", "step", "pay")
        endFlow("kept")
        ApmTestHost.startSession("core-2")
        assertEquals(listOf("kept"), flowRows().map { it["name"] })

        val id = ApmTestHost.apmSessionId("core-1")!!
        // The session model is built by hand with its stored metadata, so the model filler and the
        // JSON filler can run on it directly.
        val session = SessionCacheModel(id, "core-1").apply {
            sessionMetaData = ServiceLocator.getSessionMetaDataCacheHandler()!!.getSessionMetaData(id)
        }
        AppFlowServiceLocator.getSessionModelFiller()!!.fill(id, session)
        val json = JSONObject().also { AppFlowServiceLocator.getSessionFeatureJsonFiller().addToJsonObject(session, it) }

        // The ts object holds dcrl as 1 and a tl list whose first entry is the kept flow. That
        // entry carries its name, background flag, first core session id, attribute and a
        // non-negative value under the short keys checked below.
        val ts = json.getJSONObject("ts")
        assertEquals(1, ts.getInt("dcrl"))
        val flow = ts.getJSONArray("tl").getJSONObject(0)
        assertEquals("kept", flow.getString("n"))
        assertFalse(flow.getBoolean("bg"))
        assertEquals("core-1", flow.getString("fsid"))
        assertEquals("pay", flow.getJSONObject("att").getString("step"))
        assertTrue(flow.getLong("dmus") >= 0)
    }

    @Test
    fun featureOffStoresNothingAndTurningItOffWipes() {
        ApmTestHost.start()
        startFlow("kept")
        // With attributes_enabled false, attribute calls are refused and logged while the existing
        // flow stays.
        ApmStarter.onFeaturesFetched(features("""{"enabled":true,"attributes_enabled":false}"""))
        ApmTestHost.drain()
        setAttribute("kept", "k", "v")
        assertTrue(ApmTestHost.rows("SELECT * FROM apm_flow_attribute").isEmpty())
        assertEquals(1, flowRows().size)

        // Turning traces off wipes the stored flows and refuses later starts. Each refused call
        // logs the disabled-feature line once, in call order.
        ApmStarter.onFeaturesFetched(features("""{"enabled":false}"""))
        ApmTestHost.drain()
        assertTrue(flowRows().isEmpty())
        startFlow("ignored")
        assertTrue(flowRows().isEmpty())
        assertEquals(
            listOf("setFlowAttribute", "startFlow").map {
                "$it wasn't called as the feature seems to be disabled for your Instabug company account. Please contact support for more information."
            }, logs()
        )
    }

    @Test
    fun launchDropsSessionlessFlowsOfEarlierLaunches() {
        ApmTestHost.start()
        startFlow("open")
        // An open, sessionless row with another launch id is written straight into the table. The
        // second start removes it, while the flow started before it stays.
        val db = com.instabug.library.internal.storage.cache.db.DatabaseManager.getInstance().openDatabase()
        db.execSQL("INSERT INTO apm_flow (name, app_launch_id, is_ended) VALUES ('old', 'earlier-launch', 0)")
        ApmTestHost.start()
        assertEquals(listOf("open"), flowRows().map { it["name"] })
    }

    /**
     * The single metadata row for the session; single fails the test if there is none or more than
     * one.
     */
    private fun metaData(sessionId: String?) =
        ApmTestHost.rows("SELECT * FROM apm_session_meta_data WHERE session_id = ?", sessionId!!).single()
}
