package expo.modules.pocketphone.voice

/** Events from a TTS stream: audio chunks, then Done or Error. */
sealed class TtsEvent {
  /**
   * As with SttStream.push, only the first len samples of pcm are meant to be read.
   */
  class Audio(val pcm: ShortArray, val len: Int) : TtsEvent()
  object Done : TtsEvent()
  class Error(val message: String, val recoverable: Boolean) : TtsEvent()
}
