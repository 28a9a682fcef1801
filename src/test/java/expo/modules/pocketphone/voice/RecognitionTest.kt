package expo.modules.pocketphone.voice

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.math.PI
import kotlin.math.sin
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
  @Volatile private var consume = true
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
  private val rec = Recognition(loop, loop, vad, stt, null, hooks, log = {}).also { it.start() }

  @After fun stop() { rec.close(); vad.close(); loop.shutdownNow() }

  private fun next() = got.poll(3, SECONDS)

  @Test fun finalsMakeTurnsAndAnUnconsumedTurnJoinsTheNext() {
    consume = false
    emit(SttEvent.Final(" ", null, 1.0))
    emit(SttEvent.Preflight("book a table", "en", 0.8))
    emit(SttEvent.Final("book a table", "en", 0.9))
    assertEquals("early book a table", next())
    assertEquals("turn book a table", next())
    consume = true
    emit(SttEvent.Final("for two", "en", 0.9))
    assertEquals("early book a table for two", next())
    assertEquals("turn book a table for two", next())
    assertNull(got.poll(300, MILLISECONDS))
  }

  @Test fun aFinalWhileTheCallerTalksWaitsForTheEndOfSpeech() {
    loop.submit { rec.push(voiced(), 24_000) }.get()
    assertEquals("start", next())
    emit(SttEvent.Final("I need a taxi", "en", 0.9))
    assertEquals("early I need a taxi", next())
    assertNull(got.poll(500, MILLISECONDS))
    loop.submit { rec.push(ShortArray(16_000), 16_000) }.get()
    assertEquals("end", next())
    assertEquals("turn I need a taxi", next())
  }

  /** 1.5 s of vowel-like sound: a 120 Hz pulse train through two formant resonators, in 4 Hz syllables. */
  private fun voiced(): ShortArray {
    val f = listOf(730.0 to 1090.0, 270.0 to 2290.0, 530.0 to 1840.0, 300.0 to 870.0)
    val y1 = DoubleArray(2); val y2 = DoubleArray(2)
    var phase = 0.0
    val out = DoubleArray(24_000) { i ->
      val t = i / 16000.0
      phase += 120 / 16000.0
      var x = if (phase >= 1) { phase -= 1; 1.0 } else 0.0
      val v = f[(t * 4).toInt() % 4]
      for (k in 0..1) {
        val r = 0.98
        val y = x + 2 * r * kotlin.math.cos(2 * PI * (if (k == 0) v.first else v.second) / 16000) * y1[k] - r * r * y2[k]
        y2[k] = y1[k]; y1[k] = y; x = y
      }
      x * (0.3 + 0.7 * sin(PI * ((t * 4) % 1)))
    }
    val peak = out.maxOf { kotlin.math.abs(it) }
    return ShortArray(out.size) { (out[it] / peak * 12000).toInt().toShort() }
  }
}
