package com.alleto.eightyeightsms.mms.util;

import android.net.Uri;

/**
 * An ItemLoadedFuture that's already done or canceled which is useful when returning this
 * from a slideshow part load request if the part is already loaded or canceled.
 */
public class NullItemLoadedFuture implements ItemLoadedFuture {
    @Override
    public boolean isDone() {
        // Always done, so callers never wait on it.
        return true;
    }

    /**
     * Ignored; isDone() stays true.
     */
    @Override
    public void setIsDone(boolean done) {
   
    }
    
    /**
     * There is nothing in flight to cancel.
     */
    @Override
    public void cancel(Uri item) {

    }
}
