package com.zenrilor.messaging.ui.messagelist

import kotlin.reflect.KProperty

/**
 * Lets a lazy delegate back a var. Writes are dropped, so reads always return the first computed
 * value.
 */
operator fun <T> Lazy<T?>.setValue(
    thisRef: MessageInstanceManager?,
    property: KProperty<*>?,
    value: T?
) {
    // Assignments are ignored; the lazy value stays unchanged.
}
