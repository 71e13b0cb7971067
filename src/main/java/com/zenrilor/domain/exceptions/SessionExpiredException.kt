/*
 * Message-less exception for session expiry and unparseable 401 bodies.
 */
package com.zenrilor.domain.exceptions

class SessionExpiredException : MeiExceptions()
