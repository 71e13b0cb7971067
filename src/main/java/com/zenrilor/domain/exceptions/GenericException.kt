/*
 * Fixed-message exception, used when no specific error code applies.
 */
package com.zenrilor.domain.exceptions

class GenericException  : MeiExceptions("mei_error.generic_error_content")
