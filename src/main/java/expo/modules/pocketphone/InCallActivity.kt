package expo.modules.pocketphone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The live call screen in its plainest form: who, the call's state, Answer while it rings, End.
 * Built in code so the module ships no layout.
 */
class InCallActivity : Activity() {
  private lateinit var who: TextView
  private lateinit var status: TextView
  private lateinit var answer: Button
  private var shown: Call? = null

  // CallRegistry.onChange belongs to the module, so the screen follows the shown call itself.
  private val callback = object : Call.Callback() {
    override fun onStateChanged(call: Call, state: Int) = refresh()
    override fun onDetailsChanged(call: Call, details: Call.Details) = refresh()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A ringing call has to be answerable from the lock screen.
    setShowWhenLocked(true)
    setTurnScreenOn(true)
    val pad = (24 * resources.displayMetrics.density).toInt()
    who = TextView(this).apply { textSize = 28f; gravity = Gravity.CENTER }
    status = TextView(this).apply { textSize = 18f; gravity = Gravity.CENTER }
    answer = Button(this).apply {
      text = "Answer"
      setOnClickListener { shown?.let { CallRegistry.answer(it) } }
    }
    val end = Button(this).apply {
      text = "End"
      // Disconnect also declines a ringing call, so End needs no reject branch.
      setOnClickListener { shown?.disconnect() }
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(pad, pad, pad, pad)
      addView(who); addView(status); addView(answer); addView(end)
    })
    refresh()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    refresh()
  }

  override fun onDestroy() {
    shown?.unregisterCallback(callback)
    shown = null
    super.onDestroy()
  }

  private fun refresh() {
    if (isFinishing || isDestroyed) return
    // The same pick as PocketPresence: the active call, else the first live one.
    val live = CallRegistry.calls().map { it.second }.filter { it.state != Call.STATE_DISCONNECTED }
    val call = live.firstOrNull { it.state == Call.STATE_ACTIVE } ?: live.firstOrNull()
    if (call !== shown) {
      shown?.unregisterCallback(callback)
      // Callbacks arrive on the main thread, where the views may be touched.
      call?.registerCallback(callback, Handler(Looper.getMainLooper()))
      shown = call
    }
    if (call == null) { finish(); return }
    val number = CallRegistry.number(call)
    who.text = CallRegistry.contactName(this, number) ?: number ?: "Unknown"
    status.text = when (call.state) {
      Call.STATE_RINGING -> "Ringing"
      Call.STATE_NEW, Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_PULLING_CALL -> "Dialing"
      Call.STATE_SELECT_PHONE_ACCOUNT -> "Choosing an account"
      Call.STATE_ACTIVE -> "Active"
      Call.STATE_HOLDING -> "On hold"
      Call.STATE_DISCONNECTING -> "Ending"
      Call.STATE_AUDIO_PROCESSING, Call.STATE_SIMULATED_RINGING -> "Screening"
      else -> "Ended"
    }
    answer.visibility = if (call.state == Call.STATE_RINGING) Button.VISIBLE else Button.GONE
  }
}
