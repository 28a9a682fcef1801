/*
 * Tests PocketLink against the fake adapter from ShadowLinkUsb. Each test gets a link opened on a
 * freshly attached device, and every listener callback goes into the single queue `got`, so a test
 * can poll PCM, statuses and close reasons in the order they arrived. Reading tests push raw
 * frames into `incoming`, and writing tests decode what reached the adapter with `sent(type)`. The
 * link is closed after each test.
 */
package expo.modules.pocketphone

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import expo.modules.pocketphone.ShadowLinkUsb.Companion.frame
import expo.modules.pocketphone.ShadowLinkUsb.Companion.incoming
import expo.modules.pocketphone.ShadowLinkUsb.Companion.sent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLinkUsb::class])
class PocketLinkTest {
  private val app = RuntimeEnvironment.getApplication()
  private val got = LinkedBlockingQueue<Any>()
  private val link = ShadowLinkUsb.attach(app).let { um ->
    PocketLink.open(um, PocketLink.find(um)!!, object : PocketLink.Listener {
      // Copying the slice into a List makes assertEquals compare contents rather than array
      // identity.
      override fun onCallerPcm(buf: ByteArray, off: Int, len: Int) { got.add(buf.copyOfRange(off, off + len).toList()) }
      override fun onStatus(status: PocketLink.Status) { got += status }
      override fun onClosed(why: String) { got += why }
    })
  }

  @After
  fun tearDown() = link.close()

  @Test
  fun onlyWholeFramesAndFullStatusesAreRead() {
    // A 15-byte STATUS is skipped, a frame cut off by the transfer's end is dropped.
    incoming += frame(2, ByteArray(15)) + frame(1, byteArrayOf(1, 2)) + frame(1, ByteArray(8)).copyOf(7)
    // The expected Status below matches these bytes read little-endian: 0x34,0x12 gives 0x1234,
    // 0x78,0x56 gives 0x5678, 1,0,0,0 gives 1, and four 0xFF bytes give 0xFFFFFFFF, kept unsigned
    // in a Long.
    incoming += frame(2, byteArrayOf(0x0E, 1, 2, 0, 0x34, 0x12, 0x78, 0x56, 1, 0, 0, 0, -1, -1, -1, -1))
    // This must be the first callback, so the short STATUS and the cut-off frame produced nothing.
    assertEquals(listOf<Byte>(1, 2), got.poll(5, SECONDS))
    val status = PocketLink.Status(0x0E, "1.2", 0x1234, 0x5678, 1, 0xFFFFFFFFL)
    assertEquals(status, got.poll(5, SECONDS))
    // For the flags byte 0x0E the test expects all three derived properties to be true.
    assertTrue(status.routed && status.micOpen && status.playing)
    link.close()
    assertEquals("closed", got.poll(5, SECONDS))
    // After the close, nothing else may arrive.
    assertEquals(null, got.poll())
  }

  @Test
  fun oddPcmIsSentAsWholeSamplesInChunksOf60() {
    // Offset 1 and length 125 give an odd byte count, so the last byte (value 125) is left out:
    // 124 bytes, or 62 samples, go out in 60-byte payloads.
    assertTrue(link.sendPcm(ByteArray(126) { it.toByte() }, 1, 125))
    assertEquals(listOf(1..60, 61..120, 121..124).map { it.toList() }, sent(1))
  }

  @Test
  fun attachStartsTheLineWhenPairedElseOpensTheApp() {
    val main = ComponentName(app, "expo.Main")
    // Registers a launcher activity so LinkAttachActivity has an app entry point to resolve while
    // unpaired.
    shadowOf(app.packageManager).addActivityIfNotPresent(main)
    shadowOf(app.packageManager).addIntentFilterForActivity(main,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    Robolectric.buildActivity(LinkAttachActivity::class.java).create()
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(main, opened.component)
    assertTrue(opened.getBooleanExtra("pocketLink", false))

    // Once the root line is paired, the same activity starts LinkService instead of an activity.
    RootLine.configure(app, "https://pocket.test", "tok", "u1")
    Robolectric.buildActivity(LinkAttachActivity::class.java).create()
    assertEquals(LinkService::class.java.name, shadowOf(app).nextStartedService.component?.className)
  }
}
