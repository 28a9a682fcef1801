package expo.modules.pocketphone

import expo.modules.kotlin.exception.CodedException

/** A failure that JavaScript sees as the rejection's message. */
class PhoneException(message: String) : CodedException(message)
