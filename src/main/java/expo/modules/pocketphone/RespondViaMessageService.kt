package expo.modules.pocketphone

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Handles "respond via message" requests: sends the intent's text to the
 * number in its data, then stops.
 */
class RespondViaMessageService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // For "smsto:5551234?body=hi" this yields "5551234", because the scheme and query are dropped.
    val number = intent?.data?.schemeSpecificPart?.substringBefore('?')
    val body = intent?.getStringExtra(Intent.EXTRA_TEXT)
    if (!number.isNullOrBlank() && !body.isNullOrBlank()) {
      runCatching { SmsStore.send(this, number, body) }
        .onFailure { android.util.Log.w("PocketSms", "reply to $number not sent", it) }
    }
    // Stops even when nothing was sent. START_NOT_STICKY avoids a restart with a null intent.
    stopSelf(startId)
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
