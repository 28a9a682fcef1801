/*
 * Streams text to a live TTS WebSocket as MessagePack frames and turns the replies into TtsEvents
 * for one caller per connection. Each stream claims a Conn, either the pre-opened spare or a
 * freshly opened socket, and then prewarms another so the next stream can start on an open
 * connection. A Conn's owner callback is the only path from socket messages to the caller, so
 * clearing it detaches the connection, and a Done or Error releases it. The start frame with the
 * request settings is sent only before the first text, and flush and stop are sent only after it.
 */
package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Tts
import expo.modules.pocketphone.voice.TtsEvent
import expo.modules.pocketphone.voice.TtsStream

import okhttp3.Request

import okio.ByteString.Companion.toByteString

// Fish Audio live TTS: binary MessagePack frames, start{request}/text/flush/stop,
// answered by `audio` chunks and a `finish` event.
class FishAudioTts(private val apiKey: String, private val voice: String?, private val model: String = "s2.1-pro") : Tts {

    override val label = "fishaudio.TTS"

    // One pre-opened connection, claimed by the next stream.
    @Volatile private var spare: Conn? = null

    /**
     * Opens a connection only when no spare is held, so repeated calls keep reusing the existing
     * spare instead of opening more sockets.
     */
    override fun prewarm() {
        if (spare == null) {
            val conn = Conn()
            conn.socket.open()
            spare = conn
        }
    }

    override fun stream(onEvent: (TtsEvent) -> Unit): TtsStream {
        // Takes the spare and clears the slot in one expression so the same connection is not
        // handed to a second stream; without a spare it opens a new one.
        val conn = spare?.also { spare = null } ?: Conn().also { it.socket.open() }
        // The wrapper delivers the event first and then releases the connection on Done or Error,
        // so a connection that has finished a request is never reused.
        conn.owner = { event ->
            onEvent(event)
            if (event is TtsEvent.Done || event is TtsEvent.Error) conn.release()
        }
        prewarm() // next stream's connection
        return object : TtsStream {
            private var started = false
            private var ended = false

            override fun pushText(text: String) {
                if (ended || text.isBlank()) return
                if (!started) {
                    started = true
                    // Sent once, just before the first non-blank text, so a stream that receives
                    // no text never commits its connection to a request.
                    conn.socket.send(MsgPack.encode(mapOf("event" to "start", "request" to request())).toByteString())
                }
                // The appended space separates successive pieces: pushText("Hi") then
                // pushText("there") sends "Hi " and "there ".
                conn.socket.send(MsgPack.encode(mapOf("event" to "text", "text" to "$text ")).toByteString())
            }

            override fun flush() {
                if (!started || ended) return
                conn.socket.send(MsgPack.encode(mapOf("event" to "flush")).toByteString())
            }

            override fun end() {
                if (ended) return
                ended = true
                if (!started) {
                    // Nothing was requested: recycle the connection as the next stream's spare, or
                    // release it when stream() has already opened one.
                    conn.owner = null
                    if (spare == null) spare = conn else conn.release()
                    // Done is still emitted here, so the caller gets a terminal event even though
                    // the server was never involved.
                    onEvent(TtsEvent.Done)
                    return
                }
                // After stop the connection stays owned until the server's finish arrives; the
                // owner wrapper then delivers Done or Error and releases it.
                conn.socket.send(MsgPack.encode(mapOf("event" to "stop")).toByteString())
            }

            // Releases at once without sending stop, and release clears owner, so late audio or
            // finish messages reach no one.
            override fun cancel() { if (!ended) { ended = true; conn.release() } }
        }
    }

    // Fish "start" request; text itself is sent in separate "text" events.
    private fun request(text: String = ""): Map<String, Any?> = linkedMapOf(
        "text" to text, "chunk_length" to 100, "format" to "pcm", "sample_rate" to 16000,
        "mp3_bitrate" to 64, "opus_bitrate" to 64000, "references" to emptyList<Any>(),
        "reference_id" to voice, "normalize" to true, "latency" to "balanced",
        "prosody" to null, "top_p" to 0.7, "temperature" to 0.7,
        "features" to listOf("quality-guard"),
    )

    /**
     * Pairs one socket with the callback currently listening to it.
     */
    internal inner class Conn {
        @Volatile var owner: ((TtsEvent) -> Unit)? = null

        val socket = ReconnectingSocket(
            label,
            { Request.Builder().url("wss://api.fish.audio/v1/tts/live")
                .header("Authorization", "Bearer $apiKey")
                .header("model", model).build() },
            { _ -> },
            { bytes ->
                val msg = runCatching { MsgPack.decode(bytes.toByteArray()) as? Map<*, *> }.getOrNull()
                // Frames that fail to decode or are not maps are ignored, as are empty audio
                // payloads; a finish with reason "error" becomes an Error with the flag set to
                // true, and any other finish becomes Done.
                if (msg != null) when (msg["event"]) {
                    "audio" -> (msg["audio"] as? ByteArray)?.let { if (it.isNotEmpty()) { val pcm = Net.bytesToPcm(it); owner?.invoke(TtsEvent.Audio(pcm, pcm.size)) } }
                    "finish" -> owner?.invoke(if (msg["reason"] == "error") TtsEvent.Error("Fish TTS: ${msg["message"] ?: "error"}", true) else TtsEvent.Done)
                }
            },
            { why -> owner?.invoke(TtsEvent.Error("Fish TTS: $why", true)) },
        )

        // Clears owner before closing so anything the socket reports during shutdown reaches no
        // caller.
        fun release() {
            owner = null
            socket.close()
        }
    }

    /**
     * Discards only the idle spare; connections held by active streams are released by those
     * streams.
     */
    override fun close() {
        spare?.release(); spare = null
    }
}
