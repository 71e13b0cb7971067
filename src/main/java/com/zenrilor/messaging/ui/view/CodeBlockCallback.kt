/*
 * Declares a one-method callback that returns a Boolean result to its caller.
 */
package com.zenrilor.messaging.ui.view

interface CodeBlockCallback {
    fun callback(): Boolean
}
