package com.zenrilor.messaging.ui.base

/**
 * A screen whose toolbar carries the credits badge. It is declared in Kotlin because Kotlin
 * callers name the arguments (showTokenBalance(show = false, animate = false)), which Kotlin only
 * allows for functions declared in Kotlin; CACompatActivity implements it.
 */
interface TokenBalanceHost {

    /**
     * Shows or hides the credits badge. animate fades the badge in when it becomes visible.
     */
    fun showTokenBalance(show: Boolean, animate: Boolean)
}
