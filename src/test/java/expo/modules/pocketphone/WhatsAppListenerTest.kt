/*
 * Checks that WhatsAppListener turns one posted chat notification into queued entries that
 * WhatsAppBridge.drain hands out once, and that a reply can be sent through the notification's
 * action. The notification has a MessagingStyle with two messages from one person, a shortcut id
 * that serves as the chat key, and a Reply action with a RemoteInput. Posting the same
 * notification a second time must queue nothing.
 */
package expo.modules.pocketphone

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WhatsAppListenerTest {
    @Test
    fun chatNotificationReachesDrainOnce() {
        val ctx = RuntimeEnvironment.getApplication()
        val ana = Person.Builder().setName("Ana").build()
        // A reply action with a RemoteInput needs a mutable PendingIntent, so the typed text can
        // be added to it when it is sent.
        val reply = Notification.Action.Builder(null as Icon?, "Reply",
            PendingIntent.getBroadcast(ctx, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE))
            .addRemoteInput(RemoteInput.Builder("text").build()).build()
        val note = Notification.Builder(ctx, "chats")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setShortcutId("15551234567@s.whatsapp.net")
            .setStyle(Notification.MessagingStyle(Person.Builder().setName("Me").build())
                .addMessage("Hi", 1000L, ana).addMessage("📷 Photo", 2000L, ana))
            .addAction(reply).build()
        val sbn = StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 1, 1, note,
            Process.myUserHandle(), null, 2000L)
        val listener = WhatsAppListener()
        // Empties the shared queue first, so the drain that follows sees only this post.
        WhatsAppBridge.drain()

        listener.onNotificationPosted(sbn)
        val got = WhatsAppBridge.drain()
        assertEquals(listOf("Hi", "📷 Photo"), got.map { it["text"] })
        // The "📷 Photo" message is expected to come out with media "image", and plain text with
        // null.
        assertEquals(listOf(null, "image"), got.map { it["media"] })
        val first = got[0]
        assertEquals("15551234567@s.whatsapp.net", first["key"])
        // The number is the part of the shortcut id before "@".
        assertEquals("15551234567", first["number"])
        assertEquals("Ana", first["sender"])
        assertEquals("Ana", first["name"])
        assertEquals(false, first["group"])
        // The time is the message's own 1000 ms timestamp as a Double, not the post time of 2000.
        assertEquals(1000.0, first["at"])
        assertEquals("com.whatsapp", first["package"])

        // The same notification, posted again, must add nothing to the queue.
        listener.onNotificationPosted(sbn)
        assertEquals(emptyList<Any>(), WhatsAppBridge.drain())
        assertTrue(WhatsAppBridge.reply(ctx, "15551234567@s.whatsapp.net", "ok"))
    }
}
