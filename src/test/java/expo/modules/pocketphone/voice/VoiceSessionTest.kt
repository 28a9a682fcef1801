/*
 * Runs a whole call on the phone through LinkCallAudio, over the USB shadow. MockWebServer serves
 * the engine endpoints, an OpenAI-style streaming model and a relay websocket. Robolectric's
 * TextToSpeech and SpeechRecognizer shadows play the phone's own speech engines. In one test the
 * model looks up an order and ends the call, and the test checks the engine's end report. In the
 * other, no recognition service is registered, and the call is expected to go to the relay. The
 * helper until pumps the main looper, where the recognizer and TTS callbacks run.
 */
package expo.modules.pocketphone.voice

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import expo.modules.pocketphone.LinkCallAudio
import expo.modules.pocketphone.PocketLink
import expo.modules.pocketphone.ShadowLinkUsb
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLinkUsb::class])
class VoiceSessionTest {
  /**
   * The last request body for each path, kept for the assertions.
   */
  private val seen = ConcurrentHashMap<String, String>()
  private val server = MockWebServer()
  private val log = ConcurrentLinkedQueue<String>()
  /**
   * Text frames received on the relay websocket.
   */
  private val relay = LinkedBlockingQueue<String>()
  /**
   * Set by LinkCallAudio's end callback.
   */
  @Volatile private var ended: String? = null

  /** The engine's endpoints and an OpenAI-style model: a tool, then words and end_call, then nothing. */
  private fun answer(path: String, body: String): String = when (path) {
    "/api/voice/engine/session" -> """{"config":{"stt":{"provider":"device"},"tts":{"provider":"device"},
      "greeting":"Hello from Pocket.","llm":{"apiBase":"${server.url("/v1")}","key":"k","model":"m"},
      "tools":[${tool("lookup_order")},${tool("end_call")}]}}"""
    "/api/voice/engine/action" -> """{"result":{"status":"shipped"}}"""
    "/v1/chat/completions" -> {
      val msgs = JSONObject(body).getJSONArray("messages")
      // The model's step is chosen by the last message's tool_call_id. No id yet asks for
      // lookup_order, the result of c1 gets words plus end_call, and anything later gets an empty
      // reply.
      when (msgs.getJSONObject(msgs.length() - 1).optString("tool_call_id")) {
        "" -> sse(call("c1", "lookup_order"))
        "c1" -> sse("""{"content":"It ships today."}""", call("c2", "end_call"))
        else -> sse()
      }
    }
    else -> "{}"
  }

