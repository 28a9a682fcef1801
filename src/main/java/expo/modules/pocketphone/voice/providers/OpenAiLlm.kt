package expo.modules.pocketphone.voice.providers

import expo.modules.pocketphone.voice.Cancellable
import expo.modules.pocketphone.voice.Llm
import expo.modules.pocketphone.voice.LlmEvent
import java.io.IOException
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any OpenAI-compatible chat completions endpoint, streamed as server-sent events. Errors start
 * with "Model:" because VoiceSession switches to its fallback model only on those.
 */
class OpenAiLlm(private val apiBase: String, private val key: String, override val model: String) : Llm {

  override val label = "openai.LLM"

  override fun chat(messages: JSONArray, tools: JSONArray?, onEvent: (LlmEvent) -> Unit): Cancellable {
    val body = JSONObject().put("model", model).put("messages", messages).put("stream", true)
      .put("stream_options", JSONObject().put("include_usage", true))
    // Some servers reject an empty tools array, so none is sent after the last tool step.
    if (tools != null && tools.length() > 0) body.put("tools", tools)
    val call = http.newCall(Request.Builder().url("${apiBase.trimEnd('/')}/chat/completions")
      .header("Authorization", "Bearer $key")
      .post(body.toString().toRequestBody("application/json".toMediaType())).build())
    // Once cancelled the caller has moved on: nothing more is reported, not even the failure.
    val emit = { ev: LlmEvent -> if (!call.isCanceled()) onEvent(ev) }
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        emit(LlmEvent.Error("Model: ${e.message ?: e.javaClass.simpleName}", null))
      }

      override fun onResponse(call: Call, response: Response) {
        response.use { res ->
          if (!res.isSuccessful) {
            val text = runCatching { res.body?.string() }.getOrNull().orEmpty()
            val detail = runCatching { JSONObject(text).getJSONObject("error").optString("message") }.getOrNull() ?: text
            Net.warn("$label ${res.code}: ${detail.take(200)}")
            emit(LlmEvent.Error("Model: HTTP ${res.code} ${detail.take(200)}".trim(), res.code))
            return
          }
          val source = res.body?.source()
          if (source == null) { emit(LlmEvent.Error("Model: empty response", res.code)); return }
          try { read(source, emit) } catch (e: Exception) {
            emit(LlmEvent.Error("Model: ${e.message ?: e.javaClass.simpleName}", null))
          }
        }
      }
    })
    return object : Cancellable { override fun cancel() = call.cancel() }
  }

  private class PartialCall(var id: String = "", var name: String = "", val args: StringBuilder = StringBuilder())

  /** Reads `data:` lines until `[DONE]`; tool calls come whole, after the text, before Done. */
  private fun read(source: BufferedSource, emit: (LlmEvent) -> Unit) {
    // Tool call fragments arrive keyed by index: the first carries id and name, the rest only
    // more of the arguments.
    val calls = TreeMap<Int, PartialCall>()
    var finish: String? = null
    var inputTokens = 0
    var outputTokens = 0
    var done = false
    while (true) {
      val line = source.readUtf8Line() ?: break
      if (!line.startsWith("data:")) continue
      val data = line.substring(5).trim()
      if (data == "[DONE]") { done = true; break }
      val json = runCatching { JSONObject(data) }.getOrNull() ?: continue
      json.optJSONObject("error")?.let { emit(LlmEvent.Error("Model: ${it.optString("message")}", null)); return }
      json.optJSONObject("usage")?.let {
        inputTokens = it.optInt("prompt_tokens", 0)
        outputTokens = it.optInt("completion_tokens", 0)
      }
      val choice = json.optJSONArray("choices")?.optJSONObject(0) ?: continue
      // optString would turn a JSON null into the text "null".
      if (!choice.isNull("finish_reason")) finish = choice.getString("finish_reason")
      val delta = choice.optJSONObject("delta") ?: continue
      if (!delta.isNull("content")) delta.getString("content").let { if (it.isNotEmpty()) emit(LlmEvent.Text(it)) }
      val parts = delta.optJSONArray("tool_calls") ?: continue
      for (i in 0 until parts.length()) {
        val part = parts.getJSONObject(i)
        val pc = calls.getOrPut(part.optInt("index", i)) { PartialCall() }
        // Later fragments may repeat id and name, or send them empty.
        part.optString("id").let { if (it.isNotEmpty() && !part.isNull("id")) pc.id = it }
        val fn = part.optJSONObject("function") ?: continue
        fn.optString("name").let { if (it.isNotEmpty() && !fn.isNull("name")) pc.name = it }
        if (!fn.isNull("arguments")) pc.args.append(fn.getString("arguments"))
      }
    }
    // A stream cut off before [DONE] and before any finish reason is a failed reply, not a short one.
    if (!done && finish == null) { emit(LlmEvent.Error("Model: stream ended early", null)); return }
    for (pc in calls.values) if (pc.name.isNotEmpty()) emit(LlmEvent.ToolCall(pc.id, pc.name, pc.args.toString().ifBlank { "{}" }))
    emit(LlmEvent.Done(finish, inputTokens, outputTokens))
  }

  companion object {
    // The shared client never times out reads (for sockets); a model stream that stalls for 60 s
    // is failed instead, so the turn can retry or fall back rather than hang.
    private val http by lazy { Net.http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build() }
  }
}
