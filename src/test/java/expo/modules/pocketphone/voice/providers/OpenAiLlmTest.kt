/*
 * Runs OpenAiLlm against a plain-HTTP MockWebServer. chat() collects events until Done or Error,
 * waiting at most 5 s. One test streams server-sent events and checks the text deltas, a tool call
 * assembled from fragments, the usage on the final Done and the request body; the other turns an
 * HTTP 500 into a single Error.
 */
package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.LlmEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenAiLlmTest {
  private val server = MockWebServer()

  @After fun stop() = server.shutdown()

  private fun chat(tools: JSONArray?): List<LlmEvent> {
    val events = CopyOnWriteArrayList<LlmEvent>()
    val end = CountDownLatch(1)
    // The base URL ends in /v1, and the request must go to /v1/chat/completions, so the client
    // adds the route to it.
    val llm = OpenAiLlm(server.url("/v1").toString(), "k", "m")
    llm.chat(JSONArray().put(JSONObject().put("role", "user").put("content", "hi")), tools) {
      events.add(it)
      // Done and Error each end the call and release the latch.
      if (it is LlmEvent.Done || it is LlmEvent.Error) end.countDown()
    }
    assertTrue(end.await(5, TimeUnit.SECONDS))
    return events
  }

  @Test fun streamsTextThenAssembledToolCallThenUsage() {
    // Each payload is framed as "data: ...\n\n", and the stream ends with [DONE].
    val sse = listOf(
      """{"choices":[{"delta":{"role":"assistant","content":"Hel"},"finish_reason":null}]}""",
      """{"choices":[{"delta":{"content":"lo."}}]}""",
      """{"choices":[{"delta":{"content":null,"tool_calls":[{"index":0,"id":"c1","function":{"name":"end_call","arguments":"{\"rea"}}]}}]}""",
      """{"choices":[{"delta":{"tool_calls":[{"index":0,"function":{"arguments":"son\":\"bye\"}"}}]}}]}""",
      """{"choices":[{"delta":{},"finish_reason":"tool_calls"}]}""",
      """{"choices":[],"usage":{"prompt_tokens":12,"completion_tokens":7}}""",
      "[DONE]",
    ).joinToString("") { "data: $it\n\n" }
    server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse))
    val tools = JSONArray().put(JSONObject().put("type", "function").put("function", JSONObject().put("name", "end_call")))

    val events = chat(tools)

    assertEquals(listOf("Hel", "lo."), events.filterIsInstance<LlmEvent.Text>().map { it.delta })
    val call = events.filterIsInstance<LlmEvent.ToolCall>().single()
    assertEquals(listOf("c1", "end_call", """{"reason":"bye"}"""), listOf(call.id, call.name, call.arguments))
    val done = events.last() as LlmEvent.Done
    assertEquals(listOf("tool_calls", 12, 7), listOf(done.finishReason, done.inputTokens, done.outputTokens))
    val req = server.takeRequest()
    assertEquals("/v1/chat/completions", req.path)
    assertEquals("Bearer k", req.getHeader("Authorization"))
    val body = JSONObject(req.body.readUtf8())
    assertTrue(body.getBoolean("stream"))
    // include_usage is what asks the service for that usage chunk.
    assertTrue(body.getJSONObject("stream_options").getBoolean("include_usage"))
    assertEquals("end_call", body.getJSONArray("tools").getJSONObject(0).getJSONObject("function").getString("name"))
  }

  @Test fun serverErrorIsAModelError() {
    server.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":{"message":"overloaded"}}"""))

    // single() also proves that nothing was emitted before the error.
    val err = chat(null).single() as LlmEvent.Error

    assertTrue(err.message, err.message.startsWith("Model:") && "overloaded" in err.message)
    assertEquals(500, err.status)
    // With null tools, the body leaves the key out entirely.
    assertTrue(!JSONObject(server.takeRequest().body.readUtf8()).has("tools"))
  }
}
