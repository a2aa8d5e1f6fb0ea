package com.instabug.apm.example

import android.app.Activity
import android.os.Looper
import com.instabug.apm.ApmStarter
import com.instabug.apm.InternalAPM
import com.instabug.library.Instabug
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.model.common.Session
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.backend.BackendServer
import com.instabug.library.settings.SettingsManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A short example host (the README's start command): an app that builds the core, starts the
 * library, hands it the feature JSON the core fetched and a core session, shows a screen, and
 * prints what the library recorded and, after a second core session, what the backend stand-in
 * received from the session sync.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        // The backend stand-in on 127.0.0.1, where the session sync sends the sessions.
        val backend = BackendServer.start()
        NetworkManager.setBaseUrl(backend.baseUrl)
        SettingsManager.getInstance().setAppToken("example-app-token")
        val application = RuntimeEnvironment.getApplication()
        // The core is built before the library starts.
        Instabug.build(application)
        ApmStarter.start(application)
        // Launches, network, UI and traces are switched on. Nodes left out of this JSON count as
        // off.
        ApmStarter.onFeaturesFetched(
            """{"enabled":true,"launches":{"cold":{"enabled":true}},"network":{"enabled":true},
               "ui":{"enabled":true,"screen_loading_enabled":true},"traces":{"enabled":true}}"""
        )
        // Handing over a core session starts a library session mapped to this id.
        ApmStarter.onCoreSessionStarted(object : Session {
            override val id = "example-core-session"
        })
        // setup, pause and stop produce a launch and a UI trace for one screen.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        settle()

        for (feature in listOf("screen_loading", "network_interception_enabled", "cp_native_interception_enabled")) {
            println("feature $feature: ${InternalAPM._isFeatureEnabledCP(feature, "example")}")
        }
        for (table in listOf("apm_session_table", "apm_app_launch", "apm_ui_traces")) {
            print(table)
        }
        // The next core session lets the ended one be sent.
        ApmStarter.onCoreSessionStarted(object : Session {
            override val id = "example-core-session-2"
        })
        settle()
        // Each received request is printed with its method, path, status and body.
        backend.received.forEach { println("backend received ${it.method} ${it.path} (${it.status}): ${it.body}") }
        backend.close()
        // The base URL and app token are global settings. They are reset so later tests don't
        // inherit them.
        NetworkManager.setBaseUrl(null)
        SettingsManager.getInstance().setAppToken(null)
    }

    /**
     * Idles the main looper and waits 50 ms, 20 times over (about 1 s), so that work posted to
     * background threads can finish.
     */
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    private fun print(table: String) {
        // `use` closes the cursor even if a column read throws.
        DatabaseManager.getInstance().openDatabase().rawQuery("SELECT * FROM $table", null).use { cursor ->
            println("$table: ${cursor.count} row(s)")
            while (cursor.moveToNext()) {
                println("  " + cursor.columnNames.joinToString { "$it=${cursor.getString(cursor.getColumnIndexOrThrow(it))}" })
            }
        }
    }
}
