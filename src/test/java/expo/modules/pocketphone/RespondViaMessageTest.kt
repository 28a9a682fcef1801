/*
 * Tests RespondViaMessageService. Each test starts it with the respond-via-message intent, an
 * smsto: URI and EXTRA_TEXT, then reads Robolectric's SmsManager and ContentResolver shadows. From
 * them it checks the number and text sent, whether one or several parts were used, and the row
 * written to the sent box. A proxy ISms binder is registered before every test so SmsManager calls
 * have a service to reach.
 */
package expo.modules.pocketphone

import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IInterface
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class RespondViaMessageTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so the shadow is looked up afresh on every use.
   */
  private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))

  // divideMessage asks the phone's SMS service for the subscription and encoding; Robolectric has
  // none, so a stand-in answers with defaults (subscription 0, no IMS).
  @Before
  fun smsService() {
    @Suppress("UNCHECKED_CAST")
    val isms = Class.forName("com.android.internal.telephony.ISms", true, SmsManager::class.java.classLoader)
      as Class<IInterface>
    // The proxy answers every ISms method. asBinder returns a Binder with the proxy attached as
    // its local interface, int methods return 0, boolean methods return false, and everything else
    // returns null.
    val service = Proxy.newProxyInstance(isms.classLoader, arrayOf(isms)) { self, m, _ ->
      when {
        m.name == "asBinder" -> Binder().apply { attachInterface(self as IInterface, isms.name) }
        m.returnType == Int::class.javaPrimitiveType -> 0
        m.returnType == Boolean::class.javaPrimitiveType -> false
        else -> null
      }
    } as IInterface
    // Registered under the service name "isms", where SmsManager looks it up.
    ShadowServiceManager.addBinderService("isms", isms, service)
  }

  private fun respond(text: String) {
    // startCommand(0, 1) delivers the intent with no flags and start id 1.
    Robolectric.buildService(RespondViaMessageService::class.java).withIntent(
      Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5551234"))
        .putExtra(Intent.EXTRA_TEXT, text)
    ).create().startCommand(0, 1)
  }

  @Test
  fun sendsTheTextAndKeepsItInTheSentBox() {
    respond("Running late")
    val sent = sms.lastSentTextMessageParams
    assertEquals("5551234", sent.destinationAddress)
    assertEquals("Running late", sent.text)
    // single() fails if the service inserted no row or more than one.
    val row = shadowOf(app.contentResolver).insertStatements.single()
    assertEquals(Telephony.Sms.Sent.CONTENT_URI, row.uri)
    assertEquals("Running late", row.contentValues.getAsString(Telephony.Sms.BODY))
    assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, row.contentValues.getAsInteger(Telephony.Sms.TYPE))
  }

  @Test
  fun sendsALongTextInParts() {
    // Four copies of a 54-character sentence give 216 characters, more than the 160 one
    // GSM-encoded SMS holds.
    val text = "Running late, the train is stuck outside the station. ".repeat(4)
    respond(text)
    val parts = sms.lastSentMultipartTextMessageParams.parts
    assertTrue(parts.size > 1)
    // Joined back together, the parts must equal the text, with nothing lost or repeated.
    assertEquals(text, parts.joinToString(""))
    // The single-message send must not have been used for the long text.
    assertNull(sms.lastSentTextMessageParams)
  }
}
