/*
 * Checks that an enabled CallTap opens a folder per link id and writes caller samples and bot
 * bytes to separate raw files, keeping only the counted part of each write and nothing after
 * close.
 */
package expo.modules.pocketphone

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallTapTest {
  @Test
  fun recordsBothSidesUntilClosed() {
    val app = RuntimeEnvironment.getApplication()
    CallTap.setEnabled(app, true)
    assertTrue(CallTap.enabled(app))
    val tap = CallTap.open(app, "link-1")!!
    // Only 3 of the 4 samples count, stored little-endian: 1 as 01 00, -2 as FE FF, 0x1234 as 34
    // 12.
    tap.caller(shortArrayOf(1, -2, 0x1234, 9), 3)
    // The pacer passes its whole 20 ms frame and how much of it is audio, 0 when idle.
    val frame = ByteArray(640) { it.toByte() }
    tap.bot(frame, 3)
    tap.bot(frame, 0)
    tap.close()
    // Both writes come after close, so neither file grows.
    tap.caller(shortArrayOf(7), 1)
    tap.bot(frame, 4)
    assertTrue(tap.dir.path.endsWith("calltap/link-1"))
    assertArrayEquals(byteArrayOf(1, 0, -2, -1, 0x34, 0x12), File(tap.dir, "caller.pcm").readBytes())
    assertArrayEquals(byteArrayOf(0, 1, 2), File(tap.dir, "bot.pcm").readBytes())
  }
}
