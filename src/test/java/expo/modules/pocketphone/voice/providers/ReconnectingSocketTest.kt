/*
 * Tests ReconnectingSocket against a MockWebServer whose listener records each text, plus "closed"
 * when a socket closes. Where a dispatcher is set, it holds each handshake on a latch to keep the
 * socket connecting while the test sends or closes. The tests cover the queue kept while the
 * socket is down, the backoff after a failed handshake, and that closing while connecting, or a
 * reset, shuts the server's side without reporting a failure.
 */
package expo.modules.pocketphone.voice.providers

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReconnectingSocketTest {
  private val server = MockWebServer()
  private val got = LinkedBlockingQueue<String>()
  /**
   * A getter, so each dispatch gets a fresh upgrade response.
   */
  private val upgrade get() = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) { got.add(text) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { got.add("closed"); webSocket.close(1000, null) }
  })
  private fun req() = Request.Builder().url(server.url("/")).build()

  @After fun stop() = server.shutdown()

  @Test fun sendsWhileDownKeepTheNewest100AndFollowOnOpen() {
    val release = CountDownLatch(1)
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse { release.await(5, SECONDS); return upgrade }
    }
    // lateinit because the onOpen lambda refers to sock itself.
    lateinit var sock: ReconnectingSocket
    // What onOpen re-establishes goes out ahead of the queue.
    sock = ReconnectingSocket("t", ::req, {}, {}, {}, { sock.send("hello") })
    // There is no open() call, because sending is enough to start connecting; the handshake stays
    // held on the latch.
    for (i in 0 until 150) sock.send("m$i")
    release.countDown()
    assertEquals("hello", got.poll(5, SECONDS))
    // 150 are queued and 100 kept: m0 to m49 are dropped, and the rest follow hello in order.
    for (i in 50 until 150) assertEquals("m$i", got.poll(5, SECONDS))
    sock.close()
  }

  @Test fun aFailureDoublesTheBackoffAndDropsTheQueue() {
    server.enqueue(MockResponse().setResponseCode(500))
    server.enqueue(upgrade)
    val fails = LinkedBlockingQueue<String>()
    val opened = CountDownLatch(1)
    val sock = ReconnectingSocket("t", ::req, {}, {}, { fails.add(it) }, { opened.countDown() })
    sock.send("lost")
    // The failed handshake reports a message that ends in its status code.
    assertTrue(fails.poll(5, SECONDS)!!.endsWith("500"))
    // Past the first 500 ms, inside the doubled 1000 ms: open() does nothing.
    Thread.sleep(600); sock.open(); Thread.sleep(200)
    assertEquals(1, server.requestCount)
    // About 1200 ms after the failure, past the doubled backoff, so this open() connects.
    Thread.sleep(400); sock.open()
    assertTrue(opened.await(5, SECONDS))
    sock.send("after")
    // "after" is the first text the server sees, so "lost" was not resent.
    assertEquals("after", got.poll(5, SECONDS))
    sock.close()
  }

  @Test fun aCloseWhileConnectingAndAResetEachCloseTheirSocketAndReportNoFailure() {
    val release = CountDownLatch(1)
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse { release.await(5, SECONDS); return upgrade }
    }
    val fails = LinkedBlockingQueue<String>()
    val closing = ReconnectingSocket("t", ::req, {}, {}, { fails.add(it) })
    // The held handshake completes after close(), and the socket it yields must be closed.
    closing.open(); closing.close(); release.countDown()
    assertEquals("closed", got.poll(5, SECONDS))
    val opened = CountDownLatch(1)
    val sock = ReconnectingSocket("t", ::req, {}, {}, { fails.add(it) }, { opened.countDown() })
    sock.open()
    assertTrue(opened.await(5, SECONDS))
    sock.reset()
    assertEquals("closed", got.poll(5, SECONDS))
    // Neither close reports a failure.
    assertNull(fails.poll(500, MILLISECONDS))
    sock.close()
  }
}
