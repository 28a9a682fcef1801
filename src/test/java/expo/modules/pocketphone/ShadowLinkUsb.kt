package expo.modules.pocketphone

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The adapter's bulk pipe. Robolectric's own shadow writes IN transfers to its OUT stream; here IN
 * reads take the packets queued in [incoming] (-1 after the timeout) and OUT writes collect in [out].
 */
@Implements(UsbDeviceConnection::class)
class ShadowLinkUsb {
  @Implementation
  protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean { live = this; return true }

  @Implementation
  protected fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray, len: Int, timeout: Int): Int {
    if (ep.direction == UsbConstants.USB_DIR_OUT) {
      if (buf[1].toInt() == 1) pcmAt += System.nanoTime()
      return synchronized(out) { out.write(buf, 0, len); len }
    }
    // Readers take turns, so the live one cannot read a later packet before an earlier one is back.
    synchronized(incoming) {
      val p = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
      // A closed adapter's reader may still be waiting: what it took goes back to the live one.
      if (this !== live) { incoming.putFirst(p); return -1 }
      p.copyInto(buf)
      return p.size
    }
  }

  companion object {
    val incoming = LinkedBlockingDeque<ByteArray>()
    @Volatile private var live: ShadowLinkUsb? = null
    val out = ByteArrayOutputStream()
    /** When each write of agent pcm reached the adapter, in nanoseconds. */
    val pcmAt = ConcurrentLinkedQueue<Long>()

    /** Plugs a Pocket Link (vendor interface 0xFF/0x50, bulk IN and OUT) into the phone. */
    fun attach(ctx: Context): UsbManager {
      incoming.clear(); pcmAt.clear(); synchronized(out) { out.reset() }
      val ep = { a: Int -> UsbEndpoint(a, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) }
      val intf = UsbInterface(0, 0, "link", 0xFF, 0x50, 0).apply { setEndpoints(arrayOf(ep(0x81), ep(0x01))) }
      val cfg = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(intf)) }
      val dev = UsbDevice.Builder("/dev/bus/usb/001/002", PocketLink.VID, PocketLink.PID, 0, 0, 0,
        "", "", "1", arrayOf(cfg), "", false, false, false, false, false).build(IUsbSerialReader.Default())
      val um = ctx.getSystemService(UsbManager::class.java)
      shadowOf(um).addOrUpdateUsbDevice(dev, true)
      return um
    }

    fun frame(type: Int, payload: ByteArray) = byteArrayOf(0x50, type.toByte(), payload.size.toByte(), 0) + payload

    /** Payloads, as unsigned bytes, of the frames of [type] the app wrote to the adapter. */
    fun sent(type: Int): List<List<Int>> {
      val b = synchronized(out) { out.toByteArray() }.map { it.toInt() and 0xFF }
      val frames = ArrayList<List<Int>>()
      var o = 0
      while (o + 4 <= b.size) {
        if (b[o + 1] == type) frames += b.subList(o + 4, o + 4 + b[o + 2])
        o += 4 + b[o + 2]
      }
      return frames
    }

    /** n 16-bit little-endian samples of value v. */
    fun le(v: Int, n: Int) = ByteArray(n * 2) { (if (it % 2 == 0) v else v shr 8).toByte() }

    /** Runs the main looper, [step] further each round, until [ok] or [within] ms. */
    fun await(step: Duration = Duration.ZERO, within: Long = 10_000, ok: () -> Boolean) {
      val end = System.currentTimeMillis() + within
      while (!ok()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(10)
      }
    }
  }
}
