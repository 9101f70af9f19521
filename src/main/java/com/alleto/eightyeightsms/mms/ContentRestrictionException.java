package com.alleto.eightyeightsms.mms;

/**
 * Raised when content breaks a restriction of the carrier, such as type or message size.
 */
public class ContentRestrictionException extends RuntimeException {
    private static final long serialVersionUID = 516136015873910136L;

    /**
     * Unchecked, so a check can throw it through methods that declare nothing.
     */
    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String message) {
        super(message);
    }
}
