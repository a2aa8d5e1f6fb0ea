/*
 * Tests screen-loading capture for activities driven by Robolectric's ActivityController.
 * Launching an activity records per-stage timings into apm_ui_loading, linked to its UI trace row.
 * The row is stored only when the screen goes away, by pause or by session end. Other tests cover
 * endScreenLoading through the ScreenLoadingServiceLocator manager and the cross-platform
 * InternalAPM calls keyed by trace id. Feature flags are flipped by string replacement on
 * ApmTestHost.ALL_ON, and refusals are checked through messages logged under the IBG-APM tag.
 */
package com.instabug.apm.screenloading

import android.app.Activity
import com.instabug.apm.ApmStarter
import com.instabug.apm.ApmTestHost
import com.instabug.apm.InternalAPM
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator
import com.instabug.library.settings.SettingsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScreenLoadingTest {

    /**
     * A distinct activity class that is never launched, used as a screen that is not being shown.
     */
    class OtherActivity : Activity()

    private fun loadingRows() = ApmTestHost.rows("SELECT * FROM apm_ui_loading")

    /**
     * The !! fails when a row has no stages, so this is not used on rows expected to have null
     * stages.
     */
    private fun stagesOf(row: Map<String, String?>) = JSONObject(row["stages"]!!)

    /**
     * Matches a substring of any message logged under the IBG-APM tag.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("IBG-APM").any { it.msg.contains(text) }

    @Test
    fun launchedActivityStoresItsLoadingStagesWithItsUiTrace() {
        ApmTestHost.start()
        ApmTestHost.startSession()
        // setup() runs create, start and resume; the loading row is written only after pause.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        ApmTestHost.drain()
        controller.pause()
        ApmTestHost.drain()

        val trace = ApmTestHost.rows("SELECT id FROM apm_ui_traces").single()
        val loading = loadingRows().single()
        assertEquals(trace["id"], loading["ui_trace_id"])
        val stages = stagesOf(loading)
        // Each automatic stage stores its duration under "_mus" and its start under "_mus_st".
        val starts = listOf("ac_on_c", "ac_on_st", "ac_on_r").map { stage ->
            assertTrue(stages.getLong("${stage}_mus") > 0)
            stages.getLong("${stage}_mus_st")
        }
        // The loading's start equals the first stage's start, and the stage starts are ascending.
        assertEquals(loading["start_time_stamp_micro"]!!.toLong(), starts[0])
        assertEquals(starts.sorted(), starts)
        assertTrue(loading["duration_micro"]!!.toLong() > 0)
        // Without an endScreenLoading call there is no end stage.
        assertFalse(stages.has("esl_mus"))
    }

    @Test
    fun endScreenLoadingAddsTheEndStageForTheShownActivityOnly() {
        // Inserts log_level 3 after the first `{"enabled":true,`, which is the root node's
        // opening.
        ApmTestHost.start(ApmTestHost.ALL_ON.replace("{\"enabled\":true,", "{\"enabled\":true,\"log_level\":3,"))
        ApmTestHost.startSession()
        val manager = ScreenLoadingServiceLocator.getManager()!!
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        ApmTestHost.drain()
        // OtherActivity is not the shown screen, so the call is refused and logged instead of
        // being applied.
        manager.endScreenLoading(OtherActivity::class.java, EventTimeMetricCapture())
        ApmTestHost.drain()
        assertTrue(logged("the call was made after the screen had already disappeared"))
        manager.endScreenLoading(Activity::class.java, EventTimeMetricCapture())
        controller.pause()
        ApmTestHost.drain()

        val loading = loadingRows().single()
        val stages = stagesOf(loading)
        assertTrue(stages.getLong("esl_mus") > 0)
        // The end stage must start where the resume stage ends, within 1 µs because each value is
        // floored on its own. Example: a start of 1000.6 and a duration of 10.6 store 1000 and 10,
        // summing to 1010 against a real 1011.2.
        val automaticEnd = stages.getLong("ac_on_r_mus_st") + stages.getLong("ac_on_r_mus")
        // each value is rounded down to microseconds on its own
        assertEquals(automaticEnd.toDouble(), stages.getLong("esl_mus_st").toDouble(), 1.0)
        // The end stage's end must equal the loading's end, that is, start plus duration.
        assertEquals(
            (loading["start_time_stamp_micro"]!!.toLong() + loading["duration_micro"]!!.toLong()).toDouble(),
            (stages.getLong("esl_mus_st") + stages.getLong("esl_mus")).toDouble(), 1.0
        )
    }

    @Test
    fun endScreenLoadingIsRefusedAndLoggedWhenItsFlagIsOff() {
        ApmTestHost.start(ApmTestHost.ALL_ON.replace("\"end_screen_loading_enabled\":true", "\"end_screen_loading_enabled\":false"))
        ApmTestHost.startSession()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        ApmTestHost.drain()
        ScreenLoadingServiceLocator.getManager()!!.endScreenLoading(Activity::class.java, EventTimeMetricCapture())
        controller.pause()
        ApmTestHost.drain()

        assertTrue(logged("endScreenLoading wasn\u2019t called as the feature seems to be disabled"))
        assertFalse(stagesOf(loadingRows().single()).has("esl_mus"))
    }

    @Test
    fun crossPlatformReportAndEndAreStoredWithTheirUiTrace() {
        // Switches the platform early to a cross-platform value; the finally block restores native
        // so other tests are unaffected.
        SettingsManager.getInstance().setEarlyCurrentPlatform(1)
        try {
            ApmTestHost.start()
            ApmTestHost.startSession()
            val controller = Robolectric.buildActivity(Activity::class.java).setup()
            ApmTestHost.drain()
            assertTrue(InternalAPM._isFeatureEnabledCP("screen_loading", "endScreenLoading"))

            // Starts trace id 41 at 1_000_000 µs.
            InternalAPM._startUiTraceCP("Home", 1_000_000, 41)
            ApmTestHost.drain()
            // Reports loading from 1_000_000 lasting 300.
            InternalAPM._reportScreenLoadingCP(1_000_000, 300, 41)
            // Ends at 1_002_000, so trace 41's duration becomes 2000. Its end stage starts at
            // 1_000_300 (start plus 300) and lasts 1_700.
            InternalAPM._endScreenLoadingCP(1_002_000, 41)
            // the next screen's start stores the previous loading: a late end for it changes nothing
            InternalAPM._startUiTraceCP("Details", 1_005_000, 42)
            InternalAPM._endScreenLoadingCP(1_006_000, 41)
            InternalAPM._reportScreenLoadingCP(1_005_000, 500, 42)
            // An end carrying the previous id leaves trace 42 with its reported 500 and no stages.
            InternalAPM._endScreenLoadingCP(1_009_000, 41)
            ApmTestHost.drain()
            controller.pause()
            ApmTestHost.drain()

            val rows = ApmTestHost.rows("SELECT * FROM apm_ui_loading ORDER BY ui_trace_id")
            // Both ids have two digits, so the text ordering matches the numeric order.
            assertEquals(listOf("41", "42"), rows.map { it["ui_trace_id"] })
            assertEquals("2000", rows[0]["duration_micro"])
            assertEquals(1_000_300L, stagesOf(rows[0]).getLong("esl_mus_st"))
            assertEquals(1_700L, stagesOf(rows[0]).getLong("esl_mus"))
            // the end for the previous trace id does not touch the current one
            assertEquals("500", rows[1]["duration_micro"])
            assertEquals(null, rows[1]["stages"])
        } finally {
            SettingsManager.getInstance().setEarlyCurrentPlatform(SettingsManager.PLATFORM_NATIVE)
        }
    }

    @Test
    fun sessionEndStoresTheShownScreenAndTurningOffClearsAndStops() {
        ApmTestHost.start()
        ApmTestHost.startSession()
        Robolectric.buildActivity(Activity::class.java).setup()
        ApmTestHost.drain()
        // Nothing is stored while the screen is still shown.
        assertEquals(0, loadingRows().size)
        // Ending the core session stores the screen being shown.
        ApmStarter.onCoreSessionEnded(0)
        ApmTestHost.drain()
        assertEquals(1, loadingRows().size)

        ApmStarter.onFeaturesFetched(
            ApmTestHost.ALL_ON.replace("\"screen_loading_enabled\":true", "\"screen_loading_enabled\":false")
        )
        // Turning screen loading off deletes the stored rows.
        ApmTestHost.drain()
        assertEquals(0, loadingRows().size)
        ApmTestHost.startSession()
        // With the feature off, a full launch-and-pause cycle stores nothing.
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        ApmTestHost.drain()
        assertEquals(0, loadingRows().size)
        assertFalse(InternalAPM._isFeatureEnabledCP("screen_loading", "endScreenLoading"))
        // The refusal log for this case ends with "for your company".
        assertTrue(logged("endScreenLoading wasn\u2019t called as the feature seems to be disabled for your company"))
    }
}
