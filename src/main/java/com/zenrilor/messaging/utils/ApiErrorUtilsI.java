package com.zenrilor.messaging.utils;

/**
 * What an error-text helper gives: the message to show for a failed request, from its throwable
 * and HTTP status code.
 */
public abstract class ApiErrorUtilsI {

    public abstract String getErrorMessage(Throwable throwable, int code);
}
