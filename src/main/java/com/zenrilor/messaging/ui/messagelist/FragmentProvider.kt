package com.zenrilor.messaging.ui.messagelist

import androidx.fragment.app.Fragment

// Supplies the fragment itself as the owner for viewModels()
class FragmentProvider(private val thisViewModels: Fragment) : () -> Fragment {

    /**
     * Returns the same fragment instance on every call, never a new one.
     */
    override fun invoke(): Fragment = thisViewModels
}
