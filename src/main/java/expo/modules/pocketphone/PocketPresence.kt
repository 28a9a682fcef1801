package expo.modules.pocketphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telecom.Call
import android.util.Log
import org.json.JSONArray

/**
 * The standing note Pocket keeps in the shade while always-on runs: a live
 * call, the background agent tasks, or simply that Pocket is on.
 *
 * On Android 16 and up the call and task states ask to be promoted, with a
 * short chip text and, while an agent is working, an indeterminate progress.
 */
internal object PocketPresence {
  const val CHANNEL = "pocket-presence"
  const val NOTIFICATION_ID = 7201
  const val ACTION_REFRESH = "expo.modules.pocketphone.PRESENCE_REFRESH"
  const val ACTION_END_CALL = "expo.modules.pocketphone.PRESENCE_END_CALL"

  class Item(val tone: String, val title: String, val detail: String)

  // Last snapshot applied; an identical one is skipped.
  @Volatile private var lastJson: String = ""
  @Volatile private var items: List<Item> = emptyList()

  /** Replaces the task list from a JSON array snapshot, then repaints. Bad JSON clears the list. */
  fun setItems(context: Context, json: String) {
    // Compares the raw string, so the same array with different spacing or key order is parsed and
    // repainted again.
    if (json == lastJson) return
    // Stored before parsing, so sending the same malformed JSON again is skipped and the list
    // stays cleared.
    lastJson = json
    items = runCatching {
      val array = JSONArray(json)
      (0 until array.length()).map { index ->
        array.getJSONObject(index).let {
          // optString turns missing fields into empty strings, but an element that is not an
          // object fails the whole snapshot.
          Item(it.optString("tone"), it.optString("title"), it.optString("detail"))
        }
      }
    }.getOrDefault(emptyList())
    refresh(context)
  }

  /** Reposts the note, but only while the always-on service runs. */
  fun refresh(context: Context) {
    // setItems still stores the list while the service is stopped, and the list shows on the next
    // build.
    if (!AlwaysOnService.running) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Posting failures are dropped, which leaves the previous note in place.
    runCatching { manager.notify(NOTIFICATION_ID, build(context)) }
  }

