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
 * Cartesia Sonic over its streaming WebSocket.
 *
 * Each segment goes out as its own context on a shared socket, tagged with a context_id that comes
 * back on every message so audio always finds its stream. Pieces are sent as they arrive, and
 * max_buffer_delay_ms is zero so Cartesia does not hold them back in its own buffer.
 *
 * Audio comes back as pcm_s16le at 16 kHz.
 */
internal class CartesiaTts(
  private val apiKey: String,
  private val model: String = "sonic-3",
  private val voice: String,
  language: String?,
) : Tts {
  /**
   * Unparseable text, a context_id with no registered stream, and unknown types are all dropped
   * without reporting.
   */
  override val label = "cartesia.TTS"

  private val lang = language ?: "en"

  private val url =
    "wss://api.cartesia.ai/tts/websocket?api_key=$apiKey&cartesia_version=$CARTESIA_VERSION"

  private val streams = ConcurrentHashMap<String, (TtsEvent) -> Unit>()

  private val socket =
    ReconnectingSocket(label, { Request.Builder().url(url).build() }, onText = { text ->
      val msg = runCatching { JSONObject(text) }.getOrNull() ?: return@ReconnectingSocket
      val ctx = msg.optString("context_id")
      val cb = streams[ctx] ?: return@ReconnectingSocket
      when (msg.optString("type")) {
        "chunk" -> {
          val pcm = Net.bytesToPcm(Base64.decode(msg.optString("data"), Base64.DEFAULT))
          cb(TtsEvent.Audio(pcm, pcm.size))
        }

        "done" -> {
          // The stream is removed before Done is delivered, so any later message for this context
          // finds no callback.
          streams.remove(ctx)
          cb(TtsEvent.Done)
        }

        // 5xx and 429 are reported to the stream as retryable errors; any other status only
        // rejects this piece and is logged. A "done" flag still closes the stream.
        "error" -> {
          val code = msg.optInt("status_code", 500)
          // Only 5xx and 429 reach the stream, as retryable errors. For example, 400 is only
          // logged and the context stays open. A missing status_code counts as 500.
          val rejected = !(code >= 500 || code == 429)
          if (rejected) {
            Net.warn("Cartesia TTS rejected a piece: ${msg.optString("error")}")
          } else {
            cb(TtsEvent.Error("Cartesia TTS: ${msg.optString("error")}", recoverable = true))
          }

          if (msg.optBoolean("done")) {
            streams.remove(ctx)
            cb(TtsEvent.Done)
          }
        }
      }
    }, onBytes = {}, onFailure = { why ->
      streams.forEach { (ctx, cb) ->
        streams.remove(ctx)
        // Every open stream is unregistered and gets one retryable error, with no Done after it.
        cb(TtsEvent.Error("Cartesia TTS: $why", recoverable = true))
      }
    })

  override fun prewarm() = socket.open()

  override fun stream(onEvent: (TtsEvent) -> Unit): TtsStream {
    // A fresh UUID per stream keeps contexts on the shared socket from colliding.
    val context = UUID.randomUUID().toString()
    streams[context] = onEvent

    var started = false
    var ended = false

    fun packet(transcript: String, cont: Boolean) = JSONObject()
      .put("model_id", model)
      .put("voice", JSONObject().put("mode", "id").put("id", voice))
      .put("output_format", JSONObject().put("container", "raw").put("encoding", "pcm_s16le").put("sample_rate", 16000))
      .put("language", lang)
      .put("max_buffer_delay_ms", 0)
      .put("context_id", context)
      .put("transcript", transcript)
      .put("continue", cont)

    return object : TtsStream {
      override fun pushText(text: String) {
        if (ended || text.isBlank()) return
        // Each piece is sent with a trailing space appended.
        started = true
        // Each piece goes out at once; continue=true keeps the context open for more
        socket.send(packet("$text ", true).toString())
      }

      override fun end() {
        if (ended) return
        ended = true
        if (started) {
          // A blank final piece with continue=false closes the context; the server then replies done
          socket.send(packet(" ", false).toString())
        } else {
          // Nothing was ever sent, so the server has no context to close and Done is raised
          // locally.
          streams.remove(context)
          onEvent(TtsEvent.Done)
        }
      }

      override fun cancel() {
        if (ended) return
        ended = true
        // Unregistering first drops any audio still in flight. The cancel send is wrapped so
        // cancel never throws.
        streams.remove(context)
        runCatching { socket.send(JSONObject().put("context_id", context).put("cancel", true).toString()) }
      }

      // nothing to commit: pushText already transmits
      override fun flush() {}
    }
  }

  override fun close() = socket.close()
}
