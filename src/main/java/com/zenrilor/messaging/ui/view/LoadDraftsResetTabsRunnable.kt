/*
 * Finds the fragment in the activity's content frame and resets its view pager if it is a
 * SlidingTabsFragment. Any other fragment, or no fragment, is left as it is.
 */
package com.zenrilor.messaging.ui.view

import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment

class LoadDraftsResetTabsRunnable(private val outer: LoadDraftsRunnable) : Runnable {
    override fun run() {
        val f = outer.activity.supportFragmentManager.findFragmentById(R.id.content_frame)
        if (f != null && f is SlidingTabsFragment) {
            f.resetViewPager()
        }
    }
}
