// Stand-in for expo-modules-core's Promise (Expo's runtime is the host and does not run on a JVM):
// the members the module calls, with the real signatures.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
  fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)
}
