package com.zenrilor;

/**
 * This exceptions represent content restriction and error.
 */
public class ContentRestrictionException extends RuntimeException {
    /**
     * Instantiate {@link ContentRestrictionException} with the specified {@param detailMessage}
     */
    public ContentRestrictionException(String detailMessage) {
        // Unchecked, so callers need not declare it; the message goes to RuntimeException.
        super(detailMessage);
    }
}
