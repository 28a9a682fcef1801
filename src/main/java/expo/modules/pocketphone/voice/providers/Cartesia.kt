package expo.modules.pocketphone.voice.providers

/**
 * CartesiaStt sends the same literal in its version header, so keep the two in step.
 */
private const val VERSION = "2026-03-01"
