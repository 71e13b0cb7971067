package com.zenrilor.messaging.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the MMS models: keeps the observers registered on a model and tells them when it
 * changes.
 */
public class Model {
    /**
     * Each observer is held once, in registration order.
     */
    private final List<IModelChangedObserver> mModelChangedObservers = new ArrayList<>();

    /**
     * A null observer, or one already registered, is ignored.
     */
    public void registerModelChangedObserver(IModelChangedObserver observer) {
        synchronized (mModelChangedObservers) {
            if (observer != null && !mModelChangedObservers.contains(observer)) {
                mModelChangedObservers.add(observer);
            }
        }
    }

    /**
     * Calls every registered observer with this model. The list is copied first, so an observer
     * may register others while being notified; those are called from the next change on.
     */
    protected void notifyModelChanged(boolean stopAllChangeNotification) {
        List<IModelChangedObserver> observers;
        synchronized (mModelChangedObservers) {
            observers = new ArrayList<>(mModelChangedObservers);
        }
        for (IModelChangedObserver observer : observers) {
            observer.onModelChanged(this, stopAllChangeNotification);
        }
    }
}
