/*
 * A distinct ContentRestrictionException subtype, so callers can catch this case on its own; it
 * adds no state.
 */
package com.alleto.eightyeightsms.mms;

public final class ResolutionException extends ContentRestrictionException {
    private static final long serialVersionUID = 5509925632215500520L;

    public ResolutionException() {
        super();
    }

    public ResolutionException(String message) {
        super(message);
    }
}
