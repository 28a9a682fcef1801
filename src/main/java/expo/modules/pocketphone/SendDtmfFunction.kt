/*
 * Plays each character of the first argument as a DTMF tone on the active call.
 */
package expo.modules.pocketphone

import kotlin.jvm.functions.Function1

public class SendDtmfFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    val digits = args[0] as String
    val call = CallRegistry.active() ?: throw Exception("No active call")
    for (ch in digits) {
      call.playDtmfTone(ch)
      call.stopDtmfTone()
      // Blocks the calling thread 180 ms per character.
      Thread.sleep(180)
    }
    return mapOf("sent" to digits)
  }
}
