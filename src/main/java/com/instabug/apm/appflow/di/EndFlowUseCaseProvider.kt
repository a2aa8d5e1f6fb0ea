/*
 * Supplies the nullable end flow use case from AppFlowServiceLocator; its input wraps a nullable
 * String in a TimeCaptureBoundModel.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider
import com.instabug.apm.model.TimeCaptureBoundModel

internal class EndFlowUseCaseProvider : Provider<UseCase<TimeCaptureBoundModel<String?>, Unit>?> {
    override fun invoke(): UseCase<TimeCaptureBoundModel<String?>, Unit>? {
       return AppFlowServiceLocator.getEndFlowUseCase()
    }
}
