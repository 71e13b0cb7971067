/*
 * Credential error whose message holds the server's code or text.
 */
package com.zenrilor.domain.exceptions

class WrongCredentialsException(message: String?) : MeiExceptions(message)
