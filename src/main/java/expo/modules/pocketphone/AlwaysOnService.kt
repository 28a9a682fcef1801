package expo.modules.pocketphone

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Keeps Pocket's standing note (PocketPresence) up as a foreground service, and takes the note's
 * own actions: repost after a swipe, end the call, turn off.
 */
class AlwaysOnService : Service() {
  override fun onCreate() {
    super.onCreate()
    running = true
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The stop goes first: posting the note again would keep the service in the foreground.
    if (intent?.action == ACTION_STOP) {
      // Cleared now so that a PocketPresence.refresh before onDestroy doesn't repost the note.
      running = false
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }
    if (intent?.action == PocketPresence.ACTION_END_CALL) {
      runCatching { CallRegistry.active()?.disconnect() }
        .onFailure { Log.w("PocketAlwaysOn", "end call failed", it) }
    }
    running = true
    // Every other start (first start, refresh after a swipe, a sticky restart with no intent)
    // posts the current note; startForeground on a foreground service just replaces it.
    startForeground(PocketPresence.NOTIFICATION_ID, PocketPresence.build(this))
    return START_STICKY
  }

  override fun onDestroy() {
    running = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val ACTION_STOP = "expo.modules.pocketphone.ALWAYS_ON_STOP"

    @Volatile var running = false

    fun start(ctx: Context) {
      ctx.startForegroundService(Intent(ctx, AlwaysOnService::class.java))
    }
  }
}
