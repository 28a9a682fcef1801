package expo.modules.pocketphone

import android.app.Notification
import android.app.RemoteInput
import android.content.ClipData
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * Bridge to WhatsApp and WhatsApp Business: queues inbound messages with
 * their reply actions, replies through those actions, and hands outgoing
 * text and media to the installed WhatsApp.
 */
object WhatsAppBridge {

    /** WhatsApp + WhatsApp Business. */
    val PACKAGES = setOf("com.whatsapp", "com.whatsapp.w4b")

    data class Inbound(
        val id: String,
        val key: String,       // chat key — the handle to reply with
        val name: String?,
        val number: String?,
        val group: Boolean,
        val sender: String?,
        val text: String,
        val media: String?,
        val at: Long,          // millis, for ordering
        val pkg: String,
    ) {
        fun toMap(): Map<String, Any?> = mapOf(
            "id" to id,
            "key" to key,
            "name" to name,
            "number" to number,
            "group" to group,
            "sender" to sender,
            "text" to text,
            "media" to media,
            "at" to at.toDouble(),
            "package" to pkg,
        )
    }

    // Guarded by this object's monitor.
    private val queue = ArrayDeque<Inbound>()
    private val replies = HashMap<String, Pair<String, Notification.Action>>() // key → (pkg, action)
    private val chatPackage = HashMap<String, String>()                         // chat key → package it lives in

    /** Per-chat newest-seen timestamp, so re-posts of older messages are
     *  not delivered again. */
    private val seen = HashMap<String, Long>()

    @Synchronized
    fun offer(message: Inbound, reply: Notification.Action?) {
        // The reply action and package are refreshed even for an older or repeated message,
        // because the duplicate check below returns only after them.
        if (reply != null) replies[message.key] = message.pkg to reply
        chatPackage[message.key] = message.pkg
        // Deliver only a strictly newer message per chat.
        if (message.at <= (seen[message.key] ?: 0L)) return
        seen[message.key] = message.at
        queue.addLast(message)
        // Keeps at most 200 messages, dropping the oldest first.
        while (queue.size > 200) queue.removeFirst() // bounded
        // The callback runs while this object's monitor is still held.
        onMessage?.invoke()
    }

    /** Stores a reply action for a chat and the package it belongs to. */
    @Synchronized
    fun rememberReply(key: String, pkg: String, reply: Notification.Action) {
        replies[key] = pkg to reply
        chatPackage[key] = pkg
    }

    @Synchronized
    fun lastSeen(key: String): Long = seen[key] ?: 0L

    /** Called on every new inbound. */
    @Volatile var onMessage: (() -> Unit)? = null

    @Synchronized
    fun drain(): List<Map<String, Any?>> {
        // The snapshot and clear happen under one lock, so no message is lost or returned twice.
        val out = queue.map { it.toMap() }
        queue.clear()
        return out
    }

    /** Fire a reply action captured earlier. */
    fun reply(context: Context, key: String, text: String): Boolean {
        // The action is read under the lock but sent outside it, so a slow send never blocks offer
        // or drain.
        val (_, action) = synchronized(this) { replies[key] } ?: return false
        val remoteInputs = action.remoteInputs ?: return false
        val intent = Intent()
        val results = Bundle()
        // The same text is written under every input's result key.
        for (input in remoteInputs) results.putCharSequence(input.resultKey, text)
        RemoteInput.addResultsToIntent(remoteInputs, intent, results)
        return try {
            action.actionIntent.send(context, 0, intent)
            true
        } catch (failure: Exception) {
            // A failed send removes the stored action, so later replies for this key return false
            // until a new action is stored.
            synchronized(this) { replies.remove(key) } // action died — drop it
            false
        }
    }

    /** Which package to send through: the one the chat was seen in, else
     *  the first installed WhatsApp. */
    @Throws(PhoneException::class)
    fun packageFor(context: Context, key: String?): String {
        // This return leaves packageFor itself, because synchronized and let are inline.
        synchronized(this) { key?.let { chatPackage[it]?.let { p -> return p } } }
        val pm = context.packageManager
        // setOf keeps insertion order, so com.whatsapp is tried before com.whatsapp.w4b.
        return PACKAGES.firstOrNull {
            // getPackageInfo throws when the package is absent, and runCatching turns that into a
            // failure.
            runCatching { pm.getPackageInfo(it, 0) }.isSuccess
        } ?: throw PhoneException("WhatsApp is not installed")
    }

    // ─── send handoff ─────────────────────────────────────────────────────

    /** Package of the latest handoff; armed for 25 seconds. */
    @Volatile var armedPackage: String? = null
    @Volatile var armedUntil: Long = 0

    fun arm(pkg: String) {
        armedPackage = pkg
        armedUntil = System.currentTimeMillis() + 25_000
    }

    /** Clears the armed handoff. */
    fun disarm() {
        armedPackage = null
        armedUntil = 0
    }

