package expo.modules.pocketphone

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function2

/**
 * Mutes or unmutes the call. Requires the Pocket in-call service.
 */
public class SetMutedPromiseFunction : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val muted = args[0] as Boolean
    // With no registered service this throws before mute is called, leaving mute untouched.
    val svc = CallRegistry.service ?: throw Exception("Pocket isn't the default phone app")
    svc.mute(muted)
    promise.resolve(mapOf("muted" to muted))
  }
}
