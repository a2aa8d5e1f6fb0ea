package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logFlowNameTruncated
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Sanitizer

/**
 * Sanitizes provided App Flow name, by:
 * - trimming string
 * - cutting off to a maximum of 150 length.
 * */
internal class AppFlowNameSanitizer(private val logger: Logger) : Sanitizer<String?> {

    override fun sanitize(item: String?): String? =
        item?.trim()?.truncateIfInvalidLength()

    /**
     * The cut is made after trimming, so a name with 160 characters after trimming keeps its first
     * 150, and a name of exactly 150 is left whole.
     */
    private fun String.truncateIfInvalidLength() =
        takeIf { it.length > 150 }?.truncate() ?: this

    /**
     * The log receives the full name from before truncation.
     */
    private fun String.truncate() =
        substring(0, 150).also { logger.logFlowNameTruncated(this) }
}
