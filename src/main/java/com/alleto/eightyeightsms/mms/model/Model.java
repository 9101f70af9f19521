/*
 * Keeps a list of observers and calls each one with this model and a data-changed flag whenever a
 * subclass reports a change. Registering the same observer twice adds it only once.
 */
package com.alleto.eightyeightsms.mms.model;

import java.util.ArrayList;

/**
 * Base of the message models: tells its registered observers when it changes.
 */
public class Model {
    protected final ArrayList<IModelChangedObserver> mModelChangedObservers =
            new ArrayList<IModelChangedObserver>();

    public void registerModelChangedObserver(IModelChangedObserver observer) {
        if (!mModelChangedObservers.contains(observer)) {
            mModelChangedObservers.add(observer);
        }
    }

    public void unregisterModelChangedObserver(IModelChangedObserver observer) {
        mModelChangedObservers.remove(observer);
    }

    protected void notifyModelChanged(boolean dataChanged) {
        // Iterates over a copy, so an observer can register or unregister during its callback
        // without a ConcurrentModificationException; such a change applies from the next
        // notification on.
        for (IModelChangedObserver observer : new ArrayList<IModelChangedObserver>(mModelChangedObservers)) {
            observer.onModelChanged(this, dataChanged);
        }
    }
}
