package expo.modules.pocketphone.voice.providers

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * A streaming link to a realtime speech service (ASR or TTS).
 *
 * Reconnects on demand. Sends issued while disconnected are queued (bounded)
 * and flushed on open.
 */
internal class ReconnectingSocket(
    private val label: String,
    private val request: () -> Request,
    private val onText: (String) -> Unit,
    private val onBytes: (ByteString) -> Unit,
    private val onFailure: (String) -> Unit,
    // Fired whenever a (re)connect completes — e.g. so a session can re-establish
    // requests that were in flight on a socket that has since dropped.
    private val onOpen: () -> Unit = {},
) {
    private val lock = Any()
    @Volatile private var ws: WebSocket? = null
    @Volatile private var attempt: WebSocket? = null
    @Volatile private var opening = false
    private val pending = ArrayList<Any>()   // String | ByteString queued while disconnected
    private var backoffMs = 500L
    @Volatile private var closed = false
    // Time of the last failure; open() waits `backoffMs` after it.
    private var lastFailureAt = 0L
    private val MAX_PENDING = 100

    val isOpen get() = ws != null

    fun open() {
        synchronized(lock) {
            if (closed || ws != null || opening) return
            // Wait out the backoff after a failure before connecting again.
            if (System.currentTimeMillis() - lastFailureAt < backoffMs) return
            opening = true
        }
        // Only the attempt we are currently waiting on may drive state. A socket
        // that was reset, or that a newer open() has superseded, reports into the
        // void — otherwise a late close from a dead socket clears the live one and
        // a normal close cascades into a second reconnect. It is set under the lock, which the
        // callbacks take before they compare, so a fast failure can't come before it.
        synchronized(lock) { attempt = Net.http.newWebSocket(request(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // onOpen runs before the flush, so re-established requests go out ahead of sends
                // queued while down; both run under the lock, so no send from another thread
                // overtakes them.
                val toFlush: List<Any>
                synchronized(lock) {
                    if (webSocket !== attempt) return
                    // Closed while it connected: nobody will use or close it.
                    if (closed) { webSocket.close(1000, null); return }
                    // A successful open restores the base backoff.
                    ws = webSocket; opening = false; backoffMs = 500L
                    toFlush = ArrayList(pending); pending.clear()
                    Net.log("$label: socket open")
                    onOpen()
                    for (m in toFlush) {
                        // The queue holds only String or ByteString, so the cast cannot fail.
                        if (m is String) webSocket.send(m) else webSocket.send(m as ByteString)
                    }
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) = onText(text)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onBytes(bytes)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(lock) {
                    if (webSocket !== attempt) return
                    if (ws === webSocket) ws = null
                    opening = false
                    // Nothing queued survives a failed link.
                    pending.clear()
                    // The next open() waits out this doubled backoff.
                    lastFailureAt = System.currentTimeMillis()
                    // Backoff doubles per consecutive failure: 500 → 1000 → 2000 → 4000 → 8000 ms,
                    // then stays at 8000.
                    backoffMs = minOf(backoffMs * 2, 8_000)
                }
                // After close(), failures update state but never reach the callback.
                if (!closed) {
                    Net.warn("$label: socket failed: ${t.message ?: response?.code}")
                    onFailure(((t.message ?: "") + " " + (response?.code?.toString() ?: "")).trim())
                }
            }
            // A service ends a session with a close frame; answering it lets onClosed report it,
            // where the link would otherwise stay silently dead.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(lock) {
                    if (webSocket !== attempt) return
                    if (ws === webSocket) ws = null
                }
                if (!closed) {
                    Net.warn("$label: socket closed $code $reason")
                    onFailure("closed $code $reason")
                }
            }
        }) }
    }

    fun send(text: String) {
        val s = synchronized(lock) {
            ws?.also { return@synchronized it }
            if (!closed) queueUp(text)
            null
        }
        // When disconnected, the message is queued before open(); if open() is in backoff, it
        // waits for a later send or open().
        if (s != null) s.send(text) else open()
    }

    fun send(bytes: ByteString) {
        val s = synchronized(lock) {
            ws?.also { return@synchronized it }
            if (!closed) queueUp(bytes)
            null
        }
        if (s != null) s.send(bytes) else open()
    }

    // Unlike close(), this leaves the socket reusable, so a later send or open() reconnects. The
    // socket it closes is no longer the attempt, so its close is not reported as a failure.
    fun reset() {
        val s = synchronized(lock) {
            ws.also { if (it != null) attempt = null; ws = null; pending.clear() }
        }
        runCatching { s?.close(1000, null) }
    }

    fun close(goodbye: String? = null) {
        // Set before taking the lock, so concurrent sends stop queueing.
        closed = true
        val s = synchronized(lock) {
            ws.also { ws = null; pending.clear() }
        }
        runCatching {
            // The goodbye goes out before the close frame, and only if a link is live.
            if (goodbye != null && s != null) s.send(goodbye)
            s?.close(1000, null)
        }
    }

    // Bounded queue: dropping the OLDEST first keeps what was sent most recently
    // once the socket exists again.
    private fun queueUp(m: Any) {
        pending.add(m)
        // With 101 queued, the oldest is dropped, leaving the latest 100.
        while (pending.size > MAX_PENDING) pending.removeAt(0)
    }
}
