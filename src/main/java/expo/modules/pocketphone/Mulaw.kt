package expo.modules.pocketphone

/** G.711 mu-law, the relay's 8 kHz format. */
object Mulaw {
  private const val BIAS = 0x84
  private const val CLIP = 32635

  fun encode(pcm: ShortArray, len: Int): ByteArray = ByteArray(len) { encode(pcm[it].toInt()) }

  fun decode(ulaw: ByteArray): ShortArray = ShortArray(ulaw.size) { decode(ulaw[it].toInt()) }

  private fun encode(sample: Int): Byte {
    val sign = if (sample < 0) 0x80 else 0
    val magnitude = minOf(if (sample < 0) -sample else sample, CLIP) + BIAS
    // The exponent is the position of the highest set bit above bit 7.
    var exponent = 7
    var mask = 0x4000
    while (exponent > 0 && magnitude and mask == 0) { exponent--; mask = mask shr 1 }
    val mantissa = (magnitude shr (exponent + 3)) and 0x0F
    return (sign or (exponent shl 4) or mantissa).inv().toByte()
  }

  private fun decode(byte: Int): Short {
    val u = byte.inv() and 0xFF
    val exponent = (u shr 4) and 0x07
    val magnitude = ((((u and 0x0F) shl 3) + BIAS) shl exponent) - BIAS
    return (if (u and 0x80 != 0) -magnitude else magnitude).toShort()
  }
}
