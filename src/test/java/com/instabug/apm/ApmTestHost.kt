package com.instabug.apm

import android.app.Application
import android.os.Looper
import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.compose.ComposeEventDispatcher
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.fragment.FragmentEventDispatcher
import com.instabug.apm.handler.session.SessionObserverHandler
import com.instabug.apm.preferences.ApmPreferences
import com.instabug.apm.screenloading.di.ScreenLoadingServiceLocator
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.apm.webview.dispatch.WebViewEventDispatcher
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.model.common.Session
import com.instabug.library.util.threading.OrderedExecutorService
import com.instabug.library.util.threading.PoolProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.lang.reflect.Modifier
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor

/**
 * The host's part in tests: an Application with the core stand-in built, the library started
 * through [ApmStarter], a feature JSON and core sessions. Robolectric keeps one class loader for
 * all tests, so the library's singletons are dropped before each start.
 */
object ApmTestHost {

    /** Every feature on. */
    const val ALL_ON = """{"enabled":true,"sync_interval":0,
        "sessions_store_limit":{"enabled":true,"limit":100},
        "traces":{"enabled":true},
        "launches":{"cold":{"enabled":true},"hot":{"enabled":true},"warm":{"enabled":true}},
        "network":{"enabled":true,"w3c_external_trace_id":{"enabled":true,"generated_header_enabled":true,"captured_header_enabled":true}},
        "ui":{"enabled":true,"ui_hangs_enabled":true,"screen_loading_enabled":true,"end_screen_loading_enabled":true,
              "webviews":{"enabled":true}},
        "experiments":{"enabled":true},"fragments":{"enabled":true},"composables":{"enabled":true}}"""

    fun start(featuresJson: String? = ALL_ON): Application {
        // Setting the apm.log system property sends library logs to standard output.
        if (System.getProperty("apm.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        // Runs before building so nothing from an earlier test survives into this one.
        reset()
        // The UI-hang frame loop re-posts itself each frame; frames come only when a test moves the clock.
        ShadowChoreographer.setPaused(true)
        val application = RuntimeEnvironment.getApplication()
        Instabug.build(application)
        ApmStarter.start(application)
        // A null featuresJson skips the feature fetch, leaving whatever configuration is stored.
        featuresJson?.let { ApmStarter.onFeaturesFetched(it) }
        drain()
        return application
    }

    fun startSession(id: String = UUID.randomUUID().toString()): Session {
        val session = object : Session {
            override val id = id
            override val os = "android"
            override val appVersion = "1.0"
            // Milliseconds times 1000 give microseconds, e.g. 1500 ms becomes 1_500_000.
            override val startTimestampMicros = System.currentTimeMillis() * 1000
            override val startNanoTime = System.nanoTime()
        }
        ApmStarter.onCoreSessionStarted(session)
        drain()
        return session
    }

    /**
     * Every column is read as a string, so numbers come back as text and SQL nulls as null; use
     * closes the cursor.
     */
    fun rows(sql: String, vararg args: String): List<Map<String, String?>> =
        DatabaseManager.getInstance().openDatabase().rawQuery(sql, arrayOf(*args)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map { c ->
                c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) }
            }.toList()
        }

    /** The APM session made for core session [coreSessionId]. */
    fun apmSessionId(coreSessionId: String): String? =
        rows("SELECT session_id FROM apm_session_table WHERE core_session_id = ?", coreSessionId).single()["session_id"]

    /** Runs the main looper and waits until the library's pools have nothing left to do. */
    fun drain() {
        // Counts consecutive idle rounds; any busy round starts the count again.
        var idleRounds = 0
        val deadline = System.currentTimeMillis() + 10_000
        // Needs three idle rounds in a row, so at least about 30 ms; after 10 seconds it returns
        // without failing.
        while (idleRounds < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (pools().all { it.activeCount == 0 && it.queue.isEmpty() } && orderedQueuesIdle()) idleRounds++ else idleRounds = 0
            Thread.sleep(10)
        }
    }

