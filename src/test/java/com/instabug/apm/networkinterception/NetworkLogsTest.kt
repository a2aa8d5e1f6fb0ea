/*
 * Checks network logging of HttpURLConnection traffic opened through URLConnectionHandler against
 * a local HttpServer. The server is bound to a free port before each test, and it records each
 * request's traceparent header in arrival order. It is stopped after each test, and
 * NetworkManager's base URL is reset at that point. Tests start the host and a session, make
 * requests, drain pending work, then read apm_network_log, apm_dangling_network_log or
 * apm_session_meta_data rows. The feature JSON is changed by string replacement on
 * ApmTestHost.ALL_ON or by feeding ApmStarter.onFeaturesFetched mid-test.
 */
package com.instabug.apm.networkinterception

import com.instabug.apm.ApmStarter
import com.instabug.apm.ApmTestHost
import com.instabug.apm.cache.handler.networklog.NetworkLogMigrationHandlerImpl
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networkinterception.utils.APMCountableInputStream
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import com.instabug.library.networkv2.NetworkManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class NetworkLogsTest {

    private lateinit var server: HttpServer
    /**
     * The server handler runs on its own threads while the test thread reads, hence the
     * synchronized list; index n is the n-th request, and a null entry means no header was sent.
     */
    private val traceparents = Collections.synchronizedList(mutableListOf<String?>())
    /**
     * Valid only after startServer has bound the server, since the port is read from its address.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun startServer() {
        // Port 0 lets the OS pick a free port, so parallel or repeated runs do not collide.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            traceparents += exchange.requestHeaders.getFirst("traceparent")
            // The request body is read fully before replying. POST gets "got N" with status 201
            // and anything else gets "hello" with 200. Example: the 12-byte body {"name":"x"} gets
            // the 6-byte reply "got 12", matching the sizes asserted for the POST log.
            val received = exchange.requestBody.readBytes()
            val reply = if (exchange.requestMethod == "POST") "got ${received.size}".toByteArray() else "hello".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain")
            // The content length is declared up front from the reply bytes, so the response body
            // size recorded by the library is exact.
            exchange.sendResponseHeaders(if (exchange.requestMethod == "POST") 201 else 200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Some tests point the base URL at this server to mark it as the app's own host, so it is
        // cleared to keep later tests unaffected.
        NetworkManager.setBaseUrl(null)
    }

    private fun get(path: String): String {
        // Opening through URLConnectionHandler gives the library the chance to wrap the
        // connection; when network is off it returns a plain connection instead.
        val connection = URLConnectionHandler.openConnection(URL(base + path)) as HttpURLConnection
        return connection.inputStream.use { String(it.readBytes()) }
    }

    private fun post(path: String, body: String): Int {
        val connection = URLConnectionHandler.openConnection(URL(base + path)) as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        // The response is read only after the request body is written and closed, which completes
        // the exchange before the response code is read.
        connection.inputStream.use { it.readBytes() }
        return connection.responseCode
    }

    /**
     * Ordering by id gives logs in the order the requests were made.
     */
    private fun logs(table: String = "apm_network_log") = ApmTestHost.rows("SELECT * FROM $table ORDER BY id")

    @Test
    fun getAndPostBecomeStoredLogsOfTheSession() {
        ApmTestHost.start()
        ApmTestHost.startSession("core-1")
        assertEquals("hello", get("/items?page=2"))
        assertEquals(201, post("/items", """{"name":"x"}"""))
        ApmTestHost.drain()

        val sessionId = ApmTestHost.rows("SELECT session_id FROM apm_session_table").single()["session_id"]
        val (getLog, postLog) = logs()
        assertEquals("$base/items?page=2", getLog["url"])
        assertEquals("GET", getLog["method"])
        assertEquals("200", getLog["response_code"])
        // "hello" is 5 bytes, so the counted response body size is "5".
        assertEquals("5", getLog["response_body_size"])
        assertEquals("text/plain", getLog["response_content_type"])
        assertTrue(getLog["response_headers"]!!.contains("Content-length"))
        assertTrue(getLog["duration"]!!.toLong() > 0)
        assertEquals(sessionId, getLog["session_id"])
        assertEquals("POST", postLog["method"])
        assertEquals("201", postLog["response_code"])
        assertEquals("12", postLog["request_body_size"])
        assertEquals("6", postLog["response_body_size"])
        assertEquals("application/json", postLog["request_content_type"])
        assertNull(postLog["error_message"])
        // Both requests count toward the session's network log total.
        assertEquals("2", ApmTestHost.rows("SELECT network_logs_total_count FROM apm_session_meta_data").single()["network_logs_total_count"])
    }

    @Test
    fun refusedConnectionIsLoggedWithItsError() {
        ApmTestHost.start()
        ApmTestHost.startSession()
        // Binds a free port and closes it at once, so nothing listens there when the request is
        // made.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val url = "http://127.0.0.1:$closedPort/nothing"
        val connection = URLConnectionHandler.openConnection(URL(url)) as HttpURLConnection
        // The connection is made lazily when the stream is requested, so the ConnectException
        // surfaces here and must still produce a log.
        assertThrows(ConnectException::class.java) { connection.inputStream }
        ApmTestHost.drain()

        val log = logs().single()
        assertEquals(url, log["url"])
        // With no response, the code is stored as "0" and the error message holds the exception.
        assertEquals("0", log["response_code"])
        // The message argument prints the actual stored error if the prefix check fails.
        assertTrue(log["error_message"]!!, log["error_message"]!!.startsWith("java.net.ConnectException"))
    }

    @Test
    fun closingTheCountedResponseStreamClosesTheWrappedOne() {
        var closed = false
        val body = object : ByteArrayInputStream("hello".toByteArray()) { override fun close() { closed = true } }
        // The byte-count callback is a no-op here; only the close passing through to the wrapped
        // stream is checked.
        APMCountableInputStream(body) {}.use { it.read() }
        assertTrue(closed)
    }

    @Test
    fun w3cHeaderIsGeneratedOrCapturedWhenOnAndAbsentWhenOff() {
        ApmTestHost.start()
        ApmTestHost.startSession()
        get("/a")
        val own = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01"
        (URLConnectionHandler.openConnection(URL("$base/b")) as HttpURLConnection).run {
            // A caller-supplied traceparent must reach the server unchanged and be logged as
            // captured instead of generated.
            setRequestProperty("traceparent", own)
            inputStream.use { it.readBytes() }
        }
        ApmTestHost.drain()
        val (generated, captured) = logs()
        assertNotNull(traceparents[0])
        assertEquals(traceparents[0], generated["syncable_generated_w3c_trace_id"])
        assertEquals("0", generated["w3c_trace_id_captured"])
        assertEquals(own, traceparents[1])
        assertEquals("1", captured["w3c_trace_id_captured"])
        assertEquals(own, captured["syncable_captured_w3c_trace_id"])

        // Only the w3c_external_trace_id flag is turned off; network logging stays on.
        ApmStarter.onFeaturesFetched(ApmTestHost.ALL_ON.replace(""""w3c_external_trace_id":{"enabled":true""", """"w3c_external_trace_id":{"enabled":false"""))
        get("/c")
        ApmTestHost.drain()
        // With W3C off, the third request carries no traceparent at all.
        assertNull(traceparents[2])
        // Turning W3C off also clears the generated id already stored on earlier logs.
        assertNull(logs()[0]["syncable_generated_w3c_trace_id"]) // cleared once W3C is off
        assertNull(logs()[2]["fully_generated_w3c_trace_id"])
    }

    @Test
    fun ownHostKeywordsAndTheAppListenerSanitizeOrDropLogs() {
        // Adds "secret" as a sanitization keyword to the network node.
        ApmTestHost.start(ApmTestHost.ALL_ON.replace(""""network":{"enabled":true""", """"network":{"enabled":true,"sanitization_keywords":["secret"]"""))
        ApmTestHost.startSession()
        // Pointing the base URL at the test server makes its requests count as the app's own host,
        // where the keyword is stripped from the query.
        NetworkManager.setBaseUrl(base)
        get("/own?secret=1&page=2")
        // With the base URL elsewhere, the same keyword stays in the stored URL, so sanitizing
        // applies only to the own host.
        NetworkManager.setBaseUrl("http://localhost:1")
        get("/other?secret=1")
        ApmTestHost.drain()
        assertEquals(listOf("$base/own?page=2", "$base/other?secret=1"), logs().map { it["url"] })

        // A listener returning null drops the log; returning a copy replaces its data and marks
        // the log as modified.
        ServiceLocator.getNetworkRepository().networkLogListener = NetworkLogListener { snapshot ->
            if (snapshot.url!!.contains("drop")) null else snapshot.copy(url = snapshot.url + "&seen=1")
        }
        get("/keep?a=1")
        get("/drop")
        ApmTestHost.drain()
        // Skips the two earlier logs; single() proves the "/drop" request stored nothing.
        val kept = logs().drop(2).single()
        assertEquals("$base/keep?a=1&seen=1", kept["url"])
        assertEquals("1", kept["is_modified"])
    }

    @Test
    fun logMadeBeforeTheSessionIsMigratedIntoIt() {
        ApmTestHost.start()
        get("/early")
        ApmTestHost.drain()
        assertEquals("$base/early", logs("apm_dangling_network_log").single()["url"])
        assertTrue(logs().isEmpty())

        // Starting the session moves the dangling log into apm_network_log under the new session
        // id and empties the dangling table.
        ApmTestHost.startSession()
        val sessionId = ApmTestHost.rows("SELECT session_id FROM apm_session_table").single()["session_id"]
        val migrated = logs().single()
        assertEquals("$base/early", migrated["url"])
        assertEquals(sessionId, migrated["session_id"])
        assertTrue(logs("apm_dangling_network_log").isEmpty())
    }

    @Test
    fun danglingLogIsMigratedEvenWithoutASessionMetaDataHandler() {
        ApmTestHost.start()
        ApmTestHost.startSession()
        ServiceLocator.createDanglingNetworkLogCacheHandler().insertNetworkLog(APMNetworkLogWrapper().apply {
            // The start time is microseconds derived from milliseconds times 1000.
            url = "$base/early"; method = "GET"; startTime = System.currentTimeMillis() * 1000; totalDuration = 1500
        })
        val session = ServiceLocator.getSessionHandler().currentSession!!

        // The handler is built with null as its last constructor argument; migrating from the
        // current session to itself must still move the dangling log.
        NetworkLogMigrationHandlerImpl(
            ServiceLocator.createNetworkLogCacheHandler(), ServiceLocator.createDanglingNetworkLogCacheHandler(),
            ServiceLocator.getApmConfigurationProvider(), null
        ).migrate(session, session)

        assertEquals("$base/early", logs().single()["url"])
    }

    @Test
    fun sessionKeepsItsRequestLimitAndCountsTheDropped() {
        // limit_per_request 2 with three requests: the oldest, n0, is dropped, so the total is 3
        // and the dropped count is 1.
        ApmTestHost.start(ApmTestHost.ALL_ON.replace(""""network":{"enabled":true""", """"network":{"enabled":true,"limit_per_request":2"""))
        ApmTestHost.startSession()
        repeat(3) { get("/n$it") }
        ApmTestHost.drain()
        assertEquals(listOf("$base/n1", "$base/n2"), logs().map { it["url"] })
        val counts = ApmTestHost.rows("SELECT network_logs_total_count, network_logs_dropped_count FROM apm_session_meta_data").single()
        assertEquals("3", counts["network_logs_total_count"])
        assertEquals("1", counts["network_logs_dropped_count"])
    }

    @Test
    fun networkTurnedOffClearsTheLogsAndLeavesConnectionsUnwrapped() {
        ApmTestHost.start()
        ApmTestHost.startSession()
        get("/before")
        ApmTestHost.drain()
        assertEquals(1, logs().size)

        ApmStarter.onFeaturesFetched(ApmTestHost.ALL_ON.replace(""""network":{"enabled":true""", """"network":{"enabled":false"""))
        // Once network is off, URLConnectionHandler hands back an unwrapped connection.
        assertFalse(URLConnectionHandler.openConnection(URL("$base/x")) is HttpUrlConnectionInterceptor)
        get("/x")
        ApmTestHost.drain()
        // Existing logs are cleared, and the new request is stored in neither table.
        assertTrue(logs().isEmpty() && logs("apm_dangling_network_log").isEmpty())
    }
}
