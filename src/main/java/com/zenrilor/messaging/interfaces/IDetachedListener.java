/*
 * Callback passing a detached SimpleShowCaseView and whether it was dismissed.
 */
package com.zenrilor.messaging.interfaces;

import com.zenrilor.messaging.ui.view.SimpleShowCaseView;

public interface IDetachedListener {

    void onShowcaseDetached(SimpleShowCaseView showCaseView, boolean wasDismissed);
}
