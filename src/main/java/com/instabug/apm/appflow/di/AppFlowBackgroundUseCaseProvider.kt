/*
 * Supplies the app flow background use case, which takes and returns Unit, from
 * AppFlowServiceLocator; it may be null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider

internal class AppFlowBackgroundUseCaseProvider : Provider<UseCase<Unit, Unit>?> {
    override fun invoke(): UseCase<Unit, Unit>? {
       return AppFlowServiceLocator.getAppFlowBackgroundUseCase()
    }
}
