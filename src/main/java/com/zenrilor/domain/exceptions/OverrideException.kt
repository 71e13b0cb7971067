/*
 * Fixed-message exception for 500s from MAYBEOK_FUNCTIONS names.
 */
package com.zenrilor.domain.exceptions

class OverrideException : MeiExceptions("OVERRIDE_ERROR_CODE_500")
