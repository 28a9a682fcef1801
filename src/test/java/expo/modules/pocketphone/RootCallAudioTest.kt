/*
 * Tests RootCallAudio against a MockWebServer whose WebSocket upgrade is answered by a Relay.
 * `session()` starts the audio, waits for the relay to receive "start" and then for `running` to
 * turn true. The tests check AudioManager: the speakerphone follows `setRootSpeaker`, and the mic
 * stays muted while a session runs and is unmuted after stop or a close from the relay. Before
 * each test, caller audio comes from a shadow AudioRecord source and a telephony output device is
 * added.
 */
package expo.modules.pocketphone

import android.media.AudioDeviceInfo
import android.media.AudioManager
import expo.modules.kotlin.ModuleHost
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RootCallAudioTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()
  private val audio = app.getSystemService(AudioManager::class.java)

  @Before
  fun setUp() {
    callerSpeaks()
    // The manifest's permissions are granted and the phone exposes its call's output; no root
    // helper can start on this host.
    shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_TELEPHONY).build(), false)
  }

  @After
  fun tearDown() { RootCallAudio.stop(); ShadowAudioRecord.clearSource(); server.shutdown() }

  private fun session() {
    val relay = Relay()
    server.enqueue(MockResponse().withWebSocketUpgrade(relay))
    RootCallAudio.start(app, server.url("/relay").toString())
    relay.next("start")
    // `until` polls every 20 ms and throws after 10 s.
    until { RootCallAudio.running }
  }

  @Test
  fun probeReportsWhatTheLineCanDoAndTheSpeakerSettingRoutesTheCall() {
    val host = ModuleHost(PocketPhoneModule(), app)
    val before = host.call("rootAudioProbe") as Map<*, *>
    // Before any session, speaker and running both report false.
    assertEquals(listOf(false, false), listOf("speaker", "running").map { before[it] })
    // The speaker setting is made before the session starts, and the probe after the start reports
    // it along with the routing.
    host.call("setRootSpeaker", true)
    session()
    val probe = host.call("rootAudioProbe") as Map<*, *>
    assertEquals(listOf(true, true, true, true), listOf("canHear", "canSpeak", "speaker", "running").map { probe[it] })
    assertTrue(audio.isSpeakerphoneOn)
    assertFalse(audio.isMicrophoneMute)
  }

  @Test
  fun withoutTheSpeakerTheAgentGoesIntoTheCallWithTheMicMutedUntilStop() {
    session()
    assertFalse(audio.isSpeakerphoneOn)
    assertTrue(audio.isMicrophoneMute)
    RootCallAudio.stop()
    assertFalse(audio.isMicrophoneMute)
  }

  @Test
  fun aCloseFromTheRelayEndsTheSessionAndGivesBackTheMic() {
    // Covers both ways in: start directly, or prepare the URL first and activate only after the
    // relay has seen "start".
    for (prepared in listOf(false, true)) {
      val relay = Relay()
      server.enqueue(MockResponse().withWebSocketUpgrade(relay))
      val url = server.url("/relay").toString()
      if (prepared) RootCallAudio.prepare(url) else RootCallAudio.start(app, url)
      relay.next("start")
      if (prepared) RootCallAudio.activate(app)
      until { RootCallAudio.running }
      assertTrue(audio.isMicrophoneMute)
      // A normal close (code 1000) from the relay side; Relay's onClosing waits 100 ms before
      // answering the phone's own close.
      relay.ws.close(1000, null)
      // The session has 1.5 s to notice the close and stop.
      until(within = 1500) { !RootCallAudio.running }
      assertFalse(audio.isMicrophoneMute)
    }
  }
}
