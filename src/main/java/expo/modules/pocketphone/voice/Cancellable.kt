package expo.modules.pocketphone.voice

/** a handle that can cancel an in-flight call, returned by [Llm.chat] */
interface Cancellable {
    /**
     * Stops a chat started by [Llm.chat] before it finishes.
     */
    fun cancel()
}
