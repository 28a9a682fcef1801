package expo.modules.pocketphone.voice

import org.json.JSONException

/**
 * Streaming text to speech. Clients push text into a stream, end it at turn end, and cancel it
 * to stop; audio and completion arrive as TtsEvents.
 */
interface Tts {
  val label: String

  /** Open a synthesis stream; onEvent receives its events. */
  fun stream(onEvent: (TtsEvent) -> Unit): TtsStream

  /** Warm the engine before first use. No-op by default. */
  fun prewarm() {}

  /**
   * Releases the engine. The default does nothing, so engines holding no resources need not
   * override it.
   */
  @Throws(JSONException::class)
  fun close() {}
}