  fun build(context: Context): Notification {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ensureChannel(manager)
    // getIdentifier returns 0 when the drawable is absent, so a system icon is used instead.
    val icon = context.resources.getIdentifier(
      "notification_icon", "drawable", context.packageName
    ).takeIf { it != 0 } ?: android.R.drawable.stat_notify_sync

    val calls = CallRegistry.calls().map { it.second }
    // A call that has just disconnected no longer drives the call note.
    val liveCalls = calls.filter { it.state != Call.STATE_DISCONNECTED }
    // Tapping the call note opens the live call screen while there's a call.
    val tap = if (liveCalls.isNotEmpty()) {
      // Each PendingIntent here uses its own request code (0 to 4), so none replaces another's
      // intent.
      PendingIntent.getActivity(
        context, 4,
        Intent(context, InCallActivity::class.java).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    } else {
      PendingIntent.getActivity(
        context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }
    // Prefer the active call, else the first live one.
    val call = liveCalls.maxByOrNull { it.state == Call.STATE_ACTIVE }
      ?: liveCalls.firstOrNull()
    val serverRunning = LinkService.running

    // A call's timer comes from telecom's own connect stamp.
    val title: String
    val text: String
    var shortText: String? = null
    val inbox: MutableList<String> = mutableListOf()
    val colorArgb: Int?
    // Only the call and task states ask for promotion.
    val promotable: Boolean
    var chronometerBase: Long? = null

    if (call != null) {
      val number = CallRegistry.number(call)
      // Uses the contact name first, then the raw number, then "Unknown".
      val who = CallRegistry.contactName(context, number) ?: number ?: "Unknown"
      val ringing = call.state == Call.STATE_RINGING
      val dialing = call.state == Call.STATE_DIALING || call.state == Call.STATE_CONNECTING
      title = when {
        ringing -> "Incoming call"
        dialing -> "Calling $who"
        call.state == Call.STATE_HOLDING -> "On hold · $who"
        else -> "On a call · $who"
      }
      text = when {
        liveCalls.size > 1 -> "${liveCalls.size} calls"
        serverRunning -> "Pocket is handling this call"
        else -> "Tap to open the call"
      }
      shortText = when {
        ringing -> "Ringing"
        dialing -> "Calling"
        else -> null
      }
      // Only an active call with a real connect stamp gets a timer. Ringing, dialing and held
      // calls show none, and setShowWhen follows this.
      chronometerBase = call.details?.connectTimeMillis
        ?.takeIf { it > 0 && call.state == Call.STATE_ACTIVE }
      colorArgb = null
      promotable = true
    } else if (items.isNotEmpty()) {
      val needs = items.count { it.tone == "needs" }
      val working = items.count { it.tone == "work" }
      val finished = items.count { it.tone == "done" }
      val failed = items.count { it.tone == "fail" }
      // With 2 working and 1 needing input, this gives "2 agents working · 1 needs you". "need"
      // takes the s only for one.
      title = listOfNotNull(
        working.takeIf { it > 0 }?.let { if (it == 1) "1 agent working" else "$it agents working" },
        needs.takeIf { it > 0 }?.let { "$it need${if (it == 1) "s" else ""} you" },
        finished.takeIf { it > 0 }?.let { "$it done" },
        failed.takeIf { it > 0 }?.let { "$it failed" }
      ).joinToString(" · ")
      // Only the first item supplies the collapsed text.
      text = items.first().let { "${it.title} — ${it.detail}" }
      // Priority order: needs input, then work in progress, then failure, then done.
      shortText = when {
        needs > 0 -> "Review"
        working > 1 -> "$working tasks"
        working == 1 -> "Working"
        failed > 0 -> "Failed"
        else -> "Done"
      }
      // Needing input wins, and the failure colour shows only when nothing is still working.
      colorArgb = when {
        needs > 0 -> 0xFFF5B301.toInt()
        failed > 0 && working == 0 -> 0xFFF87171.toInt()
        else -> 0xFFC3F53C.toInt()
      }
      // The inbox holds at most six lines, and later items are left out.
      items.take(6).forEach { item ->
        inbox.add("${glyph(item.tone)} ${item.title} — ${item.detail}")
      }
      promotable = true
    } else {
      title = if (serverRunning) "Pocket is answering" else "Pocket is on"
      text = if (serverRunning) "Calls from your allowed numbers go to your bot."
      else "Your agents can call, text and message from this phone."
      colorArgb = null
      promotable = false
    }

    val builder = Notification.Builder(context, CHANNEL)
      .setSmallIcon(icon)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(chronometerBase != null)
      .setCategory(if (call != null) Notification.CATEGORY_CALL else Notification.CATEGORY_SERVICE)
      .setContentIntent(tap)
      // A swipe asks the service to put the note back.
      .setDeleteIntent(
        PendingIntent.getService(
          context,
          2,
          Intent(context, AlwaysOnService::class.java).setAction(ACTION_REFRESH),
          PendingIntent.FLAG_IMMUTABLE
        )
      )
    colorArgb?.let { builder.setColor(it) }

    // Several task lines go into an inbox; a single one is shown in full.
    if (inbox.size > 1) {
      val style = Notification.InboxStyle()
      inbox.forEach { style.addLine(it) }
      builder.setStyle(style)
    } else if (inbox.size == 1) {
      builder.setStyle(Notification.BigTextStyle().bigText(inbox.first()))
    }
    if (chronometerBase != null) {
      builder.setWhen(chronometerBase).setUsesChronometer(true)
    }

    if (call != null) {
      builder.addAction(
        Notification.Action.Builder(
          null, "End call",
          PendingIntent.getService(
            context, 3,
            Intent(context, AlwaysOnService::class.java).setAction(ACTION_END_CALL),
            PendingIntent.FLAG_IMMUTABLE
          )
        ).build()
      )
    } else {
      builder.addAction(
        Notification.Action.Builder(
          null, "Turn off",
          PendingIntent.getService(
            context, 1,
            Intent(context, AlwaysOnService::class.java)
              .setAction(AlwaysOnService.ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
          )
        ).build()
      )
    }

    // The promotion APIs exist only from API 36. Any failure is logged and the note is posted
    // unpromoted.
    if (Build.VERSION.SDK_INT >= 36 && promotable) {
      runCatching {
        if (manager.canPostPromotedNotifications()) {
          builder.addExtras(Bundle().apply {
            putBoolean(Notification.EXTRA_REQUEST_PROMOTED_ONGOING, true)
          })
          shortText?.let { builder.setShortCriticalText(it) }
          // While an agent works, the chip shows indeterminate progress.
          if (call == null && items.any { it.tone == "work" }) {
            // This replaces the inbox or big-text style set above, so those lines are not shown
            // while promoted.
            builder.setStyle(Notification.ProgressStyle().setProgressIndeterminate(true))
          }
        }
      }.onFailure { Log.w("PocketPresence", "promotion failed", it) }
    }

    val notification = builder.build()
    // FLAG_NO_CLEAR keeps "clear all" from removing the note.
    notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
    return notification
  }

  /** A tone glyph put in front of each task line. */
  private fun glyph(tone: String): String = when (tone) {
    "done" -> "\u2713"
    "fail" -> "\u2715"
    "work" -> "\u25d0"
    "needs" -> "\u25cf"
    else -> "\u2022"
  }

  private fun ensureChannel(manager: NotificationManager) {
    // An existing channel is kept as it is, so changes here to its name, importance or description
    // don't reach installs that already have it.
    if (manager.getNotificationChannel(CHANNEL) != null) return
    NotificationChannel(
      CHANNEL, "Pocket status",
      // Low importance: shown without sound.
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description =
        "What Pocket is doing: answering, on a call, or running agents in the background."
      setShowBadge(false)
    }.also { manager.createNotificationChannel(it) }
  }
}
