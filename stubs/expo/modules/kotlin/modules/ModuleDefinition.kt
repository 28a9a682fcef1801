// Stand-in for expo-modules-core's module definition DSL (Expo's runtime is the host and does not
// run on a JVM): Name, Events, OnCreate, OnDestroy and typed AsyncFunctions, with the host's side
// of a call: JSON-like arguments converted to the body's parameter types, the result or the
// failure settling a Promise, off the caller's thread.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.Executors
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Builds a module's definition: each typed AsyncFunction records its parameter types, and a call
 * converts the JavaScript arguments to those types, then runs the body on a background thread and
 * settles the Promise with its result or error.
 */
@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class AsyncFunction(
  val name: String,
  private val types: List<KType>,
  private val body: (Array<Any?>, Promise) -> Unit,
) {
  fun call(args: List<Any?>, promise: Promise) {
    val converted = try {
      // Arguments past the declared parameters are never read, so a call with too many still runs
      // here, unlike Expo, which rejects a call with more arguments than the function takes.
      Array(types.size) { convert(args.getOrNull(it), types[it], it) }
    } catch (e: CodedException) { return promise.reject(e) }
    calls.execute {
      try {
        body(converted, promise)
      } catch (e: Throwable) {
        promise.reject((e as? CodedException)?.code ?: "ERR_UNEXPECTED", e.message, e)
      }
    }
  }

  private fun convert(value: Any?, type: KType, index: Int): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw ArgumentException("Argument $index of '$name' can't be null")
    }
    return when (type.classifier as? KClass<*>) {
      Int::class -> (value as? Number)?.toInt()
      Long::class -> (value as? Number)?.toLong()
      Double::class -> (value as? Number)?.toDouble()
      Boolean::class -> value as? Boolean
      String::class -> value as? String
      List::class -> (value as? List<*>)?.let { list ->
        val item = type.arguments.firstOrNull()?.type
        if (item == null) list else list.mapIndexed { i, v -> convert(v, item, i) }
      }
      else -> value
    } ?: throw ArgumentException("Argument $index of '$name' is not a ${type.classifier}")
  }

  class ArgumentException(message: String) : CodedException(message)

  companion object {
    /** Expo runs async functions on a background queue. */
    val calls = Executors.newCachedThreadPool { r -> Thread(r, "expo-async").apply { isDaemon = true } }
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val functions: Map<String, AsyncFunction>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private var events = emptyList<String>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  @PublishedApi internal val functions = LinkedHashMap<String, AsyncFunction>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events = names.toList() }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  @PublishedApi internal fun add(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) {
    // A last parameter of type Promise is not an argument: the body gets the call's promise.
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    val argTypes = if (takesPromise) types.dropLast(1) else types
    functions[name] = AsyncFunction(name, argTypes) { args, promise ->
      // Unit reaches JavaScript as undefined, here null.
      if (takesPromise) body(arrayOf(*args, promise)) else promise.resolve(body(args).takeUnless { it == Unit })
    }
  }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) = add(name, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions)
}
