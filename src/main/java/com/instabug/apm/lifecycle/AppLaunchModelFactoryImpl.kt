package com.instabug.apm.lifecycle

import com.instabug.apm.cache.model.AppLaunchCacheModel
import com.instabug.apm.model.AppLaunchStage
import com.instabug.apm.model.AppLaunchStageDetails

internal class AppLaunchModelFactoryImpl : AppLaunchModelFactory {

    /**
     *  Appending all tracked events to the App Launch Cache Model
     *   for cold app launch.
     *
     *  @param appLaunchModel The cache model used for storing app launch information.
     *  @param appLaunchStages Map of different App Launch Stages,to their corresponding details.
     *  @param appLaunchDataRepository The app launch repository contains all information related to app launch
     * */
    private fun updateColdAppLaunchModel(
        appLaunchModel: AppLaunchCacheModel,
        appLaunchStages: Map<AppLaunchStage, AppLaunchStageDetails>,
        appLaunchDataRepository: AppLaunchDataRepository
    ) {
        // App Launch Start time is App creation start time
        // App Launch End time is activity start stage end time
        // Stages are app creation, activity creation and activity start
        updateAppLaunchStartTimeAndDuration(appLaunchModel,
            appLaunchStages[AppLaunchStage.APP_CREATION],
            appLaunchStages[AppLaunchStage.ACTIVITY_START])
        // Start time and duration stay untouched when APP_CREATION is missing, but the stages map
        // is still filled, with zeros for that stage.
        appLaunchModel.stages = getColdAppLaunchStages(appLaunchStages, appLaunchDataRepository)
    }

    /**
     *  Appending all tracked events to the App Launch Cache Model
     *   for warm app launch.
     *
     *  @param appLaunchModel The cache model used for storing app launch information.
     *  @param appLaunchStages Map of different App Launch Stages,to their corresponding details.
     *  @param appLaunchDataRepository The app launch repository contains all information related to app launch
     * */
    private fun updateWarmAppLaunchModel(
        appLaunchModel: AppLaunchCacheModel,
        appLaunchStages: Map<AppLaunchStage, AppLaunchStageDetails>,
        appLaunchDataRepository: AppLaunchDataRepository
    ) {
        // App Launch Start time is activity creation start time
        // App Launch End time is activity start stage end time
        // Stages are activity creation and activity start
        updateAppLaunchStartTimeAndDuration(appLaunchModel,
            appLaunchStages[AppLaunchStage.ACTIVITY_CREATION],
            appLaunchStages[AppLaunchStage.ACTIVITY_START])
        // Start time and duration are skipped when ACTIVITY_CREATION is missing, but the stages
        // map is still written.
        appLaunchModel.stages = getWarmAppLaunchStages(appLaunchStages, appLaunchDataRepository)
    }

    /**
     *  Appending all tracked events to the App Launch Cache Model
     *   for hot app launch.
     *
     *  @param appLaunchModel The cache model used for storing app launch information.
     *  @param appLaunchStages Map of different App Launch Stages,to their corresponding details.
     *  @param appLaunchDataRepository The app launch repository contains all information related to app launch
     * */
    private fun updateHotAppLaunchModel(
        appLaunchModel: AppLaunchCacheModel,
        appLaunchStages: Map<AppLaunchStage, AppLaunchStageDetails>,
        appLaunchDataRepository: AppLaunchDataRepository
    ) {
        // App Launch Start time is OnStart start time
        // App Launch End time is activity start stage end time
        // Stages are activity start
        updateAppLaunchStartTimeAndDuration(appLaunchModel,
            appLaunchStages[AppLaunchStage.ACTIVITY_START],
            appLaunchStages[AppLaunchStage.ACTIVITY_START])
        // The same ACTIVITY_START details serve as both start and end, so the duration is that one
        // stage's own span.
        appLaunchModel.stages = getHotAppLaunchStages(appLaunchStages, appLaunchDataRepository)
    }

    /**
     * Constructs a map of hot app launch stages with their respective start times and durations.
     *
     * @param appLaunchStages A map containing details of various app launch stages.
     * @param appLaunchDataRepository The application launch data repository for accessing relevant information.
     * @return A mutable map containing key-value pairs of app launch stage information.
     *         - "ac_on_st_mus_st": Start timestamp in microseconds of the activity start stage.
     *         - "ac_on_st_mus": Duration in microseconds of the activity start stage.
     *         - "eal_mus" (optional): set to 0 if end app launch was called early.
     */
    private fun getHotAppLaunchStages(
        appLaunchStages: Map<AppLaunchStage, AppLaunchStageDetails>,
        appLaunchDataRepository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        // Each stage whose details are missing is written as "0" strings, not left out, so the
        // hot, warm and cold maps always carry every key of their own launch type.
        return hashMapOf<String, String>().also {
            appLaunchStages[AppLaunchStage.ACTIVITY_START]?.apply {
                it["ac_on_st_mus_st"] = stageStartTimeStampMicro.toString()
                it["ac_on_st_mus"] = getDurationMicro().toString()
            } ?: run {
                it["ac_on_st_mus_st"] = "0"
                it["ac_on_st_mus"] = "0"
            }

            // The "eal_mus" key is present only when the repository flags an early end; otherwise
            // it is absent rather than set to a value.
            if (appLaunchDataRepository.isEndAppLaunchCalledEarly) {
                it["eal_mus"] = "0"
            }
        }
    }

