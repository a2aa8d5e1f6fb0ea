/*
 * Supplies the nullable disable use case, which takes and returns Unit, from
 * AppFlowServiceLocator.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider

internal class DisableUseCaseProvider : Provider<UseCase<Unit, Unit>?> {
    override fun invoke(): UseCase<Unit, Unit>? {
        return AppFlowServiceLocator.getDisableUseCase()
    }
}
