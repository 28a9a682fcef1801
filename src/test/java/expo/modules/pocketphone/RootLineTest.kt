/*
 * Tests the root line end to end. A call handed to PocketInCallService makes RootLine ask the
 * server whether to answer, open a line, wait out the ring on the main looper and answer through
 * Telecom. Once the call is active, RootCallAudio sends caller audio as mu-law to a Relay
 * WebSocket and plays relay media into the call's AudioTrack. Server replies are queued in the
 * order the requests are expected. The helpers here (PlayedTrack, Relay, media, CALLER,
 * callerSpeaks, until) are shared with RootCallAudioTest.
 */
package expo.modules.pocketphone

import android.media.AudioTrack
import android.net.Uri
import android.os.Looper.getMainLooper
import android.telecom.Call
import android.telecom.TelecomManager
import android.util.Base64
import expo.modules.kotlin.ModuleHost
import java.time.Duration
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric drops 16-bit writes; this keeps what is queued in the call's track (flush drops it). */
@Implements(AudioTrack::class)
class PlayedTrack : ShadowAudioTrack() {
  @Implementation
  protected fun native_write_short(a: ShortArray, off: Int, n: Int, format: Int, blocking: Boolean): Int {
    // Returning n tells the writer the whole slice was taken.
    played += a.copyOfRange(off, off + n).toList(); return n
  }
  @Implementation
  override fun flush() { super.flush(); played.clear() }
  /**
   * A synchronized list, because the audio writer thread adds to it while the test reads it.
   */
  companion object { val played: MutableList<Short> = Collections.synchronizedList(mutableListOf()) }
}

/** The relay: keeps what the phone sends and answers its "start" with [onStart]. */
internal class Relay(private vararg val onStart: String) : WebSocketListener() {
  private val got = LinkedBlockingQueue<JSONObject>()
  lateinit var ws: WebSocket
  override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }
  // A relay answers a close after a network's round trip.
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { Thread.sleep(100); webSocket.close(1000, null) }
  override fun onMessage(webSocket: WebSocket, text: String) {
    // Replies to "start" are handed to the socket before "start" is queued, so they are already
    // sent when `next("start")` returns.
    if (JSONObject(text).optString("event") == "start") onStart.forEach { webSocket.send(it) }
    got.add(JSONObject(text))
  }
  fun next(event: String): JSONObject {
    // Events other than the one asked for are discarded. If nothing arrives within 10 s, `poll`
    // returns null and the `!!` throws.
    while (true) got.poll(10, SECONDS)!!.let { if (it.optString("event") == event) return it }
  }
}

/**
 * Builds a relay media event: the samples mu-law encoded, then Base64 without line breaks.
 */
internal fun media(vararg s: Short) = JSONObject().put("event", "media").put("media",
  JSONObject().put("payload", Base64.encodeToString(Mulaw.encode(s, s.size), Base64.NO_WRAP))).toString()

/** The caller says 1000, 1000, … in 20 ms frames; the relay must get it as mu-law. */
internal val CALLER: String = Base64.encodeToString(Mulaw.encode(ShortArray(160) { 1000 }, 160), Base64.NO_WRAP)
internal fun callerSpeaks() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
  override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
    // Sleeping 20 ms per read paces the fake microphone like a live one, and every sample is 1000.
    Thread.sleep(20); a.fill(1000, off, off + n); return n
  }
})
/**
 * Only the payload of the next media event is compared, so the first frame sent must already be a
 * full frame of the caller's audio.
 */
internal fun assertCallerHeard(relay: Relay) =
  assertEquals(CALLER, relay.next("media").getJSONObject("media").getString("payload"))

internal fun until(within: Long = 10_000, what: () -> Boolean) {
  val end = System.currentTimeMillis() + within
  // `check` throws IllegalStateException once `within` ms have passed without `what` becoming
  // true.
  while (!what()) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedTrack::class])
class RootLineTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()
  /**
   * Kept without a trailing slash so that "$base/relay" and the pairing URL are well formed.
   */
  private val base = server.url("/").toString().trimEnd('/')
  private val bound = Robolectric.buildService(PocketInCallService::class.java).create()
  private val service = bound.get()
  private val looper = shadowOf(getMainLooper())

  @Before
  fun setUp() {
    callerSpeaks()
    PlayedTrack.played.clear()
  }

  @After
  fun tearDown() {
    // The registry and the line outlive the test; calls left in them would show in other tests.
    CallRegistry.calls().forEach { service.onCallRemoved(it.second) }
    RootCallAudio.stop(); ShadowAudioRecord.clearSource(); server.shutdown()
    bound.destroy()
  }

  private fun replies(vararg r: Any) = r.forEach {
    // A Relay becomes a WebSocket upgrade; anything else becomes a plain body from its string
    // form.
    server.enqueue(if (it is Relay) MockResponse().withWebSocketUpgrade(it) else MockResponse().setBody("$it"))
  }
  /**
   * Takes the next request within 5 s and returns its body; the `!!` fails the test if none came.
   */
  private fun body() = server.takeRequest(5, SECONDS)!!.body.readUtf8()

  /** Telecom hands the service a call with this number and direction. */
  private fun call(state: Int, number: String?, dir: Int = Call.Details.DIRECTION_INCOMING) = FakeCall(state).also {
    // A null number gives a call with no handle.
    shadowOf(it.call).setDetails(CallDetailsBuilder.newBuilder().setState(state).setCallDirection(dir)
      .setHandle(number?.let { n -> Uri.fromParts("tel", n, null) }).build())
    service.onCallAdded(it.call)
  }
  private fun FakeCall.goes(state: Int) { shadowOf(call).setState(state); shadowOf(call).triggerStateChanged(state) }
  /**
   * Waits until the main looper holds a delayed task, which is the ring wait being scheduled.
   */
  private fun ringWaitSet() = until { looper.nextScheduledTaskTime > Duration.ZERO }

  @Test
  fun answersOnTheServersWordAfterTheRingAndStreams() {
    // Agent audio before the answer is held; a clear drops what is held so far.
    val relay = Relay(media(8), """{"event":"clear"}""", media(-16, 120))
    RootLine.configure(app, base, "tok", "u1")
    replies("""{"answer":true,"reason":"known"}""", """{"streamUrl":"$base/relay"}""", relay)
    val fake = call(Call.STATE_RINGING, "5551234567")
    val incoming = server.takeRequest()
    // Path and authorization header are joined so one assertion checks both.
    assertEquals("/api/voice/line Bearer tok", "${incoming.path} ${incoming.getHeader("authorization")}")
    assertEquals("""{"op":"incoming","number":"5551234567","isContact":false}""", incoming.body.readUtf8())
    assertEquals("""{"op":"open","via":"root","phone":"5551234567","direction":"inbound","mailbox":false}""", body())
    ringWaitSet()
    // After 4 s of the ring wait the call is still not answered; after 7 s in total it is.
    looper.idleFor(4, SECONDS)
    assertEquals(emptyList<String>(), fake.asked)
    looper.idleFor(3, SECONDS)
    assertEquals(listOf("answerCall"), fake.asked)
    fake.goes(Call.STATE_ACTIVE)
    assertCallerHeard(relay)
    until { PlayedTrack.played.isNotEmpty() }
    assertEquals(listOf<Short>(-16, 120), PlayedTrack.played)
    service.onCallRemoved(fake.call)
    // Removing the call makes the phone send "stop" to the relay.
    relay.next("stop")
  }

  @Test
  fun callAudioGoesBothWaysUntilTheAgentEnds() {
    // No stream while ringing: the stream is opened once the call is active (RootCallAudio.start).
    val relay = Relay(media(8, 16))
    RootLine.configure(app, base, "tok", "u1")
    // The open during the ring returns an empty streamUrl, so the stream is only opened later by a
    // second request once the call is active.
    replies("""{"answer":true}""", """{"streamUrl":""}""", """{"streamUrl":"$base/relay"}""", relay)
    val fake = call(Call.STATE_RINGING, "5551234567")
    ringWaitSet()
    looper.idleFor(7, SECONDS)
    fake.goes(Call.STATE_ACTIVE)
    assertCallerHeard(relay)
    until { PlayedTrack.played == listOf<Short>(8, 16) }
    relay.ws.send("""{"event":"clear"}""")
    // The relay's clear flushes the track, and PlayedTrack's flush empties `played`.
    until { PlayedTrack.played.isEmpty() }
    relay.ws.send("""{"event":"end"}""")
    // The main looper is idled on each round so that work posted there in response to "end" can
    // run.
    until { looper.idleFor(300, MILLISECONDS); "disconnectCall" in fake.asked }
    service.onCallRemoved(fake.call)
    relay.next("stop")
  }

  @Test
  fun placesTheAgentsCallAndStreamsItOnceAnswered() {
    val host = ModuleHost(PocketPhoneModule(), app)
    val relay = Relay()
    host.call("rootLinePair", base, "tok", "u1")
    replies("""{"streamUrl":"$base/relay"}""", relay)
    host.call("placeCall", "+1 (555) 123-4567", "book a table", null, null)
    val dialled = shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address
    // The number is dialled exactly as given, with its formatting kept, and is sent the same way
    // in the open request.
    assertEquals("+1 (555) 123-4567", dialled.schemeSpecificPart)
    assertEquals("""{"op":"open","via":"root","phone":"+1 (555) 123-4567","direction":"outbound","purpose":"book a table"}""", body())
    relay.next("start")
    // Telecom's call reports the number in another format (15551234567), and the stream still
    // attaches to it.
    val fake = call(Call.STATE_DIALING, "15551234567", Call.Details.DIRECTION_OUTGOING)
    fake.goes(Call.STATE_ACTIVE)
    assertCallerHeard(relay)
    service.onCallRemoved(fake.call)
    relay.next("stop")
  }

  @Test
  fun aFailedDialClosesItsStreamAndTheRedialGetsAudio() {
    val (first, second) = Relay() to Relay()
    val host = ModuleHost(PocketPhoneModule(), app)
    host.call("rootLinePair", base, "tok", "u1")
    replies("""{"streamUrl":"$base/relay"}""", first, """{"streamUrl":"$base/relay"}""", second)
    host.call("placeCall", "5551234567", null, null, null)
    first.next("start")
    // The dialling call is removed before it becomes active, which must send "stop" on the first
    // stream.
    service.onCallRemoved(call(Call.STATE_DIALING, "5551234567", Call.Details.DIRECTION_OUTGOING).call)
    first.next("stop")
    // The redial's stream opens before the first one's close has come back from the relay.
    host.call("placeCall", "5551234567", null, null, null)
    second.next("start")
    // The redialled call going active must bring audio on the second stream, not the closing first
    // one.
    call(Call.STATE_DIALING, "5551234567", Call.Details.DIRECTION_OUTGOING).goes(Call.STATE_ACTIVE)
    assertCallerHeard(second)
  }

  @Test
  fun onlyOurCallsEndStopsItsAudioEvenWhileTheAudioStarts() {
    val (relay, next) = Relay() to Relay()
    RootLine.configure(app, base, "tok", "u1")
    replies("""{"answer":true}""", """{"streamUrl":"$base/relay"}""", relay, """{"answer":true}""", """{"streamUrl":"$base/relay"}""", next)
    val fake = call(Call.STATE_RINGING, "5551234567")
    ringWaitSet(); looper.idleFor(7, SECONDS)
    fake.goes(Call.STATE_ACTIVE)
    assertCallerHeard(relay)
    // A waiting call that ends leaves ours streaming.
    service.onCallRemoved(call(Call.STATE_DIALING, "5550000000", Call.Details.DIRECTION_OUTGOING).call)
    assertTrue(RootCallAudio.running)
    service.onCallRemoved(fake.call)
    relay.next("stop")
    // The next call ends before its audio is on: the audio stays off.
    val short = call(Call.STATE_RINGING, "5551234567")
    // This time the stream opens during the ring, before the call is active.
    next.next("start")
    ringWaitSet(); looper.idleFor(7, SECONDS)
    // Going active and being removed at once races the audio start, and the 800 ms wait below lets
    // that race finish.
    short.goes(Call.STATE_ACTIVE); service.onCallRemoved(short.call)
    Thread.sleep(800)
    assertFalse(RootCallAudio.running)
    next.next("stop")
  }

  @Test
  fun leavesTheCallAloneWithoutAnAnswerANumberAPairingOrWhenTheLinkTakesIt() {
    // Before RootLine.configure there is no pairing, so the server is not asked.
    val calls = mutableListOf(call(Call.STATE_RINGING, "5551234567"))          // unpaired
    RootLine.configure(app, base, "tok", "u1")
    calls += call(Call.STATE_RINGING, null)                                       // no number
    LinkService.setEnabled(app, true)
    // With LinkService enabled, the Pocket Link takes the call and the server is not asked.
    calls += call(Call.STATE_RINGING, "5551234567")                               // the link answers
    LinkService.setEnabled(app, false)
    replies("""{"answer":false,"reason":"busy"}""")
    calls += call(Call.STATE_RINGING, "5551234567")                               // server says no
    // A 500 status counts as no reply, whatever its body says.
    server.enqueue(MockResponse().setResponseCode(500).setBody("""{"answer":true}"""))
    calls += call(Call.STATE_RINGING, "5551234567")                               // no reply
    // Consumes the two incoming requests, from the busy call and the 500 call.
    body(); body()
    Thread.sleep(500)
    looper.idleFor(10, SECONDS)
    // Only those two calls reached the server, and none of the five calls was answered or
    // disconnected.
    assertEquals(2, server.requestCount)
    assertEquals(emptyList<String>(), calls.flatMap { it.asked })
  }

  @Test
  fun standsDownWhenTheCallerHangsUpDuringTheRing() {
    val relay = Relay()
    RootLine.configure(app, base, "tok", "u1")
    replies("""{"answer":true}""", """{"streamUrl":"$base/relay"}""", relay)
    val fake = call(Call.STATE_RINGING, "5551234567")
    relay.next("start")
    ringWaitSet()
    // The caller hangs up while the ring wait is pending.
    fake.goes(Call.STATE_DISCONNECTED)
    looper.idleFor(7, SECONDS)
    relay.next("stop")
    // Hanging up during the ring sends "stop", and the call is never answered.
    assertEquals(emptyList<String>(), fake.asked)
  }

  @Test
  fun defaultPhoneApp() {
    val host = ModuleHost(PocketPhoneModule(), app)
    // Not the default dialer until Telecom reports this app's package as the default.
    assertEquals(false, host.call("isDefaultDialer"))
    shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
    assertEquals(true, host.call("isDefaultDialer"))
    host.call("requestDefaultDialer")
    val asked = shadowOf(app).nextStartedActivity
    // The request goes through the role manager's request intent for the dialer role.
    assertEquals("android.app.role.action.REQUEST_ROLE", asked.action)
    assertEquals("android.app.role.DIALER", asked.getStringExtra("android.intent.extra.ROLE_NAME"))
  }
}
