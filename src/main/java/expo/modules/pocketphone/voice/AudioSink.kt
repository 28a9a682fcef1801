package expo.modules.pocketphone.voice

/** Where the agent's 16 kHz speech is played: queued, and paused, resumed or dropped on cue. */
interface AudioSink {
  /** Queues the first len samples of pcm. */
  fun write(pcm: ShortArray, len: Int)

  /** Drops everything queued. */
  fun clear()

  /** Holds playout; what is queued stays. */
  fun pause()

  fun resume()

  /** Milliseconds of audio queued and not yet played. */
  val queuedMs: Long
}
