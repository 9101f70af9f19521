/*
 * Another ContentRestrictionException subtype that a catch can single out; it has only the message
 * and no-message constructors.
 */
package com.alleto.eightyeightsms.mms;

public final class UnsupportContentTypeException extends ContentRestrictionException {
    private static final long serialVersionUID = 2684128059358484321L;

    public UnsupportContentTypeException() {
        super();
    }

    public UnsupportContentTypeException(String message) {
        super(message);
    }
}
