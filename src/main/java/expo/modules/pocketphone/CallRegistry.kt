package expo.modules.pocketphone

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.VideoProfile

/**
 * The calls that the in-call service holds, each under a short id that JavaScript can name.
 */
object CallRegistry {
  /** The bound in-call service; null while Pocket is not the default phone app. */
  @Volatile var service: PocketInCallService? = null

  /** Called whenever a call is added, changes state or goes away. */
  @Volatile var onChange: (() -> Unit)? = null

  // Guarded by this object's monitor; insertion order is the order the calls came in.
  private val held = LinkedHashMap<Call, String>()
  private var nextId = 1

  @Synchronized
  fun add(call: Call): String = held.getOrPut(call) { "call-${nextId++}" }

  @Synchronized
  fun remove(call: Call) { held.remove(call) }

  @Synchronized
  fun calls(): List<Pair<String, Call>> = held.map { (call, id) -> id to call }

  fun active(): Call? = calls().map { it.second }.firstOrNull { it.state == Call.STATE_ACTIVE }

  fun answer(call: Call) = call.answer(VideoProfile.STATE_AUDIO_ONLY)

  /** The number behind the call's handle ("tel:5551234" gives "5551234"). */
  fun number(call: Call): String? = call.details?.handle?.schemeSpecificPart?.ifBlank { null }

  /** The contact's display name, or null when there is none or contacts may not be read. */
  fun contactName(context: Context, number: String?): String? {
    if (number.isNullOrBlank()) return null
    val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
    return runCatching {
      context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()
  }
}