    /** Text message: open a chat with the draft pre-filled (the user taps
     *  send). */
    @Throws(PhoneException::class)
    fun openChat(context: Context, key: String?, number: String, text: String) {
        val pkg = packageFor(context, key)
        // Only the text is URI-encoded; the number is inserted as given.
        val url = "https://api.whatsapp.com/send?phone=$number&text=${Uri.encode(text)}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setPackage(pkg)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The handoff is armed before launch, so it stays armed for 25 s even if startActivity
        // throws.
        arm(pkg)
        context.startActivity(intent)
    }

    /** Media: hand one or more cached files to WhatsApp via
     *  ACTION_SEND(_MULTIPLE), aimed at the number's chat. */
    @Throws(PhoneException::class)
    fun sendFiles(
        context: Context, key: String?, number: String,
        files: List<File>, mime: String, caption: String?,
    ) {
        val pkg = packageFor(context, key)
        val authority = context.packageName + ".pocketphone.files"
        val uris = ArrayList(files.map {
            FileProvider.getUriForFile(context, authority, it)
        })
        // A single file uses ACTION_SEND with one EXTRA_STREAM; two or more use
        // ACTION_SEND_MULTIPLE with the list.
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        intent.type = mime
        intent.setPackage(pkg)
        intent.putExtra("jid", "$number@s.whatsapp.net")
        if (!caption.isNullOrBlank()) intent.putExtra(Intent.EXTRA_TEXT, caption)
        // Every URI also goes into ClipData so that FLAG_GRANT_READ_URI_PERMISSION covers all of
        // them. An empty files list throws IndexOutOfBoundsException here.
        val clip = ClipData.newRawUri("", uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        intent.clipData = clip
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
        )
        arm(pkg)
        context.startActivity(intent)
    }

    // ─── media retrieval ─────────────────────────────────────────────────

    /** Find the newest WhatsApp media (outside its Sent folders) added since
     *  [sinceMs] in the media store, and copy it to the app cache. */
    fun findMedia(context: Context, kind: String, sinceMs: Long): Map<String, Any?>? {
        val mime = when (kind) {
            "image", "sticker" -> "image/%"
            "video", "gif" -> "video/%"
            "voice", "audio" -> "audio/%"
            else -> null
        }
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.RELATIVE_PATH,
        )
        val selection = buildString {
            append("${MediaStore.Files.FileColumns.RELATIVE_PATH} LIKE '%WhatsApp%'")
            append(" AND ${MediaStore.Files.FileColumns.RELATIVE_PATH} NOT LIKE '%Sent%'")
            append(" AND ${MediaStore.Files.FileColumns.DATE_ADDED} >= ?")
            if (mime != null) append(" AND ${MediaStore.Files.FileColumns.MIME_TYPE} LIKE ?")
            else {
                // Other kinds: only files that are not image, video or audio.
                append(" AND ${MediaStore.Files.FileColumns.MIME_TYPE} NOT LIKE 'image/%'")
                append(" AND ${MediaStore.Files.FileColumns.MIME_TYPE} NOT LIKE 'video/%'")
                append(" AND ${MediaStore.Files.FileColumns.MIME_TYPE} NOT LIKE 'audio/%'")
            }
        }
        // DATE_ADDED is in seconds, so the millis cutoff is divided by 1000 and pulled back 10 s
        // of slack; sinceMs 65_000 gives the argument "55".
        val args = mutableListOf((sinceMs / 1000 - 10).toString())
        if (mime != null) args.add(mime)
        val order = "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        context.contentResolver.query(collection, projection, selection, args.toTypedArray(), order)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                // Column indexes follow the projection order: 0 is _ID, 1 is DISPLAY_NAME, 2 is
                // MIME_TYPE.
                val id = cursor.getLong(0)
                val name = cursor.getString(1) ?: "whatsapp-$id"
                val type = cursor.getString(2) ?: "application/octet-stream"
                val uri = ContentUris.withAppendedId(collection, id)
                return copyToCache(context, uri, name, type)
            }
        return null
    }

    /** Copy a content URI into our cache dir so it can be read as a file. */
    fun copyToCache(context: Context, uri: Uri, name: String, mime: String): Map<String, Any?> {
        val dir = File(context.cacheDir, "wa_in").apply { mkdirs() }
        // Runs of characters outside word characters, dots and hyphens become one underscore,
        // capped at 120 chars: "My photo (1).jpg" becomes "My_photo_1_.jpg".
        val safe = name.replace(Regex("[^\\w.\\-]+"), "_").take(120)
        // The millis prefix keeps repeated copies of the same name from overwriting each other.
        val out = File(dir, "${System.currentTimeMillis()}_$safe")
        context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw PhoneException("Could not read $name")
            out.outputStream().use { input.copyTo(it) }
        }
        return mapOf(
            "uri" to Uri.fromFile(out).toString(),
            "name" to safe,
            "mime" to mime,
            "size" to out.length().toDouble(),
        )
    }
}
