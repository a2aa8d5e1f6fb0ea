package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.sanitization.Sanitizer

/**
 * Sanitizes provided App Flow Attribute given name, key and value.
 * */
internal class AppFlowAttributeSanitizer(private val appFlowNameSanitizer: Sanitizer<String?>) :
    Sanitizer<AppFlowAttribute> {

    /**
     * Sanitizes passed [item] and returns it.
     *
     * @param [item] Provided item to be sanitized.
     *
     * @return A new Attribute with sanitized name and trimmed key and value.
     */
    override fun sanitize(item: AppFlowAttribute): AppFlowAttribute =
        AppFlowAttribute(
            appFlowNameSanitizer.sanitize(item.name),
            item.key?.trim(),
            item.value?.trim()
        )
}
