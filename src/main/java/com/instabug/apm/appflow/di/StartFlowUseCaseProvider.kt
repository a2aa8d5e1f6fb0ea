/*
 * Supplies the nullable start flow use case from AppFlowServiceLocator, with the same
 * TimeCaptureBoundModel of nullable String input as the end flow provider.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider
import com.instabug.apm.model.TimeCaptureBoundModel

internal class StartFlowUseCaseProvider: Provider<UseCase<TimeCaptureBoundModel<String?>, Unit>?> {
    override fun invoke(): UseCase<TimeCaptureBoundModel<String?>, Unit>? {
        return AppFlowServiceLocator.getStartFlowUseCase()
    }
}
