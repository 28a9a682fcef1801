package expo.modules.pocketphone

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The paired line taken by the rooted app itself.
 *
 * The server decides whether a call is answered; when it is, the app answers
 * it and RootCallAudio carries the call audio over the stream the server opens.
 */
object RootLine {
    private const val TAG = "PocketRootLine"
    private const val PREFS = "pocket_root_line"
    internal const val MIN_RING_MS = 6000L

    /**
     * Pair request: store where the line connects to and the bearer that gets in.
     */
    fun configure(context: Context, baseUrl: String, token: String, uid: String) {
        // The trailing slash is trimmed so that "$base/api/voice/line" never has a double slash.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("baseUrl", baseUrl.trimEnd('/'))
            .putString("token", token)
            .putString("uid", uid)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun status(context: Context): Map<String, Any?> {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return mapOf(
            "paired" to (p.getString("token", null) != null),
            "uid" to p.getString("uid", null),
            "baseUrl" to p.getString("baseUrl", null),
        )
    }

    // --- The server's half -----------------------------------------------
    //
    // One endpoint, bearer-auth'd, and the decisions live on the server.

    /** Small blocking call. Never throws; null on any failure. */
    internal fun post(context: Context, body: JSONObject): JSONObject? {
        // An unpaired line returns null before any request is built, so callers treat it like a
        // failed call.
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val base = p.getString("baseUrl", null) ?: return null
        val tok = p.getString("token", null) ?: return null
        return try {
            val req = Request.Builder()
                .url("$base/api/voice/line")
                .header("authorization", "Bearer $tok")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(req).execute().use { res ->
                val json = runCatching { JSONObject(res.body?.string() ?: "{}") }.getOrDefault(JSONObject())
                // Any non-2xx status gives null, even when the body held valid JSON.
                if (!res.isSuccessful) {
                    Log.w(TAG, "${body.optString("op")} -> ${res.code} ${json.optString("error")}")
                    return null
                }
                json
            }
        } catch (e: Exception) {
            Log.w(TAG, "${body.optString("op")} failed: ${e.message}")
            null
        }
    }

    /**
     * This is a single worker, so server calls and audio setup run one at a time, in order. post()
     * blocks, so it must never run on the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * The 15 s limit covers the whole request, including connect and reading the body.
     */
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

    // --- Answering --------------------------------------------------------
    // Asks the server whether to answer, opens the stream while the call rings,
    // and answers after at least MIN_RING_MS (or the server's ringMs, if longer).
    fun onRinging(context: Context, call: Call, number: String?, isContact: Boolean) {
        // A call with no number is never answered by this line.
        if (number.isNullOrBlank()) return
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getString("token", null) == null) return             // unpaired
        if (LinkService.isEnabled(context)) return
        if (RootCallAudio.probe(context)["canHear"] != true) return // call audio not reachable
        io.execute {
            val reply = post(context, JSONObject()
                .put("op", "incoming").put("number", number).put("isContact", isContact))
                ?: return@execute                                  // no reply: leave the call alone
            if (!reply.optBoolean("answer")) {
                Log.i(TAG, "not answering: ${reply.optString("reason")}")
                return@execute
            }
            val ringMs = reply.optLong("ringMs", 0L)
            val mailbox = reply.optString("reason") == "voicemail"
            Log.i(TAG, "answering in ${ringMs / 1000} s (${reply.optString("reason")})")

            val ringStart = System.currentTimeMillis()
            val open = post(context, JSONObject().put("op", "open").put("via", "root")
                .put("phone", number).put("direction", "inbound").put("mailbox", mailbox))
            // An empty streamUrl counts as none. The call is still answered, and onState opens the
            // stream once the call is active.
            val streamUrl = open?.optString("streamUrl")?.ifEmpty { null }
            if (streamUrl != null) {
                runCatching { RootCallAudio.prepare(streamUrl); RootCallAudio.prewarmSpeaker(context) }
                    .onFailure { Log.w(TAG, "prepare failed: ${it.message}") }
            }
            // The wait counts from before the open request. With ringMs 4000 and an open that took
            // 1500 ms, it waits max(4000, 6000) - 1500 = 4500 ms. If the open took longer than the
            // wait, it answers at once.
            val remaining = maxOf(0L, maxOf(ringMs, MIN_RING_MS) - (System.currentTimeMillis() - ringStart))
            main.postDelayed({
                // The call was hung up or answered elsewhere during the wait, so any prepared
                // stream is dropped.
                if (call.state != Call.STATE_RINGING) {              // no longer ringing: stand down
                    if (streamUrl != null) RootCallAudio.stop()
                    return@postDelayed
                }
                // The call is registered before answer(), so the ACTIVE state that follows finds
                // it in ours.
                synchronized(ours) {
                    ours[call] = number
                    if (mailbox) mailboxCalls.add(call)
                    if (streamUrl != null) preparedCalls.add(call)
                }
                CallRegistry.answer(call)
            }, remaining)
        }
    }

