/*
 * Maps between telephony subscription ids and one-based SIM slot numbers, and finds subscription
 * details for the messaging code. Most methods read SubscriptionManager only on API 22 or later,
 * and several also need READ_PHONE_STATE. When those checks fail, they fall back to slot 1, the
 * caller's default id, an invalid id or null. The value -2 marks the virtual number:
 * isVirtualSubscriptionActive tests a conversation's stored id against it, and getSlotForSubId
 * returns it unchanged.
 */
package com.zenrilor.messaging.submanagement

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.android.mms.service_alt.SubscriptionIdChecker
import com.klinker.android.send_message.Utils
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.utils.DualSimUtils
import com.zenrilor.messaging.enums.CAPreference

object SubscriptionUtils {

    /**
     * Check if device has any other subscriptions other than default
     */
    @JvmStatic
    fun hasOtherSubscriptions(context: Context): Boolean {
        // SubscriptionManager needs API 22, so older devices count as single-SIM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return false

        // This is true only with READ_PHONE_STATE granted and at least two active subscriptions.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&

                (context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager).activeSubscriptionInfoCount > 1
    }

    /**
     * Do we have a virtual number assigned?
     */
    @JvmStatic
    fun hasVirtualSubscription() = !PhoneNumberUtils.compare("+0000000000",
        CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER))

    /**
     * Check if virtual number is active in convo based on subscription id
     */
    @JvmStatic
    fun isVirtualSubscriptionActive(helper: ConversationPrefsHelper?, context: Context): Boolean {
        return helper?.run {
            // When the conversation has no stored id, the default SMS subscription is compared
            // instead. A null helper gives false.
            getInt("pref_key_sub_id", getDefaultSmsSubscription(context)) == -2
        } ?: false
    }

    @JvmStatic
    @SuppressLint("NewApi")
    fun getDefaultSmsSubscription(context: Context): Int {
        // With fewer than two active subscriptions, this returns INVALID_SUBSCRIPTION_ID rather
        // than the platform default.
        if (!hasOtherSubscriptions(context)) return SubscriptionManager.INVALID_SUBSCRIPTION_ID

        // Below API 24, the id comes from the klinker Utils helper instead of SubscriptionManager.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Utils.getDefaultSubscriptionId()
        else SubscriptionManager.getDefaultSmsSubscriptionId()
    }

    @JvmStatic
    @SuppressLint("NewApi")
    fun getSlotForSubId(subId: Int): Int {
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) return 1
        // The virtual-number marker passes through unchanged as its own slot value.
        if (subId == -2) return -2

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return 1

        val context = MessagingApp.getApplication().applicationContext

        if (!hasOtherSubscriptions(context)) {
            return 1
        }

        val mgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        val info = mgr.getActiveSubscriptionInfo(subId)

        // Slot numbers are one-based
        return if (info == null || info.subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID || info.simSlotIndex == SubscriptionManager.INVALID_SIM_SLOT_INDEX) {
            1
        } else {
            // A platform slot index of 0 becomes slot 1, and 1 becomes slot 2.
            info.simSlotIndex + 1
        }
    }

    @SuppressLint("NewApi", "MissingPermission")
    fun getSubIdForSlot(slotId: Int, defaultSubId: Int): Long {
        // A slot of -1 selects the caller's default without any platform lookup.
        if (slotId == -1) return defaultSubId.toLong()


        // Unlike the later fallbacks, pre-API-22 devices get the invalid id, not the default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return SubscriptionManager.INVALID_SUBSCRIPTION_ID.toLong()

        val context = MessagingApp.getApplication().applicationContext

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            return defaultSubId.toLong()
        }

        val mgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // slotId goes unchanged to the platform call, which takes the platform's slot index.
        val info = mgr.getActiveSubscriptionInfoForSimSlotIndex(slotId)

        if (info != null) {
            return info.subscriptionId.toLong()
        }

        return defaultSubId.toLong()
    }

    @SuppressLint("NewApi", "MissingPermission")
    fun getNumberFromSimID(selectedSubscriptionID: Int): String? {
        val context = MessagingApp.getApplication().applicationContext
        // When the checker refuses, the method skips to returning null.
        if (SubscriptionIdChecker.getInstance(context).canUseSubscriptionId()) {
            //Get the selected active subscription
            val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

            val listOfAvailableSubscriptions: MutableList<SubscriptionInfo> = mutableListOf()

            try {
                listOfAvailableSubscriptions.clear()
                listOfAvailableSubscriptions.addAll(
                    manager.activeSubscriptionInfoList.sortedBy { it.simSlotIndex })

                // With one or no available SIMs, the list is emptied, so the lookup below finds
                // nothing and null is returned.
                if (DualSimUtils.getAvailableSims().size <= 1) {
                    listOfAvailableSubscriptions.clear()
                }
            } catch (exception: Throwable) {
                exception.printStackTrace()
                // Any failure while reading the list, such as a permission error, also leaves it
                // empty.
                listOfAvailableSubscriptions.clear()
            }

            val subscription =
                listOfAvailableSubscriptions.firstOrNull { it.subscriptionId == selectedSubscriptionID }
            if (subscription != null) {
                // A blank number falls back to the one-based slot as text, so slot index 1 gives
                // "2".
                return if (subscription.number?.isNotEmpty() == true) {
                    subscription.number
                } else {
                    "".plus((subscription.simSlotIndex + 1).toString())
                }
            }
        }

        return null
    }

    fun getActiveSubscriptionInfo(integer: Int?): SubscriptionInfo? {
        val context = MessagingApp.getApplication().applicationContext
        val subscriptionManager = context
            .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        val list = subscriptionManager.activeSubscriptionInfoList

        // This returns null if the platform list is null or no id matches; a null argument matches
        // nothing.
        return list?.find { item -> integer == item.subscriptionId }
    }

    fun changeActiveSubscriptionInfo(integer: Int?): SubscriptionInfo? {
        val context = MessagingApp.getApplication().applicationContext
        val subscriptionManager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        val list = subscriptionManager.activeSubscriptionInfoList

        // This returns the first active subscription whose id differs from the argument. For ids
        // [3, 5] and argument 3, it gives 5; a null argument gives the first entry.
        return list?.find { item ->
            if (integer == null) true else integer != item.subscriptionId
        }
    }
}
