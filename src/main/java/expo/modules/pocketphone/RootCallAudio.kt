package expo.modules.pocketphone

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Call audio on a rooted phone: the call's audio is recorded and streamed to a
 * WebSocket session, and the agent's audio coming back is played into the call,
 * through [RootUplink] when it can be opened, otherwise through an AudioTrack
 * pinned to the telephony output device (or the speaker).
 */
object RootCallAudio {
  /**
   * 160 samples at 8000 Hz is 20 ms of audio per uplink frame.
   */
  private const val FRAME = 160
  private const val PREFS = "pocket_root_audio"
  private const val RATE = 8000

  internal var track: AudioTrack? = null
  internal val heldAudio = ConcurrentLinkedQueue<ShortArray>()
  @Volatile internal var running = false
  @Volatile internal var preOpen = false
  @Volatile private var socket: WebSocket? = null
  private var record: AudioRecord? = null
  private var appContext: Context? = null
  private var mutedByUs = false

  private fun logRoute(ctx: Context, tx: AudioDeviceInfo?) {
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .joinToString { "${it.type}:${it.productName}" }
    Log.i("PocketRootAudio", "mode=${am.mode} telephonyOut=${tx?.id ?: "none"} outputs=[$outs]")
  }

  @Volatile private var bytesOut = 0L
  @Volatile private var framesIn = 0L
  @Volatile private var loudIn = 0L   // frames with clear amplitude (actual voice)
  private var heartbeat: Thread? = null
  internal fun startHeartbeat(tag: String) {
    framesIn = 0; loudIn = 0; bytesOut = 0
    // Any earlier heartbeat is interrupted, so only one logs at a time.
    heartbeat?.interrupt()
    // It is a daemon thread, so it never keeps the process alive. It ends within 5 s of running
    // becoming false.
    heartbeat = Thread {
      try {
        while (running) {
          Thread.sleep(5000)
          Log.i("PocketRootAudio",
              "$tag: framesIn=$framesIn loudIn=$loudIn bytesOut=$bytesOut helper=${helper != null} track=${track?.playState}")
        }
      } catch (e: InterruptedException) {}
    }.apply { isDaemon = true; start() }
  }

