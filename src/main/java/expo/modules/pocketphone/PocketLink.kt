package expo.modules.pocketphone

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

/**
 * The Pocket Link adapter firmware speaks a tiny binary protocol over one
 * vendor bulk IN/OUT pair (vendor interface, class 0xFF / subclass 0x50).
 * Every frame is  [0x50 magic][type][len][rsvd]  +  payload.
 *
 *   0x01 PCM    audio, both ways
 *   0x02 STATUS adapter health / counters                 (adapter -> app)
 *   0x03 CTRL   1 flush · 2 bootloader · 3 ask status      (app -> adapter)
 *   0x04 HID    up to 16 raw HID report bytes              (app -> adapter)
 */
class PocketLink private constructor(
    private val conn: UsbDeviceConnection,
    private val intf: UsbInterface,
    private val epIn: UsbEndpoint,
    private val epOut: UsbEndpoint,
) {
  /**
   * Decoded from a STATUS payload of at least 16 bytes; the counters are little-endian.
   */
  data class Status(
      val flags: Int,
      val firmware: String,
      val agentBuffer: Int,
      val callerBuffer: Int,
      val underflows: Long,
      val overflows: Long,
  ) {
    /**
     * Flag bit 0x02; bits 0x04 and 0x08 map to micOpen and playing.
     */
    val routed get() = flags and 0x02 != 0
    val micOpen get() = flags and 0x04 != 0
    val playing get() = flags and 0x08 != 0
  }

  /**
   * Every callback runs on the reader thread, so it must not block for long or audio reads stall.
   */
  interface Listener {
    /** Audio bytes heard from the caller. */
    fun onCallerPcm(buf: ByteArray, off: Int, len: Int)
    fun onStatus(status: Status)
    fun onClosed(why: String)
  }

  @Volatile var lastStatus: Status? = null
    private set

  @Volatile private var running = true

  private val writeLock = Any()

  val isOpen: Boolean get() = running

  /** Reader thread: demuxes frames out of USB packets until unplugged/closed. */
  private fun readLoop(listener: Listener) {
    val transfer = ByteArray(1024)
    var why = "closed"
    // 400 misses × 50 ms is about 20 s before the descriptor check runs.
    var missed = 0 // consecutive 50 ms timeouts with no data
    while (running) {
      val n = conn.bulkTransfer(epIn, transfer, transfer.size, 50)
      if (n < 0) {
        // ~20 s of silence and the fd is dead too: the adapter is gone.
        if (++missed > 400 && conn.rawDescriptors == null) {
          why = "unplugged"
          break
        }
        continue
      }
      missed = 0
      var off = 0
      // Frames are parsed only inside one transfer; scanning stops at the first byte that is not
      // MAGIC.
      while (off + 4 <= n && (transfer[off].toInt() and 0xFF) == MAGIC) {
        val type = transfer[off + 1].toInt() and 0xFF
        val plen = transfer[off + 2].toInt() and 0xFF
        // A frame whose payload runs past n ends the scan, and the rest of this transfer is
        // ignored.
        if (off + 4 + plen > n) break // incomplete frame
        when (type) {
          T_PCM -> listener.onCallerPcm(transfer, off + 4, plen)
          // Payload bytes 0–1 hold flags and major, 2 the minor, 4–7 the buffers, and 8–15 the two
          // counters.
          T_STATUS -> if (plen >= 16) {
            val s = Status(
                flags = transfer[off + 4].toInt() and 0xFF,
                firmware =
                    "${transfer[off + 5].toInt() and 0xFF}.${transfer[off + 6].toInt() and 0xFF}",
                agentBuffer = u16(transfer, off + 8),
                callerBuffer = u16(transfer, off + 10),
                underflows = u32(transfer, off + 12),
                overflows = u32(transfer, off + 16),
            )
            lastStatus = s
            listener.onStatus(s)
          }
        }
        // Header is 4 bytes, so the next frame starts after 4 + plen.
        off += 4 + plen
      }
    }
    running = false
    listener.onClosed(why)
  }

  /**
   * Sends audio to the caller in 60-byte chunks; an odd count is rounded
   * down.
   */
  fun sendPcm(pcm: ByteArray, off: Int, len: Int): Boolean {
    // Example: len 125 gives usable 124, sent as chunks of 60, 60 and 4.
    val usable = len and 1.inv() // whole 16-bit samples only
    if (usable <= 0) return true
    // One 4-byte header per chunk: 124 bytes gives 3 × 4 + 124 = 136.
    val frames = ByteArray((usable + 59) / 60 * 4 + usable)
    var o = 0
    var p = 0
    while (o < usable) {
      val chunk = minOf(60, usable - o)
      frames[p] = MAGIC.toByte()
      frames[p + 1] = T_PCM.toByte()
      frames[p + 2] = chunk.toByte()
      frames[p + 3] = 0
      System.arraycopy(pcm, off + o, frames, p + 4, chunk)
      p += 4 + chunk
      o += chunk
    }
    // All chunks go in one write, under the lock shared with control and hid, so frames never
    // interleave.
    synchronized(writeLock) {
      return conn.bulkTransfer(epOut, frames, p, 200) == p
    }
  }

  /** CTRL_FLUSH / CTRL_BOOTLOADER / CTRL_STATUS. */
  fun control(cmd: Int): Boolean = synchronized(writeLock) {
    // Only the low byte of cmd is sent.
    val f = byteArrayOf(MAGIC.toByte(), T_CTRL.toByte(), 1, 0, cmd.toByte())
    conn.bulkTransfer(epOut, f, f.size, 200) == f.size
  }

  /** Sends a raw HID report of 1 to 16 bytes. */
  fun hid(report: ByteArray): Boolean {
    // The length byte would allow 255, but the adapter takes at most 16.
    require(report.isNotEmpty() && report.size <= 16) { "a HID report is 1 to 16 bytes" }
    val frame = ByteArray(4 + report.size)
    frame[0] = MAGIC.toByte()
    frame[1] = T_HID.toByte()
    frame[2] = report.size.toByte()
    frame[3] = 0
    System.arraycopy(report, 0, frame, 4, report.size)
    synchronized(writeLock) {
      return conn.bulkTransfer(epOut, frame, frame.size, 200) == frame.size
    }
  }

  fun close() {
    // The reader thread calls onClosed("closed") after it exits.
    running = false // reader notices within one 50 ms timeout
    runCatching { conn.releaseInterface(intf) }
    conn.close()
  }

  companion object {
    const val VID = 0x1209
    const val PID = 0x0001

    const val CTRL_FLUSH = 1
    const val CTRL_BOOTLOADER = 2
    const val CTRL_STATUS = 3

    private const val MAGIC = 0x50
    private const val T_PCM = 1
    private const val T_STATUS = 2
    private const val T_CTRL = 3
    private const val T_HID = 4

    fun find(um: UsbManager): UsbDevice? =
        um.deviceList.values.firstOrNull { it.vendorId == VID && it.productId == PID }

    /**
     * Opens the adapter and starts the reader. [listener] is called from the
     * reader thread. Throws with a user-facing message when the adapter has
     * no data channel, can't be opened, or is held by another app.
     */
    fun open(um: UsbManager, dev: UsbDevice, listener: Listener): PocketLink {
      val intf = (0 until dev.interfaceCount).map { dev.getInterface(it) }.firstOrNull {
        it.interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC &&
            it.interfaceSubclass == MAGIC
      }
          ?: throw IllegalStateException(
              "This adapter's firmware has no data channel. Update Pocket Link.")
      var epIn: UsbEndpoint? = null
      var epOut: UsbEndpoint? = null
      for (i in 0 until intf.endpointCount) {
        val ep = intf.getEndpoint(i)
        if (ep.type != android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK) continue
        if (ep.direction == android.hardware.usb.UsbConstants.USB_DIR_IN) epIn = ep else epOut = ep
      }
      val conn = um.openDevice(dev)
          ?: throw IllegalStateException("Android didn't let Pocket open the adapter.")
      if (!conn.claimInterface(intf, true)) {
        conn.close()
        throw IllegalStateException("The adapter is in use by another app.")
      }
      val link = PocketLink(conn, intf, epIn!!, epOut!!)
      // Maximum priority keeps caller audio flowing under load.
      Thread({ link.readLoop(listener) }, "pocket-link-read")
          .apply { priority = Thread.MAX_PRIORITY }
          .start()
      // Sent after the reader starts so the reply is picked up.
      link.control(CTRL_STATUS) // ask for a first status report
      return link
    }

    private fun u16(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    private fun u32(b: ByteArray, o: Int) =
        (b[o].toLong() and 0xFF) or (b[o + 1].toLong() and 0xFF shl 8) or
            (b[o + 2].toLong() and 0xFF shl 16) or (b[o + 3].toLong() and 0xFF shl 24)
  }
}
