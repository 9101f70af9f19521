package com.alleto.eightyeightsms.mms.util;

import android.net.Uri;

/**
 * In-flight request to load a set of items to fulfill a previous slideshow part loading request.
 */
public interface ItemLoadedFuture {
   /**
    * See if the request to load items is done.
    * Warning: this method *could* return false but the load is actually done.
    * I.e. it's safe to say the load is done if this method returns true.
    */
   boolean isDone();

   /**
    * Set whether loading is done.
    */
   void setIsDone(boolean done);

   /**
    * Cancel the load request which will cause the callback to get called with a reason
    */
   void cancel(Uri item);
}
