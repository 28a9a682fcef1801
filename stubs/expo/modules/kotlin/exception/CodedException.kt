// Stand-in for expo-modules-core's CodedException (Expo's runtime is the host and does not run on
// a JVM): an exception with the code that JavaScript sees on a rejection.
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  /** From the class name, as Expo makes it: PhoneException gives ERR_PHONE. */
  open val code: String
    get() = "ERR_" + javaClass.simpleName.removeSuffix("Exception")
      .replace(Regex("(?<=.)(?=[A-Z])"), "_").uppercase()
}
