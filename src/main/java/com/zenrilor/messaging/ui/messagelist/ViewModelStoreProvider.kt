package com.zenrilor.messaging.ui.messagelist

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// Resolves the ViewModelStore of the owner produced by ownerProducer
class ViewModelStoreProvider(private val ownerProducer: () -> Any) : () -> ViewModelStore {

    /**
     * Throws ClassCastException if the produced owner is not a ViewModelStoreOwner.
     */
    override fun invoke(): ViewModelStore = (ownerProducer() as ViewModelStoreOwner).viewModelStore
}
