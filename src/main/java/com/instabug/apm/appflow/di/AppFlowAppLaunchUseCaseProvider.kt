/*
 * Supplies the app flow launch use case from AppFlowServiceLocator each time it is invoked; it may
 * be null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider

internal class AppFlowAppLaunchUseCaseProvider : Provider<UseCase<Unit, Unit>?>{
    override fun invoke(): UseCase<Unit, Unit>? {
        return AppFlowServiceLocator.getAppFLowAppLaunchUseCase()
    }
}
