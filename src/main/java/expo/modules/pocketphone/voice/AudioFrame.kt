package expo.modules.pocketphone.voice

/** A run of mono 16-bit samples at [sampleRate]. */
class AudioFrame(val samples: ShortArray, val sampleRate: Int) {
  val durationMs: Double get() = samples.size * 1000.0 / sampleRate
}