  fun useSpeaker(ctx: Context): Boolean = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("speaker", false)
  fun setUseSpeaker(ctx: Context, on: Boolean) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("speaker", on).apply() }

  @Volatile private var helper: RootUplink? = null
  @Volatile private var warmHelper: RootUplink? = null

  /** Opens the helper ahead of time so route() can take it over without a cold open. */
  fun prewarmSpeaker(ctx: Context) {
    // These are the same conditions under which route() would use a helper, so nothing is opened
    // when the speaker path will be taken.
    if (!useSpeaker(ctx) && telephonyOut(ctx) != null) {
      // Any earlier warm helper is closed first, so at most one stays open.
      warmHelper?.close()
      warmHelper = RootUplink.open(ctx)
    }
  }

  private fun route(ctx: Context, out: AudioTrack) {
    appContext = ctx.applicationContext  // stop() needs it to undo the mic mute
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val tx = telephonyOut(ctx)
    logRoute(ctx, tx)
    if (tx == null || useSpeaker(ctx)) {
      am.isSpeakerphoneOn = true
      // Full call volume.
      try { am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0) } catch (t: Throwable) {}
      return
    }
    // Consume the pre-opened warm helper; fall back to a cold open.
    helper = warmHelper ?: RootUplink.open(ctx)
    // The helper now belongs to helper. Clearing warmHelper keeps stop() from closing it twice and
    // keeps a later route from reusing it.
    warmHelper = null
    if (helper != null) return
    // No helper: play straight into the telephony output and mute the mic.
    out.setPreferredDevice(tx)
    muteMic(ctx, true)
  }

  private fun muteMic(ctx: Context, on: Boolean) {
    if (!on && !mutedByUs) return  // never touch the mic we never muted
    // The in-call mute belongs to the call's own service.
    Handler(Looper.getMainLooper()).post { try { CallRegistry.service?.mute(on) } catch (t: Throwable) {} }
    try { val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager; audio.isMicrophoneMute = on } catch (t: Throwable) {}
    mutedByUs = on
  }

  /** The telephony output device, if the phone exposes one. */
  private fun telephonyOut(ctx: Context): AudioDeviceInfo? =
    (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
      .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .firstOrNull { it.type == AudioDeviceInfo.TYPE_TELEPHONY }

  /** Capability report: su, call-audio capture permission, telephony output plus
   * phone-state permission, the speaker setting and whether audio is running. */
  fun probe(ctx: Context): Map<String, Any> {
    val pm = ctx.packageManager
    fun perm(p: String) = pm.checkPermission(p, ctx.packageName) == PackageManager.PERMISSION_GRANTED
    return mapOf(
      "su" to runCatching { Runtime.getRuntime().exec(arrayOf("su", "-c", "id")).waitFor() == 0 }.getOrDefault(false),
      "canHear" to perm("android.permission.CAPTURE_AUDIO_OUTPUT"),
      "canSpeak" to (telephonyOut(ctx) != null && perm("android.permission.MODIFY_PHONE_STATE")),
      "speaker" to useSpeaker(ctx),
      "running" to running
    )
  }

  fun start(ctx: Context, streamUrl: String) {
    // All session state sits in this object, so the previous session's socket, recorder, track and
    // helpers are released first.
    stop()
    val streamSid = "root-${System.currentTimeMillis()}"
    // getMinBufferSize counts bytes and returns a negative code on error; the 1280 floor covers
    // both cases. 1280 bytes = 640 samples = 80 ms at 8 kHz, or four frames.
    val bufferSize = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1280)
    val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
    if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); throw IllegalStateException("This phone won't share call audio. Install the Pocket root module and reboot.") }
    val out = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
      .setBufferSizeInBytes(8000).setTransferMode(AudioTrack.MODE_STREAM).build()
    route(ctx, out)
    record = rec
    track = out
    // A read timeout of 0 disables it, so a long, quiet stream is not closed for inactivity.
    val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    socket = client.newWebSocket(Request.Builder().url(streamUrl).build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(JSONObject().put("event", "start").put("streamSid", streamSid)
          .put("start", JSONObject().put("streamSid", streamSid).put("client", "root")).toString())
        // The uplink loop and the heartbeat both exit while running is false, so it is set before
        // either one starts.
        running = true
        rec.startRecording()
        out.play()
        startHeartbeat("start")
        Thread({ uplink(webSocket, streamSid, rec) }, "pocket-root-uplink").start()
      }
      override fun onMessage(webSocket: WebSocket, text: String) {
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (json.optString("event")) {
          "media" -> speak(out, Mulaw.decode(Base64.decode(json.getJSONObject("media").getString("payload"), Base64.DEFAULT)))
          "clear" -> hush(out)
          "end" -> hangUpAfterGoodbye()
        }
      }
      // A close or failure of this session's socket tears down the whole session, including the
      // recorder and the track. One from a socket that stop() dropped comes a round trip later and
      // must not end the session that replaced it. A close sent by the relay is answered, so that
      // onClosed follows.
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (webSocket === socket) stop() }
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (webSocket === socket) stop() }
    })
  }

  /** When the agent says goodbye (it sends `end`), hang up the active call. A short
   * delay lets the farewell finish playing before the line drops. */
  internal fun hangUpAfterGoodbye() {
    // 1200 ms gives the farewell time to finish playing.
    Handler(Looper.getMainLooper()).postDelayed({ try { CallRegistry.active()?.disconnect() } catch (t: Throwable) {} }, 1200)
  }

  private var preSid: String? = null

  /** Phase 1: open the session now; audio that arrives before activate() is held. */
  fun prepare(streamUrl: String) {
    // Same teardown as start(): only one session can exist at a time.
    stop()
    val streamSid = "root-${System.currentTimeMillis()}"
    preSid = streamSid
    preOpen = false
    val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    socket = client.newWebSocket(Request.Builder().url(streamUrl).build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(JSONObject().put("event", "start").put("streamSid", streamSid)
          .put("start", JSONObject().put("streamSid", streamSid).put("client", "root")).toString())
        preOpen = true
      }
      override fun onMessage(webSocket: WebSocket, text: String) {
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (json.optString("event")) {
          "media" -> {
            val pcm = Mulaw.decode(Base64.decode(json.getJSONObject("media").getString("payload"), Base64.DEFAULT))
            val t = track
            // Until activate() sets track, agent audio is queued in heldAudio instead of played.
            if (t == null) heldAudio.add(pcm) else speak(t, pcm)
          }
          "clear" -> {
            // Held audio is dropped too, so a clear also covers audio from before activation.
            heldAudio.clear()
            track?.let { hush(it) }
          }
          "end" -> hangUpAfterGoodbye()
        }
      }
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (webSocket === socket) stop() }
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (webSocket === socket) stop() }
    })
  }

  /** Phase 2: start recording and playback, play whatever audio was held, then
   * start the uplink. */
  fun activate(ctx: Context) {
    val webSocket = socket ?: throw IllegalStateException("No prepared session.")
    val streamSid = preSid ?: throw IllegalStateException("No prepared session.")
    // The socket may still be mid-handshake; wait (≤5s) for it to open.
    repeat(50) { if (preOpen) return@repeat; Thread.sleep(100) }
    val bufferSize = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1280)
    val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
    if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); throw IllegalStateException("This phone won't share call audio. Install the Pocket root module and reboot.") }
    val t = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
      .setBufferSizeInBytes(8000).setTransferMode(AudioTrack.MODE_STREAM).build()
    route(ctx, t)
    record = rec
    track = t
    // Set before the uplink thread starts, for the same reason as in start().
    running = true
    rec.startRecording()
    t.play()
    Log.i("PocketRootAudio", "activate: recording=${rec.recordingState} held=${heldAudio.size} preOpen=$preOpen")
    startHeartbeat("activate")
    // This runs after track is set, so frames that arrive now skip the queue. Held frames are
    // written after play() so they go out in the order they came in.
    var held = heldAudio.poll()
    while (held != null) {
      speak(t, held)
      held = heldAudio.poll()
    }
    Thread({ uplink(webSocket, streamSid, rec) }, "pocket-root-uplink").start()
  }

  // Speak one agent frame: through the helper when there is one, else into the track.
  internal fun speak(out: AudioTrack?, pcm: ShortArray) {
    // Two bytes per 16-bit sample, so a 160-sample frame counts 320.
    bytesOut += pcm.size * 2
    // When a helper exists, it takes all agent audio and the track gets none.
    helper?.let { it.write(pcm); return }
    // The count this returns is ignored, so samples that don't fit in the track's buffer are
    // dropped rather than blocking the WebSocket callback.
    out?.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING)
  }

  // Drop whatever agent audio is still queued.
  internal fun hush(out: AudioTrack?) {
    // When a helper exists, only its queue is cleared and the track is left alone.
    helper?.let { it.clear(); return }
    if (out == null) return
    // A track only drops its queued data when it is paused or stopped, so it is paused before
    // flush() and then restarted for the next frames.
    out.pause(); out.flush(); out.play()
  }

  internal fun uplink(webSocket: WebSocket, streamSid: String, rec: AudioRecord) {
    val pcm = ShortArray(FRAME)
    while (running) {
      val read = rec.read(pcm, 0, pcm.size)
      // Zero or negative reads (error codes) are skipped, and no frame is sent for them.
      if (read <= 0) continue
      framesIn++
      var peak = 0
      for (i in 0 until read) { val a = kotlin.math.abs(pcm[i].toInt()); if (a > peak) peak = a }
      // A peak above 300, on the 16-bit range of ±32767, counts the frame as voice.
      if (peak > 300) loudIn++
      val payload = Base64.encodeToString(Mulaw.encode(pcm, read), Base64.NO_WRAP)
      webSocket.send(JSONObject().put("event", "media").put("streamSid", streamSid)
        .put("media", JSONObject().put("track", "inbound").put("payload", payload)).toString())
    }
  }

  fun stop() {
    helper?.close()
    helper = null
    warmHelper?.close()
    warmHelper = null
    // This only unmutes when route() muted the mic itself; the speaker and helper paths never mute
    // it.
    appContext?.let { muteMic(it, false) }
    running = false
    preOpen = false
    heldAudio.clear()
    socket?.let {
      runCatching {
        it.send(JSONObject().put("event", "stop").toString())
        // 1000 is the WebSocket normal-closure code.
        it.close(1000, null)
      }
    }
    socket = null
    // stop() can throw if the recorder never started; runCatching lets release() still run.
    record?.let { runCatching { it.stop() }; it.release() }
    record = null
    track?.let { runCatching { it.stop() }; it.release() }
    track = null
  }

}
