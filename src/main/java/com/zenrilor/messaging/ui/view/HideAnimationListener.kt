/*
 * Completes a settable future when an animation ends, so code waiting on that future can go on
 * once the animation has finished.
 */
package com.zenrilor.messaging.ui.view

import android.view.animation.Animation

import com.zenrilor.messaging.utils.SettableFuture

class HideAnimationListener(private val future: SettableFuture<Boolean>) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation) = Unit
    override fun onAnimationStart(animation: Animation) = Unit
    /**
     * The future is set with null, not with true or false.
     */
    override fun onAnimationEnd(animation: Animation) { future.set(null) }
}
