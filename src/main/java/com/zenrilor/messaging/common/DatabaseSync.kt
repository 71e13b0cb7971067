/*
 * Imports the device's SMS/MMS conversations and then its contacts into the local database on a
 * background thread, reporting progress to listeners along the way. Instances only contribute a
 * listener; the run itself lives in the companion, which holds a shared listener set and the
 * isRunning flag. Each stage reads a fresh snapshot of the set, so listeners added mid-run are
 * picked up at the next stage.
 */
package com.zenrilor.messaging.common

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils

/**
 * The constructor only stores the listener; setListener must be called before startDatabaseSync
 * for it to receive updates.
 */
class DatabaseSync(listener: ProgressUpdateListener) {
    private val listener: ProgressUpdateListener? by lazy { listener }

    fun setListener() {
        val currentListener = listener
        if (currentListener != null) {
            // Locked because the sync thread copies this set concurrently; adding the same
            // listener twice leaves one entry.
            synchronized(mListeners) { mListeners.add(currentListener) }
        }
    }

    companion object {
        @Volatile
        var isRunning: Boolean = false
        private val mListeners: HashSet<ProgressUpdateListener> = HashSet()

        /**
         * Copying under the lock lets callers iterate without holding it while other threads add
         * listeners.
         */
        private fun listenersSnapshot(): HashSet<ProgressUpdateListener> =
            synchronized(mListeners) { HashSet(mListeners) }

        @JvmStatic
        fun startDatabaseSync(context: Context) {
            // Cheap early exit on the caller's thread; the locked re-check inside the thread makes
            // the final decision.
            if (isRunning) return

            Thread {
                // The context must be an Activity, otherwise this cast throws on the background
                // thread.
                val permissions: Permissions = Permissions(context as Activity)
                //Check if app is default sms app and permissions are granted
                if ((Utils.isDefaultSmsApp(context)) && (permissions.hasAllPermissionsForMessaging(context))) {
                    // Locking on the class makes check-and-set atomic for two threads that both
                    // passed the early check.
                    synchronized(DatabaseSync::class.java) {
                        if (isRunning) return@Thread
                        isRunning = true
                    }
                    var startTime: Long = DateFormatter.now()
                    val dataSource: DataSource = DataSource

                    try {
                    for (listener in listenersSnapshot()) {
                        listener.onProgressUpdate(10)
                    }

                    val allConversations: List<Conversation> =
                        SmsMmsUtils.queryConversations(context, listenersSnapshot());
                    Log.v(
                        "queryConversations",
                        "load took ${DateFormatter.now() - startTime} ms"
                    );

                    startTime = DateFormatter.now()

                    // On failure the exception is recorded, ensureActionable is called and the
                    // insert is retried once; a second failure escapes the thread.
                    try {
                        dataSource.insertConversations(allConversations, context, listenersSnapshot());
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)

                        dataSource.ensureActionable(context);
                        dataSource.insertConversations(allConversations, context, listenersSnapshot());
                    }

                    for (listener in listenersSnapshot()) {
                        listener.onDone()
                    }

                    } finally {
                        // Cleared in finally so a failed run does not block later calls.
                        isRunning = false
                    }
                    Log.v(
                        "insertConversations",
                        "load took ${DateFormatter.now() - startTime} ms"
                    );

                    // startTime was last reset before the insert, so the initial_load log covers
                    // the insert plus this contact import.
                    val allContacts = ContactUtils.queryContacts(context, dataSource)
                        .toMutableList()
                    allContacts.addAll(ContactUtils.queryContactGroups(context).map { it.toContact() })
                    // No listener set is passed here, so the contact import reports no progress.
                    dataSource.insertContacts(context, allContacts, null);

                    Log.v(
                        "initial_load",
                        "load took ${DateFormatter.now() - startTime} ms"
                    );
                }
            }.start();
        }
    }
}
