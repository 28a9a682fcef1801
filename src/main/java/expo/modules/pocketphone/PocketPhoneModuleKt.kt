package expo.modules.pocketphone

/**
 * 55 seconds, in milliseconds.
 */
private const val UNLOCK_WAIT_MS = 55_000L

private const val REQ_SCREEN_CAPTURE = 7204
