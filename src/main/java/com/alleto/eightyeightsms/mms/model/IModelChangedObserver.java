/*
 * Callback for objects told when a model changes and whether its data changed.
 */
package com.alleto.eightyeightsms.mms.model;

public interface IModelChangedObserver {
    public void onModelChanged(Model model, boolean dataChanged);
}