    private val main = Handler(Looper.getMainLooper())

    fun expectOutbound(context: Context, number: String, purpose: String?, botId: String?, workspaceId: String?) {
        // Record the expectation now; the open request runs in the background.
        outbound = Outbound(number, purpose, botId, workspaceId, System.currentTimeMillis())
        io.execute {
            val open = post(context, JSONObject().put("op", "open").put("via", "root")
                .put("phone", number).put("direction", "outbound").apply {
                    if (purpose != null) put("purpose", purpose)
                    if (botId != null && workspaceId != null) put("botId", botId).put("workspaceId", workspaceId)
                }) ?: run { outbound = null; return@execute }
            val streamUrl = open.optString("streamUrl").ifEmpty { null }
            if (streamUrl == null) {
                Log.w(TAG, "no stream: ${open.optString("error")}"); outbound = null; return@execute
            }
            runCatching { RootCallAudio.prepare(streamUrl) }
                .onFailure { Log.w(TAG, "prepare failed: ${it.message}"); outbound = null }
        }
    }

    fun onAdded(call: Call, number: String) {
        val out = outbound ?: return
        // Only a call WE started. Incoming raw numbers must not be eaten here.
        if (call.details?.callDirection == Call.Details.DIRECTION_INCOMING) return
        // An expectation is honoured for only 90 s after expectOutbound.
        if (System.currentTimeMillis() - out.at > 90_000) return // stale expectation
        if (digits(number) != digits(out.number)) return
        synchronized(ours) { ours[call] = out.number }
    }

    /**
     * Calls this line has taken, by number. Audio is started once, when the call
     * becomes ACTIVE.
     */
    private val ours = HashMap<Call, String>()
    private val mailboxCalls = HashSet<Call>()  // answered for voicemail
    private val preparedCalls = HashSet<Call>() // stream already prepared in onRinging
    /** The call whose audio runs or is starting: only its end stops the audio. */
    @Volatile private var audioCall: Call? = null

    fun onState(context: Context, call: Call, state: Int) {
        if (state != Call.STATE_ACTIVE) return
        // Removing the entry means audio starts at most once per call. A later ACTIVE, such as one
        // after a hold, returns here.
        val number = synchronized(ours) { ours.remove(call) } ?: return
        val mailboxOnThisCall = synchronized(ours) { mailboxCalls.remove(call) }
        val wasPrepared = synchronized(ours) { preparedCalls.remove(call) }
        val out = outbound?.takeIf { digits(it.number) == digits(number) }
        audioCall = call
        io.execute {
            try {
                if (wasPrepared) {
                    // onRinging already opened the stream and warmed the speaker: connect now.
                    Thread.sleep(300)
                    RootCallAudio.activate(context)
                } else if (out != null) {
                    outbound = null
                    Thread.sleep(400)
                    RootCallAudio.activate(context)
                } else {
                    // Inbound call without a prepared stream: open it now.
                    val open = post(context, JSONObject().put("op", "open").put("via", "root")
                        .put("phone", number).put("direction", "inbound").put("mailbox", mailboxOnThisCall)) ?: return@execute
                    val streamUrl = open.optString("streamUrl").ifEmpty { null }
                    if (streamUrl == null) {
                        Log.w(TAG, "no stream: ${open.optString("error")}"); return@execute
                    }
                    Thread.sleep(400)
                    RootCallAudio.start(context, streamUrl)
                }
                // The call ended while its audio was starting: onEnded's stop came too early.
                if (audioCall !== call) RootCallAudio.stop()
            } catch (e: Exception) { Log.w(TAG, "audio failed: ${e.message}") }
        }
    }

    fun onEnded(call: Call) {
        val wasOurs = synchronized(ours) {
            mailboxCalls.remove(call)
            preparedCalls.remove(call)
            ours.remove(call) != null
        }
        // When one of our calls ends, any pending outbound expectation is also dropped.
        if (wasOurs) outbound = null
        // A call of ours that ends before it was active leaves the stream prepared for it open.
        if (audioCall === call || wasOurs) {
            if (audioCall === call) audioCall = null
            runCatching { RootCallAudio.stop() }
        }
    }

    private data class Outbound(
        val number: String, val purpose: String?, val botId: String?, val workspaceId: String?, val at: Long,
    )
    @Volatile private var outbound: Outbound? = null

    /**
     * Only the last 10 digits are compared, so "+1 (555) 123-4567" and "15551234567" both give
     * "5551234567".
     */
    private fun digits(phoneNumber: String?): String =
        phoneNumber.orEmpty().filter { it.isDigit() }.takeLast(10)
}