    /**
     * Constructs a map of warm app launch stages with their respective start times and durations.
     *
     * @param appLaunchStages A map containing details of various app launch stages.
     * @param appLaunchDataRepository The application launch data repository for accessing relevant information.
     * @return A mutable map containing key-value pairs of app launch stage information.
     *         - "ac_on_st_mus_st": Start timestamp in microseconds of the activity start stage.
     *         - "ac_on_st_mus": Duration in microseconds of the activity start stage.
     *         - "ac_on_c_mus_st": Start timestamp in microseconds of activity creation.
     *         - "ac_on_c_mus": Duration in microseconds of activity creation.
     *         - "eal_mus" (optional): set to 0 if end app launch was called early.
     */
    private fun getWarmAppLaunchStages(
        appLaunchStages: Map<AppLaunchStage, AppLaunchStageDetails>,
        appLaunchDataRepository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        // Warm adds its activity-creation keys to the full hot map, so the warm map is a superset
        // of the hot one.
        return getHotAppLaunchStages(appLaunchStages,appLaunchDataRepository).also {
            appLaunchStages[AppLaunchStage.ACTIVITY_CREATION]?.apply {
                it["ac_on_c_mus_st"] =
                    stageStartTimeStampMicro.toString()
                it["ac_on_c_mus"] = getDurationMicro().toString()
            } ?: run {
                it["ac_on_c_mus_st"] = "0"
                it["ac_on_c_mus"] = "0"
            }
        }
    }

    /**
     * Constructs a map of cold app launch stages with their respective start times and durations.
     *
     * @param appLaunchStages A map containing details of various app launch stages.
     * @param appLaunchDataRepository The application launch data repository for accessing relevant information.
     * @return A mutable map containing key-value pairs of app launch stage information.
     *         - "ac_on_st_mus_st": Start timestamp in microseconds of the activity start stage.
     *         - "ac_on_st_mus": Duration in microseconds of the activity start stage.
     *         - "ac_on_c_mus_st": Start timestamp in microseconds of activity creation.
     *         - "ac_on_c_mus": Duration in microseconds of activity creation.
     *         - "ap_on_c_mus_st": Start timestamp in microseconds of application creation.
     *         - "ap_on_c_mus": Duration in microseconds of application creation.
     *         - "eal_mus" (optional): set to 0 if end app launch was called early.
     */
    private fun getColdAppLaunchStages(
        appLaunchStages: Map<AppLaunchStage, AppLaunchStageDetails>,
        appLaunchDataRepository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        // Cold builds on the warm map, which already holds the hot keys, so the cold map carries
        // every stage key plus "eal_mus" when flagged.
        return getWarmAppLaunchStages(appLaunchStages,appLaunchDataRepository).also {
            appLaunchStages[AppLaunchStage.APP_CREATION]?.apply {
                it["ap_on_c_mus_st"] =
                    stageStartTimeStampMicro.toString()
                it["ap_on_c_mus"] = getDurationMicro().toString()
            } ?: run {
                it["ap_on_c_mus_st"] = "0"
                it["ap_on_c_mus"] = "0"
            }
        }
    }

    /**
     *  Append the App Launch start and duration parameters
     *  that will be stored in the cache directly instead of being save in the stages parameter
     *
     *  @param appLaunchModel The cache model used for storing app launch information.
     *  @param startEvent   the first event to start capturing the time from.
     *  @param endEvent     the last event to capture the end time at.
     * */
    private fun updateAppLaunchStartTimeAndDuration(
        appLaunchModel: AppLaunchCacheModel,
        startEvent: AppLaunchStageDetails?,
        endEvent: AppLaunchStageDetails?
    ) {
        // Both ends are needed to measure a span; if either is null the model keeps whatever start
        // time and duration it already had.
        if (startEvent == null || endEvent == null) return
        // The stored start time comes from stageStartTimeStampMicro, while the duration uses
        // stageStartTimeMicro. For example, a start stage at 1,000 and an end stage ending at
        // 4,500 give a duration of 3,500.
        appLaunchModel.startTime = startEvent.stageStartTimeStampMicro
        appLaunchModel.duration = endEvent.stageEndTimeMicro - startEvent.stageStartTimeMicro
    }

    override fun createAppLaunchModelIfPossible(
        screenName: String, type: String,
        appLaunchDataRepository: AppLaunchDataRepository
    ): AppLaunchCacheModel? {
        // The stages are copied into a fresh map so later changes in the repository cannot alter
        // the values read here.
        val appLaunchStages = appLaunchDataRepository.getAppLaunchStages().toMap()
        // A launch without an ACTIVITY_START stage produces no model, because every launch type
        // ends at that stage.
        if (appLaunchStages[AppLaunchStage.ACTIVITY_START] == null) {
            return null
        }
        return AppLaunchCacheModel().apply {
            this.screenName = screenName
            this.type = type
            // A type other than "warm", "cold" or "hot" still returns a model, holding only the
            // screen name and type, with no timings or stages.
            when (type) {
                "warm" -> {
                    updateWarmAppLaunchModel(this, appLaunchStages, appLaunchDataRepository)
                }

                "cold" -> {
                    updateColdAppLaunchModel(this, appLaunchStages, appLaunchDataRepository)
                }

                "hot" -> {
                    updateHotAppLaunchModel(this, appLaunchStages,appLaunchDataRepository)
                }
            }
        }
    }
}
