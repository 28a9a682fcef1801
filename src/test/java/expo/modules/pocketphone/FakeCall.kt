package expo.modules.pocketphone

import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import java.lang.reflect.Proxy

/**
 * A real android.telecom.Call made through its hidden constructor. Its adapter stands in for
 * telecom and records what the app asks of it ("answerCall", "disconnectCall", ...).
 * Change its state with shadowOf(call).setState(s) and then triggerStateChanged(s).
 */
class FakeCall(state: Int) {
  val asked = mutableListOf<String>()
  val call: Call

  init {
    val aidl = Class.forName("com.android.internal.telecom.IInCallAdapter", true, Call::class.java.classLoader)
    val telecom = Proxy.newProxyInstance(aidl.classLoader, arrayOf(aidl)) { self, m, args ->
      when (m.name) {
        "hashCode" -> System.identityHashCode(self)
        "equals" -> self === args?.get(0)
        "toString" -> "telecom"
        else -> { asked += m.name; null }
      }
    }
    val adapter = InCallAdapter::class.java.getConstructor(aidl).newInstance(telecom)
    call = Call::class.java.getDeclaredConstructor(
      Phone::class.java, String::class.java, InCallAdapter::class.java,
      Int::class.java, String::class.java, Int::class.java
    ).apply { isAccessible = true }.newInstance(null, "TC@1", adapter, state, "expo.modules.pocketphone", 35)
  }
}
