package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Stt
import expo.modules.pocketphone.voice.SttEvent
import expo.modules.pocketphone.voice.SttStream

/** Tries [engines] in order, moving to the next one on a recoverable error. */
internal class FallbackStt(
  private val engines: List<Stt>,
  private val names: List<String>,
  /** Fired with a one-line reason whenever we hop to the next engine. */
  private val onSwitch: (String) -> Unit,
) : Stt {
  override val label = "fallback.STT"

  override fun stream(onEvent: (SttEvent) -> Unit): SttStream {
    var closed = false
    var index = 0
    var current: SttStream? = null

    fun open(i: Int): SttStream = engines[i].stream { ev ->
      if (closed) return@stream
      // Only the engine we're currently on may surface events — otherwise a late error
      // from the engine we already abandoned would reach `onEvent` and kill the session.
      if (i != index) return@stream
      // Only a recoverable error with another engine left triggers a switch. Errors from the last
      // engine always reach onEvent.
      if (ev is SttEvent.Error && ev.recoverable && i + 1 < engines.size) {
        onSwitch("${names[i]} STT: ${ev.message.substringAfter(": ")}; switched to the next provider")
        runCatching { current?.close() }
        // index moves before the new engine opens, so its events pass the i != index check.
        index = i + 1
        current = open(index)
      } else {
        onEvent(ev)
      }
    }

    current = open(0)

    return object : SttStream {
      // Audio goes to whichever engine is current. Audio already given to an abandoned engine is
      // not replayed.
      override fun push(pcm: ShortArray, len: Int) = current!!.push(pcm, len)

      override fun flush() = current!!.flush()

      override fun close() {
        closed = true
        current!!.close()
      }
    }
  }

  override fun close() = engines.forEach { it.close() }
}
