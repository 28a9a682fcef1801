/*
 * Streams 16 kHz 16-bit PCM to Cartesia's turn-based websocket and turns its JSON text frames into
 * SttEvents by their "type" field. The speaking and current fields are shared across those
 * callbacks: turn.update opens an utterance if turn.start never arrived, and turn.end falls back
 * to the last interim when its own transcript is empty, then clears both. Server "error" messages
 * and socket failures are both reported as recoverable errors. The socket opens while the stream
 * object is built.
 */
package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Stt
import expo.modules.pocketphone.voice.SttEvent
import expo.modules.pocketphone.voice.SttStream

import okhttp3.Request

import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/**
 * Cartesia turn-based speech-to-text over a websocket: streams interims
 * whilst you talk and finalizes each utterance on `turn.end`.
 */
class CartesiaStt(
  private val apiKey: String,
  private val model: String = "ink-2",
  language: String?,
) : Stt {
  /**
   * A null language becomes "en", and that value goes straight into the websocket URL.
   */
  private val lang = language ?: "en"
  override val label = "cartesia.STT"

  override fun stream(onEvent: (SttEvent) -> Unit): SttStream = object : SttStream {
    private val url =
      "wss://api.cartesia.ai/stt/turns/websocket?model=$model&language=$lang&sample_rate=16000&encoding=pcm_s16le"
    private var speaking = false         // an utterance is open
    private var current = ""         // newest interim in this utterance (finals may arrive empty)

    private val socket = ReconnectingSocket(
      label,
      request = {
        Request.Builder()
          .url(url)
          .header("X-API-Key", apiKey)
          .header("Cartesia-Version", CARTESIA_VERSION)
          .build()
      },
      onText = { text ->
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (json != null) when (json.optString("type")) {
          "turn.start" -> { speaking = true; current = ""; onEvent(SttEvent.StartOfSpeech) }
          "turn.update" -> {
            if (!speaking) { speaking = true; onEvent(SttEvent.StartOfSpeech) }
            val t = json.optString("transcript").trim()
            // An update whose trimmed text matches the last interim emits nothing, so repeated
            // updates don't produce duplicate interims.
            if (t.isNotEmpty() && t != current) {
              current = t
              // A blank or missing language is passed as null rather than as an empty string.
              onEvent(SttEvent.Interim(t, json.optString("language").takeIf { it.isNotBlank() }))
            }
          }

          "turn.end" -> {
            // Carry the current interim if the final comes back empty.
            val final = json.optString("transcript").trim().ifEmpty { current }
            if (final.isNotEmpty()) {
              onEvent(SttEvent.Final(final, json.optString("language").takeIf { it.isNotBlank() }, 1.0))
            }
            // EndOfSpeech fires on every turn.end, even when no Final was sent.
            speaking = false; current = ""
            onEvent(SttEvent.EndOfSpeech)
          }

          "error" -> onEvent(SttEvent.Error("Cartesia STT: ${json.optString("message")}", recoverable = true))
        }
      },
      onBytes = { },
      onFailure = { why -> onEvent(SttEvent.Error("Cartesia STT: $why", recoverable = true)) },
    )

    init { socket.open() }

    override fun push(pcm: ShortArray, len: Int) = socket.send(Net.pcmToBytes(pcm, len).toByteString())

    // The JSON close message is handed to ReconnectingSocket.close.
    override fun close() = socket.close("""{"type":"close"}""")

    override fun flush() {}
  }
}
