package expo.modules.pocketphone.voice.providers

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.junit.Assert.assertTrue

/**
 * The speech services on this machine: the pom maps their hosts to 127.0.0.1 (jdk.net.hosts.file)
 * and makes the key that the JVM's default SSL context serves and trusts.
 */
class Cloud : AutoCloseable {
  /** Answers each socket message (a String, or a ByteString for binary) by the socket's path. */
  @Volatile var answer: (path: String, ws: WebSocket, msg: Any) -> Unit = { _, _, _ -> }
  @Volatile var http: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }
  /** Every socket message received, in order. */
  val heard = CopyOnWriteArrayList<Any>()
  /** Sockets the phone has closed. */
  val closes = AtomicInteger()
  val server = MockWebServer()

  init {
    server.useHttps(SSLContext.getDefault().socketFactory, false)
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("Upgrade") != "websocket") return http(request)
        val path = request.path!!.substringBefore('?')
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
          override fun onMessage(webSocket: WebSocket, text: String) { heard.add(text); answer(path, webSocket, text) }
          override fun onMessage(webSocket: WebSocket, bytes: ByteString) { heard.add(bytes); answer(path, webSocket, bytes) }
          override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closes.incrementAndGet(); webSocket.close(1000, null) }
        })
      }
    }
    server.start(InetAddress.getByName("127.0.0.1"), 443)
  }

  override fun close() = server.shutdown()

  /** Cuts the connection under a socket, as a network drop does (MockWebServer logs it as a crash). */
  fun drop(ws: WebSocket) = (ws as RealWebSocket).failWebSocket(IOException("dropped"), null)

  companion object {
    /** 1000 and -1000 as 16-bit little-endian PCM. */
    val PCM = byteArrayOf(-24, 3, 24, -4)
    val SAMPLES = listOf<Short>(1000, -1000)
  }
}

/** A stream's events, collected. */
class Got<E> : (E) -> Unit {
  val all = CopyOnWriteArrayList<E>()
  override fun invoke(e: E) { all.add(e) }

  /** Runs [tick] every 20 ms until [ok] holds, for up to 10 s. */
  fun await(tick: () -> Unit = {}, ok: (List<E>) -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!ok(all)) {
      assertTrue("got ${all.map { it!!::class.simpleName }}", System.currentTimeMillis() < end)
      tick(); Thread.sleep(20)
    }
  }
}
