/*
 * A shared click listener whose onClick does nothing for any click, even with a null view.
 */
package com.zenrilor.poll.fragments

import android.view.View

object EmptyClickListener: View.OnClickListener {
    override fun onClick(v: View?) {

    }

}
