/*
 * Supplies the end-screen-loading configuration validator through ScreenLoadingServiceLocator,
 * which constructs a new one on each invoke.
 */
package com.instabug.apm.screenloading.di

import com.instabug.apm.di.Provider
import com.instabug.apm.sanitization.Validator

internal class EndScreenLoadingConfigurationValidatorProvider : Provider<Validator<Unit>> {

    override fun invoke(): Validator<Unit> =
        ScreenLoadingServiceLocator.getEndScreenLoadingConfigurationValidator()
}
