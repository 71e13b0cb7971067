/*
 * Sends a quick-response text from the phone app and then records it in the sent box. The body
 * comes from EXTRA_TEXT and the recipients from the intent data, split on ";". The message goes
 * through a klinker Transaction first, and only then is it inserted under the thread id for its
 * recipients.
 */
package com.zenrilor.messaging.service

import android.Manifest
import android.app.IntentService
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Transaction
import com.klinker.android.send_message.Utils
import com.zenrilor.messaging.common.SmsMmsUtils
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.transaction.NotificationManager
import com.zenrilor.messaging.transaction.SmsHelper

/**
 * Service that delivers messages from the phone "quick response" and records them
 * in the sent box.
 */
class HeadlessSmsSendService
    : IntentService("HeadlessSmsSendService") {

    override fun onHandleIntent(intent: Intent?) {
        // Any other action is ignored, so the service does nothing for ordinary start intents.
        if (TelephonyManager.ACTION_RESPOND_VIA_MESSAGE != intent?.action) {
            return
        }

        val extras = intent?.extras ?: return

        val body = extras.getString(Intent.EXTRA_TEXT)
        val recipients = Conversation.getRecipients(intent?.data)
        // A missing body or an empty recipient list ends the request quietly, without sending or
        // storing anything.
        if (TextUtils.isEmpty(recipients) || TextUtils.isEmpty(body)) {
            return
        }

        // A recipient string such as "555;777" becomes two addresses.
        val addresses = TextUtils.split(recipients, ";")
        // Send message.
        val transaction = Transaction(this, SmsHelper.getSendSettings(this))
        val message = Message(body, addresses)
        message.type = 0
        transaction.sendNewMessage(message, 0L, null, null)

        // Check if READ_SMS permissions are granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.d("HeadlessSmsSendService", "READ_SMS permission not granted, asking for it...")
        } else {
            Log.d("HeadlessSmsSendService", "READ_SMS permission granted, do your stuff...")
            // Notifications are refreshed only when READ_SMS is granted; otherwise the denial is
            // only logged and the send still goes ahead.
            NotificationManager.update(this)
        }

        // insert it into the sent box
        val addressSet: MutableSet<String> = HashSet(addresses.asList<String>())
        // Duplicate addresses collapse in the set before the thread is looked up.
        val threadId = Utils.getOrCreateThreadId(applicationContext, addressSet)
        SmsMmsUtils.insertMessage(applicationContext, message, threadId)
    }
}
