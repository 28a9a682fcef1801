package expo.modules.pocketphone.voice

import org.json.JSONException
import org.json.JSONObject

/**
 * Runs a tool by name with its arguments already parsed as JSON.
 */
interface ToolRunner {
  /** Run a tool call and return the text to hand back to the model. */
  @Throws(JSONException::class)
  fun run(name: String, args: JSONObject, context: ToolContext): String
}
