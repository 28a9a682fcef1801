// Stand-in for expo-modules-core's AppContext (Expo's runtime is the host and does not run on a
// JVM): what the module reads of it, and where its events go.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
  /** The host's side: every event the module sends, with its body. */
  internal val onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
)