    /**
     * Takes every field of PoolProvider, static or instance, flattening maps; values that are not
     * executors are filtered out by the callers.
     */
    private fun executors(): List<Any?> {
        val provider = PoolProvider.getInstance()
        val found = mutableListOf<Any?>()
        PoolProvider::class.java.declaredFields.forEach { field ->
            field.isAccessible = true
            val value = field.get(if (Modifier.isStatic(field.modifiers)) null else provider)
            if (value is Map<*, *>) found.addAll(value.values) else found.add(value)
        }
        return found
    }

    /**
     * A task handed from an ordered queue to a waiting pool thread is for a moment neither queued
     * nor active in the pool; its queue still says running until the queue's last task has run.
     */
    private fun orderedQueuesIdle(): Boolean =
        executors().filterIsInstance<OrderedExecutorService>().all { executor ->
            val queues = OrderedExecutorService::class.java.getDeclaredField("queues")
                .apply { isAccessible = true }.get(executor) as Map<*, *>
            // Copies the values under the map's lock so iteration does not race with queues being
            // added.
            synchronized(queues) { queues.values.toList() }.all { queue ->
                val running = queue!!.javaClass.getDeclaredField("running").apply { isAccessible = true }
                synchronized(queue) { !running.getBoolean(queue) }
            }
        }

    /**
     * For an OrderedExecutorService the pool behind it is checked; any other value is dropped.
     */
    private fun pools(): List<ThreadPoolExecutor> {
        return executors().mapNotNull { value ->
            when (value) {
                is ThreadPoolExecutor -> value
                is OrderedExecutorService -> OrderedExecutorService::class.java.getDeclaredField("pool")
                    .apply { isAccessible = true }.get(value) as? ThreadPoolExecutor
                else -> null
            }
        }
    }

    private fun reset() {
        // Lets tasks of the previous test finish first, so none of them writes into the freshly
        // reset state.
        drain()
        Instabug.reset()
        InstabugCore.reset()
        listOf(
            ServiceLocator::class.java, AppFlowServiceLocator::class.java,
            UiTracesServiceLocator::class.java, ScreenLoadingServiceLocator::class.java,
            ComposeSpansServiceLocator::class.java, SessionObserverHandler::class.java,
            FragmentEventDispatcher::class.java, ComposeEventDispatcher::class.java,
            WebViewEventDispatcher::class.java, ApmPreferences::class.java, AppStateEventBus::class.java
        ).forEach(::resetStatics)
    }

    /**
     * Drops what a class keeps between tests: static references go back to null, static and
     * (for objects) inherited collections are emptied, and a retrying lazy forgets its value.
     */
    private fun resetStatics(type: Class<*>) {
        // Walks the superclasses too, so fields an object inherits are cleared as well.
        generateSequence<Class<*>>(type) { it.superclass }.forEach { declaring ->
            declaring.declaredFields.forEach { field ->
                field.isAccessible = true
                val static = Modifier.isStatic(field.modifiers)
                // Instance fields are reset only for Kotlin objects; for other classes they are
                // skipped.
                val owner = if (static) null else objectInstance(type) ?: return@forEach
                val value = field.get(owner)
                when {
                    // INSTANCE is kept so the object stays usable, and primitives cannot be set to
                    // null.
                    field.name == "INSTANCE" || field.type.isPrimitive -> Unit
                    value is MutableCollection<*> -> value.clear()
                    value is MutableMap<*, *> -> value.clear()
                    // Clearing cached makes the lazy compute its value again on next use.
                    value is Lazy<*> && value.javaClass.declaredFields.any { it.name == "cached" } ->
                        value.javaClass.getDeclaredField("cached").apply { isAccessible = true }.set(value, null)
                    // Final static references stay; only their collections were emptied above.
                    static && !Modifier.isFinal(field.modifiers) -> field.set(null, null)
                }
            }
        }
    }

    /**
     * Null when the class has no readable INSTANCE field.
     */
    private fun objectInstance(type: Class<*>): Any? =
        runCatching { type.getDeclaredField("INSTANCE").get(null) }.getOrNull()
}
