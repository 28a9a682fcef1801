package expo.modules.pocketphone.voice

import org.json.JSONArray
import org.json.JSONException

/**
 * Pluggable language model behind the voice agent.
 */
interface Llm {
    val label: String
    val model: String

    /**
     * May throw JSONException. Results arrive through onEvent and can be stopped with the returned
     * handle.
     */
    @Throws(JSONException::class)
    fun chat(
        messages: JSONArray,
        tools: JSONArray?,
        onEvent: (LlmEvent) -> Unit,
    ): Cancellable
}
