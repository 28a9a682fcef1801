package expo.modules.pocketphone.example

import expo.modules.kotlin.ModuleHost
import expo.modules.pocketphone.PocketPhoneModule
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does Expo's part and no more: creates the module on the Robolectric application, reads its
 * definition, and calls the functions listed in a JSON file (example/calls.json, or the file named
 * by -Dcalls=…), printing each result, rejection and event.
 */
@RunWith(RobolectricTestRunner::class)
class PocketPhoneExample {
  @Test
  fun run() {
    val host = ModuleHost(PocketPhoneModule(), RuntimeEnvironment.getApplication()) { name, body ->
      println("  event $name: $body")
    }
    println("module ${host.definition.name}, events ${host.definition.events}")
    println("functions: ${host.definition.functions.keys.joinToString()}")
    val calls = JSONArray(File(System.getProperty("calls") ?: "example/calls.json").readText())
    for (i in 0 until calls.length()) {
      val call = calls.getJSONObject(i)
      val name = call.getString("function")
      val args = plain(call.optJSONArray("args") ?: JSONArray()) as List<*>
      val shown = "$name(${args.joinToString()})"
      try {
        println("$shown -> ${host.call(name, *args.toTypedArray())}")
      } catch (e: ModuleHost.Rejected) {
        println("$shown rejected ${e.code}: ${e.message}")
      }
    }
    host.destroy()
  }

  // JSON as JavaScript hands it over: lists, maps, strings, numbers, booleans and null.
  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    else -> value
  }
}
