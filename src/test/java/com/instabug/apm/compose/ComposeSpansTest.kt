/*
 * Exercises Compose span recording end to end under Robolectric. Each test starts the host through
 * ApmTestHost, opens a core session, and feeds ComposeEventDispatcher callbacks for numbered
 * composables. It then drains pending work and checks the rows in apm_compose_spans and
 * apm_session_meta_data, or the "cps" node the core collects. Feature JSON variants are made by
 * rewriting the composables node of ApmTestHost.ALL_ON, so every test follows the order start,
 * session, events, drain, assert.
 */
package com.instabug.apm.compose

import com.instabug.apm.ApmStarter
import com.instabug.apm.ApmTestHost
import com.instabug.library.core.InstabugCore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ComposeSpansTest {

    /**
     * Swaps only the exact `"composables":{"enabled":true}` text in ALL_ON; if that text is not
     * present, String.replace returns ALL_ON unchanged and the test silently runs with the default
     * node.
     */
    private fun features(composables: String) =
        ApmTestHost.ALL_ON.replace(""""composables":{"enabled":true}""", """"composables":$composables""")

    /** What an instrumented composable calls, from composition start to rendering end. */
    private fun compose(id: Int, name: String, showAsScreen: Boolean = false) = with(ComposeEventDispatcher) {
        // The id ties all six callbacks to one composable, and only the composition start carries
        // the showAsScreen flag; the stages are fired in composition, measuring-and-layout,
        // rendering order.
        onCompositionStarted(id, name, showAsScreen)
        onCompositionEnded(id, name)
        onMeasuringAndLayoutStarted(id, name)
        onMeasuringAndLayoutEnded(id, name)
        onRenderingStarted(id, name)
        onRenderingEnded(id, name)
    }

    private fun spanNames(): List<String?> {
        // Draining first makes queued span writes visible before the query, so callers can assert
        // right after dispatching events.
        ApmTestHost.drain()
        // Rows come back ordered by span_id, which the assertions treat as the order the
        // composables finished in.
        return ApmTestHost.rows("SELECT composable_name FROM apm_compose_spans ORDER BY span_id").map { it["composable_name"] }
    }

    /**
     * Does not drain on its own; every caller reads it after a spanNames call or an explicit
     * drain, so the count reflects all queued work.
     */
    private fun totalCounts() =
        ApmTestHost.rows("SELECT compose_spans_total_count FROM apm_session_meta_data").map { it["compose_spans_total_count"] }

    /** The session's node as the core collects it for sending. */
    private fun cps(coreSessionId: String): JSONObject? =
        InstabugCore.getFeatureSessionDataControllers().single()
            .collectSessionsData(listOf(coreSessionId))[coreSessionId]?.data?.optJSONObject("cps")

    @Test
    fun dispatcherEventsOfTwoComposablesStoreTwoSpansInTheSession() {
        ApmTestHost.start()
        ApmTestHost.startSession("core-1")
        compose(1, "Home")
        compose(2, "Details")

        assertEquals(listOf("Home", "Details"), spanNames())
        // single() fails if more than one session row exists, so this also checks that only one
        // APM session was created.
        val sessionId = ApmTestHost.rows("SELECT session_id FROM apm_session_table").single()["session_id"]
        ApmTestHost.rows("SELECT * FROM apm_compose_spans").forEach { row ->
            assertEquals(sessionId, row["session_id"])
            val stages = JSONArray(row["spans"])
            assertEquals(listOf("composition", "measuringAndLayout", "rendering"),
                (0 until stages.length()).map { stages.getJSONObject(it).getString("n") })
            (0 until stages.length()).forEach { assertTrue(stages.getJSONObject(it).getLong("dmus") >= 0) }
        }
        // Row values are read as strings, so the session's total count of 2 appears as "2".
        assertEquals(listOf("2"), totalCounts())
    }

    @Test
    fun composeOffInTheFeatureJsonStoresNoneAndClearsEarlierSpans() {
        ApmTestHost.start()
        ApmTestHost.startSession()
        compose(1, "Home")
        assertEquals(listOf("Home"), spanNames())

        // Disabling the node must also delete spans already stored, not just stop new ones.
        ApmStarter.onFeaturesFetched(features("""{"enabled":false}"""))
        ApmTestHost.drain()
        assertEquals(emptyList<String>(), spanNames())
        // The session's total count is reset to "0" along with the cleared rows.
        assertEquals(listOf("0"), totalCounts())
        compose(2, "Details")
        assertEquals(emptyList<String>(), spanNames())

        // on again, then a JSON without the node: off as well
        ApmStarter.onFeaturesFetched(ApmTestHost.ALL_ON)
        compose(3, "Again")
        assertEquals(listOf("Again"), spanNames())
        // The leading comma is removed with the node so the JSON stays valid; a JSON with no
        // composables node must count as off.
        ApmStarter.onFeaturesFetched(ApmTestHost.ALL_ON.replace(""","composables":{"enabled":true}""", ""))
        compose(4, "Gone")
        assertEquals(emptyList<String>(), spanNames())
    }

    @Test
    fun cpsNodeOfTheMappedSessionListsItsSpans() {
        ApmTestHost.start(features("""{"enabled":true,"screen_loading_enabled":true}"""))
        ApmTestHost.startSession("core-1")
        compose(1, "Screen", showAsScreen = true)
        compose(2, "Row")
        ApmTestHost.drain()

        val list = cps("core-1")!!.getJSONArray("cl")
        assertEquals(2, list.length())
        val screen = list.getJSONObject(0)
        assertEquals("Screen", screen.getString("n"))
        // showAsScreen together with screen_loading_enabled marks the span with "isl" true.
        assertTrue(screen.getBoolean("isl"))
        assertTrue(screen.getLong("st") > 0)
        assertEquals(3, screen.getJSONArray("stgs").length())
        val row = list.getJSONObject(1)
        assertEquals("Row", row.getString("n"))
        // A span not shown as a screen omits "isl" entirely instead of storing false.
        assertFalse(row.has("isl"))
        assertEquals(3, row.getJSONArray("stgs").length())
    }

    @Test
    fun requestAndStoreLimitsTrimSpansAndCountTheDrops() {
        ApmTestHost.start(features("""{"enabled":true,"limit_per_request":2,"store_limit":3}"""))
        ApmTestHost.startSession("core-1")
        (1..3).forEach { compose(it, "First$it") }
        // the session keeps its newest 2
        assertEquals(listOf("First2", "First3"), spanNames())
        ApmTestHost.startSession("core-2")
        (1..2).forEach { compose(it, "Second$it") }
        // all sessions keep the newest 3
        assertEquals(listOf("First3", "Second1", "Second2"), spanNames())

        val first = cps("core-1")!!
        assertEquals(1, first.getInt("dcrl"))
        assertEquals(1, first.getInt("dcsl"))
        assertEquals(1, first.getJSONArray("cl").length())
        val second = cps("core-2")!!
        assertFalse(second.has("dcrl") || second.has("dcsl"))
    }

    @Test
    fun namesAreTrimmedAndCutWhileBlankNamesAndUnfinishedOrSessionlessComposablesStoreNothing() {
        ApmTestHost.start()
        // With no session yet, the events are discarded rather than queued for a later session.
        compose(1, "NoSession")
        assertEquals(emptyList<String>(), spanNames())

        ApmTestHost.startSession()
        // Surrounding spaces are trimmed and the 200-character name is cut to 150, with a "was
        // truncated" log.
        compose(2, "  " + "x".repeat(200) + " ")
        // A name that is blank after trimming is refused with a "name can't be empty" log and
        // stores no span.
        compose(3, "   ")
        with(ComposeEventDispatcher) {
            onCompositionStarted(4, "Disposed", false)
            onCompositionEnded(4, "Disposed")
            onMeasuringAndLayoutStarted(4, "Disposed")
            onMeasuringAndLayoutEnded(4, "Disposed")
            onRenderingStarted(4, "Disposed")
            // Disposal arrives before rendering ends, so this composable never finishes and stores
            // no span.
            onDispose(4, "Disposed")
            onRenderingEnded(4, "Disposed")
        }

        assertEquals(listOf("x".repeat(150)), spanNames())
        assertTrue(ShadowLog.getLogsForTag("IBG-APM").any { "name can't be empty" in it.msg })
        assertTrue(ShadowLog.getLogsForTag("IBG-APM").any { "was truncated" in it.msg })
        // Only the truncated span is counted; blank and disposed composables do not raise the
        // total.
        assertEquals(listOf("1"), totalCounts())
    }
}
