package com.zenrilor.messaging.common.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

/**
 * Dual-SIM helpers over SubscriptionManager. MessagingApp calls init from a start-up thread; until
 * then no SIM is reported.
 */
object DualSimUtils {

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * The active SIM subscriptions, ordered by slot, read fresh on each call so a SIM inserted or
     * removed since start-up is seen. Empty before init, below API 22, without READ_PHONE_STATE,
     * or when the system refuses the lookup.
     */
    @SuppressLint("MissingPermission")
    fun getAvailableSims(): List<SubscriptionInfo> {
        val context = appContext ?: return emptyList()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return emptyList()

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }

        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                as SubscriptionManager? ?: return emptyList()

        return try {
            // The list is null, not empty, when no SIM is active.
            manager.activeSubscriptionInfoList?.sortedBy { it.simSlotIndex } ?: emptyList()
        } catch (e: SecurityException) {
            e.printStackTrace()
            emptyList()
        }
    }
}
