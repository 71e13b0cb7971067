package com.zenrilor.messaging.interfaces;

/**
 * Receives the choice made in a two-button alert, such as the one MainActivity.openAlertDialog
 * builds. Exactly one of the two is called per alert.
 */
public interface OnDialogButtonClickListener {

    void onPositiveButtonClicked();

    void onNegativeButtonClicked();
}
