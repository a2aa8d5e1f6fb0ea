package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logForceAbandonedFlow
import com.instabug.apm.appflow.validate.isBoundModelValid
import com.instabug.apm.appflow.validate.sanitizeBoundModel
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.model.takeIfModelNotNull
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator
import com.instabug.library.core.eventbus.AppStateEvent

/**
 * Starts a new App Flow.
 *
 * It ensures that:
 * - feature flags (local and BE) are all validated;
 * - provided item is {@link TimeCaptureBoundModel<String>} including both flow's name and time capture.
 *
 * Those conditions ensure validity of provided App Flow name, otherwise that App Flow is dropped.
 *
 * Once validity is ensured, background flows are refreshed and an attempt of force abandoning
 * any ongoing App Flow with the same name takes place.
 *
 * Finally, a new App Flow is started.
 * */
internal class StartAppFlowUseCase(
    private val handler: AppFlowHandler,
    private val logger: Logger,
    private val configurationsValidator: Validator<Unit>,
    private val flowNameValidator: Validator<String?>,
    private val flowNameSanitizer: Sanitizer<String?>,
    private val appStateProvider: Provider<AppStateEvent?>,
    private val refreshBackgroundFlowUseCase: UseCase<Long, Boolean?>
) : UseCase<TimeCaptureBoundModel<String?>, Unit> {

    private fun validateConfigurations() = configurationsValidator.isValid(Unit)

    /**
     * Returns non-null only when the handler reports that a flow was actually ended, and the
     * force-abandon log is written only in that case.
     */
    private fun forceAbandonFlowAndLogIfActive(nameModel: TimeCaptureBoundModel<String>): Unit? {
        val flowName = nameModel.model
        // 2 is the force-abandoned end reason
        return handler.endWithReason(flowName, 2)
            ?.takeIf { it }
            ?.let { logger.logForceAbandonedFlow(flowName) }
    }

    /**
     * The start time is passed both as a wall-clock timestamp and as a micro time, taken from the
     * same capture.
     */
    private fun startNewAppFlow(nameModel: TimeCaptureBoundModel<String>) =
        handler.start(
            nameModel.model,
            nameModel.timeCapture.timeStampMicro,
            nameModel.timeCapture.microTime,
            appStateProvider.isBackground()
        )

    // An unknown app state is treated as background
    private fun Provider<AppStateEvent?>.isBackground() =
        invoke()?.let { it is AppStateEvent.BackgroundAppStateEvent } ?: true

    /**
     * Configuration is checked first, so a disabled SDK or feature drops the call before the name
     * is validated, sanitized or logged as invalid.
     */
    override fun invoke(param: TimeCaptureBoundModel<String?>) {
        if (!validateConfigurations()) return
        // Validation runs on the raw name and sanitizing follows, so a name made only of
        // whitespace is rejected rather than trimmed to an empty string and started.
        param.takeIf { flowNameValidator.isBoundModelValid(it) }
            ?.let { flowNameSanitizer.sanitizeBoundModel(it) }
            ?.takeIfModelNotNull()
            ?.let { model ->
                refreshBackgroundFlowUseCase(model.timeCapture.timeStampMillis)
                // Any active flow with the same name is force-ended before the start, so a
                // repeated start replaces the earlier flow instead of running two flows under one
                // name.
                forceAbandonFlowAndLogIfActive(model)
                startNewAppFlow(model)
            }
    }
}
