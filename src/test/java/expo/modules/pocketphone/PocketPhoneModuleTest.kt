/*
 * Drives PocketPhoneModule by function name through ModuleHost. It checks that a pairing made with
 * rootLinePair shows in rootLineStatus, and that an exception from a bridge reaches the caller as
 * a Rejected carrying its code and message.
 */
package expo.modules.pocketphone

import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PocketPhoneModuleTest {
  private val host = ModuleHost(PocketPhoneModule(), RuntimeEnvironment.getApplication())

  @Test
  fun callsReachTheirClassesAndFailuresComeBackAsRejections() {
    host.call("rootLinePair", "https://pocket.test/", "tok", "u1")
    val status = host.call("rootLineStatus") as Map<*, *>
    assertEquals(true, status["paired"])
    // The trailing slash given to rootLinePair is gone from the reported baseUrl.
    assertEquals("https://pocket.test", status["baseUrl"])

    // No WhatsApp on this phone: WhatsAppBridge throws PhoneException, JavaScript sees the rejection.
    val rejected = runCatching { host.call("whatsAppOpenChat", null, "15551234567", "hi") }.exceptionOrNull()
    // PhoneException surfaces as the code ERR_PHONE, with its message passed through unchanged.
    assertEquals("ERR_PHONE", (rejected as ModuleHost.Rejected).code)
    assertEquals("WhatsApp is not installed", rejected.message)
  }
}
