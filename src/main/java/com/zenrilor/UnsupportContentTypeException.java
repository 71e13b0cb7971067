/*
 * A ContentRestrictionException subtype whose only constructor forwards a message to the parent.
 */
package com.zenrilor;

public final class UnsupportContentTypeException extends ContentRestrictionException {
    
    public UnsupportContentTypeException( String s ) {
        super(s);
    }
}
