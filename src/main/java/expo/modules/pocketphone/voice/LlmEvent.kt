/*
 * Defines the events that Llm.chat passes to its onEvent callback: streamed text, tool calls,
 * completion with token counts, or an error.
 */
package expo.modules.pocketphone.voice

sealed class LlmEvent {
    class Text(val delta: String) : LlmEvent()
    class ToolCall(val id: String, val name: String, val arguments: String) : LlmEvent()
    class Done(val finishReason: String?, val inputTokens: Int, val outputTokens: Int) : LlmEvent()
    class Error(val message: String, val status: Int?) : LlmEvent()
}
