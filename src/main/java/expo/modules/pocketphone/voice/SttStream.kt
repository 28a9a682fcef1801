package expo.modules.pocketphone.voice

/**
 * Streaming speech recognition: PCM16 chunks in, SttEvent results out.
 */
interface SttStream {
  /** Feeds the first len samples of pcm. */
  fun push(pcm: ShortArray, len: Int = pcm.size)

  /** Asks the backend to finish the in-progress utterance. */
  fun flush()

  /**
   * Releases the stream. Finishing an utterance is flush's job, not this one's.
   */
  fun close()
}
