package com.zenrilor.messaging.submanagement

import android.content.Context
import android.util.AttributeSet
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.ui.view.CATextView

/**
 * Small label naming the SIM a message went through or will be sent with: "SIM 1", "SIM 2", or
 * the virtual second number. Colour, font and size come from CATextView's type attribute.
 */
class SubscriptionView(context: Context, attrs: AttributeSet?) : CATextView(context, attrs) {

    /**
     * -2 shows the virtual number's label. Any other id shows the one-based slot of its SIM;
     * invalid ids, ids of no active SIM and single-SIM devices show slot 1.
     */
    fun setSubscriptionId(subscriptionId: Int) {
        val slot = SubscriptionUtils.getSlotForSubId(subscriptionId)
        text = if (slot == -2) {
            context.getString(R.string.subscription_virtual_number)
        } else {
            context.getString(R.string.subscription_sim_slot, slot)
        }
    }
}
