/*
 * Checks FallbackStt and FallbackTts against scripted engines: each test raises an engine's events
 * by hand and reads the log of calls that each stream received. A recoverable error switches
 * engines and logs a notice naming the engine's label, and events from the engine left behind are
 * ignored. STT hands only later audio to the next engine, while TTS replays every text, flush and
 * end.
 */
package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Stt
import expo.modules.pocketphone.voice.SttEvent
import expo.modules.pocketphone.voice.SttStream
import expo.modules.pocketphone.voice.Tts
import expo.modules.pocketphone.voice.TtsEvent
import expo.modules.pocketphone.voice.TtsStream
import org.junit.Assert.assertEquals
import org.junit.Test

/** Scripted engines: each stream logs what it is given, and the test raises its events. */
class FallbackTest {
  private val log = mutableListOf<String>()

  private inner class Engine(val name: String) : Stt, Tts {
    override val label = name
    // Replaced on each stream() call, so it raises events on the engine's latest stream.
    var emit: (Any) -> Unit = {}
    override fun close() {}
    override fun stream(onEvent: (SttEvent) -> Unit): SttStream {
      emit = { onEvent(it as SttEvent) }
      return object : SttStream {
        override fun push(pcm: ShortArray, len: Int) { log += "$name push $len" }
        override fun flush() {}
        override fun close() { log += "$name close" }
      }
    }
    override fun stream(onEvent: (TtsEvent) -> Unit): TtsStream {
      emit = { onEvent(it as TtsEvent) }
      return object : TtsStream {
        override fun pushText(text: String) { log += "$name text $text" }
        override fun flush() { log += "$name flush" }
        override fun end() { log += "$name end" }
        override fun cancel() {}
      }
    }
  }

  @Test fun sttMovesOnOnlyForARecoverableError() {
    val a = Engine("A"); val b = Engine("B"); val got = mutableListOf<String>()
    val s = FallbackStt(listOf<Stt>(a, b), listOf("A", "B")) { log += it }.stream {
      got += (it as? SttEvent.Final)?.text ?: (it as SttEvent.Error).message
    }
    s.push(ShortArray(4), 4)
    // "A: socket dropped" becomes the notice "A STT: socket dropped": the engine's own "A: " gives
    // way to the label and the kind.
    a.emit(SttEvent.Error("A: socket dropped", true))
    // This arrives after the switch and must not reach the caller.
    a.emit(SttEvent.Final("late", null, 1.0))
    // Audio pushed before the switch is not replayed to B.
    s.push(ShortArray(2), 2)
    b.emit(SttEvent.Final("hello", "en", 0.9))
    // On the last engine a recoverable error has nowhere to go, so it passes through to the
    // caller.
    b.emit(SttEvent.Error("B: quota", true))
    assertEquals(listOf("A push 4", "A STT: socket dropped; switched to the next provider", "A close", "B push 2"), log)
    assertEquals(listOf("hello", "B: quota"), got)
  }

  @Test fun ttsReplaysPendingTextOnTheNextVoice() {
    val a = Engine("A"); val b = Engine("B"); val got = mutableListOf<Any>()
    val tts = FallbackTts(listOf<Tts>(a, b), listOf("A", "B")) { log += it }
    val s = tts.stream { got += it }
    s.pushText("Hi"); s.flush(); s.pushText("there"); s.end()
    // Unrecoverable, so A stays in use.
    a.emit(TtsEvent.Error("A: 429 busy", false))
    a.emit(TtsEvent.Error("A: 503", true))
    a.emit(TtsEvent.Done)
    b.emit(TtsEvent.Done)
    assertEquals(listOf("A text Hi", "A flush", "A text there", "A end", "A TTS: 503; switched to the next voice",
      "B text Hi", "B flush", "B text there", "B end"), log)
    assertEquals(2, got.size)
    // Later streams start on the voice that worked.
    tts.stream {}.pushText("next")
    // The switch outlasts the stream.
    assertEquals("B text next", log.last())
  }
}
