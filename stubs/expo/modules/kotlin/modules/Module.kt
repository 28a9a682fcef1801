// Stand-in for expo-modules-core's Module (Expo's runtime is the host and does not run on a JVM):
// a native module gives its definition, reads its AppContext and sends events to JavaScript.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  internal var _appContext: AppContext? = null
  val appContext: AppContext get() = requireNotNull(_appContext) { "The module isn't attached to an AppContext" }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}
