/*
 * Multiplexes TTS streams over one shared JSON WebSocket, tagging each with a short random context
 * id. The streams map routes each incoming result to the callback registered for its context:
 * contextClosed removes the entry and delivers Done, audio chunks are base64-decoded and passed
 * through Net.stripRiff, and a nonzero status becomes an Error. A stream creates its server
 * context only when its first non-blank text arrives, and ends with flush_context followed by
 * close_context. A socket failure removes every registered context and sends each one an Error.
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

// Inworld duplex JSON TTS: one socket, streams multiplexed by contextId
// (create/send_text/flush_context/close_context), base64 audio chunks per context.
class InworldTts(private val apiKey: String, private val voice: String = "Ashley", private val model: String = "inworld-tts-2", private val language: String?) : Tts {

    override val label = "inworld.TTS"

    /**
     * Entries are removed on contextClosed, a socket error, cancel, or an end with no text.
     */
    private val streams = ConcurrentHashMap<String, (TtsEvent) -> Unit>()
    private val socket = ReconnectingSocket(
        label,
        { Request.Builder().url("wss://api.inworld.ai/tts/v1/voice:streamBidirectional")
            .header("Authorization", "Basic $apiKey").build() },
        { text ->
            val json = runCatching { JSONObject(text) }.getOrNull()
            val result = json?.optJSONObject("result")
            if (json != null && result != null) {
                // The contextId inside result is used when non-blank, otherwise the top-level one.
                val ctx = result.optString("contextId").ifBlank { json.optString("contextId") }
                val onCtx = streams[ctx]
                if (onCtx != null) {
                    val chunk = result.optJSONObject("audioChunk")
                    val st = result.optJSONObject("status")
                    when {
                        // Checked before audio, so a closing message is never read as a chunk.
                        result.has("contextClosed") -> { streams.remove(ctx); onCtx(TtsEvent.Done) }
                        chunk != null -> {
                            // The audio content is read from the chunk, falling back to the same
                            // field on result.
                            val data = chunk.optString("audioContent").ifBlank { result.optString("audioContent") }
                            if (data.isNotBlank()) Base64.decode(data, Base64.DEFAULT).let { raw -> Net.stripRiff(raw).let { pcm -> onCtx(TtsEvent.Audio(pcm, pcm.size)) } }
                        }
                        // Codes 4, 8 and 14 set the Error flag to true and any other nonzero code
                        // sets it to false, so code 3 gives false; a code of 0 or no status
                        // produces no event.
                        st != null && st.optInt("code", 0) != 0 -> onCtx(TtsEvent.Error("Inworld TTS: ${st.optString("message")}", st.optInt("code") in setOf(4, 8, 14)))
                    }
                }
            }
        },
        { _ -> },
        { why -> for ((ctx, cb) in streams) { streams.remove(ctx); cb(TtsEvent.Error("Inworld TTS: $why", true)) } },
    )

    /**
     * Only opens the shared socket, which every stream then uses.
     */
    override fun prewarm() { socket.open() }

    override fun stream(onEvent: (TtsEvent) -> Unit): TtsStream {
        // Strips the dashes from a UUID's 32 hex characters and keeps the first 12.
        val ctx = UUID.randomUUID().toString().replace("-", "").take(12)
        // Registered before any frame is sent, so replies for this context always find a callback.
        streams[ctx] = onEvent
        return object : TtsStream {
            private var created = false
            private var ended = false
            private fun create() {
                if (created) return
                created = true
                // The configuration is sent once per context, and language is added only when one
                // is given.
                val ac = JSONObject().put("voiceId", voice).put("modelId", model)
                    .put("audioConfig", JSONObject().put("audioEncoding", "PCM").put("sampleRateHertz", 16000).put("speakingRate", 1))
                    .put("temperature", 1.1).put("bufferCharThreshold", 100).put("maxBufferDelayMs", 3000)
                    .put("autoMode", true)
                if (language != null) ac.put("language", language)
                socket.send(JSONObject().put("create", ac).put("contextId", ctx).toString())
            }
            override fun pushText(text: String) { if (!ended && text.isNotBlank()) { create(); socket.send(JSONObject().put("send_text", JSONObject().put("text", "$text ")).put("contextId", ctx).toString()) } }
            /**
             * Ignored before create because the server has no context to flush yet.
             */
            override fun flush() { if (created && !ended) socket.send(JSONObject().put("flush_context", JSONObject()).put("contextId", ctx).toString()) }
            override fun end() {
                if (ended) return
                ended = true
                // Without create no server context exists, so the else branch unregisters the
                // callback and reports Done locally; otherwise Done arrives later through
                // contextClosed.
                if (created) {
                    socket.send(JSONObject().put("flush_context", JSONObject()).put("contextId", ctx).toString())
                    socket.send(JSONObject().put("close_context", JSONObject()).put("contextId", ctx).toString())
                } else { streams.remove(ctx); onEvent(TtsEvent.Done) }
            }
            /**
             * Removes the callback first so in-flight audio for this context is dropped;
             * runCatching keeps a failing send from throwing out of cancel.
             */
            override fun cancel() { if (!ended) { ended = true; streams.remove(ctx); if (created) runCatching { socket.send(JSONObject().put("close_context", JSONObject()).put("contextId", ctx).toString()) } } }
        }
    }

    /**
     * Closes the shared socket without itself notifying the registered streams.
     */
    override fun close() { socket.close() }
}
