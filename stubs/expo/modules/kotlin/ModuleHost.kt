// Stand-in for the host side of Expo's runtime (the app's JavaScript, which does not run on a
// JVM): it attaches a module to an AppContext, runs OnCreate, calls AsyncFunctions by name with
// JSON-like arguments and waits for their promise, receives events, and runs OnDestroy.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class ModuleHost(
  module: Module,
  context: Context,
  activity: Activity? = null,
  onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
) {
  val definition = module.run {
    _appContext = AppContext(context, activity, onEvent)
    definition()
  }

  init { definition.onCreate() }

  /** Calls [name] as JavaScript would; returns what it resolves, throws [Rejected] when it rejects. */
  fun call(name: String, vararg args: Any?): Any? {
    val function = definition.functions[name] ?: throw Rejected("ERR_NO_FUNCTION", "No function '$name'")
    val settled = CompletableFuture<Any?>()
    function.call(args.toList(), object : Promise {
      override fun resolve(value: Any?) { settled.complete(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) {
        settled.completeExceptionally(Rejected(code, message))
      }
    })
    return try { settled.get(60, TimeUnit.SECONDS) } catch (e: ExecutionException) { throw e.cause!! }
  }

  fun destroy() = definition.onDestroy()

  class Rejected(override val code: String, message: String?) : CodedException(message)
}
