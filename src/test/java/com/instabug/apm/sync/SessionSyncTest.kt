/*
 * Sends ended sessions to a local BackendServer and checks what it received. Before each test the
 * server starts on a free port, NetworkManager is pointed at it and an app token is set; after
 * each test all three are undone. A test records sessions, and starting the next core session ends
 * the one before it and can trigger a sync. The checks read the recorded requests, their parsed
 * JSON bodies and the core ids left in apm_session_table.
 */
package com.instabug.apm.sync

import android.app.Activity
import com.instabug.apm.ApmTestHost
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networkinterception.URLConnectionHandler
import com.instabug.library.core.InstabugCore
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.backend.BackendServer
import com.instabug.library.settings.SettingsManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SessionSyncTest {

    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        // Port 0 lets the system pick a free port, so the base URL is read back from the server
        // instead of being fixed.
        backend = BackendServer.start(0)
        NetworkManager.setBaseUrl(backend.baseUrl)
        SettingsManager.getInstance().setAppToken("app-token")
    }

    @After
    fun stopBackend() {
        backend.close()
        // Cleared so a later test neither reaches this closed server nor sends this token.
        NetworkManager.setBaseUrl(null)
        SettingsManager.getInstance().setAppToken(null)
    }

    /** A core session with one screen (a UI trace) and one request (a network log). */
    private fun recordSession(coreId: String) {
        ApmTestHost.startSession(coreId)
        // Pausing and stopping after setup() closes the screen, which gives the session its UI
        // trace.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        // A real request to the local server through URLConnectionHandler becomes the network log;
        // use closes the stream once the body is read.
        URLConnectionHandler.openConnection(URL(backend.baseUrl + "/app/ping")).getInputStream().use { it.readBytes() }
        ApmTestHost.drain()
    }

    private fun uploads() = backend.received.filter { it.path == "/apm/v1/sessions" }

    /**
     * Each upload body is a JSON array of sessions; flattening keeps upload order first, then
     * order within the array.
     */
    private fun sentSessions(): List<JSONObject> =
        uploads().flatMap { upload -> JSONArray(upload.body).let { array -> List(array.length()) { array.getJSONObject(it) } } }

    private fun storedCoreIds() = ApmTestHost.rows("SELECT core_session_id FROM apm_session_table").map { it["core_session_id"] }

    @Test
    fun endedSessionIsSentOnceWithItsNodesAndThenDropped() {
        ApmTestHost.start()
        recordSession("core-1")
        assertTrue(uploads().isEmpty()) // the current session is never sent

        // Starting core-2 ends core-1, which goes out in exactly one POST carrying the app token.
        ApmTestHost.startSession("core-2")
        val upload = uploads().single()
        assertEquals("POST", upload.method)
        assertEquals("app-token", upload.header("application_token"))
        val session = sentSessions().single()
        assertEquals("core-1", session.getString("sid"))
        assertEquals(backend.baseUrl + "/app/ping", session.getJSONObject("nts").getJSONArray("nl").getJSONObject(0).getString("u"))
        assertEquals(1, session.getJSONObject("uis").getJSONArray("uil").length())
        // After the successful send, core-1's session row and its network logs are gone.
        assertEquals(listOf("core-2"), storedCoreIds())
        assertTrue(ApmTestHost.rows("SELECT * FROM apm_network_log").isEmpty())

        ApmTestHost.startSession("core-3")
        // sentSessions spans every upload, so core-1 appearing once shows it is not sent again
        // when core-3 starts.
        assertEquals(listOf("core-1", "core-2"), sentSessions().map { it.getString("sid") })
    }

    @Test
    fun rateLimitedReplySetsTheLimitAndDropsTheBatch() {
        ApmTestHost.start()
        recordSession("core-1")
        // The server answers the next upload with a 429.
        backend.rateLimit(120)
        ApmTestHost.startSession("core-2")
        assertEquals(429, uploads().single().status)
        assertTrue(ServiceLocator.getApmConfigurationProvider().isApmSessionsRateLimited)
        // Core-1 is dropped even though its upload was refused.
        assertEquals(listOf("core-2"), storedCoreIds())

        // while limited, a ready batch is dropped without being sent
        backend.answerOk()
        ApmTestHost.startSession("core-3")
        // Still only the earlier refused upload; core-2 is dropped without a request.
        assertEquals(1, uploads().size)
        assertEquals(listOf("core-3"), storedCoreIds())
    }

    @Test
    fun syncWaitsForItsInterval() {
        // sync_interval 0 becomes 3600, so after the first sync a later one has to wait.
        ApmTestHost.start(ApmTestHost.ALL_ON.replace("\"sync_interval\":0", "\"sync_interval\":3600"))
        ApmTestHost.startSession("core-1")
        ApmTestHost.startSession("core-2")
        assertEquals(listOf("core-1"), sentSessions().map { it.getString("sid") })

        // Inside the interval shouldSync() is false: no second upload, and core-2 and core-3 both
        // stay stored.
        ApmTestHost.startSession("core-3")
        assertFalse(ServiceLocator.getSyncService().shouldSync())
        assertEquals(1, uploads().size)
        assertEquals(listOf("core-2", "core-3"), storedCoreIds())
    }

    @Test
    fun v3SessionDataComesFromTheRegisteredController() {
        // The replacement puts send_legacy_sessions false where the sync_interval entry was; with
        // it no upload is made at all.
        ApmTestHost.start(ApmTestHost.ALL_ON.replace("\"sync_interval\":0", "\"send_legacy_sessions\":false"))
        recordSession("core-1")
        ApmTestHost.startSession("core-2")
        assertTrue(uploads().isEmpty())

        // The data is collected instead through the one feature session data controller registered
        // with InstabugCore, keyed by core id.
        val data = InstabugCore.getFeatureSessionDataControllers().single().collectSessionsData(listOf("core-1"))
        val sessionData = data.getValue("core-1")
        assertEquals("ad", sessionData.featureKey)
        assertEquals(1, sessionData.data.getJSONObject("nts").getJSONArray("nl").length())
        assertEquals(1, sessionData.data.getJSONObject("uis").getJSONArray("uil").length())
    }
}
