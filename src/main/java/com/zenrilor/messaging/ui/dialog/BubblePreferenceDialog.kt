package com.zenrilor.messaging.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatSpinner

import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.adapter.BubbleListAdapter

/**
 * Lets the user pick the style of the message bubbles. A spinner previews each style with the
 * current bubble colours, starting at the stored style; OK stores the shown style in
 * CAPreference.BUBBLES_STYLE, which refreshes the views registered for it.
 */
class BubblePreferenceDialog : CADialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // R.array.BubbleTypes holds the stored style values and R.array.BubbleNames their shown
        // names, index for index, as BubbleListAdapter reads them.
        val styles = mContext.resources.getStringArray(R.array.BubbleTypes)
        val names = mContext.resources.getStringArray(R.array.BubbleNames)

        val spinner = AppCompatSpinner(mContext)
        spinner.adapter = BubbleListAdapter(mContext, names)
        val stored = CAPreferences.getString(CAPreference.BUBBLES_STYLE)
        val current = styles.indexOfFirst { it.equals(stored, ignoreCase = true) }
        if (current >= 0) {
            spinner.setSelection(current)
        }

        setTitle(R.string.pref_bubbles)
        setCustomView(spinner)
        setPositiveButton(R.string.ok, object : View.OnClickListener {
            override fun onClick(v: View) {
                val position = spinner.selectedItemPosition
                if (position in styles.indices) {
                    CAPreferences.setString(CAPreference.BUBBLES_STYLE, styles[position])
                }
            }
        })
        setNegativeButton(R.string.cancel, null)
        return super.onCreateDialog(savedInstanceState)
    }

    companion object {
        // The values stored in CAPreference.BUBBLES_STYLE, one for each entry of
        // R.array.BubbleTypes.
        const val BUBBLE_NEW_STYLE = "new"
        const val BUBBLE_CLASSIC_STYLE = "classic"
        const val BUBBLE_WHATSAPP_STYLE = "whatsapp"
        const val BUBBLE_CLEAN_STYLE = "clean"
        const val BUBBLE_NONE_STYLE = "none"
    }
}
