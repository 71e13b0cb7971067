package com.zenrilor.messaging.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registered by MessagingApp for every activity of the app, to tell whether any of them is on
 * screen (between onStart and onStop), for instance to skip a popup while the app is visible.
 */
class LifecycleHandler : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Started minus stopped activities. Read from receivers and services on other threads.
         */
        private val visibleActivities = AtomicInteger(0)

        /**
         * True while at least one of the app's activities is started.
         */
        @JvmStatic
        val isApplicationVisible: Boolean
            get() = visibleActivities.get() > 0
    }

    override fun onActivityStarted(activity: Activity) {
        visibleActivities.incrementAndGet()
    }

    override fun onActivityStopped(activity: Activity) {
        visibleActivities.decrementAndGet()
    }

    // Visibility depends only on start and stop; the other callbacks change nothing.

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
