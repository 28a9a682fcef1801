package expo.modules.pocketphone

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log

/** Sends texts and keeps them in the sent box, which the default SMS/phone app must do itself. */
object SmsStore {
  private const val TAG = "PocketSms"

  fun send(context: Context, number: String, body: String) {
    // getSystemService can return null on older builds or phones without telephony.
    @Suppress("DEPRECATION")
    val sms = context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
    val parts = sms.divideMessage(body)
    // A text over one SMS (160 GSM chars, 70 UCS-2) goes in parts that the receiver joins.
    if (parts.size > 1) sms.sendMultipartTextMessage(number, null, parts, null, null)
    else sms.sendTextMessage(number, null, body, null, null)
    // The text is already sent; a provider that refuses the row must not turn that into a failure.
    runCatching {
      context.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, ContentValues().apply {
        put(Telephony.Sms.ADDRESS, number)
        put(Telephony.Sms.BODY, body)
        put(Telephony.Sms.DATE, System.currentTimeMillis())
        put(Telephony.Sms.READ, 1)
        put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT)
      })
    }.onFailure { Log.w(TAG, "sent box not updated", it) }
  }
}
