package expo.modules.pocketphone.voice

/** An open synthesis stream. */
interface TtsStream {
  /** Queue more text. */
  fun pushText(text: String)

  /** Insert a break so already-queued text is synthesized as its own chunk. */
  fun flush()

  /** Finish the stream. */
  fun end()

  /** Stop the stream immediately. */
  fun cancel()
}
