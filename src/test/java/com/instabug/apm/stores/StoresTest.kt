/*
 * Robolectric tests that start the APM library through ApmTestHost with a features JSON, feed app
 * launches, execution traces, experiments and fragment spans into a session named by a core
 * session id, then check both the stored rows and the JSON the sessions mapper builds. Each test
 * starts the library, starts a session, drives events and calls ApmTestHost.drain() before it
 * reads any table. The helper mapped() rebuilds a session from each store and maps it, while
 * launches() reads launch rows straight from the database. Several tests then pass a new features
 * JSON to ApmStarter.onFeaturesFetched and check that the stored data of a feature turned off is
 * removed.
 */
package com.instabug.apm.stores

import android.app.Activity
import androidx.fragment.app.Fragment
import com.instabug.apm.ApmStarter
import com.instabug.apm.ApmTestHost
import com.instabug.apm.cache.handler.executiontraces.ExecutionTracesMigrationHandlerImpl
import com.instabug.apm.cache.model.ExecutionTraceCacheModel
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.fragment.FragmentEventDispatcher
import com.instabug.library.core.InstabugCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    /**
     * App-launch capture follows the configuration stored when the library starts, so the app
     * runs once to fetch it and launches are captured from its next run on.
     */
    private fun startSecondRun(featuresJson: String = ApmTestHost.ALL_ON) {
        ApmTestHost.start(featuresJson)
        // The first run's lifecycle callbacks are unregistered before the second start, so the
        // activities built later reach the second run's registration and not the first one's as
        // well.
        ServiceLocator.getLifecycleCallbacks()!!.unregister()
        ApmTestHost.start(featuresJson)
    }

    /**
     * Returns (type, screen_name) pairs in insertion order; the inner join keeps only launches
     * already tied to a session with this core id, so a launch still waiting for a session is not
     * listed.
     */
    private fun launches(coreId: String) = ApmTestHost.rows(
        "SELECT l.type, l.screen_name FROM apm_app_launch l JOIN apm_session_table s ON l.session_id = s.session_id " +
            "WHERE s.core_session_id = ? ORDER BY l.id", coreId
    ).map { it["type"] to it["screen_name"] }

    /**
     * apply hands back the same controller so calls can chain; pause, stop, restart and resume
     * make the round trip that the tests below expect to be stored as a hot launch.
     */
    private fun ActivityController<Activity>.toBackgroundAndBack() = apply { pause().stop().restart().resume() }

    /** The session of [coreId] filled from the stores and mapped as the sync sends it. */
    private fun mapped(coreId: String): JSONObject {
        // single() fails the test when the core id maps to no session or to more than one.
        val session = ServiceLocator.getSessionHandler().getSessionsByCoreIds(listOf(coreId)).single()
        val id = session.id
        // Every store is queried by the APM session id taken from the session row, not by the core
        // id, and each result is set on the model because the mapper is given only the model.
        session.sessionMetaData = ServiceLocator.getSessionMetaDataCacheHandler()!!.getSessionMetaData(id)
        session.appLaunches = ServiceLocator.getAppLaunchesHandler().getAppLaunchesForSession(id)
        session.executionTraces = ServiceLocator.getExecutionTracesHandler().getExecutionTracesForSession(id)
        session.experiments = ServiceLocator.getExperimentHandler()!!.getSessionExperimentsAsync(id)
        session.fragmentSpans = ServiceLocator.getFragmentSpansHandler()!!.getFragmentsForSession(id)
        // One session goes in, so the first object of the mapped array is that session.
        return ServiceLocator.getSessionsMapper().toJsonArray(listOf(session)).getJSONObject(0)
    }

    private fun trace(name: String, ended: Boolean) = ExecutionTraceCacheModel().apply {
        this.name = name
        // The wall clock in milliseconds times 1000, so for example 2_000 ms gives a start of
        // 2_000_000.
        startTime = System.currentTimeMillis() * 1000
        // Only an ended trace gets a duration; the unended one is left without it, and the
        // migration test expects that one to stay in the dangling table.
        if (ended) duration = 1500
        // The attribute is read back under att in the migration test.
        attrs = mapOf("user" to "pro")
    }

    @Test
    fun coldLaunchOfAnActivityIsStoredInTheSession() {
        startSecondRun()
        ApmTestHost.startSession("core-1")
        // setup() creates, starts and resumes the activity; this first launch of the run is
        // expected as cold, with the activity's simple name as screen.
        Robolectric.buildActivity(Activity::class.java).setup()
        ApmTestHost.drain()

        assertEquals(listOf("cold" to "Activity"), launches("core-1"))
        val launch = mapped("core-1").getJSONObject("ls").getJSONArray("ll").getJSONObject(0)
        assertEquals("cold", launch.getString("t"))
        // The mapped launch's stgs object must hold ap_on_c_mus.
        assertTrue(launch.getJSONObject("stgs").has("ap_on_c_mus"))
    }

    @Test
    fun activityRestartedFromBackgroundIsAHotLaunch() {
        startSecondRun()
        ApmTestHost.startSession("core-1")
        Robolectric.buildActivity(Activity::class.java).setup().toBackgroundAndBack()
        ApmTestHost.drain()

        // Cold from setup(), then hot from the round trip, in that order.
        assertEquals(listOf("cold", "hot"), launches("core-1").map { it.first })
    }

    @Test
    fun launchTypesFollowTheConfigurationAndItsLimits() {
        // Cold launches are off and hot ones limited to one per request, so the cold launch from
        // setup() below is not stored.
        startSecondRun(
            ApmTestHost.ALL_ON.replace(
                """"cold":{"enabled":true},"hot":{"enabled":true}""",
                """"cold":{"enabled":false},"hot":{"enabled":true,"limit_per_request":1}"""
            )
        )
        // Captured before any session: it waits for the next one.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().toBackgroundAndBack()
        ApmTestHost.drain()
        ApmTestHost.startSession("core-1")
        // A second hot launch, inside the session; with the one waiting from before, two hot
        // launches meet a limit of 1.
        activity.toBackgroundAndBack()
        ApmTestHost.drain()

        // Two hot launches with limit 1 leave one row, and the mapped launches carry 1 under dcrl.
        assertEquals(listOf("hot" to "Activity"), launches("core-1"))
        assertEquals(1, mapped("core-1").getJSONObject("ls").getInt("dcrl"))
    }

    @Test
    fun traceStoredBeforeASessionIsMigratedIntoItAndAnUnendedOneIsNot() {
        // A plain start is enough here since no launch is checked.
        ApmTestHost.start()
        val handler = ServiceLocator.getExecutionTracesHandler()
        // Both inserts succeed although no session exists yet.
        assertTrue(handler.insertTrace(trace("checkout", ended = true)))
        assertTrue(handler.insertTrace(trace("still-running", ended = false)))

        // Starting the session is what moves the ended trace into it.
        ApmTestHost.startSession("core-1")

        val timeline = mapped("core-1").getJSONObject("ts").getJSONArray("tl")
        assertEquals(1, timeline.length())
        assertEquals("checkout", timeline.getJSONObject(0).getString("n"))
        assertEquals("pro", timeline.getJSONObject(0).getJSONObject("att").getString("user"))
        // The unended trace is not migrated and stays in apm_dangling_execution_traces.
        assertEquals(
            listOf("still-running"),
            ApmTestHost.rows("SELECT name FROM apm_dangling_execution_traces").map { it["name"] }
        )
    }

    @Test
    fun danglingTraceIsMigratedEvenWithoutASessionMetaDataHandler() {
        ApmTestHost.start()
        ApmTestHost.startSession("core-1")
        // The trace goes into the dangling store although a session is running, so only the
        // migration below can move it.
        ServiceLocator.getDanglingExecutionTracesCacheHandler().insertTrace(trace("checkout", ended = true))
        val session = ServiceLocator.getSessionHandler().currentSession!!

        // Executor(Runnable::run) runs the migration's work on the calling thread, so it has
        // finished when the assertion runs; the last argument, the session meta data handler named
        // in the test, is null.
        ExecutionTracesMigrationHandlerImpl(
            ServiceLocator.getExecutionTracesCacheHandler(), ServiceLocator.getDanglingExecutionTracesCacheHandler(),
            ServiceLocator.getApmConfigurationProvider(), Executor(Runnable::run), null
        ).migrate(session, session)

        assertEquals(listOf("checkout"), ServiceLocator.getExecutionTracesHandler().getExecutionTracesForSession(session.id)?.map { it.name })
    }

    @Test
    fun tracesOfASessionAreTrimmedToTheRequestLimit() {
        ApmTestHost.start(ApmTestHost.ALL_ON.replace(""""traces":{"enabled":true}""", """"traces":{"enabled":true,"limit_per_request":1}"""))
        ApmTestHost.startSession("core-1")
        val handler = ServiceLocator.getExecutionTracesHandler()
        // Two ended traces against a limit of 1: the mapping keeps the later one, second, and
        // carries 1 under dcrl.
        handler.insertTrace(trace("first", ended = true))
        handler.insertTrace(trace("second", ended = true))

        val traces = mapped("core-1").getJSONObject("ts")
        assertEquals("second", traces.getJSONArray("tl").getJSONObject(0).getString("n"))
        assertEquals(1, traces.getJSONArray("tl").length())
        assertEquals(1, traces.getInt("dcrl"))
    }

    @Test
    fun experimentsStoredForASessionComeBackForItAndAreCleared() {
        ApmTestHost.start(
            ApmTestHost.ALL_ON.replace(""""experiments":{"enabled":true}""", """"experiments":{"enabled":true,"limit_per_request":2}""")
        )
        // Three experiments against a limit of 2: the mapped list keeps the last two in their
        // order and carries 1 under dxrl.
        InstabugCore.addExperiments(listOf("old-checkout", "dark-mode", "new-onboarding"))
        ApmTestHost.startSession("core-1")

        val experiments = mapped("core-1").getJSONObject("exp")
        assertEquals("""["dark-mode","new-onboarding"]""", experiments.getJSONArray("expl").toString())
        assertEquals(1, experiments.getInt("dxrl"))

        // Turning experiments off removes every row of apm_experiment.
        ApmStarter.onFeaturesFetched(ApmTestHost.ALL_ON.replace(""""experiments":{"enabled":true}""", """"experiments":{"enabled":false}"""))
        ApmTestHost.drain()
        assertTrue(ApmTestHost.rows("SELECT session_id FROM apm_experiment").isEmpty())
    }

    @Test
    fun launchesAndTracesGoWhenTheConfigurationTurnsThemOff() {
        startSecondRun()
        ApmTestHost.startSession("core-1")
        Robolectric.buildActivity(Activity::class.java).setup()
        ServiceLocator.getExecutionTracesHandler().insertTrace(trace("checkout", ended = true))
        ApmTestHost.drain()
        // The launch from setup() is stored as one row.
        assertEquals(1, ApmTestHost.rows("SELECT id FROM apm_app_launch").size)

        // This features JSON holds traces and no launch keys; after it the launch rows are gone
        // and the trace row stays.
        ApmStarter.onFeaturesFetched("""{"enabled":true,"traces":{"enabled":true}}""")
        ApmTestHost.drain()
        assertTrue(ApmTestHost.rows("SELECT id FROM apm_app_launch").isEmpty())
        assertEquals(1, ApmTestHost.rows("SELECT id FROM apm_execution_traces").size)

        // With APM off as a whole, the trace rows are removed too.
        ApmStarter.onFeaturesFetched("""{"enabled":false}""")
        ApmTestHost.drain()
        assertTrue(ApmTestHost.rows("SELECT id FROM apm_execution_traces").isEmpty())
    }

    /**
     * Calls each pre and post hook in lifecycle order from attach to resume; the six pairs are
     * expected back as the six stages asserted below, in the same order, after a drain.
     */
    private fun driveThroughItsSteps(fragment: Fragment) = with(FragmentEventDispatcher) {
        onFragmentPreAttach(fragment); onFragmentPostAttach(fragment)
        onFragmentPreCreate(fragment); onFragmentPostCreate(fragment)
        onFragmentPreCreateView(fragment); onFragmentPostCreateView(fragment)
        onFragmentPreViewCreated(fragment); onFragmentPostViewCreated(fragment)
        onFragmentPreStart(fragment); onFragmentPostStart(fragment)
        onFragmentPreResume(fragment); onFragmentPostResume(fragment)
        ApmTestHost.drain()
    }

    @Test
    fun fragmentDrivenThroughTheDispatcherYieldsOneSpanWithItsStages() {
        ApmTestHost.start()
        ApmTestHost.startSession("core-1")
        driveThroughItsSteps(Fragment())

        val fragments = mapped("core-1").getJSONObject("frs").getJSONArray("fl")
        assertEquals(1, fragments.length())
        // The span is named by the fragment's simple class name.
        assertEquals("Fragment", fragments.getJSONObject(0).getString("n"))
        val stages = fragments.getJSONObject(0).getJSONArray("stgs")
        assertEquals(
            listOf("onAttach", "onCreate", "onCreateView", "onViewCreated", "onStart", "onResume"),
            List(stages.length()) { stages.getJSONObject(it).getString("n") }
        )

        // Turned off, capture stops and the stored spans go.
        ApmStarter.onFeaturesFetched(ApmTestHost.ALL_ON.replace(""""fragments":{"enabled":true}""", """"fragments":{"enabled":false}"""))
        ApmTestHost.drain()
        // A new fragment driven after the change; no frs node afterwards means the earlier span
        // was removed and this one was not stored.
        driveThroughItsSteps(Fragment())
        assertFalse(mapped("core-1").has("frs"))
    }
}
