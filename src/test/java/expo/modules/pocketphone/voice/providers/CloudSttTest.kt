/*
 * Drives each speech-to-text provider against the local Cloud, which answers each socket by its
 * path, and checks the events the provider raises. hears() pushes 320 silent samples every 20 ms
 * until both the scripted transcript and a recoverable error come back, so each test only scripts
 * the service's frames and checks what is particular to it. The fallback test cuts Deepgram's
 * socket and expects Cartesia to take over with no error reaching the caller.
 */
package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Stt
import expo.modules.pocketphone.voice.SttEvent
import okhttp3.WebSocket
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each speech-to-text provider against its service's protocol, served on this machine. */
@RunWith(RobolectricTestRunner::class)
class CloudSttTest {
  private val cloud = Cloud()

  @After fun stop() = cloud.close()

  /** Audio goes up; [reply] answers it; the transcript and then the service's error come back. */
  private fun hears(stt: Stt, host: String, error: String, reply: (WebSocket) -> Unit): Got<SttEvent> {
    // Only binary frames, which carry the audio, get the scripted reply; text frames such as
    // Azure's config go unanswered.
    cloud.answer = { _, ws, m -> if (m is ByteString) reply(ws) }
    val got = Got<SttEvent>()
    val s = stt.stream(got)
    got.await({ s.push(ShortArray(320)) }) { all ->
      all.any { it is SttEvent.Final && it.text == "Hello there." } &&
        all.any { it is SttEvent.Error && it.recoverable && error in it.message }
    }
    s.close()
    // The first recorded request is the socket upgrade, and its Host header shows that the
    // provider dialed the service's own name, which the hosts file points here.
    assertEquals(host, cloud.server.takeRequest().getHeader("Host"))
    return got
  }

  @Test fun deepgram() {
    val got = hears(DeepgramStt("k", "nova-3", null), "api.deepgram.com", "bad audio") { ws ->
      ws.send("""{"type":"Results","channel":{"alternatives":[{"transcript":"Hello there.","confidence":0.9}]},"is_final":true,"speech_final":true}""")
      ws.send("""{"type":"Error","description":"bad audio"}""")
    }
    // The single speech_final result is bracketed by StartOfSpeech and EndOfSpeech.
    assertEquals(SttEvent.StartOfSpeech, got.all[0])
    // The first alternative's confidence comes through unchanged.
    assertEquals(0.9, (got.all[1] as SttEvent.Final).confidence, 0.0)
    assertEquals(SttEvent.EndOfSpeech, got.all[2])
  }

  @Test fun cartesia() {
    val got = hears(CartesiaStt("k", "ink-2", "en"), "api.cartesia.ai", "too fast") { ws ->
      ws.send("""{"type":"turn.update","transcript":"Hello"}""")
      ws.send("""{"type":"turn.end","transcript":"Hello there."}""")
      ws.send("""{"type":"error","message":"too fast"}""")
    }
    // turn.update becomes an Interim ahead of the turn.end Final.
    assertEquals("Hello", (got.all[1] as SttEvent.Interim).text)
  }

  @Test fun assemblyAi() {
    val got = hears(AssemblyAiStt("k"), "streaming.assemblyai.com", "session expired") { ws ->
      ws.send("""{"type":"Turn","words":[{"text":"hello","confidence":0.8,"start":0,"end":300},{"text":"there","confidence":0.6,"start":300,"end":600}],"end_of_turn":true,"turn_is_formatted":true,"transcript":"Hello there."}""")
      ws.send("""{"type":"Error","error":"session expired"}""")
    }
    // 0.7 is the mean of the word confidences, (0.8 + 0.6) / 2; the tolerance covers
    // floating-point rounding.
    assertEquals(0.7, (got.all[1] as SttEvent.Final).confidence, 1e-9)
  }

  /** Azure answers with Path-headed text frames, and ends a failed session with a close frame. */
  @Test fun azure() {
    val got = hears(AzureStt("k", "eastus", "en-US"), "eastus.stt.speech.microsoft.com", "closed 1011 quota") { ws ->
      ws.send("Path: speech.hypothesis\r\nContent-Type: application/json\r\n\r\n{\"Text\":\"hello\"}")
      ws.send("Path: speech.phrase\r\n\r\n{\"RecognitionStatus\":\"Success\",\"DisplayText\":\"Hello there.\"}")
      // The close frame's code and reason surface as the recoverable error "closed 1011 quota".
      ws.close(1011, "quota")
    }
    assertEquals("StartOfSpeech Interim Final EndOfSpeech", got.all.take(4).joinToString(" ") { it::class.simpleName!! })
    // A speech.config text frame goes up before any audio, and audio frames are binary but carry a
    // Path: audio header.
    assertTrue((cloud.heard[0] as String).startsWith("Path: speech.config"))
    assertTrue((cloud.heard[1] as ByteString).utf8().contains("Path: audio"))
  }

  /** The first service drops its socket; the next one hears what follows. */
  @Test fun fallbackSwitchesToTheNextProvider() {
    cloud.answer = { path, ws, m ->
      if (m is ByteString) {
        // /v1/listen is the path of Deepgram's socket, so only the first provider is cut off.
        if (path == "/v1/listen") cloud.drop(ws)
        else ws.send("""{"type":"turn.end","transcript":"Hello there."}""")
      }
    }
    val switched = Got<String>()
    val got = Got<SttEvent>()
    val s = FallbackStt(listOf(DeepgramStt("k", "nova-3", null), CartesiaStt("k", "ink-2", "en")), listOf("Deepgram", "Cartesia"), switched).stream(got)
    got.await({ s.push(ShortArray(320)) }) { all -> all.any { it is SttEvent.Final && it.text == "Hello there." } }
    s.close()
    // Exactly one switch notice, naming the failed provider's label, and the drop never reaches
    // the caller as an Error.
    assertTrue(switched.all.single().startsWith("Deepgram STT: ") && switched.all[0].endsWith("switched to the next provider"))
    assertTrue(got.all.none { it is SttEvent.Error })
  }
}
