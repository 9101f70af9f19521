package com.alleto.eightyeightsms.mms.util;

/**
 * The caller who made a request to load some items can supply a callback
 * to get called back when the load is either successfully done or canceled.
 */
public interface ItemLoadedCallback<T> {
   /**
    * The implementor will get called with onItemLoaded to notify that the
    * request is done or canceled.
    *
    * @param result Returned result or null if the load is canceled.
    * @param exception This is the throwable that was caught when loading the item,
    *  or null if the load is successfull
    */
   void onItemLoaded(T result, Throwable exception);
}
