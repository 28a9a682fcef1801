package expo.modules.pocketphone

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream

/**
 * The root helper that [RootUplink] starts through app_process: it plays the
 * app's PCM frames into the call's uplink, which only a privileged process may
 * write to.
 */
object RootUplinkMain {
    private const val TAG = "PocketRootUplink"
    private const val RATE = 8000
    private const val TAG_AUDIO = 0
    private const val TAG_CLEAR = 1
    /** A length past this means the pipe is out of step (a 20 ms frame is 320 bytes). */
    private const val MAX_FRAME = 1 shl 20

    @JvmStatic
    fun main(args: Array<String>) {
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(8000).setTransferMode(AudioTrack.MODE_STREAM).build()
                .also { t ->
                    telephonyOut()?.let { t.setPreferredDevice(it) }
                    t.play()
                }
        } catch (e: Exception) {
            // Any line but "ready" makes RootUplink fall back, and it logs this one.
            println("no track: ${e.message}")
            System.out.flush()
            return
        }
        println("ready")
        System.out.flush()
        try {
            run(System.`in`, track)
        } finally {
            track.release()
        }
    }

    /** The telephony output, when it can be found: app_process gives no Context, so
     *  AudioManager's hidden static lookup is tried instead. */
    private fun telephonyOut(): AudioDeviceInfo? = runCatching {
        val devices = AudioManager::class.java.getMethod("getDevicesStatic", Int::class.javaPrimitiveType)
            .invoke(null, AudioManager.GET_DEVICES_OUTPUTS) as Array<*>
        devices.filterIsInstance<AudioDeviceInfo>().firstOrNull { it.type == AudioDeviceInfo.TYPE_TELEPHONY }
    }.getOrNull()

    /** Plays frames until the input ends or a frame breaks off. */
    internal fun run(input: InputStream, track: AudioTrack) {
        val data = DataInputStream(input)
        var buf = ByteArray(0)
        try {
            while (true) {
                val tag = data.read()
                if (tag < 0) return  // the app closed the pipe
                val len = data.readInt()
                if (len !in 0..MAX_FRAME) {
                    Log.w(TAG, "bad frame length $len")
                    return
                }
                if (buf.size < len) buf = ByteArray(len)
                data.readFully(buf, 0, len)
                when (tag) {
                    // Blocking, so the pipe paces the app instead of samples being dropped.
                    TAG_AUDIO -> track.write(buf, 0, len - len % 2)
                    // A track drops queued data only while paused.
                    TAG_CLEAR -> { track.pause(); track.flush(); track.play() }
                }
            }
        } catch (e: EOFException) {
            Log.w(TAG, "frame cut short")
        }
    }
}
