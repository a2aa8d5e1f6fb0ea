/*
 * Robolectric tests of the library's entry points. They cover feature JSON switching features on
 * and off, answered both directly and through a callback, and the refusal of an unknown feature
 * name or unparseable JSON. They also check that an APM session is created and closed alongside a
 * core session, and that registering a network log sanitizer is gated on a cross-platform host.
 * Each test starts the host afresh through ApmTestHost.start.
 */
package com.instabug.apm

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.sanitization.AsyncSanitizer
import com.instabug.apm.sanitization.OnCompleteCallback
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.settings.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * A test that changes the platform value leaves it set, so it is put back to native after
     * every test.
     */
    @After
    fun nativeAgain() = SettingsManager.getInstance().setEarlyCurrentPlatform(SettingsManager.PLATFORM_NATIVE)

    @Test
    fun featureJsonTurnsFeaturesOnAndOff() {
        ApmTestHost.start()
        assertTrue(InternalAPM._isFeatureEnabledCP("screen_loading", "endScreenLoading"))
        assertTrue(InternalAPM._isFeatureEnabledCP("network_interception_enabled", "any"))

        // The new JSON keeps ui but has no screen-loading or network settings, so both features
        // read as off; the call returns true because the JSON was accepted.
        assertTrue(ApmStarter.onFeaturesFetched("""{"enabled":true,"ui":{"enabled":true}}"""))
        assertFalse(InternalAPM._isFeatureEnabledCP("screen_loading", "endScreenLoading"))
        assertFalse(InternalAPM._isFeatureEnabledCP("network_interception_enabled", "any"))

        val answer = CountDownLatch(1)
        var enabled = true
        // The callback form is awaited through a latch for up to five seconds before its answer is
        // checked.
        InternalAPM._isFeatureEnabledCP("screen_loading", "endScreenLoading") { enabled = it; answer.countDown() }
        assertTrue(answer.await(5, TimeUnit.SECONDS))
        assertFalse(enabled)
    }

    @Test
    fun unknownFeatureAndMalformedJsonTakeTheirOwnPaths() {
        ApmTestHost.start()
        // A feature name the library does not know answers false rather than failing.
        assertFalse(InternalAPM._isFeatureEnabledCP("no_such_feature", "any"))
        // Both an unparseable string and null are refused with false.
        assertFalse(ApmStarter.onFeaturesFetched("{not json"))
        assertFalse(ApmStarter.onFeaturesFetched(null))
        // the stored configuration stands
        assertTrue(InternalAPM._isFeatureEnabledCP("screen_loading", "endScreenLoading"))
    }

    @Test
    fun coreSessionStartAndEndMakeAnApmSessionThatObserversHear() {
        ApmTestHost.start()
        val heard = mutableListOf<String>()
        // The observer collects each APM session id it hears, so the list can be compared with the
        // stored row.
        SessionObserverHandler.register(APMSessionObserver { session, _ -> heard += session.id })

        ApmTestHost.startSession("core-1")
        val row = ApmTestHost.rows("SELECT * FROM apm_session_table").single()
        assertEquals("core-1", row["core_session_id"])
        assertEquals(listOf(row["session_id"]), heard)
        assertEquals("core-1", ServiceLocator.getSessionHandler().currentCoreSessionId)

        // Ending with code 3 clears the current session, and the code is stored in the row, read
        // back as text.
        ApmStarter.onCoreSessionEnded(3)
        assertNull(ServiceLocator.getSessionHandler().currentSession)
        assertEquals("3", ApmTestHost.rows("SELECT termination_code FROM apm_session_table").single()["termination_code"])
    }

    @Test
    fun apmOffStartsNoSession() {
        // With APM disabled at the top level, a core session leaves the session table empty.
        ApmTestHost.start("""{"enabled":false}""")
        ApmTestHost.startSession("core-1")
        assertTrue(ApmTestHost.rows("SELECT * FROM apm_session_table").isEmpty())
    }

    @Test
    fun sanitizerIsRegisteredOnlyFromCrossPlatformApps() {
        ApmTestHost.start()
        val sanitizer = object : AsyncSanitizer<NetworkLogSnapshot> {
            override fun sanitize(item: NetworkLogSnapshot, onComplete: OnCompleteCallback<NetworkLogSnapshot>) =
                onComplete.onComplete(item)
        }
        // After start the host counts as native, so this registration is refused and the
        // repository holds no sanitizer.
        InternalAPM._registerNetworkLogSanitizer(sanitizer)
        assertNull(ServiceLocator.getNetworkRepository().asyncSanitizer)

        // Any platform value other than 2 counts as cross-platform, so with 7 the second
        // registration goes through.
        SettingsManager.getInstance().setEarlyCurrentPlatform(7)
        InternalAPM._registerNetworkLogSanitizer(sanitizer)
        assertSame(sanitizer, ServiceLocator.getNetworkRepository().asyncSanitizer)
    }
}
