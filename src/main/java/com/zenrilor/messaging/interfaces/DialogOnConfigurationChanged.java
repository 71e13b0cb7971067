package com.zenrilor.messaging.interfaces;

/**
 * A dialog that registered with its activity (CACompatActivity.setOnDialogConfigurationChanged)
 * and is told when the activity's configuration changes, so it can resize its window.
 */
public interface DialogOnConfigurationChanged {

    void onConfigurationChanged();
}
