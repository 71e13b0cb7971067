package com.zenrilor.messaging.ui.messagelist

import androidx.lifecycle.Observer
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.acquire_number.MASecondNumber
import com.zenrilor.messaging.utils.Console

/**
 * Watches the user's second numbers that the fragment's view model loads. With a number, the
 * conversation can switch to it: at once when the user has just asked for a new number, otherwise
 * from a snackbar. Without one, the snackbar offers to get a number.
 */
class SecondNumbersObserver(val fragment: MessageListFragment) : Observer<List<MASecondNumber>> {

    override fun onChanged(numbers: List<MASecondNumber>) {
        val context = fragment.mContext
        if (numbers.isNotEmpty()) {
            // With several numbers, only the first is used as the second phone number.
            val number = numbers.first().phoneNumber ?: ""
            CAPreferences.setString(CAPreference.MY_SECOND_PHONE_NUMBER, number)
            if (fragment.alreadyEnabled) {
                // The request is answered; a later list offers the switch again.
                fragment.alreadyEnabled = false
                fragment.activateSecondNumber()
            } else {
                Console.showSnackBar(
                    context,
                    context.getString(R.string.send_with_second_number, number),
                    5,
                    true,
                    context.getString(R.string.activate_second_number),
                    ActivateSecondNumberListener(this)
                )
            }
        } else if (!fragment.alreadyEnabled) {
            // Once a number was asked for, an empty list means it is still on its way.
            Console.showSnackBar(
                context,
                context.getString(R.string.no_second_number),
                5,
                true,
                context.getString(R.string.get_second_number),
                EnableNumberListener(this)
            )
        }
    }
}
