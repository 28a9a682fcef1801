package expo.modules.pocketphone

import android.content.Context
import android.util.Log
import expo.modules.pocketphone.voice.providers.Net
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Records both sides of a call as raw 16 kHz 16-bit little-endian PCM: caller.pcm and bot.pcm in
 * files/calltap/<sid>. Writes come from the audio threads, so they only fill buffers.
 */
class CallTap private constructor(val dir: File) {
  private val callerOut = BufferedOutputStream(FileOutputStream(File(dir, "caller.pcm")), 64 * 1024)
  private val botOut = BufferedOutputStream(FileOutputStream(File(dir, "bot.pcm")), 64 * 1024)
  private var closed = false

  // Synchronized because the pacer thread writes bot audio while stop() may close from another.
  @Synchronized
  fun caller(pcm: ShortArray, len: Int) {
    if (closed) return
    write(callerOut, Net.pcmToBytes(pcm, len), len * 2)
  }

  /** The pacer hands its whole frame buffer; only the first len bytes are audio (len may be 0). */
  @Synchronized
  fun bot(pcm: ByteArray, len: Int) {
    if (closed || len <= 0) return
    write(botOut, pcm, len)
  }

  @Synchronized
  fun close() {
    if (closed) return
    closed = true
    runCatching { callerOut.close() }
    runCatching { botOut.close() }
  }

  // A full disk must not break the call: the tap stops and the call goes on unrecorded.
  private fun write(out: BufferedOutputStream, data: ByteArray, len: Int) {
    runCatching { out.write(data, 0, len) }.onFailure {
      Log.w(TAG, "tap write failed", it)
      close()
    }
  }

  companion object {
    private const val TAG = "PocketCallTap"
    private const val PREFS = "pocket_call_tap"

    fun enabled(ctx: Context): Boolean =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)

    fun setEnabled(ctx: Context, on: Boolean) {
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", on).apply()
    }

    /** Null when the folder or files can't be made; the call goes on unrecorded. */
    fun open(ctx: Context, sid: String): CallTap? = runCatching {
      val dir = File(File(ctx.filesDir, "calltap"), sid)
      if (!dir.isDirectory && !dir.mkdirs()) error("cannot create $dir")
      CallTap(dir)
    }.onFailure { Log.w(TAG, "tap not opened", it) }.getOrNull()
  }
}
