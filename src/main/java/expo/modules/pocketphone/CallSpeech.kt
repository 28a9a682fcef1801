package expo.modules.pocketphone

/** Speech for one call run on the phone itself: hears the caller's audio and speaks text. */
interface CallSpeech {
  /** Phrases still being turned into audio. */
  val rendering: Int
  /** Bytes of caller audio fed in, and how many of them were silence. */
  val fedBytes: Long
  val fedSilent: Long

  fun start()
  /** 16 kHz 16-bit little-endian caller audio; silent chunks are fed as zeros. */
  fun feed(pcm: ByteArray, silent: Boolean)
  fun speak(text: String)
  fun interrupt()
  fun close()
}
