/*
 * Checked exception that carries only a message string.
 */
package com.zenrilor.messaging.utils;

public class CannotCompressException extends Exception {
    public CannotCompressException(String message) {
        super(message);
    }
}
