package expo.modules.pocketphone

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telecom.Call
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * The line answered through the Pocket Link adapter. While it runs it holds the open adapter;
 * a ringing call goes through the same server steps as [RootLine.onRinging] (with "via": "link"),
 * and once the call is active its audio runs through [LinkCallAudio]: on the phone when the
 * server hands a ticket, else through the relay.
 */
class LinkService : Service(), PocketLink.Listener {
  private var link: PocketLink? = null
  @Volatile private var audio: LinkCallAudio? = null
  private var audioCall: Call? = null
  // Calls this line answered, by number; audio starts when one becomes ACTIVE.
  private val ours = HashMap<Call, String>()
  private val mailboxCalls = HashSet<Call>()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    running = true
    startForeground(PocketPresence.NOTIFICATION_ID, PocketPresence.build(this))
    if (link?.isOpen != true) {
      val um = getSystemService(Context.USB_SERVICE) as UsbManager
      link = runCatching { PocketLink.find(um)?.let { PocketLink.open(um, it, this) } }
        .onFailure { Log.w(TAG, "adapter: ${it.message}") }.getOrNull()
      // No adapter, or it would not open: nothing to answer through.
      if (link == null) { stopSelf(); return START_NOT_STICKY }
    }
    instance = this
    return START_STICKY
  }

  override fun onDestroy() {
    if (instance === this) instance = null
    running = false
    audio?.stop(); audio = null
    link?.close(); link = null
    PocketPresence.refresh(this)
    super.onDestroy()
  }

  // --- The adapter ------------------------------------------------------

  override fun onCallerPcm(buf: ByteArray, off: Int, len: Int) { audio?.callerPcm(buf, off, len) }

  // The adapter only carries the call's audio while it is routed to it.
  override fun onStatus(status: PocketLink.Status) { audio?.gated = !status.routed }

  override fun onClosed(why: String) {
    Log.i(TAG, "adapter $why")
    main.post { stopSelf() }
  }

  // --- Calls --------------------------------------------------------------

  private fun ringing(call: Call, number: String?, isContact: Boolean) {
    if (number.isNullOrBlank() || !isEnabled(this)) return
    io.execute {
      val reply = RootLine.post(this, JSONObject()
        .put("op", "incoming").put("number", number).put("isContact", isContact)) ?: return@execute
      if (!reply.optBoolean("answer")) {
        Log.i(TAG, "not answering: ${reply.optString("reason")}")
        return@execute
      }
      val mailbox = reply.optString("reason") == "voicemail"
      main.postDelayed({
        if (call.state != Call.STATE_RINGING) return@postDelayed
        synchronized(ours) {
          ours[call] = number
          if (mailbox) mailboxCalls.add(call)
        }
        CallRegistry.answer(call)
      }, maxOf(reply.optLong("ringMs", 0L), RootLine.MIN_RING_MS))
    }
  }

  private fun state(call: Call, state: Int) {
    if (state != Call.STATE_ACTIVE) return
    val number = synchronized(ours) { ours.remove(call) } ?: return
    val mailbox = synchronized(ours) { mailboxCalls.remove(call) }
    val adapter = link ?: return
    io.execute {
      val open = RootLine.post(this, JSONObject().put("op", "open").put("via", "link")
        .put("phone", number).put("direction", "inbound").put("mailbox", mailbox)) ?: return@execute
      val streamUrl = open.optString("streamUrl").ifEmpty { null }
      val ticket = open.optString("ticket").ifEmpty { null }
      if (ticket == null && streamUrl == null) {
        Log.w(TAG, "no stream: ${open.optString("error")}"); return@execute
      }
      val a = LinkCallAudio(this, adapter, { Log.i(TAG, it) }) { why ->
        Log.i(TAG, "call audio ended: $why")
        // Without its audio the call can't go on.
        if (audio != null) runCatching { call.disconnect() }
        audio = null
      }
      a.gated = adapter.lastStatus?.routed == false
      audio = a
      audioCall = call
      if (ticket != null) {
        val base = RootLine.status(this)["baseUrl"] as String
        a.startLocal(base, open.optString("runToken"), open.optString("sessionId"), ticket, streamUrl)
      } else {
        a.start(streamUrl!!)
      }
    }
  }

  private fun ended(call: Call) {
    synchronized(ours) { ours.remove(call); mailboxCalls.remove(call) }
    if (call !== audioCall) return
    audioCall = null
    val a = audio
    audio = null
    a?.stop()
  }

  companion object {
    private const val TAG = "PocketLink"
    private const val PREFS = "pocket_link"

    @Volatile var running = false
      private set
    @Volatile private var instance: LinkService? = null

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** The phone holds a line pairing (RootLine's store). */
    fun isPaired(ctx: Context): Boolean = RootLine.status(ctx)["paired"] == true

    /** The user turned the link on. */
    fun isEnabled(ctx: Context): Boolean =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)

    fun setEnabled(ctx: Context, on: Boolean) {
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", on).apply()
    }

    fun start(ctx: Context) {
      ctx.startForegroundService(Intent(ctx, LinkService::class.java))
    }

    /** The open adapter, while the service holds one. */
    fun link(): PocketLink? = instance?.link

    fun status(ctx: Context): Map<String, Any?> = mapOf(
      "paired" to isPaired(ctx),
      "enabled" to isEnabled(ctx),
      "running" to running,
      "status" to link()?.lastStatus?.let {
        mapOf(
          "routed" to it.routed, "micOpen" to it.micOpen, "playing" to it.playing,
          "firmware" to it.firmware, "agentBuffer" to it.agentBuffer, "callerBuffer" to it.callerBuffer,
          "underflows" to it.underflows.toDouble(), "overflows" to it.overflows.toDouble(),
        )
      },
    )

    fun onRinging(call: Call, number: String?, isContact: Boolean) {
      instance?.ringing(call, number, isContact)
    }

    fun onState(call: Call, state: Int) { instance?.state(call, state) }

    fun onEnded(call: Call) { instance?.ended(call) }
  }
}
