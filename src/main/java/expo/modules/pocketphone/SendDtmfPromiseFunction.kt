package expo.modules.pocketphone

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function2

/**
 * Sends each character as a DTMF tone on the active call.
 */
public class SendDtmfPromiseFunction : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val digits = args[0] as String
    // Fails before any tone plays when no call is active.
    val call = CallRegistry.active() ?: throw Exception("No active call")
    for (ch in digits) {
      call.playDtmfTone(ch)
      call.stopDtmfTone()
      // Blocks 180 ms per character, so "12#" waits about 540 ms.
      Thread.sleep(180)
    }
    promise.resolve(mapOf("sent" to digits))
  }
}
