package expo.modules.pocketphone.voice

/** Context handed to every tool call. */
class ToolContext(val spoke: Boolean)
