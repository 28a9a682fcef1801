/*
 * Holds one shared OkHttpClient and logging helpers under a single tag, plus conversions between
 * ShortArray samples and 16-bit little-endian PCM bytes, including skipping a WAV header.
 */
package expo.modules.pocketphone.voice.providers

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object Net {
  const val TAG = "PocketVoice"
  /**
   * A read timeout of 0 disables OkHttp's read timeout, so long-lived streams are not cut off; a
   * ping is sent every 20 seconds.
   */
  val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .pingInterval(20, TimeUnit.SECONDS)
    .build()
  fun log(s: String) = Log.i(TAG, s)
  fun warn(s: String) = Log.w(TAG, s)

  /** short[] samples → 16-bit little-endian PCM byte array. */
  fun pcmToBytes(pcm: ShortArray, len: Int): ByteArray {
    val out = ByteArray(len * 2)
    for (i in 0 until len) {
      val s = pcm[i]
      // Low byte first: sample -2 (0xfffe) becomes 0xfe, 0xff.
      out[i * 2] = (s.toInt() and 0xff).toByte()
      out[i * 2 + 1] = (s.toInt() shr 8).toByte()
    }
    return out
  }

  /** byte array → short[] samples (drops a trailing odd byte). */
  fun bytesToPcm(bytes: ByteArray, off: Int = 0, len: Int = bytes.size - off): ShortArray {
    val n = len / 2
    val out = ShortArray(n)
    for (i in 0 until n) {
      val lo = bytes[off + i * 2].toInt() and 0xff
      // hi keeps its sign so the rebuilt short is signed; lo is masked so sign extension does not
      // set the high bits.
      val hi = bytes[off + i * 2 + 1].toInt()
      out[i] = ((hi shl 8) or lo).toShort()
    }
    return out
  }

  /** Strip a RIFF/WAV header if present, returning raw PCM16 samples. */
  fun stripRiff(bytes: ByteArray): ShortArray {
    // Only the "RIFF" magic is checked and a fixed 44-byte header is skipped; input of 44 bytes or
    // fewer is treated as raw PCM.
    val riff = bytes.size > 44 && bytes[0].toInt() == 'R'.code && bytes[1].toInt() == 'I'.code &&
      bytes[2].toInt() == 'F'.code && bytes[3].toInt() == 'F'.code
    return bytesToPcm(bytes, if (riff) 44 else 0)
  }
}
