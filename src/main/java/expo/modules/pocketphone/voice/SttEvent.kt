/*
 * Defines what a streaming recognizer reports: transcripts with an optional language, speech start
 * and end markers, and errors marked recoverable or not.
 */
package expo.modules.pocketphone.voice

sealed class SttEvent {
  class Preflight(val text: String, val language: String?, val confidence: Double) : SttEvent()
  class Interim(val text: String, val language: String?) : SttEvent()
  class Final(val text: String, val language: String?, val confidence: Double) : SttEvent()
  object StartOfSpeech : SttEvent()
  object EndOfSpeech : SttEvent()
  class Error(val message: String, val recoverable: Boolean) : SttEvent()
}
