/*
 * Sets mute through the registered service, fails when none is registered, and returns the flag.
 */
package expo.modules.pocketphone

import kotlin.jvm.functions.Function1

public class SetMutedFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    val muted = args[0] as Boolean
    val svc = CallRegistry.service ?: throw Exception("Pocket isn't the default phone app")
    svc.mute(muted)
    return mapOf("muted" to muted)
  }
}
