package expo.modules.pocketphone

import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RespondViaMessageTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))

  private fun respond(text: String) {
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
    val row = shadowOf(app.contentResolver).insertStatements.single()
    assertEquals(Telephony.Sms.Sent.CONTENT_URI, row.uri)
    assertEquals("Running late", row.contentValues.getAsString(Telephony.Sms.BODY))
    assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, row.contentValues.getAsInteger(Telephony.Sms.TYPE))
  }

  @Test
  fun sendsALongTextInParts() {
    val text = "Running late, the train is stuck outside the station. ".repeat(4)
    respond(text)
    val parts = sms.lastSentMultipartTextMessageParams.parts
    assertTrue(parts.size > 1)
    assertEquals(text, parts.joinToString(""))
    assertNull(sms.lastSentTextMessageParams)
  }
}