  private fun tool(name: String) = """{"type":"function","function":{"name":"$name","parameters":{"type":"object"}}}"""
  private fun call(id: String, name: String) =
    """{"tool_calls":[{"index":0,"id":"$id","function":{"name":"$name","arguments":"{}"}}]}"""
  /**
   * Each delta is wrapped as a chat chunk. The last one, {},"finish_reason":"stop", closes to
   * {"delta":{},"finish_reason":"stop"} and is followed by [DONE].
   */
  private fun sse(vararg deltas: String) = (deltas.toList() + """{},"finish_reason":"stop"""")
    .joinToString("") { "data: {\"choices\":[{\"delta\":$it}]}\n\n" } + "data: [DONE]\n\n"

  init {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        // The relay path is upgraded to a websocket whose text messages are queued, before any
        // body is read.
        if (request.path == "/relay") return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
          override fun onMessage(webSocket: WebSocket, text: String) { relay += text }
        })
        val body = request.body.readUtf8()
        // A later request to the same path overwrites the earlier one.
        seen[request.path!!] = body
        return MockResponse().setBody(answer(request.path!!, body))
      }
    }
  }

  /** The adapter, opened as LinkService opens it, on the link tests' USB shadow. */
  private val link = ShadowLinkUsb.attach(RuntimeEnvironment.getApplication()).let { um ->
    PocketLink.open(um, PocketLink.find(um)!!, object : PocketLink.Listener {
      override fun onCallerPcm(buf: ByteArray, off: Int, len: Int) {}
      override fun onStatus(status: PocketLink.Status) {}
      override fun onClosed(why: String) {}
    })
  }

  @After
  fun unplug() = link.close()

  @Test
  fun aCallOnThePhoneGreetsRunsAToolAndReportsTheTranscript() {
    val ctx = RuntimeEnvironment.getApplication()
    // DeviceSpeech.supported asks the package manager for a recognition service.
    Shadow.extract<ShadowPackageManager>(ctx.packageManager)
      .addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "Rec" } })
    val audio = LinkCallAudio(ctx, link, { log += it }) { ended = it }
    // No relay URL is given, so the call stays on the phone.
    audio.startLocal(server.url("/").toString().trimEnd('/'), "run", "s1", "t1", null)

    // The TTS engine is created on the main looper, so the looper is pumped until it exists.
    until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
    val tts = Shadow.extract<ShadowTextToSpeech>(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // Synthesis is set to succeed, and init is then reported by hand, after which the greeting
    // gets synthesized.
    tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    until { tts.lastSynthesizeToFileText == "Hello from Pocket." }
    // The private session is read by reflection, so the test can wait until the greeting turn is
    // over.
    val session = LinkCallAudio::class.java.getDeclaredField("session").apply { isAccessible = true }
      .get(audio) as VoiceSession
    until { !session.busy }

    // The caller's words, as the phone's recognizer delivers them.
    Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
      Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Where is my order?")) })
    // The call ends through the model's end_call, and the engine then receives the end report.
    until { ended != null && seen.containsKey("/api/voice/engine/end") }

    // The session request carries the ticket passed to startLocal.
    assertEquals("t1", JSONObject(seen["/api/voice/engine/session"]!!).getString("ticket"))
    val action = JSONObject(seen["/api/voice/engine/action"]!!)
    assertEquals("s1 lookup_order", action.getString("sessionId") + " " + action.getString("name"))
    assertEquals("It ships today.", tts.lastSynthesizeToFileText)
    val report = JSONObject(seen["/api/voice/engine/end"]!!)
    val lines = report.getJSONArray("transcript").let { t ->
      (0 until t.length()).map { t.getJSONObject(it).run { getString("role") + ": " + getString("text") } }
    }
    assertEquals("agent: Hello from Pocket.", lines[0])
    assertTrue(lines.toString(), lines.containsAll(listOf("user: Where is my order?", "tool: lookup_order {}",
      "agent: It ships today.", "tool: end_call {}")))
    // The report names the agent as the reason, and the end callback says the bot ended the call.
    assertEquals("agent", report.getString("reason"))
    assertEquals("bot ended the call", ended)
  }

  @Test
  fun aPhoneWithoutARecognizerHandsTheCallToTheRelay() {
    // Unlike the first test, no recognition service is registered, so the phone cannot hear the
    // caller itself.
    val audio = LinkCallAudio(RuntimeEnvironment.getApplication(), link, { log += it }) { ended = it }
    audio.startLocal(server.url("/").toString().trimEnd('/'), "run", "s1", "t1", server.url("/relay").toString())
    // Waits up to 20 s for the first relay message, and fails with the log on timeout.
    val start = JSONObject(relay.poll(20, TimeUnit.SECONDS) ?: error(log.joinToString("\n")))
    assertEquals("start pocket-link", start.getString("event") + " " + start.getJSONObject("start").getString("client"))
    // The local session was dropped: it reports nothing and ends nothing.
    assertEquals(null, seen["/api/voice/engine/end"] ?: ended)
    // stop ends the relayed call.
    audio.stop()
  }

  /** Runs the main looper (the recognizer and TTS live there) until [ok] holds. */
  private fun until(ok: () -> Boolean) {
    // Allows 30 s, pumping the main looper every 20 ms, and fails with the log if the time runs
    // out.
    val end = System.currentTimeMillis() + 30_000
    while (!ok()) {
      check(System.currentTimeMillis() < end) { log.joinToString("\n") }
      ShadowLooper.idleMainLooper()
      Thread.sleep(20)
    }
    // One last pump runs anything posted while the final check was made.
    ShadowLooper.idleMainLooper()
  }
}
