package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Stt
import expo.modules.pocketphone.voice.SttEvent
import expo.modules.pocketphone.voice.SttStream

import okhttp3.Request

import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/**
 * Azure Speech speech-to-text over the conversation websocket. Audio is sent
 * as binary frames (header block + WAV/PCM); results come back as text frames
 * whose `Path` header names the event.
 */
class AzureStt(
  private val key: String,
  private val region: String,
  language: String?,
) : Stt {
  private val locale = language ?: "en-IN"   // default locale
  override val label = "azure.STT"

  override fun stream(onEvent: (SttEvent) -> Unit): SttStream = object : SttStream {
    private val connectionId =
      java.util.UUID.randomUUID().toString().replace("-", "").uppercase()
    private val url =
      "wss://$region.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1?language=$locale&format=simple&X-ConnectionId=$connectionId"
    private val stamp = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
      .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
    // Written from socket callbacks and read from push, so kept volatile.
    private @Volatile var requestId = newId()
    private @Volatile var needHeader = true
    private var speaking = false

    private fun newId() = java.util.UUID.randomUUID().toString().replace("-", "").uppercase()
    // SimpleDateFormat isn't thread-safe: audio frames and the config after a reconnect stamp
    // their headers on different threads.
    private fun headers(path: String, contentType: String) =
      "Path: $path\r\nX-RequestId: $requestId\r\nX-Timestamp: ${synchronized(stamp) { stamp.format(java.util.Date()) }}\r\n" +
        "Content-Type: $contentType\r\n\r\n"

    private fun wavHeader(): ByteArray {
      val b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      b.put("RIFF".toByteArray()).putInt(0x7fffffff)  // chunk size: unknown/streamed
      b.put("WAVE".toByteArray())
      b.put("fmt ".toByteArray()).putInt(16).putShort(1)       // PCM
      b.putShort(1)                                            // mono
      // Byte rate is 16000 samples × 2 bytes = 32000 bytes/s. The pushed PCM must really be 16-bit
      // mono at 16 kHz to match.
      b.putInt(16000).putInt(16000 * 2)                        // sample rate + byte rate
      b.putShort(2).putShort(16)                               // block align, bits/sample
      b.put("data".toByteArray()).putInt(0x7fffffff)           // data size: unknown/streamed
      return b.array()
    }

    // Binary frame: 2-byte big-endian header length, ASCII headers, then the payload.
    private fun block(payload: ByteArray): ByteArray {
      val h = headers("audio", "audio/x-wav").toByteArray(Charsets.US_ASCII)
      val out = ByteArray(2 + h.size + payload.size)
      // Header length as two big-endian bytes, e.g. a 300-byte header gives 0x01, 0x2C. Headers
      // must stay under 65536 bytes to fit.
      out[0] = (h.size shr 8).toByte(); out[1] = (h.size and 0xff).toByte()
      System.arraycopy(h, 0, out, 2, h.size)
      System.arraycopy(payload, 0, out, 2 + h.size, payload.size)
      return out
    }

    private val socket: ReconnectingSocket = ReconnectingSocket(
        label,
        request = {
          Request.Builder().url(url).header("Ocp-Apim-Subscription-Key", key).build()
        },
        onText = { text ->
          val headEnd = text.indexOf("\r\n\r\n")
          val head = if (headEnd >= 0) text.substring(0, headEnd) else text
          val body = if (headEnd >= 0) text.substring(headEnd + 4) else ""
          val path = Regex("(?im)^Path:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: ""
          val json = runCatching { JSONObject(body) }.getOrNull()
          when (path) {
            "speech.startDetected" -> if (!speaking) { speaking = true; onEvent(SttEvent.StartOfSpeech) }
            "speech.endDetected" -> {
              if (speaking) { speaking = false; onEvent(SttEvent.EndOfSpeech) }
            }
            "speech.hypothesis" -> {   // one mid-utterance guess
              val t = json?.optString("Text")?.trim() ?: ""
              if (t.isNotEmpty()) {
                // A hypothesis can arrive without speech.startDetected. StartOfSpeech is sent
                // first so listeners always see it before an Interim.
                if (!speaking) { speaking = true; onEvent(SttEvent.StartOfSpeech) }
                onEvent(SttEvent.Interim(t, locale))
              }
            }
            "speech.phrase" -> {       // the utterance is settled
              val status = json?.optString("RecognitionStatus")
              val t = json?.optString("DisplayText")?.trim() ?: ""
              // A non-Success status or empty text yields no Final, but the utterance is still
              // closed below.
              if (status == "Success" && t.isNotEmpty()) {
                onEvent(SttEvent.Final(t, locale, 1.0))
              }
              // A phrase ends the utterance even if speech.endDetected never came. The speaking
              // flag keeps EndOfSpeech from being sent twice.
              if (speaking) { speaking = false; onEvent(SttEvent.EndOfSpeech) }
            }
            "turn.end" -> { requestId = newId(); needHeader = true }
          }
        },
        onBytes = { },
        onFailure = { why -> onEvent(SttEvent.Error("Azure STT: $why", true)) },
        onOpen = {
          requestId = newId(); needHeader = true
          val config = JSONObject()
            .put("context", JSONObject()
              .put("system", JSONObject().put("name", "PocketVoice").put("version", "1.0.0").put("build", "Android").put("lang", "Kotlin"))
              .put("os", JSONObject().put("platform", "Android").put("name", "Android").put("version", android.os.Build.VERSION.RELEASE ?: ""))
              .put("audio", JSONObject().put("source", JSONObject().put("bitspersample", 16).put("channelcount", 1).put("connectivity", "Unknown").put("manufacturer", "Pocket").put("model", "Phone").put("samplerate", 16000).put("type", "Microphones"))))
          socket.send(headers("speech.config", "application/json; charset=utf-8") + config)
        },
      )

    init { socket.open() }

    override fun push(pcm: ShortArray, len: Int) {
      var payload = Net.pcmToBytes(pcm, len)
      // Only the first audio frame of each request carries the WAV header. needHeader is set again
      // in onOpen and on turn.end, together with a new requestId, so every new request starts
      // with a header.
      if (needHeader) { needHeader = false; payload = wavHeader() + payload }
      socket.send(block(payload).toByteString())
    }
    override fun close() { socket.close() }
    override fun flush() {}
  }
}
