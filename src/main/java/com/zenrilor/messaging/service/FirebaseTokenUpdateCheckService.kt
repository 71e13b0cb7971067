package com.zenrilor.messaging.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.firebase.CFirebaseMessagingService

/**
 * Compares the current FCM token with the stored one and, when it changed, stores it
 * and reports it for the active user.
 */
class FirebaseTokenUpdateCheckService : IntentService("FirebaseTokenRefresh") {

    override fun onHandleIntent(intent: Intent?) {
        val prefs = getSharedPreferences("crushh-data-messaging-pref", Context.MODE_PRIVATE)
        // The stored token is read once, before the asynchronous lookup, and the callback compares
        // against this snapshot.
        val mPersistedToken = prefs.getString("fcm_token", null)

        val fbInstance = FirebaseInstanceId.getInstance()
        fbInstance.instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener

            // A failed lookup or a missing token leaves the stored value untouched, so a later run
            // compares against it again.
            val authToken = task.result?.token ?: return@addOnCompleteListener

            // dont save and forget, check if same token is being reported as change
            if (authToken != mPersistedToken) {
                // The new token is stored before reporting, so a later run skips it even if the
                // report below fails.
                prefs.edit()
                    .putString("fcm_token", authToken)
                    .apply()

                // Database writes and network reporting run off the thread that delivers the task
                // result.
                Thread {
                    val context = MessagingApp.getApplication().applicationContext

                    val myActiveUserInfo =
                        ContactsDatabase(context).run {
                            myActiveUserInfo.also {
                                // The token and a millisecond timestamp are written for the active
                                // user even when the user ID is not positive.
                                updateActiveUserToken(it.userID, authToken,
                                    "${System.currentTimeMillis()}")
                            }
                        }

                    // Only send the token if its a registered user
                    if (myActiveUserInfo.userID > 0) {
                        CFirebaseMessagingService.sendRegistrationToServer(authToken, myActiveUserInfo)
                        // The second report is sent only when the analytics feature preference is
                        // on.
                        if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
                            CFirebaseMessagingService.sendRegistrationToAIServer(authToken)
                        }
                    }
                }.start()
            }
        }
    }
}
