package expo.modules.pocketphone

import android.content.Context
import android.util.Log
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * The app's half of the root helper's framed pipe protocol: a type byte,
 * a length, then the payload.
 */
class RootUplink private constructor(
    private val process: Process,
    private val out: DataOutputStream,
) {
    @Volatile private var closed = false

    /** Sends 16-bit little-endian PCM to the helper. */
    fun write(pcm: ShortArray) {
        if (closed) return
        // Each sample becomes low byte then high byte. For example, 0x1234 gives 0x34, 0x12, and
        // -1 gives 0xFF, 0xFF.
        val bytes = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            bytes[i * 2] = (pcm[i].toInt() and 0xFF).toByte()
            bytes[i * 2 + 1] = ((pcm[i].toInt() shr 8) and 0xFF).toByte()
        }
        send(TAG_AUDIO, bytes)
    }

    /** Sends an empty clear frame. */
    fun clear() = send(TAG_CLEAR, ByteArray(0))

    /**
     * This is synchronized so that frames from write() and clear() never interleave on the pipe.
     */
    @Synchronized
    private fun send(tag: Int, payload: ByteArray) {
        if (closed) return
        try {
            out.writeByte(tag)
            // DataOutputStream writes this length as 4 bytes, big-endian, unlike the little-endian
            // samples.
            out.writeInt(payload.size)
            out.write(payload)
            out.flush()
        } catch (e: Exception) {
            // Helper gone: stop writing.
            Log.w(TAG, "uplink pipe closed: ${e.message}")
            // After the first failure, every later frame is dropped without an error, and the helper
            // is let go as close() does.
            close()
        }
    }

    fun close() {
        if (closed) return
        closed = true
        runCatching { out.close() }
        // The wait runs on its own thread so close() does not block. The helper gets 3 s to exit
        // after its input closes, and is then destroyed.
        Thread {
            val exited = runCatching { process.waitFor(3, TimeUnit.SECONDS) }.getOrDefault(false)
            if (!exited) process.destroy()
        }.start()
    }

    companion object {
        private const val TAG = "PocketRootUplink"
        private const val TAG_AUDIO = 0
        private const val TAG_CLEAR = 1

        /** Null if there is no root or the helper would not start. */
        fun open(context: Context): RootUplink? {
            val apk = context.applicationInfo.sourceDir
            return try {
                // The helper runs as root through su, with app_process loading this APK as its
                // classpath.
                val process = ProcessBuilder(
                    "su", "-c",
                    "CLASSPATH=$apk exec app_process /system/bin expo.modules.pocketphone.RootUplinkMain"
                ).start()
                // This blocks until the helper's first line. A process that exits first gives
                // null, which also fails the check.
                val ready = InputStreamReader(process.inputStream, Charsets.UTF_8)
                    .buffered().readLine()
                if (ready != "ready") {
                    Log.w(TAG, "helper did not start: $ready")
                    process.destroy()
                    return null
                }
                Log.i(TAG, "speaking into the call through the root helper")
                RootUplink(
                    process,
                    DataOutputStream(process.outputStream.buffered()),
                )
            } catch (e: Exception) {
                Log.w(TAG, "no root helper: ${e.message}")
                null
            }
        }
    }
}
