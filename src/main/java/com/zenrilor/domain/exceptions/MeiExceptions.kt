/*
 * Sealed base exception; every subclass shown only sets its message.
 */
package com.zenrilor.domain.exceptions

sealed class MeiExceptions(message: String? = null) : Exception(message)
