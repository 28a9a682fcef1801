/*
 * Checks that SileroVad reports exactly one start and one end of speech over silence, synthetic
 * voice, then silence. Also defines voiced, the 16 kHz synthetic speech the voice tests share.
 */
package expo.modules.pocketphone.voice

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SileroVadTest {
    @Test
    fun findsSpeechInAVoicedClip() {
        val vad = SileroVad(RuntimeEnvironment.getApplication())
        val events = mutableListOf<SileroVad.Type>()
        // Inference results arrive for every window, so they are left out of the list.
        val stream = vad.stream { if (it.type != SileroVad.Type.INFERENCE_DONE) events += it.type }
        // Half a second of silence, 1.5 s of voice, then silence past minSilenceMs.
        stream.push(ShortArray(8000)); stream.push(voiced(24000)); stream.push(ShortArray(24000))
        stream.close(); vad.close()
        assertEquals(listOf(SileroVad.Type.START_OF_SPEECH, SileroVad.Type.END_OF_SPEECH), events)
    }
}

/** Vowel-like sound that Silero VAD takes for speech: a 120 Hz pulse train through three formant resonators, in 4 Hz syllables. */
internal fun voiced(n: Int): ShortArray {
    val vowels = listOf(doubleArrayOf(730.0, 1090.0, 2440.0), doubleArrayOf(270.0, 2290.0, 3010.0),
        doubleArrayOf(530.0, 1840.0, 2480.0), doubleArrayOf(300.0, 870.0, 2240.0))
    val out = DoubleArray(n)
    var phase = 0.0
    val y1 = DoubleArray(3); val y2 = DoubleArray(3)
    for (i in 0 until n) {
        val t = i / 16000.0
        // The pitch swings 15 Hz around 120 Hz three times a second. Each time the phase passes 1,
        // a single pulse is emitted.
        phase += (120 + 15 * sin(2 * PI * 3 * t)) / 16000
        var x = if (phase >= 1) { phase -= 1; 1.0 } else 0.0
        // The vowel changes every quarter second, which gives four syllables a second.
        val f = vowels[(t * 4).toInt() % 4]
        for (k in 0..2) {
            // Each two-pole resonator has a bandwidth of 80, 120 or 160 Hz, and the three run in
            // series, each fed by the last.
            val r = exp(-PI * (80.0 + 40 * k) / 16000)
            val y = x + 2 * r * cos(2 * PI * f[k] / 16000) * y1[k] - r * r * y2[k]
            y2[k] = y1[k]; y1[k] = y; x = y
        }
        // Each syllable swells from 0.3 to 1.0 and back; at t = 0.3 s the gain is 0.3 + 0.7 ×
        // sin(0.2π) ≈ 0.71.
        out[i] = x * (0.3 + 0.7 * sin(PI * ((t * 4) % 1)))
    }
    val peak = out.maxOf { kotlin.math.abs(it) }
    // Scaled so that the loudest sample is 12 000.
    return ShortArray(n) { (out[it] / peak * 12000).toInt().toShort() }
}
