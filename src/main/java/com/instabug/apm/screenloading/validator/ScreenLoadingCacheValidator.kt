/*
 * Accepts a screen-loading trace only if its stage map is non-empty and holds a positive value for
 * each of the six fixed auto-capture keys; a null or empty map, a missing key, or a zero value
 * rejects it.
 */
package com.instabug.apm.screenloading.validator

import com.instabug.apm.cache.model.ScreenLoadingTrace
import com.instabug.apm.sanitization.Validator

internal class ScreenLoadingCacheValidator : Validator<ScreenLoadingTrace> {

    private val autoCaptureKeys = arrayOf(
        "ac_on_c_mus",
        "ac_on_st_mus",
        "ac_on_r_mus",
        "ac_on_c_mus_st",
        "ac_on_st_mus_st",
        "ac_on_r_mus_st"
    )

    override fun validate(item: ScreenLoadingTrace): Boolean {
        return autoCaptureKeys.takeIf { !item.getStages().isNullOrEmpty() }
            ?.asSequence()
            ?.map { item.getStages()?.get(it) }
            ?.all { it != null && it > 0 } ?: false
    }
}
