/*
 * Carries a server-provided error code string as its message.
 */
package com.zenrilor.domain.exceptions

class HandledException(errorCode: String) : MeiExceptions(errorCode)
