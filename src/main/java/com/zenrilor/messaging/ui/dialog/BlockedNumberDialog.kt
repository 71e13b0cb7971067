package com.zenrilor.messaging.ui.dialog

import android.preference.PreferenceManager
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView

import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.BlockedConversationHelper
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.view.MAEmojiEditText

/**
 * The settings dialog of the numbers blocked in advance: it lists them (a tap offers to unblock
 * one) and lets the user add a number, so the first message from it blocks its conversation
 * instead of being notified.
 */
object BlockedNumberDialog {

    @JvmStatic
    fun showDialog(context: CACompatActivity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val numbers: Array<String?> = BlockedConversationHelper.getFutureBlockedConversations(prefs)
            .sorted().map<String, String?> { it }.toTypedArray()

        val dialog = CADialog()
        dialog.setContext(context)
        dialog.setTitle(R.string.pref_block_future)
        if (numbers.isEmpty()) {
            dialog.setMessage(R.string.blocked_future_empty)
        } else {
            dialog.setItems(numbers, AdapterView.OnItemClickListener { _, _, position, _ ->
                numbers[position]?.let { confirmUnblock(context, it) }
            })
        }
        dialog.setPositiveButton(R.string.add, View.OnClickListener { showAddNumber(context) })
        dialog.setNegativeButton(R.string.cancel, null)
        dialog.show()
    }

    private fun confirmUnblock(context: CACompatActivity, number: String) {
        val dialog = CADialog()
        dialog.setContext(context)
        dialog.setTitle(R.string.pref_block_future)
        dialog.setMessage(context.getString(R.string.blocked_future_unblock, number))
        dialog.setPositiveButton(R.string.unblock, View.OnClickListener {
            BlockedConversationHelper.unblockFutureConversation(
                PreferenceManager.getDefaultSharedPreferences(context), number)
        })
        dialog.setNegativeButton(R.string.cancel, null)
        dialog.show()
    }

    private fun showAddNumber(context: CACompatActivity) {
        val customView = LayoutInflater.from(context).inflate(R.layout.view_edittext, null)
        val input = customView.findViewById<MAEmojiEditText>(R.id.edit_text)
        input.setHint(R.string.blocked_future_hint)

        val dialog = CADialog()
        dialog.setContext(context)
        dialog.setTitle(R.string.pref_block_future)
        dialog.setCustomView(customView)
        dialog.setPositiveButton(R.string.block, View.OnClickListener {
            KeyboardUtils.hide(context, input)
            // Separators are dropped, so "+1 555-0100" is stored as "+15550100"; an entry with
            // no digits left is ignored.
            val number = PhoneNumberUtils.stripSeparators(input.text?.toString() ?: "")
            if (!number.isNullOrEmpty()) {
                BlockedConversationHelper.blockFutureConversation(
                    PreferenceManager.getDefaultSharedPreferences(context), number)
            }
        })
        dialog.setNegativeButton(R.string.cancel, View.OnClickListener { KeyboardUtils.hide(context, input) })
        dialog.show()
    }
}
