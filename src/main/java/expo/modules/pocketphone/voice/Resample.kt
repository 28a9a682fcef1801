/*
 * Converts mono int16 PCM at any sample rate to 16 kHz by linear interpolation between
 * neighbouring samples; 16 kHz input comes back as the same array.
 */
package expo.modules.pocketphone.voice

object Resample {
    /** @return 16 kHz mono int16. */
    fun to16k(
        input: ShortArray,
        inputRate: Int,
    ): ShortArray {
        if (inputRate == 16_000) return input
        // Long math keeps size × 16000 from overflowing; 48,000 samples at 48 kHz give 16,000.
        val outLen = (input.size.toLong() * 16_000 / inputRate).toInt()
        val out = ShortArray(outLen)
        val step = inputRate.toDouble() / 16_000
        for (i in 0 until outLen) {
            val pos = i * step
            val i0 = pos.toInt()
            val frac = pos - i0
            val a = input[i0.coerceAtMost(input.size - 1)]
            // Clamping lets the last position reuse the final sample.
            val b = input[(i0 + 1).coerceAtMost(input.size - 1)]
            out[i] = (a + (b - a) * frac).toInt().coerceIn(-32768, 32767).toShort()
        }
        return out
    }
}
