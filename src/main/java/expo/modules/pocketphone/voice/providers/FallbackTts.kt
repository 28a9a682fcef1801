package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Tts
import expo.modules.pocketphone.voice.TtsEvent
import expo.modules.pocketphone.voice.TtsStream

/**
 * Tries [engines] in order; on a recoverable failure it fails over to the next provider
 * and replays the text pushed so far in this stream, with its flush points.
 */
class FallbackTts(
  private val engines: List<Tts>,
  private val names: List<String>,
  private val onSwitch: (String) -> Unit,
) : Tts {
  override val label = "fallback.TTS"

  // The engine used for the NEXT stream — advances on failure so a failed engine isn't
  // retried every stream.
  @Volatile
  private var index = 0

  override fun prewarm() = engines.getOrNull(index)?.prewarm() ?: Unit

  override fun stream(onEvent: (TtsEvent) -> Unit): TtsStream {
    return object : TtsStream {
      private val text = StringBuilder()
      // These are text lengths at each flush, used to replay flush points. For example, "Hi",
      // flush, "there" gives text "Hithere" and flushes [2], which replays as "Hi", flush,
      // "there".
      private val flushes = mutableListOf<Int>()
      private var ended = false
      private var cancelled = false
      // tried is fixed per stream at creation. index is shared, so a failure here moves later
      // streams to the next engine too.
      private var tried = index

      private var current: TtsStream = open(tried)

      private fun open(i: Int): TtsStream =
        engines[i].stream { event ->
          if (cancelled || i != tried) return@stream
          if (
            event is TtsEvent.Error && event.recoverable && i + 1 < engines.size
          ) {
            onSwitch(
              "${names[i]} TTS: ${event.message.substringAfter(": ")}; switched to the next voice",
            )
            index = i + 1
            // tried is set before opening, so the new engine's events pass the i != tried check
            // and the failed engine's late events are dropped.
            tried = index
            current = open(tried)
            var from = 0
            for (to in flushes) {
              current.pushText(text.substring(from, to))
              current.flush()
              from = to
            }
            if (from < text.length) current.pushText(text.substring(from))
            // If end already ran, the replacement must be ended here, since end() returns early
            // once ended is set.
            if (ended) current.end()
            engines.getOrNull(index)?.prewarm()
          } else {
            onEvent(event)
          }
        }

      override fun pushText(t: String) {
        if (ended) return
        text.append(t)
        current.pushText(t)
      }

      override fun flush() {
        if (ended) return
        flushes.add(text.length)
        current.flush()
      }

      override fun end() {
        if (ended) return
        ended = true
        current.end()
      }

      override fun cancel() {
        cancelled = true
        ended = true
        current.cancel()
      }
    }
  }

  override fun close() = engines.forEach { it.close() }
}
