/*
 * Click handler that flags the menu's message through the fragment with code 7, the FLAG_OTHER
 * category and the user's typed text.
 */
package com.zenrilor.messaging.ui.messagelist

import android.view.View
import android.widget.EditText
import com.zenrilor.messaging.crushh.utillities.UploadUtil

class FlagMessageClickListener(val listener: MessageListFragment.MsgListMenuClickListener, val editText: EditText) : View.OnClickListener {

    override fun onClick(v: View) {
        listener.fragment.flagMessage(
            listener.fragment.mContext,
            listener.mMsgItem,
            7,
            UploadUtil.FLAG_OTHER,
            editText.text.toString().trim { it <= ' ' })
    }
}
