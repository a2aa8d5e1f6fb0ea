/*
 * Rebuilds an attribute with its flow name passed through the injected name sanitizer and its key
 * and value trimmed, with null key or value kept as null.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.sanitization.Sanitizer

internal class AppFlowModelSanitizer(
    private val appFlowNameSanitizer: Sanitizer<String?>,
) : Sanitizer<AppFlowAttribute> {
    override fun sanitize(item: AppFlowAttribute): AppFlowAttribute? {
        return AppFlowAttribute(
            name = appFlowNameSanitizer.sanitize(item.name),
            key = item.key?.trim(),
            value = item.value?.trim()
        )
    }
}
