/*
 * Runs RootUplinkMain.main with stdin and stdout swapped for in-memory streams. The input is
 * frames of a one-byte type and a four-byte length, big-endian because DataOutputStream writes
 * that way. Type 0 carries 16-bit PCM played to an AudioTrack, type 1 clears it, and a frame with
 * fewer bytes left than its length is not played before end of input ends main. Played bytes are
 * captured through a ShadowAudioTrack data listener, and main's "ready" line through the swapped
 * stdout.
 */
package expo.modules.pocketphone

import android.media.AudioTrack
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class RootUplinkMainTest {
    @Test
    fun playsFramesClearsAndStopsAtEndOfInput() {
        // The frames as RootUplink.send writes them: 2 samples, a clear, 1 sample, a cut-off frame.
        val pipe = ByteArrayOutputStream()
        DataOutputStream(pipe).apply {
            // Four bytes make two little-endian samples: 1 and -1.
            writeByte(0); writeInt(4); write(byteArrayOf(1, 0, -1, -1))
            writeByte(1); writeInt(0)
            // One sample: 0x1234.
            writeByte(0); writeInt(2); write(byteArrayOf(0x34, 0x12))
            // Announces 8 bytes but only 2 follow, so input ends inside this frame.
            writeByte(0); writeInt(8); write(byteArrayOf(9, 9))
        }
        val written = ByteArrayOutputStream()
        var track: AudioTrack? = null
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t, data, _ -> track = t; written.write(data) }
        ShadowAudioTrack.addAudioDataListener(listener)
        val out = ByteArrayOutputStream()
        val (stdin, stdout) = System.`in` to System.out
        System.setIn(ByteArrayInputStream(pipe.toByteArray()))
        System.setOut(PrintStream(out))
        try {
            RootUplinkMain.main(emptyArray())
        } finally {
            // Restored in finally so other tests get the real streams back even if main throws.
            System.setIn(stdin); System.setOut(stdout)
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
        // main printed only "ready".
        assertEquals("ready", out.toString().trim())
        assertEquals(listOf<Byte>(1, 0, -1, -1, 0x34, 0x12), written.toByteArray().toList())
        // The clear flushed the first two samples, so only the last one is still counted.
        assertEquals(1, track!!.playbackHeadPosition)
    }
}
