package com.zenrilor.whatsapp

/**
 * Thrown when an import needs a logged-in user; the message is shown to the user as is.
 */
class NotLoginException(message: String) : Exception(message)
