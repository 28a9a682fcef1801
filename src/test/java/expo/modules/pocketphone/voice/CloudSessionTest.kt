/*
 * Runs a VoiceSession end to end. A MockWebServer plays the engine (session config and end report)
 * and an OpenAI-style streaming chat endpoint. Cloud answers the speech providers' HTTP and
 * websocket traffic through its http and answer hooks. The session speaks the greeting, hears one
 * transcript for the caller's audio and speaks the model's reply. On stop it posts a transcript
 * report, which the test reads back from the recorded requests.
 */
package expo.modules.pocketphone.voice

import expo.modules.pocketphone.voice.providers.Cloud
import expo.modules.pocketphone.voice.providers.Got
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A call on the phone whose engine config names Deepgram to hear and ElevenLabs to speak. */
@RunWith(RobolectricTestRunner::class)
class CloudSessionTest {
  private val cloud = Cloud()
  private val engine = MockWebServer()

  @After fun stop() { cloud.close(); engine.shutdown() }

  @Test fun greetsHearsRepliesAndReportsTheTranscript() {
    val config = JSONObject().put("greeting", "Hello, this is Pocket.")
      .put("stt", JSONObject().put("provider", "deepgram").put("key", "dk"))
      .put("tts", JSONObject().put("provider", "elevenlabs").put("key", "ek"))
      .put("llm", JSONObject().put("apiBase", engine.url("/v1").toString()).put("key", "lk").put("model", "m"))
    // Three server-sent events: one content delta, a stop, and the [DONE] marker.
    val sse = listOf("""{"choices":[{"delta":{"content":"It is noon."}}]}""", """{"choices":[{"delta":{},"finish_reason":"stop"}]}""", "[DONE]")
    engine.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = when (request.path) {
        "/api/voice/engine/session" -> MockResponse().setBody(JSONObject().put("config", config).toString())
        "/v1/chat/completions" -> MockResponse().setBody(sse.joinToString("") { "data: $it\n\n" })
        else -> MockResponse().setBody("{}")
      }
    }
    // No voice is configured, so ElevenLabs' first one is looked up.
    cloud.http = { MockResponse().setBody("""{"voices":[{"voice_id":"V9"}]}""") }
    val pcm = Base64.getEncoder().encodeToString(Cloud.PCM)
    // Any binary frame, which is caller audio, is answered with a final transcript. A
    // text-to-speech message that closes a context gets one audio chunk and a final marker for
    // that same context id.
    cloud.answer = { path, ws, m ->
      if (m is ByteString) {
        ws.send("""{"type":"Results","channel":{"alternatives":[{"transcript":"What time is it?"}]},"is_final":true,"speech_final":true}""")
      } else if (path == "/v1/text-to-speech/V9/multi-stream-input" && "close_context" in m as String) {
        val ctx = JSONObject(m).getString("context_id")
        ws.send("""{"audio":"$pcm","contextId":"$ctx"}""")
        ws.send("""{"isFinal":true,"contextId":"$ctx"}""")
      }
    }
    // Records each written length, so the test can wait on how many writes have happened.
    val played = Got<Int>()
    val sink = object : AudioSink {
      override fun write(pcm: ShortArray, len: Int) = played(len)
      override fun clear() {}
      override fun pause() {}
      override fun resume() {}
      override val queuedMs = 0L
    }
    val session = VoiceSession(RuntimeEnvironment.getApplication(), engine.url("/").toString().trimEnd('/'), "run", "s1", "t1", sink, {}, {})
    session.start { true }
    // The one write is the greeting. Also waiting for !busy makes sure that turn is over before
    // the caller speaks.
    played.await { it.size == 1 && !session.busy }
    // 320 samples of silence are enough, since any audio frame draws the scripted transcript.
    session.pushCallerPcm(ShortArray(320), 320)
    played.await { it.size == 2 && !session.busy }
    session.stop("call ended")

    // Reads recorded requests until the end report. takeRequest gives null after 5 s, which ends
    // the sequence and makes first throw.
    val end = generateSequence { engine.takeRequest(5, TimeUnit.SECONDS) }.first { it.path == "/api/voice/engine/end" }
    val report = JSONObject(end.body.readUtf8())
    assertEquals("call ended", report.getString("reason"))
    // A run with no failures reports no errors key.
    assertFalse(report.toString(), report.has("errors"))
    val lines = report.getJSONArray("transcript")
    assertEquals("agent: Hello, this is Pocket.|user: What time is it?|agent: It is noon.",
      List(lines.length()) { lines.getJSONObject(it).let { l -> l.getString("role") + ": " + l.getString("text") } }.joinToString("|"))
  }
}
