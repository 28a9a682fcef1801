package expo.modules.pocketphone

import android.content.Context
import android.util.Base64
import android.util.Log
import expo.modules.pocketphone.voice.AudioSink
import expo.modules.pocketphone.voice.VoiceSession
import expo.modules.pocketphone.voice.providers.Providers
import java.util.Arrays
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

// Two-way audio for one call. Caller audio goes up to the relay, to on-device
// speech or to a local voice session; the agent's audio comes back, is queued
// and is played into the call through the link in exact 20 ms frames by a
// pacer thread.
class LinkCallAudio(
    private val ctx: Context,
    private val link: PocketLink,
    private val log: (String) -> Unit,
    private val onEnded: (String) -> Unit,
) {
    private val sid = "link-" + System.currentTimeMillis()
    private var socket: WebSocket? = null
    @Volatile private var running = false
    // The one pacer of this call: one that a newer pacer replaces stops at its next round.
    @Volatile private var pacerThread: Thread? = null
    // Voice run on this phone, when the call was started with startLocal.
    @Volatile private var session: VoiceSession? = null

    // The agent's audio, 16-bit pcm, queued back to back ahead of playout.
    private val agentLock = Object()
    /**
     * Starts with 20 s of 16 kHz 16-bit audio (640000 bytes); enqueueAgentPcm grows it when
     * needed.
     */
    private var agent = ByteArray(32000 * 20)
    private var agentLen = 0
    private val sink: AudioSink = object : AudioSink {
        override fun write(pcm: ShortArray, len: Int) {
            val out = ByteArray(len * 2)
            for (i in 0 until len) {
                // Little-endian: low byte first, then the high byte, with its sign kept by shr.
                out[i * 2] = (pcm[i].toInt() and 0xff).toByte()
                out[i * 2 + 1] = (pcm[i].toInt() shr 8).toByte()
            }
            enqueueAgentPcm(out)
        }
        override fun clear() {
            synchronized(agentLock) { agentLen = 0 }
            link.control(PocketLink.CTRL_FLUSH)
        }
        override fun pause() { paused = true }
        override fun resume() { paused = false }
        // At 16000 samples/s and 2 bytes each, 32 bytes make 1 ms; 640 queued bytes report 20 ms.
        override val queuedMs: Long get() = synchronized(agentLock) { ((agentLen.toLong() * 1000) / (16000L * 2)) }
    }
    // While set, caller audio is discarded and the agent's audio is held back.
    @Volatile var gated = false
    @Volatile private var paused = false

    // Frame counters and the caller's level statistics.
    var sentFrames = 0L
        private set
    var receivedFrames = 0L
        private set
    private var levelPeak = 0
    private var levelFrames = 0
    private var levelSilent = 0

    private fun trackLevel() {
        var p = 0
        // Peak absolute sample of the current frame; a peak under 200 counts the frame as silent.
        for (i in up.indices) { val a = Math.abs(up[i].toInt()); if (a > p) p = a }
        levelFrames++
        if (p < 200) levelSilent++
        if (p > levelPeak) levelPeak = p
    }

    // On-device speech, started when the engine switches the call to text mode.
    @Volatile private var device: CallSpeech? = null

    // Caller pcm is accumulated into 20 ms frames of 16 kHz samples.
    private val up = ShortArray(320)
    private var upLen = 0
    // The low byte of a sample split across callbacks.
    private var carry = -1
    @Volatile private var tap: CallTap? = null

    // Streams the call through the relay at streamUrl.
    fun start(streamUrl: String) {
        // A zero read timeout keeps the socket open through quiet stretches; the 20 s ping keeps
        // the connection checked.
        val http = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
        socket = http.newWebSocket(Request.Builder().url(streamUrl).build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                ws.send(JSONObject()
                    .put("event", "start").put("streamSid", sid)
                    .put("start", JSONObject().put("streamSid", sid).put("client", "pocket-link"))
                    .toString())
                // Set only after the start event is sent, so callerPcm drops audio until the relay
                // has the stream id.
                running = true
                Thread(::pacer, "pocket-link-pacer").apply { priority = Thread.MAX_PRIORITY }.also { pacerThread = it }.start()
            }
            override fun onMessage(ws: WebSocket, text: String) {
                // Text that is not JSON, or has an unknown event, is ignored.
                val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (m.optString("event")) {
                    "media" -> agentAudio(Base64.decode(m.getJSONObject("media").getString("payload"), Base64.DEFAULT))
                    "clear" -> { synchronized(agentLock) { agentLen = 0 }; link.control(PocketLink.CTRL_FLUSH) }
                    // Hang up once what is already queued has been played.
                    "end" -> endAfterSpeech = true
                    // Text mode: the phone's own recognizer and synthesizer
                    // handle speech, and text goes over the relay.
                    "mode" -> if (m.optBoolean("text") && device == null) startDeviceSpeech(ws)
                    "agent_text" -> device?.speak(m.optString("text"))
                }
            }
            // A close sent by the relay is answered, so that onClosed follows.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) { finish("relay closed") }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) { finish("relay failed: ${t.message}") }
        })
    }

    // Runs the call's voice on this phone through a VoiceSession. When the phone
    // cannot run the configured providers, the call goes to the relay at
    // streamUrl, or ends if there is none.
    fun startLocal(base: String, runToken: String, sessionId: String, ticket: String, streamUrl: String?) {
        val s = VoiceSession(ctx, base, runToken, sessionId, ticket, sink, log) {
            endAfterSpeech = true
        }
        session = s
        if (CallTap.enabled(ctx)) {
            tap = CallTap.open(ctx, sid)
            log("recording both sides of this call to ${tap?.dir}")
        }
        running = true
        Thread(::pacer, "pocket-link-pacer").apply { priority = Thread.MAX_PRIORITY }.also { pacerThread = it }.start()
        s.start { cfg ->
            val stt = cfg.optJSONObject("stt")?.optString("provider") ?: ""
            val tts = cfg.optJSONObject("tts")?.optString("provider") ?: ""
            val device = stt == "device" || tts == "device"

            val runnable = if (device) DeviceSpeech.supported(ctx) else Providers.supports(stt, tts)
            if (!runnable) {
                // This phone cannot run the call: hand it to the engine if
                // there is one.
                val why = if (device) "on-device voice needs Android 13 and a speech recognizer"
                          else "the phone cannot run $stt/$tts itself"
                // The session is cleared before dispose so that flushUp stops pushing frames into
                // it.
                this.session = null
                s.dispose()
                if (streamUrl != null) {
                    log("$why; handing the call to the engine")
                    // Clearing running makes callerPcm drop caller audio until the relay's onOpen
                    // sets it again.
                    running = false
                    start(streamUrl)
                } else {
                    log("$why and there is no engine for this call")
                    finish("no voice")
                }
                return@start false
            }
            log(if (device) "on-device voice: this phone hears, thinks and speaks the call"
                else "the phone runs the call on $stt and $tts, no engine")
            true
        }
    }

    fun callerPcm(buf: ByteArray, off: Int, len: Int) {
        if (!running || (socket == null && session == null)) return
        // NO_SOCKET lets flushUp take a non-null socket when only the local session listens; its
        // sends return false.
        val ws = socket ?: NO_SOCKET
        // Bytes are paired into little-endian samples; an odd byte is carried
        // over to the next call.
        synchronized(upLock) {
            var i = off
            val end = off + len
            val lo = carry
            if (lo >= 0 && i < end) {
                // The carried byte is the low half; the first new byte supplies the high half.
                up[upLen++] = (lo or ((buf[i].toInt() and 0xff) shl 8)).toShort()
                carry = -1
                i++
                if (upLen == up.size) flushUp(ws)
            }
            while (i + 1 < end) {
                // toShort keeps the sign from the high byte.
                up[upLen++] = (((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xff)).toShort())
                i += 2
                if (upLen == up.size) flushUp(ws)
            }
            // A trailing odd byte waits for the next call.
            if (i < end) carry = buf[i].toInt() and 0xff
        }
    }
    private val upLock = Any()

    // Hears the caller and speaks the agent's text with the phone's own
    // recognizer and synthesizer.
    private fun startDeviceSpeech(ws: WebSocket) {
        if (!DeviceSpeech.supported(ctx)) {
            // Not supported here: log it and leave the call as it is.
            log("on-device voice needs Android 13 and a speech recognizer; this phone has neither")
            return
        }
        log("on-device voice: this phone hears and speaks the call")
        device = DeviceSpeech(
            ctx,
            // Tell the engine what the caller said.
            { text ->
                log("heard: $text")
                ws.send(JSONObject().put("event", "text").put("streamSid", sid).put("text", text).toString())
            },
            { pcm -> enqueueAgentPcm(pcm) },
            log,
        ).also { it.start() }
    }

    /**
     * True while audio is queued, on-device speech is rendering or the session is busy. It holds
     * off the hang-up and is passed to feed.
     */
    private fun botTalking(): Boolean =
        synchronized(agentLock) { agentLen > 0 } || (device?.rendering ?: 0) > 0 || (session?.busy == true)

    // Hands one full frame of caller audio to whichever side is listening: the
    // local voice session, on-device speech or the relay.
    private fun flushUp(ws: WebSocket) {
        // A gated frame is dropped without counting it or tracking its level.
        if (gated) { upLen = 0; return }
        trackLevel()
        // Both sides are recorded when a tap is open, whichever side listens.
        tap?.caller(up, up.size)
        // Local voice keeps the audio on this phone.
        val s = session
        if (s != null) {
            s.pushCallerPcm(up, up.size)
            upLen = 0
            sentFrames++
            return
        }
        // Nothing is listening, so the frame is dropped.
        if (device == null && ws === NO_SOCKET) { upLen = 0; return }
        // On-device speech takes the frame as 16-bit little-endian bytes.
        device?.let { ds ->
            val out = ByteArray(up.size * 2)
            for (i in up.indices) {
                out[i * 2] = (up[i].toInt() and 0xff).toByte()
                out[i * 2 + 1] = (up[i].toInt() shr 8).toByte()
            }
            upLen = 0
            ds.feed(out, botTalking())
            sentFrames++
            return
        }
        // The relay takes 8 kHz mu-law: average sample pairs down, then encode.
        val half = ShortArray(up.size / 2)
        // 320 samples at 16 kHz become 160 at 8 kHz, so the frame still covers 20 ms.
        for (i in half.indices) half[i] = ((up[i * 2].toInt() + up[i * 2 + 1].toInt()) / 2).toShort()
        upLen = 0
        // NO_WRAP keeps the payload on a single line.
        val payload = Base64.encodeToString(Mulaw.encode(half, half.size), Base64.NO_WRAP)
        val msg = JSONObject().put("event", "media").put("streamSid", sid)
            .put("media", JSONObject().put("track", "inbound").put("payload", payload))
            .toString()
        ws.send(msg)
        sentFrames++
    }

    private var lastAgentSample = 0
    private fun agentAudio(ulaw: ByteArray) {
        val pcm8 = Mulaw.decode(ulaw)
        // 8 kHz to 16 kHz: each sample is preceded by its average with the
        // sample before it.
        val out = ByteArray(pcm8.size * 4)
        // lastAgentSample carries the last sample across messages, so each chunk's first midpoint
        // joins the previous chunk. With prev 100 and s 300, the output is 200 then 300; one 8 kHz
        // sample becomes 4 bytes.
        var prev = lastAgentSample
        for (i in pcm8.indices) {
            val s = pcm8[i].toInt()
            val mid = ((prev + s) / 2).toShort()
            out[i * 4] = (mid.toInt() and 0xff).toByte()
            out[i * 4 + 1] = (mid.toInt() shr 8).toByte()
            out[i * 4 + 2] = (s and 0xff).toByte()
            out[i * 4 + 3] = (s shr 8).toByte()
            prev = s
        }
        lastAgentSample = prev
        enqueueAgentPcm(out)
    }

    // Appends 16-bit little-endian pcm to the agent queue, growing it when full.
    private fun enqueueAgentPcm(out: ByteArray) {
        // Logged while nothing has been played yet; size / 32 gives milliseconds.
        if (session != null && receivedFrames == 0L) {
            log("bot audio ready: ${out.size / 32} ms, link open ${link.isOpen}, gated $gated")
        }
        synchronized(agentLock) {
            // Grows to at least double, so repeated appends copy the buffer rarely.
            if (agentLen + out.size > agent.size) agent = Arrays.copyOf(agent, maxOf(agent.size * 2, agentLen + out.size))
            System.arraycopy(out, 0, agent, agentLen, out.size)
            agentLen += out.size
        }
    }

    private fun pacer() {
        // 640 bytes are 320 samples, one 20 ms frame at 16 kHz.
        val frame = ByteArray(640)
        var next = System.nanoTime()
        while (running && pacerThread === Thread.currentThread()) {
            // Take up to one 20 ms frame off the queue.
            var n = 0
            synchronized(agentLock) {
                if (agentLen > 0 && !gated && !paused) {
                    // The last chunk can be shorter than a frame; only n bytes are sent.
                    n = minOf(frame.size, agentLen)
                    System.arraycopy(agent, 0, frame, 0, n)
                    // The rest is shifted to the front, so the queue always starts at index 0.
                    System.arraycopy(agent, n, agent, 0, agentLen - n)
                    agentLen -= n
                }
            }
            // A frame taken while the link is closed is still dropped from the queue, but it is
            // not counted as played.
            if (n > 0 && link.isOpen) { link.sendPcm(frame, 0, n); receivedFrames++ }
            tap?.bot(frame, n)
            // Hang up once the queue has drained and nothing is still speaking.
            if (n == 0 && endAfterSpeech && !botTalking()) {
                // Reset first so the hang-up runs only once.
                endAfterSpeech = false
                // Read before finish sets socket to null.
                val ws = socket
                session?.stop("bot ended the call")
                tap?.close(); tap = null
                finish("bot ended the call")
                // Closed after finish has logged what it fed.
                device?.close(); device = null
                if (ws != null) Thread({ runCatching { ws.close(1000, null) } }, "pocket-link-end").start()
            }
            // The deadline advances a fixed 20 ms each round, so time spent sending does not add
            // drift; when the loop falls behind, it restarts from now instead of bursting frames
            // to catch up.
            next += 20_000_000L
            val wait = next - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (wait % 1_000_000L).toInt()) else next = System.nanoTime()
        }
    }

    // Set when the call should end once the queued speech has been played.
    @Volatile private var endAfterSpeech = false

    private fun finish(why: String) {
        // Returns when the call has already ended, so onEnded fires at most once per teardown.
        if (!running && socket == null && session == null) return
        running = false
        socket = null
        // fedBytes / 32 gives milliseconds of 16 kHz 16-bit audio.
        val fed = device?.fedBytes ?: 0L
        log("call audio: sent $sentFrames frames, played $receivedFrames, caller peak $levelPeak, $levelSilent of $levelFrames frames silent, fed ${fed / 32} ms (${(device?.fedSilent ?: 0L) / 32} ms silence)")

        Log.i("PocketLink", "call audio ended: $why (sent $sentFrames, played $receivedFrames frames; caller peak $levelPeak, $levelSilent of $levelFrames frames silent)")
        onEnded(why)
    }

    /**
     * Clearing running, socket and session before the close means the onClosed that follows
     * returns early in finish, so stop never calls onEnded.
     */
    fun stop() {
        if (running) {
            val fed = device?.fedBytes ?: 0L
            log("call audio: sent $sentFrames frames, played $receivedFrames, caller peak $levelPeak, $levelSilent of $levelFrames frames silent, fed ${fed / 32} ms (${(device?.fedSilent ?: 0L) / 32} ms silence)")
        }
        device?.close(); device = null
        session?.stop("call ended"); session = null
        tap?.close(); tap = null
        val ws = socket
        running = false
        socket = null
        // The stop event and close run on their own thread after the fields are cleared.
        if (ws != null) Thread({ runCatching { ws.send("""{"event":"stop"}"""); ws.close(1000, null) } }, "pocket-link-close").start()
    }
}

// Stands in for the relay socket when the call's voice runs on the phone.
private val NO_SOCKET: WebSocket = object : WebSocket {
    // No request is behind this socket.
    override fun request(): Request = throw UnsupportedOperationException()
    override fun queueSize(): Long = 0L
    override fun send(text: String): Boolean = false
    override fun send(bytes: ByteString): Boolean = false
    override fun close(code: Int, reason: String?): Boolean = false
    override fun cancel() {}
}
