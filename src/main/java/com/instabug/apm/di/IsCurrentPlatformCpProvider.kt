/*
 * Evaluates isCurrentPlatformCP again on every invoke instead of caching the result.
 */
package com.instabug.apm.di

import com.instabug.apm.util.isCurrentPlatformCP

internal class IsCurrentPlatformCpProvider : Provider<Boolean> {
    override fun invoke(): Boolean = isCurrentPlatformCP()
}
