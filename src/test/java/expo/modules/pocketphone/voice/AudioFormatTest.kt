/*
 * Checks the µ-law codec against fixed values and against a round-trip error bound over the whole
 * 16-bit range. It also checks linear resampling to 16 kHz from lower and higher rates.
 */
package expo.modules.pocketphone.voice

import expo.modules.pocketphone.Mulaw
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioFormatTest {
  @Test fun mulawMatchesG711() {
    val pcm = shortArrayOf(0, 32767, -32768, 1000, -1000, 7)
    // Only the first len samples are encoded.
    val u = Mulaw.encode(pcm, 5)
    assertArrayEquals(byteArrayOf(0xFF.toByte(), 0x80.toByte(), 0x00, 0xCE.toByte(), 0x4E), u)
    assertArrayEquals(shortArrayOf(0, 32124, -32124, 988, -988), Mulaw.decode(u))
    for (x in -32768..32767 step 7) {
      val y = Mulaw.decode(Mulaw.encode(shortArrayOf(x.toShort()), 1))[0]
      // The allowed error grows with loudness: for 1000 the bound is 1132 / 32 + 1 = 36, and 1000
      // decodes to 988.
      assertTrue("$x -> $y", abs(y - x) <= (abs(x) + 132) / 32 + 1)
      // A positive input and its negative decode to mirrored values.
      if (x > 0) assertEquals(-y, Mulaw.decode(Mulaw.encode(shortArrayOf((-x).toShort()), 1))[0].toInt())
    }
  }

  @Test fun resampleInterpolatesTo16k() {
    val same = shortArrayOf(1, 2)
    assertSame(same, Resample.to16k(same, 16_000))
    // Doubling the rate puts a midpoint between each pair of samples and repeats the last sample.
    assertArrayEquals(shortArrayOf(0, 50, 100, 150, 200, 200), Resample.to16k(shortArrayOf(0, 100, 200), 8_000))
    // From 48 kHz, every third sample is kept.
    assertArrayEquals(shortArrayOf(0, 3), Resample.to16k(shortArrayOf(0, 1, 2, 3, 4, 5), 48_000))
    assertEquals(0, Resample.to16k(ShortArray(0), 8_000).size)
  }
}
