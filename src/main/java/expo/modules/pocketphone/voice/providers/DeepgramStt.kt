/*
 * Turns 16 kHz mono PCM into speech events over a Deepgram listen socket that each stream call
 * opens for itself. Incoming JSON messages drive StartOfSpeech, Interim or Final transcripts,
 * EndOfSpeech and errors to the caller's callback, using a speaking flag local to that stream. The
 * returned stream sends audio as binary frames, asks for finalization on flush and sends
 * CloseStream on close. Socket failures reach the callback as recoverable errors.
 */
package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Stt
import expo.modules.pocketphone.voice.SttEvent
import expo.modules.pocketphone.voice.SttStream
import okhttp3.Request
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** Streaming PCM over Deepgram's listen WS. */
internal class DeepgramStt(
  private val apiKey: String,
  private val model: String = "nova-3",
  language: String?,
) : Stt {
  override val label = "deepgram.STT"

  /**
   * With no language given, "multi" goes into the URL unchanged.
   */
  private val lang = language ?: "multi"

  override fun stream(onEvent: (SttEvent) -> Unit): SttStream {
    // Shared by every message handler of this stream so start and end events alternate: the first
    // non-empty result or SpeechStarted sets it, and speech_final or UtteranceEnd clears it,
    // whichever comes first, so the later one sends nothing.
    var speaking = false
    val url = "wss://api.deepgram.com/v1/listen?" +
      "model=$model&punctuate=true&smart_format=true&no_delay=true" +
      "&interim_results=true&encoding=linear16&vad_events=true" +
      "&sample_rate=16000&channels=1&endpointing=25&filler_words=false&language=$lang"

    val socket = ReconnectingSocket(label, {
      Request.Builder().url(url)
        .header("Authorization", "Token $apiKey").build()
    },

      onText = onText@{ text ->
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return@onText

        when (msg.optString("type")) {
          "Results" -> {
            val alt = msg.optJSONObject("channel")?.optJSONArray("alternatives")?.optJSONObject(0)
            val heard = alt?.optString("transcript")?.trim().orEmpty()

            // Shadows the class-level lang and holds the first language in the result, or null
            // when the alternative lists none.
            val lang = alt?.optJSONArray("languages")?.optString(0)
            if (heard.isNotEmpty()) {
              if (!speaking) {
                speaking = true
                onEvent(SttEvent.StartOfSpeech)
              }

              // Confidence falls back to 1.0 when the field or the whole alternative is missing.
              if (msg.optBoolean("is_final")) onEvent(SttEvent.Final(heard, lang, alt?.optDouble("confidence", 1.0) ?: 1.0))
              else onEvent(SttEvent.Interim(heard, lang))
            } else if (msg.optBoolean("is_final")) {
              // an empty final is still reported
              onEvent(SttEvent.Final("", lang, 0.0))
            }

            if (msg.optBoolean("speech_final") && speaking) {
              speaking = false
              onEvent(SttEvent.EndOfSpeech)
            }
          }

          "UtteranceEnd" -> if (speaking) {
            speaking = false
            onEvent(SttEvent.EndOfSpeech)
          }

          "SpeechStarted" -> if (!speaking) {
            speaking = true
            onEvent(SttEvent.StartOfSpeech)
          }

          "Error" -> {
            // Takes description first and uses message only when description is blank.
            val detail = msg.optString("description").ifBlank { msg.optString("message") }
            onEvent(SttEvent.Error("Deepgram STT: $detail", recoverable = true))
          }
        }
      },

      onBytes = { /* binary frames are ignored */ },

      onFailure = { why ->
        onEvent(
          SttEvent.Error("Deepgram STT: $why", recoverable = true),
        )
      })

    // Opening happens here, so every stream call dials a new connection.
    socket.open()
    return object : SttStream {
      override fun push(pcm: ShortArray, len: Int) =
        socket.send(Net.pcmToBytes(pcm, len).toByteString())

      // Ask the server to finalize what it has heard so far
      override fun flush() {
        socket.send("""{"type":"Finalize"}""")
      }

      override fun close() {
        // CloseStream asks the server to finish and close the stream
        socket.close("""{"type":"CloseStream"}""")
      }
    }
  }
}
