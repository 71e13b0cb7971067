/*
 * Hosts AcquireNumberFragment in R.id.container and sets up the toolbar: a back button, the
 * acquire-second-number title and the token balance, with the profile and ball views hidden.
 */
package com.zenrilor.messaging.ui.acquire_number

import android.os.Bundle
import com.zenrilor.messages.improved.R
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AcquireNumberActivity : Hilt_AcquireNumberActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acquire_number_activity)
        showBackButton(true)
        title = getString(R.string.pref_acquire_second_number_title)
        showTokenBalance(true, false)
        showProfileView(false)
        showBallView(false)
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it itself, and commitNow attaches it synchronously.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, AcquireNumberFragment.newInstance())
                .commitNow()
        }
    }
}
