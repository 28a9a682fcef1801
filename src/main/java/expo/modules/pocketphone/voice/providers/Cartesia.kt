package expo.modules.pocketphone.voice.providers

/**
 * The Cartesia API version that CartesiaStt and CartesiaTts both send, so the two stay in step.
 */
internal const val CARTESIA_VERSION = "2026-03-01"
