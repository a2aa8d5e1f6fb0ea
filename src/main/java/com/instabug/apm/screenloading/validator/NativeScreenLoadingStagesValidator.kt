/*
 * Accepts a UI loading model only when its stage map holds a positive duration for each of six
 * required stage keys.
 */
package com.instabug.apm.screenloading.validator

import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.sanitization.Validator

internal class NativeScreenLoadingStagesValidator : Validator<UiLoadingModel> {

    private val mandatoryStagesKeys = arrayOf(
        "ac_on_c_mus",
        "ac_on_st_mus",
        "ac_on_r_mus",
        "ac_on_c_mus_st",
        "ac_on_st_mus_st",
        "ac_on_r_mus_st"
    )

    override fun isValid(item: UiLoadingModel): Boolean {
        val stages = item.stages
        // A null or empty map fails before any key is looked up.
        if (stages.isNullOrEmpty()) return false
        mandatoryStagesKeys.forEach {
            val stageDuration = stages[it]
            // A missing key or a duration of zero or less rejects the model; for example, five
            // keys at 120 and one at 0 returns false.
            if (stageDuration == null || stageDuration <= 0) return false
        }
        return true
    }
}
