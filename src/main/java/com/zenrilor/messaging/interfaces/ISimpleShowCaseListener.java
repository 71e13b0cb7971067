/*
 * Listener notified with the SimpleShowCaseView when displayed and when dismissed.
 */
package com.zenrilor.messaging.interfaces;

import com.zenrilor.messaging.ui.view.SimpleShowCaseView;

public interface ISimpleShowCaseListener {

    void onShowcaseDisplayed(SimpleShowCaseView showCaseView);

    void onShowcaseDismissed(SimpleShowCaseView showCaseView);
}
