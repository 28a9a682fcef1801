/*
 * Streams text-to-speech over one shared reconnecting WebSocket, giving each TtsStream its own
 * random context id on that socket. stream() registers the caller's handler in a concurrent map
 * under that id. The socket's text callback parses each JSON frame, decodes its audio into PCM for
 * the matching handler, and on a final frame removes the handler and emits Done. Error frames and
 * socket failures go to the matching stream, or else remove and fail every registered stream.
 */
package expo.modules.pocketphone.voice.providers

import android.util.Base64
import expo.modules.pocketphone.voice.Tts
import expo.modules.pocketphone.voice.TtsEvent
import expo.modules.pocketphone.voice.TtsStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request
import org.json.JSONObject

/**
 * ElevenLabs streaming Text-to-Speech over the **multi-stream-input WebSocket**
 * (`wss://api.elevenlabs.io/v1/text-to-speech/{voice}/multi-stream-input`).
 *
 * Each stream is its own `context_id` on one shared socket:
 *  - `{ text: " ", voice_settings, context_id }` → open a context;
 *  - `{ text: chunk + " ", context_id }` → feed a text chunk;
 *  - `{ text: "", context_id, flush: true }` → force-generate what's buffered;
 *  - `{ context_id, close_context: true }` → end one stream;
 *  - `{ close_socket: true }` → tear the socket down.
 *
 * Audio arrives base64-encoded as PCM 16 kHz. The model defaults to `eleven_flash_v2_5`.
 */
class ElevenLabsTts(
  private val apiKey: String,
  private val model: String = "eleven_flash_v2_5",
  voice: String,
  language: String?,
) : Tts {
  override val label = "elevenlabs.TTS"

  /**
   * The language_code parameter is added only when a language is given; all other query options
   * are fixed.
   */
  private val url =
    "wss://api.elevenlabs.io/v1/text-to-speech/$voice/multi-stream-input" +
      "?model_id=$model&output_format=pcm_16000&enable_ssml_parsing=false" +
      "&enable_logging=true&inactivity_timeout=180&apply_text_normalization=auto" +
      (if (language != null) "&language_code=$language" else "")

  /** contextId → that stream's event handler. */
  private val streams = ConcurrentHashMap<String, (TtsEvent) -> Unit>()

  private val socket = ReconnectingSocket(
    label = label,
    request = {
      Request.Builder().url(url).header("xi-api-key", apiKey).build()
    },
    onText = onText@{ text ->
      val msg = runCatching { JSONObject(text) }.getOrNull()
      if (msg != null) {
        // Accepts either key spelling; when both are absent the lookup finds no stream, so errors
        // are broadcast and audio is dropped.
        val contextId = msg.optString("contextId", msg.optString("context_id"))
        if (msg.has("error") && !msg.isNull("error")) {
          val e =
            "ElevenLabs TTS: " +
              msg.optString("message").ifBlank { msg.optString("error") }
          // Removing entries while iterating is allowed on ConcurrentHashMap, so the broadcast
          // branch drains the map as it notifies.
          val target = streams[contextId]
          if (target != null) target(TtsEvent.Error(e, recoverable = true))
          else streams.forEach { (id, cb) -> streams.remove(id); cb(TtsEvent.Error(e, recoverable = true)) }
        } else {
          val cb = streams[contextId] ?: return@onText
          val b64 = msg.optString("audio", "")
          // The "null" check skips frames whose audio field is a JSON null, which optString
          // renders as that text.
          if (b64.isNotEmpty() && b64 != "null") {
            val pcm = Net.bytesToPcm(Base64.decode(b64, Base64.DEFAULT))
            cb(TtsEvent.Audio(pcm, pcm.size))
          }
          if (msg.optBoolean("isFinal") || msg.optBoolean("is_final")) {
            // Removing before Done means any later frame for this context finds no handler and is
            // ignored.
            streams.remove(contextId)
            cb(TtsEvent.Done)
          }
        }
      }
    },
    onBytes = { /* audio arrives as JSON frames with base64 in `audio` */ },
    onFailure = { why ->
      streams.forEach { (id, cb) -> streams.remove(id); cb(TtsEvent.Error("ElevenLabs TTS: $why", recoverable = true)) }
    },
  )

  override fun prewarm() {
    socket.open()
  }

  override fun stream(onEvent: (TtsEvent) -> Unit): TtsStream {
    return object : TtsStream {
      private val context = UUID.randomUUID().toString()
      private var ended = false
      private var opened = false

      init {
        streams[context] = onEvent
      }

      /**
       * The context is opened lazily and once, by a single-space text with empty voice settings,
       * on the first non-blank push.
       */
      private fun open() {
        if (opened) return
        opened = true
        socket.send(
          JSONObject().put("text", " ").put("voice_settings", JSONObject())
            .put("context_id", context).toString(),
        )
      }

      override fun pushText(text: String) {
        // Blank chunks are dropped, so a stream fed only blanks never opens a context.
        if (ended || text.isBlank()) return
        open()
        socket.send(JSONObject().put("text", "$text ").put("context_id", context).toString())
      }

      override fun flush() {
        // Flushing before any text was sent is a no-op because the server has no context to flush.
        if (!opened || ended) return
        socket.send(JSONObject().put("text", "").put("context_id", context).put("flush", true).toString())
      }

      override fun end() {
        if (ended) return
        ended = true
        // An opened context gets Done later from the server's final frame; an unopened one has
        // nothing pending and completes at once.
        if (opened) {
          socket.send(
            JSONObject().put("context_id", context).put("close_context", true).toString(),
          )
        } else {
          streams.remove(context)
          onEvent(TtsEvent.Done)
        }
      }

      override fun cancel() {
        if (ended) return
        ended = true
        // The handler is removed before sending, so nothing more reaches onEvent after cancel, and
        // send failures are swallowed.
        streams.remove(context)
        if (!opened) return
        runCatching {
          socket.send(
            JSONObject().put("context_id", context).put("close_context", true).toString(),
          )
        }
      }
    }
  }

  override fun close() {
    socket.close(JSONObject().put("close_socket", true).toString())
  }
}
