package expo.modules.pocketphone.voice

import kotlin.math.pow

/**
 * exponential moving average for near realtime smoothing
 * @param alpha controls weight of new samples over time. higher alpha takes slower time to respond to change in state
 * @param max sets ceil to the filter
 */
class ExpFilter(private val alpha: Double, private val max: Double = -1.0) {
    /**
     * -1.0 means no sample yet, so the first sample passes through unchanged. A real value of -1.0
     * looks empty.
     */
    private var filtered = -1.0

    /**
     * apply exponential filter to a new sample.
     * @param elapsed elapsed time since last filter application. e.g. 1 tick, 15ms, etc.
     * @param sample new sample value to add to moving average
     */
    fun apply(elapsed: Double, sample: Double): Double {
        var value = sample
        if (filtered != -1.0) {
            // alpha 0.5 with elapsed 2 gives weight 0.25, so longer gaps favour the new sample.
            val weight = alpha.pow(elapsed)
            value = weight * filtered + (1.0 - weight) * sample
        }
        filtered = value
        // Leaving max at -1.0 disables the cap.
        if (max != -1.0 && filtered > max) filtered = max
        return filtered
    }

    fun reset(value: Double = -1.0) {
        filtered = value
    }
}
