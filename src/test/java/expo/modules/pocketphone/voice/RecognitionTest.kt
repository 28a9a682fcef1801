/*
 * Feeds Recognition the real SileroVad on synthetic audio, plus a scripted recognizer whose events
 * the test emits by hand. It records in order which hooks fire. The one loop serves as both
 * executors, and the test pushes audio through that loop, so VAD results and transcripts are
 * handled on the same thread.
 */
package expo.modules.pocketphone.voice

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The real VAD on synthetic audio and a scripted recognizer; the hooks log what reaches them. */
@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
  private val loop = Executors.newSingleThreadScheduledExecutor()
  private val vad = SileroVad(RuntimeEnvironment.getApplication())
  private val got = LinkedBlockingQueue<String>()
  /**
   * What onEndOfTurn returns; false leaves the turn unconsumed.
   */
  @Volatile private var consume = true
  /**
   * Captured when Recognition opens its stream, so the tests can emit recognizer events directly.
   */
  private lateinit var emit: (SttEvent) -> Unit
  private val stt = object : Stt {
    override val label = "s"
    override fun stream(onEvent: (SttEvent) -> Unit): SttStream {
      emit = onEvent
      return object : SttStream {
        override fun push(pcm: ShortArray, len: Int) {}
        override fun flush() {}
        override fun close() {}
      }
    }
  }
  private val hooks = object : Recognition.Hooks {
    override fun onInterimTranscript(text: String, language: String?) {}
    override fun onFinalTranscript(text: String, language: String?, speaking: Boolean) {}
    override fun onStartOfSpeech(ev: SileroVad.Event) { got += "start" }
    override fun onEndOfSpeech(ev: SileroVad.Event) { got += "end" }
    override fun onVadInferenceDone(ev: SileroVad.Event) {}
    override fun onPreemptiveGeneration(transcript: String, confidence: Double, startedSpeakingAt: Long?) { got += "early $transcript" }
    override fun onEndOfTurn(info: Recognition.EndOfTurn): Boolean = consume.also { got += "turn ${info.transcript}" }
    override fun onSttError(message: String) {}
  }
  /**
   * The same loop is passed for both executors, and start opens the recognizer stream.
   */
  private val rec = Recognition(loop, loop, vad, stt, null, hooks, log = {}).also { it.start() }

  @After fun stop() { rec.close(); vad.close(); loop.shutdownNow() }

  /**
   * Waits up to 3 s and returns null if nothing arrived.
   */
  private fun next() = got.poll(3, SECONDS)

  @Test fun finalsMakeTurnsAndAnUnconsumedTurnJoinsTheNext() {
    consume = false
    // A blank final makes no turn.
    emit(SttEvent.Final(" ", null, 1.0))
    emit(SttEvent.Preflight("book a table", "en", 0.8))
    emit(SttEvent.Final("book a table", "en", 0.9))
    assertEquals("early book a table", next())
    // A preflight and a final with the same words give one early reply and one turn.
    assertEquals("turn book a table", next())
    consume = true
    emit(SttEvent.Final("for two", "en", 0.9))
    // The unconsumed "book a table" is joined before "for two", in the early reply and in the
    // turn.
    assertEquals("early book a table for two", next())
    assertEquals("turn book a table for two", next())
    // Nothing else is queued afterwards.
    assertNull(got.poll(300, MILLISECONDS))
  }

  @Test fun aFinalWhileTheCallerTalksWaitsForTheEndOfSpeech() {
    // 1.5 s of voice at 16 kHz starts speech.
    loop.submit { rec.push(voiced(24_000), 24_000) }.get()
    assertEquals("start", next())
    emit(SttEvent.Final("I need a taxi", "en", 0.9))
    assertEquals("early I need a taxi", next())
    // While the caller is still talking, the final makes an early reply but no turn.
    assertNull(got.poll(500, MILLISECONDS))
    // One second of silence ends speech, and only then is the turn made.
    loop.submit { rec.push(ShortArray(16_000), 16_000) }.get()
    assertEquals("end", next())
    assertEquals("turn I need a taxi", next())
  }
}
