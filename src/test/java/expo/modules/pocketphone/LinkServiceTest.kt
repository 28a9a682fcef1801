/*
 * Runs LinkService against the shadowed adapter and a MockWebServer that acts as both the backend
 * and the relay. Each test instance pairs and enables the line and starts the service; answer()
 * then rings a FakeCall, waits until it is answered, makes it active and waits for the relay's
 * start event. Tests push adapter frames into incoming and agent messages through ws, then check
 * what reaches the relay queue and what sent() shows went to the adapter.
 */
package expo.modules.pocketphone

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telecom.Call
import android.util.Base64
import expo.modules.kotlin.ModuleHost
import expo.modules.pocketphone.ShadowLinkUsb.Companion.await
import expo.modules.pocketphone.ShadowLinkUsb.Companion.frame
import expo.modules.pocketphone.ShadowLinkUsb.Companion.incoming
import expo.modules.pocketphone.ShadowLinkUsb.Companion.le
import expo.modules.pocketphone.ShadowLinkUsb.Companion.pcmAt
import expo.modules.pocketphone.ShadowLinkUsb.Companion.sent
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLinkUsb::class])
class LinkServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val relay = LinkedBlockingQueue<JSONObject>()
  /**
   * Set on the server's thread in onOpen and read on the test thread.
   */
  @Volatile private var ws: WebSocket? = null
  private val server = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
      // The relay path is matched first; the session check comes next because the branch after it
      // reads the request body.
      override fun dispatch(request: RecordedRequest): MockResponse = when {
        request.path == "/relay" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
          override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }
          override fun onMessage(webSocket: WebSocket, text: String) { relay += JSONObject(text) }
          override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        })
        request.path!!.endsWith("session") -> MockResponse().setBody("""{"config":{"stt":{"provider":"device"}}}""")
        "incoming" in request.body.readUtf8() -> MockResponse().setBody("""{"answer":true}""")
        else -> MockResponse().setBody(open)
      }
    }
  }
  private val relayUrl = server.url("/relay")
  private var open = ""
  // The paired, enabled line with the adapter plugged in.
  private val service = ShadowLinkUsb.attach(app).let {
    RootLine.configure(app, server.url("/").toString(), "tok", "u1")
    LinkService.setEnabled(app, true)
    Robolectric.buildService(LinkService::class.java).create().startCommand(0, 1)
  }

  /**
   * The service goes first so it stops using the socket and the server before they close.
   */
  @After
  fun tearDown() { service.destroy(); ws?.close(1000, null); server.shutdown() }

  /**
   * n samples all equal to pcm, mu-law encoded; flag 2 is Base64.NO_WRAP, keeping the payload on
   * one line inside the JSON.
   */
  private fun media(n: Int, pcm: Int) = Base64.encodeToString(Mulaw.encode(ShortArray(n) { pcm.toShort() }, n), 2)

  /**
   * Every agent message carries 160 samples, 20 ms at 8 kHz, even clear and end.
   */
  private fun agent(event: String, pcm: Int = 0) =
    ws!!.send("""{"event":"$event","media":{"payload":"${media(160, pcm)}"}}""")

  // Rings, waits out the ring, goes ACTIVE; the relay sees the stream start.
  private fun answer(reply: String) = FakeCall(Call.STATE_RINGING).also { f ->
    open = reply
    LinkService.onRinging(f.call, "5551234", false)
    await(Duration.ofSeconds(7)) { "answerCall" in f.asked }
    shadowOf(f.call).setState(Call.STATE_ACTIVE)
    LinkService.onState(f.call, Call.STATE_ACTIVE)
    // poll returns null after 5 s, so a missing start fails the test here.
    assertEquals("start", relay.poll(5, SECONDS).getString("event"))
  }

  /**
   * Four frame(1, …) blocks of 80 samples of 1000: 320 samples, 640 bytes, the 20 ms at 16 kHz
   * that later checks expect as 160 mu-law bytes on the relay or 640 bytes in the recognizer's
   * pipe.
   */
  private val callerFrame = frame(1, le(1000, 80)).let { it + it + it + it }

  @Test
  fun moduleReachesTheAdapter() {
    val host = ModuleHost(PocketPhoneModule(), app)
    // A status frame from the adapter; the assertions below read it back as firmware 1.0 and
    // routed.
    incoming += frame(2, ByteArray(16).also { it[0] = 2; it[1] = 1 })
    // Waits until the status has been taken in, or linkStatus could report none.
    await { LinkService.link()?.lastStatus != null }
    val st = host.call("linkStatus") as Map<*, *>
    assertEquals(listOf(true, true, true), listOf(st["paired"], st["enabled"], st["running"]))
    assertEquals("1.0", (st["status"] as Map<*, *>)["firmware"])
    assertEquals(true, (st["status"] as Map<*, *>)["routed"])
    assertEquals(true, host.call("linkHid", listOf(1, 255)))
    assertEquals(true, host.call("linkControl", PocketLink.CTRL_FLUSH))
    assertEquals(listOf(listOf(1, 255)), sent(4))
    // The flush's [1] follows a [3] already on sent(3).
    assertEquals(listOf(listOf(3), listOf(1)), sent(3))
  }

  @Test
  fun answersThroughTheAdapterAndRelaysBothWays() {
    val call = answer("""{"streamUrl":"$relayUrl"}""")
    // 20 ms of caller audio goes up as 160 mu-law bytes at 8 kHz.
    incoming += callerFrame
    val up = relay.poll(5, SECONDS)
    assertEquals("media", up.getString("event"))
    assertEquals(media(160, 1000), up.getJSONObject("media").getString("payload"))
    // Not routed: caller audio is dropped and agent audio held; clear flushes the held audio.
    incoming += frame(2, ByteArray(16)) + callerFrame
    await { LinkService.link()?.lastStatus != null }
    agent("media", 2000)
    agent("clear")
    await { listOf(1) in sent(3) }
    incoming += frame(2, ByteArray(16).also { it[0] = 2 })
    // Only once routed does held agent audio play out to the adapter.
    await { LinkService.link()?.lastStatus?.routed == true }
    agent("media", 2000)
    agent("end")
    await { "disconnectCall" in call.asked }
    // One 20 ms frame at 16 kHz, 640 bytes, in chunks of 60.
    assertEquals(List(10) { 60 } + 40, sent(1).map { it.size })
    // The 2000 the agent sent, after one mu-law round trip, is what the adapter must receive in
    // each of the 320 samples.
    val d = Mulaw.decode(Mulaw.encode(shortArrayOf(2000), 1))[0].toInt()
    // Only one frame's worth arrives, so the media sent before clear was dropped, not played.
    assertEquals(le(d, 320).map { it.toInt() and 0xFF }, sent(1).flatten())
    // Nothing more went up: neither the unrouted caller frame nor anything after end.
    assertEquals(null, relay.poll(200, MILLISECONDS))
  }

  @Test
  fun aCloseFromTheRelayEndsTheCall() {
    val call = answer("""{"streamUrl":"$relayUrl"}""")
    ws!!.close(1000, null)
    await(within = 1500) { "disconnectCall" in call.asked }
  }

  @Test
  fun textModeHearsAndSpeaksOnThePhone() {
    // Robolectric has no recognizer otherwise; this resolve entry lets a SpeechRecognizer be
    // created.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
      ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "Rec" } })
    answer("""{"streamUrl":"$relayUrl"}""")
    ws!!.send("""{"event":"mode","text":true}""")
    await { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // The shadow never finishes init by itself, so the test reports success to let speech start.
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    ws!!.send("""{"event":"agent_text","text":"Hello there"}""")
    await { tts.lastSynthesizeToFileText == "Hello there" }
    // The caller's audio goes into the recognizer's pipe; what it hears goes to the relay as text.
    val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    val pipe = rec.lastRecognizerIntent.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE)!!
    incoming += callerFrame
    // 640 bytes is callerFrame as raw 16-bit samples, not mu-law.
    await { pipe.statSize == 640L }
    rec.triggerOnResults(Bundle().apply {
      putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("a table for two"))
    })
    val heard = relay.poll(5, SECONDS)
    assertEquals(listOf("text", "a table for two"), listOf(heard.getString("event"), heard.getString("text")))
  }

  @Test
  fun callTapRecordsBothSides() {
    ModuleHost(PocketPhoneModule(), app).call("setCallTap", true)
    // A ticket runs the call on the phone; this one can't run on-device speech, so the relay takes it.
    val call = answer("""{"ticket":"t","runToken":"r","sessionId":"s","streamUrl":"$relayUrl"}""")
    incoming += callerFrame
    assertEquals("media", relay.poll(5, SECONDS).getString("event"))
    agent("media", 2000)
    agent("end")
    await { "disconnectCall" in call.asked }
    val dir = File(app.filesDir, "calltap").listFiles()!!.single()
    // caller.pcm holds the 320 samples at 16 kHz, as received from the adapter.
    assertArrayEquals(le(1000, 320), File(dir, "caller.pcm").readBytes())
    // 640 bytes is one 20 ms frame at 16 kHz, from the agent's 160 samples at 8 kHz.
    assertEquals(640L, File(dir, "bot.pcm").length())
  }

  @Test
  fun aTicketCallHandedToTheRelayPlaysTheAgentAtOneFramePer20Ms() {
    // A second pacer would come from a race with the relay's open, so three calls are handed over.
    repeat(3) {
      pcmAt.clear()
      val call = answer("""{"ticket":"t","runToken":"r","sessionId":"s","streamUrl":"$relayUrl"}""")
      // 10 frames of the agent in one message: one pacer takes at least 8 rounds from the first to the last.
      ws!!.send("""{"event":"media","media":{"payload":"${media(1600, 2000)}"}}""")
      await { pcmAt.size == 10 }
      // 159,000,000 is 8 × 20 ms in nanoseconds less 1 ms; two pacers sharing the frames would
      // finish sooner.
      assertTrue(pcmAt.last() - pcmAt.first() >= 159_000_000L)
      agent("end")
      await { "disconnectCall" in call.asked }
    }
  }
}
