package expo.modules.pocketphone

import android.app.Notification
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Reads WhatsApp's chat notifications: each message not seen before goes to
 * [WhatsAppBridge] with the notification's reply action.
 */
class WhatsAppListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val pkg = sbn.packageName
        if (pkg !in WhatsAppBridge.PACKAGES) return
        val n = sbn.notification
        // The summary only repeats the chats' own notifications.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val extras = n.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val key = n.shortcutId ?: sbn.tag ?: title ?: return
        val reply = n.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }
        val group = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)
        val name = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString() ?: title
        val number = key.substringBefore("@s.whatsapp.net", "").takeIf { it.isNotEmpty() && it.all(Char::isDigit) }

        // (sender, text, time); a message without a sender is the user's own reply.
        val bundles = extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.filterIsInstance<Bundle>().orEmpty()
        val messages = if (bundles.isNotEmpty()) {
            bundles.mapNotNull { b ->
                val sender = b.getCharSequence("sender")?.toString() ?: return@mapNotNull null
                Triple(sender, b.getCharSequence("text")?.toString() ?: "", b.getLong("time"))
            }
        } else {
            // WhatsApp's other notes (backup, web sessions, missed calls) have no reply input.
            if (reply == null) return
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
            listOf(Triple(if (group) null else title, text, n.`when`.takeIf { it > 0 } ?: sbn.postTime))
        }

        val seen = WhatsAppBridge.lastSeen(key)
        val fresh = messages.filter { it.third > seen }
        if (fresh.isEmpty()) {
            // An older or repeated post still carries the freshest reply action.
            if (reply != null) WhatsAppBridge.rememberReply(key, pkg, reply)
            return
        }
        for ((sender, text, at) in fresh) {
            WhatsAppBridge.offer(
                WhatsAppBridge.Inbound("$pkg:$key:$at", key, name, number, group, sender, text, mediaOf(text), at, pkg),
                reply,
            )
        }
    }

    companion object {
        // WhatsApp stands a message's media in for its text; the icon leads in every language.
        private val ICONS = listOf("📷" to "image", "🎥" to "video", "🎤" to "voice", "🎵" to "audio", "📄" to "document")

        /** The media kind, as [WhatsAppBridge.findMedia] takes it, of a placeholder text. */
        private fun mediaOf(text: String): String? {
            when (text.trimStart { !it.isLetter() }) {
                "Sticker" -> return "sticker"
                "GIF" -> return "gif"
            }
            return ICONS.firstOrNull { text.startsWith(it.first) }?.second
        }
    }
}
