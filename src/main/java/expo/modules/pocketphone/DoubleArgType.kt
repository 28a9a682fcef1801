/*
 * Supplies the Kotlin type Double as a KType when invoked.
 */
package expo.modules.pocketphone

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object DoubleArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<Double>()
}
