/*
 * Click handler that forwards any tap straight to the observer's fragment, calling its
 * activateSecondNumber.
 */
package com.zenrilor.messaging.ui.messagelist

import android.view.View

class ActivateSecondNumberListener(val parent: SecondNumbersObserver) : View.OnClickListener {

    override fun onClick(v: View) {
        parent.fragment.activateSecondNumber()
    }
}
