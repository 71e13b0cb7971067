/*
 * On tap, sets the fragment's alreadyEnabled flag before asking its view model for a new number.
 */
package com.zenrilor.messaging.ui.messagelist

import android.view.View

class EnableNumberListener(val parent: SecondNumbersObserver) : View.OnClickListener {

    override fun onClick(v: View) {
        parent.fragment.alreadyEnabled = true
        parent.fragment.viewModel.getNewNumber()
    }
}
