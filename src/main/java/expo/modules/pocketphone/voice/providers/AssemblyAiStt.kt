/*
 * Streams microphone PCM to AssemblyAI over a ReconnectingSocket that opens as soon as stream is
 * called. Audio goes out as binary frames, and each text message is parsed as JSON and dispatched
 * by its type. A Turn message can produce Interim, Preflight and Final events in that order,
 * sharing one language and one averaged confidence. Socket failures and server errors both become
 * Error events. flush asks the server to end the current turn, and close sends Terminate.
 */
package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Stt
import expo.modules.pocketphone.voice.SttEvent
import expo.modules.pocketphone.voice.SttStream
import okhttp3.Request
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Streaming STT over AssemblyAI's v3 WebSocket. Turn messages emit Interim from
 * their `words`, Preflight from a non-blank `utterance`, and Final plus an
 * EndOfSpeech bookend once the turn is ended and formatted.
 */
class AssemblyAiStt(private val apiKey: String, private val model: String = "universal-3-5-pro") : Stt {
  override val label = "assemblyai.STT"

  override fun stream(onEvent: (SttEvent) -> Unit): SttStream = object : SttStream {
    // The query fixes the format at 16 kHz pcm_s16le, so push must receive audio at that rate.
    private val url =
      "wss://streaming.assemblyai.com/v3/ws" +
        "?sample_rate=16000&encoding=pcm_s16le" +
        "&speech_model=$model&format_turns=true" +
        "&min_turn_silence=100&max_turn_silence=100&language_detection=true"
    /** Start of the span not yet covered by a Preflight. */
    private var preflightStart = 0.0
    private val socket =
      ReconnectingSocket(
        label,
        {
          Request.Builder().url(url)
            .header("Authorization", apiKey)
            .header("User-Agent", "Pocket/1.0 (integration=Android)")
            .build()
        },
        handler@{ text ->
          val obj = runCatching { JSONObject(text) }.getOrNull() ?: return@handler
          when (obj.optString("type")) {
            "SpeechStarted" -> onEvent(SttEvent.StartOfSpeech)
            "Error" -> onEvent(SttEvent.Error("AssemblyAI STT: ${obj.optString("error")}", true))
            "Turn" -> {
              val words = obj.optJSONArray("words")
              val lang = obj.optString("language_code").ifBlank { null }
              var confidence = 0.0
              var spanStart = 0.0
              var spanEnd = 0.0
              if (words != null && words.length() > 0) {
                val interim = (0 until words.length()).joinToString(" ") { words.getJSONObject(it).optString("text") }
                // Confidence is the mean over all words, with a missing value counted as 0. For
                // example, 0.9 and 0.7 give 0.8. When there are no words it stays 0.0.
                confidence = (0 until words.length()).sumOf { words.getJSONObject(it).optDouble("confidence", 0.0) } / words.length()
                // Word times are divided by 1000, so 1500 becomes 1.5 seconds.
                spanStart = words.getJSONObject(0).optDouble("start", 0.0) / 1000.0
                spanEnd = words.getJSONObject(words.length() - 1).optDouble("end", 0.0) / 1000.0
                onEvent(SttEvent.Interim(interim, lang))
              }
              val fired = obj.optString("utterance")
              if (fired.isNotBlank()) {
                // On the first preflight of a turn, this records where the word span starts. Later
                // preflights start at the previous span's end.
                if (preflightStart == 0.0) preflightStart = spanStart
                onEvent(SttEvent.Preflight(fired, lang, confidence))
                preflightStart = spanEnd
              }
              // Both flags are required, so an unformatted end-of-turn message emits neither Final
              // nor EndOfSpeech.
              if (obj.optBoolean("end_of_turn") && obj.optBoolean("turn_is_formatted")) {
                val transcript = obj.optString("transcript").trim()
                if (transcript.isNotEmpty()) onEvent(SttEvent.Final(transcript, lang, confidence))
                // This resets the span tracking so the next turn starts fresh.
                preflightStart = 0.0
                onEvent(SttEvent.EndOfSpeech)
              }
            }
          }
        },
        { },
        { why -> onEvent(SttEvent.Error("AssemblyAI STT: $why", true)) },
      ).also { it.open() }

    override fun push(pcm: ShortArray, len: Int) { socket.send(Net.pcmToBytes(pcm, len).toByteString()) }

    // The server ends the current turn, which should lead to a formatted Turn message.
    override fun flush() { socket.send("""{"type":"ForceEndpoint"}""") }

    override fun close() { socket.close("""{"type":"Terminate"}""") }
  }
}
