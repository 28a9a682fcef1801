/*
 * Lets one on-device DeviceSpeech serve as both a speech recognizer and a speech synthesizer.
 * Recognized text goes to whichever STT stream is open, as a Final event with confidence 1.0.
 * Synthesis callbacks carry no turn identity, so each one is matched to the oldest queued Turn in
 * FIFO order. Each Turn counts its pending synth calls and emits Done once it has ended, is not
 * cancelled and has nothing left pending.
 */
package expo.modules.pocketphone.voice.providers

import android.content.Context
import expo.modules.pocketphone.DeviceSpeech
import expo.modules.pocketphone.voice.Stt
import expo.modules.pocketphone.voice.SttEvent
import expo.modules.pocketphone.voice.SttStream
import expo.modules.pocketphone.voice.Tts
import expo.modules.pocketphone.voice.TtsEvent
import expo.modules.pocketphone.voice.TtsStream
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * On-device Android STT + TTS as one stateful pair, wrapping the existing
 * [DeviceSpeech] utterance-transport.
 */
internal class AndroidSpeech(ctx: Context, private val botTalking: () -> Boolean, log: (String) -> Unit) {

  /**
   * Only the latest STT stream gets results, because a new stream overwrites this listener.
   * Closing a stream nulls it, so any text recognized after that is dropped.
   */
  @Volatile private var heard: ((SttEvent) -> Unit)? = null
  @Volatile private var started = false

  /** Utterances in start order; the FIFO account maps a finished synth call to its turn. */
  private val order = ConcurrentLinkedQueue<Turn>()

  private val device =
    DeviceSpeech(
      ctx,
      { text -> heard?.invoke(SttEvent.Final(text, null, 1.0)) },
      { bytes ->
        val t = order.poll()
        // A Turn is queued once for each speak call. This only pairs audio with the right turn if
        // callbacks arrive in the same order as the speak calls, and a callback with an empty
        // queue is ignored.
        if (t != null) {
          t.outstanding.decrementAndGet()
          // A cancelled turn still takes its queue slot and lowers its count, which keeps later
          // turns aligned. It sends no audio, and neither does an empty result.
          if (!t.cancelled && bytes.isNotEmpty()) {
            val ss = Net.bytesToPcm(bytes)
            t.onEvent(TtsEvent.Audio(ss, ss.size))
          }
          t.check()
        }
      },
      log,
    )

  // Recognizer and synthesizer come up together on first use by either side.
  private fun ensureStarted() {
    if (!started) { started = true; device.start() }
  }

  val stt: Stt =
    object : Stt {
      override val label = "android.STT"

      override fun stream(onEvent: (SttEvent) -> Unit): SttStream {
        heard = onEvent
        ensureStarted()
        return object : SttStream {
          override fun push(pcm: ShortArray, len: Int) {
            // Whether the bot is talking is sampled fresh for every chunk fed.
            device.feed(Net.pcmToBytes(pcm, len), botTalking())
          }

          override fun flush() {}

          override fun close() { heard = null }
        }
      }

      // The device is shared, so closing the STT side also stops synthesis.
      override fun close() { device.close() }
    }

  val tts: Tts =
    object : Tts {
      override val label = "android.TTS"

      override fun prewarm() = ensureStarted()

      override fun stream(onEvent: (TtsEvent) -> Unit): TtsStream {
        ensureStarted()
        return Turn(onEvent)
      }
    }

  private inner class Turn(val onEvent: (TtsEvent) -> Unit) : TtsStream {
    @Volatile var cancelled = false
    @Volatile var ended = false
    val outstanding = AtomicInteger(0)
    private val done = AtomicBoolean(false)

    override fun pushText(text: String) {
      // Blank text is skipped so that no queue entry is left waiting for a callback that speak
      // might never produce.
      if (ended || text.isBlank()) return
      outstanding.incrementAndGet()
      // The turn is enqueued before speak is called, so a fast callback cannot find the queue
      // empty.
      order.add(this)
      device.speak(text)
    }

    /**
     * If end is called with nothing pending, Done fires at once through check.
     */
    override fun end() { if (!ended) { ended = true; check() } }

    /**
     * Cancel never leads to Done, because check requires the turn not to be cancelled.
     */
    override fun cancel() { ended = true; cancelled = true }

    override fun flush() {}

    fun check() {
      // The compareAndSet keeps Done to a single firing when end and the last callback race each
      // other.
      if (ended && !cancelled && outstanding.get() == 0 && done.compareAndSet(false, true)) {
        onEvent(TtsEvent.Done)
      }
    }
  }
}
