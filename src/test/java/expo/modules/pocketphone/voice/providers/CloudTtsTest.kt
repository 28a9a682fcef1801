/*
 * Drives each text-to-speech provider against the local Cloud, scripting the service's replies to
 * every message it receives. speaks() runs one stream to Done and checks that its audio decodes to
 * the two samples of Cloud.PCM, then runs a stream of "fail" and expects the service's error back
 * as a recoverable Error. Deepgram gets the PCM as a raw binary frame, Cartesia and ElevenLabs as
 * base64 in b64, Fish inside MessagePack and Inworld inside a WAV. The last two tests check that
 * an unused stream still closes its socket, and that a fallback replays the whole text on the next
 * voice.
 */
package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Tts
import expo.modules.pocketphone.until
import expo.modules.pocketphone.voice.TtsEvent
import java.util.Base64
import okhttp3.WebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each text-to-speech provider against its service's protocol, served on this machine. */
@RunWith(RobolectricTestRunner::class)
class CloudTtsTest {
  private val cloud = Cloud()
  private val b64 = Base64.getEncoder().encodeToString(Cloud.PCM)

  @After fun stop() = cloud.close()

  /**
   * Done must be the last event, so nothing may arrive after it.
   */
  private fun done(got: Got<TtsEvent>) = got.await { it.lastOrNull() == TtsEvent.Done }

  /**
   * One stream speaks and ends: its audio and Done come back. Another says "fail": the service's
   * error comes back, recoverable. [reply] answers each message the service receives.
   */
  private fun speaks(tts: Tts, host: String, error: String, reply: (WebSocket, Any) -> Unit) {
    cloud.answer = { _, ws, m -> reply(ws, m) }
    val ok = Got<TtsEvent>()
    // In these scripts Deepgram sends audio only in answer to a Flush; the "fail" stream skips
    // flush() so that only the error comes back.
    tts.stream(ok).run { pushText("Hello there."); flush(); end() }
    done(ok)
    // Joining each event's first len samples gives [1000, -1000] only if the provider reads the
    // bytes as 16-bit little-endian and reports how many samples it filled.
    assertEquals(Cloud.SAMPLES, ok.all.filterIsInstance<TtsEvent.Audio>().flatMap { it.pcm.take(it.len) })
    val bad = Got<TtsEvent>()
    tts.stream(bad).run { pushText("fail"); end() }
    bad.await { all -> all.any { it is TtsEvent.Error && it.recoverable && error in it.message } }
    tts.close()
    assertEquals(host, cloud.server.takeRequest().getHeader("Host"))
  }

  private fun json(m: Any) = JSONObject(m as String)

  @Test fun deepgram() = speaks(DeepgramTts("k", null), "api.deepgram.com", "no credit") { ws, m ->
    when (json(m).optString("type")) {
      "Speak" -> if ("fail" in json(m).optString("text")) ws.send("""{"type":"Error","description":"no credit"}""")
      "Flush" -> { ws.send(Cloud.PCM.toByteString()); ws.send("""{"type":"Flushed"}""") }
    }
  }

  @Test fun cartesia() = speaks(CartesiaTts("k", "sonic-3", "v", "en"), "api.cartesia.ai", "overloaded") { ws, m ->
    val ctx = json(m).optString("context_id")
    if ("fail" in json(m).optString("transcript")) {
      ws.send("""{"type":"error","context_id":"$ctx","status_code":503,"error":"overloaded"}""")
    } else if (!json(m).optBoolean("continue")) {
      ws.send("""{"type":"chunk","context_id":"$ctx","data":"$b64"}""")
      ws.send("""{"type":"done","context_id":"$ctx"}""")
    }
  }

  @Test fun elevenLabs() = speaks(ElevenLabsTts("k", "eleven_flash_v2_5", "voice1", null), "api.elevenlabs.io", "Quota exceeded") { ws, m ->
    val ctx = json(m).optString("context_id")
    if ("fail" in json(m).optString("text")) {
      // Replies name the context contextId, while requests send context_id.
      ws.send("""{"error":"quota_exceeded","message":"Quota exceeded","contextId":"$ctx"}""")
    } else if (json(m).has("close_context")) {
      ws.send("""{"audio":"$b64","contextId":"$ctx"}""")
      ws.send("""{"isFinal":true,"contextId":"$ctx"}""")
    }
  }

