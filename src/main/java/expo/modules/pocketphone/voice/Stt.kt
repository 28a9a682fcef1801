package expo.modules.pocketphone.voice

/**
 * Streaming speech-to-text engine: open a stream and receive transcript events
 * through `onEvent`.
 */
internal interface Stt {
  fun stream(onEvent: (SttEvent) -> Unit): SttStream

  /**
   * No-op by default; implementations holding resources override it.
   */
  fun close() {}

  val label: String
}
