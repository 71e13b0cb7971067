package com.zenrilor.messaging.model;

/**
 * Observer for handling when a model has changed.
 */
public interface IModelChangedObserver {

  /**
   * Called when the data of the model has changed.
   *
   * @param model The model that has changed.
   * @param stopAllChangeNotification true if all model change notifications will be stopped.
   */
  public void onModelChanged(Model model, boolean stopAllChangeNotification);
}