  /** Inworld's chunks are whole WAV files. */
  @Test fun inworld() = speaks(InworldTts("k", "Ashley", "inworld-tts-2", null), "api.inworld.ai", "exhausted") { ws, m ->
    val ctx = json(m).optString("contextId")
    // "RIFF" plus 40 bytes makes a 44-byte header ahead of the samples; the samples check in
    // speaks() shows that the header is not played as audio.
    val wav = Base64.getEncoder().encodeToString("RIFF".toByteArray() + ByteArray(40) + Cloud.PCM)
    // The whole raw message is searched for "fail", whatever field holds the text.
    if ("fail" in m as String) {
      ws.send("""{"result":{"contextId":"$ctx","status":{"code":8,"message":"exhausted"}}}""")
    } else if (json(m).has("close_context")) {
      ws.send("""{"result":{"contextId":"$ctx","audioChunk":{"audioContent":"$wav"}}}""")
      ws.send("""{"result":{"contextId":"$ctx","contextClosed":{}}}""")
    }
  }

  /** Fish speaks MessagePack both ways. */
  @Test fun fishAudio() = speaks(FishAudioTts("k", null), "api.fish.audio", "bad voice") { ws, m ->
    val msg = MsgPack.decode((m as ByteString).toByteArray()) as Map<*, *>
    if ("fail" in msg["text"].toString()) {
      ws.send(MsgPack.encode(mapOf("event" to "finish", "reason" to "error", "message" to "bad voice")).toByteString())
    } else if (msg["event"] == "stop") {
      ws.send(MsgPack.encode(mapOf("event" to "audio", "audio" to Cloud.PCM)).toByteString())
      ws.send(MsgPack.encode(mapOf("event" to "finish", "reason" to "stop")).toByteString())
    }
  }

  /** A stream ended before any text closes its socket: stream() has opened the next one already. */
  @Test fun anUnusedStreamClosesItsSocket() {
    for (tts in listOf(DeepgramTts("k", null), FishAudioTts("k", null))) {
      val got = Got<TtsEvent>()
      tts.stream(got).end()
      // A stream ended with no text still reaches Done.
      done(got)
      tts.close()
    }
    // Two providers with two sockets each: the one the ended stream used and the one stream() had
    // already opened for the next stream, which close() shuts.
    until { cloud.closes.get() >= 4 }
  }

  /** The first voice's socket drops at the end of the text; the next voice speaks it all again. */
  @Test fun fallbackReplaysOnTheNextVoice() {
    cloud.answer = { path, ws, m ->
      if (path == "/v1/speak" && "Flush" in m as String) cloud.drop(ws)
      if (path == "/tts/websocket") {
        val ctx = json(m).optString("context_id")
        if (!json(m).optBoolean("continue")) {
          ws.send("""{"type":"chunk","context_id":"$ctx","data":"$b64"}""")
          ws.send("""{"type":"done","context_id":"$ctx"}""")
        }
      }
    }
    val switched = Got<String>()
    val got = Got<TtsEvent>()
    val tts = FallbackTts(listOf(DeepgramTts("k", null), CartesiaTts("k", "sonic-3", "v", "en")), listOf("Deepgram", "Cartesia"), switched)
    tts.stream(got).run { pushText("Hello there."); flush(); pushText("Bye."); end() }
    done(got)
    tts.close()
    assertTrue(switched.all.single().startsWith("Deepgram TTS: ") && switched.all[0].endsWith("switched to the next voice"))
    // Only Cartesia's messages carry context_id, so this lists what the second voice received.
    val texts = cloud.heard.filter { "context_id" in it.toString() }.map { json(it).optString("transcript") }
    // Each pushed text goes up with a trailing space, and the end of the stream sends a lone
    // space, so all of the text is replayed to Cartesia.
    assertEquals(listOf("Hello there. ", "Bye. ", " "), texts)
    // One chunk and one Done: audio arrives only once, and the drop raises no Error.
    assertEquals(listOf("Audio", "Done"), got.all.map { it::class.simpleName })
  }
}
