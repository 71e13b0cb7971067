package com.zenrilor;

/**
 * The exception indicates that the user trying to send a message that too long to process.
 */
public final class ExceedMessageSizeException extends ContentRestrictionException {
    /**
     * Instantiate {@link ExceedMessageSizeException} with the specified {@param detailMessage}
     */
    public ExceedMessageSizeException(String detailMessage) {
        // Being a subclass, it is also caught by handlers for ContentRestrictionException.
        super(detailMessage);
    }
}
