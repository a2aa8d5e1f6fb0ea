package com.instabug.apm.lifecycle

import android.app.Activity
import com.instabug.apm.cache.model.AppLaunchCacheModel
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.handler.applaunch.AppLaunchesHandler
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.AppLaunchStage
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.model.common.Session
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.Executor

/**
 * Captures app launches from activity events. A launch starts when an activity is created or
 * started while no activity is started, and ends when that activity resumes:
 * - cold: the first activity of the process; it starts with the application's creation, taken as
 *   the creation of this object (the library starts in Application.onCreate);
 * - warm: a later activity created while the app was in the background;
 * - hot: an existing activity started again while the app was in the background.
 * A launch of a type that is enabled is stored for the current session; with no session running
 * it waits for the next session to start. Storing runs on a background executor.
 */
internal class AppLaunchLifeCycleCallbacksImpl @JvmOverloads constructor(
    private val appLaunchDataRepository: AppLaunchDataRepository = AppLaunchDataRepository(),
    private val appLaunchModelFactory: AppLaunchModelFactory = AppLaunchModelFactoryImpl(),
    private val configurationProvider: APMConfigurationProvider = ServiceLocator.getApmConfigurationProvider(),
    private val sessionHandlerProvider: Provider<SessionHandler> = Provider { ServiceLocator.getSessionHandler() },
    private val appLaunchesHandlerProvider: Provider<AppLaunchesHandler> =
        Provider { ServiceLocator.getAppLaunchesHandler() },
    private val executor: Executor = PoolProvider.getSingleThreadExecutor("apm_app_launch"),
    private val logger: Logger = ServiceLocator.getApmLogger(),
    private val appCreationTimeCapture: EventTimeMetricCapture = EventTimeMetricCapture()
) : AppLaunchLifeCycleCallbacks {

    // Started minus stopped activities; 0 means no activity is started.
    private var startedActivitiesCount = 0
    // True until the first activity is created or started; while true, endAppLaunch counts as
    // early.
    private var isFirstActivity = true
    // Non-null only while a launch is being captured; the first resume clears it.
    private var launchType: String? = null

    /** The last stored launch and when it ended, until the app ends it (endAppLaunch). */
    private var lastLaunch: AppLaunchCacheModel? = null
    private var lastLaunchEndCapture: EventTimeMetricCapture? = null

    /** A captured launch waiting for a session; touched on the executor only. */
    private var launchWaitingForSession: AppLaunchCacheModel? = null

    @Synchronized
    override fun onActivityCreated(activity: Activity, timeMetricCapture: EventTimeMetricCapture) {
        // An activity created while another is started does not begin a launch.
        if (startedActivitiesCount == 0) {
            if (isFirstActivity) {
                launchType = APP_LAUNCH_COLD
                // The app creation stage runs from this object's creation to the first activity's
                // creation.
                appLaunchDataRepository.startStage(AppLaunchStage.APP_CREATION, appCreationTimeCapture)
                appLaunchDataRepository.endStage(AppLaunchStage.APP_CREATION, timeMetricCapture)
            } else {
                // Drops whatever a launch that never reached a resume left behind, early-end flag
                // included.
                appLaunchDataRepository.clear()
                launchType = APP_LAUNCH_WARM
            }
            appLaunchDataRepository.startStage(AppLaunchStage.ACTIVITY_CREATION, timeMetricCapture)
        }
        isFirstActivity = false
    }

    @Synchronized
    override fun onActivityStarted(activity: Activity, timeMetricCapture: EventTimeMetricCapture) {
        if (startedActivitiesCount == 0) {
            // No type yet means no creation began this launch, so an existing activity came back:
            // hot. Cold and warm keep their type.
            if (launchType == null) {
                appLaunchDataRepository.clear()
                launchType = APP_LAUNCH_HOT
            }
            appLaunchDataRepository.endStage(AppLaunchStage.ACTIVITY_CREATION, timeMetricCapture)
            appLaunchDataRepository.startStage(AppLaunchStage.ACTIVITY_START, timeMetricCapture)
        }
        isFirstActivity = false
        startedActivitiesCount++
    }

    @Synchronized
    override fun onActivityResumed(activity: Activity, timeMetricCapture: EventTimeMetricCapture) {
        // A resume with no launch in progress, such as after a pause, is ignored.
        val type = launchType ?: return
        launchType = null
        appLaunchDataRepository.endStage(AppLaunchStage.ACTIVITY_START, timeMetricCapture)
        val appLaunch = appLaunchModelFactory.createAppLaunchModelIfPossible(
            activity.javaClass.simpleName, type, appLaunchDataRepository
        )
        // Cleared whether or not the launch is kept, so the next launch starts empty; the factory
        // has already read it.
        appLaunchDataRepository.clear()
        // A dropped launch is not kept as lastLaunch either, so endAppLaunch has nothing to
        // update.
        if (appLaunch == null || !configurationProvider.isAppLaunchEnabled(type)) return
        lastLaunch = appLaunch
        lastLaunchEndCapture = timeMetricCapture
        executor.execute { storeOrWait(appLaunch) }
    }

    @Synchronized
    override fun onActivityStopped() {
        // A stop without a counted start never pushes the count below zero.
        if (startedActivitiesCount > 0) startedActivitiesCount--
    }

    /**
     * Called by the app when it considers its launch ended. While a launch is still being captured
     * (the cold launch is, from the app's creation on) this only marks it as ended early;
     * afterwards the last launch gets the time from its captured end to this call ("eal_mus"),
     * once, if ending that launch type is enabled.
     */
    @Synchronized
    override fun endAppLaunch() {
        if (launchType != null || isFirstActivity) {
            appLaunchDataRepository.isEndAppLaunchCalledEarly = true
            return
        }
        val appLaunch = lastLaunch ?: return
        val launchEndCapture = lastLaunchEndCapture ?: return
        // Cleared first, so a second call adds nothing: the stage is added once.
        lastLaunch = null
        lastLaunchEndCapture = null
        val type = appLaunch.type ?: return
        if (!configurationProvider.isEndAppLaunchFeatureEnabled(type)) return
        // Captured on the calling thread, so the stage measures up to this call, not to when the
        // executor runs.
        val endAppLaunchCapture = EventTimeMetricCapture()
        executor.execute {
            val stages = appLaunch.stages?.toMutableMap() ?: mutableMapOf()
            // Example: launch ended at 2,000,000 µs and this call at 2,350,000 µs gives "350000",
            // stored as a string.
            stages[END_APP_LAUNCH_STAGE] = endAppLaunchCapture.getDurationMicroStartingFrom(launchEndCapture).toString()
            appLaunch.stages = stages
            // A launch still waiting for a session is stored with the new stage later.
            if (appLaunch.id != -1L) appLaunchesHandlerProvider().updateAppLaunch(appLaunch)
        }
    }

    override fun onNewSessionStarted(session: Session) {
        // Runs on the same executor as storeOrWait, so a launch queued before this session start
        // is stored with it.
        executor.execute {
            val appLaunch = launchWaitingForSession ?: return@execute
            launchWaitingForSession = null
            insert(session.id, appLaunch)
        }
    }

    private fun storeOrWait(appLaunch: AppLaunchCacheModel) {
        val sessionId = sessionHandlerProvider().currentSession?.id
        if (sessionId == null) {
            // Only the latest waiting launch is kept; an earlier one still waiting is replaced.
            launchWaitingForSession = appLaunch
        } else {
            insert(sessionId, appLaunch)
        }
    }

    private fun insert(sessionId: String, appLaunch: AppLaunchCacheModel) {
        val id = appLaunchesHandlerProvider().insertAppLaunch(sessionId, appLaunch)
        // -1 means nothing was inserted, and nothing is logged.
        if (id != -1L) {
            logger.logSDKDebug("${appLaunch.type} app launch of ${appLaunch.screenName} stored for session $sessionId")
        }
    }

    private companion object {
        const val APP_LAUNCH_COLD = "cold"
        const val APP_LAUNCH_WARM = "warm"
        const val APP_LAUNCH_HOT = "hot"
        const val END_APP_LAUNCH_STAGE = "eal_mus"
    }
}
