package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Tts
import expo.modules.pocketphone.voice.TtsEvent
import expo.modules.pocketphone.voice.TtsStream
import okhttp3.Request
import org.json.JSONObject

/**
 * Deepgram Aura over its streaming speak WS, returning PCM16 at 16 kHz.
 *
 * Each speak socket serves one segment stream; a spare connection is kept open so the next
 * segment does not wait for a connect. A "Flush" ends a segment and Deepgram answers "Flushed".
 */
internal class DeepgramTts(private val apiKey: String, voice: String?) : Tts {
  override val label = "deepgram.TTS"

  /**
   * The voice is used only if it starts with "aura"; otherwise the default model is used.
   */
  private val model = voice?.takeIf { it.startsWith("aura") } ?: "aura-2-thalia-en"
  private val url = "wss://api.deepgram.com/v1/speak?model=$model&encoding=linear16&sample_rate=16000"

  private inner class Conn {
    @Volatile
    var owner: ((TtsEvent) -> Unit)? = null

    val socket = ReconnectingSocket(label, { Request.Builder().url(url).header("Authorization", "Token $apiKey").build() },

      onText = onText@{ text ->
        val msg = runCatching { JSONObject(text) }.getOrNull()
        // Text that fails to parse gives a null type and is ignored.
        val type = msg?.optString("type")
        when (type) {
          "Flushed" -> owner?.invoke(TtsEvent.Done)

          "Error" -> owner?.invoke(TtsEvent.Error("Deepgram TTS: ${msg?.optString("description")}", recoverable = true))
        }
      },

      onBytes = { bytes ->
        val pcm = Net.bytesToPcm(bytes.toByteArray())
        owner?.invoke(TtsEvent.Audio(pcm, pcm.size))
      },

      onFailure = { why ->
        // Report the dropped connection to whichever stream owns it
        owner?.invoke(TtsEvent.Error("Deepgram TTS: $why", recoverable = true))
      })

    // Detach the stream and close the socket with Deepgram's Close message
    fun release() {
      owner = null
      socket.close("""{"type":"Close"}""")
    }
  }

  @Volatile
  private var spare: Conn? = null

  override fun prewarm() {
    if (spare == null) spare = Conn().also { it.socket.open() }
  }

  override fun stream(onEvent: (TtsEvent) -> Unit): TtsStream {
    // The spare is taken and cleared so that no two streams ever share a Conn. Without a spare, a
    // new connection is dialed.
    val conn = spare?.also { spare = null } ?: Conn().also { it.socket.open() }
    var started = false
    var ended = false

    // After Done or Error the connection is released, so each socket carries only one segment.
    conn.owner = { event ->
      onEvent(event)

      if (event is TtsEvent.Done || event is TtsEvent.Error) conn.release()
    }

    // This dials a new spare, since the old one was just taken.
    prewarm() // the next segment gets its spare already dialing
    return object : TtsStream {
      override fun pushText(text: String) {
        if (ended || text.isBlank()) return
        started = true
        conn.socket.send(JSONObject().put("type", "Speak").put("text", text).toString())
      }

      override fun end() {
        if (ended) return
        ended = true
        if (started) conn.socket.send("""{"type":"Flush"}""")
        else {
          // Detaching here keeps later events on this connection from reaching the finished
          // stream.
          conn.owner = null
          // Keep the unused connection as the spare if there is none, else release it.
          if (spare == null) spare = conn else conn.release()
          onEvent(TtsEvent.Done)
        }
      }

      override fun cancel() {
        if (ended) return
        ended = true
        // The owner is cleared before Clear is sent, so leftover audio and replies reach no one.
        conn.owner = null
        runCatching { conn.socket.send("""{"type":"Clear"}""") }
        conn.release()
      }

      override fun flush() {}
    }
  }

  override fun close() {
    // Only the spare is released here. A connection held by a stream is released by its Done,
    // Error or cancel.
    spare?.release()
    spare = null
  }
}
