/*
 * Supplies the Expo Promise type as a KType each time it is invoked.
 */
package expo.modules.pocketphone

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object PromiseArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<Promise>()
}
