/*
 * Counts UI hang time for the current UiHangModel by subscribing to frame ticks. start reads
 * thresholds from configuration, resets the frame calculator, creates a fresh model and registers
 * with the choreographer. doFrame gets frame durations from the calculator and adds them to the
 * model. stop only unregisters, so the model stays readable until clearUiHangModel.
 */
package com.instabug.apm.uitrace.uihangs

import android.os.Build
import android.view.Choreographer
import androidx.annotation.RequiresApi
import com.instabug.apm.cache.model.UiHangModel
import com.instabug.apm.configuration.APMConfigurationProvider

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal class UiHangHandlerImpl(
    private val configurationProvider: APMConfigurationProvider,
    private val choreographer: APMChoreographer,
    private val frameDropsCalculator: FrameDropsCalculator
) : UiHangHandler, Choreographer.FrameCallback {
    /**
     * Both thresholds stay at MAX_VALUE until start loads configuration, so no frame can pass them
     * before that.
     */
    private var uiTracesLargeDropThreshold: Float = Float.MAX_VALUE
    private var uiTracesSmallDropThreshold: Float = Float.MAX_VALUE
    private var _uiHangModel: UiHangModel? = null
    private var isRegistered: Boolean = false
    /**
     * Blocks a second start while already registered, and any start when auto UI hangs are
     * disabled.
     */
    private val canStart: Boolean
        get() = run {
                !isRegistered && configurationProvider.isAutoUiHangsEnabled
        }



    private fun incrementLargeDropDurationIfPossible(frameRenderingDurationMicros: Long): UiHangModel? {
        val uiHangModel =
            _uiHangModel

        // Returns null unless a model exists and the frame is strictly longer than the large
        // threshold.
        if (uiHangModel == null || !(frameRenderingDurationMicros > uiTracesLargeDropThreshold)) {
            return null
        }

        uiHangModel.apply {
            incrementLargeDropsDuration(frameRenderingDurationMicros)
        }

        return uiHangModel
    }

    override fun getUiHangModel(): UiHangModel? {
        return _uiHangModel
    }

    override fun start() {
        if(canStart){
            updateHandlerConfigs()
            isRegistered = true
            // Reset so that the first frame after registering gives no duration, instead of a gap
            // measured from an earlier session.
            frameDropsCalculator.reset()
            _uiHangModel = UiHangModel()
            choreographer.addCallback(this)
        }
    }

    /**
     * Keeps the model so the caller can still read the totals after stopping.
     */
    override fun stop() {
        if (isRegistered){
            isRegistered = false
            choreographer.removeCallback(this)
        }
    }

    override fun clearUiHangModel() {
        _uiHangModel = null
    }

    /**
     * A frame above the small threshold always adds to small drops, and also to large drops if it
     * passes that too. With example thresholds of 16,000 and 100,000 µs, a 120,000 µs frame adds
     * to both counters.
     */
    override fun doFrame(frameTimeNanos: Long) {
        frameDropsCalculator.calculateFrameDuration(frameTimeNanos, uiTracesSmallDropThreshold)?.let {
                _uiHangModel?.incrementSmallDropsDuration(it)
            incrementLargeDropDurationIfPossible(frameRenderingDurationMicros = it)
        }
    }

    private fun updateHandlerConfigs() {
        uiTracesLargeDropThreshold = configurationProvider.getUiTraceLargeDropThreshold()
        uiTracesSmallDropThreshold = configurationProvider.getUiTraceSmallDropThreshold()
    }
}
